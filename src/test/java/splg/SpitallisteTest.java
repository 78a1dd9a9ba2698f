/*
 * Tests loading hospital lists in two formats, JSON and a semicolon-separated text format, and the
 * lookups on a loaded Spitalliste. getStatus tells whether a local or a reference list covers a
 * hospital. hasLA tells whether the hospital has an assignment for an SPLG, falling back from plz
 * and location together, to the first location, to the hospital alone.
 * Configurator.findSpitallisten is tested for choosing files in folders and zips by release, and
 * for lists registered in code.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: hospital lists and their assignments (LA). */
class SpitallisteTest {
	@TempDir
	Path dir;

	/** A list for 2024 that grants HER1 to the hospital at location 8000. */
	static String sl(String burnr) {
		// burnr is put into the JSON text without escaping. Each call makes a one-entry list, so a
		// found list can be recognised by its hospital number.
		return "{\"id\": \"spitalliste\", \"year\": 2024, \"lists\": [{\"burnr\": \"" + burnr
				+ "\", \"plz\": \"8000\", \"splgs\": [{\"splg\": \"HER1\"}]}]}";
	}

	private static Set<String> spitaeler(Spitalliste sl) {
		// Copying into a set lets tests compare the found hospitals without depending on the order
		// the files were read.
		return new HashSet<>(sl.spitaeler);
	}

	@Test
	void loadsAListAndLooksUpAssignments() throws Exception {
		// In this data file, H1 at 8000 has a local list in ZH that grants HER1 but not GEF1.
		final var sl = Spitalliste.load(new File(GroupBehindCheck.DATA, "sl_A_2024_1_X.json"), Bereich.Akutsomatik, 2024);
		assertEquals("2024.1", sl.listversion);
		assertEquals(ListState.LOCAL_LIST_EXISTS, sl.getStatus("H1", "8000", "ZH"));
		assertTrue(sl.hasLA("H1", "8000", "", "ZH", "HER1"));
		assertFalse(sl.hasLA("H1", "8000", "", "ZH", "GEF1"));
		// get takes a key built from values joined by underscores, here H1, 8000, an empty field,
		// ZH and 0. The assignments come back in list order.
		assertEquals(List.of("HER1", "URO1", "NEO1", "BPN"), sl.get("H1_8000__ZH_0").stream().map(la -> la.splg).toList());
	}

	@Test
	void loadsTheSemicolonFormat() throws Exception {
		// Each line is burnr, a location range 8001-8002, 0, the canton, then SPLGs;
		// HER1-0301-0630 limits HER1 to the days from 1 March to 30 June. The year 2024 and
		// version 2024.2 come from the file name, not from the 2020 passed in.
		final var file = Files.writeString(dir.resolve("SpitallisteZH_2024.2.dat"),
				"H2;8001-8002;0;ZH;HER1-0301-0630;URO1\n", StandardCharsets.ISO_8859_1).toFile();
		final var sl = Spitalliste.load(file, Bereich.Akutsomatik, 2020);
		assertEquals(2024, sl.year);
		assertEquals("2024.2", sl.listversion);
		assertEquals(List.of("H2_8001-8002"), sl.standorte);
		final var day = new SimpleDateFormat("yyyyMMdd");
		// The dates pair up to check both bounds. 29 Feb and 1 July lie outside and give false,
		// while 1 March and 30 June give true, so both ends of the range count.
		final var expected = new String[] {"20240229", "false", "20240301", "true", "20240630", "true", "20240701", "false"};
		for (int i = 0; i < expected.length; i += 2) {
			assertEquals(Boolean.parseBoolean(expected[i + 1]),
					sl.hasLA("H2", "8001", "8002", "ZH", "HER1", day.parse(expected[i])), expected[i]);
		}
		// URO1 has no date range, so it holds on any day of the year.
		assertTrue(sl.hasLA("H2", "8001", "8002", "ZH", "URO1", day.parse("20241231")));
		// an entry without location keeps its list beside entries with one, in either order
		final var both = Spitalliste.load(Files.writeString(dir.resolve("SpitallisteZH_2024.3.dat"),
				"H4;;0;ZH;URO1\nH4;8000;0;ZH;HER1\nH5;8000;0;ZH;HER1\nH5;;0;ZH;URO1\n", StandardCharsets.ISO_8859_1).toFile(),
				Bereich.Akutsomatik, 2024);
		// H4 lists its entry without a plz first and H5 lists it last. In both cases the unknown
		// plz 9999 falls back to that entry and finds URO1.
		assertTrue(both.hasLA("H4", "9999", "", "ZH", "URO1"));
		assertTrue(both.hasLA("H5", "9999", "", "ZH", "URO1"));
	}

