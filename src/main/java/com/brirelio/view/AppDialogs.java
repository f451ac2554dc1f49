package com.brirelio.view;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * The application's message, confirmation and input dialogs: {@link JOptionPane} with a themed
 * severity icon. A {@code String} message may hold {@code \n} line breaks and long lines wrap; any
 * {@link Component} message is shown as given.
 */
public final class AppDialogs {

    /** Severity of a dialog; it picks the icon and its colour. */
    public enum Kind {
        INFO("info.svg", "App.infoColor", JOptionPane.INFORMATION_MESSAGE),
        SUCCESS("circle-check.svg", "App.successColor", JOptionPane.INFORMATION_MESSAGE),
        WARNING("triangle-alert.svg", "App.warningColor", JOptionPane.WARNING_MESSAGE),
        ERROR("circle-x.svg", "App.errorColor", JOptionPane.ERROR_MESSAGE);

        private final String iconName;
        private final String colorKey;
        private final int messageType;

        Kind(String iconName, String colorKey, int messageType) {
            this.iconName = iconName;
            this.colorKey = colorKey;
            this.messageType = messageType;
        }

        Icon icon() {
            return SvgIcons.dialogIcon(iconName, colorKey);
        }
    }

    /** Characters after which a long {@code String} message line wraps. */
    private static final int LINE_LENGTH = 80;

    private AppDialogs() {
    }

    /** A modal message with an OK button. */
    public static void show(Component parent, String title, Object message, Kind kind) {
        ask(parent, title, message, kind, JOptionPane.DEFAULT_OPTION);
    }

    /**
     * A modal question.
     *
     * @param optionType a {@link JOptionPane} option type, e.g. {@code YES_NO_OPTION}
     * @return the chosen {@link JOptionPane} value (e.g. {@code YES_OPTION}, {@code 0} for the first
     *         button), or {@code CLOSED_OPTION} when the dialog was closed
     */
    public static int confirm(Component parent, String title, Object message, Kind kind, int optionType) {
        return ask(parent, title, message, kind, optionType);
    }

    /** Asks for one line of text, starting from {@code initial}; {@code null} when cancelled. */
    public static String prompt(Component parent, String title, Object message, Kind kind, String initial) {
        Object value = JOptionPane.showInputDialog(parent, message, title, kind.messageType, kind.icon(),
                null, initial);
        return value == null ? null : value.toString();
    }

    private static int ask(Component parent, String title, Object message, Kind kind, int optionType) {
        JOptionPane pane = new JOptionPane(message, kind.messageType, optionType, kind.icon()) {
            @Override
            public int getMaxCharactersPerLineCount() {
                return LINE_LENGTH;
            }
        };
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setVisible(true);
        dialog.dispose();
        Object value = pane.getValue();
        return value instanceof Integer ? (Integer) value : JOptionPane.CLOSED_OPTION;
    }
}
