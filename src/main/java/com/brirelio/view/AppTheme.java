package com.brirelio.view;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Light or dark FlatLaf look, remembered between runs, plus the application's own colour keys
 * ({@code App.errorColor}, {@code App.warningColor}, {@code App.successColor},
 * {@code App.infoColor}) that styles reference as {@code $App.errorColor} and code reads through
 * {@code UIManager.getColor}. The keys are FlatLaf global extra defaults, so every look-and-feel
 * switch installs them again.
 */
public final class AppTheme {

    public enum Mode { LIGHT, DARK }

    private static final String PREFERENCES_NODE = "appearance";
    private static final String KEY_THEME = "theme";

    private static final Map<String, String> LIGHT_COLORS = Map.of(
            "App.errorColor", "#C62828",
            "App.warningColor", "#B25E00",
            "App.successColor", "#2E7D32",
            "App.infoColor", "#1565C0");
    private static final Map<String, String> DARK_COLORS = Map.of(
            "App.errorColor", "#EF6F6C",
            "App.warningColor", "#F0B44C",
            "App.successColor", "#63C46D",
            "App.infoColor", "#64A8F0");

    private AppTheme() {
    }

    /** Applies the saved mode (light when none is saved); call before any component exists. */
    public static void install() {
        setup(savedMode());
    }

    /** The mode of the installed look and feel. */
    public static Mode getCurrentMode() {
        return FlatLaf.isLafDark() ? Mode.DARK : Mode.LIGHT;
    }

    /** Switches every open window to {@code mode} and remembers the choice. */
    public static void selectMode(Mode mode) {
        setup(mode);
        FlatLaf.updateUI();
        preferences().put(KEY_THEME, mode.name());
    }

    private static void setup(Mode mode) {
        FlatLaf.setGlobalExtraDefaults(mode == Mode.DARK ? DARK_COLORS : LIGHT_COLORS);
        if (mode == Mode.DARK) {
            FlatDarkLaf.setup();
        } else {
            FlatLightLaf.setup();
        }
    }

    /** An unknown or unreadable saved value counts as light. */
    private static Mode savedMode() {
        try {
            return Mode.valueOf(preferences().get(KEY_THEME, Mode.LIGHT.name()));
        } catch (RuntimeException e) {
            return Mode.LIGHT;
        }
    }

    private static Preferences preferences() {
        return AppEdition.preferences(PREFERENCES_NODE);
    }
}
