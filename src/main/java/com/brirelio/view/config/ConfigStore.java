package com.brirelio.view.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JSON settings file: a non-empty {@code sepa.config.file} system property names it, otherwise
 * it is {@code .sepa-generator-config.json} in the home folder (the rule of
 * {@code CreditorInformations}).
 *
 * <p>The file holds more than {@link AppConfig} models, so {@link #write} changes only the modelled
 * keys of the JSON object on disk and keeps every other key.
 */
public class ConfigStore {

    private static final Logger LOGGER = Logger.getLogger(ConfigStore.class.getName());

    private static final String CONFIG_PROPERTY = "sepa.config.file";
    private static final String DEFAULT_CONFIG_FILE = ".sepa-generator-config.json";

    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public File file() {
        String override = System.getProperty(CONFIG_PROPERTY);
        if (override != null && !override.isEmpty()) {
            return new File(override);
        }
        return new File(System.getProperty("user.home"), DEFAULT_CONFIG_FILE);
    }

    /**
     * The configuration, or {@code null} only when the file does not exist. A file that cannot be
     * read or parsed gives an empty configuration (logged), which {@link #write} will not save over.
     */
    public AppConfig read() {
        Path path = file().toPath();
        if (!Files.exists(path)) {
            return null;
        }
        try {
            AppConfig config = gson.fromJson(readObject(path), AppConfig.class);
            return config != null ? config : new AppConfig();
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "The configuration file " + path + " could not be read", e);
            return new AppConfig();
        }
    }

    /**
     * Merges {@code config} into the file: each modelled key is set, or removed when null; keys it
     * does not model stay. Written through a temporary file and a move, creating the folder.
     *
     * @return true only when the file was written; false when it failed, or when the existing file
     *         cannot be parsed (it is then left as it is)
     */
    public boolean write(AppConfig config) {
        Path path = file().toPath().toAbsolutePath();
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            JsonObject root = Files.exists(path) ? readObject(path) : new JsonObject();
            merge(root, new GsonBuilder().serializeNulls().create().toJsonTree(config).getAsJsonObject());
            Files.createDirectories(path.getParent());
            try (FileOutputStream out = new FileOutputStream(temp.toFile())) {
                out.write(gson.toJson(root).getBytes(StandardCharsets.UTF_8));
                out.getChannel().force(true);
            }
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "The configuration file " + path + " could not be written", e);
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
                // The stale temporary file is replaced by the next write.
            }
            return false;
        }
    }

    private static JsonObject readObject(Path path) throws IOException {
        JsonElement root = JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        // A blank file holds no settings yet.
        if (root.isJsonNull()) {
            return new JsonObject();
        }
        if (!root.isJsonObject()) {
            throw new JsonParseException("not a JSON object");
        }
        return root.getAsJsonObject();
    }

    /** Null removes the key, an object merges into an existing object, anything else replaces. */
    private static void merge(JsonObject target, JsonObject changes) {
        for (Map.Entry<String, JsonElement> entry : changes.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) {
                target.remove(key);
            } else if (value.isJsonObject() && target.get(key) instanceof JsonObject) {
                merge(target.getAsJsonObject(key), value.getAsJsonObject());
            } else {
                target.add(key, value);
            }
        }
    }
}
