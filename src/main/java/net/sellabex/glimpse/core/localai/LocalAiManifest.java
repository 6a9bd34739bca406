package net.sellabex.glimpse.core.localai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.sellabex.glimpse.core.json.MiniJson;

/**
 * The local-AI part of {@code manifest.json}: the file, its size, its SHA-256 and
 * where it can be fetched.
 *
 * <p>The manifest may list mirrors besides Hugging Face. A mirror is accepted
 * only when every part is listed with its own HTTPS address, size and hash and
 * the parts add up to the pinned model size.
 *
 * @param sources where to fetch the model from; the built-in Hugging Face source is
 *                always among them.
 * @param warnings problems found while reading the block, to show before install.
 */
public record LocalAiManifest(List<Source> sources, List<String> warnings) {
    /**
     * One downloadable piece of a model, with its own size and hash.
     */
    public record Part(String url, long bytes, String sha256) {
    }

    /**
     * One place the model can be fetched from, as one or more parts.
     */
    public record Source(String name, List<Part> parts) {
        /**
         * A null name becomes empty. List.copyOf throws on a null parts list or a null part, and
         * keeps the record immutable.
         */
        public Source {
            name = name == null ? "" : name;
            parts = List.copyOf(parts);
        }

        /** The total size in bytes across all parts. */
        public long bytes() {
            // This is plain long addition. Sources built by parseSource only hold positive sizes
            // below 9E18 that add up to the pinned size.
            long total = 0L;
            for (Part p : parts) {
                total += p.bytes();
            }
            return total;
        }
    }

    /** Hex SHA-256 of a part. */
    private static final Pattern SHA256_HEX = Pattern.compile("^[0-9a-fA-F]{64}$");

    public LocalAiManifest {
        sources = List.copyOf(sources);
        warnings = List.copyOf(warnings);
    }

    /** The built-in manifest: only the Hugging Face source, with no warnings. */
    public static LocalAiManifest builtIn() {
        return new LocalAiManifest(List.of(builtInHuggingFace()), List.of());
    }

    /**
     * The built-in Hugging Face source: the whole file as a single part, from a
     * commit-pinned URL.
     */
    static Source builtInHuggingFace() {
        return new Source("huggingface",
                List.of(new Part(LocalAiSpec.HUGGING_FACE_URL,
                        LocalAiSpec.MODEL_BYTES, LocalAiSpec.MODEL_SHA256)));
    }

    /**
     * Reads the {@code local_ai} block out of a parsed manifest.
     *
     * <p>Anything in it that is unusable is dropped with a warning. If the block or
     * its model entry is unusable, only the built-in Hugging Face source is used.
     *
     * @param block the value of the {@code local_ai} key, or {@code null}.
     */
    public static LocalAiManifest parse(Object block) {
        if (block == null) {
            return builtIn(); // no local_ai block at all: use the built-in default
        }
        var warnings = new ArrayList<String>();
        var sources = new ArrayList<Source>();
        // A missing block falls back with no warning. A block that is not an object, or that has
        // no model object, also falls back, but with a warning.
        if (!(block instanceof Map<?, ?> root) || !(root.get("model") instanceof Map<?, ?> model)) {
            warnings.add("The manifest's local_ai block could not be used, so the built-in download is used.");
            return new LocalAiManifest(List.of(builtInHuggingFace()), warnings);
        }
        // All three pins must match. A missing sha256 becomes the string "null", and a missing or
        // fractional size becomes null, so either one falls back. The hash is compared without
        // regard to case.
        if (!LocalAiSpec.MODEL_FILE.equals(model.get("file"))
                || !java.util.Objects.equals(LocalAiSpec.MODEL_BYTES, asLong(model.get("bytes")))
                || !LocalAiSpec.MODEL_SHA256
                        .equalsIgnoreCase(String.valueOf(model.get("sha256")))) {
            warnings.add("The manifest's local_ai model does not match the pinned model, so the built-in download is used.");
            return new LocalAiManifest(List.of(builtInHuggingFace()), warnings);
        }
        // A missing or non-list sources key is not an error. Only the built-in source remains.
        if (model.get("sources") instanceof List<?> list) {
            for (Object entry : list) {
                parseSource(entry, sources, warnings);
            }
        }
        // Append the built-in source unless a listed source already is the
        // single-part download from the built-in Hugging Face URL.
        boolean hasHuggingFace = sources.stream().anyMatch(s ->
                s.parts().size() == 1
                        && s.parts().get(0).url().equals(LocalAiSpec.HUGGING_FACE_URL));
        // It is added last, so listed mirrors keep their manifest order ahead of it.
        if (!hasHuggingFace) sources.add(builtInHuggingFace());
        return new LocalAiManifest(sources, warnings);
    }

