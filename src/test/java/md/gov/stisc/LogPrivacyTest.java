/*
 * Tests the masking of personal data in log text: LogPrivacy.mask on single strings,
 * MaskingOutputStream, which masks each line once it is complete, and install, which routes
 * System.err through it.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LogPrivacyTest {

	@Test
	void masksPersonalAttributesAndIdnp() {
		assertEquals("SN=***, G=***, CN=***", LogPrivacy.mask("SN=Popa, G=Ion, CN=Ion Popa"));
		// Spaces around the equals sign are kept, and a quoted value is replaced along with its
		// quotes.
		assertEquals("OID.2.5.4.5 = ***, E=***", LogPrivacy.mask("OID.2.5.4.5 = 1003600096694, E=\"ion@mail.example\""));
		// the common name alone, and attribute names inside longer names, stay
		assertEquals("CN=Ion Popa, PERSONSN=x", LogPrivacy.mask("CN=Ion Popa, PERSONSN=x"));
		// Only a run of exactly 13 digits is masked; the 14-digit run stays.
		assertEquals("idnp *** and 20012345678901", LogPrivacy.mask("idnp 2001234567890 and 20012345678901"));
	}

	@Test
	void streamMasksWholeLinesAndHoldsTheTail() throws IOException {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		OutputStream masking = new LogPrivacy.MaskingOutputStream(target, StandardCharsets.UTF_8);
		// The unfinished last line stays held through flush and is masked and written only when
		// close ends it.
		masking.write("SN=a\nG=b\nSN=".getBytes(StandardCharsets.UTF_8));
		masking.write('c');
		masking.flush();
		assertEquals("SN=***\nG=***\n", target.toString(StandardCharsets.UTF_8));
		masking.close();
		assertEquals("SN=***\nG=***\nSN=***", target.toString(StandardCharsets.UTF_8));
	}

	@Test
	void installMasksStandardError() {
		PrintStream err = System.err;
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		System.setErr(new PrintStream(target, true, StandardCharsets.UTF_8));
		try {
			LogPrivacy.install();
			System.err.println("signer SURNAME=Popa");
		} finally {
			System.setErr(err);
		}
		assertEquals("signer SURNAME=***" + System.lineSeparator(), target.toString(StandardCharsets.UTF_8));
	}
}
