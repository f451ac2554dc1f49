package com.brirelio.pro.license;

/**
 * The locally-stored state of an activation: the license key, the instance identity and the
 * commercial binding. Callers should treat this as read-only and mutate only through
 * {@link LicenseService}.
 */
public class ActivationRecord {
    public static final int CURRENT_FORMAT_VERSION = 2;

    /**
     * Records written by this code always carry CURRENT_FORMAT_VERSION.
     */
    public int formatVersion = CURRENT_FORMAT_VERSION;
    public LicenseBinding binding;
    public String licenseKey;
    public String instanceId;
    public String instanceName;
    public long activatedAt;
    public long lastValidatedAt;
    /** 0 when the key has no expiry. */
    public long expiresAt;
    /** Set when the provider has positively denied this instance; the value is the reason's name. */
    public String deniedReason;

    /** e.g. {@code ****-4821}; only the last four characters of the key are shown. */
    public String maskedKey() {
        // A null key or one shorter than four characters shows no characters at all.
        if (licenseKey == null || licenseKey.length() < 4) {
            return "****";
        }
        // Example: the key "ABCD-1234-4821" gives "****-4821".
        return "****-" + licenseKey.substring(licenseKey.length() - 4);
    }
}
