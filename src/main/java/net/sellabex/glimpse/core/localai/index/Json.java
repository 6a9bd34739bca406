package net.sellabex.glimpse.core.localai.index;

import net.sellabex.glimpse.core.json.MiniJson;

/**
 * Writes JSON values read by {@link MiniJson} back out as compact text, for the recipe renderer
 * to show the parts of a recipe it has no words for.
 */
final class Json {

    private Json() {
    }

    /** The compact JSON text of a MiniJson value; a count of 1 is shown as 1, not 1.0. */
    static String dump(Object value) {
        return MiniJson.write(value);
    }
}
