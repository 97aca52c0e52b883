/*
 * Registers the credentials portlet as an immediate Portlet service with the properties the portal
 * reads: hidden from the app menu, not instanceable, rendering /admin.jsp, loading /js/main.js in
 * the header and mapping the administrator role. Its handling is inherited from PAdminPortlet, and
 * this class supplies only the update command path.
 */
package com.quadevia.smartform.tenant.portlet;

import com.quadevia.smartform.tenant.constants.TenantPortletKeys;

import javax.portlet.Portlet;

import org.osgi.service.component.annotations.Component;

/**
 * The control-panel credentials portlet that SmartformsPanelApp shows.
 */
@Component(
		immediate = true,
		property =
		  {
				  "com.liferay.portlet.display-category=category.hidden",
				  "com.liferay.portlet.instanceable=false",
				  "javax.portlet.display-name=Forms Credentials",
				  "javax.portlet.init-param.template-path=/",
				  "javax.portlet.init-param.view-template=/admin.jsp",
				  "com.liferay.portlet.header-portlet-javascript=/js/main.js?js_fast_load=0",
				  "javax.portlet.name=" + TenantPortletKeys.AdminPortlet,
				  "javax.portlet.resource-bundle=content.Language",
				  "javax.portlet.security-role-ref=administrator"
		  },
		service = Portlet.class)
public class AdminPortlet extends PAdminPortlet {

    @Override
    protected String getUpdateCredentialsCommand() {
        return "/credentials/update";
    }
}
