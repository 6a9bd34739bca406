package net.sellabex.glimpse.core.pack;

/**
 * Display-name resolution.
 */
public final class PackName {

    public static final String FALLBACK = "Alpha";

    public static final int MAX_LENGTH = 40;

    private PackName() {
    }

    /**
     * Bare display name for a manifest 'name' value; {@link #FALLBACK} if nothing usable remains (null, blank, or
     * formatting / non-printing / bidi-override codepoints only).
     */
    public static String fromManifestTitle(String rawTitle) {
        String resolved = fromManifestTitleOrNull(rawTitle);
        return resolved == null ? FALLBACK : resolved;
    }

    /**
     * Same as {@link #fromManifestTitle(String)} but returns {@code null} instead of the fallback
     * when nothing usable survives.
     */
    public static String fromManifestTitleOrNull(String rawTitle) {
        if (rawTitle == null) {
            return null;
        }
        String cleaned = sanitize(rawTitle);
        if (cleaned.isEmpty()) {
            return null;
        }
        String withoutVersion = stripTrailingVersion(cleaned);
        // never let a name that was all version degrade to the fallback.
        return bound(withoutVersion.isEmpty() ? cleaned : withoutVersion);
    }

    /**
     * Strips control, format, line/paragraph separator, surrogate and unassigned code points. Bidi override /
     * embedding / isolate controls are General_Category FORMAT (Cf), so dropping them also neutralizes the
     * visual "mirroring" spoof.
     */
    static String sanitize(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        raw.codePoints().forEach(cp -> {
            int type = Character.getType(cp);
            boolean dangerous = type == Character.CONTROL
                    || type == Character.FORMAT
                    || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR
                    || type == Character.SURROGATE
                    || type == Character.UNASSIGNED;
            if (!dangerous) {
                out.appendCodePoint(cp);
            } else if (Character.isWhitespace(cp)) {
                out.append(' ');
            }
        });
        // Collapses runs of spaces left by the step above, so "A\t\nB" becomes "A B".
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Drops a trailing version token so "Home Hoarding v0.2.0" reads as "Home Hoarding".
     */
    static String stripTrailingVersion(String cleaned) {
        // Whitespace must come before the token, so "Pack2" is kept; only the final token goes:
        // "Pack 1.0 2.0" becomes "Pack 1.0".
        return cleaned.replaceFirst("\\s+[vV]?[0-9][0-9A-Za-z.+_-]*$", "").trim();
    }

    /**
     * Bounds 'name' to {@link #MAX_LENGTH} code points, appending ellipsis when truncated.
     */
    static String bound(String name) {
        // Length is counted in code points, not chars, so an emoji counts as one.
        if (name.codePointCount(0, name.length()) <= MAX_LENGTH) {
            return name;
        }
        // Keeps MAX_LENGTH - 1 code points, so the result with the ellipsis is at most 40;
        // stepping by code points never splits a surrogate pair.
        int end = name.offsetByCodePoints(0, MAX_LENGTH - 1);
        return name.substring(0, end).trim() + "…";
    }
}
