/*
 * Persists the Payments workspace as pretty-printed UTF-8 JSON in one directory, keeping a
 * previous copy beside the current file. load decides what to open: the current file, the previous
 * copy after damage, a new empty workspace, or a read-only result for damaged or newer-format
 * data. It also sets the two flags that save depends on. Parsing goes through parseBytes, which
 * checks the format version and then runs PaymentsIntegrity. save refuses to run until a load has
 * produced a writable result. Each save writes a synced temp file, rotates the trusted current
 * file into the previous slot, and then moves the new file into place.
 */
package com.brirelio.pro.payments.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirelio.pro.collections.export.ExportArchive;
import com.brirelio.pro.payments.model.PaymentsWorkspace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Versioned, atomically written JSON persistence for the Payments workspace (synced
 * write-to-temp then rename, previous copy, corrupt-copy preservation). An unreadable or
 * future-format file is opened read-only and never lets a blank workspace replace real data.
 */
public class PaymentsStore {
    public static final String DIRECTORY_PROPERTY = "sepa.payments.dir";

    static final String DEFAULT_DIRECTORY_NAME = ".sepa-generator-pro-payments";
    static final String WORKSPACE_FILE = "workspace.json";
    static final String PREVIOUS_FILE = "workspace.prev.json";
    static final String ARCHIVE_DIRECTORY = "archive";

    private static final Logger LOGGER = Logger.getLogger(PaymentsStore.class.getName());
    private static final Gson PARSER = new Gson();

    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path directory;
    /**
     * True only when workspace.json was parsed cleanly at load or was written by this instance.
     * save copies the current file over the previous copy only when this is true. After a
     * recovery, the first save therefore keeps the good previous copy instead of replacing it with
     * the damaged file.
     */
    private boolean currentTrusted;
    /**
     * Set to true only in writableLoad and cleared at the start of every load; save throws while
     * it is false.
     */
    private boolean writable;

    public PaymentsStore(Path directory) {
        this.directory = directory.toAbsolutePath();
    }

    public static Path defaultDirectory() {
        // A non-blank system property wins and is trimmed. Otherwise the directory is a fixed
        // folder under the user's home.
        String override = System.getProperty(DIRECTORY_PROPERTY);
        if (override != null && !override.trim().isEmpty()) {
            return Paths.get(override.trim());
        }
        return Paths.get(System.getProperty("user.home"), DEFAULT_DIRECTORY_NAME);
    }

    public Path directory() {
        return directory;
    }

    public Path archiveDirectory() {
        return directory.resolve(ARCHIVE_DIRECTORY);
    }

    public synchronized PaymentsWorkspaceLoad load() {
        Path current = directory.resolve(WORKSPACE_FILE);
        Path previous = directory.resolve(PREVIOUS_FILE);
        // Both flags are cleared first so that a load ending in UNREADABLE or UNSUPPORTED_VERSION
        // leaves the store read-only, even if an earlier load was writable.
        currentTrusted = false;
        writable = false;
        if (Files.exists(current)) {
            Parsed parsed = parse(current);
            if (parsed.workspace != null) {
                currentTrusted = true;
                return writableLoad(PaymentsWorkspaceLoad.Status.LOADED, parsed.workspace, null);
            }
            // A current file in a newer format does not fall back to the previous copy. The result
            // is read-only, so neither file is rewritten.
            if (parsed.unsupportedVersion != null) {
                return unsupported(parsed.unsupportedVersion);
            }
            return recoverFromPrevious(previous, current, parsed.problem);
        }
        // With no current file, the previous copy is still used if present. damagedCurrent is
        // null, so nothing is preserved.
        if (Files.exists(previous)) {
            return recoverFromPrevious(previous, null, "The workspace file is missing.");
        }
        // Neither file exists, so a fresh empty workspace is returned as writable with status NEW.
        return writableLoad(PaymentsWorkspaceLoad.Status.NEW, PaymentsWorkspace.empty(), null);
    }

