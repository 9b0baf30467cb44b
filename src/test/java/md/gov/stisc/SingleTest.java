/*
 * Checks that Single.init sets isLinux from os.name, leaves isWindows false here, and takes the
 * temp folder and the data folder (with Server appended) from the two folder system properties.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;

class SingleTest {

	@Test
	void platformAndFoldersFromTheSystemProperties() {
		Single.init();
		assertEquals(System.getProperty("os.name").startsWith("Linux"), Single.isLinux);
		assertFalse(Single.isWindows);
		assertEquals(System.getProperty("MoldSign.TempDir"), Single.appTempDir);
		assertEquals(System.getProperty("MoldSign.DataDir") + File.separator + "Server", Single.appDataDirectory);
	}
}
