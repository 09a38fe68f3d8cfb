/*
 * Runs a chess board either as an applet or, through main, inside a frame, and links the user's
 * moves to a computer opponent. init reads the parameters, builds the panel in InitBoard, sets up
 * the start position and fills the legal move list. A move made on the board reaches DoMove, which
 * checks it against that list, plays it and hands the position to ChessGame.ComputeMove. The
 * engine reports back through MainVar, which shows the search figures and, when asked, plays its
 * move and rebuilds the list. start only launches a thread that waits for the piece images to
 * load.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;

public class jchess extends Applet implements Runnable, IMoveHandler, IChessGameCallback
{
	/**
	 * Created in InitBoard and polled by run, so init must come before start; group 0 holds all
	 * the piece images.
	 */
	private MediaTracker tracker = null;

	private Board canvas;
	private Label textLabel;  
	private Label textLabel2;  

	private ChessGame 	m_brain = new ChessGame ();  // chess brain

	/**
	 * m_curbrd is the position on screen and m_mlist its legal moves; DoMove, MainVar and action
	 * each change both, and the list is rebuilt after each board change that should accept a user
	 * move.
	 */
	ChsBoard 	m_curbrd;
	MoveGen		m_movgen;
	MovesList   m_mlist;

	private Thread m_jchess = null;

	/**
	 * Set by main before init, so that init neither reads applet parameters again nor asks for an
	 * applet code base.
	 */
	private boolean m_fStandAlone = false;

	/**
	 * Each keeps its value unless GetParameters finds the matching parameter.
	 */
	private String m_fen = "";
	private String m_bkcolor = "";
	private String m_color = "";
	private String m_whtfld = "";
	private String m_blkfld = "";

	String	m_r1 = "x";
	String	m_r2 = "y";

	private final String PARAM_FEN = "fen";
	private final String PARAM_BGCOLOR = "bgcolor";
	private final String PARAM_COLOR = "color";
	private final String PARAM_WHTFLD = "whtfld";
	private final String PARAM_BLKFLD = "blkfld";
	CSettingsDialog	m_settings = null;

	/**
	 * The first label gets depth, time, nodes and score. The second gets the moves of the
	 * variation, stopping at the first empty entry or after MAX_BESTVAR entries; with three moves
	 * followed by an empty one, it shows three notations separated by spaces.
	 */
	public void MainVar (CEvar vars[], int value, long elapsed_time, int main_depth, int nodes, boolean fApplyOnBoard)
	{
		String s = "Niveau=" + main_depth + " Temps=" + elapsed_time + " Noeuds=" + nodes + " Score=" + value;

		textLabel.setText (s);

		s = "";
		int i = 0;
		while (vars[i].IsEmpty() == false)
		{
			s += vars[i].NotateStr ();
			s += " ";
			i++;
			if (i >= ChessGame.MAX_BESTVAR)
				break;
		}
		textLabel2.setText (s);

		// Plays the engine's first move on the shared board, then rebuilds the legal list even
		// when no move was played, so the list always matches the board DoMove checks against.
		if (fApplyOnBoard)
		{
			if (vars[0].IsEmpty() == false)
			{
				m_curbrd.Move (vars[0]);
				canvas.SetPosition (m_curbrd);
			}
			m_mlist = m_movgen.GenerateValidMoves (m_curbrd);
		}
	}

	/**
	* Called to stop the applet. 
	*/ 
	public void stop ()
	{
		// Clearing the reference lets a later start create a new loader thread.
		if (m_jchess != null)
		{ 
			m_jchess.stop (); 
			m_jchess = null; 
		}
	}

	/**
	 * With args null the values come from the applet tag, otherwise from command-line words; a
	 * parameter that is not found leaves its field unchanged.
	 */
	void GetParameters (String args[])
	{ 
		String fen = GetParameter (PARAM_FEN, args); 
		if (fen != null)
			m_fen = fen;

		String bgcolor = GetParameter (PARAM_BGCOLOR, args); 
		if (bgcolor != null)
			m_bkcolor = bgcolor;

		String color = GetParameter (PARAM_COLOR, args); 
		if (color != null)
			m_color = color;

		String whtfld = GetParameter (PARAM_WHTFLD, args); 
		if (whtfld != null)
			m_whtfld = whtfld;

		String blkfld = GetParameter (PARAM_BLKFLD, args); 
		if (blkfld != null)
			m_blkfld = blkfld;
	}

	public void paint (Graphics g)
	{
	}

	public void InitBoard (URL code_base)
	{
		// Each colour falls back to its default when the parameter text does not decode as a
		// number.
		Color bkColor = DecodeColor (m_bkcolor, Color.white);   // default white background
		Color fgColor = DecodeColor (m_color, Color.black);     // default black foreground
		Color clWhtSq = DecodeColor (m_whtfld, new Color(160, 240, 240));
		Color clBlkSq = DecodeColor (m_blkfld, new Color(40, 80, 200));
	
		setBackground (bkColor);
		setForeground (fgColor);

		Image piece_images[] = new Image[12];

		tracker = new MediaTracker (this);

		try
		{
			// Queues images/0.gif through images/11.gif relative to the code base, all in tracker
			// group 0 so run can wait for them together.
			int piece_id = 0;
			do
			{
				String img_name = "images/" + piece_id + ".gif";
				piece_images[piece_id] = getImage (code_base, img_name);
				tracker.addImage (piece_images [piece_id], 0);
				piece_id++;
			} while (piece_id < 12);
		}
		catch(NullPointerException e)
		{
		}

		canvas = new Board (piece_images, clWhtSq, clBlkSq, fgColor);

		Panel p1 = new Panel ();
		p1.setBackground (bkColor);
		p1.setForeground (fgColor);

		//Setup the layout parameters for this panel.
		GridBagLayout grid= new GridBagLayout();
		p1.setLayout (grid);

		textLabel = new Label ("Little ChessPartner 1.04, (C) 1999-2001, Sample Software");
		textLabel2 = new Label ("http://www.sample-software.example");

		GridBagConstraints layoutConstraints = new GridBagConstraints();
		layoutConstraints.gridx = 0; 
		layoutConstraints.gridy = 0;
		// REMAINDER makes each text label take a whole row; textLabel2 reuses these constraints
		// with only gridy changed.
		layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
		layoutConstraints.gridheight = 1;
		layoutConstraints.weighty = 0;
		layoutConstraints.weightx = 0;
		layoutConstraints.anchor = GridBagConstraints.CENTER;
		layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
		layoutConstraints.insets = new Insets(0,0,0,0);
		layoutConstraints.ipady = 0;
		layoutConstraints.ipadx = 0;
		grid.setConstraints (textLabel, layoutConstraints);
		p1.add (textLabel);

		layoutConstraints.gridx = 0; 
		layoutConstraints.gridy = 1;
		grid.setConstraints (textLabel2, layoutConstraints);
		p1.add (textLabel2);

		layoutConstraints.gridx = 0; 
		layoutConstraints.gridy = 2;
		// The board spans four columns, so it sits above the four buttons of row 3.
		layoutConstraints.gridwidth = 4;
		layoutConstraints.gridheight = 1;
		layoutConstraints.weighty = 0;
		layoutConstraints.weightx = 0;
		layoutConstraints.anchor = GridBagConstraints.CENTER;
		layoutConstraints.fill = GridBagConstraints.NONE;
		layoutConstraints.insets = new Insets(0,0,0,0);
		layoutConstraints.ipady = 0;
		layoutConstraints.ipadx = 0;
		grid.setConstraints (canvas, layoutConstraints);
		p1.add (canvas);

		layoutConstraints.gridx = 0; 
		layoutConstraints.gridy = 3;
		layoutConstraints.gridheight = 1;
		layoutConstraints.gridwidth = 1;
		layoutConstraints.weighty = 0;
		layoutConstraints.weightx = 0;
		layoutConstraints.anchor = GridBagConstraints.WEST;
		layoutConstraints.fill = GridBagConstraints.NONE;
		layoutConstraints.insets = new Insets(0,0,0,0);
		layoutConstraints.ipady = 0;
		layoutConstraints.ipadx = 0;

		// The button labels are also the strings action compares against, so a label change must
		// be made in both places.
		Button settings_btn = new Button ("Configurations");
		grid.setConstraints (settings_btn, layoutConstraints);
		p1.add (settings_btn);

		layoutConstraints.gridx = 1; 
		layoutConstraints.gridy = 3;
		layoutConstraints.gridheight = 1;
		layoutConstraints.gridwidth = 1;
		layoutConstraints.weighty = 0;
		layoutConstraints.weightx = 0;
		layoutConstraints.anchor = GridBagConstraints.WEST;
		layoutConstraints.fill = GridBagConstraints.NONE;
		layoutConstraints.insets = new Insets(0,0,0,0);
		layoutConstraints.ipady = 0;
		layoutConstraints.ipadx = 0;
		Button stop_btn = new Button ("Fin réflexion");
		grid.setConstraints (stop_btn, layoutConstraints);
		p1.add (stop_btn);

		layoutConstraints.gridx = 2; 
		layoutConstraints.gridy = 3;
		layoutConstraints.gridheight = 1;
		layoutConstraints.gridwidth = 1;
		layoutConstraints.weighty = 0;
		layoutConstraints.weightx = 0;
		layoutConstraints.anchor = GridBagConstraints.WEST;
		layoutConstraints.fill = GridBagConstraints.NONE;
		layoutConstraints.insets = new Insets(0,0,0,0);
		layoutConstraints.ipady = 0;
		layoutConstraints.ipadx = 0;
		Button newgame_btn = new Button ("Nouvelle partie");
		grid.setConstraints (newgame_btn, layoutConstraints);
		p1.add (newgame_btn);

		layoutConstraints.gridx = 3; 
		layoutConstraints.gridy = 3;
		layoutConstraints.gridheight = 1;
		layoutConstraints.gridwidth = 1;
		layoutConstraints.weighty = 0;
		layoutConstraints.weightx = 0;
		layoutConstraints.anchor = GridBagConstraints.WEST;
		layoutConstraints.fill = GridBagConstraints.NONE;
		layoutConstraints.insets = new Insets(0,0,0,0);
		layoutConstraints.ipady = 0;
		layoutConstraints.ipadx = 0;
		Button about_btn = new Button ("À propos...");
		grid.setConstraints (about_btn, layoutConstraints);
		p1.add (about_btn);

		add (p1);
		canvas.repaint();
		// From here the board passes the user's moves to DoMove.
		canvas.RegisterMoveHandler (this);
	}

	/**
	* Returns information about this applet. 
	*/ 
	public String getAppletInfo ()
	{ 
		return "Name: Little ChessPartner 1.04\r\n" + 
		"Author: Alex Example\r\n" + 
		"Copyright (C) 1998-2001 by Sample Software";
	}

	public String[][] getParameterInfo ()
	{ 
		String[][] info = { 
			{PARAM_FEN, "String", "Optional FEN start position" }, 
			{PARAM_BGCOLOR, "String", "Background color" },
			{PARAM_COLOR, "String", "Text color" },
			{PARAM_WHTFLD, "String", "White fields color" },
			{PARAM_BLKFLD, "String", "Black fields color" } 
		};
		return info;
	}

	public void destroy ()
	{ 
	}

	/**
	 * Takes the first word whose start matches "name=" ignoring case, and drops one leading quote
	 * and, only after that, one trailing quote. For name color, the word Color="0x336699" gives
	 * 0x336699; with no match the result is null.
	 */
	String GetParameter (String _opt_name, String args[])
	{ 
		if (args == null)
			return getParameter (_opt_name);

		String opt_name = _opt_name + "=";
		String result = null;
		final int len = opt_name.length ();

		try
		{
			// A word shorter than the prefix is no match, and the scan goes on.
			for (int i=0; i<args.length; i++)
			{
				if (args[i].regionMatches (true, 0, opt_name, 0, len))
				{
					result = args[i].substring (len);
					if (result.startsWith ("\""))
					{
						result = result.substring (1);
						if (result.endsWith ("\""))
							return result.substring (0 ,  result.length() -1);
						else
							return result;
					}
					else
						return result;
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public static void main (String args[])
	{
		// The frame is shown and hidden before the resize so its insets are available; the content
		// area is then 400 by 400.
		jchessFrame frame = new jchessFrame ("jchess");
		frame.show ();
		frame.hide ();

		//Frame used here instead of Applet!
		frame.resize (frame.insets().left + 
		frame.insets().right + 400, 
		frame.insets().top + frame.insets().bottom + 400); 

		final jchess ljchess;
		ljchess = new jchess();
		frame.add("Center", ljchess);

		// Must be set before init, which checks it to skip applet parameters and the applet code
		// base.
		ljchess.m_fStandAlone = true;
		ljchess.GetParameters (args);
		ljchess.init ();
		ljchess.start ();

		frame.show();
	}

	public void start ()
	{
		// Only one loader thread runs at a time.
		if (m_jchess == null)
		{
			m_jchess = new Thread (this);
			m_jchess.start ();
		}
	}

	public boolean action (Event evt, Object arg)
	{
		if (evt.target instanceof Button)
		{
			Button b = (Button)evt.target;
			String lbl = b.getLabel ();

			if (lbl.compareTo ("Configurations")==0)
			{
				// The first press creates the dialog; later presses show the same one again.
				if (m_settings == null)
					m_settings = new CSettingsDialog (this);
				else
					m_settings.show ();
				return true;
			}
			else if (lbl.compareTo ("OK") == 0)
			{
				if (m_settings != null)
					m_brain.SetLevel (m_settings.m_level_type, m_settings.m_time * 1000, m_settings.m_depth);
			}
			else if (lbl.compareTo ("Fin réflexion") == 0)
			{
				m_brain.MoveNow ();
				return true;
			}
			else if (lbl.compareTo ("Nouvelle partie") == 0)
			{
				// The engine is cancelled before the shared board and list are reset, and the list
				// is rebuilt last from the fresh position so the first user move can be accepted.
				m_brain.Cancel ();
				m_curbrd.NewGame ();
				m_mlist.Release ();
				m_brain.NewGame ();
				canvas.SetPosition (m_curbrd);
				textLabel.setText ("Little ChessPartner 1.04, (C) 1999-2001, Sample Software");
				textLabel2.setText ("http://www.sample-software.example");
				m_mlist = m_movgen.GenerateValidMoves (m_curbrd);
				return true;
			}
			else if (lbl.compareTo ("À propos...")==0)
			{
				try 
				{
					// Falls through to return false even when the page is shown.
					getAppletContext().showDocument (new URL ("http://www.sample-software.example/uk/aboutjchess.htm"), "SampleSoftware");
				} 
				catch (MalformedURLException mue) 
				{
					return false;
				}
			}
		}

		return false;
	}

	public void run ()
	{
		while (true)
		{
			try
			{
				// Passing true starts loading any images that are not loaded yet. The loop polls
				// every 500 ms until no image of the group is loading any more, failed ones included.
				int status = tracker.statusID (0, true);
				if ((status & MediaTracker.LOADING) == 0)
				{
					// COMPLETE is set only when every image loaded without error; the loop ends
					// either way, and the board is repainted to draw what loaded.
					if (status == MediaTracker.COMPLETE)
						System.out.println ("All piece ok");
					// A missing applet context throws NullPointerException, which is ignored so
					// the loop still works in a frame.
					try
					{
						getAppletContext ().showStatus ("Chargement terminé");
					}
					catch(NullPointerException e)
					{
					}
					canvas.repaint();
					break;
				}
				else
				{
					try
					{
						getAppletContext ().showStatus ("Chargement des images...");
					}
					catch(NullPointerException e)
					{
					}
					Thread.sleep (500);
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt during the sleep ends the loader through stop.
				stop ();
				break;
			}
		}
	}

	public void init ()
	{
		// In a frame, main has already read the command-line parameters.
		if (m_fStandAlone == false)
			GetParameters (null);

		resize (400, 400);

		URL code_base = null;
		if (m_fStandAlone == false)
			code_base = getCodeBase ();
		else
		{
			try
			{
				// In a frame the images are looked up relative to this file URL instead of an
				// applet code base.
				code_base = new URL ("file://./dummy.htm");
			}
			catch (MalformedURLException e)
			{
				return;
			}
		}

		System.out.print ("returned from getCodeBase url=");
		System.out.println (code_base.toString ());

		// InitBoard must run before the position is set, since it creates canvas.
		InitBoard (code_base);

        m_curbrd = new ChsBoard ();
        m_movgen = new MoveGen ();
		m_curbrd.NewGame ();

		if (m_fen != "")
		{
			// A start position that SetPosition rejects falls back to a new game.
			if (m_curbrd.SetPosition (m_fen) == false)
				m_curbrd.NewGame ();
		}

		canvas.SetPosition (m_curbrd);
		m_mlist = m_movgen.GenerateValidMoves (m_curbrd);
	}

	/**
	 * Integer.decode accepts decimal, 0x or # hex, and a leading 0 for octal, so "0x336699" gives
	 * red 51, green 102, blue 153; text it cannot parse gives a copy of the default.
	 */
	public Color DecodeColor (String _color, Color def)
	{
        try
        {
        	return new Color (Integer.decode(_color).intValue());
        }
        catch (NumberFormatException e)
        {
        	return new Color (def.getRGB());
        }
	}

	/**
	 * A move is refused while the engine is busy or when FindMove returns a count below 1.
	 * Otherwise the first entry of the list is played, the list is released, the board redrawn and
	 * the engine started on the new position; the list is rebuilt only when MainVar plays the
	 * engine's reply.
	 */
	public boolean DoMove (int from, int to)
	{
		if (m_brain.IsBusy () || m_mlist.FindMove (from, to, -1) < 1)
			return false;

		m_curbrd.Move (m_mlist.Moves (0));
		m_mlist.Release ();

		canvas.SetPosition (m_curbrd);

		m_brain.ComputeMove (m_curbrd, this);
		return true;
	}
}
