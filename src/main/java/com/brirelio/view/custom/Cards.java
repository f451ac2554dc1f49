package com.brirelio.view.custom;

import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** The rounded, bordered panel that groups related content on every page and dialog. */
public final class Cards {

    /**
     * Kept as a style rather than fixed colours, so the card follows each light/dark switch: the
     * style is applied again on every updateUI.
     */
    static final String STYLE = "arc: 12; background: lighten($Panel.background,4%);"
            + " border: 1,1,1,1,$Component.borderColor,1,12;";

    private Cards() {
    }

    /** A card laid out by {@code layout}; its children are usually made non-opaque. */
    public static JPanel createCard(LayoutManager layout) {
        JPanel card = new JPanel(layout);
        style(card);
        return card;
    }

    static void style(JComponent card) {
        card.putClientProperty("FlatLaf.style", STYLE);
    }
}
