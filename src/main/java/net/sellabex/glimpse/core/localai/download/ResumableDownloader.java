package net.sellabex.glimpse.core.localai.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sellabex.glimpse.core.hash.Sha256Verifier;
import net.sellabex.glimpse.core.localai.LocalAiManifest;

/**
 * The resumable, hash-verified downloader behind managed-download mode,
 * entirely behind injectable seams so every failure path is testable without
 * a mod loader or a network.
 *
 * <p>The behaviours it provides:
 * <ul>
 *   <li>Resume via HTTP {@code Range}; a refused range restarts the part, and
 *       a hash mismatch on a resumed file deletes it and restarts — never a
 *       loop (mismatches get at most one retry).</li>
 *   <li>SHA-256 verification per part, and again on the joined file for a
 *       multipart source. On failure the offender is deleted; a part may be
 *       re-fetched once.</li>
 *   <li>Disk-space preflight against the model's declared total.</li>
 *   <li>Bounded exponential backoff on 5xx / 429 (honouring a small
 *       {@code Retry-After}), up to {@link #MAX_ATTEMPTS} tries.</li>
 *   <li>Pause / resume / cancel via {@link Control}; a cancelled download
 *       keeps its parts for a later resume.</li>
 *   <li>A full disk ends in {@link DownloadException.Kind#DISK_FULL} with the
 *       work kept, so nothing is half-installed.</li>
 * </ul>
 *
 * <p>Parts are written as {@code <leaf>.part<n>} files in {@code workDir}: a
 * single-part source works in place and is renamed into the cache atomically;
 * a multipart source is resumed per part and joined into
 * {@code <leaf>.joined}, verified, and only then does the same atomic rename
 * move the joined bytes into the cache. Interrupted downloads keep their
 * parts in {@code workDir}.
 */
public final class ResumableDownloader {

    /** After this many failed attempts a transfer is reported, not retried. */
    public static final int MAX_ATTEMPTS = 6;

    /**
     * Each read moves at most this many bytes, so pause, cancel and progress are checked at least
     * once per 256 KiB written.
     */
    private static final int BUFFER_BYTES = 256 * 1024;
    private static final long BACKOFF_BASE_MS = 1_000;
    private static final long BACKOFF_CAP_MS = 60_000;
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(10);

    /** Sleeps between attempts; injectable so tests advance no real time. */
    public interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    /** Free space on the volume holding a path; injectable for tests. */
    public interface DiskSpace {
        long usableBytes(Path anyPathOnTheVolume) throws IOException;
    }

    /** Opens the byte destination for a part file; injectable so a test can
     *  simulate a disk filling up mid-write. */
    public interface Sink {
        OutputStream open(Path partFile, boolean append) throws IOException;
    }

    /** Bytes written so far against the source total. */
    public interface Progress {
        void update(long bytesDone, long bytesTotal);
    }

    /** The pause/cancel handle the caller holds while a download runs.
     *  Pausing stalls the transfer between writes (the connection stays
     *  open); cancelling aborts it, keeping the partial parts. */
    public static final class Control {
        private final AtomicBoolean paused = new AtomicBoolean();
        private final AtomicBoolean cancelled = new AtomicBoolean();

        public void pause() { paused.set(true); }
        public void resume() { paused.set(false); cancelled.set(false); }
        public void cancel() { cancelled.set(true); }
        public boolean isPaused() { return paused.get(); }
        public boolean isCancelled() { return cancelled.get(); }
    }

    private final HttpClient http;
    private final String userAgent;
    private final Sleeper sleeper;
    private final DiskSpace disk;
    private final Sink sink;

    public ResumableDownloader(HttpClient http, String userAgent,
                               Sleeper sleeper, DiskSpace disk, Sink sink) {
        this.http = http;
        this.userAgent = userAgent;
        this.sleeper = sleeper;
        this.disk = disk;
        this.sink = sink;
    }

