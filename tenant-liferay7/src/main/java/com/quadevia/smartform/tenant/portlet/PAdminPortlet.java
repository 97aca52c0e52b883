/*
 * Renders the single-instance admin view /admin.jsp. For a signed-in user it builds an action URL
 * that points back to this portlet on the current page, maximized and in view mode, and publishes
 * it as "updateCredentialsUrl". The URL names the command returned by getUpdateCredentialsCommand.
 * UpdateCredentialsPAction is registered for this portlet under that same name, so submitting to
 * the URL runs the update. After that it exposes the servlet request as "httpRequest" and
 * delegates to MVCPortlet.
 */
package com.quadevia.smartform.tenant.portlet;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletMode;
import com.liferay.portal.kernel.portlet.LiferayWindowState;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.quadevia.smartform.tenant.constants.TenantPortletKeys;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;

@Component(
		immediate = true,
		property =
		  {
				  "com.liferay.portlet.display-category=category.smartforms",
				  "com.liferay.portlet.instanceable=false",
				  "javax.portlet.display-name=Forms Admin",
				  "javax.portlet.init-param.template-path=/",
				  "javax.portlet.init-param.view-template=/admin.jsp",
				  "com.liferay.portlet.header-portlet-javascript=/js/main.js?js_fast_load=0",
				  "javax.portlet.name=" + TenantPortletKeys.PAdminPortlet,
				  "javax.portlet.resource-bundle=content.Language",
				  "javax.portlet.security-role-ref=power-user,user"
		  },
		service = Portlet.class)
public class PAdminPortlet extends MVCPortlet {

    private static final Log logger = LogFactoryUtil.getLog(PAdminPortlet.class);

    @Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
		throws PortletException, IOException {
        // A failure while building the URL only drops the updateCredentialsUrl attribute: it is
        // logged and rendering still goes on.
        try{
            User user = PortalUtil.getUser(renderRequest);
            // PortalUtil.getUser yields null for a guest, so guests get no update URL.
            if (user != null) {
                ThemeDisplay themeDisplay = (ThemeDisplay)renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
                // The portlet id and the page plid come from the current theme display, so the
                // action posts back to this portlet instance on this page.
                PortletURL actionUrl = PortletURLFactoryUtil.create(renderRequest, themeDisplay.getPortletDisplay().getId(), themeDisplay.getPlid(), PortletRequest.ACTION_PHASE);
                actionUrl.setWindowState(LiferayWindowState.MAXIMIZED);
                actionUrl.setPortletMode(LiferayPortletMode.VIEW);
                // MVCPortlet uses javax.portlet.action to pick the MVCActionCommand whose
                // mvc.command.name matches this value.
                actionUrl.setParameter("javax.portlet.action",getUpdateCredentialsCommand());
                renderRequest.setAttribute("updateCredentialsUrl", actionUrl.toString());
            }
        } catch (Exception e) {
            logger.error("Unable to create the credentials update URL", e);
        }
        // This runs outside the try, so the template still renders when URL creation fails;
        // exceptions from here propagate to the portal.
        HttpServletRequest rq = PortalUtil.getHttpServletRequest(renderRequest);
        renderRequest.setAttribute("httpRequest",rq);
        super.render(renderRequest, renderResponse);
	}

    // The MVC action command that the update URL names: the one registered for this portlet.
    protected String getUpdateCredentialsCommand() {
        return "/credentials/pupdate";
    }
}
