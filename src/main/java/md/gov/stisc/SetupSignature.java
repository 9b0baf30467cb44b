package md.gov.stisc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies that the downloaded setup executable carries a valid Authenticode signature of the expected signer.
 *
 * <p>The check is done by Windows PowerShell ({@code Get-AuthenticodeSignature}), and the signer subject must
 * contain the {@code SERIALNUMBER} RDN with the registration number {@value #STISC_IDNO}.</p>
 *
 * <p>Only Windows is implemented; on any other operating system the check fails.</p>
 */
public final class SetupSignature {
	/**
	 * the registration number expected in the {@code SERIALNUMBER} RDN of the signer subject
	 */
	static final String STISC_IDNO = "1003600096694";

	/**
	 * expected setup file name: MoldSignSetup-&lt;version&gt;.exe with two to four version parts
	 */
	private static final Pattern SETUP_FILE_NAME = Pattern.compile("MoldSignSetup-[0-9]+(\\.[0-9]+){1,3}\\.exe");

	/**
	 * prints the signature status and, when present, the signer subject, one per line; the file path is taken
	 * from the environment
	 */
	private static final String SCRIPT = "$ErrorActionPreference='Stop';"
			+ "$s=Get-AuthenticodeSignature -LiteralPath $env:MOLDSIGN_SETUP_FILE;"
			+ "[Console]::Out.WriteLine([string]$s.Status);"
			+ "if($s.SignerCertificate){[Console]::Out.WriteLine($s.SignerCertificate.Subject)}";

	private SetupSignature() {
	}

	/**
	 * true when the file name matches the setup naming convention
	 */
	public static boolean isValidSetupFileName(String fileName) {
		return fileName != null && SETUP_FILE_NAME.matcher(fileName).matches();
	}

	/**
	 * true when the file has a valid Authenticode signature whose signer subject carries
	 * {@code SERIALNUMBER=}{@value #STISC_IDNO}
	 */
	public static boolean isSignedByStisc(Path file) {
		if (!Single.isWindows) {
			logger.error("setup signature check is only available on Windows");
			return false;
		}

		String systemRoot = System.getenv("SystemRoot");
		if (systemRoot == null) {
			/// the PowerShell path is built from SystemRoot - fail closed without it
			logger.error("SystemRoot not set");
			return false;
		}

		// An absolute path under SystemRoot, so PATH and the working directory play no part in
		// choosing powershell.exe.
		String powerShell = systemRoot + File.separator + "System32" + File.separator + "WindowsPowerShell"
				+ File.separator + "v1.0" + File.separator + "powershell.exe";
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(powerShell, "-NoProfile", "-NonInteractive",
					"-Command", SCRIPT);
			// The path goes through the environment, not the script text, so quotes or '$' in it
			// are never parsed by PowerShell.
			processBuilder.environment().put("MOLDSIGN_SETUP_FILE", file.toAbsolutePath().toString());
			// A single merged stream cannot stall on a full stderr pipe. Any error text then lands
			// in the first line, the status check fails, and the file is rejected.
			processBuilder.redirectErrorStream(true);
			/// no console input for PowerShell
			processBuilder.redirectInput(ProcessBuilder.Redirect.from(new File("NUL")));
			Process process = processBuilder.start();

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// transferTo blocks until PowerShell closes its output, so the 60 second limit counts
			// only from then.
			try (InputStream in = process.getInputStream()) {
				in.transferTo(output);
			}

			if (!process.waitFor(60, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				logger.error("setup signature check timed out");
				return false;
			}

			// Trimming first stops leading blank lines from shifting the status. Empty output
			// gives one empty line, so status is "" and the file is rejected.
			String[] lines = output.toString(StandardCharsets.UTF_8).trim().split("\\R");
			String status = (lines.length > 0) ? lines[0].trim() : "";
			String subject = (lines.length > 1) ? lines[1].trim() : "";

			// With ErrorActionPreference Stop, a failure such as a missing file gives a non-zero
			// exit code, and the file is rejected.
			boolean ok = (process.exitValue() == 0) && isAccepted(status, subject);
			logger.info("setup signature: status={} subject={} accepted={}", status, subject, ok);
			return ok;
		} catch (Exception ex) {
			logger.error("setup signature check failed", ex);
			return false;
		}
	}

	/**
	 * true when the status is {@code Valid} and the subject carries the SERIALNUMBER RDN with the registration number
	 */
	static boolean isAccepted(String status, String subject) {
		if (!"Valid".equals(status) || (subject == null)) {
			return false;
		}
		/// the subject is one comma separated RDN list; a comma inside a quoted value separates nothing
		for (String rdn : subject.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
			if (rdn.trim().equals("SERIALNUMBER=" + STISC_IDNO)) {
				return true;
			}
		}
		return false;
	}

	private final static Logger logger = LoggerFactory.getLogger(SetupSignature.class);
}
