/**
 * Works on a 0x88 board: square = rank*16 + file, and any index with a 0x88 bit set is off the
 * board. The cursor is kept in fields, so one instance must not run two generations at once.
 */
public class MoveGen {
  //the board moves are generated for, a reference, no ownership
  private ChsBoard curbrd;
  //target square currently being examined
  private int curidx;
  //square moves are currently generated from
  private int brdidx;
  //set when a promotion move has been generated
  private boolean promote_flag;

  MoveGen() {}

  /**
   * Pieces carry 0x10 for white and 8 for black, with the type in the low three bits and 0x20 for
   * single-step pieces. 17 is a white pawn and 9 a black pawn. Nothing here tests whether the
   * mover's king is left attacked.
   */
  private MovesList GenWhtMoves() {
    // Castle bit 2 blocks both white castles. King side also needs bit 1 clear, queen side bit 4.
    // The rook (84) must be in its corner and the squares between must be empty. Square 4 and the
    // squares the king crosses are checked with b_attack; square 1 only needs to be empty.
    MovesList ml = new MovesList();

    // check if there is a last move
    if (curbrd.ply_no > 0) 
      ml.m_lastmove = curbrd.moves[curbrd.ply_no - 1]; 

    // white castles
    if ((curbrd.castle & 2) == 0 && !curbrd.b_attack(4)) {
      // white king-side castle
      if ((curbrd.castle & 3) == 0 && curbrd.board[7] == 84 
          && curbrd.board[5] == 0 && curbrd.board[6] == 0 
          && !curbrd.b_attack(5) && !curbrd.b_attack(6))  
        ml.addmove(4, 6, -122); 

      // white queen-side castle
      if ((curbrd.castle & 6) == 0 && curbrd.board[0] == 84 
          && curbrd.board[1] == 0 && curbrd.board[2] == 0 
          && curbrd.board[3] == 0 && !curbrd.b_attack(2) && !curbrd.b_attack(3))  
        ml.addmove(4, 2, -122); 
    }

    // check en passant
    if (curbrd.ply_no > 0) {
      // & 0x77 keeps the index on the board. A black pawn that moved two ranks (from - to = 0x20,
      // e.g. 0x64 to 0x44) can be taken by a white pawn beside it, which lands on the skipped
      // square curidx + 0x10.
      curidx = curbrd.moves[curbrd.ply_no - 1].to & 0x77; 
      if (curbrd.board[curidx] == 9 
          && curbrd.moves[curbrd.ply_no - 1].from -  curidx == 0x20) {
        // + binds tighter than &, so this tests curidx + 1. On the h-file, 0x47 + 1 = 0x48 is off
        // board.
        if ((curidx + 1 & 0x88) == 0 && curbrd.board[curidx + 1] == 17) 
          ml.addcapture(curidx + 1, curidx + 0x10, 9, (byte) 9);
        if ((curidx - 1 & 0x88) == 0 && curbrd.board[curidx - 1] == 17) 
          ml.addcapture(curidx - 1, curidx + 0x10, 9, (byte) 9);
      }
    } 

    for (brdidx = 0; brdidx < 0x80; brdidx++) {

      // if not a boardside square goto next
      if ((brdidx & 0x88) != 0) {
        // Together with the loop's ++ this jumps 8, from the first off-board index of a rank to
        // the next rank's a-file, e.g. 0x08 to 0x10.
        brdidx += 0x07;
        continue;
      } 

      // if not a white piece continue to next square
      if ((curbrd.board[brdidx] & 0x10) == 0) 
        continue;

      if (curbrd.board[brdidx] == 17) {
        // pawn move to empty square one step forward
        curidx = brdidx + 0x10; 
        // There is no 0x88 test here, so this relies on a white pawn never standing on the last
        // rank.
        if (curbrd.board[curidx] == 0) {
          // check if the square is in 8th row for promotion
          if ((curidx & 0x70) == 0x70) {
            // One entry per promotion choice, all on the same squares.
            ml.addmove(brdidx, curidx, 33);
            ml.addmove(brdidx, curidx, 49);
            ml.addmove(brdidx, curidx, 65);
            ml.addmove(brdidx, curidx, 81);
            promote_flag = true;
          }
          // common move 
          else {
            ml.addmove(brdidx, curidx, 1);
            // pawn move from 2th row 2 steps forward 
            if ((curidx & 0x70) == 0x20) {
              curidx = curidx + 0x10;
              if (curbrd.board[curidx] == 0) 
                ml.addmove(brdidx, curidx, 1);
            } 
          } 
        } // if empty square     

        // capture left
        curidx = brdidx + 0x0f; 
        // The target must hold a black piece (bit 8), so an empty diagonal gives no pawn move.
        if ((curidx & 0x88) == 0 && (curbrd.board[curidx] & 8) != 0) {
          byte captured_piece = curbrd.board[curidx]; 
          if ((curidx & 0x70) == 0x70) { 
            //promotion
            ml.addcapture(brdidx, curidx, 33, captured_piece);
            ml.addcapture(brdidx, curidx, 49, captured_piece);
            ml.addcapture(brdidx, curidx, 65, captured_piece);
            ml.addcapture(brdidx, curidx, 81, captured_piece);
            promote_flag = true;
          } else {
            ml.addcapture(brdidx, curidx, 1, captured_piece);
          } 
        } // capture left

        // capture right
        curidx = brdidx + 0x11; 
        if ((curidx & 0x88) == 0 && (curbrd.board[curidx] & 8) != 0) {
          byte captured_piece = curbrd.board[curidx]; 
          if ((curidx & 0x70) == 0x70) {
            //promotion
            ml.addcapture(brdidx, curidx, 33, captured_piece);
            ml.addcapture(brdidx, curidx, 49, captured_piece);
            ml.addcapture(brdidx, curidx, 65, captured_piece);
            ml.addcapture(brdidx, curidx, 81, captured_piece);
            promote_flag = true;
          } else {
            ml.addcapture(brdidx, curidx, 1, captured_piece);
          } 
        } // capture right
      } else { // NOT pawn

        // else not a pawn
        int[] dirs = dir_idx[curbrd.board[brdidx] & 0x07];
        int i = 0;
        // non-sliding pieces take a single step per direction
        if ((curbrd.board[brdidx] & 0x20) != 0) {
          // Each table ends with 0, which stops the scan.
          while (dirs[i] != 0) {
            curidx = brdidx + dirs[i];  
            // The target may be empty or black; a white piece blocks.
            if ((curidx & 0x88) == 0 && (curbrd.board[curidx] & 0x10) == 0) {
              if (curbrd.board[curidx] != 0) 
                ml.addcapture(brdidx, curidx, curbrd.board[brdidx] & 0x07, curbrd.board[curidx]);
              else ml.addmove(brdidx, curidx, curbrd.board[brdidx] & 0x07);
            } 
            i++;
          } 
        } else {
          while (dirs[i] != 0) {
            curidx = brdidx + dirs[i];  
            // Slides until it leaves the board or meets a white piece. A black piece is captured
            // and ends the ray.
            while ((curidx & 0x88) == 0 && (curbrd.board[curidx] & 0x10) == 0) {
              if (curbrd.board[curidx] != 0) {
                ml.addcapture(brdidx, curidx, curbrd.board[brdidx] & 0x07, 
                    curbrd.board[curidx]);
                break;
              } 

              ml.addmove(brdidx,curidx,curbrd.board[brdidx] & 0x07);
              curidx += dirs[i];            
            } // while    
            i++;
          } // while dirs
        } // if attacker else

      } // else - not a pawn

    } // for    
    return ml;
  } 

