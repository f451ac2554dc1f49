package com.brirelio.pro.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One-time, <strong>non-destructive</strong> migration of a Pro data file from a legacy
 * location to its current location.
 *
 * <p>The migration is a plain file copy (legacy -&gt; current). It never deletes, moves or
 * overwrites the legacy file. If the current file already exists, or the legacy file is absent,
 * nothing is copied and the current file is returned as is.
 */
public final class LegacyDataMigration {

    private static final Logger LOGGER = Logger.getLogger(LegacyDataMigration.class.getName());

    private LegacyDataMigration() {
    }

    /**
     * Copies {@code legacy} to {@code current} once, taking no destructive action on the
     * legacy file.
     *
     * @param current the current-location file the app is about to load
     * @param legacy  the legacy file to copy from (may be {@code null})
     * @return {@code current}, untouched if nothing was migrated
     */
    public static File migrateOnce(File current, File legacy) {
        // Only current is checked; a null legacy is accepted and means there is nothing to
        // migrate.
        if (current == null) {
            throw new IllegalArgumentException("current file must not be null");
        }
        // Any one of these skips the copy: no legacy file given, the current file already exists,
        // or the legacy file is missing. An existing current file is never overwritten.
        if (legacy == null || current.exists() || !legacy.exists()) {
            return current;
        }
        try {
            // A plain copy: the legacy file stays in place.
            Files.copy(legacy.toPath(), current.toPath());
            LOGGER.log(Level.INFO,
                    "Migrated legacy Pro data file {0} to {1} (one-time, non-destructive copy).",
                    new Object[]{legacy.getName(), current.getName()});
        } catch (FileAlreadyExistsException alreadyExists) {
            // The current file appeared after the exists() check; keep it as is.
            LOGGER.log(Level.FINE, "Pro data file already exists; skipping legacy migration.", alreadyExists);
        } catch (IOException copyFailure) {
            // A failed copy is only logged; the caller still gets current and loads whatever
            // exists there.
            LOGGER.log(Level.WARNING, "Could not migrate legacy Pro data file " + legacy + " to " + current,
                    copyFailure);
        }
        // Returns the same current reference on every path, so callers can wrap their load path
        // with this call.
        return current;
    }
}
