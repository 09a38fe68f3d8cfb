//---------------------------------------------------------------------
// CEvar object. Holds one move and produces its notation.
//
//  from, to : fields, rank in the high nibble, file in the low nibble
//  to       : bit 0x80 marks a check, 0x88 both set a checkmate
//  flags    : bits 0-2   moving piece (1 pawn ... 6 king)
//             bit  3     en passant
//             bits 4-6   promotion piece
//             bit  7     castling

public class CEvar {			// C(hess) E(valuation) var
  /**
   * A nonzero capture marks a capturing move; this is the only test made on it.
   */
  byte from, to, capture, flags;

  /**
   * Index = piece number minus 1, used for both the moving piece and the promotion piece.
   */
  static final String pNotate="PCFTDR"; // piece letters: Pion, Cavalier, Fou, Tour, Dame, Roi

  boolean IsLongCastle() 
  {
    if (IsCastle() && (to & 7) == 2)
      return true;
    else return false; 
  }
  
  /**
   * from and to both 0 mark an empty move; flags and capture keep their values.
   */
  void SetEmpty() { from = to = 0; }
  
  boolean IsEmpty() 
  {
    if (from == 0 && to == 0) return true;
    else return false;
  }
  
  boolean IsPawnMove() 
  {
    if ((flags & 0x07) == 1) return true; 
    else return false; 
  }
  
  boolean IsGivingCheckMate() 
  { 
    // Files use only the low three bits, so bit 0x08 is free; together with 0x80 it marks mate,
    // which also counts as check.
    if ((to & 0x88) == 0x88) return true; 
    else return false; 
  }
  
  boolean IsGivingCheck() 
  { 
    if ((to & 0x80) != 0) return true; 
    else return false;
  }
  
  boolean IsCastle() 
  { 
    if ((flags & 0x80) != 0) return true; 
    else return false; 
  }
  
  boolean IsShortCastle() 
  {
    if (IsCastle() && (to & 7) == 6)
      return true;
    else return false; 
  }
  
  boolean IsPromote() 
  {
    if ((flags & 0x70) == 0) return false;
    else return true;
  }
  
  void Set(CEvar pMatch) 
  { 
    from = pMatch.from;
    to = pMatch.to;
    flags = pMatch.flags;
    capture = pMatch.capture; 
  }

  /**
   * Long notation without check marks. A pawn from 0x14 to 0x34 gives "e2-e4"; a knight (piece 2)
   * from 0x06 capturing on 0x25 gives "Cg1xf3".
   */
  public String NotateStr() {
    String pNote = new String(); // notation text

    if ((flags & 0x80) != 0) {
      pNote = "0-0";
      // A castle ending on file 2 (c) is the long one.
      if ((to & 7) == 2) pNote += "-0"; // long castle
    } else {
      if ((flags & 0x07) > 1) pNote += String.valueOf(pNotate.charAt((flags & 0x07) - 1));

      pNote += String.valueOf((char)('a' + (from & 7)));
      // The mask after the shift keeps the sign of the byte out of the rank digit.
      pNote += String.valueOf((char)('1' + (from >> 4 & 7)));
      if (capture != 0) pNote += "x"; 
      else pNote += "-";

      pNote += String.valueOf((char)('a' + (to & 7)));
      pNote += String.valueOf((char)('1' + (to >> 4 & 7)));

      if ((flags & 0x70) != 0) pNote += String.valueOf(pNotate.charAt(((flags & 0x70) >> 4) - 1));

      if ((flags & 0x08) != 0) pNote += "ep";				// Note en-passant
    }
    
    return pNote;
  }
};
