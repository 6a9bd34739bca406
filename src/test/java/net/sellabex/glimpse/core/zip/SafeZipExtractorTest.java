package net.sellabex.glimpse.core.zip;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Zip slip: entries that escape the target are refused before anything is written. */
class SafeZipExtractorTest {
    @TempDir Path tmp;

    private Path zip(String... names) throws Exception {
        Path z = Files.createTempFile(tmp, "z", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(z))) {
            for (String n : names) {
                out.putNextEntry(new ZipEntry(n));
                out.write(n.getBytes());
            }
        }
        return z;
    }

    @Test
    void refusesEscapingEntriesAndWritesNothing() throws Exception {
        for (String evil : List.of("nested/../../outside.txt", "/abs.txt", "\\abs.txt", "..")) {
            Path out = tmp.resolve("out" + evil.length());
            assertThrows(ZipSlipException.class, () -> SafeZipExtractor.extract(zip("ok.txt", evil), out), evil);
            assertFalse(Files.exists(out.resolve("ok.txt")), evil);
        }
        assertFalse(Files.exists(tmp.resolve("outside.txt")));
    }
}
