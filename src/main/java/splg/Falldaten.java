/*
 * Holds one case's data as public strings that default to empty, plus lists of diagnoses,
 * treatments and patient movements that start empty. Nothing here parses or checks the content, so
 * an absent value is an empty string rather than null.
 */
package splg;

import java.util.ArrayList;
import java.util.List;

public class Falldaten {
	public String burnr = "";
	public String plz = "";
	public String standort = "";
	public String wohnkanton = "";
	public String statistikfall = "";
	public String behandlungsart = "";
	public String tarifsystem = "";
	public String fallid = "";
	public String agey = "";
	public String aged = "";
	public String ssw = "";
	public String ggw = "";
	public String dmb = "";
	public String freiwilligkeit = "";
	public String austritt = "";

	/**
	 * Each entry carries its own rang field, separate from its position in the list.
	 */
	public List<FalldatenDiagnose> diagnosen = new ArrayList<>();
	public List<FalldatenBehandlung> behandlungen = new ArrayList<>();
	public List<FalldatenPatientenbewegung> bewegungen = new ArrayList<>();

	public String ave = "";
	public String weg = "";
	public String sn = "";
	public String skz = "";
	public String ea = "";
	public String ad = "";
	public String ana = "";
	public String ed = "";
	public String mk = "";
	public String ei = "";
	public String gew = "";
	public String hktr = "";
	public String drg = "";
	public String pcg = "";
	public String rcg = "";
	public String mdc = "";
	public String cw = "";
	public String pccl = "";
	public String ecwt = "";
	public String zusatz = "";
	public String erhebungsjahr = "";
	public String standortkanton = "";

}
