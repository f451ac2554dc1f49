/*
 * Persists the last shown workspace as its constant name in a preferences node and maps it back to
 * a Workspace on read.
 */
package com.brirelio.view.main;

import com.brirelio.view.AppEdition;

import java.util.prefs.Preferences;

/** Remembers only the user's last top-level workspace. */
final class WorkspacePreferences {
    static final String NODE = "workspace";
    static final String KEY_LAST = "last";

    private final Preferences prefs;

    WorkspacePreferences() {
        this(defaultNode());
    }

    WorkspacePreferences(Preferences prefs) {
        this.prefs = prefs;
    }

    static Preferences defaultNode() {
        return AppEdition.preferences(NODE);
    }

    Workspace lastWorkspace() {
        String value = prefs.get(KEY_LAST, "");
        // Names are matched exactly, so a missing, renamed or unknown value falls back to HOME
        // instead of throwing as valueOf would.
        for (Workspace workspace : Workspace.values()) {
            if (workspace.name().equals(value)) {
                return workspace;
            }
        }
        return Workspace.HOME;
    }

    void remember(Workspace workspace) {
        // Null is ignored, which leaves the stored value as it was.
        if (workspace != null) {
            prefs.put(KEY_LAST, workspace.name());
        }
    }
}
