/*
 * Holds one entry of Falldaten.behandlungen; operateure starts as null, not as an empty list.
 */
package splg;

import java.util.List;

public class FalldatenBehandlung {
	public int rang;
	public String code;
	public String seitigkeit = "";
	public String ambExt = "";
	public String beginn = "";		
	public List<FalldatenOperateur> operateure = null;
}
