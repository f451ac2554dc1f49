package com.brirelio.view;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * The application's SVG icons (resources under {@code com/brirelio/view/icons/}), drawn in one
 * colour: the {@link UIManager} colour of a key such as {@code App.errorColor}. The colour is looked
 * up each time the icon paints, so an icon follows a light/dark switch.
 */
public final class SvgIcons {

    private static final String FOLDER = "com/brirelio/view/icons/";
    private static final String TOOLBAR_COLOR_KEY = "Component.accentColor";

    private SvgIcons() {
    }

    /** A 24 px icon for launch cards and toolbars, in the accent colour. */
    public static Icon toolbarIcon(String name) {
        return icon(name, 24, TOOLBAR_COLOR_KEY);
    }

    /** A 32 px icon for the severity slot of a message dialog. */
    public static Icon dialogIcon(String name, String colorKey) {
        return icon(name, 32, colorKey);
    }

    /** A 14 px icon placed before the text of a link. */
    public static Icon linkIcon(String name, String colorKey) {
        return icon(name, 14, colorKey);
    }

    /**
     * Every colour of the SVG becomes the key's colour (keeping its alpha); a key without a colour
     * leaves the SVG as drawn.
     */
    private static Icon icon(String name, int size, String colorKey) {
        FlatSVGIcon icon = new FlatSVGIcon(FOLDER + name, size, size, SvgIcons.class.getClassLoader());
        icon.setColorFilter(new FlatSVGIcon.ColorFilter(color -> {
            Color tint = UIManager.getColor(colorKey);
            return tint == null ? color
                    : new Color(tint.getRed(), tint.getGreen(), tint.getBlue(), color.getAlpha());
        }));
        return icon;
    }
}