	@Test
	void findsListsInAFolder() throws Exception {
		Files.writeString(dir.resolve("sl_A_2024_1_X.json"), sl("H1"));
		Files.writeString(dir.resolve("spitalliste_A_2024_2_Y.json"), sl("H2"));
		Files.writeString(dir.resolve("Spitallisten_A_2024_3_X.json"), sl("H3"));
		Files.writeString(dir.resolve("sl_A_2023_1_X.json"), sl("H8"));
		Files.writeString(dir.resolve("sl_A_2024_1.json"), sl("H9"));
		Files.writeString(dir.resolve("splg_A_2024_1_X.json"), DefinitionTest.def("not a list"));
		final var configurator = Configurator.create().withSpitallistenDir(dir.toFile());
		// For A_2024 the 2023 list, the definition file and sl_A_2024_1.json (nothing after the
		// version) are all left out, whatever the prefix of the others. With suffix X, only the
		// two X files remain.
		assertEquals(Set.of("H1", "H2", "H3"), spitaeler(configurator.findSpitallisten("A_2024")));
		assertEquals(Set.of("H1", "H3"), spitaeler(configurator.findSpitallisten("A_2024_X")));
	}

	@Test
	void findsListsInZips() throws Exception {
		final var broken = dir.resolve("broken.zip").toFile();
		try (var out = new ZipOutputStream(new FileOutputStream(broken))) {
			out.putNextEntry(new ZipEntry("sl_A_2024_1_Z.json"));
			out.write("not json".getBytes(StandardCharsets.UTF_8));
		}
		final var zip = dir.resolve("sl.zip").toFile();
		try (var out = new ZipOutputStream(new FileOutputStream(zip))) {
			final var names = new String[] {"readme.txt", "sl_A_2024_1_X.json", "sl_A_2024_2_X.json", "sl_A_2024_1_Y.json"};
			for (int i = 0; i < names.length; i++) {
				out.putNextEntry(new ZipEntry(names[i]));
				out.write(sl("H" + i).getBytes(StandardCharsets.UTF_8));
			}
		}
		// The broken zip is registered first and holds text that is not JSON; findSpitallisten
		// passes over it instead of failing.
		final var configurator = Configurator.create().withSpitallistenDir(broken).withSpitallistenDir(zip);
		// with a kuerzel, the first matching entry of a zip
		final var sl = configurator.findSpitallisten("A_2024_X");
		// Entry i holds hospital H+i, and readme.txt is index 0. With X, only sl_A_2024_1_X.json
		// is taken, although sl_A_2024_2_X.json also matches; without a suffix, entries 1 to 3 all
		// count.
		assertEquals(List.of("H1"), sl.spitaeler);
		assertEquals(List.of("sl_A_2024_1_X.json"), sl.filenames);
		// without one, every matching entry; the broken zip before it is passed over
		assertEquals(List.of("H1", "H2", "H3"), configurator.findSpitallisten("A_2024").spitaeler);
	}

	@Test
	void listsRegisteredInCode() {
		// H2 is registered with true and no canton, and H4 with false and canton ZH. The status
		// checks below show that the first gives a reference list for ZH and the second a local
		// list.
		final var sl = Configurator.create()
				.withSpitalliste(Bereich.Akutsomatik, 2024, "H2", "8001", "", true, "", "HER1")
				.withSpitalliste(Bereich.Akutsomatik, 2024, "H4", "8004", "ZH", false, "X", "BPE")
				.findSpitallisten("A_2024");
		assertEquals(ListState.REFERENCE_LIST_EXISTS, sl.getStatus("H2", "8001", "ZH"));
		assertTrue(sl.hasLA("H2", "8001", "", "ZH", "HER1"));
		// H2 was registered only with HER1, yet BPN is granted. H4, registered with BPE, is not
		// granted BPN.
		assertTrue(sl.hasLA("H2", "8001", "", "ZH", "BPN"));
		assertEquals(ListState.LOCAL_LIST_EXISTS, sl.getStatus("H4", "8004", "ZH"));
		assertFalse(sl.hasLA("H4", "8004", "", "ZH", "BPN"));
	}

