package com.quadevia.smartform.tenant.portlet;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletMode;
import com.liferay.portal.kernel.portlet.LiferayWindowState;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.model.User;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portal.util.PortalUtil;
import com.liferay.portlet.PortletURLFactoryUtil;
import com.liferay.util.bridges.mvc.MVCPortlet;
import com.quadevia.smartform.tenant.Liferay62ClientEnvironment;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Portlet whose view offers the credentials form; only a signed-in administrator of the company
 * can store the service credentials through its updateCredentials action.
 */
public class AdminPortlet extends MVCPortlet
{

    private static final Log logger = LogFactoryUtil.getLog(AdminPortlet.class);

    /**
     * Overridden render method.
     *
     * For a signed-in user, exposes the action URL for updating the
     * credentials, then exposes the underlying HttpServletRequest and
     * renders the view.
     *
     * @param renderRequest
     *            The client's render request.
     * @param renderResponse
     *            The portlet's render response.
     *
     * @throws IOException
     *             for file io related exceptions
     * @throws PortletException
     *             for portlet related exceptions
     */
    @Override
    public void doView(final RenderRequest renderRequest, final RenderResponse renderResponse)
            throws IOException, PortletException
    {
        // Any failure here is only logged: the view still renders, without the
        // updateCredentialsUrl attribute, so the view has to cope with its absence.
        try {
            final User user = PortalUtil.getUser(renderRequest);
            // Visitors get no action URL; AdminPortletTest expects the attribute to be null for
            // them.
            if (user != null) {
                ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
                PortletURL actionUrl = PortletURLFactoryUtil.create(renderRequest, themeDisplay.getPortletDisplay().getId(), themeDisplay.getPlid(), PortletRequest.ACTION_PHASE);
                actionUrl.setWindowState(LiferayWindowState.MAXIMIZED);
                actionUrl.setPortletMode(LiferayPortletMode.VIEW);
                // MVCPortlet calls the public method named by this parameter, so this string must
                // match updateCredentials exactly.
                actionUrl.setParameter(ActionRequest.ACTION_NAME, "updateCredentials");
                renderRequest.setAttribute("updateCredentialsUrl", actionUrl.toString());
            }
        }
        catch (Exception ex) {
            logger.error("Unable to create the credentials update URL", ex);
        }

        //Add a reference to the underlying HttpServletRequest for the view.
        final HttpServletRequest rq = PortalUtil.getHttpServletRequest(renderRequest);
        // Must be set before super.doView, which renders the view that reads it.
        renderRequest.setAttribute("httpRequest", rq);
        super.doView(renderRequest, renderResponse);
    }

    // Stores the submitted credentials when an administrator of the company is signed in; otherwise logs a warning.
    public void updateCredentials(ActionRequest request, ActionResponse response) throws IOException, PortletException {
        try {
            final User user = PortalUtil.getUser(request);
            // Hiding the URL at render time is not enough: a post by a visitor or an ordinary user
            // reaches this point, and only logs the warning below.
            if (user != null && PortalUtil.isCompanyAdmin(user)) {
                HttpServletRequest hrequest = PortalUtil.getHttpServletRequest(request);
                hrequest = PortalUtil.getOriginalServletRequest(hrequest);
                // The fields are read by their plain, un-namespaced names; a field that was not
                // posted is passed on as null.
                Liferay62ClientEnvironment.updateSmartFormsCredentials(hrequest, hrequest.getParameter("provKey"), hrequest.getParameter("clientId"), hrequest.getParameter("secret"), hrequest.getParameter("region"));
                return;
            }
        }
        catch (Exception ex) {
            // A failure to store is reported to the portal rather than logged, as
            // reportsCredentialsThatCannotBeStored expects.
            throw new PortletException(ex);
        }
        logger.warn("Ignoring credentials update, user is not qualified");
    }

}
