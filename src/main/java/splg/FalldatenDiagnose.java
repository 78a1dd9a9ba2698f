/*
 * Holds one entry of Falldaten.diagnosen; its text fields default to empty.
 */
package splg;

public class FalldatenDiagnose {
	public int rang;
	public String code;
	public String seitigkeit = "";
	public String zusatz = "";		
}
