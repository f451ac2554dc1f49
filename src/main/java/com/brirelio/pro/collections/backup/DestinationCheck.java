package com.brirelio.pro.collections.backup;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Backup-specific checks on the destination folder: eligibility (it must be
 * usable and must not be a workspace folder itself — or any part of it) and
 * protection assessment (whether the folder lives inside a cloud-sync client,
 * and whether it sits on a different device than the workspaces — a
 * user-facing hint, not a security boundary).
 *
 * <p>Stateless, filesystem only. {@code Protection} is i18n-free.</p>
 */
public final class DestinationCheck {

    /** Coarse, locale-free protection assessment of a folder. */
    public enum Protection {
        /** Inside a cloud-sync client's folder (OneDrive, Dropbox, Drive, ...). */
        CLOUD_SYNC_FOLDER,
        /** Not detected as a cloud-sync folder and on another device than the workspaces. */
        SEPARATE_LOCATION,
        /** On the same device as a workspace, or the device could not be determined. */
        SAME_DEVICE
    }

    /** Folder names that identify a cloud-sync client. Matched case-insensitively per path part. */
    private static final String[] SYNC_FOLDER_NAMES = {
            "onedrive", "dropbox", "google drive", "googledrive", "my drive",
            "icloud drive", "icloud", "iclouddrive", "nextcloud", "owncloud",
            "box", "box sync", "pcloud", "sync.com"
    };

    private DestinationCheck() {
    }

    /**
     * Validates {@code folder} as a backup destination against the Collections
     * workspace only.
     *
     * @param folder               the chosen folder
     * @param collectionsDirectory the Collections workspace folder (must not
     *                             contain the destination)
     * @return the resolved destination, for persisting
     * @throws IOException with a user-actionable message when the folder is
     *                     missing, not a directory, inside the workspace, or
     *                     not writable
     */
    public static Path validate(Path folder, Path collectionsDirectory) throws IOException {
        return validate(folder, collectionsDirectory, null);
    }

    /**
     * Validates {@code folder} as a backup destination against both workspaces.
     * Their folders are resolved through any symbolic links (or junctions) like
     * the candidate, so an apparently unrelated destination that reaches inside
     * a workspace through a link is still a workspace.
     *
     * @param paymentsDirectory the Payments workspace folder, or {@code null}
     *                          when none is known
     * @throws IOException when the destination lies inside either workspace,
     *                     or is missing or not writable
     */
    public static Path validate(Path folder, Path collectionsDirectory, Path paymentsDirectory)
            throws IOException {
        if (folder == null) {
            throw new IOException("Choose a backup folder.");
        }
        // Normalizing first makes a relative or dotted path compare correctly with the workspaces.
        Path dir = folder.toAbsolutePath().normalize();
        if (!Files.isDirectory(dir)) {
            throw new IOException("The backup folder " + dir + " does not exist or is not available.");
        }
        // Both sides of each startsWith must be real paths; comparing a real path with a lexical
        // one could miss an alias.
        Path real = dir.toRealPath();
        // Containment is decided with the link-resolved folders too: a junction
        // in the destination path aliasing a workspace must not slip past a
        // purely lexical comparison.
        if (real.startsWith(resolved(collectionsDirectory))) {
            throw new IOException("Choose a folder outside the Collections workspace folder.");
        }
        if (paymentsDirectory != null && real.startsWith(resolved(paymentsDirectory))) {
            throw new IOException("Choose a folder outside the Payments workspace folder.");
        }
        // Writability probe. The probe file is removed in every outcome so no
        // repeated check accumulates files in the chosen folder.
        Path probe = null;
        try {
            // The folder is proved writable by creating a real file in it; a permission check
            // alone could disagree with the filesystem.
            probe = Files.createTempFile(real, ".sepa-backup-probe-", ".tmp");
        } catch (IOException | SecurityException e) {
            // The original exception is dropped in favour of a user-facing message.
            throw new IOException("SEPA Generator cannot write to " + real
                    + ". Choose a folder you can write to.");
        } finally {
            if (probe != null) {
                Files.deleteIfExists(probe);
            }
        }
        return real;
    }

    /** Protection assessment against the Collections workspace only. */
    public static Protection assess(Path folder, Path collectionsDirectory) {
        return assess(folder, collectionsDirectory, null);
    }

    /**
     * Assesses the protection level of {@code folder} against both workspaces.
     * Cloud-sync detection walks the path parts; same-device detection compares
     * the {@link FileStore} of the folder with each workspace's nearest existing
     * ancestor (comparison failures degrade to {@code SAME_DEVICE}, the safe
     * hint).
     */
    public static Protection assess(Path folder, Path collectionsDirectory, Path paymentsDirectory) {
        for (Path part : folder.toAbsolutePath().normalize()) {
            String name = part.toString().toLowerCase(Locale.ROOT);
            for (String sync : SYNC_FOLDER_NAMES) {
                // Matches whole path parts or a part followed by a space or hyphen, e.g. "OneDrive
                // - Company" but not "dropboxes".
                if (name.equals(sync) || name.startsWith(sync + " ") || name.startsWith(sync + "-")) {
                    return Protection.CLOUD_SYNC_FOLDER;
                }
            }
        }
        try {
            FileStore target = Files.getFileStore(folder);
            // A folder on the same device as either workspace is a hint, not a
            // boundary: a disk-full or corrupt volume would take it too.
            for (Path workspaceFolder : new Path[] {collectionsDirectory, paymentsDirectory}) {
                if (workspaceFolder == null) {
                    continue;
                }
                Path ancestor = workspaceFolder.toAbsolutePath().normalize();
                // A workspace that does not exist yet is compared through its nearest existing
                // ancestor; if none exists, SAME_DEVICE is the answer.
                while (ancestor != null && !Files.exists(ancestor)) {
                    ancestor = ancestor.getParent();
                }
                if (ancestor == null || target.equals(Files.getFileStore(ancestor))) {
                    return Protection.SAME_DEVICE;
                }
            }
            return Protection.SEPARATE_LOCATION;
        } catch (IOException | SecurityException e) {
            return Protection.SAME_DEVICE;
        }
    }

    /** Link-resolved form of a workspace folder, or its normalized path when it does not exist yet. */
    private static Path resolved(Path workspace) throws IOException {
        Path candidate = workspace.toAbsolutePath().normalize();
        // A workspace that does not exist yet cannot be resolved through links, so its normalized
        // path is compared instead.
        return Files.exists(candidate) ? candidate.toRealPath() : candidate;
    }
}
