/*
 * Finds and loads Spitalliste and definition files for a Bereich and year from configured zip
 * files or directories, and merges in lists registered in code. Callers build one with create and
 * the with-methods, then call findSpitallisten or findDefinition, either with a version string
 * such as A_2019_COVID or with Bereich, year and an optional kuerzel. matchingFilenameSL and
 * matchingFilenameDef strip an optional prefix from file names and then compare the area letter,
 * the year, a numeric version part and the kuerzel. Definitions come from the single defdir, while
 * lists may come from several sldirs and are merged into one Spitalliste.
 */
package splg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Configurator {
	
	/**
	 * Either a zip file or a directory; while it is null, findDefinition returns empty for any
	 * valid version.
	 */
	private File defdir;
	/**
	 * Each entry may be a zip file or a directory; all zips are scanned before any directory,
	 * whatever order they were added in.
	 */
	private List<File> sldirs = new ArrayList<>();
	/**
	 * Lists registered in code, keyed by slkey and kept in insertion order so they merge in that
	 * order; registering the same key again replaces its list.
	 */
	private LinkedHashMap<String,List<String>> sls = new LinkedHashMap<>();
	
	
	
	public static Configurator create() {
		return new Configurator();
	}
	
	
	
	/**
	 * Replaces any earlier definitions location, since only one is kept.
	 */
	public Configurator withDefinitionsDir(File dir) {
		defdir = dir;
		return this;
	}
	
	/**
	 * Adds a list location rather than replacing the earlier ones.
	 */
	public Configurator withSpitallistenDir(File dir) {
		sldirs.add(dir);
		return this;
	}
	
	/**
	 * The las varargs become the entries stored for this key; for Akutsomatik, findSpitallisten
	 * later adds BPN when BPE is absent.
	 */
	public Configurator withSpitalliste(Bereich bereich, int version, String spital, String standort, String kanton, boolean akut, String kuerzel, String... las) {
		String key = slkey(bereich, version, spital, standort, kanton, kuerzel, akut);
		sls.put(key, Arrays.asList(las));
		return this;
	}
	
		
	
	/**
	 * Joins the parts with underscores and writes akut as 1 or 0, with kuerzel before akut, e.g.
	 * Akutsomatik_2019_S1_X_ZH_COVID_1. findSpitallisten splits this by position, so no part may
	 * contain an underscore. Because the last part is never empty, split keeps all seven positions
	 * even when standort or kanton is empty.
	 */
	private String slkey(Bereich bereich, int version, String spital, String standort, String kanton, String kuerzel, boolean akut) {
		return bereich+"_"+version+"_"+spital+"_"+standort+"_"+kanton+"_"+kuerzel+"_"+(akut ? "1" : "0");
	}
	
	
	
	// gültige Beispiele: A_2019, A_2019_COVID, P_2020_COVID
	public Spitalliste findSpitallisten(String slversion) {
		// split slversion into bereich, year, kuerzel
		String[] parts = slversion.split("_");
		// Needs at least the area letter and the year; a third part is taken as the kuerzel, and
		// more parts are rejected below.
		if (parts.length<2) throw new IllegalStateException("Invalid slversion "+slversion);
		Bereich bereich;
		switch (parts[0]) {
		case "A" : bereich = Bereich.Akutsomatik; break;
		case "R" : bereich = Bereich.Rehabilitation; break;
		case "P" : bereich = Bereich.Psychiatrie; break;
		default: throw new IllegalStateException("Invalid slversion "+slversion);
		}
		int year;
		try { year = Integer.parseInt(parts[1]); } catch (NumberFormatException ex) {
			throw new IllegalStateException("Invalid slversion "+slversion);
		}
		// Years outside 2012 to 2099 are rejected as invalid rather than reported as not found.
		if (year<2012 || year>2099) throw new IllegalStateException("Invalid slversion "+slversion);
		if (parts.length==2) {
			return findSpitallisten(bereich, year);
		} else if (parts.length==3) {
			return findSpitallisten(bereich, year, parts[2]);
		} else {
			throw new IllegalStateException("Invalid slversion "+slversion);
		}
	}
	
	
	
	public Spitalliste findSpitallisten(Bereich bereich, int version) {
		return findSpitallisten(bereich, version, "");
	}
	
	/**
	 * Accepts names like sl_A_2019_1_COVID.json: after the optional prefix come the area letter,
	 * the matching year and a numeric third part. A fourth part is always required, even for an
	 * empty kuerzel, and it must equal a non-empty kuerzel; parts beyond the fourth are ignored.
	 */
	private boolean matchingFilenameSL(Bereich bereich, int version, String kuerzel, String filename) {
		// Keeps files whose names start with splg out of the list search, ignoring case.
		if (filename.toLowerCase().startsWith("splg")) return false;
		int d = filename.lastIndexOf('.');
		if (d==-1) return false;
		String name = filename.substring(0, d);
		String suffix = filename.substring(d + 1);
		// The suffix test is case-sensitive, so a .JSON file is skipped.
		if (!suffix.equals("json") && !suffix.equals("dat")) return false;
		// optionales Präfix "spitalliste_", "spitallisten_" oder "sl_", danach Bereich_Jahr_Version_Kuerzel
		if (name.toLowerCase().startsWith("spitalliste_")) name = name.substring("spitalliste_".length());
		else if (name.toLowerCase().startsWith("spitallisten_")) name = name.substring("spitallisten_".length());
		else if (name.toLowerCase().startsWith("sl_")) name = name.substring("sl_".length());
		String[] parts = name.split("_");
		if (parts.length<4) return false;
		if (!parts[0].equals(bereich.toString().substring(0,1))) return false; // "A" oder "R" oder "P"
		Optional<Integer> oversion = parseIntOptional(parts[1]);
		if (!oversion.isPresent()) return false;
		if (oversion.get()!=version) return false;
		// The third part is only checked to be numeric; its value does not choose between files
		// here.
		if (!parseIntOptional(parts[2]).isPresent()) return false;
		if (!kuerzel.equals("") && !kuerzel.equals(parts[3])) return false;
		return true;
	}
		
	/**
	 * Merges lists from zips, then directories, then registered entries into one Spitalliste; when
	 * nothing matches, only bereich and year are set.
	 */
	public Spitalliste findSpitallisten(Bereich bereich, int version, String kuerzel) {
		Spitalliste sl = new Spitalliste();
		sl.bereich = bereich;
		sl.year = version;
		for (File f : sldirs) {
			if (f.isFile()) {
				try {
					try (ZipInputStream zis = new ZipInputStream(new FileInputStream(f))) {
						for (ZipEntry ze = zis.getNextEntry(); ze!=null; ze = zis.getNextEntry()) {
							if (matchingFilenameSL(bereich, version, kuerzel, ze.getName())) {
								// Reads only the current entry's bytes, which loadAdditional
								// decodes as UTF-8 together with the entry name.
								byte[] bytes = zis.readAllBytes();
								sl.loadAdditional(new InputStreamReader(
									new ByteArrayInputStream(bytes), StandardCharsets.UTF_8),
									ze.getName());
								// With a kuerzel only the first matching entry per zip is loaded; an
								// empty kuerzel loads every matching entry.
								if (!kuerzel.equals("")) break;
							}
						}
					}
				} catch (Exception e) {
					// A failing zip is skipped and the scan continues.
					e.printStackTrace();
				}
			}
		}
		for (File dir : sldirs) {
			if (dir.isDirectory()) {
				// Unlike zips with a kuerzel, every matching file in a directory is loaded.
				for (File f : dir.listFiles()) {
					if (matchingFilenameSL(bereich, version, kuerzel, f.getName())) {
						try {
							// IO errors are printed and that file is skipped, so the remaining
							// files still load.
							sl.loadAdditional(f);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		for (String key : sls.keySet()) {
			// key: bereich_version_spital_standort_kanton_kuerzel_akut
			String[] parts = key.split("_");
			// Here parts[0] is the full enum name, unlike the one-letter code in file names.
			if (!parts[0].equals(bereich.toString())) continue;
			if (Integer.parseInt(parts[1])!=version) continue;
			// An empty kuerzel takes registered lists of every kuerzel for that area and year.
			if (!kuerzel.equals("") && !parts[5].equals(kuerzel)) continue;
			boolean has_BPE = false;
			// k is the key that Spitalliste reads, burnr_standort1_standort2_kanton_referenz, with
			// spital as burnr, an empty standort2 and the akut flag as referenz.
			String k = parts[2]+"_"+parts[3]+"__"+parts[4]+"_"+parts[6];
			for (String la : sls.get(key)) {
				sl.addLA(k, la);
				if (la.equals("BPE")) has_BPE = true; 
			}
			// For Akutsomatik a list without BPE gets BPN added, e.g. entries X, Y become X, Y,
			// BPN, while a list containing BPE is left unchanged.
			if (!has_BPE && bereich==Bereich.Akutsomatik) {
				sl.addLA(k, "BPN");
			}
			// The contains checks keep spitaeler and standorte free of duplicates, because several
			// keys can share a spital or a site.
			if (!sl.spitaeler.contains(parts[2])) sl.spitaeler.add(parts[2]);
			// The site key is spital_standort, with _kanton appended only when kanton is not
			// empty, e.g. S1_X_ZH or S1_X.
			k = parts[2] + "_" + parts[3];
			if (!parts[4].isEmpty()) {
				k += "_" + parts[4];
			}
			if (!sl.standorte.contains(k)) sl.standorte.add(k);
		}
		return sl;
	}
	
	

	// gültige Beispiele: A_2019, A_2019_COVID, P_2020_COVID
	public Optional<SplgDefinition> findDefinition(String splgversion) {
		String[] parts = splgversion.split("_");
		if (parts.length<2) throw new IllegalStateException("Invalid release "+splgversion);
		Bereich bereich;
		switch (parts[0]) {
		case "A" : bereich = Bereich.Akutsomatik; break;
		case "R" : bereich = Bereich.Rehabilitation; break;
		case "P" : bereich = Bereich.Psychiatrie; break;
		default: throw new IllegalStateException("Invalid release "+splgversion);
		}
		int year;
		try { year = Integer.parseInt(parts[1]); } catch (NumberFormatException ex) {
			throw new IllegalStateException("Invalid release "+splgversion);
		}
		if (year<2012 || year>2099) throw new IllegalStateException("Invalid release "+splgversion);
		if (parts.length==2) {
			return findDefinition(bereich, year);
		} else if (parts.length==3) {
			return findDefinition(bereich, year, parts[2]);
		} else {
			throw new IllegalStateException("Invalid release "+splgversion);
		}
	}
	
	public Optional<SplgDefinition> findDefinition(Bereich bereich, int version) {
		return findDefinition(bereich, version, "");
	}
	
	/**
	 * Works like matchingFilenameSL, but the splg_ and def_ prefixes are matched case-sensitively
	 * and only three parts are required. The kuerzel must match exactly: an empty kuerzel accepts
	 * only names without a fourth part, such as A_2019_2.json, and COVID accepts
	 * A_2019_2_COVID.json.
	 */
	private boolean matchingFilenameDef(Bereich bereich, int version, String kuerzel, String filename) {
		// Skips list files and names starting with cat_, ignoring case in both checks.
		if (filename.toLowerCase().startsWith("spitalliste")) return false;
		if (filename.toLowerCase().startsWith("cat_")) return false;
		int d = filename.lastIndexOf('.');
		if (d==-1) return false;
		String name = filename.substring(0, d);
		String suffix = filename.substring(d + 1);
		if (!suffix.equals("json") && !suffix.equals("dat")) return false;
		// optionales Präfix "splg_" oder "def_", danach Bereich_Jahr_Version[_Kuerzel]
		if (name.startsWith("splg_")) name = name.substring("splg_".length());
		else if (name.startsWith("def_")) name = name.substring("def_".length());
		String[] parts = name.split("_");
		if (parts.length<3) return false;
		if (!parts[0].equals(bereich.toString().substring(0,1))) return false; // "A" oder "R" oder "P"
		Optional<Integer> oversion = parseIntOptional(parts[1]);
		if (!oversion.isPresent()) return false;
		if (oversion.get()!=version) return false;
		if (!parseIntOptional(parts[2]).isPresent()) return false;
		String k = "";
		if (parts.length>=4) k = parts[3];
		if (!kuerzel.equals(k)) return false;
		return true;
	}
	
	/**
	 * Returns the numeric third part after the prefix, e.g. 2 for def_A_2019_2.json. It is only
	 * called on names that matchingFilenameDef accepted, so the dot and the numeric part are
	 * present.
	 */
	private int getDefVersion(String filename) {
		String name = filename.substring(0, filename.lastIndexOf('.'));
		if (name.startsWith("splg_")) name = name.substring("splg_".length());
		else if (name.startsWith("def_")) name = name.substring("def_".length());
		return parseIntOptional(name.split("_")[2]).get();
	}
	
	/**
	 * A zip defdir yields the first matching entry in archive order, while a directory yields the
	 * match with the highest version part.
	 */
	public Optional<SplgDefinition> findDefinition(Bereich bereich, int version, String kuerzel) {
		if (defdir==null) return Optional.empty();
		if (defdir.isFile()) {
			try {
				try (ZipInputStream zis = new ZipInputStream(new FileInputStream(defdir))) {
					for (ZipEntry ze = zis.getNextEntry(); ze!=null; ze = zis.getNextEntry()) {
						String filename = ze.getName();
						if (matchingFilenameDef(bereich, version, kuerzel, filename)) {
							byte[] bytes = zis.readAllBytes();
							// .dat entries are gzip-compressed and are unpacked before loading;
							// .json entries are read as UTF-8 directly.
							if (filename.endsWith(".dat")) {
								return Optional.of(SplgDefinition.load(new InputStreamReader(
										new GZIPInputStream(new ByteArrayInputStream(bytes)), StandardCharsets.UTF_8)));								
							} else {
								return Optional.of(SplgDefinition.load(new InputStreamReader(
										new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)));
							}
						}
					}
				}
			} catch (Exception e) {
				// Any error inside the zip is printed and ends in an empty result, without trying
				// later entries.
				e.printStackTrace();
			}
			return Optional.empty();
		} else {
			File result = null;
			// Because the start value is 0, a file whose version part is 0 or negative is never
			// chosen; on equal versions the first file listed is kept.
			int resultVersion = 0;
			for (File f : defdir.listFiles()) {
				String filename = f.getName();
				if (matchingFilenameDef(bereich, version, kuerzel, filename)) {
					int v = getDefVersion(filename);
					if (v>resultVersion) {
						result = f;
						resultVersion = v;
					}
				}
			}
			if (result==null) return Optional.empty();
			try {
				return Optional.of(SplgDefinition.load(result));
			} catch (IOException e) {
				// A load failure becomes an empty result without printing, unlike the zip branch.
				return Optional.empty();
			}
		}
	}
	
	/**
	 * Wraps Integer.valueOf so that non-numeric parts become empty instead of throwing; a leading
	 * + or - is accepted.
	 */
	private Optional<Integer> parseIntOptional(String value) {
		try {
			return Optional.of(Integer.valueOf(value));
		} catch (NumberFormatException ex) {
			return Optional.empty();
		}
	}
}
