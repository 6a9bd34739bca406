package net.sellabex.glimpse.core.manifest;

/**
 * The release manifest could not be fetched or read. The message is shown to users as it is, so
 * it says what went wrong in plain words and names the manifest address or field involved.
 */
public class ManifestException extends Exception {
    private static final long serialVersionUID = 1L;

    public ManifestException(String message) {
        super(message);
    }

    public ManifestException(String message, Throwable cause) {
        super(message, cause);
    }
}
