/*
 * Checks the chess rules by loading FEN positions into a ChsBoard, generating legal moves with one
 * shared MoveGen, and playing or taking them back. perft counts leaf positions by recursive Move
 * and UnMove. state turns the board array and its counters into a string, so an equal string shows
 * that a take-back or a rejected FEN left everything as it was. Squares are numbered rank times 16
 * plus file, so 0x04 is e1 and 0x76 is g8.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

// The rules as MoveGen, MovesList and ChsBoard join them.
public class RulesTest {
    static final MoveGen gen = new MoveGen();

    static ChsBoard board(String fen) {
        ChsBoard b = new ChsBoard();
        assertTrue(fen, b.SetPosition(fen));
        return b;
    }

    static String state(ChsBoard b) {
        return Arrays.toString(b.board) + b.color + " " + b.ply_no + " " + b.castle + " " + Arrays.toString(b.m_posk)
                + Arrays.toString(b.m_brdval);
    }

    /**
     * At depth 1 the moves are only counted, not played. Each deeper move is undone right after
     * its subtree, so the board ends where it began. Depth must be at least 1.
     */
    static long perft(ChsBoard b, int depth) {
        MovesList ml = gen.GenerateValidMoves(b);
        if (depth == 1) {
            return ml.Count();
        }
        long n = 0;
        for (CEvarNode p = ml.GetHead(); p != null; p = p.Next()) {
            b.Move(p);
            n += perft(b, depth - 1);
            b.UnMove();
        }
        return n;
    }

    // plays from-to (the first match, as jchess.DoMove does); false when it is not legal
    static boolean play(ChsBoard b, int from, int to) {
        MovesList ml = gen.GenerateValidMoves(b);
        // A result below 1 means no legal move goes from-to. A match is placed at index 0, which
        // is the move Moves(0) then plays.
        if (ml.FindMove(from, to, -1) < 1) {
            return false;
        }
        b.Move(ml.Moves(0));
        return true;
    }

    @Test
    public void countsOfKnownPositionsAndExactTakeBack() {
        // castling, en passant with pins, promotions, checks
        String fens[] = { ChsBoard.START_FEN, "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq -",
                "8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - -", "r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq - 0 1" };
        // One row per FEN, giving the expected totals for depths 1, 2 and 3.
        long counts[][] = { { 20, 400, 8902 }, { 48, 2039, 97862 }, { 14, 191, 2812 }, { 6, 264, 9467 } };
        for (int i = 0; i < fens.length; i++) {
            ChsBoard b = board(fens[i]);
            // Loading the tables and evaluating first puts the score into the snapshot, so the
            // incremental evaluation is also checked after every take-back.
            PieceSquareTables.LoadTables(b, ChessGame.GPH_MIDGAME);
            b.ReEvaluate();
            String before = state(b) + b.EvaluatePosition();
            for (int d = 1; d <= 3; d++) {
                assertEquals(fens[i] + " depth " + d, counts[i][d - 1], perft(b, d));
            }
            assertEquals(before, state(b) + b.EvaluatePosition());
        }
    }

    @Test
    public void castling() {
        ChsBoard b = board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq -");
        // Queenside castling moves the king from e1 to c1, moves the rook from a1 to d1, and
        // empties a1.
        assertTrue(play(b, 0x04, 0x02));
        assertEquals(0x54, b.board[0x03]);
        assertEquals(0, b.board[0x00]);
        // Black castles kingside: the rook lands on f8 and m_posk[1] follows the king to g8.
        assertTrue(play(b, 0x74, 0x76));
        assertEquals(0x4C, b.board[0x75]);
        assertEquals(0x76, b.m_posk[1]);

        // not after the king went and came back, nor after the rook did
        b = board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq -");
        // The king steps out and back, and so does the h8 rook. The position repeats, but those
        // castling rights are gone.
        assertTrue(play(b, 0x04, 0x14) && play(b, 0x77, 0x76) && play(b, 0x14, 0x04) && play(b, 0x76, 0x77));
        assertFalse(play(b, 0x04, 0x06));
        assertFalse(play(b, 0x04, 0x02));
        // White spends a tempo so that black is to move. Only black's queenside right is left.
        assertTrue(play(b, 0x00, 0x01));
        assertFalse(play(b, 0x74, 0x76));
        assertTrue(play(b, 0x74, 0x72));

        // not through an attacked field, not out of check, nor without the right
        assertFalse(play(board("r3k2r/8/8/8/8/8/5r2/R3K2R w KQkq -"), 0x04, 0x06));
        assertTrue(play(board("r3k2r/8/8/8/8/8/5r2/R3K2R w KQkq -"), 0x04, 0x02));
        // The e2 rook gives check.
        assertFalse(play(board("r3k2r/8/8/8/8/8/4r3/R3K2R w KQkq -"), 0x04, 0x02));
        assertFalse(play(board("r3k2r/8/8/8/8/8/8/R3K2R w Kkq -"), 0x04, 0x02));
    }

    @Test
    public void enPassantPromotionAndPins() {
        ChsBoard b = board("4k3/8/8/8/1p6/8/P1P5/4K3 w - -");
        assertTrue(play(b, 0x10, 0x30));
        String before = state(b);
        // b4 takes on a3 en passant, which removes the pawn from a4, a square other than the
        // target.
        assertTrue(play(b, 0x31, 0x20));
        assertEquals(0, b.board[0x30]);
        assertEquals(9, b.board[0x20]);
        assertEquals(100, b.m_brdval[0]);
        b.UnMove();
        assertEquals(before, state(b));
        // only right after the double step
        assertTrue(play(b, 0x74, 0x64) && play(b, 0x12, 0x32));
        assertTrue(play(b, 0x64, 0x74) && play(b, 0x04, 0x14));
        assertFalse(play(b, 0x31, 0x22));

        // a drop on the last rank finds the queen first; the list keeps every move
        b = board("1n2k3/P7/8/8/8/8/8/4K3 w - -");
        MovesList ml = gen.GenerateValidMoves(b);
        int count = ml.Count();
        // The capture on b8 comes in four promotion choices. c8 cannot be reached.
        assertEquals(4, ml.FindMove(0x60, 0x71, -1));
        assertEquals(0x51, ml.Moves(0).flags);
        assertEquals(0, ml.FindMove(0x60, 0x72, -1));
        assertEquals(count, ml.Count());
        b.Move(ml.Moves(0));
        assertEquals((byte) 0xD5, b.board[0x71]);
        assertEquals(900, b.m_brdval[0]);
        b.UnMove();
        assertEquals(0x11, b.board[0x60]);
        assertEquals((byte) 0x2A, b.board[0x71]);

        // a pinned knight has no move
        b = board("4r1k1/8/8/8/8/8/4N3/4K3 w - -");
        ml = gen.GenerateValidMoves(b);
        for (CEvarNode p = ml.GetHead(); p != null; p = p.Next()) {
            assertNotEquals(0x14, p.from);
        }
    }

    @Test
    public void fenAcceptedAndRejected() {
        ChsBoard b = board("r3k2r/8/8/8/8/8/8/R3K1R1 b Qk -");
        assertEquals(1, b.color);
        // K is blocked with the rook off h1, q because it is not named
        assertEquals(0x01 | 0x40, b.castle);
        String before = state(b);
        // Each FEN here fails for its own reason: it is empty, has an unknown piece letter, lacks
        // the black king, lacks the side to move, or has an invalid side. Each must leave the
        // board untouched.
        String bad[] = { "", "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNX w", "rnbq1bnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w",
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR x KQkq -" };
        for (String fen : bad) {
            assertFalse(fen, b.SetPosition(fen));
            assertEquals(before, state(b));
        }
    }
}
