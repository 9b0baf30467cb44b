/*
 * Checks a remote version manifest and, when a newer setup build is reported or the class runs as
 * its own program, shows a Swing window that can download, check and launch the installer. Control
 * runs from main or startCheckVersion into checkVersion, which fetches the manifest and then posts
 * openWindow to the event thread. The Update button starts update on a new thread, which downloads
 * the setup file and checks its size, hash and signature. It then either launches the setup and
 * exits the JVM, or reports failure through the shared fin callback. Two other public entry points
 * separately download support files into the application data directory, replacing any existing
 * copy.
 */
package md.gov.stisc;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import md.ghesar.Resource;
import md.ghesar.Star;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Updater {

    /**
     * Target file for loadLocalHostJks, built from Single.appDataDirectory; public so other code
     * can locate the saved key store.
     */
    public static final String localhostJks = Single.appDataDirectory + File.separator + "sslKeyStore2.jks";
    /**
     * Target file for downloadAllowedSites, in the same directory as localhostJks.
     */
    public static final String allowedSitesJar = Single.appDataDirectory + File.separator + "allowedSites.jar";

    private static final Logger logger = LoggerFactory.getLogger(Updater.class);

    /**
     * Becomes true only in main; it makes the window appear even without a newer version, installs
     * FlatLaf, exits the JVM on close and allows the Update button off Windows.
     */
    private static boolean asApp = false;
    /**
     * Error callback assigned at the end of openWindow; update checks it for null before posting
     * it to the event thread.
     */
    private static FinFunction fin;

    private Updater() {
    }

    public static void main(String[] args) {
        // Single.init runs first, and asApp is set before checkVersion because checkVersion and
        // openWindow read it.
        Single.init();
        asApp = true;
        checkVersion();
    }

    /**
     * Runs on the caller's thread and blocks until the download finishes or a timeout ends it.
     */
    public static void startLoadLocalHostJks() {
        loadLocalHostJks();
    }

    private static void loadLocalHostJks() {
        // A new client is built per call: 8 s to connect, 128 s per read, 12 s per write; the
        // other download methods use the same settings.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(8L, TimeUnit.SECONDS)
                .readTimeout(128L, TimeUnit.SECONDS)
                .writeTimeout(12L, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url("https://updates.example/DesktopSuite/localhostDNS.jks").build();
        try (Response response = client.newCall(request).execute()) {
            // On a non-2xx status, the method logs and returns without touching the file.
            if (!response.isSuccessful()) {
                logger.error("loadLocalHostJks failed: {} - {}", response.code(), response.message());
                return;
            }
            try (ResponseBody respBody = response.body()) {
                if (respBody == null) {
                    logger.error("loadLocalHostJks empty response body");
                    return;
                }
                // REPLACE_EXISTING overwrites a key store saved by an earlier run.
                Files.copy(respBody.byteStream(), Paths.get(localhostJks), StandardCopyOption.REPLACE_EXISTING);
                logger.info("Success loadLocalHostJks");
            }
        } catch (IOException ex) {
            // Errors are logged, not thrown, so callers get no signal of failure.
            logger.error("", ex);
        }
    }

    public static void startDownloadAllowedUrl() {
        downloadAllowedSites();
    }

    /**
     * Follows the same request, status check and copy steps as loadLocalHostJks, writing to
     * allowedSitesJar.
     */
    private static void downloadAllowedSites() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(8L, TimeUnit.SECONDS)
                .readTimeout(128L, TimeUnit.SECONDS)
                .writeTimeout(12L, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url("https://updates.example/DesktopSuite/accessList.jar").build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                logger.error("allow request failed: {} - {}", response.code(), response.message());
                return;
            }
            try (ResponseBody respBody = response.body()) {
                if (respBody == null) {
                    logger.error("allow empty response body");
                    return;
                }
                Files.copy(respBody.byteStream(), Paths.get(allowedSitesJar), StandardCopyOption.REPLACE_EXISTING);
                logger.info("Success downloadAllowedSites");
            }
        } catch (IOException ex) {
            logger.error("", ex);
        }
    }

    /**
     * Hands the response stream to Star.parseServerVersion instead of saving it. Any failure is
     * only logged, so checkVersion still goes on to compare whatever SetupVersion currently holds.
     */
    private static void downloadVersion() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(8L, TimeUnit.SECONDS)
                .readTimeout(128L, TimeUnit.SECONDS)
                .writeTimeout(12L, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url("http://downloads.example/MoldSignSetup/moldsign-version.toml").build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                logger.error("ver request failed: {} - {}", response.code(), response.message());
                return;
            }
            try (ResponseBody respBody = response.body()) {
                if (respBody == null) {
                    logger.error("ver empty response body");
                    return;
                }
                Star.parseServerVersion(respBody.byteStream());
                logger.info("Success downloadVersion");
            }
        } catch (IOException ex) {
            logger.error("", ex);
        }
    }

    /**
     * Fetches the file named by SetupVersion.fileName into setupPath. It reports nothing back, so
     * update judges success by inspecting the file afterwards.
     */
    private static void downloadApplication(Path setupPath) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(8L, TimeUnit.SECONDS)
                .readTimeout(128L, TimeUnit.SECONDS)
                .writeTimeout(12L, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url("http://downloads.example/MoldSignSetup/" + SetupVersion.fileName).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                logger.error("setup request failed: {} - {}", response.code(), response.message());
                return;
            }
            try (ResponseBody respBody = response.body()) {
                if (respBody == null) {
                    logger.error("setup empty response body");
                    return;
                }
                Files.copy(respBody.byteStream(), setupPath, StandardCopyOption.REPLACE_EXISTING);
                logger.info("Success downloadApplication");
            }
        } catch (IOException ex) {
            logger.error("", ex);
        }
    }

    public static void startCheckVersion() {
        checkVersion();
    }

    private static void checkVersion() {
        downloadVersion();

        // For example, a server timestamp of 200 against a local 100 opens the window; equal
        // values open it only when asApp is set.
        if (SetupVersion.timestamp > SetupVersion.localTimeStamp || asApp) {
            if (asApp) {
                // The look and feel is installed only in standalone mode, before any component is
                // created.
                FlatLightLaf.setup();
            }
            // Swing components must be built on the event dispatch thread, hence invokeLater.
            SwingUtilities.invokeLater(Updater::openWindow);
        }
    } //checkVersion

    private static void openWindow() {

        JFrame frame = new JFrame("MoldSign version update");
        if (asApp) {
            // Without asApp the default close action is kept, so closing leaves the host
            // application running.
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        }
        frame.setIconImage(Resource.getImage("/applogo.png"));
        frame.setMinimumSize(new Dimension(200, 100));
        frame.setPreferredSize(new Dimension(420, 220));

        Container pane = frame.getContentPane();
        JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        textPanel.setBorder(BorderFactory.createTitledBorder(null, "Version update",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, Color.GRAY));
        pane.add(textPanel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        pane.add(buttonPanel, BorderLayout.PAGE_END);

        // With local 100 and server 200 the label reads "There is new version", then the current
        // and new versions; otherwise it reads "no new version" and shows only the current
        // version.
        String txt = "<html><b>There is no new version of MoldSign.</b>";
        if (SetupVersion.localTimeStamp < SetupVersion.timestamp) {
            txt = "<html><b>There is new version of MoldSign.</b><br>";
        }
        txt += "<br>Current version: " + SetupVersion.localVersion;
        if (SetupVersion.localTimeStamp < SetupVersion.timestamp) {
            txt += "<br>New version: " + SetupVersion.version;
        }
        JLabel label = new JLabel(txt);
        textPanel.add(label);
        var detailsButton = new JButton("Details...");
        buttonPanel.add(detailsButton);
        var updateButton = new JButton("Update");
        // The button is always created so its listener can be attached below, but it is shown only
        // for a newer build on Windows or in standalone mode.
        if (SetupVersion.localTimeStamp < SetupVersion.timestamp && (Single.isWindows || asApp)) {
            buttonPanel.add(updateButton);
        }
        var closeButton = new JButton("Close");
        buttonPanel.add(closeButton);

        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Escape disposes the frame, the same as Close.
        frame.getRootPane().registerKeyboardAction((e) -> frame.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        detailsButton.addActionListener((ev) -> {
            try {
                Desktop.getDesktop().browse(new URI("http://support.example"));
            } catch (Exception ex) {
                logger.info("", ex);
            }
        });

        closeButton.addActionListener((ev) -> frame.dispose());

        updateButton.addActionListener((ev) -> {
            // The download runs off the event thread so the window stays responsive. Disabling the
            // button stops a second concurrent click from starting another download.
            new Thread(Updater::update).start();
            updateButton.setEnabled(false);
            // Appends to the existing HTML text, so the version lines stay visible above the
            // status.
            label.setText(label.getText() + "<br><br><b color=\"blue\">Downloading...</b>");
        });

        // Replaces the whole label with an error line; update invokes this on the event thread.
        fin = () -> label.setText("<html><b color=\"red\">Error on downloading new version");
    } //openWindow

    private static void update() {
        // The manifest's file name is validated before it is used to build a path in the temp
        // directory.
        if (!SetupSignature.isValidSetupFileName(SetupVersion.fileName)) {
            logger.error("rejected setup file name from manifest: {}", SetupVersion.fileName);
            if (fin != null) {
                SwingUtilities.invokeLater(() -> fin.run());
            }
            return;
        }
        String setup = Single.appTempDir + File.separator + SetupVersion.fileName;
        Path setupPath = Paths.get(setup);
        try {
            // Removing any old copy matters because downloadApplication fails silently. If nothing
            // new arrives, Files.size below throws, and ok stays false.
            Files.deleteIfExists(setupPath);
        } catch (Exception ex) {
            logger.info("", ex);
        }
        downloadApplication(setupPath);
        boolean ok = false;
        try {
            // Size is compared first, so a short or oversized file skips hashing. Any exception,
            // such as a missing file, also leaves ok false.
            if (Files.size(setupPath) == SetupVersion.fileSize) {
                String hash;
                try (InputStream input = Files.newInputStream(setupPath)) {
                    hash = SetupVersion.calculateHash(input);
                }
                // The comparison is case-sensitive and requires a non-null hash.
                if (hash != null && hash.equals(SetupVersion.b3sum)) {
                    ok = true;
                }
            }
        } catch (Exception ex) {
            logger.info("", ex);
        }
        // The signature is checked only after size and hash have both matched.
        if (ok && !SetupSignature.isSignedByStisc(setupPath)) {
            logger.error("setup is not signed by Example Authority, not running it: {}", setupPath);
            ok = false;
        }
        if (ok) {
            // Reset so that an exec failure falls through to the error branch.
            ok = false;
            try {
                // A single-element array runs the file directly, without a shell, and does not
                // wait for it to finish.
                Runtime.getRuntime().exec(new String[] {setup});
                ok = true;
            } catch (IOException ex) {
                logger.info("", ex);
            }
        }
        if (ok) {
            System.err.println("setup ok");
            // Exits the whole JVM right after launching the setup, even when the class is not
            // running standalone.
            System.exit(0);
        } else {
            System.err.println("setup error");
            // Covers a rejected name, a failed download, a size, hash or signature mismatch, and a
            // launch failure.
            if (fin != null) {
                SwingUtilities.invokeLater(() -> fin.run());
            }
        }
    } //update

    /**
     * No-argument callback used by update to report failure back to the window.
     */
    private interface FinFunction {

        void run();

    } //FinFunction

} //Updater
