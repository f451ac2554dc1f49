package com.brirelio.pro.collections.backup;

import java.io.IOException;

/**
 * The file is not a backup, was written by a newer application, or has a
 * damaged encryption header.
 */
public class BackupFormatException extends IOException {

    /**
     * Extends IOException, so callers that catch IOException also handle format errors.
     */
    private static final long serialVersionUID = 1L;

    public BackupFormatException(String message) {
        super(message);
    }
}
