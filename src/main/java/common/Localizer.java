/*
 * Keeps replacement text for source strings in a concurrent map. A string with no entry comes back
 * unchanged, and setting a source again replaces its text.
 */
package common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Localizer {
    private static final Map<String, String> translations = new ConcurrentHashMap<>();

    public static void set(String source, String text) {
        translations.put(source, text);
    }

    public static String localize(String source) {
        String text = translations.get(source);
        return text != null ? text : source;
    }
}