  private MovesList GenBlkMoves() {
    // Black castling mirrors white with the flags shifted by four: 0x20 blocks both, 0x10 king
    // side, 0x40 queen side. 116 (0x74) is the king square and 76 a black rook.
    MovesList ml = new MovesList();

    // check if there is a last move
    if (curbrd.ply_no > 0)
      ml.m_lastmove = curbrd.moves[curbrd.ply_no - 1]; 

    // black castles
    if ((curbrd.castle & 0x20)==0 && !curbrd.w_attack(116)) {
      // black king-side castle
      if ((curbrd.castle & 0x30) == 0 && curbrd.board[0x77] == 76 
          &&curbrd.board[0x75] == 0 && curbrd.board[0x76] == 0 
          && !curbrd.w_attack(0x75) && !curbrd.w_attack(0x76))
        ml.addmove(116,0x76, -122); 

      // black queen-side castle
      if((curbrd.castle & 0x60) == 0 && curbrd.board[0x70] == 76 
          && curbrd.board[0x71] == 0 && curbrd.board[0x72] == 0 
          && curbrd.board[0x73] == 0 && !curbrd.w_attack(0x72) && !curbrd.w_attack(0x73)) 
      
        ml.addmove(116,0x72, -122); 
    } 

    // check en passant
    if (curbrd.ply_no > 0) {
      // Mirror of white en passant: a white pawn (17) that just moved up two ranks is taken from
      // beside, landing on curidx - 0x10.
      curidx = curbrd.moves[curbrd.ply_no - 1].to & 0x77; 
      if (curbrd.board[curidx] == 17
          && curidx - curbrd.moves[curbrd.ply_no - 1].from ==0x20) {
        if ((curidx + 1 & 0x88) == 0 && curbrd.board[curidx + 1] == 9) 
          ml.addcapture(curidx + 1, curidx - 0x10, 9, (byte) 17);
        if ((curidx - 1 & 0x88) == 0 && curbrd.board[curidx - 1] == 9) 
          ml.addcapture(curidx - 1, curidx - 0x10, 9, (byte) 17);
      } 
    }

    for (brdidx = 0; brdidx < 0x80; brdidx++) {
      // if not a boardside square goto next
      if ((brdidx & 0x88) != 0) {
        brdidx += 0x07;
        continue;
      } 

      // if not a black piece continue to next square
      if ((curbrd.board[brdidx] & 8) == 0)
        continue;

      if (curbrd.board[brdidx] == 9) {

        // pawn move to empty square one step forward
        curidx = brdidx - 0x10; 
        if (curbrd.board[curidx] == 0){
          // check if the square is in 1th row for promotion
          if((curidx & 0x70) == 0) {
            ml.addmove(brdidx, curidx, 33);
            ml.addmove(brdidx, curidx, 49);
            ml.addmove(brdidx, curidx, 65);
            ml.addmove(brdidx, curidx, 81);
            promote_flag = true;
          }
          // common move 
          else {
            ml.addmove(brdidx, curidx, 1);
            // pawn move from 7th row 2 steps forward 
            if ((curidx & 0x70) == 0x50) {
              curidx = curidx - 0x10;
              if (curbrd.board[curidx] == 0)
                ml.addmove(brdidx, curidx, 1);
            } 
          }
        } // if empty square

        // capture left
        curidx = brdidx - 0x0f; 
        // Black pawns capture downward, so the target must hold a white piece (0x10).
        if ((curidx & 0x88) == 0 && (curbrd.board[curidx] & 0x10) != 0) {
          byte captured_piece = curbrd.board[curidx];
          if ((curidx & 0x70) == 0) {
            //promotion
            ml.addcapture(brdidx, curidx, 33, captured_piece);
            ml.addcapture(brdidx, curidx, 49, captured_piece);
            ml.addcapture(brdidx, curidx, 65, captured_piece);
            ml.addcapture(brdidx, curidx, 81, captured_piece);
            promote_flag = true;
          } else {
            ml.addcapture(brdidx, curidx, 1,captured_piece);
          }  
        } // capture left  

        // capture right
        curidx = brdidx - 0x11; 
        if ( (curidx & 0x88) == 0 && (curbrd.board[curidx] & 0x10) != 0){
          byte captured_piece = curbrd.board[curidx];
          if ((curidx & 0x70) == 0) {
            //promotion
            ml.addcapture(brdidx, curidx, 33, captured_piece);
            ml.addcapture(brdidx, curidx, 49, captured_piece);
            ml.addcapture(brdidx, curidx, 65, captured_piece);
            ml.addcapture(brdidx, curidx, 81, captured_piece);
            promote_flag = true;
          } else ml.addcapture(brdidx, curidx, 1,captured_piece);
        } // capture right
      }

      else { // NOT pawn
  
        int[] dirs = dir_idx[curbrd.board[brdidx]&0x07];
        int i = 0;
        // non-sliding pieces take a single step per direction
        if ((curbrd.board[brdidx] & 0x20) != 0) {
          while (dirs[i] != 0) {
            curidx = brdidx + dirs[i];  
            if ((curidx & 0x88) == 0 && (curbrd.board[curidx] & 8) == 0) {
              if (curbrd.board[curidx] != 0) 
                ml.addcapture(brdidx, curidx, curbrd.board[brdidx] & 0x07, curbrd.board[curidx]);
              else ml.addmove(brdidx, curidx, curbrd.board[brdidx] & 0x07);
            } 
            i++;
          } 
        } else {
          while (dirs[i] != 0) {
            curidx = brdidx + dirs[i];  
            // A black piece (bit 8) blocks the ray.
            while ((curidx & 0x88) == 0 && (curbrd.board[curidx] & 8) == 0) {
              if (curbrd.board[curidx] != 0) {
                ml.addcapture(brdidx, curidx, curbrd.board[brdidx] & 0x07, curbrd.board[curidx]);
                break;
              } 

              ml.addmove(brdidx, curidx, curbrd.board[brdidx] & 0x07);
              curidx += dirs[i];          
            } // while
            i++;
          } // while dirs
        } // if attacker else

      } // else - not a pawn

    } // for brdidx
    return ml;
  }