    /** The production downloader: a redirect-following client and the real
     *  filesystem seams. */
    public static ResumableDownloader standard(String appVersion) {
        HttpClient http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20))
                .build();
        // The sink truncates unless appending, so a part restarted from zero never keeps stale
        // trailing bytes from an earlier attempt.
        return new ResumableDownloader(
                http, "CorvusStore/" + appVersion,
                Thread::sleep,
                dir -> Files.getFileStore(dir).getUsableSpace(),
                (part, append) -> Files.newOutputStream(part,
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        append ? StandardOpenOption.APPEND
                               : StandardOpenOption.TRUNCATE_EXISTING));
    }

    /**
     * Fetch a whole source to {@code finalFile}: fetch every part (resuming
     * what is already on disk), verify, join if needed, then atomically move
     * the result into place and remove the part files.
     *
     * @param source        the manifest source, parts non-empty
     * @param expectedBytes the model's declared total size (disk preflight)
     * @param expectedSha256 the model's declared hash — for a single-part
     *         source this must equal the part's own hash
     * @param workDir       where part files live; must be on the same volume
     *         family as {@code finalFile} for the final rename to be atomic
     * @param finalFile     the cache location the verified bytes move into
     * @throws DownloadException kinds per the class contract
     */
    public void fetchSource(LocalAiManifest.Source source, long expectedBytes,
                            String expectedSha256, Path workDir, Path finalFile,
                            Control control, Progress progress)
            throws DownloadException {
        // An empty source is rejected before anything is created on disk.
        if (source.parts().isEmpty())
            throw new DownloadException(DownloadException.Kind.HTTP_STATUS,
                    "The source " + source.name() + " has no parts");
        try {
            Files.createDirectories(workDir);
            // Disk preflight: what is left to write, plus the joined copy of
            // a multipart source (a single part is moved in place at no extra cost).
            long alreadyOnDisk = 0;
            for (int i = 0; i < source.parts().size(); i++) {
                // A missing file has length 0, and an oversized leftover is credited no more than
                // its declared size, since fetchPart will delete it anyway.
                alreadyOnDisk += Math.min(
                        partFile(workDir, finalFile, i).toFile().length(),
                        source.parts().get(i).bytes());
            }
            // Three parts totalling 900 bytes with 300 on disk need 900 - 300 + 900 = 1500 bytes;
            // a single 1000-byte part with 400 on disk needs 600.
            long needed = expectedBytes - alreadyOnDisk
                    + (source.parts().size() > 1 ? expectedBytes : 0);
            checkDisk(workDir, needed);

            long doneBefore = 0;
            List<LocalAiManifest.Part> parts = source.parts();
            for (int i = 0; i < parts.size(); i++) {
                LocalAiManifest.Part part = parts.get(i);
                Path partFile = partFile(workDir, finalFile, i);
                // Progress is source-wide: a 400-byte second part after a 500-byte first one, 100
                // bytes in, reports 600 of expectedBytes.
                long base = doneBefore;
                fetchPart(part, partFile, control,
                        (done, total) -> progress.update(base + done, expectedBytes));
                // The declared size is safe to add because fetchPart only returns once the file
                // has exactly that many bytes.
                doneBefore += part.bytes();
            }

            Path result;
            if (parts.size() == 1) {
                // fetchPart checked only the part's own hash, and a single part gets no joined
                // check, so this comparison ties the bytes to the model. On a mismatch the part
                // file stays in workDir.
                if (!parts.get(0).sha256().equalsIgnoreCase(expectedSha256))
                    throw new DownloadException(DownloadException.Kind.HTTP_STATUS,
                            "The source " + source.name() + " pins a different "
                            + "hash than the model; it was not used");
                result = partFile(workDir, finalFile, 0);
            } else {
                result = joinParts(workDir, finalFile, parts.size());
                // Every part passed its own hash, so a bad join means the set of parts is wrong;
                // all of them are deleted and the source is not retried here.
                if (!Sha256Verifier.verify(result, expectedSha256)) {
                    Files.deleteIfExists(result);
                    for (int i = 0; i < parts.size(); i++)
                        Files.deleteIfExists(partFile(workDir, finalFile, i));
                    throw new DownloadException(
                            DownloadException.Kind.HASH_MISMATCH,
                            "The joined file from " + source.name()
                            + " does not match its SHA-256; it was deleted");
                }
            }
            Files.createDirectories(finalFile.toAbsolutePath().getParent());
            // With ATOMIC_MOVE the cache never shows a partial file. If the platform cannot move
            // atomically between the two paths, the IOException ends in the catch below.
            Files.move(result, finalFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            // Runs only after the move succeeded. For a single part, part0 has already been moved,
            // so this finds nothing.
            for (int i = 0; i < parts.size(); i++)
                Files.deleteIfExists(partFile(workDir, finalFile, i));
        } catch (DownloadException e) {
            // DownloadException is an IOException, so without this catch it would be rewrapped and
            // lose its kind.
            throw e;
        } catch (IOException e) {
            throw new DownloadException(
                    isNoSpace(e) ? DownloadException.Kind.DISK_FULL
                                 : DownloadException.Kind.NETWORK,
                    "The file could not be written: " + e.getMessage(), e);
        }
    }

    private void checkDisk(Path workDir, long needed)
            throws DownloadException, IOException {
        long free = disk.usableBytes(workDir);
        if (free < needed)
            throw new DownloadException(DownloadException.Kind.DISK_FULL,
                    "Not enough free disk space: " + needed + " bytes are "
                    + "needed, " + free + " are free");
    }

    /**
     * For a final file named x.bin, part 2 is x.bin.part2.
     */
    private static Path partFile(Path workDir, Path finalFile, int index) {
        return workDir.resolve(finalFile.getFileName().toString()
                               + ".part" + index);
    }

    private Path joinParts(Path workDir, Path finalFile, int count)
            throws IOException {
        Path joined = workDir.resolve(finalFile.getFileName().toString()
                + ".joined");
        // Truncating overwrites a joined file left by an earlier run; parts are appended strictly
        // in index order.
        try (OutputStream out = Files.newOutputStream(joined,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            for (int i = 0; i < count; i++)
                Files.copy(partFile(workDir, finalFile, i), out);
        }
        return joined;
    }

    /**
     * Fetch one part to {@code file} — a no-op if it already verified, a
     * transfer (resumed when possible) plus hash check otherwise.
     * {@code progress} reports part-local bytes against the part's size.
     */
    public void fetchPart(LocalAiManifest.Part part, Path file, Control control,
                          Progress progress) throws DownloadException {
        // The loop ends only by return or throw; attempt counts across both catch paths.
        for (int attempt = 1; ; attempt++) {
            checkCancelled(control);
            try {
                long existing = Files.exists(file) ? Files.size(file) : 0;
                if (existing > part.bytes()) {
                    // Never appendable to a part this big; start over.
                    Files.deleteIfExists(file);
                    existing = 0;
                }
                // A complete part from an earlier run is verified locally and never fetched again.
                if (existing == part.bytes()) {
                    if (Sha256Verifier.verify(file, part.sha256())) {
                        progress.update(part.bytes(), part.bytes());
                        return;
                    }
                    Files.deleteIfExists(file);   // full-size but wrong bytes
                    existing = 0;
                }
                download(part, file, existing, control, progress);
                // The plain IOException is retried with backoff, and the next attempt resumes from
                // the new size.
                if (Files.size(file) != part.bytes())
                    // The connection ended early; the next attempt resumes.
                    throw new IOException("The body ended at " + Files.size(file)
                            + " of " + part.bytes() + " bytes");
                if (!Sha256Verifier.verify(file, part.sha256())) {
                    Files.deleteIfExists(file);
                    throw new DownloadException(
                            DownloadException.Kind.HASH_MISMATCH,
                            "A part does not match its SHA-256; it was deleted "
                            + "and will be fetched again");
                }
                progress.update(part.bytes(), part.bytes());
                return;
            } catch (DownloadException e) {
                // A mismatch on the first attempt gets one retry — no loops.
                if (e.kind() == DownloadException.Kind.HASH_MISMATCH
                        && attempt < 2)
                    continue;
                // 5xx and 429 back off and retry. Every other kind, including CANCELLED,
                // DISK_FULL, HTTP_STATUS and a second mismatch, propagates at once.
                if (e.kind() == DownloadException.Kind.NETWORK)
                    backoff(attempt, e);
                else
                    throw e;
            } catch (IOException e) {
                // Timeouts, resets, short bodies and refused ranges all arrive here as plain
                // IOExceptions.
                backoffOrFail(attempt, e, part);
            }
        }
    }

    private void backoffOrFail(int attempt, IOException e,
                               LocalAiManifest.Part part)
            throws DownloadException {
        // A DownloadException is rethrown unchanged so its kind is kept.
        if (e instanceof DownloadException de) throw de;
        if (attempt >= MAX_ATTEMPTS)
            throw new DownloadException(DownloadException.Kind.NETWORK,
                    "Gave up on " + part.url() + " after " + attempt
                    + " tries: " + e.getMessage(), e);
        // Attempt 1 sleeps 2 s, attempt 5 sleeps 32 s; attempt 6 is reported instead.
        sleepQuietly(BACKOFF_BASE_MS << Math.min(attempt, 6));
    }

    private void backoff(int attempt, DownloadException e)
            throws DownloadException {
        if (attempt >= MAX_ATTEMPTS) throw e;
        // The shift stops at 6, so the wait never exceeds 64 s before the 60 s cap. Attempts 1 to
        // 5 wait 2, 4, 8, 16 and 32 s.
        sleepQuietly(Math.min(BACKOFF_CAP_MS,
                BACKOFF_BASE_MS << Math.min(attempt, 6)));
    }

    private void sleepQuietly(long millis) throws DownloadException {
        try {
            sleeper.sleep(millis);
        } catch (InterruptedException ie) {
            // Restoring the interrupt flag lets callers further up still see it; the download is
            // reported as cancelled.
            Thread.currentThread().interrupt();
            throw new DownloadException(DownloadException.Kind.CANCELLED,
                    "The download was interrupted", ie);
        }
    }

    private void download(LocalAiManifest.Part part, Path file, long existing,
                          Control control, Progress progress)
            throws IOException, DownloadException {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(part.url()))
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", userAgent)
                .GET();
        if (existing > 0)
            req.header("Range", "bytes=" + existing + "-");
        HttpResponse<InputStream> resp;
        try {
            resp = http.send(req.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DownloadException(DownloadException.Kind.CANCELLED,
                    "The download was interrupted", e);
        }
        // The body is closed on every path, including the error statuses that never read it.
        try (InputStream in = resp.body()) {
            int status = resp.statusCode();
            // The part is deleted and a plain IOException is thrown, so the next attempt starts
            // from zero after backoff.
            if (status == 416 && existing > 0) {   // range refused: start over
                Files.deleteIfExists(file);
                throw new IOException("The server refused the range; "
                                      + "the part will restart");
            }
            if (status == 429 || status == 503 || status >= 500) {
                // Any server-requested wait is taken here, before the regular backoff in
                // fetchPart.
                Duration wait = retryAfter(resp);
                if (wait != null) sleepQuietly(wait.toMillis());
                throw new DownloadException(DownloadException.Kind.NETWORK,
                        "HTTP " + status + " from " + part.url());
            }
            if (status != 200 && status != 206)
                throw new DownloadException(
                        DownloadException.Kind.HTTP_STATUS,
                        "HTTP " + status + " from " + part.url());
            // A 200 answer to a range request carries the whole body, so the file is truncated
            // rather than appended; appending would duplicate the prefix.
            boolean append = status == 206 && existing > 0;
            long done = append ? existing : 0;
            long total = part.bytes();
            progress.update(done, total);
            try (OutputStream out = sink.open(file, append)) {
                byte[] buf = new byte[BUFFER_BYTES];
                for (;;) {
                    // Cancel is checked after the pause wait, so cancelling a paused transfer ends
                    // it immediately.
                    awaitResume(control);
                    checkCancelled(control);
                    int n = in.read(buf);
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    done += n;
                    // Clamped so an over-long body never reports more than the total; fetchPart's
                    // size check rejects such a body.
                    progress.update(Math.min(done, total), total);
                }
            } catch (IOException e) {
                // Matched on the message text only; other wording stays a plain IOException and is
                // retried.
                if (isNoSpace(e))
                    throw new DownloadException(
                            DownloadException.Kind.DISK_FULL,
                            "The disk is full; the download is kept for later",
                            e);
                throw e;
            }
        }
    }

    private static boolean isNoSpace(IOException e) {
        String m = e.getMessage();
        return m != null && (m.contains("No space left")
                || m.contains("not enough space") || m.contains("disk full"));
    }

    /** A numeric {@code Retry-After}, clamped to 0–300 seconds;
     *  {@code null} when absent or not a number. */
    private static Duration retryAfter(HttpResponse<?> resp) {
        Optional<String> v = resp.headers().firstValue("Retry-After");
        if (v.isEmpty()) return null;
        try {
            // "120" gives 120 s, "-5" gives 0 and "900" gives 300 s. The HTTP-date form fails to
            // parse and yields null.
            long secs = Long.parseLong(v.get().trim());
            return Duration.ofSeconds(Math.min(Math.max(secs, 0), 300));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void awaitResume(Control control) throws DownloadException {
        // Polls every 200 ms; an interrupt while paused ends the download as cancelled.
        while (control.isPaused() && !control.isCancelled())
            sleepQuietly(200);
    }

    private static void checkCancelled(Control control)
            throws DownloadException {
        // Part files are left untouched, so a later call resumes them.
        if (control.isCancelled())
            throw new DownloadException(DownloadException.Kind.CANCELLED,
                    "The download was cancelled");
    }
}
