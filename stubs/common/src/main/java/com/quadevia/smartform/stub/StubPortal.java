package com.quadevia.smartform.stub;

import com.quadevia.tenant.client.util.ClientEnvironment;
import com.quadevia.tenant.client.util.Credentials;
import com.quadevia.tenant.client.util.JSONUserData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

/**
 * Stand-in for the Liferay portal, the part both versions share (tests and start commands only,
 * never deployed). It holds what the caller says the portal has: liferay.home, a company, its
 * groups, users and roles; answers from it the calls the plug-ins make of the portal, its portlet
 * URL factory, its properties and its local services; builds requests with spring-test's mocks,
 * and renders and posts to the portlets it has started as the portal routes them.
 * Liferay7Portal and Liferay62Portal install it in their version's static holders and load the
 * plug-ins; run is the start command of both.
 */
public abstract class StubPortal {

	/** Request attributes through which the stand-in hands the request's user and page on. */
	private static final String USER = "USER";
	private static final String THEME_DISPLAY = "LIFERAY_SHARED_THEME_DISPLAY";
	private static final String PORTLET_ID = "PORTLET_ID";
	private static final String SERVLET_REQUEST = HttpServletRequest.class.getName();

	private final Map<String, Class<?>> models = new HashMap<>();
	private final Properties props = new Properties();
	private final Map<Long, Object> groups = new HashMap<>();
	private final Map<String, List<Object>> groupRoles = new HashMap<>();
	private final Map<String, Portlet> portlets = new LinkedHashMap<>();
	private final Set<Object> administrators = new HashSet<>();
	private Object company;
	private long companyId;
	private long scopeGroupId;

	/**
	 * @param modelTypes the version's User, Role, Company, Group, Layout, UserGroupRole and
	 *        ExpandoBridge interfaces
	 */
	protected StubPortal(File liferayHome, Class<?>... modelTypes) {
		for (Class<?> type : modelTypes) {
			models.put(type.getSimpleName(), type);
		}
		props.setProperty("liferay.home", liferayHome.getAbsolutePath());
	}

	/** The company of every request from now on; its default user has the Guest role. */
	public void company(long companyId, String name, String virtualHostname) {
		this.companyId = companyId;
		company = model("Company", "getCompanyId", companyId, "getName", name, "getVirtualHostname", virtualHostname,
			"getDefaultUser", user(0, "default", "Guest"));
	}

	/** Adds a group; the last one added is the scope group of the requests. */
	public void group(long groupId, String name) {
		groups.put(groupId, model("Group", "getGroupId", groupId, "getDescriptiveName", name));
		scopeGroupId = groupId;
	}

	/** Loads the plug-in built in that folder and starts its portlets. */
	public abstract void load(File dir) throws Exception;

	/** The page of a request: plid, the portlet shown on it, and whether it is the control panel. */
	public abstract Object themeDisplay(long plid, String portletId, boolean controlPanel);

	/** The loaded portlet that stores the credentials in the control panel. */
	protected abstract String adminPortlet();

	/** The action that the portlet of that name runs for a post. */
	protected abstract String actionName(String name);

	public long getScopeGroupId() {
		return scopeGroupId;
	}

	/** A user with those roles; the Administrator role makes the user an administrator of the company. */
	public Object user(long userId, String screenName, String... roleNames) {
		Object user = model("User", "getUserId", userId, "getScreenName", screenName, "getRoles", roles(roleNames), "getExpandoBridge",
			expando());
		if (Arrays.asList(roleNames).contains("Administrator")) {
			administrators.add(user);
		}
		return user;
	}

	public void groupRoles(long userId, long groupId, String... roleNames) {
		List<Object> userGroupRoles = new ArrayList<>();
		for (Object role : roles(roleNames)) {
			userGroupRoles.add(model("UserGroupRole", "getRole", role));
		}
		groupRoles.put(userId + "/" + groupId, userGroupRoles);
	}

