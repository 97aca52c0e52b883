/*
 * Carries one form user's identity and the string maps handed to the form, as a mutable bean
 * without checks; every field starts null or false.
 */
package com.quadevia.tenant.client.util;

import java.util.Map;

/**
 * The user a form is shown to, with the portal, session and request values handed to the form.
 */
public class JSONUserData {

	private String userId;
	private boolean admin;
	/**
	 * The array is held and returned as the same object, so a caller that changes it changes this
	 * user's roles.
	 */
	private String[] roles;
	/**
	 * Each map is kept as the caller's own object, not copied, and stays null until it is set.
	 */
	private Map<String, String> portalData;
	private Map<String, String> sessionData;
	private Map<String, String> requestData;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public String[] getRoles() {
		return roles;
	}

	public void setRoles(String[] roles) {
		this.roles = roles;
	}

	public Map<String, String> getPortalData() {
		return portalData;
	}

	public void setPortalData(Map<String, String> portalData) {
		this.portalData = portalData;
	}

	public Map<String, String> getSessionData() {
		return sessionData;
	}

	public void setSessionData(Map<String, String> sessionData) {
		this.sessionData = sessionData;
	}

	public Map<String, String> getRequestData() {
		return requestData;
	}

	public void setRequestData(Map<String, String> requestData) {
		this.requestData = requestData;
	}

}
