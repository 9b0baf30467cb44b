/*
 * Keeps the built-in version and timestamp of this build, the static fields a matching manifest
 * rule fills in for the offered setup file, and a BLAKE3 helper that hashes a stream to hex.
 */
package md.gov.stisc;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.crypto.digests.Blake3Digest;
import org.bouncycastle.util.encoders.Hex;

public final class SetupVersion {
	public static final String localVersion = "2.4.14";
	public static final long localTimeStamp = 1794395460;

	/**
	 * Stays zero, and the strings stay null, until Star.parseServerVersion finds a matching rule
	 * with a known item.
	 */
	public static long timestamp = 0;
	public static long fileSize = 0;
	public static String fileName, b3sum, version;

	private SetupVersion() {
	}

	/** hex BLAKE3 hash of the stream, null on a read error; the stream is not closed */
	public static String calculateHash(InputStream is) {
		Blake3Digest blake3Digest = new Blake3Digest();

		try {
			int read;
			byte[] buf = new byte[8 * 1024];
			// Reads until end of stream; each chunk goes into the digest in order.
			while ((read = is.read(buf, 0, buf.length)) > 0) {
				blake3Digest.update(buf, 0, read);
			}
		} catch (IOException ex) {
			System.err.println(ex);
			return null;
		}

		final byte[] b3sum = new byte[blake3Digest.getDigestSize()];
		blake3Digest.doFinal(b3sum, 0);
		return Hex.toHexString(b3sum);
	}
}
