package com.brirelio.view;

import java.util.prefs.Preferences;

/**
 * The preference root of this edition. Every node the application keeps through this class
 * (workspace, payments, licence, trial, appearance) lives under one fixed root, so a relative path
 * such as {@code "license/live"} is a child of {@code "license"}.
 *
 * <p>The root name holds a hyphen, so it can never equal a {@link Preferences#userNodeForPackage}
 * node of this program's packages.
 */
public final class AppEdition {

    private static final String ROOT = "com/brirelio/sepa-generator-pro";

    private AppEdition() {
    }

    /** The node at {@code relativePath} (which may hold {@code /}) under the edition root. */
    public static Preferences preferences(String relativePath) {
        return Preferences.userRoot().node(ROOT).node(relativePath);
    }
}
