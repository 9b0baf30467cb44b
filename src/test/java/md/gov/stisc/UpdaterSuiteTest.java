/*
 * Exercises the three background calls without going through main, after Single.init, with both
 * servers sharing one ServedFiles. The https side is trusted through a PKCS12 trust store written
 * to the working directory and named by the javax.net.ssl properties. The tests share the servers
 * and the files on disk, and each one sets the served files it needs.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The calls that the suite makes, after Single.init, through the JVM's proxy settings: https
 * through a TLS tunnel whose certificate the trust store holds, http directly.
 */
class UpdaterSuiteTest {

	private static final ServedFiles served = new ServedFiles();
	private static final MockWebServer tunnel = new MockWebServer();
	private static final MockWebServer plain = new MockWebServer();

	@BeforeAll
	static void start() throws IOException, GeneralSecurityException {
		Single.init();
		Files.createDirectories(Path.of(Single.appDataDirectory));

		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build();
		// With tunnelProxy true the server expects a CONNECT first and starts TLS after it, as the
		// JVM does when reaching an https proxy.
		tunnel.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		// load(null, null) starts an empty store, which then gets the single certificate entry.
		trustStore.load(null, null);
		trustStore.setCertificateEntry("server", certificate.certificate());
		try (OutputStream out = Files.newOutputStream(Path.of("truststore.p12"))) {
			trustStore.store(out, "changeit".toCharArray());
		}
		// The JVM reads these properties when it first builds its default SSL context, so they
		// must be set before any https connection in this JVM.
		System.setProperty("javax.net.ssl.trustStore", "truststore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		for (MockWebServer server : List.of(tunnel, plain)) {
			server.setDispatcher(served);
			server.start();
		}
		System.setProperty("https.proxyHost", tunnel.getHostName());
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getPort()));
		System.setProperty("http.proxyHost", plain.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(plain.getPort()));
	}

	@AfterAll
	static void stop() throws IOException {
		tunnel.shutdown();
		plain.shutdown();
	}

	@Test
	void downloadsTheKeyStoreAndTheAllowedSites() throws IOException {
		// Each file is served by its name, whichever protocol fetches it, and is read back
		// straight after the calls return, so both downloads finish before their calls return.
		served.files.put("localhostDNS.jks", new byte[] {1, 2, 3});
		served.files.put("accessList.jar", new byte[] {4, 5});
		Updater.startLoadLocalHostJks();
		Updater.startDownloadAllowedUrl();
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(Path.of(Updater.localhostJks)));
		assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(Path.of(Updater.allowedSitesJar)));
	}

	@Test
	void failedDownloadsKeepTheEarlierFiles() throws IOException {
		// With nothing served every request gets 404, and the files from before must be left as
		// they were, neither emptied nor deleted.
		served.files.clear();
		Files.write(Path.of(Updater.localhostJks), new byte[] {7});
		Files.write(Path.of(Updater.allowedSitesJar), new byte[] {8});
		Updater.startLoadLocalHostJks();
		Updater.startDownloadAllowedUrl();
		assertArrayEquals(new byte[] {7}, Files.readAllBytes(Path.of(Updater.localhostJks)));
		assertArrayEquals(new byte[] {8}, Files.readAllBytes(Path.of(Updater.allowedSitesJar)));
	}

	@Test
	void checkVersionOpensTheWindowOnlyForANewerBuild() throws Exception {
		// A manifest with a lower version and timestamp opens no window; find returns null once
		// the event queue has drained.
		served.manifest("MoldSignSetup-2.4.13.exe", 1794395400L, ".*");
		Updater.startCheckVersion();
		assertNull(UpdateWindow.find());

		// A higher version and timestamp opens the window.
		served.manifest("MoldSignSetup-2.5.0.exe", 1800000000L, ".*");
		Updater.startCheckVersion();
		JFrame frame = UpdateWindow.find();
		assertTrue(UpdateWindow.text(frame).contains("New version: 2.5.0"));
		// off Windows, and not started as the app: no Update button
		assertEquals(List.of("Details...", "Close"), UpdateWindow.buttons(frame));
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
