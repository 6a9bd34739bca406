package net.sellabex.glimpse.core.localai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sellabex.glimpse.core.TestJars;

/** The licence folder written beside the model: the bundled Apache-2.0 text, the Gemma notice, llama.cpp's licence. */
class LicenseFilesTest {

    @Test
    void writesTheExactApacheTextTheNoticeAndTheLlamaLicence(@TempDir Path dir) throws Exception {
        Path llama = Files.writeString(dir.resolve("LICENSE"), "MIT License\n");
        LicenseFiles.write(dir.resolve("localai"), llama);
        Path licences = dir.resolve("localai/LICENSES");
        assertEquals(List.of("Apache-2.0.txt", "Gemma-4-E4B-notice.txt", "llama.cpp-MIT.txt"), TestJars.names(licences));
        // The SHA-256 of the Apache License 2.0 text as the ASF publishes it (LICENSE-2.0.txt).
        assertEquals("cfc7749b96f63bd31c3c42b5c471bf756814053e847c10f3eb003417bc523d30",
                TestJars.sha256(Files.readAllBytes(licences.resolve("Apache-2.0.txt"))));
        assertTrue(Files.readString(licences.resolve("Gemma-4-E4B-notice.txt")).contains(LocalAiSpec.MODEL_SHA256));

        LicenseFiles.write(dir.resolve("again"), null);
        assertEquals(List.of("Apache-2.0.txt", "Gemma-4-E4B-notice.txt"), TestJars.names(dir.resolve("again/LICENSES")));
    }
}
