package com.brirelio.pro.payments.store;

import com.brirelio.pro.payments.model.PaymentsWorkspace;

/**
 * Result of opening the locally persisted Payments workspace: the application never hands
 * the user a writable empty workspace when real persisted data exists but could not be
 * read safely.
 */
public final class PaymentsWorkspaceLoad {

    /**
     * Only NEW, LOADED and RECOVERED_FROM_PREVIOUS may be saved; UNSUPPORTED_VERSION and
     * UNREADABLE carry an empty workspace that is only for display.
     */
    public enum Status {
        NEW,
        LOADED,
        RECOVERED_FROM_PREVIOUS,
        UNSUPPORTED_VERSION,
        UNREADABLE
    }

    private final Status status;
    private final PaymentsWorkspace workspace;
    private final String message;

    PaymentsWorkspaceLoad(Status status, PaymentsWorkspace workspace, String message) {
        this.status = status;
        this.workspace = workspace;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public PaymentsWorkspace getWorkspace() {
        return workspace;
    }

    public String getMessage() {
        return message;
    }

    /** True when the loaded workspace may be saved back at all. */
    public boolean isWritable() {
        // Must match the statuses that PaymentsStore.load makes writable, or the UI and the store
        // will disagree on whether saving is allowed.
        return status == Status.NEW || status == Status.LOADED
                || status == Status.RECOVERED_FROM_PREVIOUS;
    }
}
