/*
 * Loads the compiled module into a fresh Liferay7Portal before each test, with one company, the
 * Guest group and administrator joe, then drives both admin portlets and the form-test portlet
 * through render and post. Admin tests take the action URL that an administrator's render leaves
 * in updateCredentialsUrl and post a form whose client id is the portlet's name, so the stored
 * value shows which portlet wrote it.
 */
package com.quadevia.smartform.tenant.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.liferay.application.list.PanelApp;
import com.quadevia.smartform.stub.liferay7.Liferay7Portal;
import com.quadevia.smartform.tenant.Liferay7ClientEnvironment;
import com.quadevia.smartform.tenant.constants.TenantPortletKeys;

import java.io.File;

import javax.portlet.PortletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

public class TenantPortletsTest {

	private static final String[] ADMIN_PORTLETS = { TenantPortletKeys.AdminPortlet, TenantPortletKeys.PAdminPortlet };

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private Liferay7Portal portal;
	private Object administrator;

	@Before
	public void loadModule() throws Exception {
		loadModule(home.getRoot());
	}

	/**
	 * The tests rely on credentials being stored under liferayHome: the ignore test expects it to
	 * stay empty, and a plain file given here makes storing fail.
	 */
	private void loadModule(File liferayHome) throws Exception {
		portal = new Liferay7Portal(liferayHome);
		portal.company(20097, "Liferay", "localhost");
		portal.group(20123, "Guest");
		administrator = portal.user(20156, "joe", "Administrator");
		// The build output's manifest names the component descriptors that load activates.
		portal.load(new File("target/classes"));
	}

	private MockHttpServletRequest form(String name, Object user) {
		MockHttpServletRequest form = portal.request(user, portal.themeDisplay(20170, name, true));
		form.addParameter("clientId", name);
		form.addParameter("secret", "secret");
		form.addParameter("region", "eu");
		return form;
	}

	private String actionUrl(String name) throws Exception {
		MockHttpServletRequest page = portal.request(administrator, portal.themeDisplay(20170, name, true));
		assertEquals("/admin.jsp", portal.render(name, page).getIncludedUrl());
		return (String)page.getAttribute("updateCredentialsUrl");
	}

	@Test
	public void adminPortletsStoreTheCredentialsOfAnAdministrator() throws Exception {
		// The control-panel app must point at a portlet that the load actually started.
		PanelApp app = (PanelApp)portal.getServices().values().stream().filter(PanelApp.class::isInstance).findFirst().get();
		assertTrue(portal.getPortlets().containsKey(app.getPortletId()));
		for (String name : ADMIN_PORTLETS) {
			MockHttpServletRequest form = form(name, administrator);
			portal.post(actionUrl(name), form);
			assertEquals(name, Liferay7ClientEnvironment.from(form).getSmartFormsCredentials(form).getClientId());
		}
	}

	@Test
	public void adminPortletsIgnoreVisitorsAndOrdinaryUsers() throws Exception {
		Object user = portal.user(20157, "ann", "User", "Power User");
		for (String name : ADMIN_PORTLETS) {
			// A visitor's render yields no action URL, so the URL comes from the administrator's
			// render and is then posted by a visitor and by a non-administrator.
			MockHttpServletRequest page = portal.request(null, portal.themeDisplay(20170, name, true));
			portal.render(name, page);
			assertNull(page.getAttribute("updateCredentialsUrl"));
			String actionUrl = actionUrl(name);
			portal.post(actionUrl, form(name, null));
			portal.post(actionUrl, form(name, user));
		}
		// Neither post may have written anything under Liferay home.
		assertEquals(0, home.getRoot().list().length);
	}

	@Test
	public void adminPortletsReportCredentialsThatCannotBeStored() throws Exception {
		// With a plain file as Liferay home no store can succeed, and the post must report a
		// PortletException.
		loadModule(home.newFile("not-a-folder"));
		for (String name : ADMIN_PORTLETS) {
			String actionUrl = actionUrl(name);
			assertThrows(PortletException.class, () -> portal.post(actionUrl, form(name, administrator)));
		}
	}

	@Test
	public void formTestDisplayRendersTheTestViewWithTheRequest() throws Exception {
		String name = TenantPortletKeys.FormTestDisplayPortlet;
		MockHttpServletRequest page = portal.request(administrator, portal.themeDisplay(20170, name, false));
		assertEquals("/test.jsp", portal.render(name, page).getIncludedUrl());
		HttpServletRequest request = (HttpServletRequest)page.getAttribute("httpRequest");
		// The initiator id joins plid 20170 and the portlet namespace _name_ with a dash.
		assertEquals("20170-_" + name + "_", Liferay7ClientEnvironment.from(request).getInitiatorId());
	}

}
