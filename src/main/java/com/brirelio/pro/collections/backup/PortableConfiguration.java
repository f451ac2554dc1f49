package com.brirelio.pro.collections.backup;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirelio.pro.mapping.MappingStore;
import com.brirelio.pro.profile.ProfileStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The portable configuration slice a backup captures: the exact raw bytes of
 * the registered profiles, of the import mappings, and a <strong>subset</strong>
 * of the application configuration that carries only the business sections
 * (debtor, initiating party, direct debit creditor).
 *
 * <p>A missing source file is simply absent from the capture rather than an
 * error; a present source that cannot be read fails loudly. An application
 * configuration that cannot be parsed is left out with a note.</p>
 */
public final class PortableConfiguration {

    /** The configuration sections kept in the business subset. */
    static final List<String> BUSINESS_CONFIG_SECTIONS =
            Collections.unmodifiableList(Arrays.asList("debtor", "initiatingParty", "directDebitCreditor"));

    private static final String CONFIG_PROPERTY = "sepa.config.file";
    private static final String DEFAULT_CONFIG_FILE = ".sepa-generator-config.json";
    private static final Logger LOGGER = Logger.getLogger(PortableConfiguration.class.getName());

    private final byte[] profiles;
    private final byte[] mappings;
    private final byte[] businessConfig;
    private final List<String> notes;

    PortableConfiguration(byte[] profiles, byte[] mappings, byte[] businessConfig, List<String> notes) {
        this.profiles = profiles;
        this.mappings = mappings;
        this.businessConfig = businessConfig;
        this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
    }

    /**
     * Reads the three sources. Their paths are injectable so the real
     * application configuration under {@code $HOME} need not be used.
     *
     * @throws IOException when a present source file cannot be read
     */
    public static PortableConfiguration read(Sources sources) throws IOException {
        // Notes gather the omissions that do not fail the backup.
        List<String> notes = new ArrayList<>();
        byte[] profiles = readIfPresent(sources.profiles);
        byte[] mappings = readIfPresent(sources.mappings);
        byte[] config = readIfPresent(sources.config);
        byte[] business = null;
        if (config != null) {
            try {
                // Parse errors from Gson are RuntimeExceptions; an I/O error on a present file
                // still fails the read.
                business = businessSubset(config);
            } catch (RuntimeException e) {
                // An unreadable settings file must not block the business data
                // backup; the omission is noted instead.
                LOGGER.log(Level.WARNING, "Unreadable application configuration not backed up", e);
                notes.add("The application configuration could not be read and was not included.");
            }
        }
        return new PortableConfiguration(profiles, mappings, business, notes);
    }

    /**
     * Keeps only the business sections.
     *
     * @return the subset as UTF-8 JSON, or {@code null} when none of the
     *         sections is present
     */
    static byte[] businessSubset(byte[] configJson) {
        // The configuration file is read as UTF-8.
        JsonElement root = JsonParser.parseString(new String(configJson, StandardCharsets.UTF_8));
        if (root == null || !root.isJsonObject()) {
            throw new IllegalArgumentException("not a configuration document");
        }
        JsonObject subset = new JsonObject();
        for (String section : BUSINESS_CONFIG_SECTIONS) {
            JsonElement value = root.getAsJsonObject().get(section);
            if (value != null && !value.isJsonNull()) {
                // An explicit JSON null counts as absent, so a config with only null sections
                // yields no subset.
                subset.add(section, value);
            }
        }
        if (subset.size() == 0) {
            return null;
        }
        // HTML escaping is disabled so characters such as & and < are written as they are rather
        // than as unicode escapes.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(subset)
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readIfPresent(Path file) throws IOException {
        // A null path means that source is not captured, the same as a missing file.
        if (file == null) {
            return null;
        }
        try {
            return Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            return null;
        }
    }

    public byte[] getProfiles() {
        return profiles == null ? null : profiles.clone();
    }

    public byte[] getMappings() {
        return mappings == null ? null : mappings.clone();
    }

    public byte[] getBusinessConfig() {
        return businessConfig == null ? null : businessConfig.clone();
    }

    /** What the capture could not include without failing the backup. */
    public List<String> getNotes() {
        return notes;
    }

    /** The three source paths, injectable for tests. */
    public static final class Sources {
        final Path profiles;
        final Path mappings;
        final Path config;

        public Sources(Path profiles, Path mappings, Path config) {
            this.profiles = profiles;
            this.mappings = mappings;
            this.config = config;
        }

        public Path profiles() {
            return profiles;
        }

        public Path mappings() {
            return mappings;
        }

        public Path config() {
            return config;
        }

        /** The real application locations, honouring {@code -Dsepa.config.file}. */
        public static Sources current() {
            String override = System.getProperty(CONFIG_PROPERTY);
            // An empty property counts as unset and falls back to the default file in the home
            // folder.
            Path config = (override == null || override.isEmpty())
                    ? Paths.get(System.getProperty("user.home"), DEFAULT_CONFIG_FILE)
                    : Paths.get(override);
            return new Sources(
                    new ProfileStore().file().toPath(),
                    new MappingStore().file().toPath(),
                    config);
        }
    }
}
