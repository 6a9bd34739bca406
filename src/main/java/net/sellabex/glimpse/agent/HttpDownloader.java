package net.sellabex.glimpse.agent;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

/** A {@link Downloader} doing a plain HTTPS GET written straight to the file. */
public final class HttpDownloader implements Downloader {

    /**
     * Redirect.NORMAL follows redirects but never from https to http, which keeps the https-only
     * rule below intact.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    @Override
    public void download(URI uri, Path dest) throws IOException {
        // The scheme is checked before anything touches the disk, so a refused address creates no
        // directory.
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("refusing to download over a non-https address: " + uri);
        }
        Files.createDirectories(dest.getParent());
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMinutes(10))
                .GET()
                .build();
        HttpResponse<Path> response;
        try {
            // ofFile writes the body to dest whatever the status, so after a non-200 the file
            // holds the error body and should not be used. TRUNCATE_EXISTING drops what an earlier,
            // longer download left there.
            response = client.send(request, HttpResponse.BodyHandlers.ofFile(dest,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while downloading " + uri, e);
        }
        if (response.statusCode() != 200) {
            throw new IOException("download of " + uri + " returned HTTP " + response.statusCode());
        }
    }
}
