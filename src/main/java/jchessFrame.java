import java.awt.Event;
import java.awt.Frame;

//---------------------------------------------------------------------
// Window of the standalone program. Closing it ends the program.
//---------------------------------------------------------------------
class jchessFrame extends Frame {
    public jchessFrame(String title) {
        super(title);
    }

    public boolean handleEvent(Event evt) {
        if (evt.id == Event.WINDOW_DESTROY) {
            System.exit(0);
        }
        return super.handleEvent(evt);
    }
}
