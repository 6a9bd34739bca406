package net.sellabex.glimpse.core.localai;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Writes the licence and attribution texts that accompany the Gemma weights
 * into {@code LICENSES/} inside the assistant folder.
 *
 * <p>The bundled Apache-2.0 text is copied from the classpath, the Gemma notice is
 * generated, and the llama.cpp licence is copied when one is given.
 */
public final class LicenseFiles {
    /** Folder created inside the assistant directory. */
    public static final String DIR_NAME = "LICENSES";

    /** Name of the bundled Apache-2.0 text. */
    public static final String APACHE_NAME = "Apache-2.0.txt";

    /** Name of the Gemma attribution file. */
    public static final String GEMMA_NAME = "Gemma-4-E4B-notice.txt";

    /** Name of the llama.cpp licence file under its own name. */
    public static final String LLAMA_NAME = "llama.cpp-MIT.txt";

    private static final String RESOURCE_DIR = "/net/sellabex/glimpse/core/localai/licenses/";

    private LicenseFiles() {
    }

    /**
     * Writes every licence and attribution file into the assistant folder.
     *
     * @param localAiRoot the assistant folder
     * @param llamaLicense the llama.cpp licence text to copy in, or {@code null} to skip it
     * @throws IOException if a file cannot be written or the bundled Apache-2.0 text is missing
     */
    public static void write(Path localAiRoot, Path llamaLicense) throws IOException {
        // The folder is filled in place on every call. createDirectories does nothing when the
        // folder exists, and each file below is overwritten, so repeated calls leave the same set
        // of files.
        Path dir = localAiRoot.resolve(DIR_NAME);
        Files.createDirectories(dir);
        // The Apache text comes first, and a missing resource ends the call before the Gemma
        // notice is written. The notice refers to Apache-2.0.txt in this folder.
        try (InputStream in = LicenseFiles.class.getResourceAsStream(RESOURCE_DIR + APACHE_NAME)) {
            if (in == null) {
                throw new IOException("The bundled Apache-2.0 licence text is missing from this build");
            }
            Files.write(dir.resolve(APACHE_NAME), in.readAllBytes());
        }
        Files.writeString(dir.resolve(GEMMA_NAME), gemmaNotice(), StandardCharsets.UTF_8);
        // A null path, a path that does not exist, or a directory is skipped without any error. A
        // llama.cpp licence is optional, unlike the other two files.
        if (llamaLicense != null && Files.isRegularFile(llamaLicense)) {
            Files.copy(llamaLicense, dir.resolve(LLAMA_NAME), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The Gemma attribution text, naming the pinned file, repository, commit, size
     * and SHA-256.
     */
    public static String gemmaNotice() {
        return """
                Gemma 4 E4B-it (quantisation-aware trained Q4_0 GGUF), built on Gemma 4.

                File:       %s
                Repository: https://huggingface.co/%s
                Commit:     %s
                Bytes:      %d
                SHA-256:    %s

                The weights are used unmodified. The file is not converted, re-quantised or edited; the SHA-256 above is
                checked after every download. No prominent change notice is therefore required.

                Licence: Apache License, Version 2.0 (see Apache-2.0.txt in this folder).
                Model card attribution: Gemma 4 E4B-it, as published by Google on the repository above.
                The model is not a Acme product and Gemma is a trademark of its owner; this text is the only use of the name.
                The assistant can be wrong. Answers are read from the mod files on this computer and must be checked.
                """
                .formatted(
                        LocalAiSpec.MODEL_FILE,
                        LocalAiSpec.MODEL_REPO,
                        LocalAiSpec.MODEL_COMMIT,
                        LocalAiSpec.MODEL_BYTES,
                        LocalAiSpec.MODEL_SHA256);
    }
}
