/*
 * Each test gets a fresh folder under target/ holding the plugin jar in plugins/, where the stubs
 * jar runs as a separate java process with Alex and Steve online, and setup waits for "Port: 3141"
 * in its output. Tests type console commands on its standard input and talk to the plugin through
 * App connections on port 3141. A reader thread copies every output line to printed and printing,
 * which awaitPrinted consumes. Afterwards the sockets close and the process is killed.
 */
package net.valbenex.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs both parts share, run as a user runs them: the part's jar in the stand-in server, the app over port 3141. */
abstract class CmsJobs {
	/**
	 * Text before each player name in getplayers answers; it may be empty.
	 */
	final String playerPrefix;
	Path folder;
	Process server;
	PrintWriter console;
	/**
	 * Lines awaitPrinted has not taken yet; each wait removes all lines up to its match, so waits
	 * must follow output order.
	 */
	final BlockingQueue<String> printing = new LinkedBlockingQueue<>();
	/**
	 * All lines, never removed, for failure messages and never-printed checks.
	 */
	final List<String> printed = new CopyOnWriteArrayList<>();
	final List<Socket> sockets = new ArrayList<>();

	CmsJobs(String playerPrefix) {
		this.playerPrefix = playerPrefix;
	}

	@BeforeEach
	void startServer() throws Exception {
		// Made absolute with links resolved, since tests compare full paths built from it with the
		// server's answers.
		folder = Files.createTempDirectory(Path.of("target"), "server ").toRealPath();
		Files.createDirectory(folder.resolve("plugins"));
		Files.copy(Path.of(System.getProperty("plugin.jar")), folder.resolve("plugins/CMSPlugin.jar"));
		// Runs with this JVM's java inside folder, so server.properties and plugins/CMSPlugin/
		// land there; errors join standard output.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				Path.of(System.getProperty("stubs.jar")).toAbsolutePath().toString(), "Alex", "Steve")
				.directory(folder.toFile()).redirectErrorStream(true).start();
		console = new PrintWriter(server.getOutputStream(), true);
		// Ends when the process closes its output; lines enter printed first, so any line
		// awaitPrinted matched is already in printed.
		new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(line -> {
			printed.add(line);
			printing.add(line);
		})).start();
		awaitPrinted("Port: 3141");
	}

	@AfterEach
	void stopServer() throws Exception {
		for (Socket socket : sockets) {
			socket.close();
		}
		// Waiting for exit frees port 3141 for the next test's server.
		server.destroyForcibly().waitFor();
	}

	/**
	 * The 20-second limit restarts with each line; fail throws, so its return value is never used.
	 */
	String awaitPrinted(String text) throws InterruptedException {
		for (String line; (line = printing.poll(20, TimeUnit.SECONDS)) != null;) {
			if (line.contains(text)) {
				return line;
			}
		}
		return fail("the server never printed " + text + " in " + printed);
	}

	/** One app connection; its reads skip the memory lines that may come between any two answers. */
	class App {
		final Socket socket = new Socket("localhost", 3141);
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

		App() throws IOException {
			sockets.add(socket);
			// readLine throws SocketTimeoutException after 15 silent seconds.
			socket.setSoTimeout(15000);
		}

		App send(String... lines) {
			for (String line : lines) {
				out.println(line);
			}
			return this;
		}

		/**
		 * Skips "memory:" lines; a closed connection's null is kept, so it fills the list instead
		 * of hanging, and steady memory lines alone fail at the 15-second deadline.
		 */
		List<String> next(int count) throws IOException {
			List<String> lines = new ArrayList<>();
			long deadline = System.currentTimeMillis() + 15000;
			while (lines.size() < count) {
				assertTrue(System.currentTimeMillis() < deadline, "no more answers after " + lines);
				String line = in.readLine();
				if (line == null || !line.startsWith("memory:")) {
					lines.add(line);
				}
			}
			return lines;
		}
	}

	App login() throws IOException {
		App app = new App().send("defaultuser", "defaultpass");
		assertEquals(List.of("Version: 1.0", "isloggedin"), app.next(2));
		return app;
	}

	@Test
	void enableSavesConfigAndDisableClosesPort() throws Exception {
		assertTrue(Files.exists(folder.resolve("plugins/CMSPlugin/config.yml")));
		// Stop must disable the plugin, end the process within 10 seconds and leave the port
		// refusing connections.
		console.println("stop");
		awaitPrinted("Plugin Disabled");
		assertTrue(server.waitFor(10, TimeUnit.SECONDS));
		assertThrows(ConnectException.class, () -> new Socket("localhost", 3141).close());
	}

	@Test
	void registerFromConsoleChangesLogin() throws Exception {
		console.println("cms register admin secret");
		// Console lines run in order, so "[Server] saved" shows register was handled before the
		// file is read.
		console.println("say saved");
		awaitPrinted("Changed username to admin");
		awaitPrinted("[Server] saved");
		assertTrue(Files.readString(folder.resolve("plugins/CMSPlugin/config.yml")).contains("username: admin"));
		assertEquals(List.of("Version: 1.0", "isloggedin"), new App().send("admin", "secret").next(2));
	}

	@Test
	void registerFromPlayerTellsHim() throws Exception {
		// Runs as online player Alex; his messages print as "[to Alex] ...".
		console.println("Alex: /cms register admin2 secret2");
		console.println("say saved");
		String told = awaitPrinted("[to Alex]");
		assertTrue(told.contains("Changed username to ") && told.endsWith("admin2"), told);
		awaitPrinted("[Server] saved");
		assertTrue(Files.readString(folder.resolve("plugins/CMSPlugin/config.yml")).contains("password: secret2"));
	}

	@Test
	void cmsWithMissingOrOtherArgumentPrintsHelp() throws Exception {
		for (String command : List.of("cms", "cms other", "Alex: /cms", "Steve: /cms other")) {
			console.println(command);
			// Console help starts with a dashes banner, a player's with "[to ".
			assertTrue(awaitPrinted("CMS Help").startsWith(command.contains(":") ? "[to " : "------"));
			assertTrue(awaitPrinted("1. /cms").endsWith("<username> <password>"));
		}
	}

	@Test
	void loginAnswersWrongThenRight() throws Exception {
		App app = new App();
		assertEquals(List.of("wrong"), app.send("defaultuser", "defaultpass!").next(1));
		assertEquals(List.of("Version: 1.0", "isloggedin"), app.send("defaultuser", "defaultpass").next(2));
	}

	@Test
	void noCommandRunsBeforeALogin() throws Exception {
		App app = new App();
		// Answered "wrong" before a login; once "late" shows, "early" must never have reached the
		// console.
		assertEquals(List.of("wrong"), app.send("command", "say early").next(1));
		login().send("command", "say late");
		awaitPrinted("[Server] late");
		assertTrue(printed.stream().noneMatch(line -> line.contains("early")), printed.toString());
	}

	@Test
	void interfaceShowsTheSettings() throws Exception {
		// The defaults of the stubs server's server.properties, in its key order.
		assertEquals(List.of("false", "A Minecraft Server", "20", "survival", "easy", "false", "true", "true", "true"),
				login().send("interface").next(9));
	}

	@Test
	void saveWritesTheSettingsAndReloadAppliesThem() throws Exception {
		App app = login().send("save", "true", "New motd", "5", "creative", "hard", "true", "false", "false", "false");
		// The first three stay old until a reload re-reads server.properties.
		assertEquals(List.of("false", "A Minecraft Server", "20", "creative", "hard", "true", "false", "false", "false"),
				app.send("interface").next(9));
		assertTrue(Files.readString(folder.resolve("server.properties")).contains("motd=New motd"));
		app.send("reload");
		awaitPrinted("Port: 3141");
		assertIdle();
		assertEquals(List.of("true", "New motd", "5"), login().send("interface").next(9).subList(0, 3));
	}

	@Test
	void sendconsoleStreamsTheLogAndALaterOneTakesOver() throws Exception {
		App first = login().send("sendconsole", "command", "say hello");
		assertEquals("cmsconsole...///[INFO]: [Server hello", first.next(1).get(0));
		App second = login().send("sendconsole");
		first.send("command", "say again");
		assertEquals("cmsconsole...///[INFO]: [Server again", second.next(1).get(0));
		// The getplayers reply comes first, so the console stream no longer reaches first.
		assertEquals(playerPrefix + "Alex", first.send("getplayers").next(1).get(0));
	}

	@Test
	void commandRunsOnTheConsole() throws Exception {
		login().send("command", "say hello");
		awaitPrinted("[Server] hello");
	}

	@Test
	void getplayersListsTheOnlinePlayers() throws Exception {
		assertEquals(List.of(playerPrefix + "Alex", playerPrefix + "Steve", "stop"), login().send("getplayers").next(3));
	}

	@Test
	void memoryComesEveryTwelveSeconds() throws Exception {
		App app = login();
		// Reads past next's filter, each within the 15-second socket timeout.
		assertTrue(app.in.readLine().matches("memory:\\d+"));
		assertTrue(app.in.readLine().matches("memory:\\d+"));
	}

	@Test
	void aClosedAppLeavesTheServerIdle() throws Exception {
		login().socket.close();
		assertIdle();
	}

	void assertIdle() throws Exception {
		// After a second to settle, the process may use under one second of CPU in two seconds.
		Thread.sleep(1000);
		Duration before = server.toHandle().info().totalCpuDuration().orElseThrow();
		Thread.sleep(2000);
		Duration used = server.toHandle().info().totalCpuDuration().orElseThrow().minus(before);
		assertTrue(used.toMillis() < 1000, "the server used " + used + " of CPU while idle");
	}
}
