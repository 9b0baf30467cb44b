/*
 * Runs Updater.main against a MockWebServer installed as the default proxy, so every request the
 * program makes is answered by ServedFiles. Each test serves a manifest, starts main and inspects
 * the update window it opens. The server, its files and the requested list are shared by all the
 * tests.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program as main starts it, against a server reached through the JVM's proxy setting. The
 * manifest's values stay in SetupVersion, so the test without a match runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdaterAppTest {

	private static final ServedFiles served = new ServedFiles();
	private static final MockWebServer server = new MockWebServer();

	@BeforeAll
	static void start() throws IOException {
		server.setDispatcher(served);
		server.start();
		// Every connection made through the default selector goes to the server, whatever host the
		// URL names.
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(server.getHostName(), server.getPort())));
		// The downloaded setup is saved in this folder, where the second test reads it back.
		Files.createDirectories(Path.of(System.getProperty("MoldSign.TempDir")));
	}

	@AfterAll
	static void stop() throws IOException {
		server.shutdown();
	}

	/** runs main with a manifest that offers the setup of that name to systems matching osName; its window */
	private static JFrame startProgram(String fileName, String osName) throws Exception {
		// Every manifest has the same timestamp, so the os pattern alone decides whether its one
		// rule matches.
		served.manifest(fileName, 1800000000L, osName);
		Updater.main(new String[0]);
		return UpdateWindow.find();
	}

	/** clicks Update and waits for the error text */
	private static void update(JFrame frame) throws Exception {
		SwingUtilities.invokeAndWait(UpdateWindow.button(frame, "Update")::doClick);
		// The wait ends quietly on timeout, which is why callers assert the text again.
		UpdateWindow.await(() -> UpdateWindow.text(frame).contains("<b color=\"red\">Error on downloading new version"));
	}

	@Test
	@Order(1)
	void windowShowsWhetherThereIsANewerVersion() throws Exception {
		// No rule matches, so no version is offered: only Details and Close appear, and Close
		// disposes the window.
		JFrame frame = startProgram("MoldSignSetup-2.5.0.exe", "no-such-os");
		assertTrue(UpdateWindow.text(frame).contains("There is no new version of MoldSign."));
		assertEquals(List.of("Details...", "Close"), UpdateWindow.buttons(frame));
		SwingUtilities.invokeAndWait(UpdateWindow.button(frame, "Close")::doClick);
		assertFalse(frame.isDisplayable());

		frame = startProgram("MoldSignSetup-2.5.0.exe", ".*");
		assertTrue(UpdateWindow.text(frame).contains("New version: 2.5.0"));
		assertEquals(List.of("Details...", "Update", "Close"), UpdateWindow.buttons(frame));
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	@Order(2)
	void updateDownloadsTheSetupAndRefusesItOffWindows() throws Exception {
		// The setup is served from this test on, so the download completes and the file is saved
		// byte for byte, yet the window still shows the error because the signature check refuses
		// every file off Windows.
		served.files.put("MoldSignSetup-2.5.0.exe", ServedFiles.SETUP);
		JFrame frame = startProgram("MoldSignSetup-2.5.0.exe", ".*");
		update(frame);
		assertTrue(UpdateWindow.text(frame).contains("<b color=\"red\">Error on downloading new version"));
		Path setup = Path.of(System.getProperty("MoldSign.TempDir"), "MoldSignSetup-2.5.0.exe");
		assertArrayEquals(ServedFiles.SETUP, Files.readAllBytes(setup));
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	@Order(3)
	void updateNeverRequestsARefusedFileName() throws Exception {
		// A .bat name fails the setup-name check, so nothing is requested for it, as the requested
		// list shows.
		JFrame frame = startProgram("MoldSignSetup-2.5.0.bat", ".*");
		update(frame);
		assertTrue(UpdateWindow.text(frame).contains("<b color=\"red\">Error on downloading new version"));
		assertFalse(served.requested.contains("MoldSignSetup-2.5.0.bat"));
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
