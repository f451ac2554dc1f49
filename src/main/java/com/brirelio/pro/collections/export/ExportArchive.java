package com.brirelio.pro.collections.export;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;

/**
 * File operations behind the archive of exported originals: durable writes, atomic moves,
 * fingerprints and verified copies. Shared by the Collections and Payments workspaces.
 */
public final class ExportArchive {

    private ExportArchive() {
    }

    /** Flushes an already written file, content and metadata, to the disk. */
    public static void sync(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    /** Moves {@code source} over {@code target} atomically where the file system allows it. */
    public static void moveIntoPlace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Some file systems do not support atomic moves.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The SHA-256 of the file as 64 lowercase hex digits, the form the export records and the
     * backups store and compare exactly.
     */
    public static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256.
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Copies an archived original to {@code destination}, replacing it. The archive is checked
     * against {@code expectedSha256} first; the copy is written to a temporary file beside the
     * destination, synced, moved into place and checked again. Nothing is left behind on failure.
     */
    public static void copyVerified(Path archived, String expectedSha256, Path destination) throws IOException {
        if (!sha256(archived).equals(expectedSha256)) {
            throw new IOException("The archived original no longer matches its recorded fingerprint,"
                    + " so no copy was saved.");
        }
        Path target = destination.toAbsolutePath();
        Path tmp = Files.createTempFile(target.getParent(), target.getFileName() + ".", ".tmp");
        try {
            Files.copy(archived, tmp, StandardCopyOption.REPLACE_EXISTING);
            sync(tmp);
            moveIntoPlace(tmp, target);
            if (!sha256(target).equals(expectedSha256)) {
                // A copy that differs from the original is never left under the chosen name.
                Files.deleteIfExists(target);
                throw new IOException("The saved copy " + target.getFileName()
                        + " did not match the original and was removed. Try again.");
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Deletes every regular file directly in {@code archiveDirectory} whose name is not in
     * {@code keep}, such as the leftovers of an interrupted export. A missing folder is empty.
     */
    public static void tidy(Path archiveDirectory, Set<String> keep) throws IOException {
        if (!Files.isDirectory(archiveDirectory)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(archiveDirectory)) {
            for (Path file : files) {
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        && !keep.contains(file.getFileName().toString())) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }
}
