package com.brirelio.view;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Saves input templates (CSV files the user fills in and imports later). */
public final class InputTemplates {

    private InputTemplates() {
    }

    /**
     * Writes the template bytes exactly as given (they already carry any byte-order mark),
     * replacing an existing file.
     */
    public static void write(byte[] content, Path target) throws IOException {
        Files.write(target, content);
    }
}
