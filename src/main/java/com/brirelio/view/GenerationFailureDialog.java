package com.brirelio.view;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/**
 * The content shown when a file could not be generated: a headline plus the failure message, which
 * can be a long list of validation errors and therefore scrolls.
 */
public final class GenerationFailureDialog {

    private static final int MAX_VISIBLE_LINES = 12;

    private GenerationFailureDialog() {
    }

    public static String headlineFor(boolean directDebit) {
        return directDebit
                ? "The direct debit file could not be generated."
                : "The credit transfer file could not be generated.";
    }

    /**
     * @param reportAvailable whether a validation report is offered next to the message, which adds
     *                        a line pointing to it
     * @return the dialog content (a {@link Component})
     */
    public static Object buildContent(String headline, String message, boolean reportAvailable) {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 1, gapy 8", "[grow,fill]", "[][grow,fill][]"));
        panel.setOpaque(false);
        JLabel title = new JLabel(headline);
        title.putClientProperty("FlatLaf.style", "font: +1 bold;");
        panel.add(title);

        String text = message == null ? "" : message.strip();
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setColumns(52);
        area.setRows(Math.max(2, Math.min(MAX_VISIBLE_LINES, (int) text.lines().count())));
        area.setCaretPosition(0);
        panel.add(new JScrollPane(area), "wmin 0");

        if (reportAvailable) {
            JLabel hint = new JLabel("Open the validation report for every problem found in the input file.");
            hint.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground;");
            panel.add(hint);
        }
        return panel;
    }
}
