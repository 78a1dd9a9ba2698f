/*
 * Represents a product license that is either parsed from a text file or built from its fields,
 * and checks it before grouping runs. The license code is derived by joining licensee, version,
 * type, creation timestamp and module names, XOR-ing their UTF-8 bytes with a repeating key and
 * hashing them with SHA-1. Validation recomputes this code and compares it with the stored one. A
 * parse failure leaves the stored code empty, which isValid and isModuleValid reject. check ties
 * validity to a grouper version, a definition year and the module needed for a Bereich.
 */
package splg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GrouperLicense {

	/**
	 * One pattern with second precision is used to parse the third file line, to build the hashed
	 * text and to print, so a license round-trips only to the second.
	 */
	private static DateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Key bytes are XORed cyclically into the hash input; changing them changes every computed
	 * code, so existing license files would no longer match.
	 */
	private byte[] key = "SPLG Grouper Version {0}".getBytes(StandardCharsets.UTF_8);
	private String licensee;
	private int version;
	private GrouperLicenseType type;
	private Date created;
	/**
	 * Modules enter the hashed text in list order, so the same modules in another order give
	 * another code.
	 */
	private List<GrouperLicenseModule> modules = new ArrayList<GrouperLicenseModule>();
	/**
	 * An empty value marks a license that could not be parsed, and the validity checks reject it
	 * first.
	 */
	private String licensecode;

	/**
	 * An unreadable or malformed file leaves licensecode empty, so the license ends up invalid
	 * instead of the constructor throwing.
	 */
	public GrouperLicense(File file) {
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			read(reader);
		} catch (IOException ignore) {
			licensecode = "";
		} catch (Exception ignore) {
			licensecode = "";
		}
	}

	public GrouperLicense(Reader reader) {
		read(reader);
	}

	/**
	 * After trimming and dropping blank lines, the expected layout is licensee, '<version>
	 * <type>', timestamp, code, an optional 'Modules:' marker, then one module name per line; e.g.
	 * '11 Kantonslizenz' splits at the first space into version 11 and type Kantonslizenz.
	 */
	public void read(Reader input) {
		try {
			BufferedReader reader = new BufferedReader(input);
			List<String> lines = new ArrayList<String>();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				lines.add(line);
			}
			// Fewer than four non-blank lines cannot hold the header, so the license is marked
			// invalid.
			if (lines.size() < 4) {
				licensecode = "";
			} else {
				this.licensee = lines.get(0);
				// With no space, idx is -1 and the substring below throws; the catch then empties
				// the code.
				int idx = lines.get(1).indexOf(' ');
				this.version = Integer.parseInt(lines.get(1).substring(0, idx));
				this.type = GrouperLicenseType.valueOf(lines.get(1).substring(idx + 1).trim());
				this.created = datefmt.parse(lines.get(2));
				this.licensecode = lines.get(3);
				List<String> modules = lines.subList(4, lines.size());
				for (String module : modules) {
					// The marker line that toString writes is skipped; any other unknown name
					// makes valueOf throw, which empties the code.
					if (module.equals("Modules:")) {
						continue;
					}
					this.modules.add(GrouperLicenseModule.valueOf(module));
				}
			}
		} catch (Exception ignore) {
			// Fields assigned before the failure keep their values, but the empty code makes the
			// license invalid.
			licensecode = "";
		}
	}

	/**
	 * The creation date becomes the current time, which starts the expiry clock for
	 * Entwicklerlizenz.
	 */
	public GrouperLicense(String licensee, int version,
			GrouperLicenseType type, GrouperLicenseModule... modules) {
		this(licensee, version, type, new Date(), modules);
	}

	public GrouperLicense(String licensee, int version,
			GrouperLicenseType type, Date created,
			GrouperLicenseModule... modules) {
		super();
		this.licensee = licensee;
		this.version = version;
		this.type = type;
		this.created = created;
		if (modules != null) {
			this.modules.addAll(Arrays.asList(modules));
		}
		// The code is computed after every field is set, so a newly built license passes the code
		// comparison.
		this.licensecode = calculateLicensecode();
	}

	public void addModule(GrouperLicenseModule module) {
		this.modules.add(module);
		// Recomputing keeps the stored code in step with the module list; otherwise isValid would
		// reject the license.
		this.licensecode = calculateLicensecode();
	}

	/**
	 * Fails on an empty or mismatching code, on an expired developer license, or when the required
	 * version is higher than the licensed one; e.g. a license for version 11 passes for 10 and 11
	 * but not for 12.
	 */
	public boolean isValid(int requiredversion) {
		if (licensecode.isEmpty()) {
			return false;
		}
		if (!licensecode.equals(calculateLicensecode())) {
			return false;
		}
		// Developer licenses stay valid for three months and one day after creation, e.g. created
		// on day 10 of month 1, they expire after day 11 of month 4 at the same time of day.
		if (type.equals(GrouperLicenseType.Entwicklerlizenz)) {
			Calendar gui = Calendar.getInstance();
			Date now = gui.getTime();
			gui.setTime(created);
			gui.setLenient(true);
			gui.add(Calendar.MONTH, 3);
			gui.add(Calendar.DAY_OF_MONTH, 1);
			if (gui.getTime().before(now)) {
				return false;
			}
		}
		if (requiredversion > this.version) {
			return false;
		}
		return true;
	}

	/**
	 * Checks integrity the same way as isValid but ignores version and expiry; only membership in
	 * the module list decides.
	 */
	public boolean isModuleValid(GrouperLicenseModule module) {
		if (licensecode.isEmpty()) {
			return false;
		}
		if (!licensecode.equals(calculateLicensecode())) {
			return false;
		}
		return modules.contains(module);
	}

	public List<GrouperLicenseModule> getModules() {
		// Returns a copy so that callers cannot change the hashed module list without the code
		// being recomputed.
		return new ArrayList<GrouperLicenseModule>(modules);
	}
	
	public String getLicensee() {
		return licensee;
	}

	public int getVersion() {
		return version;
	}

	public GrouperLicenseType getType() {
		return type;
	}

	public Date getCreated() {
		return created;
	}

	public String getLicensecode() {
		return licensecode;
	}

	/**
	 * E.g. licensee 'A', version 11 and type Kantonslizenz give 'A11Kantonslizenz', followed by
	 * the formatted date and the module names. The 20-byte SHA-1 digest is printed as ten
	 * dash-separated groups of four hex digits. If SHA-1 is unavailable, the empty result makes
	 * both validity checks fail.
	 */
	private String calculateLicensecode() {
		StringBuilder text = new StringBuilder();
		text.append(licensee);
		text.append(version);
		text.append(type);
		text.append(datefmt.format(created));
		for (GrouperLicenseModule module : modules) {
			text.append(module);
		}

		byte[] inputbytes = text.toString().getBytes(Charset.forName("UTF-8"));

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			// XOR the input bytes with the repeating key
			for (int i = 0, j = 0; i < inputbytes.length; i++, j++) {
				if (j >= key.length) {
					j = 0;
				}
				inputbytes[i] = (byte) (inputbytes[i] ^ key[j]);
			}

			StringBuilder digeststr = new StringBuilder();
			byte[] digest = md.digest(inputbytes);
			for (int i = 0; i < digest.length; i++) {
				// A dash goes before every even byte index except 0, so each group holds two
				// bytes.
				if (i > 0 && i % 2 == 0) {
					digeststr.append("-");
				}
				// For a byte, %02x prints the unsigned two-digit form, e.g. -1 becomes ff.
				digeststr.append(String.format("%02x", digest[i]));
			}
			return digeststr.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return "";
	}

	/**
	 * Get a file in a given path, if it is recognized as a licensefile.
	 * 
	 * @param path path to look the licensefile in
	 * @return the recognized licensefile, null if none
	 */
	public static File getLicFile(File path) {
		// Returns the first entry whose name, ignoring case, starts with 'license' and ends with
		// '.txt', e.g. License-Spital.TXT; which one is first depends on the file system's listing
		// order.
		if (!path.isDirectory()) {
			return null;
		}
		// listFiles returns null when the directory cannot be read.
		if (path.listFiles() == null) {
			return null;
		}
		for (File file : path.listFiles()) {
			String filename = file.getName();
			if (filename.toLowerCase().startsWith("license") && filename.toLowerCase().endsWith(".txt")) {
				return file;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// An invalid license prints as an empty string.
		if (licensecode == null || licensecode.equals("")) {
			return "";
		}
		// Writes the same layout that read expects, so the output can be parsed back into a
		// license with an equal code.
		StringBuilder res = new StringBuilder();
		// header
		res.append(licensee).append("\r\n");
		res.append(version + " " + type).append("\r\n");
		res.append(datefmt.format(created) + "\r\n");
		res.append(licensecode).append("\r\n");
		// modules
		res.append("Modules:\r\n");
		for (GrouperLicenseModule module : modules) {
			res.append(module).append("\r\n");
		}
		return res.toString();
	}

	/**
	 * Throws exception if grouper version or bereich is not supported by this
	 * license
	 * 
	 * @param grouperversion
	 * @param bereich
	 */
	public void check(int grouperversion, Bereich bereich, SplgDefinition definition) {
		// This first call covers code integrity, expiry and the grouper version.
		if (!isValid(grouperversion)) {
			throw new IllegalStateException("License not valid for grouper " + grouperversion);
		}
		int defversion = definition.getYear();
		// licenses up to version 10: definition year 2021 corresponds to version 10
		if (getVersion() <= 10) {
			// Licenses up to version 10 count from definition year 2021, e.g. year 2023 becomes
			// 2023 - 2021 + 10 = 12; newer licenses compare the year itself.
			defversion = defversion - 2021 + 10;
		}
		if (!isValid(defversion)) {
			throw new IllegalStateException("License not valid for definition year " + definition.getYear());
		}

		checkBereich(bereich);
	}

	/**
	 * Only these three Bereich values require a module; any other value passes.
	 */
	private void checkBereich(Bereich bereich) {
		if (bereich == Bereich.Akutsomatik) {
			if (!isModuleValid(GrouperLicenseModule.Grouper_Akutsomatik)) {
				throw new IllegalStateException("License not valid for Akutsomatik");
			}
		}
		if (bereich == Bereich.Rehabilitation) {
			if (!isModuleValid(GrouperLicenseModule.Grouper_Rehabilitation)) {
				throw new IllegalStateException("License not valid for Rehabiliation");
			}
		}
		if (bereich == Bereich.Psychiatrie) {
			if (!isModuleValid(GrouperLicenseModule.Grouper_Psychiatrie)) {
				throw new IllegalStateException("License not valid for Psychiatrie");
			}
		}
	}
}
