/*
 * Adds an entry at position 4 of the Control Panel configuration category that opens the portlet
 * named TenantPortletKeys.AdminPortlet.
 */
package com.quadevia.smartform.tenant.portlet;

import com.liferay.application.list.BasePanelApp;
import com.liferay.application.list.PanelApp;
import com.liferay.application.list.constants.PanelCategoryKeys;
import com.liferay.portal.kernel.model.Portlet;
import com.quadevia.smartform.tenant.constants.TenantPortletKeys;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
	immediate = true,
	property = {
		"panel.category.key=" + PanelCategoryKeys.CONTROL_PANEL_CONFIGURATION,
		"panel.app.order:Integer=4"
	},
	service = PanelApp.class
)
public class SmartformsPanelApp extends BasePanelApp {

	@Override
	public String getPortletId() {
		return TenantPortletKeys.AdminPortlet;
	}

	// The target filter means this component is only satisfied once a portlet with that
	// javax.portlet.name is registered; unbind "-" declares no unbind method.
	@Override
	@Reference(
		target = "(javax.portlet.name=" + TenantPortletKeys.AdminPortlet + ")",
		unbind = "-"
	)
	public void setPortlet(Portlet portlet) {
		super.setPortlet(portlet);
	}

}
