/*
 * Holds one entry of Falldaten.bewegungen as four strings that default to empty.
 */
package splg;

public class FalldatenPatientenbewegung {
	public String beginn = "";
	public String ende = "";
	public String art = "";
	public String burnr = "";
}
