/*
 * Carries laterality, flags and two op/funktion/zulassung triples for one code; op1 and op2 start
 * empty.
 */
package splg;

class CodeData {
	public String laterality;
	public boolean ambExt;
	public boolean first;
	public String op1 = "";
	public String funktion1;
	public String zulassung1;
	public String op2 = "";
	public String funktion2;
	public String zulassung2;		
}
