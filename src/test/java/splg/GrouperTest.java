package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The grouping of job 6. It lies behind the licence check, so the tests begin behind it (see
 * GroupBehindCheck); only the first test runs group() itself, which refuses the case.
 */
class GrouperTest {
	private GroupBehindCheck g;

	@BeforeEach
	void setUp() throws Exception {
		g = new GroupBehindCheck("A_2024");
	}

	/** A case at hospital H1 (ZH, age 50); codes that start with a digit are CHOP, others ICD. */
	static Falldaten fall(String... codes) {
		final var f = new Falldaten();
		f.burnr = "H1";
		f.plz = "8000";
		f.wohnkanton = "ZH";
		f.agey = "50";
		for (final var code : codes) {
			if (Character.isDigit(code.charAt(0))) {
				final var b = new FalldatenBehandlung();
				b.code = code;
				f.behandlungen.add(b);
			} else {
				final var d = new FalldatenDiagnose();
				d.code = code;
				f.diagnosen.add(d);
			}
		}
		return f;
	}

	/** Gives the first procedure operateure written "gln:zulassung". */
	static Falldaten ops(Falldaten f, String... ops) {
		f.behandlungen.get(0).operateure = new ArrayList<>();
		for (final var op : ops) {
			final var o = new FalldatenOperateur();
			o.gln = op.split(":")[0];
			o.zulassung = op.split(":")[1];
			f.behandlungen.get(0).operateure.add(o);
		}
		return f;
	}

	private Result group(Falldaten f) throws Exception {
		return g.group(f);
	}

	private String splg(String... codes) throws Exception {
		return group(fall(codes)).splg;
	}

