/*
 * Adapts one Liferay 6.2 portal request to the ClientEnvironment interface, so the SmartForms
 * client can learn who the user is, which page and site the request came from, and which
 * credentials to use. An instance wraps the HttpServletRequest given to the static factory from.
 * getUser merges the user's screen name and admin flag with the maps built by
 * getEnvironmentParams, getSessionParams and getRequestParams. Credentials live in a line-based
 * key file under liferay.home, with one file per company when multitenancy is on.
 * updateSmartFormsCredentials writes that file and getSmartFormsCredentials parses and caches it;
 * both run under the class lock and share a static cache keyed by the file's absolute path.
 */
package com.quadevia.smartform.tenant;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.model.Company;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.Layout;
import com.liferay.portal.model.Role;
import com.liferay.portal.model.User;
import com.liferay.portal.model.UserGroupRole;
import com.liferay.portal.service.GroupLocalServiceUtil;
import com.liferay.portal.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portal.util.PortalUtil;
import com.quadevia.tenant.client.util.ClientEnvironment;
import com.quadevia.tenant.client.util.Credentials;
import com.quadevia.tenant.client.util.JSONUserData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;

public class Liferay62ClientEnvironment implements ClientEnvironment {
	private static final Log logger = LogFactoryUtil.getLog(Liferay62ClientEnvironment.class);
	/**
	 * Set only by from; every instance method that reads req depends on it having been set there.
	 */
	private HttpServletRequest req;
	private static final String CREDENTIALS_FILENAME = "smartforms.key";
	
	/**
	 * The only shown way to give an instance its request, since the implicit constructor leaves
	 * req null.
	 */
	public static ClientEnvironment from(HttpServletRequest req) {
		Liferay62ClientEnvironment env = new Liferay62ClientEnvironment();
		env.req = req;
		return env;
	}
	
	/**
	 * Resolves the company from the request; any failure, such as a missing company, is printed
	 * and rethrown unchecked.
	 */
	public String getVirtualHostname() {
		try {
			return PortalUtil.getCompany(req).getVirtualHostname();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Failed to fetch virtualhostname",e);
		}
	}
	
	/**
	 * Static synchronized, so it holds the same class lock as getSmartFormsCredentials. It writes
	 * CRLF lines in the order client id, secret, region URL and then an optional provisioning key.
	 * A null id or secret becomes a blank line, which the reader later rejects.
	 */
	public static synchronized void updateSmartFormsCredentials(HttpServletRequest req, String provKey, String clientId, String secret, String region) {
		if (clientId == null) clientId = "";
		if (secret == null) secret = "";
		
		File credentialsFile = getCredentialsFile(req);
		String key = credentialsFile.getAbsolutePath();
		// Dropping the cached entry before writing makes the next read re-parse the new file
		// instead of returning the old credentials; if the write fails, the entry stays removed.
		credentialsCache.remove(key);
		
		StringBuffer credentials = new StringBuffer();
		credentials.append(clientId + "\r\n");
		credentials.append(secret + "\r\n");
		if (region != null) {
			credentials.append("https://" + region + ".region-host.example\r\n");
		} else {
			// A null region writes a blank third line, which the reader treats as an error, so
			// reads then return null.
			credentials.append("\r\n");
		}
		// With no provKey the file ends after the region line; the reader treats a fourth line as
		// optional.
		if (provKey != null) {
			credentials.append(provKey + "\r\n");
		}
		// FileWriter replaces the whole file, and try-with-resources closes it even when the write
		// throws.
		try (FileWriter fileWriter = new FileWriter(credentialsFile)) {
			fileWriter.write(credentials.toString());
			fileWriter.flush();
	
		} catch (IOException e) {
			logger.error("Unable to store SmartForms credentials to file " + credentialsFile.getAbsolutePath(),e);
			throw new RuntimeException("Failed to store credentials", e);
		}
	}
	
	/**
	 * When SMARTFORM_MULTITENANT or smartform.multitenant is exactly "true" (case-sensitive), the
	 * company id is appended, so company 20155 uses liferay.home/smartforms.key.20155. Otherwise
	 * every company shares smartforms.key.
	 */
	private static File getCredentialsFile(HttpServletRequest req) {
		String credentialsFilename = CREDENTIALS_FILENAME;

		String isMultitenantEnv = System.getenv("SMARTFORM_MULTITENANT");
		String isMultitenantCl = System.getProperty("smartform.multitenant");
		if ((isMultitenantEnv!=null && isMultitenantEnv.equals("true")) ||
				(isMultitenantCl!=null && isMultitenantCl.equals("true"))){
			credentialsFilename += "."+PortalUtil.getCompanyId(req);
		}

		return new File(PropsUtil.get("liferay.home") + "/" + credentialsFilename);
	}
	
