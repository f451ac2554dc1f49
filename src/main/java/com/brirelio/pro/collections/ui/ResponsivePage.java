package com.brirelio.pro.collections.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import com.formdev.flatlaf.util.UIScale;

/**
 * A page that takes the width of the scroll pane it sits in, so wrapping labels wrap instead of
 * widening the page, and scrolls vertically when its content is taller than the window. Below
 * its minimum width it scrolls horizontally rather than squeezing its content.
 */
public class ResponsivePage extends JPanel implements Scrollable {

    public ResponsivePage(LayoutManager layout) {
        super(layout);
    }

    /** The page in a borderless scroll pane. */
    public static JScrollPane scrollPane(ResponsivePage page) {
        JScrollPane scroll = new JScrollPane(page);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setViewportBorder(null);
        return scroll;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return UIScale.scale(16);
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        int page = orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        return Math.max(page - UIScale.scale(16), UIScale.scale(16));
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        Container parent = getParent();
        return parent instanceof JViewport && parent.getWidth() >= getMinimumSize().width;
    }

    /** A viewport taller than the content is filled, so growing rows take the spare height. */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        Container parent = getParent();
        return parent instanceof JViewport && parent.getHeight() > getPreferredSize().height;
    }
}
