/*
 * Draws an 8x8 chess board on an AWT canvas from a map of piece codes, lets the user drag the
 * pieces of the side to move, and reports each drop to a registered IMoveHandler. The map gets its
 * contents from the constructor (the starting position), from a FEN-style string, or from a
 * ChsBoard object. Paint_Board works out the field size pasx/pasy on each paint, and handleEvent
 * turns mouse pixels into fields with those values. While a piece is dragged it is taken out of
 * the map and drawn on top at m_dragx/m_dragy. On mouse up it goes back on its start field and the
 * handler is asked to make the move.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

//---------------------------------------------------------------------
// Class to handle board related stuff.
//---------------------------------------------------------------------
class Board extends Canvas {
     /**
      * Gets the moves from handleEvent on mouse up. While it is null, a drop only puts the piece
      * back on its start field.
      */
     private IMoveHandler m_handler = null;
     //
     final static int PLAYWHITE = 0x01;
     final static int PLAYBLACK = 0x02;
     final static int PLAYBOTH = 0x04;
     // Piece codes, equal to their index in the images array
     final static int BLKPAWN = 6;
     final static int BLKROOK = 9;
     final static int BLKKNIGHT = 7;
     final static int BLKBISHOP = 8;
     final static int BLKQUEEN = 10;
     final static int BLKKING = 11;

     final static int WHTPAWN = 0;
     final static int WHTROOK = 3;
     final static int WHTKNIGHT = 1;
     final static int WHTBISHOP = 2;
     final static int WHTQUEEN = 4;
     final static int WHTKING = 5;
     //
     private int m_playmode = PLAYBOTH;
     //
     private int color;
     // Data about dragged pieces
     private int m_dragpiece = -1;
     /**
      * m_dragx/m_dragy are the pixel top-left of the dragged image. m_hotx/m_hoty hold where the
      * mouse grabbed the piece inside its field, so the image keeps that offset and does not jump.
      */
     private int m_dragx;
     private int m_dragy;
     private int m_hotx;
     private int m_hoty;
     //
     private int pasx, pasy;
     /**
      * Press position saved by MOUSE_DOWN, so MOUSE_UP can find the start field again.
      */
     private int x, y;
     /**
      * Indexed as map[row][column], with row 0 drawn at the top. Each value is a piece code, or -1
      * for an empty field.
      */
     private int[][] map;
     private Image[] ImagePiece; // array of images
     // flag for flipping the board
     private boolean flip = false;
     // true while a piece is dragged
     private boolean dragging = false;
     private Graphics m_Graphics;
     //
     private Color lgtfld;
     private Color drkfld;
     private Color textcolor;

     //
     //---------------------------------------------------------------------
     public boolean SetPosition(String fen) {
          int i = 0, j = 0, l, pos;
          int wk = -1, bk = -1;
          int[][] newmap = new int[8][8];

          ClearMap(newmap);

          // The loop stops at the space after the placement (it sets j to 8) or at the end of the
          // string. l then points just past that space.
          for (l = 0; l < fen.length() && j < 8; l++) {
              // The digits 0 to 8 skip that many empty columns. The cells they skip are still -1
              // from ClearMap.
              if (fen.charAt(l) >= '0' && fen.charAt(l) < '9') {
				  i += fen.charAt(l) - '0';
              } else {
				  // A piece past the eighth column makes the rank too long.
				  if (i > 7 && fen.charAt(l) != '/' && fen.charAt(l) != ' ')
					  return false;
				  switch (fen.charAt(l)) {
          // uppercase letters for white
          case 'P':
						   newmap[j][i++] = WHTPAWN;
							 break;
						case 'N':
							 newmap[j][i++] = WHTKNIGHT;
							 break;
						case 'B':
							 newmap[j][i++] = WHTBISHOP;
							 break;
						case 'R':
							 newmap[j][i++] = WHTROOK;
							 break;
						case 'Q':
							 newmap[j][i++] = WHTQUEEN;
							 break;
						case 'K':
							 newmap[j][i++] = WHTKING;
							 wk = l;
							 break;
          // lowercase letters for black
					case 'p':
								newmap[j][i++] = BLKPAWN;
								break;
					case 'n':
								newmap[j][i++] = BLKKNIGHT;
								break;
					case 'b':
								newmap[j][i++] = BLKBISHOP;
								break;
					case 'r':
								newmap[j][i++] = BLKROOK;
								break;
					case 'q':
								newmap[j][i++] = BLKQUEEN;
								break;
					case 'k':
								newmap[j][i++] = BLKKING;
								bk = l;
								break;
					case '/':
								i = 0;
								j++;
								break;
					case ' ':
								j=8;
								break;
					default:
								return false;
				}
			  }
		}

		// A placement with no white king or no black king is refused.
		if (wk == -1 || bk == -1)
			return false;
		// Skips any further spaces so pos lands on the side-to-move letter.
		for(pos=l; pos < fen.length() && fen.charAt(pos) == ' '; pos++);

		// side to move: 0 white, 1 black
		if (fen.startsWith("w", pos))
			i = 0;
		else if (fen.startsWith("b", pos))
			i = 1;
		else
			return false;

		pos++;

		// The new map and colour are stored only after every check has passed.
		map = newmap;
		color = i;
		repaint();

     return true;
     }


	/**
	 * images must hold one image per piece code, 0 to 11, because the code is used as the index.
	 */
	public Board(Image images[], Color lgtfld, Color drkfld, Color textcolor) {

		ImagePiece = images;
	  // Set the size
	  setSize(320, 320);

		// default to white moves
		color = 0;
		// A new int array starts as all zeros, and 0 is WHTPAWN. So rows 2 to 5 are set to -1
		// further down.
		map = new int[8][8];

     // Set the top piece row, black pieces
		map[0][0]=BLKROOK;
		map[0][1]=BLKKNIGHT;
		map[0][2]=BLKBISHOP;
		map[0][3]=BLKQUEEN;
		map[0][4]=BLKKING;
		map[0][5]=BLKBISHOP;
		map[0][6]=BLKKNIGHT;
		map[0][7]=BLKROOK;

     // Set the bottom piece row, white pieces
     map[7][0] = WHTROOK;
		map[7][1] = WHTKNIGHT;
		map[7][2] = WHTBISHOP;
		map[7][3] = WHTQUEEN;
		map[7][4] = WHTKING;
		map[7][5] = WHTBISHOP;
		map[7][6] = WHTKNIGHT;
		map[7][7] = WHTROOK;

     // Set the top row of pawns, black pawns
		int i = 0;
		do {
			map[1][i]=BLKPAWN;
			i = i + 1;
		} while (i < 8);

     // Set the bottom row of pawns, white pawns
     i = 0;
		do {
			map[6][i]=WHTPAWN;
			i = i + 1;
		} while( i < 8 );

     // Now clear the middle
     int j;
     i = 0;
		do {
			j = 2;
			do {
				map[j][i] = -1;
				j = j + 1;
			} while (j < 6);
			i = i + 1;
		} while (i < 8);

    // And finally some inits
    flip=false;
    this.lgtfld = lgtfld;
    this.drkfld = drkfld;
    this.textcolor = textcolor;
	}
    //
    //---------------------------------------------------------------------
     public void paint(Graphics g) {
     //
     Paint_Board( g );
     // The frame is drawn after the fields, and the dragged piece is drawn last so it shows above
     // everything.
     g.setColor(Color.black);
     g.drawRect(0,0,getSize().width-1,getSize().height-1);
     //
     if (dragging)
       g.drawImage(ImagePiece[m_dragpiece],m_dragx,m_dragy,null);
     //
     }
    //---------------------------------------------------------------------
     public int CurColor( ) {
     return color;
     }
    //---------------------------------------------------------------------
     private void DrawCoord( Graphics g, int x, int y ) {
          // pszRanks holds the digits top row first, so row 0 is labelled 8; pszFiles gives the
          // column letters.
          String pszRanks = "87654321";
          String pszFiles = "abcdefgh";
          //
          g.setColor( textcolor );
          //
          // Draw only when on left for Rank coords
          if ( x == 0 ) {
               // When flipped, the labels are taken in reverse: row 0 shows pszRanks.charAt(7),
               // which is '1'.
               if ( flip == false )
                    g.drawString( ""+pszRanks.charAt(y), 1, pasy * (y + 1) - 2);
               else
                    g.drawString( ""+pszRanks.charAt( 7 - y ), 1, pasy * (y + 1) - 2);
          }
          // Draw only when on bottom for File coords
          if ( y == 7 ) {
               // File letters sit on the bottom row, 10 pixels left of each field's right edge.
               g.setColor( textcolor );
               //
               if ( flip == false )
                    g.drawString( ""+pszFiles.charAt( x ), pasx * (x + 1) - 10, pasy * 8 - 2 );
               else
                    g.drawString( ""+pszFiles.charAt( 7 - x ), pasx * (x + 1) - 10, pasy * 8 - 2 );
          }
     }
    //---------------------------------------------------------------------
  /** Recomputes the field size, then paints every field that lies
             inside the clip area */
  private void Paint_Board(Graphics g)
  {
    // Only fields that meet the clip area are redrawn. This is what makes the small repaint(x, y,
    // w, h) calls elsewhere redraw just the fields they touch.
    Rectangle cR = g.getClipBounds();
    Rectangle oR = new Rectangle();
   // Integer division: a 325-pixel width still gives 40, and the 5 leftover pixels are not covered
   // by fields.
   pasx = getSize().width / 8;
   pasy = getSize().height / 8;
   int i = 0, j;
   do {
       j = 0;
      do {
         // paint full extent of spot
         oR.reshape(i * pasx ,j * pasy, pasx,pasy);
         // Field, then piece, then coordinate. With this order the labels stay visible over a
         // piece on the edge fields.
         if ( cR.intersects(oR) == true ) {
            DrawField(g,i,j);
           if ( map[ j ][ i ] != -1 ) {
                g.setColor(Color.black);
						    g.drawImage(ImagePiece[map[j][i]], i * pasx, j * pasy, null);
             }
            DrawCoord( g, i,j );
          }
       j++;
      } while (j < 8);
    i++;
   } while (i < 8);
  }
  //
  //---------------------------------------------------------------------
  public void TracePiece(Graphics g, int x, int y) {
			// Draws the piece 5 pixels right and 4 pixels down from the field corner, without
			// redrawing the field under it.
			if ( map[ y ][ x ] != -1 ) {
				g.setColor( Color.black );
				g.drawImage(ImagePiece[ map[ y ][ x ] ], (x * pasx + 5), (y * pasy + 4), null );
			}
  }
  //
  //---------------------------------------------------------------------
  public void update(Graphics g){
       // Calls paint directly, skipping Canvas.update's usual clear of the background, so a
       // repaint does not blank the board first.
       paint( g );
  }
    //
    //---------------------------------------------------------------------
     public void SetPlayMode( int mode ) {
          m_playmode = mode;
     }
    //
    //---------------------------------------------------------------------
    private void DrawField(Graphics g, int x, int y) {
    // Make sure that squares are drawn right white/black
        if ((x+y) % 2 != 0) {
		       g.setColor(drkfld);
		} else {
		      g.setColor(lgtfld);
        }
        g.fillRect(x*pasx,y*pasy,pasx,pasy);
    }
    //
    //---------------------------------------------------------------------
     public void RegisterMoveHandler( IMoveHandler handler ) {
          m_handler = handler;
     }
    //
    //---------------------------------------------------------------------
     private void ClearMap( int[][] map ) {
     // Sets all 64 cells to -1, the empty value.
     int x, y;
     //
      x = y = 0;
          do {
			   x = 0;
					do {
						map[y][x] = -1;
						x = x + 1;
					} while (x < 8);
				y = y + 1;
			} while (y < 8);
     }
    //
    //---------------------------------------------------------------------
    public boolean handleEvent(Event event) {
        // Never changed to false, so every event is reported as handled.
        boolean ret_val = true;
    //
    switch (event.id) {
            case Event.MOUSE_DOWN:
               {
                       x = event.x;
                       y = event.y;

                       // Pixel to field, using pasx/pasy from the last paint. For example, x = 130
                       // with pasx = 40 gives column 3.
                       int spx = x / pasx;
                       int spy = y / pasy;
                       //
                       if ( ( ( spx  >= 0 && spx < 8 ) && ( spy  >= 0 && spy < 8 ) ) &&
                               ( map[ spy ][ spx ] != -1 ) && ( ( color == WHTPAWN && map[ spy ][ spx ] <= WHTKING ) ||
                               ( color != WHTPAWN && map[ spy ][ spx ] > WHTKING ) ) ) {
                           m_dragpiece = map[ spy ][ spx ];
                           // Emptying the cell makes the repainted field show as free under the
                           // dragged image.
                           map[ spy ][ spx ] = -1;
                           repaint(spx * pasx, spy * pasy, pasx, pasy );
                           m_dragx = spx * pasx;
                           m_dragy = spy * pasy;
                           //
                           m_hotx = x - m_dragx;
                           m_hoty = y - m_dragy;
                           //
                           dragging = true;
                       }
               }
               break;
            //
            case Event.MOUSE_UP:
               if ( dragging ) {
                       dragging = false;
                       //
                       int ox = event.x;
                       int oy = event.y;
                       //
                       int ex = ox / pasx;
                       int ey = oy / pasy;

                       int sx = x / pasx;
                       int sy = y / pasy;
                   //
                   map[ sy ][ sx ] = m_dragpiece;
                   repaint( m_dragx, m_dragy, pasx, pasy );
                   //
                   if ( ( ex > 7 || ey > 7 ) || ( ox < 0 || oy < 0 ) || ( sx == ex && sy == ey ) ) {
                            repaint( sx * pasx, sy * pasy, pasx, pasy );
                          ret_val = true;
                       break;
                    }
                    //
                    if ( m_handler != null )
                    	if (!m_handler.DoMove( ( (7 - sy) * 16 ) + sx, ( ( (7 - ey) * 16 ) + ex ) ) ) {
                             repaint( sx * pasx, sy * pasy, pasx, pasy );
                             repaint( ex * pasx, ey * pasy, pasx, pasy );
                          }
              }
               break;
            //
            case Event.MOUSE_DRAG:
               // Repaint the old and the new drag position, so the piece follows the mouse.
               repaint( m_dragx, m_dragy, pasx, pasy );
               // Moves the image with the mouse while keeping the grab offset.
               m_dragx = event.x - m_hotx;
               m_dragy = event.y - m_hoty;
               repaint( m_dragx, m_dragy, pasx, pasy );
               //
               break;
        }
        return ret_val;
    }
    //
    //---------------------------------------------------------------------
  public boolean SetPosition(ChsBoard pSrc)
  {
        // Copies the side to move and all 64 fields from pSrc. Rows are read mirrored, so map row
        // 0 comes from board index 7 * 16 + x.
        int  c1,x,y;
        byte c;

    color = pSrc.color;

    y=0;
      do {
        x=0;
        do {
          c=pSrc.board[(7-y)*16+x];

          // 0x10 marks a white piece, 0x08 a black one, low bits the piece type
          if ((c & 0x10) != 0) c1=(c&7)-1;
          else if ((c & 8) != 0) c1=(c&7)-1+6;
          else c1=-1;

          // Only fields whose code changed are repainted.
          if (map[y][x]!=c1) {
            map[y][x]=c1;
            repaint(x*pasx,y*pasy,pasx,pasy);
          }
          x = x + 1;
        } while (x < 8);
        y = y + 1;
      } while (y < 8);

  return true;
  }
    //
    //---------------------------------------------------------------------
}
