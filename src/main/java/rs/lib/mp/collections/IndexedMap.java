package rs.lib.mp.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map that keeps its keys in the order they were first put.
 */
public class IndexedMap<K, V> {
    private final ArrayList<K> keys = new ArrayList<>();
    private final HashMap<K, V> map = new HashMap<>();

    public int size() {
        return keys.size();
    }

    public List<K> getKeys() {
        // This is the live key list. Changing it would break its match with the map.
        return keys;
    }

    public V get(K key) {
        return map.get(key);
    }

    public void put(K key, V value) {
        // Putting a key again replaces its value but keeps its first position.
        if (!map.containsKey(key)) {
            keys.add(key);
        }
        map.put(key, value);
    }
}
