package com.brirelio.view.custom;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/** Keeps a window inside the usable area of its screen (without task bar and menu bar). */
public final class ScreenFit {

    private ScreenFit() {
    }

    /**
     * Shrinks the window (and its minimum size) to the usable screen bounds and moves it so it is
     * fully visible. Called last, after the window has its intended size and location.
     */
    public static void fit(Window window) {
        GraphicsConfiguration config = window.getGraphicsConfiguration();
        if (config == null) {
            config = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration();
        }
        Rectangle screen = config.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);
        Rectangle usable = new Rectangle(screen.x + insets.left, screen.y + insets.top,
                screen.width - insets.left - insets.right, screen.height - insets.top - insets.bottom);

        // The minimum goes first: setSize never goes below it.
        Dimension min = window.getMinimumSize();
        if (min.width > usable.width || min.height > usable.height) {
            window.setMinimumSize(new Dimension(Math.min(min.width, usable.width),
                    Math.min(min.height, usable.height)));
        }
        int width = Math.min(window.getWidth(), usable.width);
        int height = Math.min(window.getHeight(), usable.height);
        if (width != window.getWidth() || height != window.getHeight()) {
            window.setSize(width, height);
        }
        int x = Math.max(usable.x, Math.min(window.getX(), usable.x + usable.width - width));
        int y = Math.max(usable.y, Math.min(window.getY(), usable.y + usable.height - height));
        window.setLocation(x, y);
    }
}
