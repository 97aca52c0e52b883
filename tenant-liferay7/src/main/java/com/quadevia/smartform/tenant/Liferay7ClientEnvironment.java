/*
 * Adapts a Liferay 7 portal request into the client environment the form service needs: host name,
 * a stable id for the calling page or portlet, the user with a coarse role set, and flat string
 * maps of portal, session and request data. It also reads and writes the per-installation
 * credentials file under liferay.home and caches parsed credentials in a static map. Instances
 * come only from the static from factory, which binds one request. Nearly every instance method
 * reads that request, so an instance should not outlive it. Credential reads and writes all lock
 * on the class object, so they never interleave.
 */
package com.quadevia.smartform.tenant;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.quadevia.tenant.client.util.ClientEnvironment;
import com.quadevia.tenant.client.util.Credentials;
import com.quadevia.tenant.client.util.JSONUserData;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;

public class Liferay7ClientEnvironment implements ClientEnvironment {

	private static final Log logger = LogFactoryUtil.getLog(Liferay7ClientEnvironment.class);
	/**
	 * Bound once by from; all instance methods read this request except getSmartFormsCredentials,
	 * whose parameter of the same name shadows it.
	 */
	private HttpServletRequest req;
	private static final String CREDENTIALS_FILENAME = "smartforms.key";

	/**
	 * Factory used instead of a constructor so the request is always set before any environment
	 * method runs.
	 */
	public static ClientEnvironment from(HttpServletRequest req) {
		Liferay7ClientEnvironment env = new Liferay7ClientEnvironment();
		env.req = req;

		return env;
	}

	/**
	 * Any portal failure, including a missing company, is rethrown unchecked with the cause kept.
	 */
	@Override
	public String getVirtualHostname() {
		try {
			return PortalUtil.getCompany(req).getVirtualHostname();
		} catch (Exception e) {
			throw new RuntimeException("Failed to get hostname", e);
		}
	}

	public static synchronized void updateSmartFormsCredentials(HttpServletRequest req, String provKey, String clientId, String secret, String region) {
		if (clientId == null) {
			clientId = "";
		}
		if (secret == null) {
			secret = "";
		}
		
		Path p = getCredentialsFile(req);
		String key = p.toFile().getAbsolutePath();
		// Drops the cached entry first, so the next read parses the new file rather than the old
		// values.
		credentialsCache.remove(key);
		
		StringBuffer credentials = new StringBuffer();
		credentials.append(clientId + "\r\n");
		credentials.append(secret + "\r\n");
		if (region != null) {
			credentials.append("https://" + region + ".smartfor.ms" + "\r\n");			
		}
		else {
			// Keeps the provisioning key on the fourth line; the reader then finds a blank region,
			// fails, and returns null.
			credentials.append("\r\n"); // empty region line
		}
		if (provKey != null) {
			credentials.append(provKey + "\r\n");
		}
		try {
			// Files.write with no options creates or truncates the file, and getBytes uses the
			// platform default charset.
			Files.write(p, credentials.toString().getBytes());	
		}
		catch (IOException e) {
			logger.error("Unable to store SmartForms credentials to file " + p.toFile().getAbsolutePath(), e);
			throw new RuntimeException("Failed to store credentials", e);
		}
	}
	
	/**
	 * With neither switch set, every company shares liferay.home/smartforms.key. When either the
	 * environment variable or the system property is exactly "true", the company id is appended,
	 * so company 20116 reads smartforms.key.20116.
	 */
	private static Path getCredentialsFile(HttpServletRequest req) {
		String credentialsFilename = CREDENTIALS_FILENAME;
		
		
		String isMultitenantEnv = System.getenv("SMARTFORM_MULTITENANT");
		String isMultitenantCl = System.getProperty("smartform.multitenant");
		
		if ((isMultitenantEnv != null && isMultitenantEnv.equals("true")) || (isMultitenantCl != null && isMultitenantCl.equals("true"))) {
			credentialsFilename = credentialsFilename + "." + PortalUtil.getCompanyId(req);
		}
		return Paths.get(PropsUtil.get("liferay.home"), credentialsFilename);
	}

