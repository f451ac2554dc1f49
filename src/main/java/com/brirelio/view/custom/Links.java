package com.brirelio.view.custom;

import java.awt.Cursor;

import javax.swing.JButton;
import javax.swing.JLabel;

/** Link-looking controls for secondary actions. */
public final class Links {

    private Links() {
    }

    /** A borderless button in the link colour; it still takes focus and fires on Space/Enter. */
    public static JButton linkButton(String text) {
        JButton button = new JButton(text);
        button.putClientProperty("FlatLaf.style",
                "buttonType: borderless; foreground: $Component.linkColor; margin: 2,2,2,2;");
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /** Gives a label the hand cursor of a link; its text, colour and style stay the caller's. */
    public static void asLink(JLabel label) {
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
