package net.sellabex.glimpse.agent;

import net.sellabex.glimpse.core.json.MiniJson;

/**
 * The JSON string literal the agent's hand-built JSON lines and bodies use.
 */
final class Json {

    private Json() {
    }

    /** {@code text} as a complete JSON string, quotes included. */
    static String quote(String text) {
        // MiniJson's reader is what reads these back, so its escaping is the one to match.
        return '"' + MiniJson.escape(text) + '"';
    }
}
