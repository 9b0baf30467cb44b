/*
 * Tests Star.parseServerVersion, which reads a TOML manifest of items and ordered rules and copies
 * the item named by the first rule whose conditions all hold into SetupVersion's static fields.
 * Each test builds a manifest from the two fixed items plus rules made by rule, then reads
 * SetupVersion.version back; keep resets it before every test, so an unchanged value shows that
 * nothing was applied.
 */
package md.ghesar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import md.gov.stisc.SetupVersion;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StarTest {

	private static final String ITEMS = """
			[item.a]
			filename = "a.exe"
			size = 1
			b3sum = "aa"
			version = "A"
			timestamp = 1

			[item.b]
			filename = "b.exe"
			size = 2
			b3sum = "bb"
			version = "B"
			timestamp = 2
			""";

	@BeforeEach
	void keep() {
		SetupVersion.version = "kept";
	}

	/** a rule naming the item, with its conditions as field and value pairs */
	private static String rule(String item, String... fieldsAndValues) {
		StringBuilder rule = new StringBuilder("\n[[rule]]\nitem = \"" + item + "\"\nconditions = [");
		// The values are read in pairs, so an even count is needed; they go into TOML literal
		// strings, so the backslashes from Pattern.quote stay as written.
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			rule.append(i > 0 ? ", " : "").append("{ field = \"").append(fieldsAndValues[i])
					.append("\", value = '").append(fieldsAndValues[i + 1]).append("' }");
		}
		return rule.append("]\n").toString();
	}

	/** applies the manifest and returns the version that SetupVersion then holds */
	private static String apply(String... rules) {
		Star.parseServerVersion(new ByteArrayInputStream((ITEMS + String.join("", rules)).getBytes(StandardCharsets.UTF_8)));
		return SetupVersion.version;
	}

	@Test
	void firstMatchingRuleGivesItsItem() {
		// The first rule fails on os_name, so the second, naming b, wins even though a later rule
		// names a.
		assertEquals("B", apply(rule("a", "os_name", "no-such-os"), rule("b"), rule("a")));
		assertEquals("b.exe", SetupVersion.fileName);
		assertEquals(2, SetupVersion.fileSize);
		assertEquals("bb", SetupVersion.b3sum);
		assertEquals(2, SetupVersion.timestamp);
		// A rule with no conditions key at all matches.
		assertEquals("A", apply("\n[[rule]]\nitem = \"a\"\n", rule("b")));
	}

	@Test
	void everyConditionMustHold() {
		assertEquals("A", apply(rule("b", "os_name", ".*", "os_arch", "no-such-arch"), rule("a")));
	}

	@Test
	void systemPropertiesMatchLowerCasedAndWhole() {
		String[][] fields = {{"java_version", "java.version"}, {"os_arch", "os.arch"}, {"os_name", "os.name"},
				{"os_version", "os.version"}};
		for (String[] field : fields) {
			String value = System.getProperty(field[1]).toLowerCase();
			// The whole quoted value matches but the same value without its first character fails,
			// so a pattern must cover the whole value, not just part of it.
			assertEquals("B", apply(rule("b", field[0], Pattern.quote(value)), rule("a")), field[0]);
			assertEquals("A", apply(rule("b", field[0], Pattern.quote(value.substring(1))), rule("a")), field[0]);
		}
		// The upper-cased name fails, so matching is against the lower-cased property and is
		// case-sensitive.
		assertEquals("A", apply(rule("b", "os_name", Pattern.quote(System.getProperty("os.name").toUpperCase())), rule("a")));
	}

	@Test
	void unknownFieldIsSkippedAndInvalidPatternFailsItsRule() {
		// An unknown field is ignored and its rule still matches; a pattern that doesn't compile
		// fails only its own rule, and the next rule still applies.
		assertEquals("B", apply(rule("b", "colour", "red"), rule("a")));
		assertEquals("A", apply(rule("b", "os_name", "["), rule("a")));
	}

	@Test
	void timestampConditionNeedsThisBuild() {
		assertEquals("A", apply(rule("b", "timestamp", "1794395459"), rule("a", "timestamp", "1794395460")));
	}

	@Test
	void noMatchUnknownItemAndUnreadableInputKeepTheVersion() {
		assertEquals("kept", apply(rule("a", "os_name", "no-such-os")));
		assertEquals("kept", apply(rule("missing"), rule("a")));
		// Cut-off TOML, an empty stream and a rule naming an undefined item must all leave the
		// version unchanged without throwing.
		Star.parseServerVersion(new ByteArrayInputStream("[item".getBytes(StandardCharsets.UTF_8)));
		Star.parseServerVersion(new ByteArrayInputStream(new byte[0]));
		Star.parseServerVersion(new ByteArrayInputStream(rule("a").getBytes(StandardCharsets.UTF_8)));
		assertEquals("kept", SetupVersion.version);
	}
}
