/*
 * Reads and writes one JSON workspace document in a directory, falling back to a backup copy when
 * the main file fails to parse or validate. load resolves both files, runs each through parseBytes
 * (JSON shape, formatVersion, Gson mapping, WorkspaceIntegrity checks) and records two flags:
 * writable, which save requires, and currentTrusted, which decides whether save may copy the
 * current file into the backup slot. A save must therefore follow a load that returned a writable
 * result, or it throws IllegalStateException. load and save are both synchronized on the instance,
 * so a concurrent load cannot change the flags while a save runs.
 */
package com.brirelio.pro.collections.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirelio.pro.collections.model.CollectionsWorkspace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Durable local workspace of the Collections feature.
 *
 * <p>Each workspace is saved atomically as a single JSON document under the user's home, with a
 * versioned envelope, a pre-save backup, and recovery from the previous good version. An
 * unreadable current workspace is never overwritten by a new save: it is recovered when
 * possible, and otherwise loaded read-only.</p>
 *
 * <h3>Layout</h3>
 * <pre>
 *   ${sepa.collections.dir}     (default ${user.home}/.sepa-generator-pro-collections)
 *     workspace.json            current workspace: envelope + model
 *     workspace.prev.json       previous good workspace (backup before the last save)
 *     archive/                  generated XML files of exported batches
 * </pre>
 */
public class CollectionsStore {

   /** System property that overrides the workspace directory. */
   public static final String DIRECTORY_PROPERTY = "sepa.collections.dir";

   /**
    * Directory name used under user.home when the override property is absent or blank.
    */
   static final String DEFAULT_DIRECTORY_NAME = ".sepa-generator-pro-collections";

   /**
    * These names are resolved against directory, and save uses them as prefixes for its temp files
    * so the final move stays within one directory.
    */
   static final String WORKSPACE_FILE = "workspace.json";
   static final String PREVIOUS_FILE = "workspace.prev.json";
   static final String ARCHIVE_DIRECTORY = "archive";

   private static final Logger LOGGER = Logger.getLogger(CollectionsStore.class.getName());
   /**
    * Static and used by the static parse path, which has no access to the instance gson below.
    */
   private static final Gson PARSER = new Gson();

   /**
    * Used for writing and copying: pretty-printed, with HTML escaping off so characters such as <
    * and & are written literally rather than as unicode escapes.
    */
   private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
   private final Path directory;
   /**
    * True only when workspace.json on disk was parsed and validated by the last load or written by
    * a later save; save copies the current file into the backup only then, so a damaged file never
    * displaces a good backup.
    */
   private boolean currentTrusted;
   /**
    * Set only by writableLoad and cleared at the start of each load; save refuses to run while it
    * is false.
    */
   private boolean writable;

   public CollectionsStore(Path directory) {
      // Stored absolute so the folder shown in user messages is a full path.
      this.directory = directory.toAbsolutePath();
   }

   /** Default workspace directory, honouring the {@value #DIRECTORY_PROPERTY} override. */
   public static Path defaultDirectory() {
      // A blank or whitespace-only override is ignored; a non-blank one is trimmed, so " /tmp/ws "
      // becomes /tmp/ws.
      String override = System.getProperty(DIRECTORY_PROPERTY);
      if (override != null && !override.trim().isEmpty())
         return Paths.get(override.trim());
      return Paths.get(System.getProperty("user.home"), DEFAULT_DIRECTORY_NAME);
   }

   public Path directory() {
      return directory;
   }

   public Path archiveDirectory() {
      return directory.resolve(ARCHIVE_DIRECTORY);
   }

   /** Loads the workspace, recovering from the previous good copy if needed. Never throws. */
   public synchronized WorkspaceLoad load() {
      Path current = directory.resolve(WORKSPACE_FILE);
      Path previous = directory.resolve(PREVIOUS_FILE);
      // Both flags are cleared first so every return below leaves the store read-only unless it
      // goes through writableLoad.
      currentTrusted = false;
      writable = false;

      if (Files.exists(current)) {
         Parsed parsed = parse(current);
         if (parsed.workspace != null) {
            currentTrusted = true;
            return writableLoad(WorkspaceLoad.Status.LOADED, parsed.workspace, null);
         }
         if (parsed.unsupportedVersion != null) {
            // A newer format version is never overwritten by an older application.
            return unsupported(parsed.unsupportedVersion);
         }
         // The current file exists but is damaged or fails the integrity checks: fall back to the
         // backup, passing the current path so it can be preserved before a later save replaces
         // it.
         return recoverFromPrevious(previous, current, parsed.problem);
      }
      // With no current file, a backup alone still counts as recovery; nothing damaged needs
      // preserving, so null is passed.
      if (Files.exists(previous)) {
         return recoverFromPrevious(previous, null, "The workspace file is missing.");
      }
      // Neither file exists: a fresh empty workspace, writable, with currentTrusted left false so
      // the first save writes no backup.
      return writableLoad(WorkspaceLoad.Status.NEW, CollectionsWorkspace.empty(), null);
   }

