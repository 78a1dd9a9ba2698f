/*
 * Builds an in-memory hospital list from JSON or semicolon-separated legacy files and answers
 * whether a hospital site holds a given SPLG on a date. The loaders put lists of LA entries (an
 * SPLG code with a validity period) into las, keyed by a string of BUR number, two location parts,
 * canton and reference flag; each list is also filed under a hospital-level key with empty
 * locations. spitaeler and standorte collect distinct hospitals and sites in load order. getStatus
 * and hasLA query las, and hasLA falls back from the exact key to reference and hospital-level
 * keys. Later files never replace keys already present, except for a location-less entry claiming
 * its hospital-level key.
 */
package splg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import splg.json.JsonObject;
import splg.json.JsonParser;
import splg.json.JsonValue;

/**
 * Laden und Überprüfen von Spitallisten.
 */
public class Spitalliste implements Iterable<String> {

    /**
     * Speichert eine Leistungsauftragsfreischaltung und einen Gültigkeitsbereich.
     */
    public class LA implements Comparable<LA> {

        /**
         * The code this entry grants, such as "BPE", compared by exact string match in hasLA.
         */
        public String splg;
        public Date validFrom;
        public Date validTo;

        /**
         * Defaults to the list's year; as an inner class it reads year and datefmtfull of the
         * enclosing list when constructed. For year 2024 the period is 01.01.2024 00:00 to
         * 31.12.2024 00:00.
         */
        public LA(String splg) {
            this.splg = splg;
            try {
                this.validFrom = datefmtfull.parse("01.01." + year);
                this.validTo = datefmtfull.parse("31.12." + year);
            } catch (ParseException ex) {
                this.validFrom = new Date(0);
                this.validTo = new Date(Long.MAX_VALUE);
            }
        }

        public LA(String splg, Date validFrom, Date validTo) {
            this.splg = splg;
            this.validFrom = validFrom;
            this.validTo = validTo;
        }

        /**
         * Both ends are inclusive: a date equal to validFrom or to validTo counts as valid.
         */
        public boolean isValid(Date date) {
            return validFrom.compareTo(date) <= 0 && date.compareTo(validTo) <= 0;
        }

        /**
         * Prefixes BP codes with "0" and others with "1", so "BPE" → "0BPE" sorts before "URO1" →
         * "1URO1", and each group sorts alphabetically.
         */
        private String getCompKey() {
            var bp = splg.startsWith("BP") ? "0" : "1";
            return bp + splg;
        }

        @Override
        public int compareTo(LA la) {
            return getCompKey().compareTo(la.getCompKey());
        }

    }

    /**
     * SimpleDateFormat is lenient by default, so an out-of-range day rolls over: "31.02.2024"
     * parses as 2 March 2024.
     */
    private DateFormat datefmtfull = new SimpleDateFormat("dd.MM.yyyy");

    public Bereich bereich;
    public int year;
    public String listversion;
    public List<String> filenames = new ArrayList<>();
    /**
     * Insertion order matters: iteration and referenz_key follow it, so the first reference key
     * loaded wins a lookup.
     */
    public Map<String, List<LA>> las = new LinkedHashMap<>();
    public List<String> spitaeler = new ArrayList<>();
    public List<String> standorte = new ArrayList<>();
    /**
     * Hospital-level keys that an entry without location set itself. Entries with a location
     * leave them as they are.
     */
    private Set<String> explicitSpitalKeys = new HashSet<>();

    /**
     * Lädt eine Spitalliste im JSON-Format (*.json) oder Format (*.dat).
     * 
     * @param file Speicherort im Filesystem
     * @param bereich Bereich der Spitalliste
     * @param year Jahr der Spitalliste
     * @return Spitalliste
     * @throws IOException
     */
    public static Spitalliste load(File file, Bereich bereich, int year) throws IOException {
        // Delegates to the list loader, so the file extension decides between JSON and legacy
        // format.
        return load(Collections.singletonList(file), bereich, year);
    }

    /**
     * Lädt eine Spitalliste aus einem Reader im JSON-Format.
     */
    public static Spitalliste load(Reader reader, Bereich bereich, int year, String filename) throws IOException {
        // bereich, year and listversion are only initial values: fromJSON overwrites them with the
        // file's own values.
        var sl = new Spitalliste();
        sl.bereich = bereich;
        sl.year = year;
        sl.listversion = year + ".1";
        sl.filenames.add(filename);
        sl.fromJSON(reader);
        return sl;
    }

