/*
 * JSON false literal: answers true to isFalse and prints as false.
 */
package splg.json;

public class JsonFalse extends JsonValue {
	
	@Override
	public boolean isFalse() {
		return true;
	}
	
	@Override
	public String toString() {
		return "false";
	}
}