    private static void parseSource(Object entry, List<Source> out, List<String> warnings) {
    if (entry instanceof Map<?, ?> m) {
        String name = m.get("name") instanceof String s ? s : "";
        if (m.get("parts") instanceof List<?> partList) {
            // An empty parts list is dropped without a warning.
            if (partList.isEmpty()) {
                return; // drop this entry
            }
            // One unusable part rejects the whole source, with a single warning. A mirror counts
            // only if every part has an HTTPS address, a positive size and a 64-digit hex hash.
            List<Part> parts = new ArrayList<>();
            for (Object p : partList) {
                if (p instanceof Map<?, ?> pm
                        && pm.get("url") instanceof String url
                        && pm.get("sha256") instanceof String sha && SHA256_HEX.matcher(sha).matches()) {
                    Long bytes = asLong(pm.get("bytes"));
                    if (bytes != null && bytes > 0 && url.startsWith("https://")) {
                        parts.add(new Part(url, bytes, sha.toLowerCase(Locale.ROOT)));
                        continue;
                    }
                    warnings.add("A part of the local_ai source " + name + " has no valid size or address, so the source was skipped.");
                    return;
                }
                warnings.add("A part of the local_ai source " + name + " could not be used, so the source was skipped.");
                return;
            }
            long total = 0L;
            for (Part p : parts) total += p.bytes();
            // The parts must add up to the pinned size exactly. For example, 3000000000 +
            // 2154941280 = 5154941280, but any other total drops the source.
            if (total != LocalAiSpec.MODEL_BYTES) {
                warnings.add("The local_ai source " + name + " does not add up to the model size, so it was skipped.");
                return;
            }
            out.add(new Source(name, parts));
            return;
        }
        warnings.add("The local_ai source " + name + " has no parts list and was skipped.");
        return;
    }
    warnings.add("A local_ai source could not be used and was skipped.");
                    }

    private static Long asLong(Object value) {
        if (value instanceof Number n) {
            double d = n.doubleValue();
            // Only whole, non-negative numbers below 9E18 pass, so the cast stays within long
            // range. NaN and infinity fail the tests. For example, 5154941280.0 gives 5154941280
            // and 12.5 gives null.
            if (d == Math.rint(d) && d >= 0 && d < 9E18) {
                return (long) d;
            }
        }
        return null;
    }

    /**
     * Reads the local-AI block from a manifest document and, on any parse error,
     * falls back to the built-in model with a one-line warning.
     *
     * @param json the manifest text.
     * @return the model source, never null.
     */
    public static LocalAiManifest fromManifestJson(String json) {
        try {
            var root = MiniJson.parseObject(json);
            return LocalAiManifest.parse(root.get("local_ai"));
        } catch (MiniJson.JsonParseException | IllegalArgumentException e) {
            return new LocalAiManifest(
                    List.of(builtInHuggingFace()),
                    List.of("The manifest could not be read for local_ai, so the built-in download is used."));
        }
    }

    /**
     * The first source not named {@code huggingface}, or empty if there is none.
     */
    public Optional<Source> mirror() {
        // A listed source named huggingface is never returned here, even when its addresses differ
        // from the built-in one.
        return sources.stream()
                .filter(s -> !s.name().equals("huggingface"))
                .findFirst();
    }
}
