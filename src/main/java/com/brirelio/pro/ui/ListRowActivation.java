package com.brirelio.pro.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;

/**
 * Runs an action when a list row is double-clicked or activated with Enter.
 */
final class ListRowActivation {

    private static final String ACTION_KEY = "activateSelectedRow";

    private ListRowActivation() {
        // Static helper.
    }

    /** Wires double-click and Enter on rows of {@code list} to {@code onActivate}. */
    static void install(JList<?> list, Runnable onActivate) {
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the second click of a double-click counts; clicks already consumed by
                // another listener, or made with no row selected, are ignored.
                if (e.getClickCount() == 2 && !e.isConsumed()
                        && list.getSelectedValue() != null) {
                    onActivate.run();
                }
            }
        });
        // Bound under WHEN_FOCUSED, so Enter activates a row only while the list has focus.
        list.getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ACTION_KEY);
        list.getActionMap().put(ACTION_KEY, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (list.getSelectedValue() != null) {
                    onActivate.run();
                }
            }
        });
    }
}
