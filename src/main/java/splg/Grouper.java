/*
 * Assigns one hospital case to service groups using a loaded definition and a hospital list, then
 * derives follow-on values from the same matches. setRelease or setConfig must run first. It
 * selects the definition and list, caching both per release string, and flattens every code into
 * the codes and adcodes lookups. group() then fixes the canton and runs a chain of steps that all
 * write into one Result: main and side groups, MFZS, MFZO operator points, and the LC trigger.
 * Each step matches the case's codes against the lookups, keeps the rules whose conditions hold,
 * and picks groups by priority. The instance keeps per-call state (kanton) and a shared
 * SimpleDateFormat between these steps.
 */
package splg;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Grouper {
	private GrouperLicense lic;
	private Configurator configurator;
	private Bereich bereich;
	/**
	 * Set as a side effect of parsing a release in setRelease or addSpitalliste; it is only passed
	 * on to the configurator.
	 */
	private int year;
	/**
	 * The definition all grouping steps read; null until setRelease or setConfig has run.
	 */
	private SplgDefinition def;
	private Spitalliste las;
	/**
	 * An empty string means "use the case's wohnkanton". It must not be null, since getKanton
	 * calls isEmpty on it.
	 */
	private String kantonOverride;
	/**
	 * Written at the start of every group() call and read by hasLA, isBPE and the LC checks during
	 * that call.
	 */
	private String kanton; // aktuell zu verwendender Kanton
	/**
	 * Keyed by the full release string, so "A_2020" and "A_2020_x" are cached separately; both
	 * caches are emptied only by clearCache.
	 */
	private Map<String, SplgDefinition> defCache = new HashMap<>();
	private Map<String, Spitalliste> slCache = new HashMap<>();
	/**
	 * Key is the catalog type's string form, "_" and the code name; the value lists every
	 * definition code with that key, because one code can sit in several groups and rules.
	 */
	private Map<String, List<Code>> codes = new TreeMap<>();
	/**
	 * AD codes by bare name; when several groups define the same AD name, the last one visited by
	 * initCodesMap wins.
	 */
	private Map<String, Code> adcodes = new TreeMap<>();
	/**
	 * Parses discharge dates of the form yyyyMMdd in parseDate; one instance is shared by all
	 * calls.
	 */
	private DateFormat datefmt = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Reads the license from the given file and pairs it with a configurator from
	 * Configurator.create().
	 */
	public static Grouper create(final File lic) throws IOException {
		return new Grouper(lic);
	}

	static Grouper create(final GrouperLicense lic, final Configurator configurator) throws IOException {
		return new Grouper(lic, configurator);
	}

	/**
	 * Only the caches are emptied; the def and las currently selected stay active until the next
	 * setRelease reloads them.
	 */
	public void clearCache() {
		defCache.clear();
		slCache.clear();
	}

	public void setDefdir(final File dir) {
		configurator.withDefinitionsDir(dir);
	}

	public void setSldir(final File dir) {
		configurator.withSpitallistenDir(dir);
	}

	public void setDeffile(final File filename) {
		configurator.withDefinitionsDir(filename);
	}

	public void setSlfile(final File filename) {
		configurator.withSpitallistenDir(filename);
	}

	/**
	 * The release must look like "<A|P|R>_<year>[_...]", e.g. "R_2022" gives Rehabilitation and
	 * 2022. Like setRelease it overwrites bereich and year on this instance before registering the
	 * list. A release without "_" makes rp[1] throw ArrayIndexOutOfBoundsException, which is not
	 * turned into IllegalStateException.
	 */
	public void addSpitalliste(final String release, final String spital, final String standort,
														 final String kanton, final boolean akut, final String kuerzel, final String... las) {
		final var rp = release.split("_");

		if (rp[0].equals("A")) {
			bereich = Bereich.Akutsomatik;
		} else if (rp[0].equals("P")) {
			bereich = Bereich.Psychiatrie;
		} else if (rp[0].equals("R")) {
			bereich = Bereich.Rehabilitation;
		} else {
			throw new IllegalStateException("Invalid release " + release);
		}

		try {
			year = Integer.parseInt(rp[1]);
		} catch (final NumberFormatException e) {
			throw new IllegalStateException("Invalid release " + release);
		}

		configurator.withSpitalliste(bereich, year, spital, standort, kanton, akut, kuerzel, las);
	}

	/**
	 * A non-empty value replaces the case's wohnkanton in every later group() call; passing ""
	 * restores the per-case canton.
	 */
	public void setKantonOverride(final String kantonOverride) {
		this.kantonOverride = kantonOverride;
	}

	/**
	 * Parses the release as "<letter>_<year>[_<version>]". For example, "P_2021_b" gives
	 * Psychiatrie, year 2021 and version "b", while "P_2021" gives version "". It then takes def
	 * and las from the caches or loads them, rebuilds the code lookups and checks the license for
	 * the new bereich and definition.
	 */
	public void setRelease(final String release) throws IOException {
		final var rp = release.split("_");
		if (rp[0].equals("A")) {
			bereich = Bereich.Akutsomatik;
		} else if (rp[0].equals("P")) {
			bereich = Bereich.Psychiatrie;
		} else if (rp[0].equals("R")) {
			bereich = Bereich.Rehabilitation;
		} else {
			throw new IllegalStateException("Invalid release " + release);
		}

		try {
			year = Integer.parseInt(rp[1]);
		} catch (final NumberFormatException e) {
			throw new IllegalStateException("Invalid release " + release);
		}

		String version = "";
		if (rp.length > 2) {
			version = rp[2];
		}

		// The cache key is the whole release string, not bereich/year/version, so differently
		// written releases that name the same definition load it twice.
		if (defCache.containsKey(release)) {
			def = defCache.get(release);
		} else {
			try {
				// An empty lookup surfaces as NoSuchElementException from get(), which is rethrown
				// as IllegalStateException naming the release.
				def = configurator.findDefinition(bereich, year, version).get();
				defCache.put(release, def);
			} catch (final NoSuchElementException e) {
				throw new IllegalStateException("Invalid release " + release + ", no def found");
			}
		}

		if (slCache.containsKey(release)) {
			las = slCache.get(release);
		} else {
			try {
				las = configurator.findSpitallisten(bereich, year, version);
				slCache.put(release, las);
			} catch (final NoSuchElementException e) {
				throw new IllegalStateException("Invalid release " + release + ", cannot load sl");
			}
		}

		// initCodesMap must follow the switch of def, otherwise the lookups would still describe
		// the previous definition.
		initCodesMap();
		lic.check(Version.getMajor(), bereich, def);
	}

	/**
	 * Skips the configurator and both caches and leaves year untouched; the code lookups are
	 * rebuilt from the given definition.
	 */
	public void setConfig(final Bereich bereich, final SplgDefinition def, final Spitalliste las) {
		this.bereich = bereich;
		this.def = def;
		this.las = las;
		initCodesMap();
		lic.check(Version.getMajor(), bereich, def);
	}

	/*********************************************************************************************************************/
//---------------------------------------------------------------------------------------------------------------------
//--- Internal Methods
//---------------------------------------------------------------------------------------------------------------------
	/*********************************************************************************************************************/

	private Grouper(final File lic) throws IOException {
		// Delegates to the main constructor with a license read from the file and a default
		// configurator.
		this(new GrouperLicense(lic), Configurator.create());
	}

	private Grouper(final GrouperLicense lic, final Configurator configurator) {
		this.lic = lic;
		this.configurator = configurator;
		// Starts empty so getKanton falls back to the case's wohnkanton until setKantonOverride is
		// called.
		kantonOverride = "";
	}

	/**
	 * Walks SPLG, then rule, then group, then code, filling codes and the AD lookup anew.
	 */
	private void initCodesMap() {
		// Both lookups are rebuilt from scratch, so codes from a previously selected definition
		// cannot leak into the new one.
		codes.clear();
		adcodes.clear();
		for (final var splg : def.getAllSPLGs()) {
			for (final var rule : splg.rules.values()) {
				for (final var group : rule.groups.values()) {
					for (final var code : group.codes.values()) {
						// For example, a CHOP code "12.34" is filed under "CHOP_12.34";
						// processCode and getSPLGsForCode build the same key to find it.
						final var key = code.catalogType + "_" + code.name;
						if (!codes.containsKey(key)) {
							codes.put(key, new ArrayList<>());
						}
						codes.get(key).add(code);

						if (code.catalogType == CatalogType.AD) {
							adcodes.put(code.name, code);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the whole grouping for one case and returns a new Result. Later steps read what earlier
	 * ones wrote: calculateLC relies on result.splg and result.quer from calculateLGs.
	 */
	public Result group(final Falldaten fall) {
		// Must come first, because hasLA, isBPE and calculateLC read the kanton field instead of
		// taking it as a parameter.
		kanton = getKanton(fall);

		lic.check(Version.getMajor(), bereich, def);

		final var ls = las.getStatus(fall.burnr, fall.plz, kanton).getCode();

		final var result = new Result(fall.fallid, ls);
		result.zusatz = fall.zusatz;
		result.defversion = def.defVersion;
		result.spitallisten.addAll(las.filenames);

		// Only the first diagnosis and the first treatment are inspected. A case whose first
		// entries have empty codes is rejected with error 1001, LC 99 and group BP, even if later
		// entries hold codes.
		if ((fall.diagnosen.isEmpty() || fall.diagnosen.get(0).code.isEmpty())
				&& (fall.behandlungen.isEmpty() || fall.behandlungen.get(0).code.isEmpty())) {
			result.errorcode.add(new ErrorCode("e", 1001));
			result.lactrl = 99;
			result.splg = "BP";
			return result;
		}

		// Both parsers add warnings to the result; missing values become age 50 years and 0 days,
		// which then drive the age checks of every later step.
		final var ageY = parseAgeY(fall, result);
		final var ageD = parseAgeD(fall, result);

		calculateLGs(fall, ageY, ageD, result);
		calculateMFZS(fall, ageY, ageD, result);
		calculateMFZO(fall, ageY, ageD, result);
		calculateLC(fall, ageY, ageD, result);

		return result;
	}

	/**
	 * The filter skips codes flagged lc, so those codes never help select the main group. The main
	 * group is the triggered group with the lowest priority number, shown as BP when it is a
	 * cross-sectional (quer) or avs group. The other triggered groups are then split into
	 * result.lgs and result.quer.
	 */
	private void calculateLGs(final Falldaten fall, final int ageY, final int ageD, final Result result) {
		final var collected = collectCodesGroupsRules(fall, result, code -> code.lc);
		// An empty match only adds warning 32; processing continues and ends in BP below.
		if (collected.isEmpty()) {
			result.errorcode.add(new ErrorCode("w", 32));
		}
		final var triggered = getTriggeredRules(collected, ageY, ageD);
		final var lgs = new ArrayList<>(getLGs(triggered));

		if (lgs.isEmpty()) {
			result.splg = "BP";
		} else {
			// getLGs orders by ascending priority number, so index 0 is the group with the
			// smallest priority value.
			final var splg = def.getSPLG(lgs.get(0));
			if (splg.quer || splg.avs) {
				result.splg = "BP";
			} else {
				result.splg = splg.display;
			}
		}

		// A group is listed only if it is neither quer nor avs and its excludes list does not
		// contain the chosen main group's display name.
		for (final var lg : lgs) {
			final var splg = def.getSPLG(lg);
			if (splg == null) continue;
			if (splg.quer || splg.avs) continue;
			if (splg.excludes.contains(result.splg)) continue;
			if (result.lgs.contains(lg)) continue;
			result.lgs.add(splg.display);
		}
		// Guarantees result.lgs is never empty: when nothing qualifies it holds just "BP".
		if (result.lgs.isEmpty()) {
			result.lgs.add("BP");
		}

		// Cross-sectional groups are collected separately; calculateLC later checks each of them
		// for a missing assignment (trigger 31).
		for (final var lg : lgs) {
			final var splg = def.getSPLG(lg);
			if (splg == null) continue;
			if (!splg.quer) continue;
			if (splg.excludes.contains(result.splg)) continue;
			if (result.quer.contains(lg)) continue;
			result.quer.add(splg.display);
		}

	}

	/**
	 * The filter skips every code not flagged mfzs, so only MFZS-relevant codes are matched. A
	 * triggered, non-quer group with mfz_spital above 0 is recorded by name.
	 */
	private void calculateMFZS(final Falldaten fall, final int ageY, final int ageD, final Result result) {
		final var collected = collectCodesGroupsRules(fall, result, code -> !code.mfzs);
		final var triggered = getTriggeredRules(collected, ageY, ageD);
		final var mfzs = getLGs(triggered);

		for (final var mfz : mfzs) {
			final var splg = def.getSPLG(mfz);
			if (splg == null) continue;
			if (splg.quer) continue;
			if (splg.mfz_spital > 0) {
				result.mfzs.add(mfz);
			}
		}
	}

	/**
	 * Works only for definitions whose version starts with "A". It records groups with
	 * mfz_operateur above 0 and, for every triggered group, gives points to up to two operators
	 * found on the matched codes.
	 */
	private void calculateMFZO(final Falldaten fall, final int ageY, final int ageD, final Result result) {
		if (!def.defVersion.startsWith("A")) return;

		// Plain string order: "A_2017" sorts before "A_2018" and returns, "A_2019" passes, and
		// "A_2017_mfzo" is the one older version let through.
		if (def.defVersion.compareTo("A_2018") < 0) {
			// mfzo erst ab A_2018 bzw. mit A_2017_mfzo verfuegbar
			if (!def.defVersion.equals("A_2017_mfzo")) {
				return;
			}
		}

		final var collected = collectCodesGroupsRules(fall, result, code -> !code.mfzo);
		final var triggered = getTriggeredRules(collected, ageY, ageD);
		final var mfzs = getLGs(triggered);
		for (final var mfz : mfzs) {
			final var splg = def.getSPLG(mfz);
			// Points are still computed below for groups that fail this test, because the loop
			// body continues regardless.
			if (splg != null && !splg.quer && splg.mfz_operateur > 0) {
				result.mfzo.add(mfz);
			}

			// Seitigkeitsfaktor bestimmen und bis zu 2 Operateure sammeln
			var faktor = 1.0;
			OpStateOperateur op1 = null;
			OpStateOperateur op2 = null;

			// For each triggered rule of this group, bds stays true only when every matched
			// group's codes consolidate to laterality "0", for example one code on side "1" and
			// one on side "2". A rule with no groups keeps bds true and so also gives factor 2.
			for (final var rule : triggered.values()) {
				if (!rule.rule.splg.name.equals(mfz)) continue;
				var bds = true;
				for (final var group : rule.groups.values()) {
					var seiten = "";
					for (final var code : group.codes.values()) {
						seiten = consolidateLaterality(code.laterality, seiten);
					}
					if (!seiten.equals("0")) {
						bds = false;
						break;
					}
				}

				// The factor is the maximum over all matching rules: 2 if any rule is bilateral,
				// otherwise 1.
				faktor = Math.max(bds ? 2 : 1, faktor);

				// Takes the first two operators with a non-empty GLN in rule, group and code
				// order; any further operators are ignored, and op2 may repeat op1's GLN.
				for (final var group : rule.groups.values()) {
					for (final var code : group.codes.values()) {
						for (final var op : code.operateure) {
							if ((op.gln == null) || (op.gln.isEmpty())) continue;
							if (op1 == null) {
								op1 = new OpStateOperateur(op.gln, op.funktion, op.zulassung);
							} else if (op2 == null) {
								op2 = new OpStateOperateur(op.gln, op.funktion, op.zulassung);
							}
						}
					}
				}
			}

			if (op1 != null)
				op1.setSeitigkeitsFaktor(faktor);

			if (op2 != null)
				op2.setSeitigkeitsFaktor(faktor);

			final var os = new OpState(op1, op2);
			if (os.isEmpty()) {
				continue;
			}

			// gleiche GLN in op1 und op2
			if (os.has2() && os.gln2().equals(os.gln1())) {
				os.secondaryOp = null;
			}

			// States of code-operateur pairs is mixed up? Let's sort them the right way
			if (os.has1() && os.has2() && os.hasfkt1("2") && os.hasfkt2("1")) {
				os.switchOperateure();
			}

			if (os.has1()) {
				os.r1 = os.primaryOp.getFunktion();
				// Only a zulassung of exactly "1" counts as approved; any other text, including
				// "", counts as not approved.
				os.z1 = os.primaryOp.getZulassung().equals("1");
			}
			if (os.has2()) {
				os.r2 = os.secondaryOp.getFunktion();
				os.z2 = os.secondaryOp.getZulassung().equals("1");
			}

			if (!os.has1() && !os.has2()) {
				// keine Operateure --> keine validen Daten
				continue;
			}

			// A sole operator gets getPunkte1(z1, false): 1.0 if approved, otherwise 0.0.
			if (os.has1() && !os.has2()) {
				// Nur einen Operateur

				final var p1 = getPunkte1(os.z1, false);
				os.primaryOp.setPunkte(p1);
				// p2 bleibt 0, da es keinen Operateur2 gibt
			} else {
				// beide Operateure
				final var p1 = getPunkte1(os.z1, os.z2);
				final var p2 = getPunkte2(os.z1, os.z2);

				os.primaryOp.setPunkte(p1);
				os.secondaryOp.setPunkte(p2);
			}

			if (os.has1()) {
				// Stored points are punkte times the laterality factor; for example, two approved
				// operators on a bilateral rule get 0.5 × 2 = 1.0 each.
				result.points.add(new MFZOPoints(os.gln1(), mfz, os.primaryOp.getPunkte() * os.primaryOp.getFaktor()));
			}
			if (os.has2()) {
				result.points.add(new MFZOPoints(os.gln2(), mfz, os.secondaryOp.getPunkte() * os.secondaryOp.getFaktor()));
			}
		}
	}

	/**
	 * Primary operator points by approval pair (z1,z2): 00 gives 0.0, 10 gives 1.0, 01 gives 1.0,
	 * 11 gives 0.5.
	 */
	private double getPunkte1(final boolean zulassung1, final boolean zulassung2) {
		// Punkteverteilung zwischen Primar- (Op1) und Sekundaeroperateure (Op2)
		// je nach Zulassung in Punkte = 1/0.5.

		if (!zulassung1 && !zulassung2) { // 00
			return 0.0;
		}

		if (zulassung1 && !zulassung2) { // 10
			return 1.0;
		}
		if (!zulassung1 && zulassung2) { // 01
			return 1.0;
		}

		if (zulassung1 && zulassung2) { // 11
			return 0.5;
		}

		return 0.0;
	}

	/**
	 * Secondary operator points by approval pair (z1,z2): 00 gives 0.0, 10 gives 0.0, 01 gives
	 * 1.0, 11 gives 0.5.
	 */
	private double getPunkte2(final boolean zulassung1, final boolean zulassung2) {
		if (!zulassung1 && !zulassung2) { // 00
			return 0.0;
		}

		if (zulassung1 && !zulassung2) { // 10
			return 0.0;
		}
		if (!zulassung1 && zulassung2) { // 01
			return 1.0;
		}

		if (zulassung1 && zulassung2) { // 11
			return 0.5;
		}

		return 0.0;
	}

	/**
	 * An unparseable discharge date falls back to the current date and time, so dated list lookups
	 * then use today.
	 */
	private Date parseDate(final String date) {
		try {
			return datefmt.parse(date);
		} catch (final ParseException e) {
			return new Date();
		}
	}

	/**
	 * Tells whether the hospital holds an assignment for the group: dated by discharge when
	 * austritt is set, undated otherwise. For groups whose names start with "BP" and for "NLG", an
	 * assignment for "BPN" also counts. For example, "BPE" without its own assignment still
	 * returns true when the hospital holds BPN.
	 */
	private boolean hasLA(final Falldaten fall, final String splg) {
		if (fall.austritt.isEmpty()) {
			if (las.hasLA(fall.burnr, fall.plz, fall.standort, kanton, splg)) {
				return true;
			}
		} else {
			final var date = parseDate(fall.austritt);
			if (las.hasLA(fall.burnr, fall.plz, fall.standort, kanton, splg, date)) {
				return true;
			}
		}

		if (splg.startsWith("BP")) {
			return las.hasLA(fall.burnr, fall.plz, fall.standort, kanton, "BPN");
		}

		if (splg.equals("NLG")) {
			return las.hasLA(fall.burnr, fall.plz, fall.standort, kanton, "BPN");
		}

		return false;
	}

	/**
	 * Returns the names of all groups in which the code appears in a non-stop group; an unknown
	 * code yields an empty set.
	 */
	private Set<String> getSPLGsForCode(final CatalogType catalog, final String code) {
		final var result = new HashSet<String>();
		final var key = catalog + "_" + code;
		if (codes.containsKey(key)) {
			for (final var c : codes.get(key)) {
				if (c.group.stop) continue;
				result.add(c.group.rule.splg.name);
			}
		}
		return result;
	}

	/**
	 * Right-pads with the fill character, e.g. fill("20200115", '0', 14) gives "20200115000000";
	 * longer input is returned unchanged.
	 */
	private String fill(String src, final char fill, final int length) {
		while (src.length() < length) {
			src += fill;
		}

		return src;
	}

	/**
	 * Looks at movements of art "1". For each such episode, every treatment that starts within the
	 * episode's time range (bounds included) is checked against the episode's own hospital. The
	 * first episode with a coded treatment whose groups that hospital does not hold sets trigger
	 * 43 and ends the check. Otherwise, the mere presence of such an episode sets 13 when ignoreBP
	 * is true and 12 otherwise.
	 */
	private void checkEpisodes(final Falldaten fall, final Result result, final boolean ignoreBP,
														 final Map<Integer, Set<String>> triggers) {
		var found = false;
		for (final var eps : fall.bewegungen) {
			if (!eps.art.equals("1")) continue;

			found = true;

			// A stripped-down case carrying the episode's burnr with empty plz and standort, so
			// hasLA asks about the episode's hospital; the canton still comes from the kanton
			// field.
			final var ne = new Falldaten();
			ne.burnr = eps.burnr;
			ne.plz = "";
			ne.standort = "";
			ne.austritt = fall.austritt;
			ne.wohnkanton = fall.wohnkanton;

			// Times are padded to 14 digits, so a date-only "20200115" reads as midnight at the
			// start of that day.
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				final var beginn = df.parse(fill(eps.beginn, '0', 14));
				final var ende = df.parse(fill(eps.ende, '0', 14));

				final var codes = new HashSet<String>();
				for (final var action : fall.behandlungen) {
					Date date = null;
					try {
						date = df.parse(fill(action.beginn, '0', 14));
					} catch (final ParseException e) {
					}
					// A treatment whose start cannot be parsed is ignored for this episode, not
					// treated as inside it.
					if (date == null) continue;
					if (date.before(beginn)) continue;
					if (date.after(ende)) continue;

					final var splgs = getSPLGsForCode(CatalogType.CHOP, action.code);

					if (splgs.isEmpty()) continue;

					var hasLA = false;
					for (final var splg : splgs) {
						if (hasLA(ne, splg)) {
							hasLA = true;
							break;
						}
					}
					if (!hasLA) {
						codes.add(action.code);
					}
				}

				if (!codes.isEmpty()) {
					triggers.put(43, codes);
					return;
				}
			} catch (final ParseException e) {
			}
		}

		if (found) {
			if (ignoreBP) {
				triggers.put(13, Collections.emptySet());
			} else {
				triggers.put(12, Collections.emptySet());
			}
		}
	}

	// LOC 30
	private void check30(final Falldaten fall, final Result result, final Map<Integer, Set<String>> triggers) {
		final var codes = getCodesForSPLG(fall, result);

		if (!codes.isEmpty()) {
			triggers.put(30, codes);
		}
	}

	// LOC 10
	private void check10AlternateSPLG(final Falldaten fall, final Result result, final Map<Integer, Set<String>> triggers) {
		final var codes = new TreeSet<String>();
		// Alle CHOP und ICD Codes
		for (final var action : fall.behandlungen) {
			final var splgs = getSPLGsForCode(CatalogType.CHOP, action.code);
			if (!splgs.contains(result.splg)) continue;

			var hasalt = false;
			for (final var splg : splgs) {
				if (splg.equals(result.splg)) continue;
				if (hasLA(fall, splg)) {
					hasalt = true;
					break;
				}
			}

			if (!hasalt) return; // LOC_010 additional criteria

			codes.add(action.code);
		}

		for (final var diag : fall.diagnosen) {
			final var splgs = getSPLGsForCode(CatalogType.ICD, diag.code);
			if (!splgs.contains(result.splg)) continue;

			var hasalt = false;
			for (final var splg : splgs) {
				if (splg.equals(result.splg)) continue;
				if (hasLA(fall, splg)) {
					hasalt = true;
					break;
				}
			}
			if (!hasalt) return; // LOC_010 additional criteria
			codes.add(diag.code);
		}

		if (!codes.isEmpty()) {
			triggers.put(10, codes);
		}
	}

	// LOC 11 (ambExt)
	private void check11AmbExt(final Falldaten fall, final Result result, final Map<Integer, Set<String>> triggers) {
		final var codes = new HashSet<String>();
		for (final var action : fall.behandlungen) {
			final var splgs = getSPLGsForCode(CatalogType.CHOP, action.code);
			if (!splgs.contains(result.splg)) continue;
			if (!action.ambExt.equals("3")) return;

			codes.add(action.code);
		}

		if (!codes.isEmpty()) {
			triggers.put(11, codes);
		}
	}

	/**
	 * Gathers codes of the main group for which none of their groups is assigned to the hospital,
	 * leaving out CHOPs with ambExt "3". It adds SSW, GGW and DMB codes of the main group whose
	 * range holds the case value. Ranges include min_value and exclude max_value: with 24 to 32,
	 * week 31 matches and week 32 does not.
	 */
	private Set<String> getCodesForSPLG(final Falldaten fall, final Result result) {
		final var codes = new HashSet<String>();
		for (final var action : fall.behandlungen) {
			final var splgs = getSPLGsForCode(CatalogType.CHOP, action.code);
			if (!splgs.contains(result.splg)) continue;

			var hasalt = false;
			for (final var splg : splgs) {
				if (hasLA(fall, splg)) {
					hasalt = true;
					break;
				}
			}
			if (hasalt) continue;

			// ausgenommen ambExt=3
			if (action.ambExt.equals("3")) {
				continue;
			}

			codes.add(action.code);
		}

		for (final var diag : fall.diagnosen) {
			final var splgs = getSPLGsForCode(CatalogType.ICD, diag.code);
			if (!splgs.contains(result.splg)) continue;

			var hasalt = false;
			for (final var splg : splgs) {
				if (hasLA(fall, splg)) {
					hasalt = true;
					break;
				}
			}
			if (hasalt) continue;
			codes.add(diag.code);
		}

		// adcodes is a TreeMap, so AD names are visited in sorted order; matching is by name
		// prefix.
		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("SSW")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				if (!code.group.rule.splg.name.equals(result.splg)) continue;

				// Parsed again for every code, so the week warning can be added to the result once
				// per matching code.
				final var ssw = parseSSW(fall, result);

				if (code.min_value <= ssw && ssw < code.max_value) {
					codes.add(code.name);
				}
			}
		}

		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("GGW")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				if (!code.group.rule.splg.name.equals(result.splg)) continue;

				final var ggw = parseGGW(fall, result);

				if (code.min_value <= ggw && ggw < code.max_value) {
					codes.add(code.name);
				}
			}
		}

		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("DMB")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				if (!code.group.rule.splg.name.equals(result.splg)) continue;

				final var dmb = parseDMB(fall, result);

				if (code.min_value <= dmb && dmb < code.max_value) {
					codes.add(code.name);
				}
			}
		}

		return codes;
	}

	// LOC 40
	private void check40AlternateTriggerNoLA(final Falldaten fall, final Result result, final Collection<String> lgs,
																					 final Map<Integer, Set<String>> triggers) {
		final var codes = new HashSet<String>();
		// codes
		for (final var action : fall.behandlungen) {
			final var splgs = getSPLGsForCode(CatalogType.CHOP, action.code);
			// Codes that also belong to the main group are left to the other checks and never
			// count here.
			if (splgs.contains(result.splg)) continue;
			if (splgs.isEmpty()) continue;

			var triggerhit = false;
			for (final var splg : splgs) {
				if (lgs.contains(splg)) {
					triggerhit = true;
					break;
				}
			}
			if (!triggerhit) continue;

			var hasalt = false;
			for (final var splg : splgs) {
				if (hasLA(fall, splg)) {
					hasalt = true;
					break;
				}
			}
			if (hasalt) continue;

			codes.add(action.code);
		}

		// ad_codes
		// SSW
		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("SSW")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				final var ssw = parseSSW(fall, result);

				if (!((code.min_value <= ssw) && (ssw < code.max_value))) continue;

				final var nsplg = code.group.rule.splg.name;

				if (!lgs.contains(code.group.rule.splg.name)) continue;
				if (las.hasLA(fall.burnr, fall.plz, fall.standort, kanton, nsplg)) continue;

				codes.add(code.name);
			}
		}

		// GGW
		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("GGW")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				final var ggw = parseGGW(fall, result);

				if (!((code.min_value <= ggw) && (ggw < code.max_value))) continue;

				final var nsplg = code.group.rule.splg.name;

				if (!lgs.contains(code.group.rule.splg.name)) continue;
				if (las.hasLA(fall.burnr, fall.plz, fall.standort, kanton, nsplg)) continue;

				codes.add(code.name);
			}
		}

		// DMB
		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("DMB")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				final var dmb = parseDMB(fall, result);

				if (!((code.min_value <= dmb) && (dmb < code.max_value))) continue;

				final var nsplg = code.group.rule.splg.name;

				if (!lgs.contains(code.group.rule.splg.name)) continue;
				if (las.hasLA(fall.burnr, fall.plz, fall.standort, kanton, nsplg)) continue;

				codes.add(code.name);
			}
		}

		if (!codes.isEmpty()) {
			triggers.put(40, codes);
		}
	}

	// LOC 41
	private void check41ElectiveBPM(final Falldaten fall, final Result result, final Map<Integer, Set<String>> triggers) {
		final var codes = new HashSet<String>();

		for (final var action : fall.behandlungen) {
			final var splgs = getSPLGsForCode(CatalogType.CHOP, action.code);
			if (splgs.contains("BPM")) {
				codes.add(action.code);
			}
		}

		for (final var diag : fall.diagnosen) {
			final var splgs = getSPLGsForCode(CatalogType.ICD, diag.code);
			if (splgs.contains("BPM")) {
				codes.add(diag.code);
			}
		}

		if (!codes.isEmpty()) {
			triggers.put(41, codes);
		}
	}


	// LOC 42
	private void check42ElectiveBPE(final Falldaten fall, final Result result, final Map<Integer, Set<String>> triggers) {
		final var codes = new HashSet<String>();

		for (final var action : fall.behandlungen) {
			final var splgs = getSPLGsForCode(CatalogType.CHOP, action.code);

			for (final var splg : splgs) {
				if (!splg.startsWith("BPE")) continue;
				if (hasLA(fall, splg)) continue;
				codes.add(action.code);
			}
		}
		for (final var diag : fall.diagnosen) {
			final var splgs = getSPLGsForCode(CatalogType.ICD, diag.code);

			for (final var splg : splgs) {
				if (!splg.startsWith("BPE")) continue;
				if (hasLA(fall, splg)) continue;
				codes.add(diag.code);
			}
		}

		if (!codes.isEmpty()) {
			triggers.put(42, codes);
		}
	}

	/**
	 * Returns all CHOP and ICD codes mapping to the given group. It adds AD codes of that group
	 * whose half-open range holds the case value, with Alter, Tage and Freiwilligkeit checked
	 * besides SSW, GGW and DMB. Unlike getCodesForSPLG, no assignment test is applied.
	 */
	private Set<String> getCodesForQUER(final Falldaten fall, final Result result, final String splg) {
		final var codes = new HashSet<String>();

		for (final var action : fall.behandlungen) {
			final var sl = getSPLGsForCode(CatalogType.CHOP, action.code);
			if (!sl.contains(splg)) continue;

			codes.add(action.code);
		}

		for (final var diag : fall.diagnosen) {
			final var sl = getSPLGsForCode(CatalogType.ICD, diag.code);
			if (!sl.contains(splg)) continue;

			codes.add(diag.code);
		}

		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("SSW")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				if (!code.group.rule.splg.name.equals(splg)) continue;

				final var ssw = parseSSW(fall, result);

				if (code.min_value <= ssw && ssw < code.max_value) {
					codes.add(code.name);
				}
			}
		}

		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("GGW")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				if (!code.group.rule.splg.name.equals(splg)) continue;
				final var ggw = parseGGW(fall, result);
				if (code.min_value <= ggw && ggw < code.max_value) {
					codes.add(code.name);
				}
			}
		}

		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("DMB")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				if (!code.group.rule.splg.name.equals(splg)) continue;

				final var dmb = parseDMB(fall, result);

				if (code.min_value <= dmb && dmb < code.max_value) {
					codes.add(code.name);
				}
			}
		}

		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("Alter")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				if (!code.group.rule.splg.name.equals(splg)) continue;
				final var alter = parseAgeY(fall, result);

				if (code.min_value <= alter && alter < code.max_value) {
					codes.add(code.name);
				}
			}
		}

		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("Tage")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				if (!code.group.rule.splg.name.equals(splg)) continue;
				final var tage = parseAgeD(fall, result);

				if (code.min_value <= tage && tage < code.max_value) {
					codes.add(code.name);
				}
			}
		}

		for (final var adcode : adcodes.keySet()) {
			if (!adcode.startsWith("Freiwilligkeit")) continue;
			if (!this.codes.containsKey("AD_" + adcode)) continue;
			for (final var code : this.codes.get("AD_" + adcode)) {
				if (!code.group.rule.splg.name.equals(splg)) continue;
				final var freiwilligkeit = parseFreiwilligkeit(fall, result);

				if (code.min_value <= freiwilligkeit && freiwilligkeit < code.max_value) {
					codes.add(code.name);
				}
			}
		}

		return codes;
	}

	// Leistungscontrolling
	private void calculateLC(final Falldaten fall, final int ageY, final int ageD, final Result result) {
		var status = las.getStatus(fall.burnr, fall.plz, fall.standort, kanton);
		if (status == ListState.NO_LIST_EXISTS) {
			status = las.getStatus(fall.burnr, fall.plz, kanton);
		}
		if (status == ListState.NO_LIST_EXISTS) {
			if ((fall.standort != null) && (fall.standort.length() == 1)) {
				status = las.getStatus(fall.burnr, fall.plz, "0" + fall.standort, kanton);
			}
		}
		if (status == ListState.NO_LIST_EXISTS) {
			status = las.getStatus(fall.burnr, "", kanton);
		}

		// Triggers are keyed by LOC number. The result is chosen below by fixed priority lists,
		// not by key order.
		final var triggers = new TreeMap<Integer, Set<String>>();

		// With no list at all, LC is 99 and no further checks run.
		if (status == ListState.NO_LIST_EXISTS) {
			result.lactrl = 99; // 99 ueberschreibt alles
			triggers.put(99, new HashSet<>());
			return;
		}
		// Clears the 99 that an earlier step may have set, so every later exit starts from 0 with
		// no codes.
		result.lactrl = 0;
		result.lactrlcodes.clear();

		// A case grouped as NLG keeps LC 0 without running any check.
		if (result.splg.equals("NLG")) {
			triggers.put(0, new HashSet<>()); // 0 ist unterste Pri
			return;
		}

		// The filter skips nothing, so every matched code counts, including those excluded from
		// the main grouping by their lc flag.
		final var collected = collectCodesGroupsRules(fall, result, code -> false);
		final var triggered = getTriggeredRules(collected, ageY, ageD);
		final var lgs = getLGs(triggered);

		// Without an assignment for the main group the BP checks 30, 10, 11 and episode 12 run.
		// With one, the alternate-group check 40 and episode 13 run. Checks 41/42 run in both
		// branches when the hospital holds BPE but not BPM.
		if (!hasLA(fall, result.splg)) {
			check30(fall, result, triggers);
			check10AlternateSPLG(fall, result, triggers);
			check11AmbExt(fall, result, triggers);

			checkEpisodes(fall, result, false, triggers);

			if (isBPE(fall)) {
				check41ElectiveBPM(fall, result, triggers);
				check42ElectiveBPE(fall, result, triggers);
			}
		} else {
			check40AlternateTriggerNoLA(fall, result, lgs, triggers);
			checkEpisodes(fall, result, true, triggers);
			if (isBPE(fall)) {
				check41ElectiveBPM(fall, result, triggers);
				check42ElectiveBPE(fall, result, triggers);
			}
		}

		// Only the first cross-sectional group without an assignment sets trigger 31; later ones
		// are not examined.
		for (final var splg : result.quer) {
			if (!hasLA(fall, splg)) {
				triggers.put(31, getCodesForQUER(fall, result, splg));
				break;
			}
		}

		// LOC 50
		if ((bereich == Bereich.Akutsomatik) && (!las.hasLA(fall.burnr, fall.plz, fall.standort, kanton, "KINC"))) {
			if (!las.hasLA(fall.burnr, fall.plz, fall.standort, kanton, "KINB")) {
				if (ageY < 16) {
					final var ages = new TreeSet<String>();
					ages.add("age16");
					triggers.put(50, ages);
				}
			} else {
				final var ages = new TreeSet<String>();
				for (final var action : fall.behandlungen) {
					final var key = "CHOP_" + action.code;
					if (!codes.containsKey(key)) continue;
					for (final var code : codes.get(key)) {
						var age = 16;
						if (code.min_alter != -1) {
							age = code.min_alter;
						}

						if (ageY < age) {
							ages.add("age" + age);
						}
					}
				}
				if (!ages.isEmpty()) {
					triggers.put(50, ages);
				}
			}
		}

		// An episode trigger (12 or 13) blocks the priority selection entirely, so LC stays 0 and
		// lactrlcodes stays empty.
		if (triggers.containsKey(12) || triggers.containsKey(13)) {
			// nothing
		} else {
			if (!hasLA(fall, result.splg)) {
				// First hit wins. In this branch triggers 40 and 43 are never chosen, and 30 ranks
				// last.
				for (final var pri : new int[]{31, 41, 42, 50, 10, 11, 30}) { // - BP - Pri's
					if (triggers.containsKey(pri)) {
						result.lactrl = pri;
						result.lactrlcodes.addAll(triggers.get(pri));
						return;
					}
				}
			} else {
				for (var pri : new int[]{41, 42, 40, 43, 31, 50}) { // - Rest - Pri's
					if (triggers.containsKey(pri)) {
						result.lactrlcodes.addAll(triggers.get(pri));

						// Trigger 43 supplies its own codes but is reported as LC 40.
						if (pri == 43) pri = 40;
						result.lactrl = pri;
						return;
					}
				}
			}
		}

		if ((result.lactrl == 0) && (triggers.isEmpty())) {
			// Versorgungsvertrag und splg & LA, also mit 0 herausgeben
			triggers.put(0, new HashSet<>());
		}
	}

	/**
	 * True when the hospital holds BPE and not BPM (undated lookups, no BPN fallback).
	 */
	private boolean isBPE(final Falldaten fall) {
		return las.hasLA(fall.burnr, fall.plz, fall.standort, kanton, "BPE")
				&& !las.hasLA(fall.burnr, fall.plz, fall.standort, kanton, "BPM");
	}

	/**
	 * Builds the per-case match tree, keyed by group name and rule name, holding the matched
	 * groups and codes. Diagnoses come first with the first one marked as main (first = true),
	 * then treatments with the first one marked, then the AD codes whose ranges fit the case.
	 * Codes the filter skips never enter the tree.
	 */
	private Map<String, GRule> collectCodesGroupsRules(final Falldaten fall, final Result result, final CodeFilter codeFilter) {
		final var collected = new TreeMap<String, GRule>();

		var hd = true;

		// An empty diagnosis list only adds warning 31; treatments and AD codes are still
		// collected.
		if ((fall.diagnosen == null) || (fall.diagnosen.isEmpty())) {
			result.errorcode.add(new ErrorCode("w", 31));
		}

		// Collect ALL ICDS
		for (final var diag : fall.diagnosen) {
			final var cd = new CodeData();
			cd.laterality = diag.seitigkeit;
			cd.first = hd;
			cd.ambExt = false;

			processCode(result, CatalogType.ICD, diag.code, cd, collected, codeFilter, fall);

			// Only the main diagnosis's supplementary code is processed, and it reuses cd with
			// first cleared so it is not taken as the main diagnosis.
			if (hd && (!diag.zusatz.isEmpty())) {
				cd.first = false;
				processCode(result, CatalogType.ICD, diag.zusatz, cd, collected, codeFilter, fall);
			}
			hd = false;
		}

		hd = true;

		// Collect ALL CHOPS
		for (final var action : fall.behandlungen) {
			final var cd = new CodeData();
			cd.laterality = action.seitigkeit;
			cd.first = hd;
			// ambExt is true only for the text "3"; a null value counts as false.
			cd.ambExt = (action.ambExt != null) && (action.ambExt.equals("3"));

			// Only the first two operators of a treatment are passed on; further ones are dropped
			// here.
			if (action.operateure != null) {
				if (action.operateure.size() > 0) {
					final var op = action.operateure.get(0);
					cd.op1 = op.gln;
					cd.funktion1 = op.funktion;
					cd.zulassung1 = op.zulassung;
				}

				if (action.operateure.size() > 1) {
					final var op = action.operateure.get(1);
					cd.op2 = op.gln;
					cd.funktion2 = op.funktion;
					cd.zulassung2 = op.zulassung;
				}
			}

			processCode(result, CatalogType.CHOP, action.code, cd, collected, codeFilter, fall);
			hd = false;
		}

		// Create CodeData for AD-Code (only once) and retrieve matching codes
		final var cd = new CodeData();
		cd.laterality = "";
		cd.first = false;
		cd.ambExt = false;

		final var adcodes = matchingADCodes(fall, result);

		for (final var adcode : adcodes) {
			processCode(result, CatalogType.AD, adcode, cd, collected, codeFilter, fall);
		}

		return collected;
	}

	/**
	 * Returns the AD names whose single lookup entry (adcodes) has a half-open range holding the
	 * case value. A missing age counts as 50 years and 0 days, and a missing SSW, GGW, DMB or
	 * Freiwilligkeit counts as -1. For example, Alter 0 to 16 matches age 15 but not 16.
	 */
	private Set<String> matchingADCodes(final Falldaten fall, final Result result) {
		final var matchingcodes = new TreeSet<String>();

		for (final var adcode : adcodes.keySet()) {
			if (adcode.startsWith("Alter")) {
				final var age = parseAgeY(fall, result);
				final var code = adcodes.get(adcode);
				if (code.min_value <= age && age < code.max_value) {
					matchingcodes.add(adcode);
				}
			} else if (adcode.startsWith("Tage")) {
				final var ageD = parseAgeD(fall, result);
				final var code = adcodes.get(adcode);
				if (code.min_value <= ageD && ageD < code.max_value) {
					matchingcodes.add(adcode);
				}
			} else if (adcode.startsWith("SSW")) {
				final var ssw = parseSSW(fall, result);
				final var code = adcodes.get(adcode);

				if (code.min_value <= ssw && ssw < code.max_value) {
					matchingcodes.add(adcode);
				}
			} else if (adcode.startsWith("GGW")) {
				final var ggw = parseGGW(fall, result);
				final var code = adcodes.get(adcode);

				if (code.min_value <= ggw && ggw < code.max_value) {
					matchingcodes.add(adcode);
				}
			} else if (adcode.startsWith("DMB")) {
				final var dmb = parseDMB(fall, result);
				final var code = adcodes.get(adcode);

				if (code.min_value <= dmb && dmb < code.max_value) {
					matchingcodes.add(adcode);
				}
			} else if (adcode.startsWith("Freiwilligkeit")) {
				final var freiwilligkeit = parseFreiwilligkeit(fall, result);
				final var code = adcodes.get(adcode);

				if (code.min_value <= freiwilligkeit && freiwilligkeit < code.max_value) {
					matchingcodes.add(adcode);
				}
			}
		}
		return matchingcodes;
	}

	/**
	 * Keeps the collected rules that pass every check, in this order: ICD-only, CHOP needed,
	 * minimum groups, age, main diagnosis, required groups, then per-group checks and a final
	 * count of valid groups. Passing rules are keyed by group name and rule name.
	 */
	private Map<String, GRule> getTriggeredRules(final Map<String, GRule> collected, final int ageY, final int ageD) {
		final var result = new TreeMap<String, GRule>();

		for (final var rule : collected.values()) {
			var nok = false;

			// Rules
			final var splg = rule.rule.splg;

			// Regeln, die nur ICD-Codes nutzen duerfen. Abbruch, wenn andere Codes gefunden werden.
			if (splg.icd_only || rule.rule.icd_only) {
				var icdOnly = true;

				// The ICD-only test scans the codes of every collected rule, not just this one;
				// any code other than ICD, AD or a CHOP belonging to NLG fails it.
				for (final var grule : collected.values()) {
					for (final var ggroup : grule.groups.values()) {
						for (final var gcode : ggroup.codes.values()) {
							if (gcode.code.catalogType == CatalogType.ICD) continue;
							if (gcode.code.catalogType == CatalogType.AD) continue;
							if ((gcode.code.catalogType == CatalogType.CHOP)
									&& (gcode.code.group.rule.splg.name.equals("NLG"))) {
								continue;
							}
							icdOnly = false;
						}
					}
				}

				if (!icdOnly) {
					nok = true;
				}
			}

			// CHOP-Code ist verpflichtend
			if (rule.rule.needs_chop) {
				var chopFound = false;

				// Any CHOP in any collected rule satisfies needs_chop; the break leaves only the
				// innermost loop, which does not change the outcome.
				for (final var grule : collected.values()) {
					for (final var ggroup : grule.groups.values()) {
						for (final var gcode : ggroup.codes.values()) {
							if (gcode.code.catalogType == CatalogType.CHOP) {
								chopFound = true;
								break;
							}
						}
					}
				}

				if (!chopFound) {
					nok = true;
				}
			}

			// Wenn einen der Inhaltskriterien nicht erfuellt ist, ist die Regel nicht ausgeloest
			if (nok) continue;

			// mindestens benoetigte Gruppen
			if (getGroupCount(rule) < rule.rule.minGroupsRequired) {
				nok = true;
			}
			if (nok) continue;

			// Alter
			if ((splg.min_alter != -1) || (splg.max_alter != -1)) {
				// -1 means unbounded, so min becomes 0 and max 200. A group with both limits 0 (or
				// -1 and 0) is a newborn group and needs ageY 0 and ageD from 0 to 28. Otherwise,
				// for example, min 18 with max -1 accepts ages 18 to 200 inclusive.
				var min = splg.min_alter;
				var max = splg.max_alter;

				if (splg.min_alter == -1) {
					min = 0;
				}
				if (splg.max_alter == -1) {
					max = 200;
				}

				// Neugeborene: ageY 0 und ageD bis 28
				if ((min == 0) && (max == 0)) {
					if (!((ageY == 0) && (0 <= ageD && ageD <= 28))) {
						nok = true;
					}
				} else {
					if (!((min <= ageY) && (ageY <= max))) {
						nok = true;
					}
				}
			}
			if (nok) continue;

			// The rule only triggers, if a HD icd present
			if (rule.rule.hd) {
				var hdfound = false;

				for (final var ggroup : rule.groups.values()) {
					if (!ggroup.group.hdGroup) continue;
					for (final var gcode : ggroup.codes.values()) {
						if (gcode.code.catalogType != CatalogType.ICD) continue;
						if (gcode.first) {
							hdfound = true;
							break;
						}
					}
					if (hdfound) {
						break;
					}
				}
				if (!hdfound) {
					nok = true;
				}
			}
			if (nok) continue;

			// requires_group
			for (final var group : rule.rule.groups.values()) {
				if (!group.mustGroup) continue;
				var hit = false;
				for (final var ggroup : rule.groups.values()) {
					if (ggroup.group.name.equals(group.name)
							&& ggroup.group.rule.name.equals(group.rule.name)) {
						hit = true;
						break;
					}
				}

				if (!hit) {
					nok = true;
					break;
				}
			}
			if (nok) continue;

			// Gruppen der Regel
			var ok_count = 0;

			for (final var group : rule.groups.values()) {
				var nok_g = false;

				// Gruppe besitzt nicht notwendige Anzahl Codes
				if (group.codes.size() < group.group.minCodesRequired) {
					nok_g = true;
				}

				if (nok_g) continue;

				// must Gruppe (Logisches ODER)
				if (group.group.mustGroup && group.codes.isEmpty()) {
					// mustgroup
					nok = true;
					break;
				}

				// stoppgroup
				if (group.group.stop) {
					// Groups below minCodesRequired were skipped above, so any stop group that
					// reaches here fails the rule.
					if (group.codes.size() >= group.group.minCodesRequired) {
						nok = true;
						break;
					}
				}

				// hdStoppgroup
				if (group.group.stopIfHD) {
					// A stopIfHD group fails the rule when it holds the main diagnosis (an ICD
					// code marked first).
					var hdfound = false;

					for (final var gcode : group.codes.values()) {
						if (gcode.code.catalogType != CatalogType.ICD) continue;
						if (gcode.first) {
							hdfound = true;
							break;
						}
					}
					if (hdfound) {
						nok = true;
						break;
					}
				}

				// requires bilateral
				if (group.group.needsBilateral) {
					// Laterality of all codes must consolidate to "0" (both sides), e.g. "1" and
					// "2"; otherwise the group does not count.
					var seitigkeit = "";

					for (final var gcode : group.codes.values()) {
						seitigkeit = consolidateLaterality(gcode.laterality, seitigkeit);
					}
					if (!seitigkeit.equals("0")) {
						nok_g = true;
					}
				}

				if (nok_g) continue;
				ok_count += 1;
			}
			// Anzahl von erforderlichen Gruppen
			if (ok_count < rule.rule.minGroupsRequired) {
				nok = true;
			}

			if (nok) continue;

			result.put(rule.rule.splg.name + "_" + rule.rule.name, rule);
		}
		return result;
	}

	// Count groups (stopIfHD is not included when code is HD)
	private int getGroupCount(final GRule rule) {
		var groupCount = 0;
		for (final var group : rule.groups.values()) {
			if (group.group.stop) continue;
			if (group.group.stopIfHD) {
				var hdfound = false;
				for (final var gcode : group.codes.values()) {
					if (gcode.first) {
						hdfound = true;
						break;
					}
				}
				if (hdfound) continue;
			}

			++groupCount;
		}
		return groupCount;
	}

	/**
	 * Drops every group that has a triggered rule flagged stop_splg, even if other rules of that
	 * group triggered. It then returns the remaining names by ascending priority. For example, X
	 * with priority 5 and Y with 2 give [Y, X]. Two groups with the same priority keep only the
	 * one visited last.
	 */
	private Collection<String> getLGs(final Map<String, GRule> triggered) {
		final var byPriority = new TreeMap<Integer, String>();
		final var stops = new HashSet<String>();

		for (final var rule : triggered.values()) {
			if (!rule.rule.stop_splg) continue;
			stops.add(rule.rule.splg.name);
		}

		for (final var rule : triggered.values()) {
			if (stops.contains(rule.rule.splg.name)) continue;

			byPriority.put(rule.rule.splg.priority, rule.rule.splg.name);
		}

		return byPriority.values();
	}

	/**
	 * Adds every definition entry of one case code to the match tree, skipping entries the filter
	 * rejects or whose group is not valid on the discharge date. It also records laterality,
	 * ambExt, the AD value and the operators on the matched code.
	 */
	private void processCode(final Result result, final CatalogType catalog, final String code,
													 final CodeData cd, final Map<String, GRule> collected,
													 final CodeFilter codeFilter, final Falldaten fall) {
		if (code.isEmpty()) {
			// Warnung wegen fehlender Hauptdiagnose
			if (cd.first && (catalog == CatalogType.ICD)) {
				result.errorcode.add(new ErrorCode("w", 31));
			}

			return;
		}

		final var mapkey = catalog + "_" + code;
		if (!this.codes.containsKey(mapkey)) return;
		for (final var _code : this.codes.get(mapkey)) {
			// The nnb warning is added before the filter runs, so codes later skipped still warn.
			if (_code.nnb) {
				result.errorcode.add(new ErrorCode("w", 10));
			}

			if (codeFilter.skip(_code)) continue;

			// Check, if the rule/splg is valid by date
			final var splg = _code.group.rule.splg;
			// Checks validity only for groups limited within the year. Dates are compared as
			// yyyyMMdd strings, with an empty austritt taken as year-end. For example, with year
			// 2021 and validFrom "0701", discharge "20210615" is before "20210701" and the entry
			// is skipped.
			if (!splg.validFrom.equals("0101")
					|| !splg.validTo.equals("1231")) {
				var austritt = fall.austritt;
				if (austritt.isEmpty()) {
					austritt = def.getYear() + "1231";
				}

				final var validFrom = def.getYear() + splg.validFrom;
				final var validTo = def.getYear() + splg.validTo;

				// Out of range, if austritt is lower than start or if end is lower than austritt
				if (austritt.compareTo(validFrom) < 0 || validTo.compareTo(austritt) < 0) {
					continue;
				}
			}

			final var ruleKey = _code.group.rule.splg.name + "_" + _code.group.rule.name;
			if (!collected.containsKey(ruleKey)) {
				final var newRule = new GRule();
				newRule.rule = _code.group.rule;
				collected.put(ruleKey, newRule);
			}

			final var grule = collected.get(ruleKey);

			final var groupKey = _code.group.rule.splg.name + "_" + _code.group.rule.name + "_" + _code.group.name;
			if (!grule.groups.containsKey(groupKey)) {
				final var newGroup = new GGroup();
				newGroup.group = _code.group;
				grule.groups.put(groupKey, newGroup);
			}
			final var ggroup = grule.groups.get(groupKey);

			if (!ggroup.codes.containsKey(mapkey)) {
				final var newCode = new GCode();
				newCode.code = _code;
				newCode.first = cd.first;
				newCode.laterality = cd.laterality;
				newCode.ambExt = cd.ambExt;
				ggroup.codes.put(mapkey, newCode);
			} else {
				// The same code reported again in one group is merged: lateralities are
				// consolidated and ambExt stays true only if every occurrence had it.
				final var existing = ggroup.codes.get(mapkey);
				existing.laterality = consolidateLaterality(existing.laterality, cd.laterality);
				existing.ambExt = existing.ambExt && cd.ambExt;
			}

			final var gcode = ggroup.codes.get(mapkey);

			if (gcode.code.catalogType == CatalogType.AD) {
				// Wert des AD-Codes setzen
				try {
					if (gcode.code.name.startsWith("Alter")) {
						gcode.value = parseAgeY(fall, result);
					} else if (gcode.code.name.startsWith("Tage")) {
						gcode.value = parseAgeD(fall, result);
					} else if (gcode.code.name.startsWith("SSW")) {
						gcode.value = parseSSW(fall, result);
					} else if (gcode.code.name.startsWith("GGW")) {
						gcode.value = parseGGW(fall, result);
					} else if (gcode.code.name.startsWith("DMB")) {
						gcode.value = parseDMB(fall, result);
					} else if (gcode.code.name.startsWith("Freiwilligkeit")) {
						gcode.value = parseFreiwilligkeit(fall, result);
					}
				} catch (final Exception e) {
					// delete _code
					ggroup.codes.remove(mapkey);

					// delete _group
					if (ggroup.codes.isEmpty()) {
						grule.groups.remove(groupKey);
					}

					// delete _rule
					if (grule.groups.isEmpty()) {
						collected.remove(ruleKey);
					}
				}
			}

			// Missing function and approval default to "1" (primary, approved); values are
			// trimmed. Every occurrence appends, so a code can carry the same operator more than
			// once.
			if ((cd.op1 != null) && (!cd.op1.isEmpty())) {
				var funktion = cd.funktion1;
				if (funktion == null) {
					funktion = "1";
				}

				var zulassung = cd.zulassung1;
				if (zulassung == null) {
					zulassung = "1";
				}
				gcode.operateure.add(new Operateur(cd.op1.trim(), funktion.trim(),
						zulassung.trim()));
			}

			if ((cd.op2 != null) && (!cd.op2.isEmpty())) {
				var funktion = cd.funktion2;
				if (funktion == null) {
					funktion = "1";
				}
				var zulassung = cd.zulassung2;
				if (zulassung == null) {
					zulassung = "1";
				}
				gcode.operateure.add(new Operateur(cd.op2.trim(), funktion.trim(),
						zulassung.trim()));
			}
		}
	}

	/**
	 * Truncates to maxlen characters, e.g. limit("375", 2) gives "37".
	 */
	private String limit(final String input, final int maxlen) {
		if (input.length() <= maxlen) {
			return input;
		}
		return input.substring(0, maxlen);
	}

	/**
	 * Merges two laterality values: equal values stay as they are, and any "0" or a "1"/"2" pair
	 * gives "0" (both sides). Anything else keeps the first argument. For example, ("1","") gives
	 * "1" while ("","1") gives "".
	 */
	private String consolidateLaterality(final String laterality0, final String laterality) {
		if (laterality0.equals(laterality)) return laterality0;
		if (laterality0.equals("0")) return "0";
		if (laterality.equals("0")) return "0";
		if (laterality0.equals("1") && laterality.equals("2")) return "0";
		if (laterality0.equals("2") && laterality.equals("1")) return "0";
		return laterality0;
	}

	/**
	 * A missing or non-numeric age adds warning 11 and returns 50. Values outside 0 to 200 also
	 * warn but are returned unchanged.
	 */
	private int parseAgeY(final Falldaten fall, final Result result) {
		final var ageY = parseIntValue(fall.agey);
		if ((ageY == null)
				|| (ageY < 0 || ageY > 200)) {
			result.errorcode.add(new ErrorCode("w", 11));
		}

		if (ageY == null) {
			return 50;
		}

		return ageY;
	}

	/**
	 * When agey is "0", days must be 0 to 365, otherwise warning 12. Positive days with positive
	 * years add warning 21, and the parseAgeY call here can add warning 11 a further time. A
	 * missing value returns 0.
	 */
	private int parseAgeD(final Falldaten fall, final Result result) {
		final var ageD = parseIntValue(fall.aged);

		if (fall.agey != null && fall.agey.equals("0")) {
			if ((ageD == null) || (ageD < 0 || ageD > 365)) {
				result.errorcode.add(new ErrorCode("w", 12));
			}
		}

		if (ageD != null && ageD > 0) {
			if (parseAgeY(fall, result) > 0) {
				result.errorcode.add(new ErrorCode("w", 21));
			}
		}

		if (ageD == null) {
			return 0;
		}

		return ageD;
	}

	/**
	 * Only the first two characters are read. Values outside 0 to 52 add warning 13, and a missing
	 * value returns -1 so it matches no range starting at 0.
	 */
	private int parseSSW(final Falldaten fall, final Result result) {
		final var v = parseIntValue(limit(fall.ssw, 2));
		if ((v != null)
				&& (v < 0 || v > 52)) {
			result.errorcode.add(new ErrorCode("w", 13));
		}
		if (v == null) {
			return -1;
		}
		return v;
	}

	/**
	 * Values outside 250 to 20000 add warning 14; a missing value returns -1.
	 */
	private int parseGGW(final Falldaten fall, final Result result) {
		final var v = parseIntValue(fall.ggw);
		if ((v != null)
				&& (v < 250 || v > 20000)) {
			result.errorcode.add(new ErrorCode("w", 14));
		}

		if (v == null) {
			return -1;
		}
		return v;
	}

	/**
	 * Values outside 0 to 10000 add warning 15; a missing value returns -1.
	 */
	private int parseDMB(final Falldaten fall, final Result result) {
		final var v = parseIntValue(fall.dmb);
		if ((v != null)
				&& (v < 0 || v > 10000)) {
			result.errorcode.add(new ErrorCode("w", 15));
		}

		if (v == null) {
			return -1;
		}

		return v;
	}

	/**
	 * No range warning here; a missing or non-numeric value returns -1.
	 */
	private int parseFreiwilligkeit(final Falldaten fall, final Result result) {
		final var v = parseIntValue(fall.freiwilligkeit);
		if (v == null) {
			return -1;
		}
		return v;
	}

	/**
	 * Null, empty and non-numeric input all give null. Integer.valueOf accepts a leading sign but
	 * rejects surrounding spaces, so " 5" gives null.
	 */
	private Integer parseIntValue(final String input) {
		if (input == null) {
			return null;
		}

		if (input.isEmpty()) {
			return null;
		}

		try {
			return Integer.valueOf(input);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * A non-empty override takes precedence over the case's own wohnkanton.
	 */
	private String getKanton(final Falldaten fall) {
		if (!kantonOverride.isEmpty()) {
			return kantonOverride;
		}
		return fall.wohnkanton;
	}

	/**
	 * Returning true from skip leaves that definition code out of collectCodesGroupsRules.
	 */
	private interface CodeFilter {
		boolean skip(Code code);
	}

}