	/**
	 * Shared across all instances and requests, keyed by absolute file path, so each company's
	 * file is parsed once until it is rewritten or a read fails. Read and written only under the
	 * class's lock, which updateSmartFormsCredentials holds while it rewrites the file.
	 */
	private static Map<String, Credentials> credentialsCache = new HashMap<>();
	
	/**
	 * Parses the file into client id, secret, region and an optional provisioning key, then caches
	 * the result by absolute path. Any failure returns null: a missing file, a blank line, a
	 * missing or unaccepted region. It also empties the whole cache, so every company's file is
	 * re-read on its next call.
	 */
	@Override
	public Credentials getSmartFormsCredentials(HttpServletRequest req) {
		synchronized (Liferay7ClientEnvironment.class) {
			try {
				// Cache per credentials file
				Path p = getCredentialsFile(req);
				// Absolute path is the cache key, so in multitenant mode each company gets its own
				// entry.
				String key = p.toFile().getAbsolutePath();
				Credentials credentials = credentialsCache.get(key);
				if (credentials == null) {
					// Reads with the platform default charset, matching how
					// updateSmartFormsCredentials encodes the file.
					String creds = new String(Files.readAllBytes(p));
					credentials = new Credentials();
				
					Scanner s = new Scanner(creds);

					try {
						if (s.hasNextLine()) {
							String clientId = s.nextLine().trim();
							if (clientId.length() <= 0) {
								throw new Exception("Blank client Id ");
							}
							credentials.setClientId(clientId);
						}
						if (s.hasNextLine()) {
							String secret = s.nextLine().trim();
							if (secret.length() <= 0) {
								throw new Exception("Blank secret ");
							}
							credentials.setSecret(secret);
						}
						// An empty file skips both checks above and fails here, so no partial
						// credentials are ever cached.
						if (!s.hasNextLine()) {
							throw new Exception("No region ");
						}
						// Get region
						String region = s.nextLine().trim();
						if (region.length() <= 0) {
							throw new Exception("Blank region ");						
						}

						boolean isValid = false;
					
						if (region.equals("http://localhost:8080")) {
							isValid = true;
						}
						if (region.startsWith("https://") && region.endsWith("smartfor.ms")) {
							isValid = true;
						}
						if (!isValid) {
							throw new Exception("Invalid region " + region);
						}

						credentials.setRegion(region);
					
						if (s.hasNextLine()) {
							String provKey = s.nextLine().trim();
							if (provKey.length() > 0) {
								// Provisioning key is not mandatory
								credentials.setProvisioningKey(provKey);
							}
						}
						// Caches only after every check passes; a thrown check jumps past this put
						// to the outer catch.
						credentialsCache.put(key, credentials);
					}
					finally {
						s.close();
					}
				}
				return credentials;
			}
			catch (Exception e) {
				credentialsCache.clear();
				return null;
			}
		}
	}
	
	/**
	 * Builds the id from the theme display. Control panel requests give "<scopeGroupId>-CONTROL",
	 * so a group id of 20123 yields "20123-CONTROL". Other pages give "<plid>-<portlet
	 * namespace>", such as "42-_myportlet_". Without a theme display the request URI is used
	 * instead.
	 */
	@Override
	public String getInitiatorId() {

		try {

			StringBuilder initiatorId = new StringBuilder();

			ThemeDisplay themeDisplay = (ThemeDisplay) req.getAttribute(WebKeys.THEME_DISPLAY);

			if (themeDisplay != null) {

				if (themeDisplay.getLayout().isTypeControlPanel()) {

					initiatorId.append(String.valueOf(themeDisplay.getScopeGroupId()));
					initiatorId.append("-");
					initiatorId.append("CONTROL");
				}
				else {
					// PageID
					initiatorId.append(String.valueOf(themeDisplay.getPlid()));
					initiatorId.append("-");
					initiatorId.append(themeDisplay.getPortletDisplay().getNamespace());
				}
			}
			else {
				initiatorId.append(String.valueOf(req.getRequestURI()));
			}

			return initiatorId.toString();
		}
		catch (Exception e) {
			throw new RuntimeException("Failed to generate initiator id", e);
		}
	}

