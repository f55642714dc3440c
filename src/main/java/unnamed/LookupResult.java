/*
 * Pairs a key list, a value list and an arbitrary payload. The constructor stores the given
 * references directly, so the getters return the caller's own lists.
 */
package unnamed;

import java.util.List;

/**
 * Holds two string lists and a payload.
 */
public class LookupResult {
    public final List<String> keys;
    public final List<String> values;
    public final Object payload;

    public LookupResult(List<String> keys, List<String> values, Object payload) {
        this.keys = keys;
        this.values = values;
        this.payload = payload;
    }

    public List<String> getKeys() {
        return keys;
    }

    public List<String> getValues() {
        return values;
    }

    public Object getPayload() {
        return payload;
    }
}