  /**
   * The list from Generate is passed through RemoveInvalidMoves on the same board before it is
   * returned.
   */
  MovesList GenerateValidMoves(ChsBoard brd) {
    MovesList ml = Generate(brd);
    ml.RemoveInvalidMoves(brd);
    return ml;
  }

  /**
   * Resets the cursor and promote_flag on every call. Color 0 means white to move; any other value
   * means black.
   */
  MovesList Generate(ChsBoard brd) {
    brdidx = 0x00; 
    // set brd as current_board as a pointer,no ownership
    curbrd = brd;
    promote_flag = false;
    if (brd.color == 0) return GenWhtMoves();
    else return GenBlkMoves();
  }

  // direction tables, each terminated by 0
  static int []dir_knight = { -18, -33, -31, -14, 18, 33, 31, 14, 0 };
  /**
   * Zeros pad every table to 9 entries, so the queen's 8 directions still fit before the
   * terminating 0.
   */
  static int []dir_bishop = { -17, -15, 17, 15, 0, 0, 0, 0, 0 };
  static int []dir_rook   = {-1, -16, 1, 16, 0, 0, 0, 0, 0 };
  static int []dir_queen  = {-17, -15, 17, 15, -1, -16, 1, 16, 0 };
  /**
   * Starts as 8 rows of 9 zeros. Rows 0, 1 and 7 stay zero, so their scans end at once. Type 6
   * shares the queen's directions and takes single steps only if its piece has 0x20 set.
   */
  static int [][]dir_idx = new int[8][9]; 
  static {
    dir_idx[0][0] =    0;     
    dir_idx[1][0] =    0;     
    dir_idx[2] = dir_knight;
    dir_idx[3] = dir_bishop;
    dir_idx[4] = dir_rook;
    dir_idx[5] = dir_queen;
    dir_idx[6] = dir_queen;
  }

} // MoveGen