   private WorkspaceLoad recoverFromPrevious(Path previous, Path damagedCurrent, String problem) {
      // parsed stays null when the backup file is absent, which is then treated like an unusable
      // backup.
      Parsed parsed = Files.exists(previous) ? parse(previous) : null;
      if (parsed != null && parsed.unsupportedVersion != null) {
         return unsupported(parsed.unsupportedVersion);
      }
      // Both copies are unusable: the empty workspace is returned without writableLoad, so
      // writable stays false and save will not overwrite either file.
      if (parsed == null || parsed.workspace == null) {
         return new WorkspaceLoad(WorkspaceLoad.Status.UNREADABLE, CollectionsWorkspace.empty(),
               "The Collections workspace could not be read (" + problem + ") and no usable previous copy exists."
                     + " It has been opened read-only and nothing has been changed."
                     + " Workspace folder: " + directory);
      }
      String archived = "";
      // The damaged current file is copied aside before the load is reported writable, because the
      // next save would replace it; if the copy fails, the load is downgraded to read-only
      // instead.
      if (damagedCurrent != null) {
         try {
            archived = " The damaged file was kept as " + preserveDamaged(damagedCurrent).getFileName() + ".";
         } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not preserve damaged workspace file", e);
            return new WorkspaceLoad(WorkspaceLoad.Status.UNREADABLE, CollectionsWorkspace.empty(),
                  "The Collections workspace is damaged and could not be preserved safely before recovery."
                        + " It has been opened read-only. Workspace folder: " + directory);
         }
      }
      // currentTrusted stays false here, so the next save replaces the damaged current file but
      // leaves the recovered backup untouched.
      return writableLoad(WorkspaceLoad.Status.RECOVERED_FROM_PREVIOUS, parsed.workspace,
            "The Collections workspace could not be read (" + problem + "). The previous saved version was"
                  + " restored; your most recent change may be missing." + archived);
   }

   private WorkspaceLoad unsupported(int version) {
      return new WorkspaceLoad(WorkspaceLoad.Status.UNSUPPORTED_VERSION, CollectionsWorkspace.empty(),
            "The Collections workspace was saved by a newer version of SEPA Generator Pro (format " + version
                  + "). Update the application to use it; it has been opened read-only and will not be modified.");
   }

   private WorkspaceLoad writableLoad(WorkspaceLoad.Status status, CollectionsWorkspace workspace, String message) {
      // The only place writable is set; NEW, LOADED and RECOVERED_FROM_PREVIOUS come through here,
      // matching WorkspaceLoad.isWritable.
      writable = true;
      return new WorkspaceLoad(status, workspace, message);
   }

   /** Parses a complete saved workspace document without touching disk. */
   public static CollectionsWorkspace parseDocument(byte[] json) throws IOException {
      // Same validation as load, but each outcome other than success is turned into an
      // IOException, with a distinct message for a newer format.
      Parsed parsed = parseBytes(json);
      if (parsed.workspace != null)
         return parsed.workspace;
      if (parsed.unsupportedVersion != null)
         throw new IOException("The Collections workspace was saved by a newer version of SEPA"
               + " Generator Pro (format " + parsed.unsupportedVersion + ").");
      throw new IOException("The Collections workspace is not usable (" + parsed.problem + ").");
   }

   private Parsed parse(Path file) {
      byte[] bytes;
      try {
         // A read failure yields the same problem text as a parse failure; the exception itself is
         // only logged.
         bytes = Files.readAllBytes(file);
      } catch (IOException e) {
         LOGGER.log(Level.WARNING, "Unreadable Collections workspace: " + file, e);
         return Parsed.problem("damaged or incomplete file");
      }
      Parsed parsed = parseBytes(bytes);
      // failure is set only when parseBytes caught an exception; validation problems are returned
      // without logging.
      if (parsed.failure != null)
         LOGGER.log(Level.WARNING, "Unreadable Collections workspace: " + file, parsed.failure);
      return parsed;
   }

   private static Parsed parseBytes(byte[] bytes) {
      try {
         // Decoded as UTF-8; a syntax error throws and is caught at the bottom, and a valid JSON
         // value that is not an object, such as an array, is rejected here.
         JsonElement root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
         if (root == null || !root.isJsonObject())
            return Parsed.problem("not a workspace document");
         JsonObject object = root.getAsJsonObject();
         JsonElement version = object.get("formatVersion");
         if (version == null || !version.isJsonPrimitive() || !version.getAsJsonPrimitive().isNumber())
            return Parsed.problem("no format version");
         // getAsInt truncates a fractional number, so a version of 1.5 becomes 1 and is accepted
         // as version 1.
         int formatVersion = version.getAsInt();
         // A higher version is reported apart from other problems so load keeps the file read-only
         // instead of recovering over it.
         if (formatVersion > 1) {
            Parsed parsed = new Parsed();
            parsed.unsupportedVersion = formatVersion;
            return parsed;
         }
         // Zero and negative versions count as ordinary damage and lead to backup recovery.
         if (formatVersion < 1)
            return Parsed.problem("unknown format version " + formatVersion);
         CollectionsWorkspace workspace = PARSER.fromJson(object, CollectionsWorkspace.class);
         workspace.normalizeLists();
         List<String> problems = WorkspaceIntegrity.problems(workspace);
         // Only the first integrity problem becomes the reason shown to the user; the rest are
         // dropped.
         if (!problems.isEmpty())
            return Parsed.problem(problems.get(0));
         Parsed parsed = new Parsed();
         parsed.workspace = workspace;
         return parsed;
      } catch (Exception e) {
         Parsed parsed = Parsed.problem("damaged or incomplete file");
         parsed.failure = e;
         return parsed;
      }
   }

   private Path preserveDamaged(Path file) throws IOException {
      // Second-resolution timestamp formatted with Locale.ROOT so the digits are ASCII whatever
      // the user locale.
      String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
      Path target = file.resolveSibling(file.getFileName() + ".corrupt-" + timestamp);
      int index = 2;
      // Preservations within the same second get a numeric suffix starting at 2:
      // name.corrupt-<timestamp>, then name.corrupt-<timestamp>-2, then -3.
      while (Files.exists(target)) {
         target = file.resolveSibling(file.getFileName() + ".corrupt-" + timestamp + "-" + index++);
      }
      // Copied rather than moved, so the damaged file stays in place until the next save replaces
      // it.
      Files.copy(file, target);
      return target;
   }

   /**
    * Persists the workspace atomically: previous good version first (only when the current
    * one was readable), then the new document. Never replaces a trusted backup with a
    * damaged current file.
    */
   public synchronized void save(CollectionsWorkspace workspace) throws IOException {
      // writable comes from the last load; a store that was never loaded is also read-only.
      if (!writable)
         throw new IllegalStateException("The Collections workspace is read-only.");
      Files.createDirectories(directory);
      Path current = directory.resolve(WORKSPACE_FILE);
      // Serialising before any file is touched means a Gson failure leaves the directory
      // unchanged.
      byte[] bytes = serialize(workspace);

      // The new document goes to a temp file first, so a crash mid-write leaves workspace.json
      // intact.
      Path tmp = Files.createTempFile(directory, WORKSPACE_FILE + ".", ".tmp");
      try {
         writeSynced(tmp, bytes);
         // The backup is refreshed from the current file only when it is trusted, and before the
         // new file replaces it, so the backup holds the version this save replaces.
         if (currentTrusted && Files.exists(current)) {
            Path prevTmp = Files.createTempFile(directory, PREVIOUS_FILE + ".", ".tmp");
            try {
               writeSynced(prevTmp, Files.readAllBytes(current));
               moveIntoPlace(prevTmp, directory.resolve(PREVIOUS_FILE));
            } finally {
               // After a successful move prevTmp no longer exists, so this deletes something only
               // when the write or move failed; the same holds for tmp below.
               Files.deleteIfExists(prevTmp);
            }
         }
         moveIntoPlace(tmp, current);
         // The file on disk is now this save's output, so the next save may back it up.
         currentTrusted = true;
      } finally {
         Files.deleteIfExists(tmp);
      }
   }

   /** Serialises a workspace to the exact bytes of the current versioned document. */
   public byte[] serialize(CollectionsWorkspace workspace) {
      return gson.toJson(workspace).getBytes(StandardCharsets.UTF_8);
   }

   /** Deep copy through the document format, so working data can never alias saved data. */
   public CollectionsWorkspace copy(CollectionsWorkspace workspace) {
      // Round trip through JSON text, so any field Gson skips, such as a transient one, comes back
      // at its default value.
      CollectionsWorkspace copy = gson.fromJson(gson.toJson(workspace), CollectionsWorkspace.class);
      copy.normalizeLists();
      return copy;
   }

   static void writeSynced(Path file, byte[] bytes) throws IOException {
      try (FileOutputStream stream = new FileOutputStream(file.toFile())) {
         stream.write(bytes);
         // force(true) flushes the content and metadata to the device before the caller moves the
         // file into place.
         stream.getChannel().force(true);
      }
   }

   static void moveIntoPlace(Path source, Path target) throws IOException {
      try {
         // ATOMIC_MOVE lets readers see either the old file or the new one, never a partial one;
         // the fallback below still replaces the target but without that guarantee.
         Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
         // Some filesystems do not support atomic moves.
         Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
      }
   }

   /**
    * Outcome of one parse: exactly one of workspace, unsupportedVersion or problem is set, and
    * failure appears only alongside problem.
    */
   private static final class Parsed {
      CollectionsWorkspace workspace;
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
