/*
 * Collects the grouping output for one case, identified by fallid and slst; the lists and sets
 * start empty and callers fill them.
 */
package splg;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Result {

	public String fallid;
	public String splg;
	public List<String> lgs = new ArrayList<String>();
	public List<String> quer = new ArrayList<String>();
	public List<String> mfzs = new ArrayList<String>();
	public List<String> mfzo = new ArrayList<String>();
	public List<MFZOPoints> points = new ArrayList<MFZOPoints>();
	public int slst;
	public int lactrl = 0;
	/**
	 * A TreeSet keeps the codes sorted and drops duplicates.
	 */
	public Set<String> lactrlcodes = new TreeSet<String>();
	public Set<ErrorCode> errorcode = new TreeSet<ErrorCode>();
	public String notes = "";
	public String zusatz = "";
	public String defversion = "";
	public List<String> spitallisten = new ArrayList<String>();

	public Result(String fallid, int slst) {
		this.fallid = fallid;
		this.slst = slst;
	}

	/**
	 * Reports only the first error in the set's sort order, and "0" when there are none.
	 */
	public String getErrorCode() {
		if (errorcode.isEmpty()) {
			return "0";
		}
		return errorcode.iterator().next().getCode();
	}
}
