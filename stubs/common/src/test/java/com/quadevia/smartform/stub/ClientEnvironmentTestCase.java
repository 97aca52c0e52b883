/*
 * Runs the same checks of a client environment against each Liferay version's portal. Every test
 * starts a fresh portal over a temporary liferay.home with company 20097 and scope group 20123,
 * sets up data through update or the portal's users, groups and pages, then builds a new
 * environment from a request and reads back credentials, user data, parameters or ids. Subclasses
 * supply the portal, the environment factory, the store behind update and the region value
 * expected for eu.
 */
package com.quadevia.smartform.stub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadevia.tenant.client.util.ClientEnvironment;
import com.quadevia.tenant.client.util.Credentials;
import com.quadevia.tenant.client.util.JSONUserData;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The jobs of the client environments of both Liferay versions, run through the stand-in portal;
 * each version's test names its portal and its client environment.
 */
public abstract class ClientEnvironmentTestCase {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	protected StubPortal portal;
	protected MockHttpServletRequest request;

	protected abstract StubPortal portal(File liferayHome);

	protected abstract ClientEnvironment from(HttpServletRequest request);

	/**
	 * Stores credentials as the version's admin side does. provKey comes first, and null or empty
	 * values are passed through so the read side can reject them.
	 */
	protected abstract void update(HttpServletRequest request, String provKey, String clientId, String secret, String region);

	/** The region URL stored for the region eu. */
	protected abstract String eu();

	@Before
	public void startPortal() {
		portal = portal(home.getRoot());
		portal.company(20097, "Liferay", "localhost");
		portal.group(20123, "Guest");
		request = portal.request(null, null);
	}

	/**
	 * Builds a new environment from the current request on every call, so each read reflects what
	 * is stored at that moment.
	 */
	protected Credentials credentials() {
		return from(request).getSmartFormsCredentials(request);
	}

	/**
	 * Replaces the shared request, so later checks, such as the visitor's session id, look at this
	 * same request.
	 */
	protected JSONUserData user(Object user) {
		request = portal.request(user, null);
		return from(request).getUser();
	}

	@Test
	public void credentialsAreReadBackAsWritten() {
		update(request, "pk", "id", "secret", "eu");
		Credentials credentials = credentials();
		assertEquals("id", credentials.getClientId());
		assertEquals("secret", credentials.getSecret());
		assertEquals(eu(), credentials.getRegion());
		assertEquals("pk", credentials.getProvisioningKey());
	}

	@Test
	public void aRewriteIsSeenThroughTheCache() {
		// The second read must return the second write, so any value kept from the first read must
		// not hide it.
		update(request, null, "first", "secret", "eu");
		assertEquals("first", credentials().getClientId());
		update(request, null, "second", "secret", "eu");
		assertEquals("second", credentials().getClientId());
	}

	@Test
	public void eachCompanyHasItsOwnCredentialsWhenMultitenant() {
		System.setProperty("smartform.multitenant", "true");
		try {
			update(request, null, "first", "secret", "eu");
			// Switching the company sends the next write to company 20098; switching back must
			// find the first company's value untouched.
			portal.company(20098, "Other", "other.example");
			update(request, null, "second", "secret", "eu");
			assertEquals("second", credentials().getClientId());
			portal.company(20097, "Liferay", "localhost");
			assertEquals("first", credentials().getClientId());
			assertTrue(new File(home.getRoot(), "smartforms.key.20098").isFile());
		}
		finally {
			System.clearProperty("smartform.multitenant");
		}
	}

	@Test
	public void incompleteOrForeignCredentialsReadBackAsNull() throws Exception {
		update(request, null, "", "secret", "eu");
		assertNull(credentials());
		update(request, null, "id", null, "eu");
		assertNull(credentials());
		update(request, "pk", "id", "secret", null);
		assertNull(credentials());
		File key = new File(home.getRoot(), "smartforms.key");
		// Hand-written files must also read back as null, whether they have two or three
		// CRLF-separated lines.
		Files.write(key.toPath(), "id\r\nsecret\r\n".getBytes());
		assertNull(credentials());
		Files.write(key.toPath(), "id\r\nsecret\r\nhttps://eu.example.com\r\n".getBytes());
		assertNull(credentials());
	}