	// Read and written only under the class's lock, which updateSmartFormsCredentials holds while
	// it rewrites the file.
	private static Map<String,Credentials> credentialsCache = new HashMap<String,Credentials>();
	
	/**
	 * Reads the file named by the req parameter, not the instance field. It returns null rather
	 * than throwing on any failure, so callers must handle a null result.
	 */
	public Credentials getSmartFormsCredentials(HttpServletRequest req) {

		synchronized (Liferay62ClientEnvironment.class) {
			try {
				File credentialsFile = getCredentialsFile(req);
				// The absolute path is the cache key, so in multitenant mode each company's file
				// gets its own entry.
				String key = credentialsFile.getAbsolutePath();
			
				Credentials credentials = credentialsCache.get(key);
				if (credentials == null) {
					// A missing file throws FileNotFoundException, which the outer catch turns
					// into a null result.
					BufferedReader reader = new BufferedReader(new FileReader(credentialsFile));
					StringBuffer lines = new StringBuffer();
					String line = null;
					// Lines are rejoined with CRLF whatever the file used, and the Scanner below
					// splits them again.
					while((line=reader.readLine())!=null) {
						lines.append(line);
						lines.append("\r\n");
					}
					reader.close();
					String creds = lines.toString();

					credentials = new Credentials();
					Scanner scanner = new Scanner(creds);
					try {
						// For an empty file both id and secret are skipped and the region check
						// then throws "No region". A blank first line throws at once.
						if (scanner.hasNextLine()) {
							String clientId = scanner.nextLine().trim();
							if (clientId.length() > 0) {
								credentials.setClientId(clientId);
							} else {
								throw new Exception("Blank client Id ");
							}
						}
						if (scanner.hasNextLine()) {
							String secret = scanner.nextLine().trim();
							if (secret.length() > 0) {
								credentials.setSecret(secret);
							} else {
								throw new Exception("Blank secret ");
							}
						}
						if (scanner.hasNextLine()) {
							String region = scanner.nextLine().trim();
							if (region.length() > 0) {
								boolean isValid = false;
								if (region.equals("http://localhost:8080")) {
									isValid = true;
								}
								if (region.startsWith("https://") && region.endsWith("region-host.example")) {
									isValid = true;
								}
								if (isValid) {
									credentials.setRegion(region);
								} else {
									throw new Exception("Invalid region "+region);
								}
							} else {
								throw new Exception("Blank region ");
							}
						} else {
							throw new Exception("No region ");
						}
						// The provisioning key is optional; a blank fourth line leaves it unset.
						if (scanner.hasNextLine()) {
							String provKey = scanner.nextLine().trim();
							if (provKey.length() > 0) {
								credentials.setProvisioningKey(provKey);
							}
						}
					// Caching happens only after every check passes, so a rejected file is read
					// and parsed again on each call.
					credentialsCache.put(key, credentials);
					} 
					finally {
						scanner.close();
					}
				}
				return credentials;
			} catch (Exception e) {
				// Any failure clears the whole cache, including other companies' entries, which
				// are then re-read from disk on their next call.
				credentialsCache.clear();
				return null;
			}

		}
	}
	
	/**
	 * Builds an id for the place the request came from. In the control panel it is
	 * "<scopeGroupId>-CONTROL", e.g. "10182-CONTROL". On a normal page it is the page plid, a dash
	 * and the portlet namespace. Without a ThemeDisplay attribute it is the request URI.
	 */
	public String getInitiatorId() {
		try {
			StringBuilder initiatorId = new StringBuilder();

			ThemeDisplay themeDisplay = (ThemeDisplay)req.getAttribute(WebKeys.THEME_DISPLAY);

			if(themeDisplay != null) {
				// If the ThemeDisplay has no layout, the resulting exception is wrapped in the
				// RuntimeException below.
				if(themeDisplay.getLayout().isTypeControlPanel()){
					initiatorId.append(String.valueOf(themeDisplay.getScopeGroupId()));
					initiatorId.append("-");
					initiatorId.append("CONTROL");
				} else {
					initiatorId.append(String.valueOf(themeDisplay.getPlid()));
					initiatorId.append("-" );
					initiatorId.append(themeDisplay.getPortletDisplay().getNamespace()); 
				}

			} else {
				initiatorId.append(req.getRequestURI());
			}


			return initiatorId.toString();

		} catch (Exception e) {
			throw new RuntimeException("Failed to generate initiator id",e);
		}
	}



