package net.sellabex.glimpse.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the small mod jars and packages the core tests install, and reads folders back. */
public final class TestJars {
    private TestJars() {}

    /** A mod jar whose fabric.mod.json declares this id and version. */
    public static byte[] mod(String id, String version) throws IOException {
        return withModJson("{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"" + version + "\"}");
    }

    /** A jar holding only a fabric.mod.json with this text, parseable or not. */
    public static byte[] withModJson(String json) throws IOException {
        return zip("fabric.mod.json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A zip of entries given as name, bytes, name, bytes, … in that order. */
    public static byte[] zip(Object... nameThenBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameThenBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) nameThenBytes[i]));
                zip.write((byte[]) nameThenBytes[i + 1]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    public static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Writes the bytes to a new file in {@code dir}, as a download would land. */
    public static Path save(Path dir, byte[] bytes) throws IOException {
        return Files.write(Files.createTempFile(dir, "download-", ".bin"), bytes);
    }

    /** The file names in {@code dir}, hidden ones included, sorted. */
    public static List<String> names(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }
}
