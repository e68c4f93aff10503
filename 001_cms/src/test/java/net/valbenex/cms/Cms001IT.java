/*
 * Runs every shared CmsJobs check with the player prefix "---//ppp//---", plus one check that
 * getplugins also lists disabled jars and that disableplugin and enabledplugin move CMSPlugin.jar
 * between plugins/ and plugins/CMSPlugin/disabled/.
 */
package net.valbenex.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class Cms001IT extends CmsJobs {
	Cms001IT() {
		super("---//ppp//---");
	}

	@Test
	void getpluginsListsDisabledJarsThatDisableAndEnableMove() throws Exception {
		App app = login().send("getplugins");
		assertEquals(List.of("CMSPlugin", "stop", "secoundstop"), app.next(3));
		// The answer is "removed" joined directly to the jar's raw URI path under the resolved
		// test folder.
		assertEquals(List.of("removed" + folder.resolve("plugins/CMSPlugin.jar").toUri().getRawPath()), app.send("disableplugin", "CMSPlugin").next(1));
		assertTrue(Files.exists(folder.resolve("plugins/CMSPlugin/disabled/CMSPlugin.jar")));
		assertEquals(List.of("CMSPlugin", "stop", "CMSPlugin.jar", "secoundstop"), app.send("getplugins").next(4));
		assertEquals(List.of("enabled"), app.send("enabledplugin", "CMSPlugin.jar").next(1));
		assertTrue(Files.exists(folder.resolve("plugins/CMSPlugin.jar")));
	}
}