	/**
	 * Returns null for guests. Otherwise it gives the screen name with fixed roles User and Admin
	 * and portal data only, with no session or request maps.
	 */
	public JSONUserData oldgetUser() {
		try {
			User user = PortalUtil.getUser(req);
			if (user == null) {
				return null;
			}
			JSONUserData userRequest = new JSONUserData();
			userRequest.setUserId(user.getScreenName());
			userRequest.setRoles(new String[] { "User", "Admin" });
			userRequest.setPortalData(getEnvironmentParams());
			return userRequest;
		} catch (Exception e) {
			throw new RuntimeException("Failed to get user data",e);
		}
	}

	/**
	 * A user counts as admin when any role name contains "Administrator" (case-sensitive) or
	 * equals "SmartFormsAdmin". For example, "Site Administrator" qualifies and "site
	 * administrator" does not. Guests get an empty role array.
	 */
	public JSONUserData getUser() {
		try {
			User user = PortalUtil.getUser(req);
			JSONUserData userRequest = new JSONUserData();
			if (user != null) {
				userRequest.setUserId(user.getScreenName());
				boolean isAdmin = false;
				Iterator<Role> it = user.getRoles().iterator();
				while (it.hasNext()){
					Role role = it.next();
					if (role.getName().contains("Administrator") || 
							role.getName().equals("SmartFormsAdmin")){
						isAdmin = true;
						userRequest.setAdmin(true);
						// After the first matching role no later role can change the result.
						break;
					}
				}
				if (isAdmin)
					userRequest.setRoles(new String[] { "User", "Admin" });
				else 
					userRequest.setRoles(new String[] { "User"});
			}
			else {
				userRequest.setRoles(new String[] {});
				// getSession() creates a session when none exists, so a guest keeps the same id
				// for the life of that session.
				userRequest.setUserId(req.getSession().getId());
			}
			userRequest.setPortalData(getEnvironmentParams());
			userRequest.setSessionData(getSessionParams());
			userRequest.setRequestData(getRequestParams());
			return userRequest;
		} catch (Exception e) {
			throw new RuntimeException("Failed to get user data",e);
		}
	}

	/**
	 * Reported to the service under the key client.environment.type.
	 */
	private static final String clientType = "liferay/62";
	public static final String PARAM_LIFERAY_USER_SCREENNAME = "liferay.user.screenname";
	/**
	 * Each user custom field's name is appended to this prefix, e.g.
	 * "liferay.user.custom-field.department"; the page prefix below works the same way.
	 */
	public static final String PARAM_LIFERAY_USER_CUSTOM_FIELD = "liferay.user.custom-field.";
	public static final String PARAM_LIFERAY_USER_GROUP_ROLES="liferay.user.group-roles";

	public static final String PARAM_LIFERAY_PORTAL_NAME = "liferay.portal.name";
	public static final String PARAM_LIFERAY_COMPANY_ID = "liferay.company.id";
	public static final String PARAM_LIFERAY_HOSTNAME = "liferay.hostname";
	public static final String PARAM_LIFERAY_SCOPE_GROUP_ID = "liferay.group.id";
	public static final String PARAM_LIFERAY_SCOPE_GROUP_NAME = "liferay.group.name";
	public static final String PARAM_LIFERAY_PORTAL_PAGE_NAME = "liferay.portal.page.name";
	public static final String PARAM_LIFERAY_PORTAL_PAGE_ID = "liferay.portal.page.id";
	public static final String PARAM_LIFERAY_PORTAL_PAGE_CUSTOM_FIELD = "liferay.page.custom-field.";

	public String getClientType() {
		return clientType;
	}
	
