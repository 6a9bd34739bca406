package net.sellabex.glimpse.agent;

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

    /** The JSON text of {@code value}; {@link MiniJson#write} does the work. */
    static String write(Object value) {
        return MiniJson.write(value);
    }
}
