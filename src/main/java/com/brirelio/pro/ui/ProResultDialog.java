package com.brirelio.pro.ui;

import com.brirelio.view.AppDialogs;
import com.brirelio.view.SvgIcons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * <h2>Message dialog for the PRO window</h2>
 *
 * <p>An info / success / error / warning icon on the left, a readable padded
 * width, {@code Close} at the end, and optional extra action buttons.</p>
 */
final class ProResultDialog {

    static final String CLOSE_LABEL = "Close";

    private ProResultDialog() {
    }

    /**
     * Shows a modal dialog with the given title, message and severity.
     *
     * @param message a {@code String} (rendered as HTML) or any {@link Component}
     * @param actionLabels optional extra buttons ahead of {@link #CLOSE_LABEL}
     *                     (empty array for none); parallel to {@code actions}
     */
    static void show(Component parent, String title, Object message, AppDialogs.Kind kind,
            String[] actionLabels, Runnable[] actions) {
        JDialog dialog = createDialog(parent, title, message, kind, actionLabels, actions);
        dialog.pack();
        // Reserve a readable width so a long HTML message does not wrap into a
        // cramped little column.
        dialog.setMinimumSize(new Dimension(Math.max(dialog.getWidth(), 420), dialog.getHeight()));
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /** Build the dialog without showing it. */
    static JDialog createDialog(Component parent, String title, Object message, AppDialogs.Kind kind,
            String[] actionLabels, Runnable[] actions) {
        // A Window parent becomes the owner directly. Any other component lends its enclosing
        // window. With a null parent the dialog has no owner.
        Window owner = (parent instanceof Window)
                ? (Window) parent
                : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null);

        final JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setLayout(new BorderLayout());

        // Severity icon on the left of the message.
        JPanel body = new JPanel(new BorderLayout(12, 0));
        body.setOpaque(false);
        body.setBorder(BorderFactory.createEmptyBorder(14, 14, 6, 14));
        Icon icon = iconFor(kind);
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            body.add(iconLabel, BorderLayout.WEST);
        }
        // A Component message is shown as given. Anything else goes through String.valueOf, so a
        // null message shows the text "null", and it is escaped before being wrapped in HTML.
        Component content = (message instanceof Component)
                ? (Component) message
                : new JLabel("<html>" + htmlEscape(String.valueOf(message)) + "</html>");
        body.add(content, BorderLayout.CENTER);
        dialog.add(body, BorderLayout.CENTER);

        // Action buttons: extras first, then Close.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 10));
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 14, 0, 14));
        JButton firstAction = null;
        // actions must hold at least actionLabels.length entries, or the loop throws
        // ArrayIndexOutOfBoundsException. A null actionLabels throws NullPointerException. Pass an
        // empty array when there are no extras.
        for (int i = 0; i < actionLabels.length; i++) {
            final Runnable action = actions[i];
            JButton btn = new JButton(actionLabels[i]);
            // Extra actions do not dispose the dialog. An action that should also close it has to
            // do so itself.
            btn.addActionListener(e -> action.run());
            buttonPanel.add(btn);
            if (firstAction == null) {
                firstAction = btn;
            }
        }
        JButton closeBtn = new JButton(CLOSE_LABEL);
        closeBtn.addActionListener(e -> dialog.dispose());
        buttonPanel.add(closeBtn);
        // Enter triggers the first extra action when there is one, otherwise Close.
        dialog.getRootPane().setDefaultButton(firstAction != null ? firstAction : closeBtn);

        // Escape closes the dialog.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "close-pro-dialog");
        dialog.getRootPane().getActionMap().put("close-pro-dialog", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        dialog.add(buttonPanel, BorderLayout.SOUTH);
        return dialog;
    }

    private static Icon iconFor(AppDialogs.Kind kind) {
        // A null kind throws NullPointerException here. Any kind other than SUCCESS, ERROR or
        // WARNING gets the info icon.
        switch (kind) {
            case SUCCESS:
                return SvgIcons.dialogIcon("circle-check.svg", "App.successColor");
            case ERROR:
                return SvgIcons.dialogIcon("circle-x.svg", "App.errorColor");
            case WARNING:
                return SvgIcons.dialogIcon("triangle-alert.svg", "App.warningColor");
            default:
                return SvgIcons.dialogIcon("info.svg", "App.infoColor");
        }
    }

    private static String htmlEscape(String text) {
        // "&" must be replaced first, or the "&lt;" produced by the next step would become
        // "&amp;lt;". For example, "a<b\nc" becomes "a&lt;b<br>c".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\n", "<br>");
    }
}
