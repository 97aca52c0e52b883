/*
 * Renders a test view of a form as a portlet that can be placed several times on a page. Before
 * each render it stores the portal's HTTP servlet request in the request attribute "httpRequest"
 * and then lets MVCPortlet include /test.jsp. Any failure in this path is only logged.
 */
package com.quadevia.smartform.tenant.portlet;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.util.PortalUtil;
import com.quadevia.smartform.tenant.constants.TenantPortletKeys;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;

/**
 * With instanceable=true each placed copy is a separate instance; all of them render /test.jsp
 * from the bundle root and load /js/main.js in the page header.
 */
@Component(
		immediate = true,
		property =
		  {
				  "com.liferay.portlet.display-category=category.smartforms",
				  "com.liferay.portlet.instanceable=true",
				  "javax.portlet.display-name=Form Test Display",
				  "javax.portlet.init-param.template-path=/",
				  "javax.portlet.init-param.view-template=/test.jsp",
				  "com.liferay.portlet.header-portlet-javascript=/js/main.js?js_fast_load=0",
				  "javax.portlet.name=" + TenantPortletKeys.FormTestDisplayPortlet,
				  "javax.portlet.resource-bundle=content.Language",
				  "javax.portlet.security-role-ref=power-user,user"
		  },
		service = Portlet.class)

public class FormTestDisplayPortlet extends MVCPortlet {

    private static final Log logger = LogFactoryUtil.getLog(FormTestDisplayPortlet.class);
    @Override
    public void render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
        // Exceptions from the lookup or from the template render are caught and logged, so they
        // never reach the portal as a PortletException.
        try{
            HttpServletRequest rq = PortalUtil.getHttpServletRequest(renderRequest);
            // This is set before super.render so the attribute already exists when the view
            // template is included.
            renderRequest.setAttribute("httpRequest",rq);
            super.render(renderRequest, renderResponse);
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