	@Test
	void statusAndFallbacks() throws Exception {
		// H1 has one entry at location 8001 and one without a location. H2 has only a located
		// entry. H3 appears twice, in ZH and in BE. H4 and H5 each have an entry with only burnr
		// next to one with a plz, in opposite order.
		final var sl = Spitalliste.load(new StringReader("{\"id\": \"spitalliste\", \"year\": 2024, \"lists\": ["
				+ "{\"burnr\": \"H1\", \"plz\": \"8000\", \"location\": \"8001\", \"splgs\": [{\"splg\": \"HER1\"}]},"
				+ "{\"burnr\": \"H1\", \"plz\": \"8000\", \"splgs\": [{\"splg\": \"URO1\"}]},"
				+ "{\"burnr\": \"H2\", \"plz\": \"8000\", \"location\": \"8001\", \"splgs\": [{\"splg\": \"HER1\"}]},"
				+ "{\"burnr\": \"H3\", \"plz\": \"8000\", \"canton\": \"ZH\", \"reference\": false, \"splgs\": []},"
				+ "{\"burnr\": \"H3\", \"plz\": \"8000\", \"canton\": \"BE\", \"splgs\": []},"
				+ "{\"burnr\": \"H4\", \"splgs\": [{\"splg\": \"URO1\"}]},"
				+ "{\"burnr\": \"H4\", \"plz\": \"8000\", \"splgs\": [{\"splg\": \"HER1\"}]},"
				+ "{\"burnr\": \"H5\", \"plz\": \"8000\", \"splgs\": [{\"splg\": \"HER1\"}]},"
				+ "{\"burnr\": \"H5\", \"splgs\": [{\"splg\": \"URO1\"}]}]}"),
				Bereich.Akutsomatik, 2024, "list.json");
		// local before reference
		assertEquals(ListState.LOCAL_LIST_EXISTS, sl.getStatus("H3", "8000", "ZH"));
		// H3's ZH entry says reference false and its BE entry has no reference field. BE reports a
		// reference list, so an entry without the field counts as a reference list.
		assertEquals(ListState.REFERENCE_LIST_EXISTS, sl.getStatus("H3", "8000", "BE"));
		assertEquals(ListState.NO_LIST_EXISTS, sl.getStatus("H9", "8000", "ZH"));
		// both locations, then the first location, then the hospital
		assertTrue(sl.hasLA("H1", "8000", "8001", "ZH", "HER1"));
		// With plz 8000 and location 8001, H1 matches only its located entry, which has HER1 and
		// not URO1. With location 7777 the lookup falls back to the entry without a location,
		// which has URO1.
		assertFalse(sl.hasLA("H1", "8000", "8001", "ZH", "URO1"));
		assertTrue(sl.hasLA("H1", "8000", "7777", "ZH", "URO1"));
		// H2 has only a located entry, yet plz 9999 with no location still finds HER1 at hospital
		// level.
		assertTrue(sl.hasLA("H2", "9999", "", "ZH", "HER1"));
		// H1's hospital-level key is shared by two locations and grants nothing
		assertFalse(sl.hasLA("H1", "9999", "", "ZH", "HER1"));
		// an entry without location keeps its list beside entries with one, in either order
		assertTrue(sl.hasLA("H4", "9999", "", "ZH", "URO1"));
		assertTrue(sl.hasLA("H5", "9999", "", "ZH", "URO1"));
		// BP* and NLG are covered by BPN
		assertTrue(sl.hasLA("H1", "8000", "8001", "ZH", "BPX"));
		// H1's located entry lists only HER1, so these pass even though neither BPX nor NLG is
		// listed.
		assertTrue(sl.hasLA("H1", "8000", "8001", "ZH", "NLG"));
	}
}
