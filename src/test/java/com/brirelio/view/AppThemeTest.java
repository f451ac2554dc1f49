package com.brirelio.view;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The theme choice of the Appearance dialog, applied at once and read back by the next start. */
class AppThemeTest {

    private LookAndFeel before;

    @BeforeEach
    void rememberLook() {
        before = UIManager.getLookAndFeel();
    }

    /** Puts back the look the JVM had and drops the saved choice, so later tests see neither. */
    @AfterEach
    void restore() throws Exception {
        AppEdition.preferences("appearance").removeNode();
        FlatLaf.setGlobalExtraDefaults(null);
        UIManager.setLookAndFeel(before);
    }

    /**
     * Picks dark and then light as the dialog's radio buttons do; each choice switches the look
     * and is what {@link AppTheme#install()}, called by {@code Generator.main} at start-up, reads
     * back after the look has been reset to the JDK default.
     */
    @Test
    void chosenThemeIsAppliedAndReadBackAtTheNextStart() throws Exception {
        AppTheme.selectMode(AppTheme.Mode.DARK);
        assertInstanceOf(FlatDarkLaf.class, UIManager.getLookAndFeel());
        nextStart();
        assertInstanceOf(FlatDarkLaf.class, UIManager.getLookAndFeel());

        AppTheme.selectMode(AppTheme.Mode.LIGHT);
        assertInstanceOf(FlatLightLaf.class, UIManager.getLookAndFeel());
        nextStart();
        assertInstanceOf(FlatLightLaf.class, UIManager.getLookAndFeel());
    }

    /** A fresh start: the JDK's own look until the start-up code installs the saved theme. */
    private static void nextStart() throws Exception {
        UIManager.setLookAndFeel(new MetalLookAndFeel());
        AppTheme.install();
    }
}
