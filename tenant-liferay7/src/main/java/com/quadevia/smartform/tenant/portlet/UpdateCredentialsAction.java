/*
 * Handles the "/credentials/update" action for the portlet named TenantPortletKeys.AdminPortlet.
 * It only acts when the signed-in user is a company admin. In that case it passes the provKey,
 * clientId, secret and region request parameters to
 * Liferay7ClientEnvironment.updateSmartFormsCredentials. For anyone else it logs a warning and
 * changes nothing.
 */
package com.quadevia.smartform.tenant.portlet;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.util.PortalUtil;
import com.quadevia.smartform.tenant.Liferay7ClientEnvironment;
import com.quadevia.smartform.tenant.constants.TenantPortletKeys;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;

@Component(
    immediate = true,
    property = {
            "javax.portlet.name=" + TenantPortletKeys.AdminPortlet,
            "mvc.command.name=/credentials/update"
    },
    service = MVCActionCommand.class
)

public class UpdateCredentialsAction extends BaseMVCActionCommand {

    private static final Log logger = LogFactoryUtil.getLog(UpdateCredentialsAction.class);
    @Override
    protected void doProcessAction(ActionRequest req, ActionResponse res) throws Exception {
        User user = PortalUtil.getUser(req);
        // Guests (null user) and users who are not company admins fall through to the warning, and
        // the caller gets no error.
        if (user != null && PortalUtil.isCompanyAdmin(user)) {
            HttpServletRequest hrequest = PortalUtil.getHttpServletRequest(req);
            // The parameters are read from the original servlet request rather than from req; a
            // parameter that is absent is passed on as null.
            HttpServletRequest request = PortalUtil.getOriginalServletRequest(hrequest);
            Liferay7ClientEnvironment.updateSmartFormsCredentials(request,
                    request.getParameter("provKey"),
                    request.getParameter("clientId"),
                    request.getParameter("secret"),
                    request.getParameter("region"));
            return;
        }
        logger.warn("Ignoring credentials update, user is not qualified");
    }
}