	/**
	 * Best-effort collection. Each section has its own catch of Throwable, so a failing section
	 * drops only its keys and the rest still run. client.environment.type is put before any try,
	 * so it is present in every returned map. A scopeGroupId of -1 means no ThemeDisplay supplied
	 * one.
	 */
	public Map<String, String> getEnvironmentParams() {
		long scopeGroupId = -1;
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("client.environment.type", getClientType());

		try  {
			ThemeDisplay themeDisplay = (ThemeDisplay) req.getAttribute(WebKeys.THEME_DISPLAY);
			if (themeDisplay != null) {
				scopeGroupId = themeDisplay.getScopeGroupId();
				map.put("portal.url", String.valueOf(themeDisplay.getPortalURL()));
				map.put("portal.page.url", String.valueOf(themeDisplay.getURLCurrent()));
				Layout layout = themeDisplay.getLayout();
				if (layout != null) {
					map.put(PARAM_LIFERAY_PORTAL_PAGE_NAME, String.valueOf(layout.getName(req.getLocale())));
					map.put(PARAM_LIFERAY_PORTAL_PAGE_ID, String.valueOf(layout.getPlid()));
					// Page custom fields with null values are skipped instead of being stored as
					// "null".
					Map<String, Serializable> customFields = layout.getExpandoBridge().getAttributes();
					Iterator<String> it = customFields.keySet().iterator();
					while(it.hasNext()) {
						String key = it.next();
						Serializable fieldValue = customFields.get(key);
						if (fieldValue!= null) {
							map.put(PARAM_LIFERAY_PORTAL_PAGE_CUSTOM_FIELD+key, fieldValue.toString());
						}
					}
				}
				
			}
			
			try {
				Company company = PortalUtil.getCompany(req);
				if (company!=null) {
					map.put(PARAM_LIFERAY_PORTAL_NAME, String.valueOf(company.getName()));
					map.put(PARAM_LIFERAY_COMPANY_ID, String.valueOf(company.getCompanyId()));
				}
			} catch (Throwable t) {}
			// Kept outside its try so that the guest branch below can reach the company's default
			// user.
			Company currentCompany = null;
			try {
				currentCompany = PortalUtil.getCompany(req);
				if (currentCompany!=null) map.put(PARAM_LIFERAY_HOSTNAME, String.valueOf(currentCompany.getVirtualHostname()));
			} catch (Throwable t) {}
			
			try {
				// Falls back to the portal's scope group when no ThemeDisplay set it. The id is
				// stored before the group lookup, so a failing lookup still leaves the id in the
				// map.
				if (scopeGroupId == -1) {
					scopeGroupId = PortalUtil.getScopeGroupId(req);
				}
				map.put(PARAM_LIFERAY_SCOPE_GROUP_ID, String.valueOf(scopeGroupId));
				Group group = GroupLocalServiceUtil.getGroup(scopeGroupId);
				if (group!=null) {
					map.put(PARAM_LIFERAY_SCOPE_GROUP_NAME, 
							String.valueOf(group.getDescriptiveName()));
				}
			} catch (Throwable t) {}
			
			try {
				User user = PortalUtil.getUser(req);
				// For a guest, logged-in is "false" and every identity key is an empty string, so
				// consumers see the keys rather than missing entries.
				if (user == null) {
					map.put("portal.user.logged-in","false");
					if (currentCompany!=null) {
						// Assigning the default user to user makes the two blocks below run for
						// guests too. They overwrite portal.user.roles and add group roles for
						// that default user.
						user = currentCompany.getDefaultUser();
						List<Role> roles = user.getRoles();
						StringBuilder builder = new StringBuilder();
						for (int i=0;i<roles.size();i++) {
							Role role = roles.get(i);
							builder.append(role.getName()+",");
						}
						if (builder.length() > 0 ) {
							map.put("portal.user.roles", builder.substring(0, builder.length()-1));
						}
						else {
							map.put("portal.user.roles", "");
						}
					}
					else {
						map.put("portal.user.roles", "");
					}
					map.put("portal.user.id","");
					map.put(PARAM_LIFERAY_USER_SCREENNAME,"");
					map.put("portal.user.email","");
					map.put("portal.user.first-name","");
					map.put("portal.user.last-name","");
				}
				else {
					map.put("portal.user.logged-in","true");
					map.put("portal.user.id", String.valueOf(user.getUserId()));
					map.put("portal.user.email", String.valueOf(user.getEmailAddress()));
					map.put("portal.user.first-name", String.valueOf(user.getFirstName()));
					map.put("portal.user.last-name", String.valueOf(user.getLastName()));
					map.put(PARAM_LIFERAY_USER_SCREENNAME, String.valueOf(user.getScreenName()));
					Map<String,Serializable> customFields = user.getExpandoBridge().getAttributes();
					Iterator<String> it = customFields.keySet().iterator();
					while(it.hasNext()) {
						String key = it.next();
						Serializable fieldValue = customFields.get(key);
						if (fieldValue != null) {
							map.put(PARAM_LIFERAY_USER_CUSTOM_FIELD+key, fieldValue.toString());
						}
					}
				}

				// Joins role names with commas and strips the trailing one: roles [A, B] become
				// "A,B", and no roles give "".
				if (user != null ) {
					List<Role> roles = user.getRoles();
					StringBuilder builder = new StringBuilder();
					for (int i=0;i<roles.size();i++) {
						Role role = roles.get(i);
						builder.append(role.getName()+",");
					}
					if (builder.length() > 0 ) {
						map.put("portal.user.roles", builder.substring(0, builder.length()-1));
					} else {
						map.put("portal.user.roles", "");
					}
				}
				if (user != null) {
					// Only the roles the user holds inside the current scope group are listed,
					// using the same comma format.
					List<UserGroupRole> roles = UserGroupRoleLocalServiceUtil.getUserGroupRoles(user.getUserId(),scopeGroupId);
					StringBuilder builder = new StringBuilder();
					for (int i=0;i<roles.size();i++) {
						UserGroupRole role = roles.get(i);
						builder.append(role.getRole().getName()+",");
					}
					if (builder.length() > 0 ) {
						map.put(PARAM_LIFERAY_USER_GROUP_ROLES, builder.substring(0, builder.length()-1));
					} else {
						map.put(PARAM_LIFERAY_USER_GROUP_ROLES, "");
					}
				}
			}
			catch (Throwable t) {}
		} catch (Throwable t) {}

		return map;
	}
	
