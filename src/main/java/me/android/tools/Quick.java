package me.android.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Short factories for collections and streams.
 */
public class Quick {

    /** A mutable map of the given keys and values, in pairs: k1, v1, k2, v2... */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> map(Object... keysAndValues) {
        // Pairs go in order, so a repeated key keeps its last value; an odd trailing key without a
        // value is dropped.
        Map<K, V> map = new HashMap<K, V>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // Unchecked casts: a value of the wrong type fails only where the caller uses it.
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    public static <T> List<T> list() {
        return new ArrayList<T>();
    }

    public static <T> Set<T> set() {
        return new HashSet<T>();
    }

    /** Reads the whole stream as text in the given charset, and closes it. */
    public static String readInputSream(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toString(charset);
        } finally {
            // Closes even when reading or decoding fails; an unknown charset name throws only
            // after the whole stream is read.
            in.close();
        }
    }
}
