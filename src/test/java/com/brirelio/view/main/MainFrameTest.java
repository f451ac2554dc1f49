/*
 * Builds the window's workspace switching without a frame, then checks two things: that home-page
 * cards and navigation tabs both change the shown card and select its tab, and that a second build
 * reopens on the workspace last shown. The helper registers HOME with a HomePanel that calls back
 * into show, then plain panels for the others, and last shows the choice read from preferences.
 * The test clears the stored choice first, so the first build starts on HOME.
 */
package com.brirelio.view.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class MainFrameTest {

    /** Joins the workspaces as the window does, with the stored choice in the real preferences node. */
    private static MainFrame.Workspaces window(List<Workspace> shown) {
        // The listener appends each workspace passed to show, in order, so the test can check the
        // whole sequence.
        MainFrame.Workspaces workspaces = new MainFrame.Workspaces(new WorkspacePreferences(), shown::add);
        // The home cards switch through the same show method as the tabs, so both paths update the
        // card, the tab and the stored choice alike.
        workspaces.cards.addWorkspace(Workspace.HOME, new HomePanel(workspaces::show));
        for (Workspace workspace : Workspace.values()) {
            if (workspace != Workspace.HOME) {
                workspaces.cards.addWorkspace(workspace, new JPanel());
            }
        }
        // With no stored choice this yields HOME, as the first assertion shows.
        workspaces.show(workspaces.preferences.lastWorkspace());
        return workspaces;
    }

    @Test
    void switchesWorkspacesFromTabsAndHomeCardsAndReopensOnTheLastOne() {
        // Removes any choice left in the user's preferences by earlier runs, so the first window
        // does not depend on them.
        WorkspacePreferences.defaultNode().remove(WorkspacePreferences.KEY_LAST);
        List<Workspace> shown = new ArrayList<>();
        MainFrame.Workspaces first = window(shown);
        assertEquals(Workspace.HOME, first.cards.current());

        button((Container) first.cards.card(Workspace.HOME), "Open File Generator").doClick();
        assertEquals(Workspace.FILE_GENERATOR, first.cards.current());
        assertTrue(first.navigation.button(Workspace.FILE_GENERATOR).isSelected());

        first.navigation.button(Workspace.COLLECTIONS).doClick();
        assertEquals(Workspace.COLLECTIONS, first.cards.current());
        // The first entry is the start-up show of HOME, followed by one entry per switch.
        assertEquals(List.of(Workspace.HOME, Workspace.FILE_GENERATOR, Workspace.COLLECTIONS), shown);

        // A fresh build reads the choice stored by the last switch.
        MainFrame.Workspaces reopened = window(new ArrayList<>());
        assertEquals(Workspace.COLLECTIONS, reopened.cards.current());
        assertTrue(reopened.navigation.button(Workspace.COLLECTIONS).isSelected());
    }

    /**
     * Searches depth first through nested containers for a button whose text matches exactly. It
     * returns null when none matches, so a renamed label fails the test at the click.
     */
    private static AbstractButton button(Container root, String text) {
        for (Component child : root.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
