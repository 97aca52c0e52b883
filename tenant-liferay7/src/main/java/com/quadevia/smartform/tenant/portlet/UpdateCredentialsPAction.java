/*
 * Reuses the credentials update logic of UpdateCredentialsAction for the portlet named
 * PAdminPortlet. It registers under "/credentials/pupdate", the command name that PAdminPortlet
 * writes into its update URL.
 */
package com.quadevia.smartform.tenant.portlet;

import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.quadevia.smartform.tenant.constants.TenantPortletKeys;

import org.osgi.service.component.annotations.Component;

@Component(
    immediate = true,
    property = {
            "javax.portlet.name=" + TenantPortletKeys.PAdminPortlet,
            "mvc.command.name=/credentials/pupdate"
    },
    service = MVCActionCommand.class
)
public class UpdateCredentialsPAction extends UpdateCredentialsAction {
}
