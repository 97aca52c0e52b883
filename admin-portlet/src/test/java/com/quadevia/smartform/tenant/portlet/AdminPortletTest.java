/*
 * Renders and posts to the credentials portlet of the plug-in in src/main/webapp in a Liferay 6.2
 * portal whose liferay.home is a temporary folder. The tests check that only an administrator's
 * post stores credentials, which can then be read back through the client environment, and that a
 * store that fails comes out as a PortletException.
 */
package com.quadevia.smartform.tenant.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.quadevia.smartform.stub.liferay62.Liferay62Portal;
import com.quadevia.smartform.tenant.Liferay62ClientEnvironment;

import java.io.File;

import javax.portlet.PortletException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

public class AdminPortletTest {

	private static final String NAME = "smartforms-admin";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private Liferay62Portal portal;
	private Object administrator;

	@Before
	public void loadPlugin() throws Exception {
		loadPlugin(home.getRoot());
	}

	private void loadPlugin(File liferayHome) throws Exception {
		portal = new Liferay62Portal(liferayHome);
		portal.company(20097, "Liferay", "localhost");
		portal.group(20123, "Guest");
		administrator = portal.user(20156, "joe", "Administrator");
		portal.load(new File("src/main/webapp"));
	}

	private String actionUrl(Object user) throws Exception {
		MockHttpServletRequest page = portal.request(user, portal.themeDisplay(20170, NAME, true));
		// The view is admin.jsp for any user. Only the action URL attribute, which render copies
		// back from the portlet request, differs: it is null for a visitor.
		assertEquals("/admin.jsp", portal.render(NAME, page).getIncludedUrl());
		return (String)page.getAttribute("updateCredentialsUrl");
	}

	private MockHttpServletRequest post(String actionUrl, Object user) throws Exception {
		MockHttpServletRequest form = portal.request(user, portal.themeDisplay(20170, NAME, true));
		form.addParameter("clientId", "id");
		form.addParameter("secret", "secret");
		form.addParameter("region", "eu");
		portal.post(actionUrl, form);
		return form;
	}

	@Test
	public void storesTheCredentialsOfAnAdministrator() throws Exception {
		MockHttpServletRequest form = post(actionUrl(administrator), administrator);
		assertEquals("id", Liferay62ClientEnvironment.from(form).getSmartFormsCredentials(form).getClientId());
	}

	@Test
	public void ignoresVisitorsAndOrdinaryUsers() throws Exception {
		assertNull(actionUrl(null));
		// The URL comes from an administrator's page, so only the user of the posting request
		// decides whether anything is stored.
		post(actionUrl(administrator), null);
		post(actionUrl(administrator), portal.user(20157, "ann", "User", "Power User"));
		// liferay.home is this temporary folder itself, so an empty listing means that neither
		// post wrote anything.
		assertEquals(0, home.getRoot().list().length);
	}

	@Test
	public void reportsCredentialsThatCannotBeStored() throws Exception {
		// Rebuilds the portal with a plain file as liferay.home, so the store behind the action
		// cannot create its file there.
		loadPlugin(home.newFile("not-a-folder"));
		String actionUrl = actionUrl(administrator);
		assertThrows(PortletException.class, () -> post(actionUrl, administrator));
	}

}