    /**
     * Lädt mehrere Spitallisten und vereinigt diese zu einer Spitalliste. Bereits vorhandene Einträge werden nicht
     * überschrieben.
     * 
     * @param files Speicherort im Filesystem
     * @param bereich Bereich der Spitallisten
     * @param year Jahr der Spitallisten
     * @return Spitalliste
     * @throws IOException
     */
    public static Spitalliste load(List<File> files, Bereich bereich, int year) throws IOException {
        var sl = new Spitalliste();
        sl.bereich = bereich;
        sl.year = year;
        sl.listversion = year + ".1";
        // Files are read in order; since existing keys are kept, an earlier file wins for a
        // duplicate key. Any name not ending in .json is read as legacy format.
        for (var file : files) {
            if (file.getName().toLowerCase().endsWith(".json")) {
                sl.fromJSON(file);
            } else {
                sl.fromLegacy(file);
            }
            sl.filenames.add(file.getName());
        }
        return sl;
    }

    /**
     * Lädt eine zusätzlichen Spitalliste aus einem Reader im JSON-Format.
     */
    public void loadAdditional(Reader reader, String filename) throws IOException {
        // Entries merge into the existing map under the same precedence rules, and bereich, year
        // and listversion take this file's values.
        fromJSON(reader);
        filenames.add(filename);
    }

    /**
     * Lädt eine zusätzlichen Spitalliste im JSON-Format.
     * 
     * @param file Speicherort im Filesystem
     * @throws IOException
     */
    public void loadAdditional(File file) throws IOException {
        fromJSON(file);
        filenames.add(file.getName());
    }

    private void fromJSON(File file) throws IOException {
        // The UTF-8 reader is closed once parsing ends, even when it fails.
        try (var reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            fromJSON(reader);
        }
    }

    private void fromJSON(Reader reader) throws IOException {
        fromJSON(new JsonParser(reader).parseObject());
    }

    /**
     * A date that cannot be parsed becomes 1 January of year at 00:00:00.000 local time; each
     * field set here overrides the current time Calendar starts from.
     */
    private Date parseDateBegin(String date) {
        Date value;
        try {
            value = datefmtfull.parse(date);
        } catch (ParseException e) {
            var cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            value = cal.getTime();
        }
        return value;
    }

    /**
     * The fallback is 31 December of year at 23:59:59.999, so the whole last day lies inside the
     * period.
     */
    private Date parseDateEnd(String date) {
        Date value;
        try {
            value = datefmtfull.parse(date);
        } catch (ParseException e) {
            var cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
            cal.set(Calendar.DAY_OF_MONTH, 31);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            value = cal.getTime();
        }
        return value;
    }

    public void fromJSON(JsonObject root) {
        // Files whose "id" is not "spitalliste" are rejected before anything is changed.
        if (!root.getString("id", "").equals("spitalliste")) {
            throw new RuntimeException("Invalid spitalliste format");
        }
        // A missing or unknown type falls back to Akutsomatik.
        switch (root.getString("type", "akutsomatik")) {
        case "akutsomatik": bereich = Bereich.Akutsomatik; break;
        case "rehabilitation": bereich = Bereich.Rehabilitation; break;
        case "psychiatrie": bereich = Bereich.Psychiatrie; break;
        default: bereich = Bereich.Akutsomatik; break;
        }
        // Read before the lists, so the date suffixes and the BPN default below use the file's
        // year.
        year = root.getInt("year", 1970);
        listversion = root.getString("listversion");
        for (JsonValue item : root.getList("lists")) {
            var obj1 = item.asObject();
            var burnr = obj1.getString("burnr");
            var plz1 = obj1.getString("plz", "");
            // "location" is the second location part of the key; absent, it leaves an empty
            // segment.
            var plz2 = obj1.getString("location", "");
            // Entries count as reference entries unless "reference" is false.
            var ref =  obj1.getBoolean("reference", true);
            var kanton = obj1.getString("canton");
            var key = key(burnr, plz1, plz2, kanton, ref);
            List<LA> list = new ArrayList<>();
            boolean hasBPE = false;
            for (JsonValue item2 : obj1.getList("splgs")) {
                var obj2 = item2.asObject();
                var splg = obj2.getString("splg");
                // valid_from and valid_to hold a day-month prefix to which year is appended:
                // "01.03." with year 2024 gives "01.03.2024". Unparseable values fall back to the
                // start or end of the year.
                var validFrom = parseDateBegin(obj2.getString("valid_from", "01.01.") + year);
                var validTo = parseDateEnd(obj2.getString("valid_to", "31.12.") + year);
                list.add(new LA(splg, validFrom, validTo));
                if (splg.equals("BPE")) {
                    hasBPE = true;
                }
            }
            // The hospital-level key collects one list per hospital. Once a second entry with a
            // different location reaches it, it becomes an empty immutable list, so an ambiguous
            // hospital-level lookup grants nothing. An entry without location replaces that list
            // and is kept.
            var spitalKey = key(burnr, "", "", kanton, ref);
            if (!spitalKey.equals(key)) {
                if (!las.containsKey(spitalKey)) {
                    las.put(spitalKey, list);
                } else if (!explicitSpitalKeys.contains(spitalKey)) {
                    las.put(spitalKey, Collections.emptyList());
                }
            }
            // With && binding tighter than ||, a location-less entry always replaces its
            // hospital-level key the first time, because add returns true; a repeated
            // location-less entry is dropped. Example: "123" at plz "8000" first files its list
            // under "123___ZH_1"; a later location-less "123" overwrites that key and marks it, so
            // further located entries leave it alone.
            if (spitalKey.equals(key) && explicitSpitalKeys.add(key) || !las.containsKey(key)) {
                // The same list object may already sit under spitalKey, so the added BPN shows
                // there too. For a duplicate key the first entry wins and this list is dropped.
                if (!hasBPE && bereich == Bereich.Akutsomatik) {
                    // BPN receives the whole-year default period of the single-argument
                    // constructor.
                    list.add(new LA("BPN"));
                }
                las.put(key, list);
            }
            if (!spitaeler.contains(burnr)) {
                spitaeler.add(burnr);
            }
            // Sites are named "burnr_plz" or "burnr_plz_location", for example "123_8000_2".
            var standort = burnr + "_" + plz1;
            if (!plz2.isEmpty()) {
                standort += "_" + plz2;
            }
            if (!standorte.contains(standort)) {
                standorte.add(standort);
            }
        }
    }

