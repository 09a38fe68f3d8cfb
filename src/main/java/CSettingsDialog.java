/*
 * A window that sets the engine's search limit, either a fixed time (m_time) or a fixed depth
 * (m_depth). m_level_type records which one is active: 0 for time, 1 for depth. Clicking the
 * checkbox enables the text field for the chosen mode and disables the other. OK parses only the
 * active field and then passes the event to the parent applet, which can read the public fields.
 * Annuler just hides the window.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;

class CSettingsDialog extends Frame {
     /**
      * Controls come from IDD_SETTINGS.CreateControls, which the constructor calls before touching
      * any of them.
      */
     private IDD_SETTINGS ctrls = null;
     private Applet m_parent;
     //
     public int m_level_type = 0;   // default to fixed time...
     public int m_depth  = 5;
     public int m_time  = 10;
    
     //
     //---------------------------------------------------------------------
     public CSettingsDialog( Applet parent ) {
          super("Configurations");
          //
          m_parent = parent;
          //
          setFont(new Font("Arial", Font.PLAIN,8));
          //
          ctrls = new IDD_SETTINGS( this );
          ctrls.CreateControls();
          //
          ctrls.IDC_FIXED_TIME.setState( true );
          ctrls.IDC_TIME.setText( String.valueOf( m_time ) );
          ctrls.IDC_DEPTH.setText( String.valueOf( m_depth ) );
          ctrls.IDC_TIME.enable( true );
          ctrls.IDC_DEPTH.enable( false );
        //
        show();
     }
    
     //
     //---------------------------------------------------------------------
     public boolean action(Event evt,Object arg) {
          // Buttons are told apart only by their label, "OK" or "Annuler".
          if ( evt.target instanceof Button == true ) {
               String CaptionS = ( (Button) evt.target ).getLabel();
               //     
               if ( CaptionS.compareTo("OK") == 0) {
                    hide();
                    try {
                        // Only the active mode's field is parsed, so the other value stays as it
                        // was. The parent is notified even when parsing fails.
                        if ( ctrls.IDC_FIXED_TIME.getState() == true ) {
                            m_level_type = 0;
                            m_time  = Integer.parseInt( ctrls.IDC_TIME.getText() );
                        } else {
                            m_level_type = 1;
                            m_depth  = Integer.parseInt( ctrls.IDC_DEPTH.getText() );
                        }
                    } catch (NumberFormatException e ) {
                         // Input that is not a number, e.g. a blank field,
                         // keeps the previous value.
                         ;
                    };
                    //
                    m_parent.action(evt,arg);
               } else if ( CaptionS.compareTo("Annuler") == 0) {
                    hide();
               }
               //
               return( true );
          }
          //
          if ( evt.target instanceof Checkbox == true ) {
               // Any checkbox event re-reads IDC_FIXED_TIME and switches which field can be
               // edited.
               if ( ctrls.IDC_FIXED_TIME.getState() == true ) {
                    m_level_type = 0;
                    ctrls.IDC_TIME.enable( true );
                    ctrls.IDC_DEPTH.enable( false );
               } else {
                    m_level_type = 1;
                    ctrls.IDC_TIME.enable( false );
                    ctrls.IDC_DEPTH.enable( true );
               }
               return( true );
          }
          // Any other event is left unhandled.
          return false;
     }
     //
     //---------------------------------------------------------------------
};
