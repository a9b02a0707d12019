/*
 * A HashMap whose put-style methods return the map itself so entries can be chained; withNonEmpty
 * adds a pair only when key and value are non-null and, for String values, non-empty.
 */
package com.xiaomi.d.support;

import java.util.HashMap;

public class FluentMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = -7846033686833655451L;

    public FluentMap() {
        super();
    }

    public FluentMap(K firstKey, V firstValue) {
        super();
        put(firstKey, firstValue);
    }

    public FluentMap<K, V> with(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * A skipped pair leaves any existing mapping for that key untouched.
     */
    public FluentMap<K, V> withNonEmpty(K key, V value) {
        boolean shouldPut = key != null && value != null;
        if (shouldPut) {
            if (value instanceof String) {
                shouldPut = !((String) value).isEmpty();
            }
        }

        if (shouldPut) {
            put(key, value);
        }
        return this;
    }
}
