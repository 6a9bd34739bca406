package net.sellabex.glimpse.agent;

import java.util.Collection;
import java.util.Map;

import net.sellabex.glimpse.core.json.MiniJson;

/**
 * Writes the maps and lists the control API builds as compact JSON reply bodies.
 *
 * <p>Maps keep their iteration order, so a {@link java.util.LinkedHashMap} built in a fixed order
 * gives a body in that order. A {@code null} value is written as {@code null}, and its key stays.
 */
final class Jsonify {

    private Jsonify() {
    }

    /**
     * The JSON text of {@code value}: a map, collection, string, boolean, number or {@code null},
     * nested in any mix.
     *
     * @throws IllegalArgumentException for any other type, or for NaN and the infinities
     */
    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String text) {
            out.append(Json.quote(text));
        } else if (value instanceof Boolean b) {
            out.append(b);
        } else if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            out.append(value);
        } else if (value instanceof Number number) {
            // Numbers read back from the journal arrive as Double; a whole one goes out as 3, not
            // 3.0, the same as the ints beside it.
            out.append(MiniJson.number(number.doubleValue()));
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append(Json.quote(String.valueOf(entry.getKey()))).append(':');
                write(out, entry.getValue());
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
                write(out, item);
            }
            out.append(']');
        } else {
            // The callers turn instants and enums into strings themselves; anything else reaching
            // here is a mistake, and failing shows it rather than sending a made-up spelling.
            throw new IllegalArgumentException("cannot write a " + value.getClass().getName() + " as JSON");
        }
    }
}
