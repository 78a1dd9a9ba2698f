package splg.json;

/**
 * Base class of all JSON values. The type tests answer false unless a subclass overrides them, and
 * the as... methods cast, so asking a value for another type throws ClassCastException.
 */
public abstract class JsonValue {

	public boolean isTrue() {
		return false;
	}

	public boolean isFalse() {
		return false;
	}

	public boolean isObject() {
		return false;
	}

	public JsonObject asObject() {
		return (JsonObject) this;
	}

	public JsonString asString() {
		return (JsonString) this;
	}

	public JsonNumber asNumber() {
		return (JsonNumber) this;
	}

	public JsonList asList() {
		return (JsonList) this;
	}
}
