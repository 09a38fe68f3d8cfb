//---------------------------------------------------------------------
// Receives the moves the user makes on the Board. Fields are 0x88
// fields: rank*16 + file, rank 0 is White's first.
//---------------------------------------------------------------------
public interface IMoveHandler {
    // Returns false when the move is refused; the Board then puts the
    // piece back.
    boolean DoMove(int from, int to);
}