	/**
	 * Copies session attributes whose names start with SMARTFORMS_ in any letter case, and it
	 * strips that prefix. For example, "smartforms_orderId" becomes "orderId". Reads go through
	 * the request PortalUtil returns as original rather than the wrapped one. Null values are
	 * skipped, and values of 250 or more characters are dropped.
	 */
	public Map<String, String> getSessionParams() {
		HashMap<String, String> map = new HashMap<String, String>();
		HttpServletRequest original = PortalUtil.getOriginalServletRequest(req);
		Enumeration<String> names = original.getSession().getAttributeNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// The prefix test upper-cases the name, but the substring keeps the rest of the name
			// in its original case.
			if (name.toUpperCase().startsWith("SMARTFORMS_")) {
				Object valueObject = original.getSession().getAttribute(name);
				if (valueObject!=null) {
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
	 * Stores only the first value of each parameter, as getParameter returns, and skips values of
	 * 250 or more characters.
	 */
	public Map<String, String> getRequestParams() {
		HashMap<String, String> map = new HashMap<String, String>();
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
	 * Loads build.properties from the classpath on every call; a missing resource or read error is
	 * logged and yields empty Properties.
	 */
	public Properties getVersionDetails() {
		Properties props = new Properties();
		InputStream stream = null;
		try {
			stream = 
				Liferay62ClientEnvironment.class.getClassLoader().getResourceAsStream("com/quadevia/smartform/tenant/build.properties");
			if (stream != null) {
				props.load(stream);
			} else {
				logger.error("NULL stream for build.properties");
			}
		} catch (IOException e) {
			logger.error("Unable to load resource build.properties",e);
		}
		finally {
			try {
				if (stream!= null) stream.close();
			} catch (Exception e) {
			}
		}
		return props;
	}
	
	/**
	 * Cached per instance. If the property is absent the field stays null, so each call loads the
	 * file again.
	 */
	private String buildVersion = null;
	public String getBuildVersion() {
		if (buildVersion == null) {
			buildVersion = getVersionDetails().getProperty("version");
		}
		return buildVersion;
	} 
	
	/**
	 * Cached per instance like buildVersion, so a missing current.build.date is looked up again on
	 * each call.
	 */
	private String buildTimestamp = null;
	public String getBuildTimestamp() {
		if (buildTimestamp == null) {
			buildTimestamp = getVersionDetails().getProperty("current.build.date");
		}
		return buildTimestamp;
	}

}