    private PaymentsWorkspaceLoad recoverFromPrevious(Path previous, Path damagedCurrent,
            String reason) {
        // previous may be absent when reached from a damaged current file. parsed then stays null
        // and the method falls through to UNREADABLE.
        Parsed parsed = Files.exists(previous) ? parse(previous) : null;
        if (parsed != null && parsed.unsupportedVersion != null) {
            return unsupported(parsed.unsupportedVersion);
        }
        if (parsed != null && parsed.workspace != null) {
            String preserved = "";
            // The damaged current file is copied aside before returning a writable result, because
            // the next save replaces workspace.json. If the copy fails, the method returns
            // read-only instead.
            if (damagedCurrent != null) {
                try {
                    preserved = " The damaged file was kept as "
                            + preserveDamaged(damagedCurrent).getFileName() + ".";
                } catch (IOException exception) {
                    LOGGER.log(Level.WARNING,
                            "Could not preserve damaged Payments workspace file", exception);
                    return new PaymentsWorkspaceLoad(PaymentsWorkspaceLoad.Status.UNREADABLE,
                            PaymentsWorkspace.empty(),
                            "The Payments workspace is damaged and could not be preserved safely"
                                    + " before recovery. It has been opened read-only. Workspace"
                                    + " folder: " + directory);
                }
            }
            return writableLoad(PaymentsWorkspaceLoad.Status.RECOVERED_FROM_PREVIOUS,
                    parsed.workspace,
                    "The Payments workspace could not be read (" + reason
                            + "). The previous saved version was restored; your most recent"
                            + " change may be missing." + preserved);
        }
        // Reached when the previous copy is missing, damaged or fails the integrity checks;
        // writable stays false.
        return new PaymentsWorkspaceLoad(PaymentsWorkspaceLoad.Status.UNREADABLE,
                PaymentsWorkspace.empty(),
                "The Payments workspace could not be read (" + reason + ") and no usable"
                        + " previous copy exists. It has been opened read-only and nothing has"
                        + " been changed. Workspace folder: " + directory);
    }

    private PaymentsWorkspaceLoad unsupported(int version) {
        return new PaymentsWorkspaceLoad(PaymentsWorkspaceLoad.Status.UNSUPPORTED_VERSION,
                PaymentsWorkspace.empty(),
                "The Payments workspace was saved by a newer version of SEPA Generator Pro"
                        + " (format " + version + "). Update the application to use it; it has been"
                        + " opened read-only and will not be modified.");
    }

    /**
     * The only place that makes the store writable, so each status built here must be one that
     * isWritable also accepts.
     */
    private PaymentsWorkspaceLoad writableLoad(PaymentsWorkspaceLoad.Status status,
            PaymentsWorkspace workspace, String message) {
        writable = true;
        return new PaymentsWorkspaceLoad(status, workspace, message);
    }

    /** Parses a workspace document through the normal integrity checks. */
    public static PaymentsWorkspace parseDocument(byte[] json) throws IOException {
        // Unlike load, this reads no file, logs nothing and touches no flags. A newer format is
        // reported before any other problem.
        Parsed parsed = parseBytes(json);
        if (parsed.workspace != null) {
            return parsed.workspace;
        }
        if (parsed.unsupportedVersion != null) {
            throw new IOException("The Payments workspace was saved by a newer version of SEPA"
                    + " Generator Pro (format " + parsed.unsupportedVersion + ").");
        }
        throw new IOException("The Payments workspace is not usable (" + parsed.problem + ").");
    }

    private Parsed parse(Path file) {
        byte[] bytes;
        try {
            // A read error is logged here and reported with the same wording as a parse failure,
            // but with no failure exception attached.
            bytes = Files.readAllBytes(file);
        } catch (IOException exception) {
            LOGGER.log(Level.WARNING, "Unreadable Payments workspace: " + file, exception);
            return Parsed.problem("damaged or incomplete file");
        }
        Parsed parsed = parseBytes(bytes);
        // failure is set only when parseBytes caught an exception. Integrity and version problems
        // are not logged here.
        if (parsed.failure != null) {
            LOGGER.log(Level.WARNING, "Unreadable Payments workspace: " + file, parsed.failure);
        }
        return parsed;
    }

