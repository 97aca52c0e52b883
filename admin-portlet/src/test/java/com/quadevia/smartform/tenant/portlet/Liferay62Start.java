package com.quadevia.smartform.tenant.portlet;

import com.quadevia.smartform.stub.liferay62.Liferay62Portal;
import com.quadevia.smartform.tenant.Liferay62ClientEnvironment;

import java.nio.file.Files;

/**
 * The start command: runs the plug-in in the stand-in portal (see StubPortal.run for the arguments).
 */
public class Liferay62Start {

	/**
	 * Each run gets a new temporary liferay.home, so no stored credentials carry over between
	 * runs.
	 */
	public static void main(String[] args) throws Exception {
		new Liferay62Portal(Files.createTempDirectory("liferay-home").toFile()).run(Liferay62ClientEnvironment::from, args);
	}

}
