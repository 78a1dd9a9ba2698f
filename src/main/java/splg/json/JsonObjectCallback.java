/*
 * Single-method callback taking a JsonObject, so a lambda can implement it.
 */
package splg.json;

public interface JsonObjectCallback {
	void jsonObject(JsonObject obj);
}
