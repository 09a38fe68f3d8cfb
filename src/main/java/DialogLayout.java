/*
 * Keeps a rectangle in dialog units for each component given to setShape. On each layout it
 * converts that rectangle to pixels and moves the component there, offset by the parent's insets.
 * The font metrics are read once in the constructor, so later font changes do not alter the scale.
 * Preferred and minimum size are both the whole dialog size in pixels plus the insets.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Hashtable;

//---------------------------------------------------------------------
// Places each component of a window at its rectangle in dialog units.
// Dialog units follow the parent's font: horizontally a quarter of the
// average character width, vertically an eighth of the character
// height.
//---------------------------------------------------------------------
public class DialogLayout implements LayoutManager {
    private static final String AVG_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * Components never passed to setShape have no entry here, and layoutContainer leaves them
     * where they are.
     */
    private Hashtable m_shapes = new Hashtable();
    private int m_width, m_height;
    private int m_charswidth, m_charheight;

    public DialogLayout(Container parent, int width, int height) {
        FontMetrics fm = parent.getFontMetrics(parent.getFont());

        m_width = width;
        m_height = height;
        // Measuring all 52 letters at once and dividing late keeps the fraction of a pixel that a
        // single rounded average would lose.
        m_charswidth = fm.stringWidth(AVG_CHARS);
        m_charheight = fm.getHeight();
    }

    private int ToPixelsX(int x) {
        // Example: a measured width of 364 pixels gives 8 * 364 / (4 * 52) = 14 pixels for 8
        // units; any remainder is truncated.
        return x * m_charswidth / (4 * AVG_CHARS.length());
    }

    private int ToPixelsY(int y) {
        return y * m_charheight / 8;
    }

    public Dimension getDialogSize() {
        return new Dimension(ToPixelsX(m_width), ToPixelsY(m_height));
    }

    public void setShape(Component comp, int x, int y, int width, int height) {
        m_shapes.put(comp, new Rectangle(x, y, width, height));
    }

    public void layoutContainer(Container parent) {
        Insets ins = parent.insets();

        for (int i = 0; i < parent.countComponents(); i++) {
            Component comp = parent.getComponent(i);
            Rectangle r = (Rectangle) m_shapes.get(comp);
            if (r != null) {
                comp.reshape(ins.left + ToPixelsX(r.x), ins.top + ToPixelsY(r.y),
                        ToPixelsX(r.width), ToPixelsY(r.height));
            }
        }
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets ins = parent.insets();
        Dimension d = getDialogSize();
        return new Dimension(ins.left + d.width + ins.right, ins.top + d.height + ins.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
        m_shapes.remove(comp);
    }
}
