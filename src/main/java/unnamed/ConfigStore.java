package unnamed;

import java.util.List;

/**
 * A configuration store.
 */
public interface ConfigStore {
    /**
     * Checks if the store has a key
     *
     * @param key The key
     * @return A boolean.
     */
    boolean hasKey(String key);

    /**
     * Add a listener to the store
     *
     * @param listener The listener
     */
    void addListener(ConfigChangeListener listener);

    /**
     * Remove a key from the store
     *
     * @param key The key
     * @return A boolean.
     */
    boolean removeKey(String key);

    /**
     * List all the keys after the prefix
     *
     * @param prefix The prefix
     * @return A list of keys.
     */
    List<String> listKeys(String prefix);
}
