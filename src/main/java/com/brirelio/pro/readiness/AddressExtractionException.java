package com.brirelio.pro.readiness;

/**
 * A file-level failure that prevents the address harvest from running — the
 * file could not be read, is not well-formed XML, or carries a namespace this
 * tool does not support.
 *
 * <p>The service gates on XSD validation first and surfaces this as a
 * fail-fast: no address findings are produced.</p>
 */
public final class AddressExtractionException extends Exception {

    /**
     * Each value maps one-to-one from a file-level validation status in the service; a new status
     * that should stop extraction needs a value here too.
     */
    public enum Reason {
        /** The file does not exist or cannot be read. */
        UNREADABLE,
        /** The file is not well-formed XML. */
        MALFORMED,
        /** The XML is well-formed but its namespace is not a supported SEPA message. */
        UNSUPPORTED_NAMESPACE
    }

    private final Reason reason;
    /**
     * Only UNSUPPORTED_NAMESPACE supplies a namespace; the other reasons pass null.
     */
    private final String namespace;
    private final String detail;

    /**
     * @param reason    why extraction cannot run
     * @param message   the human-readable explanation
     * @param namespace the detected document root namespace, or {@code null}
     * @param detail    underlying technical detail (e.g. an exception message), or {@code null}
     */
    public AddressExtractionException(final Reason reason, final String message,
                                      final String namespace, final String detail) {
        // The message is set before the null check, so a null reason still fails with
        // IllegalArgumentException rather than building an exception without a reason.
        super(message);
        if (reason == null) {
            throw new IllegalArgumentException("reason is required");
        }
        this.reason = reason;
        this.namespace = namespace;
        this.detail = detail;
    }

    public Reason getReason() {
        return reason;
    }

    /** The detected document root namespace, or {@code null} when not resolvable. */
    public String getNamespace() {
        return namespace;
    }

    /** Underlying technical detail, or {@code null}. */
    public String getDetail() {
        return detail;
    }
}
