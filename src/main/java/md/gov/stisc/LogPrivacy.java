package md.gov.stisc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks personal data (IDNP, names) in the lines written to stderr/stdout.
 *
 * <p><b>Limitations:</b> sanitization is pattern based, not semantic. It masks only values written as
 * attribute-equals with a recognized attribute name (e.g. {@code SURNAME=}, {@code G=}); the common name is
 * masked only in lines that also carry such an attribute. A 13-digit number with a leading 0 or 2 is masked
 * as an IDNP; one starting with another digit is not matched.
 */
public final class LogPrivacy {
	/// attribute names and OIDs whose values are personal data
	private static final String PERSONAL_NAMES = "SERIALNUMBER|2\\.5\\.4\\.5"
			+ "|TELEPHONENUMBER|2\\.5\\.4\\.20"
			+ "|GIVENNAME|G|2\\.5\\.4\\.42"
			+ "|SURNAME|SN|2\\.5\\.4\\.4"
			+ "|EMAILADDRESS|EMAIL|E|1\\.2\\.840\\.113549\\.1\\.9\\.1";
	/// an attribute value: a quoted string, or escaped characters and anything else up to the next
	/// separator ({@code , ;}, a quote, a backslash, a line end or a closing bracket)
	private static final String VALUE = "(?:\"[^\"]*\"|(?:\\\\.|[^,;\"\\\\\\r\\n\\])}])*)";

	/**
	 * The lookbehind stops matches inside longer names, so "PERSONSN=x" is untouched. Group 1
	 * keeps the name and '=', so "SN = abc" becomes "SN = ***".
	 */
	private static final Pattern PERSONAL = Pattern.compile(
			"(?i)(?<![\\w.])((?:OID\\.)?(?:" + PERSONAL_NAMES + ")\\s*=\\s*)" + VALUE);
	private static final Pattern COMMON_NAME = Pattern.compile(
			"(?i)(?<![\\w.])((?:OID\\.)?(?:CN|2\\.5\\.4\\.3)\\s*=\\s*)" + VALUE);
	/// 13 digits starting with 0 or 2; other 13-digit numbers of that shape are masked too
	private static final Pattern IDNP = Pattern.compile("\\b[02]\\d{12}\\b");

	/// a buffered line is emitted once it reaches this size, even without a newline
	private static final int MAX_LINE = 64 * 1024;

	/**
	 * The IDNP replacement uses this text raw, so it must not contain '$' or '\'.
	 */
	static final String MASK = "***";

	private static volatile boolean installed;

	private LogPrivacy() {
	}

	/**
	 * wraps stderr and stdout with masking print streams. Idempotent.
	 */
	public static synchronized void install() {
		if (installed) {
			return;
		}
		// Set before the swap so a repeated call never wraps the already wrapped streams again.
		installed = true;
		/// the charsets come from the console encoding properties, read once here
		System.setErr(filtered(System.err, charset("sun.stderr.encoding")));
		System.setOut(filtered(System.out, charset("sun.stdout.encoding")));
	}

	/**
	 * applies the personal data substitutions to one line; null or empty input is returned as is
	 */
	public static String mask(String line) {
		if (line == null || line.isEmpty()) {
			return line;
		}
		String result = line;
		Matcher personal = PERSONAL.matcher(result);
		if (personal.find()) {
			// quoteReplacement is needed because the kept name text may contain '$' or '\'.
			// Example: "SN=abc, CN=abc def" becomes "SN=***, CN=***".
			result = personal.replaceAll(match -> Matcher.quoteReplacement(match.group(1) + MASK));
			/// the common name is masked only in lines that also carry other personal attributes
			result = COMMON_NAME.matcher(result).replaceAll(match -> Matcher.quoteReplacement(match.group(1) + MASK));
		}
		// Applied to every line, with or without attributes. The word boundaries leave longer
		// digit runs, such as 14 digits, unmasked.
		return IDNP.matcher(result).replaceAll(MASK);
	}

	static PrintStream filtered(PrintStream target, Charset charset) {
		/// autoFlush print stream over the masking stream
		return new PrintStream(new MaskingOutputStream(target, charset), true, charset);
	}

	/**
	 * Charset.forName throws unchecked exceptions for illegal or unsupported names.
	 */
	private static Charset charset(String property) {
		String name = System.getProperty(property);
		try {
			if (name != null) {
				return Charset.forName(name);
			}
		} catch (RuntimeException ignored) {
			/// unknown charset name - fall through to the platform default
		}
		return Charset.defaultCharset();
	}

	/** buffers output until '\n', then masks the line and writes it through - close() emits the tail */
	static final class MaskingOutputStream extends OutputStream {
		private final OutputStream target;
		private final Charset charset;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream(256);

		MaskingOutputStream(OutputStream target, Charset charset) {
			this.target = target;
			this.charset = charset;
		}

		@Override
		public synchronized void write(int b) throws IOException {
			line.write(b);
			// A line longer than MAX_LINE is masked in separate chunks.
			if (b == '\n' || line.size() >= MAX_LINE) {
				emit();
			}
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			/// one write can carry several lines - emit per newline
			int end = off + len;
			int start = off;
			// Example: writing "a\nb" emits "a\n" and keeps "b" buffered.
			for (int i = off; i < end; i++) {
				if (b[i] == '\n') {
					// The newline stays part of the line, so it is written through after masking.
					line.write(b, start, i + 1 - start);
					start = i + 1;
					emit();
				}
			}
			if (start < end) {
				line.write(b, start, end - start);
				if (line.size() >= MAX_LINE) {
					emit();
				}
			}
		}

		@Override
		public synchronized void flush() throws IOException {
			/// flush only - the buffered tail is an incomplete line and waits for its newline or close()
			target.flush();
		}

		@Override
		public synchronized void close() throws IOException {
			/// writes out the unterminated tail; the target stays open
			emit();
			target.flush();
		}

		private void emit() throws IOException {
			if (line.size() == 0) {
				return;
			}
			// Decoded and re-encoded with the same charset; VALUE stops at CR and LF, so masking
			// never crosses a line end.
			String text = line.toString(charset);
			line.reset();
			target.write(mask(text).getBytes(charset));
		}
	}
}
