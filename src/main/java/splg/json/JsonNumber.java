package splg.json;

/**
 * A JSON number, held as a double whatever its form in the text.
 */
public class JsonNumber extends JsonValue {
	public double value;

	public JsonNumber(double value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