	/**
	 * A signed-in user is marked admin when any role name contains "Administrator" or equals
	 * "SmartFormsAdmin"; the loop stops at the first match. An anonymous caller gets no roles and
	 * the HTTP session id as user id, and getSession() creates a session if none exists. Both
	 * cases then attach the portal, session and request maps.
	 */
	@Override
	public JSONUserData getUser() {
		try {

			User user = PortalUtil.getUser(req);

			JSONUserData userRequest = new JSONUserData();

			if (user != null) {

				userRequest.setUserId(user.getScreenName());

				boolean isAdmin = false;

				for (Role r : user.getRoles()) {
					if (r.getName().contains("Administrator") || r.getName().equals("SmartFormsAdmin")) {
						isAdmin = true;
						userRequest.setAdmin(true);
						break;
					}
				}
				if (isAdmin) {
					userRequest.setRoles(new String[] { "User", "Admin" });
				}
				else {
					userRequest.setRoles(new String[] { "User" });
				}
			}
			else {
				userRequest.setRoles(new String[0]);
				userRequest.setUserId(req.getSession().getId());
			}
			userRequest.setPortalData(getEnvironmentParams());
			userRequest.setSessionData(getSessionParams());
			userRequest.setRequestData(getRequestParams());
			return userRequest;
		}
		catch (Exception e) {
			throw new RuntimeException("Failed to get user data", e);
		}
	}

