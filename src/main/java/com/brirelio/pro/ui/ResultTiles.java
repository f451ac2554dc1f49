package com.brirelio.pro.ui;

import com.brirelio.view.SvgIcons;
import com.brirelio.view.custom.Cards;

import javax.swing.JLabel;
import javax.swing.JPanel;

import com.formdev.flatlaf.util.UIScale;

import net.miginfocom.swing.MigLayout;

/**
 * The building blocks of the XML tools' result dialogs: a header card naming the file, then one
 * tile per checked dimension with a coloured status and an optional detail.
 */
final class ResultTiles {

    /** Width the detail text wraps at, so a packed dialog keeps a readable column. */
    private static final int DETAIL_WIDTH = 380;

    private ResultTiles() {
    }

    /** The file card: icon, bold file name and an optional muted line under it. */
    static JPanel header(String fileName, String metaLine) {
        JPanel header = Cards.createCard(new MigLayout("insets 10 12 10 12, fillx",
                "[]10[grow,fill]", "[]2[]"));
        JLabel icon = new JLabel(SvgIcons.toolbarIcon("file-code.svg"));
        header.add(icon, "spany 2, aligny center");
        JLabel name = new JLabel(fileName);
        name.putClientProperty("FlatLaf.style", "font: bold;");
        header.add(name, "wmin 0, wrap");
        if (metaLine != null) {
            JLabel meta = new JLabel(metaLine);
            meta.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground;");
            header.add(meta, "wmin 0");
        }
        return header;
    }

    /**
     * One result: the dimension checked, then the status with its icon in the colour of
     * {@code colorKey}, then the detail when there is one. The detail is text that may hold
     * {@code <br>} line breaks.
     */
    static JPanel tile(String dimension, String iconName, String colorKey, String status, String detail) {
        JPanel tile = Cards.createCard(new MigLayout("insets 10 12 10 12, fillx, wrap 1",
                "[grow,fill]", "[]2[]4[]"));
        JLabel dimensionLabel = new JLabel(dimension);
        dimensionLabel.putClientProperty("FlatLaf.style", "font: -1; foreground: $Label.disabledForeground;");
        tile.add(dimensionLabel);
        JLabel statusLabel = new JLabel(status, SvgIcons.linkIcon(iconName, colorKey), JLabel.LEADING);
        statusLabel.setIconTextGap(6);
        statusLabel.putClientProperty("FlatLaf.style", "font: bold; foreground: $" + colorKey + ";");
        tile.add(statusLabel);
        if (detail != null) {
            tile.add(new JLabel("<html><div style='width:" + UIScale.scale(DETAIL_WIDTH) + "px'>"
                    + detailHtml(detail) + "</div></html>"));
        }
        return tile;
    }

    /**
     * Escapes the detail, which may quote a parser message with markup in it, and then lets its
     * {@code <br>} breaks through again; newlines break lines too.
     */
    private static String detailHtml(String detail) {
        return detail.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("&lt;br&gt;", "<br>").replace("\n", "<br>");
    }
}
