/*
 * Checks StartupProperties with the config file shipped with the service and with a temporary one.
 * The shipped file gives serverId 1 and an empty access path, which loadSCCconfig then fills from
 * the sccconfig row that RulesDatabase inserts. A file that sets accessPath itself keeps that path
 * after loadSCCconfig.
 */
package com.minonix.RulesEngine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartupPropertiesTest extends RulesDatabase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheFileAndTakesTheAccessPathFromSccconfigUnlessConfigured() throws Exception {
		StartupProperties shipped = new StartupProperties("config/rules.properties");
		assertEquals(1, shipped.getServerId());
		assertEquals("", shipped.getAccessPath());
		shipped.loadSCCconfig();
		assertEquals(RULES_FOLDER, shipped.getAccessPath());

		File file = folder.newFile("rules.properties");
		// The file sets a different serverId so the assertions show that the values come from this
		// file.
		Files.write(file.toPath(), Arrays.asList("serverId=2", "accessPath=/configured/"));
		StartupProperties configured = new StartupProperties(file.getPath());
		configured.loadSCCconfig();
		assertEquals(2, configured.getServerId());
		assertEquals("/configured/", configured.getAccessPath());
	}
}
