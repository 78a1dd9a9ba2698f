package splg.json;

/**
 * A JSON string; toString quotes it and escapes backslashes and quotes as JsonObject does for keys.
 */
public class JsonString extends JsonValue {
	public String value;

	public JsonString(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
