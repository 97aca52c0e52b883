/*
 * Runs the shared ClientEnvironmentTestCase cases against Liferay62Portal, plugging in
 * Liferay62ClientEnvironment to read an environment from a request and to store credentials, and
 * adds one check of oldgetUser.
 */
package com.quadevia.smartform.tenant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quadevia.smartform.stub.ClientEnvironmentTestCase;
import com.quadevia.smartform.stub.StubPortal;
import com.quadevia.smartform.stub.liferay62.Liferay62Portal;
import com.quadevia.tenant.client.util.ClientEnvironment;
import com.quadevia.tenant.client.util.JSONUserData;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class Liferay62ClientEnvironmentTest extends ClientEnvironmentTestCase {

	@Override
	protected StubPortal portal(File liferayHome) {
		return new Liferay62Portal(liferayHome);
	}

	@Override
	protected ClientEnvironment from(HttpServletRequest request) {
		return Liferay62ClientEnvironment.from(request);
	}

	@Override
	protected void update(HttpServletRequest request, String provKey, String clientId, String secret, String region) {
		Liferay62ClientEnvironment.updateSmartFormsCredentials(request, provKey, clientId, secret, region);
	}

	@Override
	protected String eu() {
		// Differs from the address the Liferay 7 test returns here.
		return "https://eu.region-host.example";
	}

	@Test
	public void oldgetUserCallsEverySignedInUserAnAdmin() {
		// User 20158 holds only the User role, yet oldgetUser must report the roles User then
		// Admin, and a request without a user must give null.
		request = portal.request(portal.user(20158, "ann", "User"), null);
		JSONUserData plain = ((Liferay62ClientEnvironment)from(request)).oldgetUser();
		assertEquals("ann", plain.getUserId());
		assertArrayEquals(new String[] { "User", "Admin" }, plain.getRoles());
		assertNull(((Liferay62ClientEnvironment)from(portal.request(null, null))).oldgetUser());
	}

}