	private static String points(Result r) {
		final var s = new StringBuilder();
		for (final var p : r.points) {
			s.append(p.gln).append('/').append(p.lg).append('/').append(p.points).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	void groupsACase() throws Exception {
		final var r = group(ops(fall("I35.0", "35.11"), "7601000000001:1"));
		assertEquals("HER1", r.splg);
		assertEquals(List.of("HER1"), r.lgs);
		assertEquals(List.of(), r.quer);
		assertEquals(List.of("HER1"), r.mfzs);
		assertEquals(List.of("HER1"), r.mfzo);
		assertEquals("7601000000001/HER1/1.0", points(r));
		assertEquals(0, r.lactrl);
		assertEquals("A_2024", r.defversion);
	}

	@Test
	void groupIsRefusedWithoutAValidLicence() {
		final var e = assertThrows(IllegalStateException.class, () -> g.grouper.group(fall("I35.0", "35.11")));
		assertTrue(e.getMessage().startsWith("License not valid"));
	}

	@Test
	void hdRuleNeedsTheIcdAsFirstDiagnosis() throws Exception {
		assertEquals("HER1", splg("I35.0"));
		assertEquals("BP", splg("Z00", "I35.0"));
	}

	@Test
	void groupsOfARule() throws Exception {
		// stop: a code of the stop group keeps the rule from triggering
		assertEquals("URO1", splg("60.5"));
		assertEquals("BP", splg("60.5", "60.21"));
		// stop-if-hd: only the first diagnosis stops it
		assertEquals("BP", splg("C61", "60.3"));
		assertEquals("URO1", splg("Z00", "C61", "60.3"));
		// must group
		assertEquals("BP", splg("60.6"));
		assertEquals("URO1", splg("60.6", "60.4"));
		// min_groups_required 2
		assertEquals("BP", splg("60.8"));
		assertEquals("URO1", splg("N40", "60.8"));
		// bilateral: laterality 1 and 2 together make both sides
		final var f = fall("60.7", "60.7");
		f.behandlungen.get(0).seitigkeit = "1";
		assertEquals("BP", group(f).splg);
		f.behandlungen.get(1).seitigkeit = "2";
		assertEquals("URO1", group(f).splg);
	}

	@Test
	void adRangesAndAgeLimits() throws Exception {
		// NEO1: SSW.0.37 for newborns (age 0 and up to 28 days)
		final var f = fall("Z38");
		f.agey = "0";
		f.aged = "28";
		f.ssw = "36";
		assertEquals("NEO1", group(f).splg);
		f.ssw = "37";
		assertEquals("BP", group(f).splg);
		f.ssw = "365";
		assertEquals("NEO1", group(f).splg);
		f.aged = "29";
		assertEquals("BP", group(f).splg);
		// URO1 is for 18 and older
		final var uro = fall("60.5");
		uro.agey = "17";
		assertEquals("BP", group(uro).splg);
	}

	@Test
	void missingOrBadAgesWarn() throws Exception {
		final var f = fall("Z38");
		for (final var agey : new String[] {"", "x"}) {
			f.agey = agey;
			assertTrue(group(f).errorcode.contains(new ErrorCode("w", 11)), agey);
		}
		f.agey = "0";
		f.aged = "";
		assertTrue(group(f).errorcode.contains(new ErrorCode("w", 12)));
	}

	@Test
	void mfzoPoints() throws Exception {
		assertEquals("A/HER1/0.5 B/HER1/0.5", points(group(ops(fall("35.11"), "A:1", "B:1"))));
		assertEquals("A/HER1/0.0", points(group(ops(fall("35.11"), "A:0"))));
		assertEquals("A/HER1/1.0", points(group(ops(fall("35.11"), "A:1", "A:1"))));
		final var bilateral = ops(fall("35.11"), "A:1");
		bilateral.behandlungen.get(0).seitigkeit = "0";
		assertEquals("A/HER1/2.0", points(group(bilateral)));
	}

	@Test
	void leistungscontrolling() throws Exception {
		final var noList = fall("38.44");
		noList.burnr = "H9";
		assertEquals(99, group(noList).lactrl);
		// GEF1 has no LA at H1
		var r = group(fall("38.44"));
		assertEquals(30, r.lactrl);
		assertEquals(Set.of("38.44"), r.lactrlcodes);
		// 39.71 is GEF1 and HER1, and H1 has HER1
		r = group(fall("39.71"));
		assertEquals(10, r.lactrl);
		assertEquals(Set.of("39.71"), r.lactrlcodes);
		final var ambExt = fall("38.44");
		ambExt.behandlungen.get(0).ambExt = "3";
		assertEquals(11, group(ambExt).lactrl);
		// ISO is a quer SPLG without LA
		r = group(fall("38.44", "99.84"));
		assertEquals(List.of("ISO"), r.quer);
		assertEquals(31, r.lactrl);
		assertEquals(Set.of("99.84"), r.lactrlcodes);
	}

	@Test
	void kantonOverride() throws Exception {
		// H1's list is local to ZH
		final var f = fall("35.11");
		f.wohnkanton = "BE";
		assertEquals(99, group(f).lactrl);
		g.grouper.setKantonOverride("ZH");
		assertEquals(0, group(f).lactrl);
	}

	@Test
	void aListAddedInCodeCountsOnceTheCacheIsCleared() throws Exception {
		g.grouper.addSpitalliste("A_2024", "H5", "8005", "ZH", false, "", "GEF1");
		final var f = fall("38.44");
		f.burnr = "H5";
		f.plz = "8005";
		g.release("A_2024");
		assertEquals(99, group(f).lactrl);
		g.grouper.clearCache();
		g.release("A_2024");
		assertEquals(0, group(f).lactrl);
	}

	@Test
	void codesOfAnEarlierReleaseDoNotStay() throws Exception {
		// In A_2023 35.11 is HER2, which H1 does not have
		g.release("A_2023");
		var r = group(fall("35.11"));
		assertEquals("HER2", r.splg);
		assertEquals(30, r.lactrl);
		g.release("A_2024");
		r = group(fall("35.11"));
		assertEquals("HER1", r.splg);
		assertEquals(0, r.lactrl);
	}
}
