package net.sellabex.glimpse.core.localai.runtime;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * A dependency-free reader for {@code .tar.gz} archives, hardened for
 * untrusted input.
 *
 * <p>Zip-slip is refused at the entry name: a name that is absolute, names a
 * Windows drive, or carries a {@code ..} component is a hard failure rather
 * than a silently "sanitised" path. Symbolic links are created verbatim and
 * cannot point outside the extraction root; hard links, devices, fifos and
 * sparse entries are skipped. Every regular file extracts.
 */
public final class TarGzExtractor {

    /** Limits one metadata entry so a malformed archive cannot force a large allocation. */
    private static final int MAX_METADATA_BYTES = 1_000_000;
    private static final int BLOCK = 512;

    private TarGzExtractor() {}

    /** Unpacks {@code archive} under {@code target}. */
    public static void extract(Path archive, Path target) throws IOException {
        Path root = target.toAbsolutePath().normalize();
        Files.createDirectories(root);
        try (InputStream in = new GZIPInputStream(
                new BufferedInputStream(Files.newInputStream(archive)), 65_536)) {
            byte[] header = new byte[BLOCK];
            String longName = null; // a GNU 'L' record naming the next entry
            String paxName = null;  // a PAX 'x' record naming the next entry
            // Reading stops at end of input or at the first all-zero block; any later
            // end-of-archive block is not read.
            while (readBlock(in, header) && !isZero(header)) {
                String name = cString(header, 0, 100);
                long size = octal(header, 124, 12);
                // Byte 156 is the type flag; a NUL there marks an old-style regular file.
                int type = header[156];
                String link = cString(header, 157, 100);
                // The ustar prefix field (offset 345, 155 bytes) is joined to the name with "/".
                if (isUstar(header)) {
                    String prefix = cString(header, 345, 155);
                    if (!prefix.isEmpty()) {
                        name = prefix + "/" + name;
                    }
                }
                // Only a per-entry 'x' path is used; a global 'g' path is read and ignored. Both
                // are capped by readData.
                if (type == 'x' || type == 'g') {
                    // A record's length counts bytes, so the block is read one char per byte; the
                    // path found in it is UTF-8.
                    String pax = new String(readData(in, size), StandardCharsets.ISO_8859_1);
                    String path = paxValue(pax, "path");
                    if (type == 'x' && path != null) {
                        // a per-entry path overrides the header name
                        paxName = new String(path.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    }
                    skipPadding(in, size);
                    continue;
                } else if (type == 'L') {
                    // A GNU long name carries a trailing NUL, which is stripped.
                    longName = new String(readData(in, size), StandardCharsets.UTF_8).replace("\0", "");
                    skipPadding(in, size);
                    continue;
                }
                // A GNU/PAX long name applies to the entry that follows; a PAX
                // path overrides the header name.
                if (paxName != null) {
                    name = paxName;
                    paxName = null;
                } else if (longName != null) {
                    name = longName;
                    longName = null;
                }
                // The mode field is at offset 100, 8 bytes, in octal.
                int mode = (int) octal(header, 100, 8);
                Path dest = resolveInside(root, name);
                // The lexical check above cannot see symlinks made by earlier entries; this check
                // follows them on disk.
                requireRealInside(root, dest);
                switch (type) {
                    // '7' (contiguous) and NUL are written as plain files.
                    case '0', 0, '7' -> { // regular file
                        writeFile(in, dest, size, mode);
                        skipPadding(in, size);
                    }
                    case '2' -> { // symbolic link
                        skipBody(in, size);
                        createLink(root, dest, link);
                    }
                    case '5' -> { // directory
                        Files.createDirectories(dest);
                        skipBody(in, size);
                    }
                    default -> skipBody(in, size); // hard links, devices, fifos, sparse: skipped
                }
            }
        }
    }

    private static void writeFile(InputStream in, Path dest, long size, int mode) throws IOException {
        Files.createDirectories(dest.getParent());
        // Deleting first means a symlink left at dest by an earlier entry is replaced, not written
        // through.
        Files.deleteIfExists(dest); // replace rather than truncate-in-place
        try (OutputStream out = Files.newOutputStream(dest)) {
            byte[] buffer = new byte[65_536];
            long left = size;
            while (left > 0) {
                // Never reads past this entry's size, so the next header stays intact.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    throw new EOFException("The archive ends inside " + dest.getFileName());
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        }
        setPermissions(dest, mode);
    }

    private static void createLink(Path root, Path dest, String linkTarget) throws IOException {
        // An empty, absolute or backslash target is refused before any resolution.
        if (linkTarget.isEmpty() || linkTarget.startsWith("/") || linkTarget.contains("\\")) {
            throw new IOException("A symbolic link with an unsafe target was refused: " + dest.getFileName());
        }
        Files.createDirectories(dest.getParent());
        Path realRoot = root.toRealPath();
        // The target resolves against the link's real parent directory, as the OS would resolve
        // it.
        Path resolved = dest.getParent().toRealPath().resolve(linkTarget).normalize();
        if (!resolved.startsWith(realRoot)) {
            throw new IOException("A symbolic link that leaves the folder was refused: " + dest.getFileName());
        }
        Files.deleteIfExists(dest);
        Files.createSymbolicLink(dest, Path.of(linkTarget));
        // A second check on the created link, following every hop; a dangling link fails exists()
        // and is kept.
        if (Files.exists(dest) && !dest.toRealPath().startsWith(realRoot)) {
            Files.delete(dest);
            throw new IOException("A symbolic link that leaves the folder was refused: " + dest.getFileName());
        }
    }

    /** Refuses a path whose nearest existing ancestor lies outside the root on disk. */
    private static void requireRealInside(Path root, Path dest) throws IOException {
        Path existing = dest;
        // Walks up to the nearest ancestor already on disk, which is the only part a symlink could
        // redirect.
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        if (existing != null && !existing.toRealPath().startsWith(root.toRealPath())) {
            throw new IOException("An archive entry that leaves the folder was refused");
        }
    }

    /**
     * Always grants owner read/write, copies the owner execute and the group and
     * other read/execute bits, and never sets a group- or world-writable bit.
     */
    static void setPermissions(Path file, int mode) throws IOException {
        if (!file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            return;
        }
        // Example: mode 0755 gives rwxr-xr-x, 0666 gives rw-r--r-- and 0000 gives rw-------.
        // setuid, setgid and sticky bits are always dropped.
        Set<PosixFilePermission> perms = EnumSet.of(
                PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
        if ((mode & 0100) != 0) {
            perms.add(PosixFilePermission.OWNER_EXECUTE);
        }
        if ((mode & 0040) != 0) {
            perms.add(PosixFilePermission.GROUP_READ);
        }
        if ((mode & 0010) != 0) {
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        }
        if ((mode & 0004) != 0) {
            perms.add(PosixFilePermission.OTHERS_READ);
        }
        if ((mode & 0001) != 0) {
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        }
        Files.setPosixFilePermissions(file, perms);
    }

    /** Refuses an absolute path, a drive, a backslash, or a {@code ..} component. */
    static Path resolveInside(Path root, String name) throws IOException {
        if (name.isEmpty() || name.startsWith("/") || name.contains("\\")
                || name.matches("^[A-Za-z]:.*")) {
            throw new IOException("An archive entry with an unsafe path was refused");
        }
        // Only a whole ".." component is refused; a name like "a..b" passes.
        for (String part : name.split("/")) {
            if (part.equals("..")) {
                throw new IOException("An archive entry with an unsafe path was refused");
            }
        }
        // A second, lexical guard after normalisation.
        Path dest = root.resolve(name).normalize();
        if (!dest.startsWith(root)) {
            throw new IOException("An archive entry that leaves the folder was refused");
        }
        return dest;
    }

    private static boolean readBlock(InputStream in, byte[] header) throws IOException {
        int read = 0;
        while (read < BLOCK) {
            int n = in.read(header, read, BLOCK - read);
            if (n < 0) {
                // A clean end at a block boundary ends the archive; a partial block is truncation.
                if (read == 0) {
                    return false;
                }
                throw new EOFException("The archive is truncated");
            }
            read += n;
        }
        return true;
    }

    private static byte[] readData(InputStream in, long size) throws IOException {
        // Checked before the int cast, so the cast cannot overflow.
        if (size > MAX_METADATA_BYTES) {
            throw new IOException("A header entry in the archive is too large");
        }
        byte[] data = new byte[(int) size];
        int read = 0;
        while (read < data.length) {
            int n = in.read(data, read, data.length - read);
            if (n < 0) {
                throw new EOFException("The archive is truncated");
            }
            read += n;
        }
        return data;
    }

    private static void skipPadding(InputStream in, long size) throws IOException {
        // Pads to the next 512-byte boundary: size 700 skips 324 bytes, and size 1024 skips 0.
        skipFully(in, (BLOCK - size % BLOCK) % BLOCK);
    }

    private static void skipBody(InputStream in, long size) throws IOException {
        skipFully(in, size);
        skipPadding(in, size);
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        byte[] sink = new byte[BLOCK];
        long left = n;
        while (left > 0) {
            int r = in.read(sink, 0, (int) Math.min(sink.length, left));
            if (r < 0) {
                throw new EOFException("The archive is truncated");
            }
            left -= r;
        }
    }

    private static boolean isZero(byte[] header) {
        for (byte b : header) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isUstar(byte[] header) {
        // Matches both POSIX "ustar\0" and GNU "ustar " magic at offset 257.
        return header[257] == 'u' && header[258] == 's' && header[259] == 't'
                && header[260] == 'a' && header[261] == 'r';
    }

    static String cString(byte[] buf, int off, int len) {
        int end = off;
        // A field with no NUL runs its full width.
        while (end < off + len && buf[end] != 0) {
            end++;
        }
        return new String(buf, off, end - off, StandardCharsets.UTF_8);
    }

    /** Parses a space/NUL-terminated octal field. */
    static long octal(byte[] buf, int off, int len) {
        long value = 0;
        for (int i = off; i < off + len; i++) {
            byte b = buf[i];
            // A NUL before any non-zero digit ends the field. Spaces, and NULs after digits, are
            // skipped. Example: "0000644\0" parses as 420.
            if (b == 0 || b == ' ') {
                if (value == 0 && b == 0) {
                    return value;
                }
                continue;
            }
            // Any byte outside '0'-'7' throws, including a field in the high-bit binary form.
            if (b < '0' || b > '7') {
                throw new IllegalArgumentException("A tar header field is not octal");
            }
            value = value * 8 + (b - '0');
        }
        return value;
    }

    /** Reads one {@code key=value} from a PAX record block. */
    static String paxValue(String block, String key) {
        int pos = 0;
        // Each record is "len key=value\n", where len counts the whole record. Example: "20
        // path=dir/file.tx\n" is 20 chars.
        while (pos < block.length()) {
            int space = block.indexOf(' ', pos);
            if (space < 0) {
                return null;
            }
            int len;
            try {
                len = Integer.parseInt(block.substring(pos, space));
            } catch (NumberFormatException e) {
                return null;
            }
            // A malformed or overrunning length stops the search and returns null.
            if (len <= 0 || pos + len > block.length()) {
                return null;
            }
            // The trailing newline is excluded; the first record with a matching key wins.
            String record = block.substring(space + 1, pos + len - 1);
            if (record.startsWith(key + "=")) {
                return record.substring(key.length() + 1);
            }
            pos += len;
        }
        return null;
    }
}
