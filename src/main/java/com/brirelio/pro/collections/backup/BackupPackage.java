package com.brirelio.pro.collections.backup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The versioned ZIP layout of a portable backup and its reading back.
 *
 * <pre>{@code
 * manifest.json  fingerprints, counts, application and workspace versions
 * collections/workspace.json (+ collections/archive/*.xml)
 * payments/workspace.json    (+ payments/archive/*.xml) — format 2 only
 * profiles/payment-profiles.json
 * mappings/import-mappings.json
 * config/business-config.json
 * }</pre>
 *
 * Format 2 adds the separate {@code payments/} section beside the untouched
 * {@code collections/} section; format 1 packages (no {@code payments/}) still
 * restore. Writing is deterministic: entries in a fixed order and JSON without
 * HTML escaping, so a package hashes the same way every time. Reading checks
 * structure first (known paths only — the ZIP entry name never becomes a
 * filesystem path), then the SHA-256 fingerprints from the manifest.
 */
public final class BackupPackage {

    /** Layout of newly written backups. */
    public static final int FORMAT_VERSION = 2;
    static final int FORMAT_VERSION_1 = 1;

    public static final String MANIFEST = "manifest.json";
    public static final String WORKSPACE = "collections/workspace.json";
    public static final String ARCHIVE_PREFIX = "collections/archive/";
    public static final String PAYMENTS_WORKSPACE = "payments/workspace.json";
    public static final String PAYMENTS_ARCHIVE_PREFIX = "payments/archive/";
    private static final String PAYMENTS_PREFIX = "payments/";
    public static final String PROFILES = "profiles/payment-profiles.json";
    public static final String MAPPINGS = "mappings/import-mappings.json";
    public static final String BUSINESS_CONFIG = "config/business-config.json";

    /** Safety caps against absurd or malicious packages. */
    static final int MAX_ENTRIES = 200_000;
    /**
     * 1 GiB of decompressed content summed over all entries.
     */
    static final long MAX_TOTAL_BYTES = 1024L * 1024L * 1024L;

    /**
     * A single file name only: no slashes, and the first character cannot be a dot or dash, so
     * "..", hidden names and subdirectories are excluded.
     */
    private static final Pattern ARCHIVE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*\\.xml");

    /** Pretty and never HTML-escaped: stable output for stable fingerprints. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private BackupPackage() {
    }

    /**
     * Builds a portable backup, always in the current layout ({@link #FORMAT_VERSION}):
     * a snapshot without the Payments workspace is refused.
     */
    public static byte[] pack(BackupSnapshot snapshot, PortableConfiguration portable,
            String appVersion, Instant createdAt) throws IOException {
        // Checked here so the public entry point can never produce a format 2 package without a
        // Payments section.
        if (snapshot.getPayments() == null) {
            throw new IllegalArgumentException("A backup must include the Payments workspace.");
        }
        return pack(snapshot, portable, appVersion, createdAt, FORMAT_VERSION);
    }

    /** Builds a portable backup in the requested layout; format 1 cannot hold Payments data. */
    static byte[] pack(BackupSnapshot snapshot, PortableConfiguration portable, String appVersion,
            Instant createdAt, int formatVersion) throws IOException {
        PaymentsBackupSnapshot payments = snapshot.getPayments();
        // Refused because a format 1 reader would reject any payments/ entry.
        if (formatVersion == FORMAT_VERSION_1 && payments != null) {
            throw new IllegalArgumentException("Format 1 cannot hold the Payments workspace.");
        }
        Map<String, byte[]> entries = entries(snapshot, portable);

        BackupManifest manifest = new BackupManifest();
        manifest.backupFormatVersion = formatVersion;
        manifest.createdAt = createdAt.toString();
        manifest.application = "SEPA Generator Pro";
        manifest.applicationVersion = appVersion;
        manifest.workspaceFormatVersion = snapshot.getWorkspaceFormatVersion();
        manifest.counts = new BackupManifest.Counts();
        manifest.counts.customers = snapshot.getCustomers();
        manifest.counts.mandates = snapshot.getMandates();
        manifest.counts.batches = snapshot.getBatches();
        manifest.counts.exports = snapshot.getExports();
        // Format 1 manifests leave all Payments fields unset, which unpack requires for that
        // layout.
        if (formatVersion >= FORMAT_VERSION) {
            manifest.paymentsIncluded = payments != null;
            if (payments != null) {
                manifest.paymentsWorkspaceFormatVersion = payments.getWorkspaceFormatVersion();
                manifest.counts.beneficiaries = payments.getBeneficiaries();
                manifest.counts.paymentBatches = payments.getBatches();
                manifest.counts.paymentExports = payments.getExports();
            }
        }
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            manifest.entries.add(new BackupManifest.Entry(entry.getKey(), entry.getValue().length,
                    sha256(entry.getValue())));
        }
        manifest.notes.addAll(portable.getNotes());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            // The manifest is written first, then entries in the same order as listed; the shared
            // timestamp keeps repeated packs of equal input byte-identical.
            put(zip, MANIFEST, GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8), createdAt);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                put(zip, entry.getKey(), entry.getValue(), createdAt);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A fingerprint of the would-be package without building it. It covers exactly
     * the payload that goes into the ZIP (paths + per-entry SHA-256), in the same
     * fixed order, so it changes precisely when the backup would.
     */
    public static String fingerprint(BackupSnapshot snapshot, PortableConfiguration portable) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, byte[]> entry : entries(snapshot, portable).entrySet()) {
            // The NUL separator keeps path and hash apart unambiguously; the manifest and its
            // timestamp are left out, so the fingerprint depends only on content.
            text.append(entry.getKey()).append('\0').append(sha256(entry.getValue())).append('\n');
        }
        return sha256(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads and structurally verifies a backup: every entry becomes a member of a
     * content map, its size and SHA-256 are checked against the manifest, and
     * anything unexpected — an unknown path or a duplicate — invalidates the whole package.
     */
    public static BackupContents unpack(byte[] zipBytes) throws BackupFormatException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Only exact known names are accepted, so traversal names such as "../x" or
                // absolute paths fail here; directory entries are refused even under allowed
                // prefixes.
                if (entry.isDirectory() || !isAllowedPath(name)) {
                    throw damaged("unexpected entry " + name);
                }
                if (entries.containsKey(name)) {
                    throw damaged("duplicate entry " + name);
                }
                // Checked before reading, so at most MAX_ENTRIES entries are ever held in memory.
                if (entries.size() >= MAX_ENTRIES) {
                    throw damaged("too many entries");
                }
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = zip.read(buffer)) != -1) {
                    // The cap counts decompressed bytes across all entries as they are read, so a
                    // small ZIP that inflates hugely is stopped at 1 GiB without first being
                    // buffered in full.
                    total += read;
                    if (total > MAX_TOTAL_BYTES) {
                        throw damaged("content too large");
                    }
                    content.write(buffer, 0, read);
                }
                entries.put(name, content.toByteArray());
            }
        } catch (BackupFormatException e) {
            // Rethrown as is so the specific detail is not replaced by the generic unreadable
            // message.
            throw e;
        } catch (IOException e) {
            // Malformed ZIP data, including bad compressed streams, is reported as damaged without
            // the underlying cause.
            throw damaged("unreadable content");
        }

        // Removed before verification: the manifest cannot list its own hash, and the returned
        // contents never include it.
        byte[] manifestBytes = entries.remove(MANIFEST);
        if (manifestBytes == null) {
            throw damaged("no manifest");
        }
        BackupManifest manifest;
        try {
            manifest = GSON.fromJson(new String(manifestBytes, StandardCharsets.UTF_8), BackupManifest.class);
        } catch (JsonParseException e) {
            throw damaged("unreadable manifest");
        }
        // Gson returns null for empty input, and a manifest without an entries list cannot be
        // verified.
        if (manifest == null || manifest.entries == null) {
            throw damaged("unreadable manifest");
        }
        // Newer formats get their own message so the user is told to update instead of seeing the
        // package as damaged.
        if (manifest.backupFormatVersion > FORMAT_VERSION) {
            throw new BackupFormatException("This backup was created by a newer version of SEPA Generator Pro (content format "
                    + manifest.backupFormatVersion + "). Update the application to use it.");
        }
        // Anything below 1, including 0 when the field is missing from the manifest, lands here as
        // damaged rather than as too new.
        if (manifest.backupFormatVersion != FORMAT_VERSION && manifest.backupFormatVersion != FORMAT_VERSION_1) {
            throw damaged("unsupported content format " + manifest.backupFormatVersion);
        }

        // The Payments section must be all-or-nothing on both sides: an archive
        // without its workspace is refused, and the manifest must agree with the
        // entries it declares — a stripped or an injected section is a damaged
        // package. Format 1 never holds Payments data at all.
        boolean paymentsEntries = false;
        for (String path : entries.keySet()) {
            paymentsEntries |= path.startsWith(PAYMENTS_PREFIX);
        }
        boolean paymentsWorkspace = entries.containsKey(PAYMENTS_WORKSPACE);
        if (manifest.backupFormatVersion == FORMAT_VERSION_1) {
            // The flag itself must be absent in format 1, not merely false, since pack never sets
            // it for that layout.
            if (paymentsEntries || manifest.paymentsIncluded != null) {
                throw damaged("Payments data in a format 1 backup");
            }
        } else {
            // An orphaned Payments archive is reported on its own before the manifest comparison,
            // which only looks at the workspace.
            if (paymentsEntries && !paymentsWorkspace) {
                throw damaged("Payments archive without the Payments workspace");
            }
            // A null paymentsIncluded reads as not included, so a format 2 manifest may omit the
            // flag only when no Payments workspace is present.
            if (manifest.isPaymentsIncluded() != paymentsWorkspace) {
                throw damaged("Payments content does not match the manifest");
            }
        }

        Set<String> listed = new HashSet<>();
        for (BackupManifest.Entry listedEntry : manifest.entries) {
            byte[] content = listedEntry == null ? null : entries.get(listedEntry.path);
            if (content == null || !listed.add(listedEntry.path)) {
                throw damaged("missing or repeated entry");
            }
            // Both size and hash must match; size is compared first as the cheaper check, and a
            // listed path absent from the package fails earlier as missing.
            if (content.length != listedEntry.size || !sha256(content).equals(listedEntry.sha256)) {
                throw damaged("entry " + listedEntry.path + " does not match its fingerprint");
            }
        }
        // After the loop every listed path is present and distinct, so equal sets means no extra
        // entry slipped in unlisted. An empty manifest list passes here only if no other entries
        // exist, and the workspace check below then refuses it.
        if (!listed.equals(entries.keySet())) {
            throw damaged("entries not listed in the manifest");
        }
        if (!entries.containsKey(WORKSPACE)) {
            throw damaged("no Collections workspace");
        }
        return new BackupContents(manifest, entries);
    }

    /** Whitelist of accepted entry names: key files plus the two archive directories. */
    static boolean isAllowedPath(String name) {
        if (MANIFEST.equals(name) || WORKSPACE.equals(name) || PROFILES.equals(name)
                || MAPPINGS.equals(name) || BUSINESS_CONFIG.equals(name)
                || PAYMENTS_WORKSPACE.equals(name)) {
            return true;
        }
        return isArchivePath(name, ARCHIVE_PREFIX) || isArchivePath(name, PAYMENTS_ARCHIVE_PREFIX);
    }

    private static boolean isArchivePath(String name, String prefix) {
        return name.startsWith(prefix)
                && ARCHIVE_NAME.matcher(name.substring(prefix.length())).matches();
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
            // characters; the comparison in unpack is case sensitive.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this path is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, byte[]> entries(BackupSnapshot snapshot, PortableConfiguration portable) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(WORKSPACE, snapshot.getWorkspaceJson());
        putArchives(entries, ARCHIVE_PREFIX, snapshot.getArchives());
        PaymentsBackupSnapshot payments = snapshot.getPayments();
        if (payments != null) {
            entries.put(PAYMENTS_WORKSPACE, payments.getWorkspaceJson());
            putArchives(entries, PAYMENTS_ARCHIVE_PREFIX, payments.getArchives());
        }
        putIfPresent(entries, PROFILES, portable.getProfiles());
        putIfPresent(entries, MAPPINGS, portable.getMappings());
        putIfPresent(entries, BUSINESS_CONFIG, portable.getBusinessConfig());
        return entries;
    }

    private static void putArchives(Map<String, byte[]> entries, String prefix,
            Map<String, byte[]> archives) {
        // Sorted names: the resulting package must not depend on map ordering.
        for (Map.Entry<String, byte[]> archive : new TreeMap<>(archives).entrySet()) {
            String path = prefix + archive.getKey();
            // Names are validated when writing with the same pattern unpack uses, so every package
            // this class writes also passes its own reading.
            if (!isArchivePath(path, prefix)) {
                throw new IllegalArgumentException("Unexpected archive file name " + archive.getKey());
            }
            entries.put(path, archive.getValue());
        }
    }

    private static void putIfPresent(Map<String, byte[]> entries, String path, byte[] content) {
        if (content != null) {
            entries.put(path, content);
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] content, Instant time) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(time.toEpochMilli());
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
    }

    private static BackupFormatException damaged(String detail) {
        return new BackupFormatException("The backup content is damaged or incomplete (" + detail + ").");
    }

    /**
     * A package whose structure has been verified: the manifest and a map of every
     * entry's content (path to bytes). Archives are split per section under their XML name.
     */
    public static final class BackupContents {

        private final BackupManifest manifest;
        private final Map<String, byte[]> entries;

        BackupContents(BackupManifest manifest, Map<String, byte[]> entries) {
            this.manifest = manifest;
            // The wrapper blocks changes to the map, but the byte arrays stay shared; the getters
            // below hand out clones for that reason.
            this.entries = Collections.unmodifiableMap(entries);
        }

        public BackupManifest getManifest() {
            return manifest;
        }

        /** Every entry path present (manifest excluded), e.g. to list the contents. */
        public List<String> paths() {
            // A fresh copy on each call; the manifest was removed during unpack and never appears
            // here.
            return new ArrayList<>(entries.keySet());
        }

        /** The content of one entry, or {@code null} when absent. */
        public byte[] get(String path) {
            byte[] content = entries.get(path);
            // A clone, so callers cannot alter the verified content.
            return content == null ? null : content.clone();
        }

        /** The Collections draft archives, keyed by XML file name. */
        public Map<String, byte[]> archives() {
            return archivesUnder(ARCHIVE_PREFIX);
        }

        /** Whether the package carries the Payments workspace (format 2). */
        public boolean hasPayments() {
            return entries.containsKey(PAYMENTS_WORKSPACE);
        }

        /** The Payments draft archives, keyed by XML file name. */
        public Map<String, byte[]> paymentsArchives() {
            return archivesUnder(PAYMENTS_ARCHIVE_PREFIX);
        }

        private Map<String, byte[]> archivesUnder(String prefix) {
            Map<String, byte[]> archives = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    // Keys lose their prefix, for example "collections/archive/a.xml" becomes
                    // "a.xml"; the order follows the package order.
                    archives.put(entry.getKey().substring(prefix.length()), entry.getValue().clone());
                }
            }
            return archives;
        }
    }
}
