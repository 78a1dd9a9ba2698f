package splg.json;

/**
 * The JSON literal null; toString writes it back unchanged.
 */
public class JsonNull extends JsonValue {

	@Override
	public String toString() {
		return "null";
	}
}