	/**
	 * Uses the original servlet request because the portal hands portlets a wrapped one. Keeps
	 * session attributes whose upper-cased name starts with SMARTFORMS_ and strips that prefix, so
	 * "smartforms_lang" becomes "lang". Null values and values of 250 or more characters are
	 * skipped.
	 */
	@Override
	public Map<String, String> getSessionParams() {
		HashMap<String, String> map = new HashMap<>();

		HttpServletRequest original = PortalUtil.getOriginalServletRequest(req);

		Enumeration<String> names = original.getSession().getAttributeNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();

			if (name.toUpperCase().startsWith("SMARTFORMS_")) {
				Object valueObject = original.getSession().getAttribute(name);
				if (valueObject != null) {
					String value = valueObject.toString();
					if (value.length() < 250) {
						map.put(name.substring("SMARTFORMS_".length()), value);
					}
				}
			}
		}
		return map;
	}

	/**
	 * Each parameter gives only its first value via getParameter. Values of 250 or more characters
	 * are left out, so the map never holds long inputs.
	 */
	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> map = new HashMap<>();

		HttpServletRequest original = PortalUtil.getOriginalServletRequest(req);
		Enumeration<String> names = original.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String value = original.getParameter(name);
			if (value.length() < 250) {
				map.put(name, value);
			}
		}

		return map;
	}

	/**
	 * Reported by getClientType and also put into every environment map under
	 * client.environment.type.
	 */
	private static final String clientType = "liferay/7";

	@Override
	public String getClientType() {
		return clientType;
	}

	/**
	 * Collects page, company, group and user data into one flat map. Each section has its own
	 * catch that ignores any Throwable, so a failure drops only that section's keys. Keys put
	 * before a failing call in that section stay in the map.
	 */
	@Override
	public Map<String, String> getEnvironmentParams() {

		// -1 marks "no theme display seen"; the group section below then asks PortalUtil for the
		// scope group instead, before the user's group roles are looked up.
		long scopeGroupId = -1;

		// Get the context data
		HashMap<String, String> map = new HashMap<>();

		map.put("client.environment.type", clientType);

		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) req.getAttribute(WebKeys.THEME_DISPLAY);

			if (themeDisplay != null) {

				// ## Page and Group

				scopeGroupId = themeDisplay.getScopeGroupId(); // needed to get the group roles

				map.put("portal.url", String.valueOf(themeDisplay.getPortalURL()));
				map.put("portal.page.url", String.valueOf(themeDisplay.getURLCurrent()));

				Layout layout = themeDisplay.getLayout();

				// Page custom fields come from the layout's expando attributes; null values are
				// skipped, and key "region" becomes liferay.page.custom-field.region.
				if (layout != null) {
					// page details and custom fields for page
					map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_PORTAL_PAGE_NAME, String.valueOf(layout.getName(req.getLocale())));
					map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_PORTAL_PAGE_ID, String.valueOf(layout.getPlid()));
					Map<String, Serializable> customFields = layout.getExpandoBridge().getAttributes();
					Iterator<String> it = customFields.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						Serializable fieldValue = customFields.get(key);
						if (fieldValue != null) {
							map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_PORTAL_PAGE_CUSTOM_FIELD + key, fieldValue.toString());
						}
					}
				}
			}

			// ## Company

			try {
				Company company = PortalUtil.getCompany(req);
				if (company != null) {
					map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_PORTAL_NAME, String.valueOf(company.getName()));
					map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_COMPANY_ID, String.valueOf(company.getCompanyId()));
				}
			}
			catch (Throwable t) {
			}

			// The company is fetched again and kept in this outer variable because the user
			// section needs it for the anonymous default user.
			Company company = null;

			try {
				company = PortalUtil.getCompany(req);
				if (company != null) {
					map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_HOSTNAME, String.valueOf(company.getVirtualHostname()));
				}
			}
			catch (Throwable t) {
			}


			try {
				// This is the context for the current group
				if (scopeGroupId == -1) {
					// Falls back to the portal's scope group only when no theme display supplied
					// one; the id is then reused for the group-role lookup below.
					scopeGroupId = PortalUtil.getScopeGroupId(req);
				}
				map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_SCOPE_GROUP_ID, String.valueOf(scopeGroupId));
				
				Group group = GroupLocalServiceUtil.getGroup(scopeGroupId);
				
				if (group != null) {
					map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_SCOPE_GROUP_NAME, String.valueOf(group.getDescriptiveName()));
				}
			}
			catch (Throwable t) {
			}

			// ## User

			try {

				User user = PortalUtil.getUser(req);
				
				// For an anonymous request the company's default user replaces the null user. The
				// block after this branch then runs for that default user too, overwriting
				// portal.user.roles with the same names and adding its group roles.
				if (user == null) {

					map.put("portal.user.logged-in", "false");
					
					if (company != null) {
						// Not logged in: use the roles of the company's default user
						user = company.getDefaultUser();

						List<Role> roles = user.getRoles();
	
						StringBuilder builder = new StringBuilder();
	
						// Role names are joined with commas and the trailing comma is cut, so
						// roles User and Guest give "User,Guest".
						for (int i = 0; i < roles.size(); ++i) {
							Role role = roles.get(i);
	
							builder.append(role.getName() + ",");
						}
						if (builder.length() > 0) {
							map.put("portal.user.roles", builder.substring(0, builder.length() - 1));
						}
						else {
							map.put("portal.user.roles", "");
						}
					}
					else {
						map.put("portal.user.roles", "");
					}
					map.put("portal.user.id", "");
					map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_USER_SCREENNAME, "");
					map.put("portal.user.email", "");
					map.put("portal.user.first-name", "");
					map.put("portal.user.last-name", "");

				} else {
					map.put("portal.user.logged-in", "true");
					map.put("portal.user.id", String.valueOf(user.getUserId()));
					map.put("portal.user.email", String.valueOf(user.getEmailAddress()));
					map.put("portal.user.first-name", String.valueOf(user.getFirstName()));
					map.put("portal.user.last-name", String.valueOf(user.getLastName()));
					map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_USER_SCREENNAME, String.valueOf(user.getScreenName()));
					
					// Custom fields
					Map<String, Serializable> customFields = user.getExpandoBridge().getAttributes();
					Iterator<String> it = customFields.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						Serializable fieldValue = customFields.get(key);
						if (fieldValue != null) {
							map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_USER_CUSTOM_FIELD + key, fieldValue.toString());
						}
					}
				}

				// Reached with a signed-in user or the anonymous default user. It stays null only
				// when there is no company, and then the roles key keeps its empty value.
				if (user != null) {
					// Note: the user may be logged in but has no eligible roles.
					List<Role> roles = user.getRoles();

					StringBuilder builder = new StringBuilder();

					for (int i = 0; i < roles.size(); ++i) {
						Role role = roles.get(i);

						builder.append(role.getName() + ",");
					}
					if (builder.length() > 0) {
						map.put("portal.user.roles", builder.substring(0, builder.length() - 1));
					}
					else {
						map.put("portal.user.roles", "");
					}

					// Now check if the user has specific roles for the group
					List<UserGroupRole> groupRoles = UserGroupRoleLocalServiceUtil.getUserGroupRoles(user.getUserId(), scopeGroupId); 

					StringBuilder groupRoleNames = new StringBuilder();

					for (int i = 0; i < groupRoles.size(); ++i) {
						UserGroupRole role = groupRoles.get(i);

						groupRoleNames.append(role.getRole().getName() + ",");
					}
					if (groupRoleNames.length() > 0) {
						map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_USER_GROUP_ROLES, groupRoleNames.substring(0, groupRoleNames.length() - 1));
					}
					else {
						map.put(Liferay7ClientEnvironment.PARAM_LIFERAY_USER_GROUP_ROLES, "");
					}
				}
			}
			catch (Throwable t) {
			}
		}
		catch (Throwable t) {
		}
		return map;
	}

	/**
	 * Reloads build.properties from the class path on every call. A missing resource or read error
	 * is logged and an empty Properties is returned, and the stream is closed in every case.
	 */
	@Override
	public Properties getVersionDetails() {
		Properties props = new Properties();
		InputStream stream = null;
		try {
			stream = Liferay7ClientEnvironment.class.getClassLoader().getResourceAsStream("com/quadevia/smartform/tenant/build.properties");
			if (stream != null) {
				props.load(stream);
			}
			else {
				logger.error("NULL stream for build.properties");
			}
		}
		catch (IOException e) {
			logger.error("Unable to load resource build.properties", e);
		}
		finally {
			try {
				if (stream != null) {
					stream.close();
				}
			}
			catch (Exception e) {
			}
		}
		return props;
	}

	/**
	 * Cached per instance by the two getters below; when the property is absent the value stays
	 * null and the file is read again on each call.
	 */
	private String buildVersion = null;
	private String buildTimestamp = null;

	@Override
	public String getBuildTimestamp() {
		if (buildTimestamp == null) {
			buildTimestamp = getVersionDetails().getProperty("current.build.date");
		}
		return buildTimestamp;
	}

	@Override
	public String getBuildVersion() {
		if (buildVersion == null) {
			buildVersion = getVersionDetails().getProperty("version");
		}
		return buildVersion;
	}

	// Keys of the Liferay specific environment parameters
	public static final String PARAM_LIFERAY_USER_SCREENNAME = "liferay.user.screenname";
	public static final String PARAM_LIFERAY_USER_CUSTOM_FIELD = "liferay.user.custom-field.";
	public static final String PARAM_LIFERAY_USER_GROUP_ROLES = "liferay.user.group-roles";
	public static final String PARAM_LIFERAY_PORTAL_NAME = "liferay.portal.name";
	public static final String PARAM_LIFERAY_COMPANY_ID = "liferay.company.id";
	public static final String PARAM_LIFERAY_HOSTNAME = "liferay.hostname";
	/**
	 * Holds the scope group from the theme display, or from PortalUtil when no theme display was
	 * set.
	 */
	public static final String PARAM_LIFERAY_SCOPE_GROUP_ID = "liferay.group.id";
	public static final String PARAM_LIFERAY_SCOPE_GROUP_NAME = "liferay.group.name";
	public static final String PARAM_LIFERAY_PORTAL_PAGE_NAME = "liferay.portal.page.name";
	public static final String PARAM_LIFERAY_PORTAL_PAGE_ID = "liferay.portal.page.id";
	public static final String PARAM_LIFERAY_PORTAL_PAGE_CUSTOM_FIELD = "liferay.page.custom-field.";
	
}
