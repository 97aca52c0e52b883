/*
 * Runs the shared ClientEnvironmentTestCase cases against Liferay7Portal, plugging in
 * Liferay7ClientEnvironment to read an environment from a request and to store credentials.
 */
package com.quadevia.smartform.tenant;

import com.quadevia.smartform.stub.ClientEnvironmentTestCase;
import com.quadevia.smartform.stub.StubPortal;
import com.quadevia.smartform.stub.liferay7.Liferay7Portal;
import com.quadevia.tenant.client.util.ClientEnvironment;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class Liferay7ClientEnvironmentTest extends ClientEnvironmentTestCase {

	@Override
	protected StubPortal portal(File liferayHome) {
		return new Liferay7Portal(liferayHome);
	}

	@Override
	protected ClientEnvironment from(HttpServletRequest request) {
		return Liferay7ClientEnvironment.from(request);
	}

	@Override
	protected void update(HttpServletRequest request, String provKey, String clientId, String secret, String region) {
		Liferay7ClientEnvironment.updateSmartFormsCredentials(request, provKey, clientId, secret, region);
	}

	@Override
	protected String eu() {
		// Differs from the address the Liferay 6.2 test returns here.
		return "https://eu.smartfor.ms";
	}

}
