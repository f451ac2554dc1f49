package com.brirelio.pro.profile.active;

/** Raised when a debtor / creditor profile cannot be activated or materialised. */
public class ProfileActivationException extends Exception {

    /**
     * Fixed serial version for this Exception subclass.
     */
    private static final long serialVersionUID = 1L;

    public ProfileActivationException(final String message) {
        super(message);
    }
}