	@Test
	public void getUserTellsAdministratorsFromUsersAndVisitors() {
		JSONUserData administrator = user(portal.user(20156, "joe", "Power User", "Administrator"));
		assertEquals("joe", administrator.getUserId());
		assertTrue(administrator.isAdmin());
		// The service roles come out as User and Admin, while portal.user.roles keeps the portal's
		// role names, joined by commas in the order given.
		assertArrayEquals(new String[] { "User", "Admin" }, administrator.getRoles());
		assertEquals("Power User,Administrator", administrator.getPortalData().get("portal.user.roles"));
		// SmartFormsAdmin alone makes this user an admin, even though the user lacks the
		// Administrator role that the portal checks.
		assertTrue(user(portal.user(20157, "sam", "SmartFormsAdmin")).isAdmin());

		JSONUserData plain = user(portal.user(20158, "ann", "User"));
		assertFalse(plain.isAdmin());
		assertArrayEquals(new String[] { "User" }, plain.getRoles());

		JSONUserData visitor = user(null);
		assertEquals(request.getSession().getId(), visitor.getUserId());
		assertEquals(0, visitor.getRoles().length);
		assertEquals("false", visitor.getPortalData().get("portal.user.logged-in"));
		// A visitor gets the session id as user id, no service roles, and the Guest role of the
		// company's default user.
		assertEquals("Guest", visitor.getPortalData().get("portal.user.roles"));
	}

	@Test
	public void groupRolesComeFromTheScopeGroupWithOrWithoutAPage() {
		Object user = portal.user(20156, "joe", "User");
		portal.groupRoles(20156, 20123, "Site Owner", "Site Member");
		// The group data must come from the scope group whether the request has a page or not;
		// only the page id depends on the page.
		for (Object page : new Object[] { portal.themeDisplay(20170, "p", false), null }) {
			Map<String, String> params = from(portal.request(user, page)).getEnvironmentParams();
			assertEquals("20123", params.get("liferay.group.id"));
			assertEquals("Guest", params.get("liferay.group.name"));
			assertEquals("Site Owner,Site Member", params.get("liferay.user.group-roles"));
			assertEquals(page == null ? null : "20170", params.get("liferay.portal.page.id"));
		}
	}

	@Test
	public void sessionAndRequestValuesUnder250CharactersArePassedOn() {
		// 249 characters is the longest value passed on. The 250-character session value and
		// request parameter are dropped, as is the unprefixed theme attribute, and prefixed names
		// lose their prefix.
		String longest = String.join("", Collections.nCopies(249, "x"));
		request.getSession().setAttribute("SMARTFORMS_orderId", "42");
		request.getSession().setAttribute("smartforms_note", longest);
		request.getSession().setAttribute("SMARTFORMS_text", longest + "x");
		request.getSession().setAttribute("theme", "dark");
		request.addParameter("q", "form");
		request.addParameter("text", longest + "x");
		ClientEnvironment environment = from(request);
		Map<String, String> session = new HashMap<>();
		session.put("orderId", "42");
		session.put("note", longest);
		assertEquals(session, environment.getSessionParams());
		assertEquals(Collections.singletonMap("q", "form"), environment.getRequestParams());
	}

	@Test
	public void initiatorIdNamesThePageOrTheControlPanel() {
		// A normal page gives plid and portlet namespace, 20170 and _p_; the control panel gives
		// scope group 20123 with CONTROL; with no page, the request URI is used.
		assertEquals("20170-_p_", from(portal.request(null, portal.themeDisplay(20170, "p", false))).getInitiatorId());
		assertEquals("20123-CONTROL", from(portal.request(null, portal.themeDisplay(20170, "p", true))).getInitiatorId());
		assertEquals(request.getRequestURI(), from(request).getInitiatorId());
	}

	@Test
	public void buildVersionAndTimestampComeFromBuildProperties() {
		ClientEnvironment environment = from(request);
		assertTrue(environment.getBuildVersion().matches("\\d+(\\.\\d+)*(-SNAPSHOT)?"));
		assertTrue(environment.getBuildTimestamp().matches("\\d{4}-\\d{2}-\\d{2}T.+"));
	}

}
