package com.quadevia.tenant.client.util;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * What the forms client needs from the portal it runs in: the service credentials and the data of
 * the current request.
 */
public interface ClientEnvironment {

	String getVirtualHostname();

	/**
	 * Gives null when the stored credentials are incomplete or unreadable, as
	 * ClientEnvironmentTestCase checks.
	 */
	Credentials getSmartFormsCredentials(HttpServletRequest req);

	String getInitiatorId();

	JSONUserData getUser();

	Map<String, String> getSessionParams();

	Map<String, String> getRequestParams();

	Map<String, String> getEnvironmentParams();

	String getClientType();

	Properties getVersionDetails();

	String getBuildVersion();

	String getBuildTimestamp();

}
