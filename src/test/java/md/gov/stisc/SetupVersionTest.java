/*
 * Tests SetupVersion.calculateHash, which gives a stream's BLAKE3 digest as lower-case hex, or
 * null when reading fails.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class SetupVersionTest {

	@Test
	void hashIsBlake3() {
		// BLAKE3's published test vector for 8193 input bytes (0, 1, ... 250, 0, 1, ...)
		byte[] input = new byte[8193];
		// 8193 bytes are eight 1024-byte BLAKE3 chunks plus one byte, so the hash has to carry
		// across a chunk boundary.
		for (int i = 0; i < input.length; i++) {
			input[i] = (byte) (i % 251);
		}
		assertEquals("bab6c09cb8ce8cf459261398d2e7aef35700bf488116ceb94a36d0f5f1b7bc3b",
				SetupVersion.calculateHash(new ByteArrayInputStream(input)));
	}

	@Test
	void readErrorGivesNoHash() {
		assertNull(SetupVersion.calculateHash(new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("read error");
			}
		}));
	}
}
