/*
 * Wraps a Code with per-case flags, a value and an operateure list that starts empty.
 */
package splg;

import java.util.ArrayList;
import java.util.List;

class GCode {
	public Code code;
	public boolean first;
	public String laterality;
	public boolean ambExt;
	public int value;
	public List<Operateur> operateure = new ArrayList<>();
}
