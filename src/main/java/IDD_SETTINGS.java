/*
 * Builds a settings dialog's controls inside a caller-supplied container, once. The constructor
 * only stores the container, and CreateControls does all the work. It sets the font size, installs
 * a DialogLayout, sizes the container to that layout plus its insets, and then adds each control
 * and gives it a layout shape. The controls are an OK and a cancel button, two radio-style
 * checkboxes, two empty text fields, and two unit labels.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;

public class IDD_SETTINGS {
    Container m_Parent = null;
    boolean m_fInitialized = false;
    DialogLayout m_Layout;

    public boolean CreateControls() {
        // Returns false when the controls already exist or there is no parent, so a second call
        // adds no duplicate controls.
        if (!m_fInitialized && m_Parent != null) {
            if (!(m_Parent instanceof Container))
                return false;
            Font f = m_Parent.getFont();
            if (f != null) {
                Font NewFont;
                // Only the point size changes; the family and style are kept, and a parent without
                // a font is left unchanged.
                NewFont = new Font(f.getName(), f.getStyle(), 10);
                // Return new font to dialog
                m_Parent.setFont(NewFont);
            }

            // Create the layout

            m_Layout = new DialogLayout(m_Parent, 195, 93);
            m_Parent.setLayout(m_Layout);
            // Creates the native peer, so insets() reports the real border widths used in the
            // resize below.
            m_Parent.addNotify();
            Dimension d = m_Layout.getDialogSize();
            Insets ins = m_Parent.insets();
            // For example, with left and right insets of 4 each, the width becomes d.width + 8.
            m_Parent.resize(ins.left + d.width + ins.right,
                    ins.top + d.height + ins.bottom);

            // --------- Create controls and place in the layout -------

            IDOK = new Button("OK");
            m_Parent.add(IDOK);
            m_Layout.setShape(IDOK, 39, 72, 50, 14);

            IDCANCEL = new Button("Annuler");
            m_Parent.add(IDCANCEL);
            m_Layout.setShape(IDCANCEL, 105, 72, 50, 14);

            // Both checkboxes share group1, so selecting one clears the other; both start
            // unselected.
            group1 = new CheckboxGroup();
            IDC_FIXED_TIME = new Checkbox("Temps fix\u00e9", group1, false);
            m_Parent.add(IDC_FIXED_TIME);
            m_Layout.setShape(IDC_FIXED_TIME, 18, 20, 54, 10);

            IDC_FIXED_DEPTH = new Checkbox("Niveau fix\u00e9", group1, false);
            m_Parent.add(IDC_FIXED_DEPTH);
            m_Layout.setShape(IDC_FIXED_DEPTH, 18, 36, 53, 10);

            IDC_TIME = new TextField("");
            m_Parent.add(IDC_TIME);
            // Each text field sits on the row of the checkbox beside it, with its unit label to
            // the right.
            m_Layout.setShape(IDC_TIME, 89, 19, 54, 12);

            IDC_DEPTH = new TextField("");
            m_Parent.add(IDC_DEPTH);
            m_Layout.setShape(IDC_DEPTH, 89, 35, 55, 14);

            IDC_STATIC1 = new Label("(Sec.)", Label.LEFT);
            m_Parent.add(IDC_STATIC1);
            m_Layout.setShape(IDC_STATIC1, 151, 20, 20, 8);

            IDC_STATIC2 = new Label("(Ply)", Label.LEFT);
            m_Parent.add(IDC_STATIC2);
            m_Layout.setShape(IDC_STATIC2, 152, 37, 14, 8);

            // ---------------------------------------------
            m_fInitialized = true;
            // The flag is set only after every control is added.
            return true;
        }
        return false;
    }

    Button IDOK;
    Button IDCANCEL;
    CheckboxGroup group1;
    Checkbox IDC_FIXED_TIME;
    Checkbox IDC_FIXED_DEPTH;
    TextField IDC_TIME;
    TextField IDC_DEPTH;
    Label IDC_STATIC1;
    Label IDC_STATIC2;

    public IDD_SETTINGS(Container parent) {

        m_Parent = parent;
    }
}
