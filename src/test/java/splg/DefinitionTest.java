/*
 * Tests how definitions are loaded and chosen. SplgDefinition.load reads one definition from a
 * Reader or a File, either plain or gzip-compressed. Configurator.findDefinition picks a
 * definition for a release string from a folder or a zip given as the definitions directory. The
 * tests write their inputs into the temporary directory with the helpers def and gzip, and tell
 * the loaded definitions apart by descriptionDE.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: loading definitions. */
class DefinitionTest {
	/**
	 * Because this is an instance field, JUnit gives each test its own empty directory, so files
	 * written by one test never show up in the folder another test searches.
	 */
	@TempDir
	Path dir;

	/** A definition A_2024 that says which file it is in its German description. */
	static String def(String description) {
		// The description is put into the JSON text without escaping, so it must not contain
		// quotes or backslashes.
		return "{\"id\": \"splg-definition\", \"defversion\": \"A_2024\", \"description_de\": \"" + description + "\"}";
	}

	static byte[] gzip(String text) throws Exception {
		final var bytes = new ByteArrayOutputStream();
		try (var gz = new GZIPOutputStream(bytes)) {
			// Closing the GZIPOutputStream at the end of the try block writes the gzip trailer
			// before toByteArray reads the buffer; reading the buffer inside the block would give
			// an incomplete stream.
			gz.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private String found(String release) {
		// An empty Optional becomes "none", so a failed lookup is checked as a string like the
		// found descriptions.
		return Configurator.create().withDefinitionsDir(dir.toFile()).findDefinition(release)
				.map(d -> d.descriptionDE).orElse("none");
	}

	@Test
	void loadsADefinition() throws Exception {
		final var file = new File(GroupBehindCheck.DATA, "splg_A_2024_1.json");
		try (var reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			final var def = SplgDefinition.load(reader);
			assertEquals("A_2024", def.defVersion);
			assertEquals(2024, def.getYear());
			assertEquals(List.of("BP", "ISO", "GEF1", "HER1", "URO1", "NEO1"), def.getSPLGNames());
			assertEquals(List.of("Basispaket", "Gefässe", "Herz", "Neugeborene", "Urologie"), def.getSPLBLabels("de"));
			assertEquals(List.of("Paquet de base", "Vaisseaux", "Cœur", "Nouveau-nés", "Urologie"), def.getSPLBLabels("fr"));
			assertTrue(def.getSPLG("HER1").getRule("hd").hd);
		}
	}

	@Test
	void loadsPlainJsonOrGzipAndRefusesAnotherId() throws Exception {
		// load accepts a file named with an upper-case .JSON and also gzip data in a file named
		// .def.
		final var plain = Files.writeString(dir.resolve("a.JSON"), def("plain")).toFile();
		assertEquals("plain", SplgDefinition.load(plain).descriptionDE);
		final var gz = Files.write(dir.resolve("a.def"), gzip(def("gz"))).toFile();
		assertEquals("gz", SplgDefinition.load(gz).descriptionDE);
		final var e = assertThrows(RuntimeException.class,
				() -> SplgDefinition.load(new StringReader("{\"id\": \"spitalliste\"}")));
		assertEquals("Invalid splg-definition format", e.getMessage());
	}

	@Test
	void refusedReleases() {
		final var configurator = Configurator.create().withDefinitionsDir(dir.toFile());
		// Each string must make findDefinition throw IllegalStateException. The release is passed
		// as the assertion message so that a failing case names itself.
		for (final var release : new String[] {"A", "X_2024", "A_2011", "A_2024_X_Y"}) {
			assertThrows(IllegalStateException.class, () -> configurator.findDefinition(release), release);
		}
	}

	@Test
	void fromAFolderTheHighestVersionWinsAndTheKuerzelMatchesExactly() throws Exception {
		Files.writeString(dir.resolve("splg_A_2024_2.json"), def("v2"));
		Files.writeString(dir.resolve("def_A_2024_3.json"), def("v3"));
		Files.writeString(dir.resolve("splg_A_2024_9_COVID.json"), def("covid"));
		Files.writeString(dir.resolve("splg_A_2023_8.json"), def("2023"));
		// Among the A_2024 files without a suffix, def_A_2024_3 has the highest version and beats
		// splg_A_2024_2, whatever its prefix; the 2023 file never competes. The version-9 COVID
		// file is only picked when the release names COVID, and A_2024_COV finds nothing, so the
		// suffix must match exactly.
		assertEquals("v3", found("A_2024"));
		assertEquals("covid", found("A_2024_COVID"));
		assertEquals("none", found("A_2024_COV"));
	}

	@Test
	void fromAZipTheFirstMatchingEntryAndDatGunzipped() throws Exception {
		final var zip = dir.resolve("defs.zip").toFile();
		try (var out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("splg_A_2023_1.json"));
			out.write(def("2023").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("splg_A_2024_1.dat"));
			out.write(gzip(def("dat")));
			out.putNextEntry(new ZipEntry("splg_A_2024_2.json"));
			out.write(def("json").getBytes(StandardCharsets.UTF_8));
		}
		final var configurator = Configurator.create().withDefinitionsDir(zip);
		// The .dat entry comes before the higher-versioned .json entry and is still the one
		// returned, so in a zip the first match wins over the highest version, and the .dat
		// content is read as gzip.
		assertEquals("dat", configurator.findDefinition("A_2024").get().descriptionDE);
		// A release with no matching entry gives an empty Optional, not the exception thrown for
		// the malformed releases above.
		assertTrue(configurator.findDefinition("A_2025").isEmpty());
	}
}
