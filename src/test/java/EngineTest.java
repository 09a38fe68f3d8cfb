/*
 * Drives ChessGame.ComputeMove on ChsBoard positions with a callback that stores each reported
 * line as notation text; search retries until a search is taken and then waits for the final
 * report. The tests cover replies reported at depth 0, a fixed-depth search, a mate and a capture,
 * a side with no legal move, and the piece-square tables of each phase.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

// ChessGame searching on a ChsBoard and reporting to an IChessGameCallback.
public class EngineTest {
    static class Lines implements IChessGameCallback {
        List<String> lines = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        int score, depth;

        public void MainVar(CEvar vars[], int value, long elapsed_time, int main_depth, int nodes, boolean fApplyOnBoard) {
            String s = "";
            // Each move's notation is followed by one space, so a line of two moves ends in a
            // space and a report with no moves gives the empty string.
            for (int i = 0; !vars[i].IsEmpty(); i++) {
                s += vars[i].NotateStr() + " ";
            }
            lines.add(s);
            score = value;
            depth = main_depth;
            if (fApplyOnBoard) {
                // Earlier reports only add lines; the latch opens on the final one, which search
                // waits for.
                done.countDown();
            }
        }

        String last() {
            return lines.get(lines.size() - 1);
        }
    }

    static Lines search(ChessGame game, ChsBoard b) throws Exception {
        Lines l = new Lines();
        // the engine takes a new search once the last one's thread has ended
        for (int i = 0; !game.ComputeMove(b, l); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
        }
        assertTrue(l.done.await(60, TimeUnit.SECONDS));
        return l;
    }

    static ChsBoard start(int from, int to) {
        ChsBoard b = new ChsBoard();
        b.NewGame();
        assertTrue(RulesTest.play(b, from, to));
        return b;
    }

    @Test
    public void bookThenIterativeDeepening() throws Exception {
        ChessGame game = new ChessGame();
        Lines l = search(game, start(0x14, 0x34));
        assertEquals("e7-e5 ", l.last());
        assertEquals(0, l.depth);
        assertEquals("d7-d5 ", search(game, start(0x13, 0x33)).last());

        game.SetLevel(1, 10000, 3);
        l = search(game, start(0x10, 0x20));
        assertEquals(3, l.depth);
        assertTrue(l.lines.size() >= 2);
        assertEquals(l.lines.get(l.lines.size() - 2), l.last());
        // Splitting "a b c " on spaces drops the trailing empty string and gives 3 parts, so the
        // last line holds three moves.
        assertEquals(3, l.last().split(" ").length);
    }

    @Test
    public void findsMateAndCapture() throws Exception {
        ChessGame game = new ChessGame();
        game.SetLevel(1, 10000, 3);
        ChsBoard b = RulesTest.board("6k1/5ppp/8/8/8/8/8/R5K1 w - -");
        Lines l = search(game, b);
        assertTrue(l.last(), l.last().startsWith("Ta1-a8 "));
        assertTrue(l.score > ChessGame.INFVAL - ChessGame.MAX_BESTVAR);
        // Comparing with a freshly set board shows the search left the position as it found it.
        assertEquals(RulesTest.state(RulesTest.board("6k1/5ppp/8/8/8/8/8/R5K1 w - -")), RulesTest.state(b));

        l = search(game, RulesTest.board("4k3/8/2n5/3q4/8/8/3R4/3RK3 w - -"));
        assertTrue(l.last(), l.last().startsWith("Td2xd5 "));
    }

    @Test
    public void noLegalMoveThenNewGame() throws Exception {
        ChessGame game = new ChessGame();
        ChsBoard b = RulesTest.board("k7/2Q5/1K6/8/8/8/8/8 b - -");
        Lines l = search(game, b);
        assertEquals("", l.last());
        assertEquals(-ChessGame.INFVAL, l.score);

        game.NewGame();
        b.NewGame();
        assertTrue(RulesTest.play(b, 0x14, 0x34));
        assertEquals("e7-e5 ", search(game, b).last());
    }

    @Test
    public void positionFollowsTablesOfThePhase() throws Exception {
        ChessGame game = new ChessGame();
        game.SetLevel(1, 10000, 1);
        ChsBoard b = RulesTest.board("4k3/8/8/8/8/8/8/N3K3 w - -");
        search(game, b);
        int corner = b.EvaluatePosition();
        // SetPosition keeps m_pstab, so the second board is valued with the tables the search
        // loaded; the knight term 4 * centre - 12 is -12 on a1 and 4 * 6 - 12 = 12 on d4.
        b.SetPosition("4k3/8/8/8/3N4/8/8/4K3 w - -");
        assertTrue(b.EvaluatePosition() > corner);

        b.SetPosition("4k3/8/8/8/8/8/8/6K1 w - -");
        PieceSquareTables.LoadTables(b, ChessGame.GPH_OPENING);
        b.ReEvaluate();
        int opening = b.EvaluatePosition();
        PieceSquareTables.LoadTables(b, ChessGame.GPH_ENDGAME);
        b.ReEvaluate();
        // With the endgame tables the white king on g1 gets 4 * 1 - 12 = -8 and the black king on
        // e8, read mirrored as e1, gets 0, so White to move scores -8; the corner tables give -5 -
        // (-15) = 10.
        assertNotEquals(opening, b.EvaluatePosition());
    }
}
