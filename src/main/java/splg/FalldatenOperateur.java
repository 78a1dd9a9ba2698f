/*
 * Holds one operateure entry as three strings, each defaulting to empty.
 */
package splg;

public class FalldatenOperateur {
	public String gln = "";
	public String funktion = "";
	public String zulassung = "";
}
