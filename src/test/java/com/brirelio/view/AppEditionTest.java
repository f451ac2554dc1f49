package com.brirelio.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brirelio.pro.profile.active.ActiveProfilePreferences;
import com.brirelio.pro.ui.MappingSelectionPreferences;

import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class AppEditionTest {

    /**
     * The trial scans the children of the "license" node for an activation, so each licence
     * environment node must be its child, and all edition nodes share one root that no
     * package node of the program overlaps.
     */
    @Test
    void licenceAndTrialNodesShareOneRoot() {
        Preferences license = AppEdition.preferences("license");
        assertEquals(license.absolutePath(), AppEdition.preferences("license/live").parent().absolutePath());
        String root = license.parent().absolutePath();
        for (String node : List.of("trial", "payments", "workspace")) {
            assertEquals(root, AppEdition.preferences(node).parent().absolutePath());
        }
        for (Class<?> c : List.of(ActiveProfilePreferences.class, MappingSelectionPreferences.class)) {
            String packageNode = Preferences.userNodeForPackage(c).absolutePath();
            assertFalse(root.startsWith(packageNode) || packageNode.startsWith(root + "/"), packageNode);
        }
    }
}
