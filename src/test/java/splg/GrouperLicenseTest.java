/*
 * Tests GrouperLicense against licence files written into the temporary directory. A file whose
 * code does not match, a missing file, a short file and a garbled file must all be refused in the
 * same way, which assertRefused checks. getLicFile is tested for picking the licence file out of a
 * directory.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: reading and checking licence files. No valid licence is made here. */
class GrouperLicenseTest {
	@TempDir
	Path dir;

	/**
	 * Asks the licence in all three ways. isValid(1) and isModuleValid for Grouper_Akutsomatik
	 * must answer false, and check must throw IllegalStateException with a message starting
	 * "License not valid". A real definition is loaded because check needs one.
	 */
	private static void assertRefused(GrouperLicense lic) throws Exception {
		final var def = SplgDefinition.load(new File(GroupBehindCheck.DATA, "splg_A_2024_1.json"));
		assertFalse(lic.isValid(1));
		assertFalse(lic.isModuleValid(GrouperLicenseModule.Grouper_Akutsomatik));
		final var e = assertThrows(IllegalStateException.class, () -> lic.check(1, Bereich.Akutsomatik, def));
		assertTrue(e.getMessage().startsWith("License not valid"), e.getMessage());
	}

	private GrouperLicense read(String text) throws Exception {
		return new GrouperLicense(Files.writeString(dir.resolve("license.txt"), text).toFile());
	}

	@Test
	void aLicenceWhoseCodeDoesNotMatchIsRefused() throws Exception {
		final var text = "Test AG\r\n14 Interne_Lizenz\r\n2026-01-01 00:00:00\r\n0000-0000-0000-0000-0000\r\n"
				+ "Modules:\r\nGrouper_Akutsomatik\r\n";
		final var lic = read(text);
		assertRefused(lic);
		// When the file is well formed, toString gives back the whole text read, including its
		// CRLF line ends.
		assertEquals(text, lic.toString());
	}

	@Test
	void missingShortAndGarbledLicencesAreRefused() throws Exception {
		assertRefused(new GrouperLicense(dir.resolve("missing.txt").toFile()));
		assertRefused(read("Test AG\n14 Interne_Lizenz\n2026-01-01 00:00:00\n"));
		final var garbled = read("Test AG\nvierzehn Interne_Lizenz\n2026-01-01 00:00:00\n0000-0000\n");
		assertRefused(garbled);
		// Unlike the well-formed file above, the garbled file leaves toString empty.
		assertEquals("", garbled.toString());
	}

	@Test
	void getLicFile() throws Exception {
		// An empty directory gives null. With two .txt files present, only License_2024.txt is
		// returned, and passing that file instead of a directory gives null again.
		assertNull(GrouperLicense.getLicFile(dir.toFile()));
		final var file = Files.writeString(dir.resolve("License_2024.txt"), "x").toFile();
		Files.writeString(dir.resolve("other.txt"), "x");
		assertEquals(file, GrouperLicense.getLicFile(dir.toFile()));
		assertNull(GrouperLicense.getLicFile(file));
	}
}
