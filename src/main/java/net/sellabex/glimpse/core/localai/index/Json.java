package net.sellabex.glimpse.core.localai.index;

import java.util.Collection;
import java.util.Map;

import net.sellabex.glimpse.core.json.MiniJson;

/**
 * Writes JSON values read by {@link MiniJson} back out as compact text, for the recipe renderer
 * to show the parts of a recipe it has no words for.
 */
final class Json {

    private Json() {
    }

    /**
     * The compact JSON text of a MiniJson value: maps in their order, lists, strings, booleans,
     * numbers and {@code null}.
     *
     * @throws IllegalArgumentException for any other type
     */
    static String dump(Object value) {
        StringBuilder out = new StringBuilder();
        dump(out, value);
        return out.toString();
    }

    private static void dump(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String text) {
            out.append('"').append(MiniJson.escape(text)).append('"');
        } else if (value instanceof Boolean b) {
            out.append(b);
        } else if (value instanceof Number number) {
            // MiniJson reads every number as a Double; a count of 1 is shown as 1, not 1.0.
            out.append(MiniJson.number(number.doubleValue()));
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append('"').append(MiniJson.escape(String.valueOf(entry.getKey()))).append("\":");
                dump(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection<?> items) {
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                dump(out, item);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("cannot write a " + value.getClass().getName() + " as JSON");
        }
    }
}
