package com.brirelio.pro.collections.backup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Persists {@link BackupSettings} as a JSON file in the collections directory.
 * Saves go through a temporary file and a move that is atomic where supported.
 */
public class BackupSettingsStore {

    /** File name of the settings document inside the collections directory. */
    public static final String FILE_NAME = "backup-settings.json";

    /** Size of the verifier salt. */
    private static final int VERIFIER_SALT_BYTES = 16;

    private static final Logger LOGGER = Logger.getLogger(BackupSettingsStore.class.getName());

    private final Path file;
    private final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    public BackupSettingsStore(Path collectionsDirectory) {
        this.file = collectionsDirectory.resolve(FILE_NAME);
    }

    public Path file() {
        return file;
    }

    /**
     * Loads the settings, creating them in memory when missing; a fresh
     * installation id is assigned when it is missing or malformed. An
     * unreadable or newer-format file is logged and treated as "not
     * configured".
     */
    public BackupSettings load() {
        BackupSettings settings = null;
        if (Files.isRegularFile(file)) {
            try {
                // Gson may return null for an empty file; that case falls through to fresh
                // settings below.
                settings = gson.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                        BackupSettings.class);
                if (settings != null && settings.formatVersion > BackupSettings.FORMAT_VERSION) {
                    LOGGER.warning("Backup settings were written by a newer version; ignoring them.");
                    settings = null;
                }
            } catch (IOException | JsonParseException e) {
                LOGGER.log(Level.WARNING, "Backup settings could not be read; backup is not configured.", e);
                settings = null;
            }
        }
        if (settings == null) {
            settings = new BackupSettings();
        }
        // A fresh id each load that finds it missing; it persists only once settings are saved.
        if (settings.installationId == null || !settings.installationId.matches("[0-9a-f]{8}")) {
            settings.installationId = newInstallationId();
        }
        // A malformed check would make every unlock throw, so it is dropped and the service
        // becomes unconfigured.
        if (settings.password != null && !isUsable(settings.password)) {
            // Corrupted check: better to ask for the password again than to
            // fail every backup.
            settings.password = null;
        }
        return settings;
    }

    /** Writes the settings atomically (temporary file, then move). */
    public void save(BackupSettings settings) throws IOException {
        Files.createDirectories(file.getParent());
        // A fixed temp name in the same folder, so the move stays on one file system and can be
        // atomic.
        Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp.toFile())) {
            out.write(gson.toJson(settings).getBytes(StandardCharsets.UTF_8));
            // Flushed to disk before the move, so a crash never leaves a renamed but empty
            // settings file.
            out.getChannel().force(true);
        }
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Fallback where atomic moves are unsupported; the replace is then not guaranteed
            // atomic.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Builds the password check for {@code password}. */
    static BackupSettings.PasswordCheck createCheck(char[] password, int iterations) throws IOException {
        byte[] salt = BackupCrypto.random(VERIFIER_SALT_BYTES);
        byte[] verifier = BackupCrypto.deriveKey(password, salt, iterations);
        BackupSettings.PasswordCheck check = new BackupSettings.PasswordCheck();
        check.iterations = iterations;
        check.salt = Base64.getEncoder().encodeToString(salt);
        check.verifier = Base64.getEncoder().encodeToString(verifier);
        // Only the encoded copy is kept; the raw bytes are cleared.
        Arrays.fill(verifier, (byte) 0);
        return check;
    }

    /** Checks {@code password} against the stored verifier. */
    static boolean matches(BackupSettings.PasswordCheck check, char[] password) throws IOException {
        return BackupCrypto.matches(password,
                Base64.getDecoder().decode(check.salt),
                check.iterations,
                Base64.getDecoder().decode(check.verifier));
    }

    private static boolean isUsable(BackupSettings.PasswordCheck check) {
        try {
            return "PBKDF2-HMAC-SHA256".equals(check.kdf)
                    && check.iterations > 0
                    && Base64.getDecoder().decode(check.salt).length == VERIFIER_SALT_BYTES
                    && Base64.getDecoder().decode(check.verifier).length > 0;
        } catch (IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    private static String newInstallationId() {
        StringBuilder id = new StringBuilder();
        for (byte b : BackupCrypto.random(4)) {
            id.append(String.format(Locale.ROOT, "%02x", b));
        }
        return id.toString();
    }
}
