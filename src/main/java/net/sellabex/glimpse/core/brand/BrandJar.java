package net.sellabex.glimpse.core.brand;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.sellabex.glimpse.core.json.MiniJson;
import net.sellabex.glimpse.core.manifest.Brand;

/**
 * Inspects the jars Corvus Store handles for a brand.
 *
 * <p>A brand jar ships a {@code fabric.mod.json} whose {@code id} is the
 * brand's mod id; this class reads that identity and the jar's declared
 * {@code breaks}.
 */
public final class BrandJar {
    /**
     * An identity read out of a jar's {@code fabric.mod.json}.
     *
     * @param modId   the jar's mod id.
     * @param version the jar's version, when it declares one.
     */
    public record Identity(String modId, String version) {
    }

    /**
     * The entry is looked up at the jar root only; a fabric.mod.json in a subfolder is not found.
     */
    public static final String FABRIC_MOD_JSON = "fabric.mod.json";

    /**
     * The mod ids each brand publishes, keyed by brand block, as listed by
     * {@link Brand#modIds}.
     */
    public static final Map<String, List<String>> KNOWN_MOD_IDS_BY_BLOCK = Arrays.stream(Brand.values())
            .collect(Collectors.toUnmodifiableMap(Brand::block, Brand::modIds));

    /** The mod ids of {@link Brand#CHERRY}. */
    public static final List<String> CHERRY_MOD_IDS = Brand.CHERRY.modIds();

    /**
     * Corvus mods that live in the pack but are not themselves brands, so
     * they have no entry in {@link #KNOWN_MOD_IDS_BY_BLOCK}.
     */
    private static final List<String> PRODUCTS_THAT_ARE_NOT_BRANDS = List.of("aureum");

    /**
     * The mod ids of every other Corvus product: the non-brand products plus
     * every brand's mod ids except those of {@code block}. Derived from
     * {@link #KNOWN_MOD_IDS_BY_BLOCK} rather than enumerated a second time.
     */
    public static List<String> otherProductModIds(String block) {
        // Non-brand products come first, so they count as "other" for every block. An unknown
        // block gets every brand's ids.
        List<String> others = new ArrayList<>(PRODUCTS_THAT_ARE_NOT_BRANDS);
        for (Map.Entry<String, List<String>> entry : KNOWN_MOD_IDS_BY_BLOCK.entrySet()) {
            if (!entry.getKey().equals(block)) {
                others.addAll(entry.getValue());
            }
        }
        // The result is immutable and may repeat an id that is listed under more than one block.
        return List.copyOf(others);
    }

    private BrandJar() {
    }

    /**
     * The mod ids whose files count as the brand of block {@code block}: the
     * published id when there is one, plus every id listed for the block in
     * {@link #KNOWN_MOD_IDS_BY_BLOCK}.
     */
    public static Set<String> acceptedModIds(String block, String publishedModId) {
        Set<String> ids = new LinkedHashSet<>();
        // A blank published id is skipped rather than added as an empty id. A real one is trimmed,
        // so " x " is accepted as "x".
        if (publishedModId != null && !publishedModId.isBlank()) {
            ids.add(publishedModId.trim());
        }
        ids.addAll(KNOWN_MOD_IDS_BY_BLOCK.getOrDefault(block, List.of()));
        // Set.copyOf keeps no iteration order; the LinkedHashSet only removes duplicates here.
        return Set.copyOf(ids);
    }

    /**
     * Reads the identity of a jar, or empty when it is unreadable, has no
     * {@code fabric.mod.json}, or declares no id. Never throws.
     */
    public static Optional<Identity> identityOf(Path jar) {
        if (jar == null) {
            return Optional.empty();
        }
        // A missing file or a non-zip file fails here with an IOException, which is caught below
        // and becomes empty.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry(FABRIC_MOD_JSON);
            if (entry == null || entry.isDirectory()) {
                return Optional.empty();
            }
            String json;
            try (InputStream in = zip.getInputStream(entry)) {
                // The whole entry is read into memory and decoded as UTF-8.
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, Object> root = MiniJson.parseObject(json);
            Object id = root.get("id");
            // An id that is a number or other non-string counts as no id at all.
            if (!(id instanceof String s) || s.isBlank()) {
                return Optional.empty();
            }
            Object version = root.get("version");
            // Version is optional: a missing, blank or non-string value becomes null and does not
            // reject the identity.
            String versionOrNull = version instanceof String v && !v.isBlank() ? v.trim() : null;
            return Optional.of(new Identity(s.trim(), versionOrNull));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * The mod ids a jar declares it breaks in every version, that is with
     * the range "*" (alone or in a list). Other ranges are ignored. Empty
     * when the jar is unreadable. Never throws.
     */
    public static Set<String> unconditionalBreaks(Path jar) {
        if (jar == null) {
            return Set.of();
        }
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry(FABRIC_MOD_JSON);
            if (entry == null || entry.isDirectory()) {
                return Set.of();
            }
            String json;
            try (InputStream in = zip.getInputStream(entry)) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Object breaks = MiniJson.parseObject(json).get("breaks");
            // A missing breaks, or one that is not an object, means no breaks.
            if (!(breaks instanceof Map<?, ?> map)) {
                return Set.of();
            }
            Set<String> ids = new LinkedHashSet<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // For example, {"a":"*","b":">=2","c":["<1","*"]} yields a and c. Non-string or
                // blank keys are skipped.
                if (e.getKey() instanceof String id && !id.isBlank() && isAnyVersion(e.getValue())) {
                    ids.add(id.trim());
                }
            }
            return Set.copyOf(ids);
        } catch (IOException | RuntimeException e) {
            return Set.of();
        }
    }

    /** The unconditional range: "*", alone or anywhere in a list. */
    private static boolean isAnyVersion(Object range) {
        if (range instanceof String s) {
            return s.trim().equals("*");
        }
        if (range instanceof List<?> list) {
            // Recursive, so nested lists are searched too; a list holding only other ranges is
            // false.
            return list.stream().anyMatch(BrandJar::isAnyVersion);
        }
        return false;
    }

    /**
     * Returns the jar's identity only when its mod id is one of {@code modIds};
     * empty otherwise, including for a jar with no readable id.
     */
    public static Optional<Identity> identityDeclaringOneOf(Path jar, Collection<String> modIds) {
        // An unreadable jar has no identity, so it never matches.
        return identityOf(jar).filter(identity -> isOneOf(identity.modId(), modIds));
    }

    /** Whether {@code modId} is one of {@code modIds}, ignoring case and surrounding blanks. */
    public static boolean isOneOf(String modId, Collection<String> modIds) {
        if (modId == null || modIds == null) {
            return false;
        }
        // Locale.ROOT keeps case folding independent of the default locale, where "I" may not
        // lower to "i".
        String needle = modId.trim().toLowerCase(Locale.ROOT);
        for (String candidate : modIds) {
            // Null candidates are skipped rather than failing the whole check.
            if (candidate != null && candidate.trim().toLowerCase(Locale.ROOT).equals(needle)) {
                return true;
            }
        }
        return false;
    }
}
