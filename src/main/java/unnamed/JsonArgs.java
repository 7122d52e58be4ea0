/*
 * Looks up named values of one JSON object, such as the fields of an update request.
 */
package unnamed;

import org.json.JSONObject;

public final class JsonArgs {
    private final JSONObject arguments;

    public JsonArgs(JSONObject arguments) {
        this.arguments = arguments;
    }

    /**
     * Returns null where the key is missing.
     */
    public Object argument(String key) {
        // Values come back as org.json stored them, so a number may be an Integer, a Long or a
        // Double.
        return this.arguments.opt(key);
    }
}
