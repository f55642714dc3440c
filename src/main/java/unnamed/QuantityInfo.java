/*
 * Construction succeeds only if maximumQuantity and remainingQuantity both read as ints; otherwise
 * getInt throws JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuantityInfo {

    public QuantityInfo(JSONObject obj) throws JSONException {
        obj.getInt("maximumQuantity");
        obj.getInt("remainingQuantity");
    }
}
