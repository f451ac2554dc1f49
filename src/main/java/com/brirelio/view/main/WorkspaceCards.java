/*
 * Holds one component per workspace in a CardLayout keyed by the constant's name and tracks which
 * workspace is displayed; current stays null until the first successful show.
 */
package com.brirelio.view.main;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JPanel;

/** CardLayout content host mapping {@link Workspace} routes to top-level panels. */
final class WorkspaceCards extends JPanel {
    private final CardLayout layout = new CardLayout();
    private final Map<Workspace, Component> cards = new EnumMap<>(Workspace.class);
    private Workspace current;

    WorkspaceCards() {
        setLayout(layout);
        setOpaque(false);
    }

    void addWorkspace(Workspace workspace, Component card) {
        if (cards.containsKey(workspace)) {
            throw new IllegalStateException(workspace + " already has a card");
        }
        cards.put(workspace, card);
        add(card, workspace.name());
        // Re-showing the current card keeps the displayed workspace unchanged when a card is added
        // later.
        if (current != null) {
            layout.show(this, current.name());
        }
    }

    boolean show(Workspace workspace) {
        if (!cards.containsKey(workspace)) {
            // An unregistered workspace leaves both the display and current untouched.
            return false;
        }
        layout.show(this, workspace.name());
        current = workspace;
        return true;
    }

    Workspace current() {
        return current;
    }

    Component card(Workspace workspace) {
        return cards.get(workspace);
    }
}
