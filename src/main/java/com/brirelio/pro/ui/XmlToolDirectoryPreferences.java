/*
 * Stores, per tool, the directory of the last file chosen, in a Java Preferences node. Each Tool
 * constant has its own key, so the tools do not share a directory. The one-argument constructor
 * uses the user node for this package, while the two-argument one accepts any node.
 * lastDirectory() returns null when nothing is stored or the stored path is no longer a directory.
 */
package com.brirelio.pro.ui;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * Remembers the last directory used by one XML-checking helper.
 */
final class XmlToolDirectoryPreferences {

    enum Tool {
        EXTERNAL_XML_VALIDATOR("lastDirectory.externalXmlValidator"),
        ADDRESS_READINESS("lastDirectory.addressReadiness"),
        MIGRATION("lastDirectory.migration"),
        VALIDATION_REPORT("lastDirectory.validationReport");

        private final String key;

        Tool(String key) {
            this.key = key;
        }

        String key() {
            return key;
        }
    }

    private final Preferences prefs;
    private final Tool tool;

    XmlToolDirectoryPreferences(Tool tool) {
        this(Preferences.userNodeForPackage(XmlToolDirectoryPreferences.class), tool);
    }

    XmlToolDirectoryPreferences(Preferences prefs, Tool tool) {
        this.prefs = prefs;
        this.tool = tool;
    }

    File lastDirectory() {
        // An empty default marks "never stored".
        String path = prefs.get(tool.key(), "");
        if (path.isEmpty()) {
            return null;
        }
        File dir = new File(path);
        // A saved directory that has since been deleted or replaced by a file yields null.
        return dir.isDirectory() ? dir : null;
    }

    void rememberSelectedFile(File selectedFile) {
        if (selectedFile == null) {
            return;
        }
        // The parent directory is stored rather than the file, and a file without a parent leaves
        // the stored value unchanged.
        File dir = selectedFile.getParentFile();
        if (dir != null) {
            prefs.put(tool.key(), dir.getAbsolutePath());
        }
    }
}