    private void fromLegacy(File file) throws IOException {
        // Only a name of "Spitalliste", two characters, "_", digits and dots, ending in ".dat",
        // sets these fields: "SpitallisteZH_2024.1.dat" gives listversion "2024.1" and year 2024.
        // "SpitallisteZH_" has the length of any matching prefix. Other names keep the current
        // values.
        if (file.getName().matches("Spitalliste.._[0-9.]+\\.dat")) {
            bereich = Bereich.Akutsomatik;
            listversion = file.getName().substring(
                "SpitallisteZH_".length(), 
                file.getName().length() - ".dat".length()
            );
            year = Integer.parseInt(listversion.substring(0, 4));
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {
            String line = reader.readLine();
            while (line != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    // Line layout is burnr;location;reference;canton;splg..., for example
                    // "123;8000-2;1;ZH;BP;URO1-0301-0630". The location "8000-2" splits into
                    // "8000" and "2", and reference "1" means true.
                    var fields = line.split(";");
                    String burnr = fields[0];
                    String standort1 = fields[1];
                    String standort2 = "";
                    if (standort1.indexOf('-') != -1) {
                        var items = standort1.split("-");
                        standort1 = items[0];
                        standort2 = items[1];
                    }
                    boolean ref = fields[2].equals("1");
                    String canton = fields[3];
                    List<LA> list = new ArrayList<>();
                    boolean hasBPE = false;
                    for (var field : Arrays.asList(fields).subList(4, fields.length)) {
                        var isBPE = false;
                        LA la = null;
                        // optional validity period: SPLG-MMDD-MMDD
                        if (field.indexOf('-') != -1) {
                            // "URO1-0301-0630" gives splg "URO1", validFrom 01.03.year and validTo
                            // 30.06.year at 00:00, since MMDD "0630" is rearranged to "30.06.". A
                            // date part not four characters long keeps the whole-year default.
                            var items = field.split("-");
                            var splg = items[0];
                            la = new LA(splg);
                            isBPE = splg.equals("BPE");
                            if (items.length > 1) {
                                var date = items[1];
                                if (date.length() == 4) {
                                    la.validFrom = parseDateBegin(
                                        date.substring(2) + "." + date.substring(0, 2) + "." + year);
                                }
                            }
                            if (items.length > 2) {
                                var date = items[2];
                                if (date.length() == 4) {
                                    la.validTo = parseDateEnd(
                                        date.substring(2) + "." + date.substring(0, 2) + "." + year);
                                }
                            }
                        } else {
                            la = new LA(field);
                            isBPE = field.equals("BPE");
                        }
                        list.add(la);
                        if (isBPE) {
                            hasBPE = true;
                        }
                    }
                    var key = key(burnr, standort1, standort2, canton, ref);
                    var spitalKey = key(burnr, "", "", canton, ref);
                    // Same precedence as the JSON loader, except that here the entry's own key is
                    // stored before the hospital-level key is updated.
                    if (key.equals(spitalKey) && explicitSpitalKeys.add(key) || !las.containsKey(key)) {
                        if (!hasBPE && bereich == Bereich.Akutsomatik) {
                            list.add(new LA("BPN"));
                        }
                        las.put(key, list);
                    }
                    if (!spitalKey.equals(key)) {
                        if (!las.containsKey(spitalKey)) {
                            las.put(spitalKey, list);
                        } else if (!explicitSpitalKeys.contains(spitalKey)) {
                            las.put(spitalKey, Collections.emptyList());
                        }
                    }
                    if (!spitaeler.contains(burnr)) {
                        spitaeler.add(burnr);
                    }
                    // Legacy site names join the two locations with "-", as in "123_8000-2", while
                    // JSON-loaded names use "_".
                    if (standort2.isEmpty()) {
                        if (!standorte.contains(burnr + "_" + standort1)) {
                            standorte.add(burnr + "_" + standort1);
                        }
                    } else {
                        if (!standorte.contains(burnr + "_" + standort1 + "-" + standort2)) {
                            standorte.add(burnr + "_" + standort1 + "-" + standort2);
                        }
                    } 
                }
                line = reader.readLine();
            }
        }
    }

