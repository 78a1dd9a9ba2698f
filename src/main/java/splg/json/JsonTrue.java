/*
 * JSON true literal: answers true to isTrue and prints as true.
 */
package splg.json;

public class JsonTrue extends JsonValue {
	
	@Override
	public boolean isTrue() {
		return true;
	}
	
	@Override
	public String toString() {
		return "true";
	}
}
