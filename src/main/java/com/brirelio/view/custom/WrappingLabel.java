package com.brirelio.view.custom;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * A label whose HTML text wraps to the width it is laid out at, growing in height as needed.
 * Place it with {@code wmin 0} so the layout may give it less than its one-line width. The text
 * is kept exactly as set; plain (non-HTML) text does not wrap.
 */
public class WrappingLabel extends JLabel {

    /** The one-line width, with the height the text needs at the current width. */
    @Override
    public Dimension getPreferredSize() {
        Dimension preferred = super.getPreferredSize();
        View view = (View) getClientProperty(BasicHTML.propertyKey);
        if (view == null || isPreferredSizeSet() || getWidth() <= 0) {
            return preferred;
        }
        Insets insets = getInsets();
        int available = getWidth() - insets.left - insets.right;
        if (available <= 0) {
            return preferred;
        }
        view.setSize(available, 0);
        int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom;
        return new Dimension(preferred.width, height);
    }

    /**
     * A new width changes the height the text needs, so the layout is asked again once this
     * layout pass is over.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        boolean widthChanged = width != getWidth();
        super.setBounds(x, y, width, height);
        if (widthChanged && getClientProperty(BasicHTML.propertyKey) != null) {
            SwingUtilities.invokeLater(this::revalidate);
        }
    }
}
