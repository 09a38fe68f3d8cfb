/*
 * Runs the program end to end: start calls jchess.main, takes the applet from the newest frame and
 * paints its board once. The tests then post synthetic mouse, action, item and window events on
 * the system event queue and poll with waitFor for the results in the two status labels, on the
 * board and in the dialogs. An empty invokeAndWait after posting lets the queued events be
 * dispatched first. The program's exit on window close is checked in a child JVM running main. The
 * applet is also run inside the Host stub, which records parameters, images, status text and shown
 * documents.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.*;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

// The program as its users run it: standalone through jchess.main, or as an applet in a host.
public class JchessTest {
    @After
    public void closeWindows() {
        // Disposes every frame so the windows one test opened are not still shown while the next
        // test runs.
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
    }

    static void waitFor(String what, BooleanSupplier cond) throws Exception {
        // Checks the condition every 20 ms and fails with the given text once 30 seconds have
        // passed.
        for (long end = System.currentTimeMillis() + 30000; !cond.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    static void post(AWTEvent e) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    }

    static void click(Button b) throws Exception {
        post(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
        // The empty task returns only after the events queued before it, the posted action
        // included, have been dispatched.
        EventQueue.invokeAndWait(() -> {});
    }

    static Frame lastFrame() {
        Frame all[] = Frame.getFrames();
        // Takes the newest frame as the one jchess.main just opened.
        return all[all.length - 1];
    }

    // the standalone program's applet
    static jchess start(String... args) throws Exception {
        jchess.main(args);
        jchess app = (jchess) lastFrame().getComponent(0);
        Board b = board(app);
        waitFor("the board", b::isShowing);
        // the board takes its field size from its first paint
        EventQueue.invokeAndWait(() -> paint(b, b.getGraphics()));
        return app;
    }

    static void paint(Board b, Graphics g) {
        // The clip spans the whole board, eight fields of 40 pixels each way, as the drag helper
        // assumes.
        g.setClip(0, 0, 320, 320);
        b.paint(g);
    }

    static Component part(Container app, int i) {
        // The applet's first child holds the two status labels at positions 0 and 1 and the board
        // at 2.
        return ((Container) app.getComponent(0)).getComponent(i);
    }

    static String line(jchess app, int i) {
        return ((Label) part(app, i)).getText();
    }

    static Board board(jchess app) {
        return (Board) part(app, 2);
    }

    static Button button(Container c, String label) {
        for (Component p : c.getComponents()) {
            if (p instanceof Button && ((Button) p).getLabel().equals(label)) {
                return (Button) p;
            }
            // Searches nested containers depth first and returns the first button whose label
            // matches exactly, or null when there is none.
            if (p instanceof Container && button((Container) p, label) != null) {
                return button((Container) p, label);
            }
        }
        return null;
    }

    // drags with the mouse from one field to another, e.g. "e2" to "e4"
    static void drag(jchess app, String from, String to) throws Exception {
        Board b = board(app);
        // Field centres with rank 8 at the top: "e2" gives x0 = 4 * 40 + 20 = 180 and y0 = (8 - 2)
        // * 40 + 20 = 260.
        int x0 = (from.charAt(0) - 'a') * 40 + 20, y0 = ('8' - from.charAt(1)) * 40 + 20;
        int x1 = (to.charAt(0) - 'a') * 40 + 20, y1 = ('8' - to.charAt(1)) * 40 + 20;
        long t = System.currentTimeMillis();
        post(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x0, y0, 1, false));
        post(new MouseEvent(b, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 0, false));
        // The release carries no button mask; all three events share one time stamp.
        post(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, t, 0, x1, y1, 1, false));
        EventQueue.invokeAndWait(() -> {});
    }

    static void answered(jchess app, int ply) throws Exception {
        // Done when the board has reached ply and the first label shows an engine report, which
        // starts with "Niveau=".
        waitFor("the engine's move", () -> app.m_curbrd.ply_no == ply && line(app, 0).startsWith("Niveau="));
    }

    @Test
    public void standaloneWindowClosesTheProgram() throws Exception {
        jchess app = start();
        assertEquals(new Dimension(400, 400), app.getSize());
        for (int i = 0; i < 2; i++) {
            // Before any search the two labels hold text that is not an engine report.
            assertFalse(line(app, i).isEmpty() || line(app, i).startsWith("Niveau="));
        }
        assertEquals(new Dimension(320, 320), board(app).getSize());
        for (String b : new String[] { "Configurations", "Fin réflexion", "Nouvelle partie", "À propos..." }) {
            assertTrue(b, button(app, b).isShowing());
        }

        // Closing the window calls System.exit, which would end this JVM, so main below runs in a
        // child JVM with the same class path and its exit value is checked.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "JchessTest").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    // run by the test above: the standalone program, closed by its window
    public static void main(String args[]) throws Exception {
        start();
        post(new WindowEvent(lastFrame(), WindowEvent.WINDOW_CLOSING));
        // Reached only if closing the window did not end the program; exit value 3 then fails the
        // check above.
        Thread.sleep(30000);
        System.exit(3);
    }

    @Test
    public void optionsFromTheCommandLine() throws Exception {
        // Names match in any case ("BGcolor" sets the background), and quotes around a value are
        // dropped, as the GetParameter call below shows. The malformed fen leaves the start
        // position in place.
        jchess app = start("COLOR=0", "BGcolor=\"#FF0000\"", "blkfld=0x0000FF", "whtfld=green", "fen=8/8/8 w");
        assertEquals(Color.red, app.getBackground());
        BufferedImage img = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
        paint(board(app), img.getGraphics());
        assertEquals(new Color(160, 240, 240).getRGB(), img.getRGB(20, 8));
        // Pixel (20, 8) lies in a8, a light field, and (60, 8) lies in b8, a dark field drawn in
        // the blkfld blue.
        assertEquals(Color.blue.getRGB(), img.getRGB(60, 8));
        assertEquals(RulesTest.state(RulesTest.board(ChsBoard.START_FEN)), RulesTest.state(app.m_curbrd));
        assertEquals("#FF0000", app.GetParameter("bgcolor", new String[] { "color=0", "bgcolor=\"#FF0000\"" }));
        // A FEN without the side to move is refused.
        assertFalse(board(app).SetPosition("4k3/8/8/8/8/8/8/4K3"));
    }

    @Test
    public void playAMove() throws Exception {
        jchess app = start();
        drag(app, "e2", "e4");
        answered(app, 2);
        assertEquals("Niveau=0 Temps=", line(app, 0).substring(0, 15));
        assertEquals("e7-e5 ", line(app, 1));
        // 0x44 is e5 and 9 is the black pawn, 0x11 - 8.
        assertEquals(9, app.m_curbrd.board[0x44]);

        // while it is dragged, the piece is repainted where the mouse takes it
        Board b = board(app);
        List<Rectangle> painted = new CopyOnWriteArrayList<>();
        AWTEventListener seen = e -> painted.add(e.getSource() == b ? ((PaintEvent) e).getUpdateRect() : new Rectangle());
        Toolkit.getDefaultToolkit().addAWTEventListener(seen, AWTEvent.PAINT_EVENT_MASK);
        long t = System.currentTimeMillis();
        // Pressed on d2 and dragged to (145, 203); the expected rectangle (125, 183, 40, 40) is a
        // field-sized square centred on the mouse.
        post(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, 140, 260, 1, false));
        post(new MouseEvent(b, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, 145, 203, 0, false));
        waitFor("the dragged piece", () -> painted.stream().anyMatch(r -> r.contains(125, 183, 40, 40)));
        Toolkit.getDefaultToolkit().removeAWTEventListener(seen);
        post(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, t, 0, 140, 260, 1, false));
        // After the release back on d2, e4-e5 into Black's pawn is refused, so the ply count stays
        // at 2.
        drag(app, "e4", "e5");
        assertEquals(2, app.m_curbrd.ply_no);

        // a promotion that mates: the engine has no move, and no drop is taken after it
        jchess mated = start("fen=k7/2P5/1K6/8/8/8/8/8 w - -");
        drag(mated, "c7", "c8");
        waitFor("the engine's empty line", () -> line(mated, 1).isEmpty());
        // 0x72 is c8 and 0xD5 is a white queen, so the pawn was promoted to a queen.
        assertEquals((byte) 0xD5, mated.m_curbrd.board[0x72]);
        assertTrue(line(mated, 0).endsWith("Score=-10000"));
        drag(mated, "a8", "a7");
        // The drag of Black's king after the mate leaves the ply count at 1.
        assertEquals(1, mated.m_curbrd.ply_no);
    }

    @Test
    public void settingsWindow() throws Exception {
        jchess app = start();
        click(button(app, "Configurations"));
        waitFor("the settings", () -> app.m_settings != null && app.m_settings.isShowing());
        CSettingsDialog dlg = app.m_settings;
        EventQueue.invokeAndWait(dlg::validate);
        Insets ins = dlg.getInsets();
        Rectangle inside = new Rectangle(ins.left, ins.top, dlg.getWidth() - ins.left - ins.right,
                dlg.getHeight() - ins.top - ins.bottom);
        Component all[] = dlg.getComponents();
        assertEquals(8, all.length);
        for (Component c : all) {
            // Each of the eight parts must lie inside the insets, have some height and overlap no
            // other part, which checks the dialog's layout.
            assertTrue(c + " inside", inside.contains(c.getBounds()) && c.getHeight() > 0);
            for (Component d : all) {
                assertTrue(c + " over " + d, c == d || !c.getBounds().intersects(d.getBounds()));
            }
        }

        Checkbox depth = (Checkbox) all[3];
        TextField field = (TextField) all[5];
        assertFalse(field.isEnabled());
        depth.setState(true);
        // Setting the state from code sends no item event, so one is posted to let the dialog
        // enable the field.
        post(new ItemEvent(depth, ItemEvent.ITEM_STATE_CHANGED, depth, ItemEvent.SELECTED));
        waitFor("the depth field", field::isEnabled);
        field.setText("2");
        click(button(dlg, "OK"));
        waitFor("the window to close", () -> !dlg.isShowing());
        drag(app, "a2", "a3");
        answered(app, 2);
        // The depth of 2 set in the dialog shows in the next report.
        assertTrue(line(app, 0), line(app, 0).startsWith("Niveau=2 "));

        click(button(app, "Configurations"));
        waitFor("the settings", dlg::isShowing);
        field.setText("x");
        click(button(dlg, "OK"));
        click(button(app, "Configurations"));
        waitFor("the settings", dlg::isShowing);
        field.setText("7");
        click(button(dlg, "Annuler"));
        waitFor("the window to close", () -> !dlg.isShowing());
        drag(app, "b2", "b3");
        answered(app, 4);
        // Neither "x" confirmed with OK nor "7" dropped with Annuler changed the level, which
        // still reads 2.
        assertTrue(line(app, 0), line(app, 0).startsWith("Niveau=2 "));
    }

    @Test
    public void moveNowWhileThinking() throws Exception {
        jchess app = start();
        drag(app, "a2", "a3");
        Thread.sleep(500);
        // refused while the engine thinks
        drag(app, "e7", "e5");
        long t = System.currentTimeMillis();
        click(button(app, "Fin réflexion"));
        answered(app, 2);
        // Fin réflexion makes the engine answer within three seconds.
        assertTrue(System.currentTimeMillis() - t < 3000);
        Thread.sleep(500);
        assertEquals(2, app.m_curbrd.ply_no);
    }

    @Test
    public void newGameWhileThinking() throws Exception {
        jchess app = start();
        String first = line(app, 0), second = line(app, 1);
        drag(app, "a2", "a3");
        Thread.sleep(500);
        click(button(app, "Nouvelle partie"));
        waitFor("the new game", () -> app.m_curbrd.ply_no == 0);
        assertEquals(RulesTest.state(RulesTest.board(ChsBoard.START_FEN)), RulesTest.state(app.m_curbrd));
        // Nouvelle partie during a search brings back the start position and the labels shown
        // before it, so the dropped search leaves nothing in them.
        assertEquals(first, line(app, 0));
        assertEquals(second, line(app, 1));
        drag(app, "d2", "d4");
        answered(app, 2);
        assertEquals("d7-d5 ", line(app, 1));
    }

    // an applet host: params, codebase, images, status and documents
    static class Host implements AppletStub, AppletContext {
        Map<String, String> params = new HashMap<>();
        List<String> asked = new ArrayList<>();
        List<URL> images = new ArrayList<>();
        volatile String status;
        volatile URL shown;

        public boolean isActive() { return true; }
        public URL getDocumentBase() { return getCodeBase(); }
        public URL getCodeBase() {
            try {
                return new File(".").toURI().toURL();
            } catch (Exception e) {
                return null;
            }
        }
        /**
         * Records each asked name in order; appletInItsHost compares this list with
         * getParameterInfo.
         */
        public String getParameter(String name) { asked.add(name); return params.get(name); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int width, int height) {}
        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { images.add(url); return Toolkit.getDefaultToolkit().getImage(url); }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return null; }
        public void showDocument(URL url) { shown = url; }
        public void showDocument(URL url, String target) { shown = url; }
        public void showStatus(String s) { status = s; }
        public void setStream(String key, InputStream stream) {}
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return null; }
    }

    @Test
    public void appletInItsHost() throws Exception {
        Host host = new Host();
        host.params.put("fen", "4k3/8/8/8/8/8/8/4K2R w K -");
        host.params.put("bgcolor", "#00FF00");
        jchess app = new jchess();
        app.setStub(host);
        Frame f = new Frame();
        f.add(app);
        app.init();
        f.pack();
        f.show();
        app.start();
        waitFor("the images", () -> "Chargement terminé".equals(host.status));
        assertEquals(12, host.images.size());
        // The code base is the working directory; the last of the twelve images is images/11.gif.
        assertEquals(new URL(host.getCodeBase(), "images/11.gif"), host.images.get(11));
        assertEquals(Color.green, app.getBackground());
        // 0x54 is the white rook, standing on h1 (0x07) as the fen parameter places it.
        assertEquals(0x54, app.m_curbrd.board[0x07]);

        List<String> names = new ArrayList<>();
        for (String info[] : app.getParameterInfo()) {
            names.add(info[0]);
        }
        // The applet asks for exactly the parameters it describes, in the same order.
        assertEquals(names, host.asked);
        assertTrue(app.getAppletInfo().startsWith("Name: "));

        click(button(app, "À propos..."));
        waitFor("the about page", () -> host.shown != null);
        assertEquals("http", host.shown.getProtocol());
        // The about button shows the page through the host's showDocument.
        assertEquals("/uk/aboutjchess.htm", host.shown.getPath());
    }
}
