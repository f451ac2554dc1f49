package com.brirelio.pro.collections.backup;

/**
 * The backup settings file: where backups go, the installation id that keeps
 * two machines' rotations apart, a verifier of the recovery password, and the
 * status of the last successful backup. A destination together with a password
 * check is what marks the backup as configured.
 */
public final class BackupSettings {

    /** Settings format supported by this version. */
    public static final int FORMAT_VERSION = 1;

    /**
     * Files with a higher version are discarded on load rather than misread.
     */
    int formatVersion = FORMAT_VERSION;
    /**
     * Eight lowercase hex characters; load() replaces any other value.
     */
    String installationId;
    String destination;
    PasswordCheck password;
    LastBackup lastBackup;

    public String getInstallationId() {
        return installationId;
    }

    public String getDestination() {
        return destination;
    }

    /** Whether a recovery password had been set, even if it is locked right now. */
    public boolean hasPassword() {
        return password != null;
    }

    public LastBackup getLastBackup() {
        return lastBackup;
    }

    /** Automatic backup is configured with a destination and a recovery password. */
    public boolean isConfigured() {
        // A locked service is still configured: only the check is stored, not the password.
        return destination != null && password != null;
    }

    /**
     * Shallow copy: the check and last-backup objects are shared, so callers replace them instead
     * of mutating them; unlock() relies on this identity to detect a changed check.
     */
    BackupSettings copy() {
        BackupSettings copy = new BackupSettings();
        copy.formatVersion = formatVersion;
        copy.installationId = installationId;
        copy.destination = destination;
        copy.password = password;
        copy.lastBackup = lastBackup;
        return copy;
    }

    /** PBKDF2 verifier of the recovery password; the password itself is never stored. */
    static final class PasswordCheck {

        String kdf = "PBKDF2-HMAC-SHA256";
        int iterations;
        String salt;
        String verifier;
    }

    /** Status of the most recent successful backup, shown in the UI. */
    public static final class LastBackup {

        String fileName;
        String directory;
        String createdAt;
        long sizeBytes;
        String sha256;
        String contentFingerprint;

        public String getFileName() {
            return fileName;
        }

        public String getDirectory() {
            return directory;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public long getSizeBytes() {
            return sizeBytes;
        }

        public String getSha256() {
            return sha256;
        }

        public String getContentFingerprint() {
            return contentFingerprint;
        }
    }
}
