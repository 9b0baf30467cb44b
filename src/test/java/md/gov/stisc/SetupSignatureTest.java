/*
 * Tests SetupSignature in three layers: the setup file-name check, the decision from a signature
 * status and signer name, and the full check on real files, which needs Single.isWindows to be
 * set. offWindows resets the flag after each test, so one test's setting doesn't reach the next.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The signature check runs through the PowerShell stand-in under SystemRoot (stubs/windows), which
 * trusts the test CA named by AUTHENTICODE_CA_FILE; both are set by the build.
 */
class SetupSignatureTest {

	@AfterEach
	void offWindows() {
		Single.isWindows = false;
	}

	@Test
	void setupFileNames() {
		assertTrue(SetupSignature.isValidSetupFileName("MoldSignSetup-2.5.exe"));
		assertTrue(SetupSignature.isValidSetupFileName("MoldSignSetup-2.4.14.1.exe"));
		// A name needs two to four dot-separated version parts, the prefix shown and exactly .exe
		// at the end, with no directory part; null is refused rather than thrown on.
		assertFalse(SetupSignature.isValidSetupFileName("MoldSignSetup-2.exe"));
		assertFalse(SetupSignature.isValidSetupFileName("MoldSignSetup-2.4.14.1.0.exe"));
		assertFalse(SetupSignature.isValidSetupFileName("../MoldSignSetup-2.5.exe"));
		assertFalse(SetupSignature.isValidSetupFileName("MoldSignSetup-2.5.exe.bat"));
		assertFalse(SetupSignature.isValidSetupFileName(null));
	}

	@Test
	void acceptsOnlyAValidSignatureWithTheRegistrationNumber() {
		assertTrue(SetupSignature.isAccepted("Valid", "CN=Signer, SERIALNUMBER=1003600096694, C=MD"));
		assertFalse(SetupSignature.isAccepted("HashMismatch", "CN=Signer, SERIALNUMBER=1003600096694, C=MD"));
		// The status must be Valid and a SERIALNUMBER attribute must hold exactly that value; a
		// longer number, the same text inside CN, or the pair inside a quoted value whose commas
		// look like separators doesn't count.
		assertFalse(SetupSignature.isAccepted("Valid", "CN=Signer, SERIALNUMBER=10036000966941, C=MD"));
		assertFalse(SetupSignature.isAccepted("Valid", "CN=SERIALNUMBER 1003600096694"));
		assertTrue(SetupSignature.isAccepted("Valid", "CN=Signer, O=\"Test, Ltd\", SERIALNUMBER=1003600096694, C=MD"));
		assertFalse(SetupSignature.isAccepted("Valid", "CN=Other, O=\"Other, SERIALNUMBER=1003600096694, Ltd\", C=MD"));
		assertFalse(SetupSignature.isAccepted("Valid", null));
	}

	@Test
	void signedSetupIsAcceptedAndChangedOrUnsignedFilesAreRefused() throws Exception {
		// the code redirects PowerShell's input from NUL in the working directory (target/work)
		Files.write(Path.of("NUL"), new byte[0]);
		Path signed = Path.of(getClass().getResource("/authenticode/signed-setup.exe").toURI());
		Path changed = Files.write(Path.of("changed-setup.exe"), Files.readAllBytes(signed));
		byte[] bytes = Files.readAllBytes(changed);
		// Flipping one bit keeps the signature block but makes the content differ from what was
		// signed.
		bytes[0x201] ^= 1;
		Files.write(changed, bytes);
		Path unsigned = Files.writeString(Path.of("unsigned-setup.exe"), "no signature");

		Single.isWindows = true;
		assertTrue(SetupSignature.isSignedByStisc(signed));
		assertFalse(SetupSignature.isSignedByStisc(changed));
		assertFalse(SetupSignature.isSignedByStisc(unsigned));
		// A file that doesn't exist is refused rather than raising.
		assertFalse(SetupSignature.isSignedByStisc(Path.of("missing-setup.exe")));
	}

	@Test
	void offWindowsEveryFileIsRefused() throws Exception {
		// With isWindows false even the signed file is refused.
		assertFalse(SetupSignature.isSignedByStisc(Path.of(getClass().getResource("/authenticode/signed-setup.exe").toURI())));
	}
}
