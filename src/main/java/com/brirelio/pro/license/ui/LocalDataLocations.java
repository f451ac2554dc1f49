package com.brirelio.pro.license.ui;

import com.brirelio.pro.collections.backup.BackupSettingsStore;
import com.brirelio.pro.collections.store.CollectionsStore;
import com.brirelio.pro.mapping.MappingStore;
import com.brirelio.pro.payments.store.PaymentsStore;
import com.brirelio.pro.profile.ProfileStore;
import com.brirelio.view.config.ConfigStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where the application keeps the user's local files, as shown by {@code LocalDataDialog}.
 *
 * <p>Profile and mapping files are located without their migration logic, so listing the
 * locations has no migration side effects.</p>
 */
final class LocalDataLocations {

    private static final Logger LOGGER = Logger.getLogger(LocalDataLocations.class.getName());

    /** One row of the dialog ({@code path} null = the store has not been set up yet). */
    static final class Location {
        final String name;
        final String description;
        /** Directory to show, or the single file when {@link #folder} is false; null when not set up. */
        final Path path;
        final boolean folder;

        Location(String name, String description, Path path, boolean folder) {
            this.name = name;
            this.description = description;
            this.path = path;
            this.folder = folder;
        }

        /** True when the path exists on disk — only existing locations get an enabled open button. */
        boolean exists() {
            // A folder row needs a directory and a file row needs a regular file, so a directory
            // where a file is expected counts as missing.
            return path != null && (folder ? Files.isDirectory(path)
                    : Files.isRegularFile(path));
        }
    }

    private LocalDataLocations() {
    }

    /**
     * Every local location. Rows with no usable path are still returned ("Not set up").
     */
    static List<Location> current() {
        // Read once because the collections directory feeds both its own row and the backup
        // settings lookup.
        Path collections = CollectionsStore.defaultDirectory();
        Path payments = PaymentsStore.defaultDirectory();
        // The argument order must match the parameters of of(); all are paths of the same type, so
        // a swap would still compile.
        return of(collections,
                payments,
                ProfileStore.locateWithoutMigration().toPath(),
                MappingStore.locateWithoutMigration().toPath(),
                new ConfigStore().file().toPath(),
                backupDestination(collections));
    }

    /**
     * Assembly from explicit paths. Each store's XML archive is derived by its store
     * ({@code archiveDirectory()}).
     */
    static List<Location> of(Path collections, Path payments, Path profiles, Path mappings, Path settings,
                             Path backupFolder) {
        // Always returns these eight rows in this order, even when paths are null, as an
        // unmodifiable list.
        List<Location> locations = new ArrayList<>();
        locations.add(new Location("Collections", "Customers, mandates and collection batches",
                collections, true));
        locations.add(new Location("Collections XML archive", "Original pain.008 files exported from Collections",
                new CollectionsStore(collections).archiveDirectory(), true));
        locations.add(new Location("Payments", "Beneficiaries, payment drafts and batches",
                payments, true));
        locations.add(new Location("Payments XML archive", "Original pain.001 files exported from Payments",
                new PaymentsStore(payments).archiveDirectory(), true));
        locations.add(new Location("Company profiles", "Debtor and creditor details", profiles, false));
        locations.add(new Location("Saved column mappings", "Import mappings for CSV and Excel files", mappings, false));
        locations.add(new Location("File Generator settings", "File Generator preferences and defaults", settings, false));
        locations.add(new Location("Encrypted backups", "Backup folder chosen in Backup & Restore", backupFolder, true));
        return Collections.unmodifiableList(locations);
    }

    /** The folder the user chose in Backup &amp; Restore, or null when not configured. */
    private static Path backupDestination(Path collections) {
        // Only RuntimeException is caught; any failure to load or parse the settings ends as a
        // "Not set up" row.
        try {
            String destination = new BackupSettingsStore(collections).load().getDestination();
            // A blank or whitespace-only destination means not configured. A value Paths.get
            // rejects throws InvalidPathException, which is caught below.
            if (destination == null || destination.trim().isEmpty()) {
                return null;
            }
            return Paths.get(destination.trim());
        } catch (RuntimeException e) {
            // Display-only: an unreadable settings file must not break the dialog.
            LOGGER.log(Level.FINE, "Backup folder could not be resolved", e);
            return null;
        }
    }
}
