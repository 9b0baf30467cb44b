/*
 * Reads a TOML update manifest and picks the setup file for this machine. Rules are tried in file
 * order against lowercased system properties and the built-in timestamp. The first rule whose
 * conditions all pass has its item's fields copied into SetupVersion's static fields. A read
 * failure or a missing table only logs and leaves those fields unchanged.
 */
package md.ghesar;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.toml.TomlFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import md.gov.stisc.SetupVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Star {

	private final static Logger logger = LoggerFactory.getLogger(Star.class);

	private Star() {
	}

	public static void parseServerVersion(InputStream is) {
		ObjectMapper oMapper = new ObjectMapper(new TomlFactory());
		// Manifest keys beyond the record components are ignored instead of failing the parse.
		oMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		Config config = null;

		try {
			config = oMapper.readValue(is, Config.class);
		} catch (IOException ex) {
			logger.error("", ex);
		}
		if (config == null || config.rule() == null || config.item() == null) {
			logger.error("empty toml");
			return;
		}

		// Only the property text is lowercased, not the condition regexes: os.name "Windows 11"
		// becomes "windows 11", which "windows.*" matches but "Windows.*" does not.
		String java_version = System.getProperty("java.version");
		String os_arch = System.getProperty("os.arch");
		String os_name = System.getProperty("os.name");
		String os_version = System.getProperty("os.version");

		if (java_version == null) {
			java_version = "";
		} else {
			java_version = java_version.toLowerCase();
		}
		if (os_arch == null) {
			os_arch = "";
		} else {
			os_arch = os_arch.toLowerCase();
		}
		if (os_name == null) {
			os_name = "";
		} else {
			os_name = os_name.toLowerCase();
		}
		if (os_version == null) {
			os_version = "";
		} else {
			os_version = os_version.toLowerCase();
		}

		for (Rule rule : config.rule()) {
			// ok ends true only if no condition failed; later conditions still run after a
			// failure.
			boolean ok = true;
			// A rule without a conditions list matches at once.
			for (Condition cond : (rule.conditions() == null) ? List.<Condition>of() : rule.conditions()) {
				switch (cond.field()) {
				case "java_version" -> {
					if (isNotOk(java_version, cond.value())) {
						ok = false;
					}
				}
				case "os_arch" -> {
					if (isNotOk(os_arch, cond.value())) {
						ok = false;
					}
				}
				case "os_name" -> {
					if (isNotOk(os_name, cond.value())) {
						ok = false;
					}
				}
				case "os_version" -> {
					if (isNotOk(os_version, cond.value())) {
						ok = false;
					}
				}
				// This condition is numeric equality with localTimeStamp, not a regex.
				case "timestamp" -> {
					if (SetupVersion.localTimeStamp != Long.parseLong(cond.value())) {
						ok = false;
					}
				}
				// Unknown field names are skipped, neither passing nor failing the rule.
				default -> {
					continue;
				}
				}
			}
			if (ok) {
				if (rule.item() != null) {
					logger.info("rule={}", rule.item());
					Item item = config.item().get(rule.item());
					if (item != null) {
						SetupVersion.timestamp = item.timestamp();
						SetupVersion.fileSize = item.size();
						SetupVersion.fileName = item.filename();
						SetupVersion.b3sum = item.b3sum();
						SetupVersion.version = item.version();
					} else {
						logger.info("no item match");
					}
				}
				// Returns on the first matching rule even when it names no item or an unknown one,
				// so later rules are never tried.
				return;
			}
		}
		logger.info("no rule match");
	}

	/**
	 * Full-string regex match; an invalid pattern is logged and counts as a failed condition.
	 */
	private static boolean isNotOk(String txt, String cond) {
		try {
			return !txt.matches(cond);
		} catch (Exception ex) {
			logger.error("", ex);
		}
		return true;
	}

}