	protected Object layout(long plid, boolean controlPanel) {
		return model("Layout", "getPlid", plid, "getName", controlPanel ? "Control Panel" : "Home", "isTypeControlPanel", controlPanel,
			"getExpandoBridge", expando());
	}

	private List<Object> roles(String... names) {
		List<Object> roles = new ArrayList<>();
		for (String name : names) {
			roles.add(model("Role", "getName", name));
		}
		return roles;
	}

	private Object expando() {
		return model("ExpandoBridge", "getAttributes", new HashMap<>());
	}

	private Object model(String type, Object... namesAndValues) {
		return Stand.model(models.get(type), namesAndValues);
	}

	/** The answers of the version's Portal. */
	protected Object portal(Method method, Object[] args) {
		switch (method.getName()) {
			case "getUser":
				return servletRequest(args[0]).getAttribute(USER);
			case "getCompany":
				return company;
			case "getCompanyId":
				return companyId;
			case "getScopeGroupId":
				return scopeGroupId;
			case "isCompanyAdmin":
				return administrators.contains(args[0]);
			case "getHttpServletRequest":
				return httpServletRequest((PortletRequest)args[0]);
			case "getOriginalServletRequest":
				return servletRequest(args[0]);
			// Every resource id is valid in this stub, whereas Liferay checks it against the
			// portlet.
			case "isValidResourceId":
				return true;
			case "getPortletId":
				return ((PortletRequest)args[0]).getAttribute(PORTLET_ID);
			case "getLiferayPortletRequest":
				return Stand.model(method.getReturnType(), "getPortletName", ((PortletRequest)args[0]).getAttribute(PORTLET_ID));
			// Any other Portal call gives null, 0 or false here through Stand, where Liferay's
			// Portal computes a value.
			default:
				return null;
		}
	}

	/** The answers of the version's PortletURLFactory. */
	protected Object urls(Method method, Object[] args) {
		if (!method.getName().equals("create")) {
			return null;
		}
		Map<String, String> state = state((String)args[1], args[2], PortletRequest.ACTION_PHASE.equals(args[3]) ? "1" : "0");
		String namespace = "_" + args[1] + "_";
		// Only these PortletURL calls take effect in this stub; others, such as setParameters or
		// setSecure, are ignored, unlike Liferay's PortletURL.
		return Stand.of(method.getReturnType(), (m, a) -> {
			switch (m.getName()) {
				case "setWindowState":
					state.put("p_p_state", a[0].toString());
					return null;
				case "setPortletMode":
					state.put("p_p_mode", a[0].toString());
					return null;
				case "setParameter":
					state.put(namespace + a[0], (String)a[1]);
					return null;
				case "toString":
					return url(state);
				default:
					return null;
			}
		});
	}

	/** The answers of PropsUtil's Props. */
	protected Object props(Method method, Object[] args) {
		return method.getName().equals("get") ? props.getProperty((String)args[0]) : null;
	}

	/** The answers of the bean locator: the local services that the plug-ins and the portlet bridges look up. */
	protected Object beans(Method method, Object[] args) throws ClassNotFoundException {
		switch (method.getName()) {
			case "getClassLoader":
				return getClass().getClassLoader();
			case "locate":
				return Stand.of(Class.forName((String)args[0]), this::services);
			default:
				return null;
		}
	}

	private Object services(Method method, Object[] args) {
		switch (method.getName()) {
			// getGroup gives null for an unknown group id in this stub, unlike Liferay, which
			// throws NoSuchGroupException; only fetchGroup gives null there.
			case "getGroup":
			case "fetchGroup":
				return args.length == 1 ? groups.get(args[0]) : null;
			case "getUserGroupRoles":
				// getUserGroupRoles with only a user id gives null here, unlike Liferay, which
				// returns that user's roles in every group.
				return args.length == 2 ? groupRoles.getOrDefault(args[0] + "/" + args[1], Collections.emptyList()) : null;
			case "getPortletApp":
				return Stand.model(method.getReturnType(), "isWARFile", true);
			default:
				return null;
		}
	}

