/*
 * Checked exception that carries only a text message, with no cause.
 */
package ir.misalia.tools.json;

public class JSONException extends Exception {

	public JSONException(String msg) {
        super(msg);
    }
}
