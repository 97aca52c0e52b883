package com.quadevia.smartform.tenant;

import com.quadevia.smartform.stub.liferay7.Liferay7Portal;

import java.nio.file.Files;

/**
 * The start command: runs the module in the stand-in portal (see StubPortal.run for the arguments).
 */
public class Liferay7Start {

	public static void main(String[] args) throws Exception {
		// A new temporary Liferay home on every start, so nothing left by an earlier run is picked
		// up.
		new Liferay7Portal(Files.createTempDirectory("liferay-home").toFile()).run(Liferay7ClientEnvironment::from, args);
	}

}