    private static Parsed parseBytes(byte[] bytes) {
        try {
            String json = new String(bytes, StandardCharsets.UTF_8);
            JsonElement root = JsonParser.parseString(json);
            // Valid JSON that is not an object, such as an array or a bare number, is rejected
            // before any field is read.
            if (root == null || !root.isJsonObject()) {
                return Parsed.problem("not a workspace document");
            }
            JsonObject object = root.getAsJsonObject();
            JsonElement version = object.get("formatVersion");
            // The version must be a JSON number; a quoted "1" counts as having no format version.
            if (version == null || !version.isJsonPrimitive()
                    || !version.getAsJsonPrimitive().isNumber()) {
                return Parsed.problem("no format version");
            }
            int formatVersion = version.getAsInt();
            // For example, 2 is reported as a newer format and opens read-only. 0 or a negative
            // value is treated as a damaged file.
            if (formatVersion > 1) {
                Parsed parsed = new Parsed();
                parsed.unsupportedVersion = formatVersion;
                return parsed;
            }
            if (formatVersion != 1) {
                return Parsed.problem("unknown format version " + formatVersion);
            }
            PaymentsWorkspace workspace = PARSER.fromJson(object, PaymentsWorkspace.class);
            // Called before the integrity checks, which iterate over the workspace lists.
            workspace.normalizeLists();
            List<String> problems = PaymentsIntegrity.problems(workspace);
            if (!problems.isEmpty()) {
                // Only the first integrity message reaches the caller and the user-facing load
                // message.
                return Parsed.problem(problems.get(0));
            }
            Parsed parsed = new Parsed();
            parsed.workspace = workspace;
            return parsed;
        } catch (Exception exception) {
            Parsed parsed = Parsed.problem("damaged or incomplete file");
            parsed.failure = exception;
            return parsed;
        }
    }

    private Path preserveDamaged(Path file) throws IOException {
        // The timestamp has second resolution, so two preservations in the same second collide.
        // The loop then appends -2, -3 and so on until the name is free.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + timestamp);
        int suffix = 2;
        while (Files.exists(backup)) {
            backup = file.resolveSibling(file.getFileName() + ".corrupt-" + timestamp + "-" + suffix);
            suffix++;
        }
        // This is a copy, not a move, so workspace.json stays in place until the next save
        // replaces it.
        Files.copy(file, backup);
        return backup;
    }

    public synchronized void save(PaymentsWorkspace workspace) throws IOException {
        if (!writable) {
            throw new IllegalStateException("The Payments workspace is read-only.");
        }
        Files.createDirectories(directory);
        Path current = directory.resolve(WORKSPACE_FILE);
        byte[] bytes = serialize(workspace);
        // The temp file is created in the target directory, so moveIntoPlace works within one
        // directory.
        Path temp = Files.createTempFile(directory, WORKSPACE_FILE + ".", ".tmp");
        try {
            writeSynced(temp, bytes);
            // The current file is rotated into the previous copy through its own synced temp file
            // only when it is trusted. An untrusted current file is never copied over a good
            // previous version.
            if (currentTrusted && Files.exists(current)) {
                Path tempPrevious = Files.createTempFile(directory, PREVIOUS_FILE + ".", ".tmp");
                try {
                    writeSynced(tempPrevious, Files.readAllBytes(current));
                    ExportArchive.moveIntoPlace(tempPrevious, directory.resolve(PREVIOUS_FILE));
                } finally {
                    // After a successful move the temp file is gone and this does nothing. After a
                    // failure it removes the leftover temp file.
                    Files.deleteIfExists(tempPrevious);
                }
            }
            ExportArchive.moveIntoPlace(temp, current);
            // From now on workspace.json holds this instance's own output, so the next save may
            // rotate it into the previous copy.
            currentTrusted = true;
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * These bytes have the same form that save writes: pretty-printed, without HTML escaping,
     * UTF-8.
     */
    public byte[] serialize(PaymentsWorkspace workspace) {
        return gson.toJson(workspace).getBytes(StandardCharsets.UTF_8);
    }

    public PaymentsWorkspace copy(PaymentsWorkspace workspace) {
        // A deep copy made by a JSON round trip with the pretty-printing Gson. Unlike parsing, it
        // runs no format-version or integrity checks.
        PaymentsWorkspace copy = gson.fromJson(gson.toJson(workspace), PaymentsWorkspace.class);
        copy.normalizeLists();
        return copy;
    }

    private static void writeSynced(Path target, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(target.toFile())) {
            stream.write(bytes);
            // force(true) flushes both the content and the file metadata to storage before the
            // caller renames the file into place.
            stream.getChannel().force(true);
        }
    }

    /**
     * Holds one parse outcome: a usable workspace, a newer format version, or a problem text. The
     * caught exception accompanies a problem only when parsing threw.
     */
    private static final class Parsed {
        PaymentsWorkspace workspace;
        Integer unsupportedVersion;
        String problem;
        Exception failure;

        static Parsed problem(String problem) {
            Parsed parsed = new Parsed();
            parsed.problem = problem;
            return parsed;
        }
    }
}