    public ListState getStatus(String burnr, String standort1, String kanton) {
        // Looks up the first location alone, with an empty second location.
        return getStatus(burnr, standort1, "", kanton);
    }

    /**
     * Only the exact non-reference key counts as a local list. Otherwise any reference entry with
     * the same BUR number and both location parts is accepted, whatever its canton.
     */
    public ListState getStatus(String burnr, String standort1, String standort2, String kanton) {
        var key = key(burnr, standort1, standort2, kanton, false);
        if (las.containsKey(key)) {
            return ListState.LOCAL_LIST_EXISTS;
        } else {
            var key2 = referenz_key(burnr, standort1, standort2);
            if (las.containsKey(key2)) {
                return ListState.REFERENCE_LIST_EXISTS;
            } else {
                return ListState.NO_LIST_EXISTS;
            }
        }
    }

    /**
     * Takes the first key present in this order: exact local, exact reference, first location only
     * (local, then reference), hospital level (local, then reference). It then looks for splg
     * valid on patdat; if that fails, any code starting with "BP" or "NLG" is retried as "BPN".
     * Example: "BPE" is missing but the default BPN exists, so the second loop returns true.
     */
    public boolean hasLA(String burnr, String standort1, String standort2, String kanton, String splg, Date patdat) {
        var key1 = key(burnr, standort1, standort2, kanton, false);
        if (!las.containsKey(key1)) {
            key1 = referenz_key(burnr, standort1, standort2);
        }
        if (!las.containsKey(key1)) {
            key1 = key(burnr, standort1, "", kanton, false);
        }
        if (!las.containsKey(key1)) {
            key1 = referenz_key(burnr, standort1, "");
        }
        if (!las.containsKey(key1)) {
            key1 = key(burnr, "", "", kanton, false);
        }
        if (!las.containsKey(key1)) {
            key1 = referenz_key(burnr, "", "");
        }
        if (!las.containsKey(key1)) {
            return false;
        }
        var list = las.get(key1);
        for (var la : list) {
            if (la.splg.equals(splg) && la.isValid(patdat)) {
                return true;
            }
        }
        if (splg.startsWith("BP") || splg.equals("NLG")) {
            splg = "BPN";
        }
        for (var la : list) {
            if (la.splg.equals(splg) && la.isValid(patdat)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasLA(String burnr, String standort1, String standort2, String kanton, String splg) {
        Date date = null;
        try {
            // The date defaults to 1 January of the list's year at 00:00.
            date = datefmtfull.parse("01.01." + year);
        } catch (ParseException ex) {
        }
        return hasLA(burnr, standort1, standort2, kanton, splg, date);
    }

    /**
     * key("123", "8000", "", "ZH", false) gives "123_8000__ZH_0".
     */
    private String key(String burnr, String standort1, String standort2, String kanton, boolean referenz) {
        return burnr + "_" + standort1 + "_" + standort2 + "_" + kanton + "_" + (referenz ? "1" : "0");
    }

    /**
     * Scans keys in insertion order, splitting on "_"; the canton part (index 3) is ignored, and
     * the first reference key with matching BUR number and locations is returned.
     */
    private String referenz_key(String burnr, String standort1, String standort2) {
        for (var key : las.keySet()) {
            var keys = key.split("_");
            if (keys[0].equals(burnr) && keys[1].equals(standort1) && keys[2].equals(standort2) && keys[4].equals("1")) {
                return key;
            }
        }
        return "";
    }

    /**
     * New LAs get the whole-year default period. A hospital-level key set to the immutable empty
     * list after conflicting locations makes add throw UnsupportedOperationException.
     */
    public void addLA(String key, String splg) {
        if (!las.containsKey(key)) {
            las.put(key, new ArrayList<>());
        }
        las.get(key).add(new LA(splg));
    }

    /**
     * Returns the stored list itself, or null for an unknown key; changes to it change the
     * hospital list.
     */
    public List<LA> get(String key) {
        return las.get(key);
    }

    @Override
    public Iterator<String> iterator() {
        // Iterates the keys of las in load order.
        return las.keySet().iterator();
    }

}
