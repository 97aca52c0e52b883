/*
 * Installs itself in the kernel's static holders and in a registry over one insertion-ordered map
 * of references to services. It then loads a built module from the component descriptors named by
 * its manifest's Service-Component header. Components activate once their references resolve and
 * are registered, and the registered portlets are started with their init params.
 */
package com.quadevia.smartform.stub.liferay7;

import com.liferay.application.list.PanelApp;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.ReferenceRegistry;
import com.liferay.registry.Filter;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.ServiceReference;
import com.liferay.registry.ServiceTracker;
import com.liferay.registry.ServiceTrackerCustomizer;
import com.quadevia.smartform.stub.Stand;
import com.quadevia.smartform.stub.StubPortal;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.Portlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Liferay 7.0 portal (tests and start commands only, never deployed): installs
 * StubPortal in the kernel's static holders and service registry, and loads a module as the
 * portal's component runtime does, from the component descriptors that its manifest names.
 */
public class Liferay7Portal extends StubPortal {

	private static final String PORTLET_INIT_PARAM = "javax.portlet.init-param.";

	private final Map<ServiceReference<?>, Object> services = new LinkedHashMap<>();
	private final Registry registry = Stand.of(Registry.class, this::registry);

	public Liferay7Portal(File liferayHome) {
		super(liferayHome, User.class, Role.class, Company.class, Group.class, Layout.class, UserGroupRole.class, ExpandoBridge.class);
		RegistryUtil.setRegistry(registry);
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

	/**
	 * Loads the module built in dir: activates each component once the services it references are
	 * registered, registers its services with its properties, then starts its portlets with their
	 * init params and the views under META-INF/resources.
	 */
	@Override
	public void load(File dir) throws Exception {
		Manifest manifest;
		try (InputStream in = new FileInputStream(new File(dir, "META-INF/MANIFEST.MF"))) {
			manifest = new Manifest(in);
		}
		List<Element> pending = new ArrayList<>();
		for (String descriptor : manifest.getMainAttributes().getValue("Service-Component").split(",")) {
			pending.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, descriptor)).getDocumentElement());
		}
		while (pending.removeIf(this::activate)) {
		}
		for (Map.Entry<ServiceReference<?>, Object> service : new ArrayList<>(services.entrySet())) {
			if (service.getValue() instanceof Portlet) {
				Map<String, String> initParams = new HashMap<>();
				service.getKey().getProperties().forEach((key, value) -> {
					if (key.startsWith(PORTLET_INIT_PARAM)) {
						initParams.put(key.substring(PORTLET_INIT_PARAM.length()), (String)value);
					}
				});
				start((String)service.getKey().getProperty("javax.portlet.name"), (Portlet)service.getValue(), initParams,
					new File(dir, "META-INF/resources"));
			}
		}
	}

	/** The registered services, with their properties. */
	public Map<ServiceReference<?>, Object> getServices() {
		return services;
	}

	/** The portlet of the control-panel app. */
	@Override
	protected String adminPortlet() {
		return services.values().stream().filter(PanelApp.class::isInstance).map(app -> ((PanelApp)app).getPortletId()).findFirst().orElse(null);
	}

	/** The command registered for the portlet. */
	@Override
	protected String actionName(String name) {
		return services.keySet().stream().filter(reference -> name.equals(reference.getProperty("javax.portlet.name")))
			.map(reference -> (String)reference.getProperty("mvc.command.name")).filter(Objects::nonNull).findFirst().orElse(null);
	}

	/**
	 * Only each property's value attribute is read, always as a string, and no activate method is
	 * called, whereas Declarative Services also reads typed and multi-line values and calls the
	 * component's activate method.
	 */
	private boolean activate(Element component) {
		try {
			Map<String, Object> bound = new HashMap<>();
			for (Element reference : elements(component, "reference")) {
				Object service = find(reference.getAttribute("interface"), reference.getAttribute("target"));
				if (service == null) {
					return false;
				}
				bound.put(reference.getAttribute("bind"), service);
			}
			Object instance = Class.forName(elements(component, "implementation").get(0).getAttribute("class")).newInstance();
			for (Method method : instance.getClass().getMethods()) {
				if (bound.containsKey(method.getName()) && method.getParameterCount() == 1) {
					method.invoke(instance, bound.get(method.getName()));
				}
			}
			Map<String, Object> properties = new HashMap<>();
			for (Element property : elements(component, "property")) {
				properties.put(property.getAttribute("name"), property.getAttribute("value"));
			}
			List<String> provided = new ArrayList<>();
			for (Element provide : elements(component, "provide")) {
				provided.add(provide.getAttribute("interface"));
			}
			register(properties, provided, instance);
			if (instance instanceof Portlet) {
				// The portal publishes each portlet it deploys as a Portlet model service.
				Object name = properties.get("javax.portlet.name");
				register(Collections.singletonMap("javax.portlet.name", name), Arrays.asList(com.liferay.portal.kernel.model.Portlet.class.getName()),
					Stand.model(com.liferay.portal.kernel.model.Portlet.class, "getPortletId", name));
			}
			return true;
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Object find(String type, String target) {
		for (Map.Entry<ServiceReference<?>, Object> service : services.entrySet()) {
			if (matches("(objectClass=" + type + ")" + target, service.getKey().getProperties())) {
				return service.getValue();
			}
		}
		return null;
	}

	private void register(Map<String, Object> properties, List<String> types, Object service) {
		Map<String, Object> all = new HashMap<>(properties);
		all.put("objectClass", types.toArray(new String[0]));
		services.put(Stand.of(ServiceReference.class, (m, a) -> {
			switch (m.getName()) {
				case "getProperty":
					return all.get(a[0]);
				case "getProperties":
					return all;
				default:
					return null;
			}
		}), service);
	}

	@SuppressWarnings("unchecked")
	private Object registry(Method method, Object[] args) {
		switch (method.getName()) {
			case "getRegistry":
			case "setRegistry":
				return registry;
			case "getFilter":
				String text = (String)args[0];
				return Stand.of(Filter.class, (m, a) -> {
					if (m.getName().equals("toString")) {
						return text;
					}
					return m.getName().equals("matches") ? matches(text, ((ServiceReference<?>)a[0]).getProperties()) : null;
				});
			case "getService":
				return services.get(args[0]);
			case "trackServices":
				// A tracker hands its customizer the services registered when it opens.
				return Stand.of(ServiceTracker.class, (m, a) -> {
					// Only a tracker opened from a Filter and a customizer gets anything, and only
					// the services already registered at open; an OSGi ServiceTracker also reports
					// services registered later.
					if (m.getName().equals("open") && args.length == 2 && args[0] instanceof Filter) {
						for (ServiceReference<?> reference : services.keySet()) {
							if (((Filter)args[0]).matches(reference)) {
								((ServiceTrackerCustomizer<Object, Object>)args[1]).addingService((ServiceReference<Object>)reference);
							}
						}
					}
					return null;
				});
			default:
				return null;
		}
	}

	/** Whether the properties meet each (name=value) term of the filter; a value of * asks only that the property is there. */
	private static boolean matches(String filter, Map<String, Object> properties) {
		// Every term must hold, even inside an | or ! group, and a value is compared whole, so a
		// pattern like abc* does not match by substring as it would in an OSGi LDAP filter.
		Matcher term = Pattern.compile("\\(([^&|!()=]+)=([^()]*)\\)").matcher(filter);
		while (term.find()) {
			Object value = properties.get(term.group(1));
			List<Object> values = value instanceof Object[] ? Arrays.asList((Object[])value) : Collections.singletonList(value);
			if (value == null || !(term.group(2).equals("*") || values.contains(term.group(2)))) {
				return false;
			}
		}
		return true;
	}

	private static List<Element> elements(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element)nodes.item(i));
		}
		return elements;
	}

}