	/** A request of the portal for the given user (or none) and page (or none). */
	public MockHttpServletRequest request(Object user, Object themeDisplay) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/web/guest/home");
		request.setAttribute(USER, user);
		request.setAttribute(THEME_DISPLAY, themeDisplay);
		return request;
	}

	/** Starts a portlet with its init params; its context serves the views in resources and no others. */
	public void start(String name, Portlet portlet, Map<String, String> initParams, File resources) throws PortletException {
		MockPortletContext context = new MockPortletContext("file:" + resources.getAbsolutePath(), new FileSystemResourceLoader()) {

			@Override
			public PortletRequestDispatcher getRequestDispatcher(String path) {
				return new File(resources, path).isFile() ? super.getRequestDispatcher(path) : null;
			}

			@Override
			public Set<String> getResourcePaths(String path) {
				return new File(resources, path).isDirectory() ? super.getResourcePaths(path) : null;
			}

		};
		MockPortletConfig config = new MockPortletConfig(context, name);
		initParams.forEach(config::addInitParameter);
		portlet.init(config);
		portlets.put(name, portlet);
	}

	public Map<String, Portlet> getPortlets() {
		return portlets;
	}

	/**
	 * The start command: loads the plug-in in args[0], renders each portlet for the user in args[1]
	 * (a screen name, then :role,role..., or - for none), posts the credentials form (args[2] to
	 * args[5]: clientId, secret, region, provKey) to the admin portlet's action and prints what is
	 * stored and what the client environment gives back for that request.
	 */
	public void run(Function<HttpServletRequest, ClientEnvironment> environments, String... args) throws Exception {
		company(20097, "Liferay", "localhost");
		group(20123, "Guest");
		String[] screenNameAndRoles = args[1].split(":");
		Object user = args[1].equals("-") ? null : user(20156, screenNameAndRoles[0], screenNameAndRoles.length > 1 ? screenNameAndRoles[1].split(",") : new String[0]);
		load(new File(args[0]));
		String admin = adminPortlet();
		String actionUrl = null;
		for (String name : portlets.keySet()) {
			MockHttpServletRequest request = request(user, themeDisplay(20170, name, name.equals(admin)));
			String view = render(name, request).getIncludedUrl();
			Object url = request.getAttribute("updateCredentialsUrl");
			System.out.println(name + (name.equals(admin) ? " (control panel)" : "") + "\n  action URL: " + url + "\n  view: " + view);
			if (name.equals(admin)) {
				actionUrl = (String)url;
			}
		}
		if (actionUrl == null) {
			// No form for this user: post what the form would, straight to the portlet's action.
			actionUrl = actionUrl(admin, 20170, actionName(admin));
		}
		MockHttpServletRequest request = request(user, themeDisplay(20170, admin, true));
		String[] fields = { "clientId", "secret", "region", "provKey" };
		for (int i = 0; i < fields.length; i++) {
			request.addParameter(fields[i], args[i + 2]);
		}
		System.out.println("POST " + actionUrl);
		post(actionUrl, request);
		File[] stored = new File(props.getProperty("liferay.home")).listFiles();
		if (stored.length == 0) {
			System.out.println("nothing stored in liferay.home");
		}
		for (File file : stored) {
			System.out.println(file.getName() + ":\n" + new String(Files.readAllBytes(file.toPath())).trim());
		}
		ClientEnvironment environment = environments.apply(request);
		Credentials credentials = environment.getSmartFormsCredentials(request);
		System.out.println("credentials: " + (credentials == null ? null : credentials.getClientId() + " " + credentials.getSecret() + " " +
			credentials.getRegion() + " " + credentials.getProvisioningKey()));
		JSONUserData data = environment.getUser();
		System.out.println("user: " + data.getUserId() + ", admin: " + data.isAdmin() + ", roles: " + Arrays.toString(data.getRoles()));
		System.out.println("portal data: " + new TreeMap<>(data.getPortalData()));
		System.out.println("initiator id: " + environment.getInitiatorId());
	}

	/** Renders the started portlet of that name for the request; the response tells the view it included. */
	public MockRenderResponse render(String name, HttpServletRequest request) throws Exception {
		MockRenderRequest renderRequest = new MockRenderRequest();
		link(renderRequest, request, name);
		MockRenderResponse renderResponse = new MockRenderResponse();
		portlets.get(name).render(renderRequest, renderResponse);
		// A portlet request's attributes are its servlet request's.
		for (String attribute : Collections.list(renderRequest.getAttributeNames())) {
			request.setAttribute(attribute, renderRequest.getAttribute(attribute));
		}
		return renderResponse;
	}

	/**
	 * Routes a post of the request's form to an action URL as the portal does: the URL's parameters
	 * join the request's, and those in the portlet's namespace are the action request's.
	 */
	public void post(String actionUrl, MockHttpServletRequest request) throws Exception {
		request.setMethod("POST");
		Map<String, String> query = new LinkedHashMap<>();
		for (String pair : actionUrl.substring(actionUrl.indexOf('?') + 1).split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			query.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], "UTF-8"));
		}
		String name = query.get("p_p_id");
		MockActionRequest actionRequest = new MockActionRequest();
		query.forEach((key, value) -> {
			request.addParameter(key, value);
			if (key.startsWith("_" + name + "_")) {
				actionRequest.addParameter(key.substring(name.length() + 2), value);
			}
		});
		link(actionRequest, request, name);
		portlets.get(name).processAction(actionRequest, new MockActionResponse());
	}

	/** The action URL that a portlet on that page gives for the action name. */
	public String actionUrl(String name, long plid, String actionName) {
		Map<String, String> state = state(name, plid, "1");
		state.put("_" + name + "_javax.portlet.action", actionName);
		return url(state);
	}

	private static Map<String, String> state(String name, Object plid, String lifecycle) {
		Map<String, String> state = new LinkedHashMap<>();
		state.put("p_l_id", String.valueOf(plid));
		state.put("p_p_id", name);
		state.put("p_p_lifecycle", lifecycle);
		return state;
	}

	private static String url(Map<String, String> state) {
		StringBuilder url = new StringBuilder("http://localhost:8080/c/portal/layout");
		state.forEach((key, value) -> {
			try {
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		});
		return url.toString();
	}

	private static void link(PortletRequest portletRequest, HttpServletRequest request, String name) {
		for (String attribute : Collections.list(request.getAttributeNames())) {
			portletRequest.setAttribute(attribute, request.getAttribute(attribute));
		}
		portletRequest.setAttribute(PORTLET_ID, name);
		portletRequest.setAttribute(SERVLET_REQUEST, request);
	}

	private static HttpServletRequest servletRequest(Object request) {
		Object original = request instanceof PortletRequest ? ((PortletRequest)request).getAttribute(SERVLET_REQUEST) : request;
		while (original instanceof HttpServletRequestWrapper) {
			original = ((HttpServletRequestWrapper)original).getRequest();
		}
		return (HttpServletRequest)original;
	}

	/** The portlet request's servlet request, showing the portlet's parameters over the original's. */
	private static HttpServletRequest httpServletRequest(PortletRequest portletRequest) {
		return new HttpServletRequestWrapper(servletRequest(portletRequest)) {

			@Override
			public String getParameter(String name) {
				String value = portletRequest.getParameter(name);
				return value != null ? value : super.getParameter(name);
			}

			@Override
			public String[] getParameterValues(String name) {
				String[] values = portletRequest.getParameterValues(name);
				return values != null ? values : super.getParameterValues(name);
			}

		};
	}

}
