package com.brirelio.pro.collections.backup;

import java.io.IOException;

/**
 * The backup could not be authenticated with the supplied password, or its
 * ciphertext was modified.
 */
public class BackupAuthenticationException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * The message covers both causes, because a wrong password and modified data cannot be told
     * apart.
     */
    public BackupAuthenticationException() {
        super("The backup could not be opened: the recovery password is wrong, "
                + "or the file has been modified or damaged.");
    }
}
