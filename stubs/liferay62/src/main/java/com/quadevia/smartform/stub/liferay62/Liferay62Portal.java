/*
 * Reads only WEB-INF/portlet.xml and creates each portlet class with Class.forName through this
 * class's own loader, whereas a Liferay 6.2 deployment also reads the war's other descriptors and
 * gives the war its own class loader. The theme display it builds has a fixed portal URL and
 * current URL instead of ones taken from the request.
 */
package com.quadevia.smartform.stub.liferay62;

import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.ReferenceRegistry;
import com.liferay.portal.model.Company;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.Layout;
import com.liferay.portal.model.Role;
import com.liferay.portal.model.User;
import com.liferay.portal.model.UserGroupRole;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portal.util.Portal;
import com.liferay.portal.util.PortalUtil;
import com.liferay.portlet.PortletURLFactory;
import com.liferay.portlet.PortletURLFactoryUtil;
import com.liferay.portlet.expando.model.ExpandoBridge;
import com.quadevia.smartform.stub.Stand;
import com.quadevia.smartform.stub.StubPortal;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Liferay 6.2 portal (tests and start commands only, never deployed): installs
 * StubPortal in portal-service's static holders, and loads a plug-in as the portal deploys a war,
 * from its WEB-INF/portlet.xml.
 */
public class Liferay62Portal extends StubPortal {

	public Liferay62Portal(File liferayHome) {
		super(liferayHome, User.class, Role.class, Company.class, Group.class, Layout.class, UserGroupRole.class, ExpandoBridge.class);
		new PortalUtil().setPortal(Stand.of(Portal.class, this::portal));
		PropsUtil.setProps(Stand.of(Props.class, this::props));
		new PortletURLFactoryUtil().setPortletURLFactory(Stand.of(PortletURLFactory.class, this::urls));
		PortalBeanLocatorUtil.setBeanLocator(Stand.of(BeanLocator.class, this::beans));
		ReferenceRegistry.releaseReferences();
	}

	@Override
	public ThemeDisplay themeDisplay(long plid, String portletId, boolean controlPanel) {
		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setScopeGroupId(getScopeGroupId());
		themeDisplay.setPlid(plid);
		themeDisplay.setLayout((Layout)layout(plid, controlPanel));
		themeDisplay.setPortalURL("http://localhost:8080");
		themeDisplay.setURLCurrent("/web/guest/home");
		themeDisplay.getPortletDisplay().setId(portletId);
		themeDisplay.getPortletDisplay().setNamespace("_" + portletId + "_");
		return themeDisplay;
	}

	/** Loads the war's content in dir: starts each portlet that its portlet.xml declares, with its init params. */
	@Override
	public void load(File dir) throws Exception {
		NodeList portlets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "WEB-INF/portlet.xml"))
			.getElementsByTagName("portlet");
		for (int i = 0; i < portlets.getLength(); i++) {
			Element portlet = (Element)portlets.item(i);
			Map<String, String> initParams = new HashMap<>();
			NodeList params = portlet.getElementsByTagName("init-param");
			for (int j = 0; j < params.getLength(); j++) {
				initParams.put(text((Element)params.item(j), "name"), text((Element)params.item(j), "value"));
			}
			start(text(portlet, "portlet-name"), (Portlet)Class.forName(text(portlet, "portlet-class")).newInstance(), initParams, dir);
		}
	}

	/** The plug-in's first portlet. */
	@Override
	protected String adminPortlet() {
		return getPortlets().keySet().iterator().next();
	}

	/** The portlet's public action method, which the portlet bridge calls by name. */
	@Override
	protected String actionName(String name) {
		for (Method method : getPortlets().get(name).getClass().getDeclaredMethods()) {
			if (Modifier.isPublic(method.getModifiers()) && Arrays.equals(method.getParameterTypes(), new Class<?>[] { ActionRequest.class, ActionResponse.class })) {
				return method.getName();
			}
		}
		return null;
	}

	private static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

}
