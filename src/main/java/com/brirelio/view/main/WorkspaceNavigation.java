/*
 * Builds a row of tab-styled toggle buttons, one per workspace in declaration order, inside a
 * ButtonGroup so at most one is selected. A click reports its workspace to the listener. select
 * only moves the highlight, because setSelected fires no action event and so never calls the
 * listener.
 */
package com.brirelio.view.main;

import java.awt.FlowLayout;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/** Compact workspace strip of tab-style toggle buttons, one per {@link Workspace}. */
final class WorkspaceNavigation extends JPanel {
    /**
     * FlatLaf style giving tab padding, an accent underline, and faint accent backgrounds for
     * selected and hovered tabs.
     */
    private static final String STYLE =
            "margin: 5,12,5,12; tab.underlineHeight: 2; tab.underlineColor: $Component.accentColor; "
                    + "tab.selectedBackground: fade($Component.accentColor,10%); "
                    + "tab.hoverBackground: fade($Component.accentColor,6%);";

    private final Map<Workspace, JToggleButton> buttons = new EnumMap<>(Workspace.class);

    WorkspaceNavigation(Consumer<Workspace> listener) {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        for (Workspace workspace : Workspace.values()) {
            JToggleButton button = new JToggleButton(workspace.label());
            button.putClientProperty("JButton.buttonType", "tab");
            button.putClientProperty("FlatLaf.style", STYLE);
            // Not focusable, so clicking a tab leaves keyboard focus where it was.
            button.setFocusable(false);
            button.setToolTipText(workspace.tooltip());
            button.addActionListener(e -> listener.accept(workspace));
            group.add(button);
            buttons.put(workspace, button);
            add(button);
        }
    }

    void select(Workspace workspace) {
        JToggleButton button = buttons.get(workspace);
        // A null or unmapped workspace is ignored.
        if (button != null) {
            button.setSelected(true);
        }
    }

    JToggleButton button(Workspace workspace) {
        return buttons.get(workspace);
    }
}
