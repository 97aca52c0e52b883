/*
 * Carries the four values of a forms-service login (client id, secret, region and provisioning
 * key) as a mutable bean without checks: every field starts null, and each setter keeps its
 * argument as given, empty or null included.
 */
package com.quadevia.tenant.client.util;

/**
 * The credentials of the forms service, as stored by the portal plug-ins.
 */
public class Credentials {

	private String clientId;
	private String secret;
	private String region;
	private String provisioningKey;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getProvisioningKey() {
		return provisioningKey;
	}

	public void setProvisioningKey(String provisioningKey) {
		this.provisioningKey = provisioningKey;
	}

}
