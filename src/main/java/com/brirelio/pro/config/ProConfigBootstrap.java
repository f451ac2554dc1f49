package com.brirelio.pro.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Selects the configuration file used by the Pro application.
 *
 * <p>A new installation is seeded once from the Community file when possible,
 * then both applications keep their settings in separate files.
 */
public final class ProConfigBootstrap {

    private static final Logger LOGGER = Logger.getLogger(ProConfigBootstrap.class.getName());

    static final String CONFIG_FILE_PROPERTY = "sepa.config.file";

    static final String PRO_CONFIG_FILE = ".sepa-generator-pro-config.json";

    static final String COMMUNITY_CONFIG_FILE = ".sepa-generator-config.json";

    private ProConfigBootstrap() {
    }

    /**
     * Sets the Pro configuration file unless an explicit override was already
     * supplied through the system property.
     */
    public static void initialise()  {
        // A non-empty value set before this call wins, and the Pro file is then neither resolved
        // nor seeded. An empty string counts as unset.
        String existing = System.getProperty(CONFIG_FILE_PROPERTY);
        if (existing != null && !existing.isEmpty()) {
            return;
        }

        File home = new File(System.getProperty("user.home"));
        File proFile = resolveProConfigFile(home);
        System.setProperty(CONFIG_FILE_PROPERTY, proFile.getAbsolutePath());
    }

    static File resolveProConfigFile(File home) {
        File proFile = new File(home, PRO_CONFIG_FILE);
        File communityFile = new File(home, COMMUNITY_CONFIG_FILE);

        // Seeding happens only while the Pro file is absent, so later Community changes never
        // overwrite Pro settings. Files.copy without options also refuses to replace an existing
        // target.
        if (!proFile.exists() && communityFile.exists()) {
            try {
                Files.copy(communityFile.toPath(), proFile.toPath());
            } catch (IOException e) {
                // A failed copy is logged and the Pro path is still returned, so the application
                // starts with an absent Pro file.
                LOGGER.log(Level.WARNING, "Could not seed Pro configuration from the Community configuration", e);
            }
        }

        return proFile;
    }
}
