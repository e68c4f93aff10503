/*
 * Runs every shared CmsJobs check with an empty player prefix, and checks getplugins plus the ban
 * and whitelist requests, which show up as the server's console output.
 */
package net.valbenex.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class Cms002IT extends CmsJobs {
	Cms002IT() {
		super("");
	}

	@Test
	void getpluginsListsThePlugins() throws Exception {
		assertEquals(List.of("CMSPlugin", "stop"), login().send("getplugins").next(2));
	}

	@Test
	void banlistBansAndPardons() throws Exception {
		App app = login().send("banlistadd", "Alex");
		awaitPrinted("Banned Alex");
		// The stubs server's ban drops Alex from the online players, leaving Steve before the
		// closing "stop".
		assertEquals(List.of("Steve", "stop"), app.send("getplayers").next(2));
		app.send("banlistremove", "Alex");
		awaitPrinted("Unbanned Alex");
	}

	@Test
	void whitelistAddsAndRemoves() throws Exception {
		login().send("whitelistadd", "Bob", "whitelistremove", "Bob");
		awaitPrinted("Added Bob to the whitelist");
		awaitPrinted("Removed Bob from the whitelist");
	}
}
