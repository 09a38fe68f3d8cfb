// ============================================================
// ChessGame - The main chess engine.
// Implements iterative-deepening alpha-beta search on a
// minimax game tree, including:
//   - NegaScout (Principal Variation Search) with re-search
//   - Null-move forward pruning
//   - Quiescence search with delta pruning
//   - Check extensions
//   - Killer moves for move ordering
// ============================================================
public class ChessGame implements Runnable {
    // Game Phases
    public static final int GPH_UNK = 0;
    public static final int GPH_OPENING = 1;
    public static final int GPH_MIDGAME = 2;
    public static final int GPH_ENDGAME = 3;
    public static final int GPH_PIECE_END = 4;
    public static final int GPH_PAWN_END = 5;
    public static final int GPH_MAT_QK_K = 6;
    public static final int GPH_MAT_RK_K = 7;
    public static final int GPH_MAT_BBK_K = 8;
    public static final int GPH_MAT_BNK_K = 9;
    public static final int GPH_MAT_QK_RK = 10;

    // Limits
    public static final int MAX_BESTVAR = 32;
    public static final int INFVAL = 10000;  // infinite/mate value
    public static final int VAL_PAWN = 100;
    public static final int MATVAL = 10000;

    // Engine States
    private volatile int m_state = 0;  // Engine State
    private int m_levelmode = 0;
    private int m_maxdepth = 99;
    private long m_maxtime = 10000;  // 10 sec.
    private int m_root_ply_no = 0;
    private int m_root_color = 0;
    private int m_root_move_score = 0;
    private int m_GamePhase = GPH_UNK;  // Current Game /Phase of Chess (Opening/Middle/Ending...)
    private int m_CurrentIterationDepth = 0;
    private int m_curdepth = 0;
    private int m_Qdepth = 0;
    private long m_starttime = 0;
    private long m_LastCompleteIterationTime;
    private MoveGen m_movgen = new MoveGen();
    private ChsBoard m_curbrd = null;
    private CEvar[][] m_bstvar = new CEvar[MAX_BESTVAR][MAX_BESTVAR];
    private CEvar[] m_mainvar = new CEvar[MAX_BESTVAR + 1];
    private int m_mainvarDepth;
    private int m_mainvarScore;
    private CEvar[][] m_killer = new CEvar[MAX_BESTVAR][2];
    private boolean m_InPV = false;
    private boolean m_SearchStable = false;
    private boolean in_bstvar = false;
    private int m_analize_cnt = 0;
    private int m_Qanalized = 0;
    private volatile Thread m_thread = null;
    private IChessGameCallback m_cb = null;

    // ----------------------------------------------------------
    // Helper to determine if we are in self-check
    // ----------------------------------------------------------
    /* package  */ boolean SelfCheck(CEvar mv) {
        int fld;

        // Called after the move is made, when the opponent is to move, so the offset is taken from
        // the mover's own king. The & 0xFF folds negative offsets into 0..255, e.g. from 0x13 with
        // the king on 0x14 gives 255.
        if (m_curbrd.color != 0) {
            fld = (mv.from - m_curbrd.m_posk[0]) & 0xFF;
        } else {
            fld = (mv.from - m_curbrd.m_posk[1]) & 0xFF;
        }

        // Condition avoiding selfcheck condition
        // optimizable
        if ((((mv.flags & 7) == 6)
                || ((mv.flags & 8) != 0)
                || ((PieceSeesFieldTbl[fld] & 0x10) != 0))
                && m_curbrd.incheck(m_curbrd.color ^ 1)) {
            return true;
        } else {
            return false;
        }
    }

    // --------------------------------------------------------
    // Tests whether the move gives check. A full test is only
    // done if the move is special, if the moved piece can see
    // the enemy king from its new field, or if it left a line
    // to the enemy king.
    // --------------------------------------------------------
    /* package  */ boolean FastInCheck(CEvar move) {
        int fld, fldnew;

        // Here offsets are taken from the king of the side now to move, the one that may be in
        // check.
        if (m_curbrd.color != 0) {
            fld = (move.from - m_curbrd.m_posk[1]) & 0xFF;
            fldnew = (move.to - m_curbrd.m_posk[1]) & 0xFF;
        } else {
            fld = (move.from - m_curbrd.m_posk[0]) & 0xFF;
            fldnew = (move.to - m_curbrd.m_posk[0]) & 0xFF;
        }

        byte PieceNewValue;
        // A non-zero upper nibble gives the type the piece becomes, so a promoted piece is tested
        // with its new type; e.g. flags 0x51 use PieceBits[5].
        if ((move.flags & 0x70) != 0) {
            PieceNewValue = PieceBits[move.flags >> 4];
        } else {
            PieceNewValue = PieceBits[move.flags & 7];
        }
        // Any flag bit outside 0x77 forces the full test, as does a new field the piece type sees
        // or a vacated field carrying bit 0x10.
        if (((move.flags & (~0x77)) != 0)
                || ((PieceSeesFieldTbl[fldnew] & PieceNewValue) != 0)
                || ((PieceSeesFieldTbl[fld] & 0x10) != 0)) {
            return m_curbrd.incheck(m_curbrd.color);
        }
        return false;
    }

    /* package  */ boolean IsAborted() {
        if (m_state == -1) {
            return true;
        }
        return false;
    }

    /* package  */ void save_variant(CEvar mv) {
        // Row d holds the best line from depth d: the move at [d][d], then the child's row from
        // d+1 up to and including its empty terminator, which ends the copy.
        m_bstvar[m_curdepth][m_curdepth].Set(mv);
        for (int j = m_curdepth + 1; j < MAX_BESTVAR; j++) {
            m_bstvar[m_curdepth][j].Set(m_bstvar[m_curdepth + 1][j]);
            if (m_bstvar[m_curdepth + 1][j].IsEmpty()) {
                break;
            }
        }
    }

    /* package  */ int EvaluateRootMove(CEvar move) {
        int retval = 0;

        if (m_GamePhase == GPH_OPENING) {
            // Any flag bit above 0x7f earns +10 and skips the other tests.
            if ((move.flags & (~0x7f)) != 0) {
                retval = retval + 10;
            } else
            // punish queen and king moves in the opening
            if (((move.flags & 7) == 5) || ((move.flags & 7) == 6)) {
                retval = -10;
            } else if (m_root_color == 0) {
                // Rank is field & 0x70 and file is field & 0x07. For side 0, a move from rank 0 to
                // rank 2 or higher, not on files 0 or 7, earns +10; side 1 mirrors this from rank
                // 7 to rank 5 or lower.
                if (((move.from & 0x70) == 0x00) && ((move.to & 0x70) >= 0x20)
                        && ((move.to & 0x07) != 0x0) && ((move.to & 0x07) != 0x7)) {
                    retval = retval + 10;
                }
            } else {
                if (((move.from & 0x70) == 0x70) && ((move.to & 0x70) <= 0x50)
                        && ((move.to & 0x07) != 0x0) && ((move.to & 0x07) != 0x7)) {
                    retval = retval + 10;
                }
            }

        }

        return retval;
    }

    public boolean IsBusy() {
        if (m_state > 0) {
            return true;
        }
        return false;
    }

    // --------------------------------------------------------
    //  evaluate: material plus positional evaluation of the
    //  board, adjusted by the score of the root move.
    // --------------------------------------------------------
    int evaluate(int depth, int alpha, int beta) {
        int val = m_curbrd.EvaluateMaterial() + m_curbrd.EvaluatePosition();

        // below the root, add the root move score from the
        // point of view of the side to move
        if (m_curbrd.ply_no > m_root_ply_no) {
            if (m_root_color == m_curbrd.color) {
                val = val + m_root_move_score;
            } else {
                val = val - m_root_move_score;
            }
        }
        return val;
    }

    // --------------------------------------------------------
    // Stores a killer move for the current depth, keeping the
    // previous one as second killer.
    // --------------------------------------------------------
    private void SaveKiller(CEvar refmv) {
        // The old first killer moves to the second slot, and the previous second killer is
        // dropped.
        m_killer[m_curdepth][1].Set(m_killer[m_curdepth][0]);
        m_killer[m_curdepth][0].Set(refmv);
    }

    private void MakeMainVar(int depth, int score) {
        int ix;

        m_mainvarDepth = depth;
        m_mainvarScore = score;

        // m_mainvar has MAX_BESTVAR+1 entries, so even when all 32 copied moves are non-empty, ix
        // ends at 32 and the terminator below still fits.
        for (ix = 0; ix < MAX_BESTVAR; ix++) {
            m_mainvar[ix].Set(m_bstvar[0][ix]);

            // break when the CEVar is an empty CEvar
            if (m_mainvar[ix].IsEmpty()) {
                break;
            }
        }
        // terminate with an empty CEvar
        m_mainvar[ix].SetEmpty();
    }

    public void NewGame() {
        m_GamePhase = GPH_UNK;
    }

    private void SortRootMoveList(MovesList moves) {
    }

    private boolean test_remise() {
        return false;
    }

    // --------------------------------------------------------
    // Evaluate (recursively):
    // Engine State flow:
    //   0 - idle
    //   1 - running
    //  -1 - aborting
    //  -2 - move now
    // --------------------------------------------------------
    private int analize(int depth, int alpha, int beta, boolean in_check) {
        MovesList ml;
        CEvarNode mlptr;
        int check;
        CEvar refmv = null;
        int val = 0;
        int score;
        boolean first = true;

        if (YieldAndCheckAbort()) {
            return alpha;
        }

        if (test_remise()) {
            return 0;
        }

        m_curbrd.EvaluateMaterial();

        // check extension
        if ((depth >= 0) && (in_check == true) && (m_curdepth >= 3)) {
            // The extension applies only from the fourth ply on and never inside quiescence, so
            // the first plies keep their nominal depth.
            depth++;
        }

        int limit_alpha = -INFVAL;

        val = evaluate(depth, alpha, beta);

        // Stopping at depth 30 keeps m_curdepth+1, used for the child's variant row after the
        // increment below, at most 31, inside the 32-row tables.
        if (m_curdepth >= (MAX_BESTVAR - 2)) {
            return val;
        }

        // Quiet-Stand-Pat
        if (depth <= 0) {
            // Outside check the static value is a floor the side to move can always take. In check
            // limit_alpha stays -INFVAL, so an evasion must be found.
            if (in_check == false) {
                limit_alpha = val;
            }
            if (limit_alpha >= beta) {
                return limit_alpha;
            }
        }

        // From here on every exit must decrement m_curdepth again, as the cutoff returns below and
        // the common exit do; a missed decrement shifts all later variant and killer rows by one.
        m_curdepth++;

        // ================================================================
        // Null-Move Heuristic
        // Null-move pruning: if giving opponent a free move (not
        // making any move) still returns a score >= beta,
        // we can prune this branch since the position is
        // already too good for us.
        // ================================================================
        if ((m_GamePhase < GPH_ENDGAME) && (in_check == false) && (val >= alpha - VAL_PAWN)) {
            if (depth > 1) {
                // search the null move with depth reduced by 3
                int newdepth = depth - 3;
                if (newdepth <= 0) {
                    newdepth = 0;
                }
                // recursively call analyse with rev_color and rev_alpha/rev_beta
                m_curbrd.color = m_curbrd.color ^ 1;
                score = -analize(newdepth, -beta, -alpha, false);
                m_curbrd.color = m_curbrd.color ^ 1;

                if (score >= beta) {
                    m_curdepth--;  // !
                    return score;  // high cutoff
                } else if (score > alpha) {
                    alpha = score;  // adjust lower window bound
                }
            }
        }

        ml = m_movgen.Generate(m_curbrd);

        // Once the search leaves the stored line at some ply, in_bstvar stays false for deeper
        // plies until the root sets it again for the next root move.
        if ((m_curdepth >= MAX_BESTVAR) || (m_bstvar[0][m_curdepth].IsEmpty())) {
            in_bstvar = false;
        }

        // *** Mark Moves to try on sortorder.
        if (in_bstvar == true) {
            refmv = m_bstvar[0][m_curdepth];
        }
        if (depth <= 0) {

            if (ml.CaptureCount() == 0) {  // no capture moves
                // After three quiescence levels with no capture to try, the node returns the
                // stand-pat value at once. Like the normal exit, it releases the list and undoes
                // the depth increment.
                if ((in_check == false) && (m_Qdepth >= 3)) {
                    ml.Release();
                    m_curdepth--;  // !
                    return limit_alpha;  // low cutoff
                }
            }

            // The common exit decrements m_Qdepth only when depth <= 0, matching this increment.
            m_Qdepth++;

            if (in_check) {
                ml.SetSortTable(2, refmv, m_killer[m_curdepth][0], m_killer[m_curdepth][1]);
            } else {
                if (m_Qdepth <= 3) {
                    ml.SetSortTable(3, refmv, m_killer[m_curdepth][0], m_killer[m_curdepth][1]);
                } else {
                    ml.SetSortTable(1, refmv, m_killer[m_curdepth][0], m_killer[m_curdepth][1]);
                }
            }
        } else {
            ml.SetSortTable(0, refmv, m_killer[m_curdepth][0], m_killer[m_curdepth][1]);
        }

        ml.check_flag = in_check;

        // Iterate through all moves of current depth.
        for (mlptr = ml.SelectMove(); mlptr != null; mlptr = ml.SelectMove()) {

            // Among the bad captures of a quiescence node the loop stops once the floor is within
            // 25 of the static value or the static value is below alpha. Otherwise beta is capped at
            // val - 25, e.g. val 300 caps beta at 275.
            if ((depth <= 0) && (ml.GetSortState() == MovesList.SORT_BADCAPTURES)) {
                // Delta pruning in the quiescence search
                if (limit_alpha > -INFVAL) {
                    if ((limit_alpha >= val - (VAL_PAWN / 4) || val < alpha)) {
                        break;
                    }
                    if (val - (VAL_PAWN / 4) < beta) {
                        beta = val - (VAL_PAWN / 4);
                    }
                }
            }
            m_curbrd.Move(mlptr);

            // The move is made before legality is tested. In check every move gets the full test;
            // otherwise SelfCheck tests only moves that could expose the king.
            if (in_check) {
                check = (m_curbrd.incheck(m_curbrd.color ^ 1)) ? 1 : 0;
            } else {
                check = (SelfCheck(mlptr)) ? 1 : 0;
            }

            if (check == 1) {
                m_curbrd.UnMove();
                continue;
            } else {
                // Among the quiet moves only those that give check are searched; the rest are
                // undone and skipped.
                if (ml.GetSortState() == MovesList.SORT_QUIET) {
                    check = (m_curbrd.incheck(m_curbrd.color)) ? 1 : 0;
                    if (check == 0) {
                        m_curbrd.UnMove();
                        continue;
                    }
                } else {
                    check = (FastInCheck(mlptr)) ? 1 : 0;
                }
            }

            // Count searched nodes.
            m_analize_cnt += 1;

            if ((depth < 0)) {
                m_Qanalized++;
            }

            // Clears the child's own slot so save_variant, which copies the child's row up to its
            // first empty entry, cannot append a line left by an earlier sibling.
            m_bstvar[m_curdepth + 1][m_curdepth + 1].SetEmpty();

            // ========================================================
            // PVS
            // First move gets full width search, all subsequent
            // moves use a null-window [alpha, alpha+1].
            // If a subsequent move "beats" alpha, we re-search
            // with the full window to confirm the value.
            // ========================================================
            if (first == true) {
                score = -analize(depth - 1, -beta, -alpha, (check == 1) ? true : false);
                first = false;
            } else {
                // Null window just above alpha. A result at least as good as the best so far and
                // below beta is searched again over [val2, beta], but only when depth > 1.
                int val2 = -analize(depth - 1, -alpha - 1, -alpha, (check == 1) ? true : false);

                if (val2 >= limit_alpha && val2 < beta && depth > 1) {
                    score = -analize(depth - 1, -beta, -val2, (check == 1) ? true : false);
                } else {
                    score = val2;
                }
            }

            m_curbrd.UnMove();

            // Search at the current Level of depth for the best score.
            if (score > limit_alpha) {
                limit_alpha = score;
                save_variant(mlptr);

                // A score of INFVAL also ends the loop, since nothing can beat it; the cutting
                // move becomes the first killer.
                if ((limit_alpha >= beta) || (limit_alpha == INFVAL)) {
                    SaveKiller(mlptr);
                    break;
                }
            }

            if (score > alpha) {
                alpha = score;
            }
        }  // Iterate through all moves of current depth.

        ml.Release();

        m_curdepth--;

        if (depth <= 0) {
            m_Qdepth--;
        }

        if (limit_alpha == -INFVAL) {
            if (in_check) {
                // Mated: the value rises with distance from the root, e.g. mate at depth 3 gives
                // -9997 and at depth 5 gives -9995, so the winning side prefers the quicker mate.
                limit_alpha = -INFVAL + m_curdepth;
            } else {
                // No legal move and no check is scored as a draw, but only when depth > 0.
                if (depth > 0) {
                    limit_alpha = 0;
                }
            }  // remise
        }  // remise (no more legal moves)

        return limit_alpha;
    }

    private void SetTimeLimits() {
    }

    /* package  */ boolean UnCheck(CEvar move) {
        byte fld, atkval;

        if (((move.flags & 7) == 6) || ((move.flags & 8) != 0)) {
            return true;  // King's move
        }

        if (m_curbrd.color != 0) {
            fld = (byte) ((move.to) - m_curbrd.m_posk[1]);
        } else {
            fld = (byte) ((move.to) - m_curbrd.m_posk[0]);
        }

        // Mask 0x12 is PieceBits[2] | PieceBits[5]. The byte offset is masked with 0xFF so
        // negative offsets index the upper half.
        atkval = (byte) (PieceSeesFieldTbl[fld & 0xFF] & 0x12);

        if (atkval != 0) {
            return true;  // target field lies on a line to the king
        }

        return false;
    }

    /* package  */ boolean SetLevel(int modeLevelDepth, int timeLimit, int depthLimit) {
        m_levelmode = modeLevelDepth;

        m_maxtime = timeLimit;

        m_maxdepth = depthLimit;

        return true;
    }

    private void ClearHistoryTable() {
    }

    private void OutputMainVar(CEvar[] var, int score, long time, int ply, boolean is_final) {
        if (m_cb != null) {
            m_cb.MainVar(var, score, time, ply, m_analize_cnt, is_final);
        }
    }

    /* package  */ boolean IsMustMoveNow() {
        if (m_state == -2) {
            return true;
        }
        return false;
    }

    // --------------------------------------------------------
    // ChessGame default Constructor
    // --------------------------------------------------------
    /* package  */ ChessGame() {
        // Every slot is filled once here; later code only calls Set and SetEmpty on them.
        for (int x = 0; x < MAX_BESTVAR; x++) {
            for (int y = 0; y < MAX_BESTVAR; y++) {
                m_bstvar[x][y] = new CEvar();
            }
        }

        for (int x = 0; x < (MAX_BESTVAR + 1); x++) {
            m_mainvar[x] = new CEvar();
        }

        for (int x = 0; x < MAX_BESTVAR; x++) {
            for (int y = 0; y < 2; y++) {
                m_killer[x][y] = new CEvar();
            }
        }
    }

    /* package  */ boolean time_left(int depth) {
        boolean success;

        // m_levelmode 0 limits by elapsed milliseconds against m_maxtime; any other mode limits by
        // iteration depth against m_maxdepth.
        if (m_levelmode == 0) {
            if (GetCurMoveTime() > m_maxtime) {
                success = false;
            } else {
                success = true;
            }
        } else {
            if (depth > m_maxdepth) {
                success = false;
            } else {
                success = true;
            }
        }
        return success;
    }  // time_left()

    // --------------------------------------------------------
    // Checks periodically for engine abort
    // --------------------------------------------------------
    int m_yield_cnt = 0;

    /**
     * The clock is read only every 501 calls. Running over m_maxtime becomes MoveNow, so run still
     * reports the main variant found so far.
     */
    private boolean YieldAndCheckAbort() {
        m_yield_cnt++;

        if (m_yield_cnt > 500) {
            m_yield_cnt = 0;

            if (GetCurMoveTime() > m_maxtime) {
                MoveNow();
            }
        }

        return IsStopping();
    }  // YieldAndCheckAbort

    /* package  */ long GetCurMoveTime() {
        return System.currentTimeMillis() - m_starttime;
    }

    // --------------------------------------------------------
    // Determines the current Phase of the Chess match
    // --------------------------------------------------------
    private void pre_analize() {
        int oldphase = m_GamePhase;
        int counter = 0;
        int counter_opening = 0;

        if (m_curbrd.board[1] == 50) {
            counter++;
        }
        if (m_curbrd.board[2] == -109) {
            counter++;
        }
        if (m_curbrd.board[5] == -109) {
            counter++;
        }
        if (m_curbrd.board[6] == 50) {
            counter++;
        }

        if (m_curbrd.board[0x71] == 42) {
            counter_opening++;
        }

        if (m_curbrd.board[0x72] == -117) {
            counter_opening++;
        }

        if (m_curbrd.board[0x75] == -117) {
            counter_opening++;
        }

        if (m_curbrd.board[0x76] == 42) {
            counter_opening++;
        }

        // The opening phase can only be kept, never re-entered once a later phase was set, and it
        // ends at ply 33 at the latest.
        if ((m_GamePhase <= GPH_OPENING)
                && (m_curbrd.ply_no < 33)
                && ((counter >= 1) || (counter_opening >= 1))
                && ((m_curbrd.PieceCount(0, 4) >= 2)
                && (m_curbrd.PieceCount(1, 4) >= 2))
                && ((m_curbrd.PieceCount(0, 2) + m_curbrd.PieceCount(0, 3) >= 3)
                && (m_curbrd.PieceCount(1, 2) + m_curbrd.PieceCount(1, 3) >= 3))) {
            m_GamePhase = GPH_OPENING;
        } else {
            m_GamePhase = GPH_MIDGAME;

            int wtotal = m_curbrd.m_brdval[0] - m_curbrd.PieceCount(0, 1) * VAL_PAWN;  // subtract all pawns material value

            int btotal = m_curbrd.m_brdval[1] - m_curbrd.PieceCount(1, 1) * VAL_PAWN;  // subtract all pawns material value

            // Non-pawn material of at most 1700 on each side, with at most 12 pawns in total,
            // makes an endgame phase.
            if ((wtotal <= 17 * VAL_PAWN) && (btotal <= 17 * VAL_PAWN)
                    && (m_curbrd.PieceCount(0, 1) + m_curbrd.PieceCount(1, 1) <= 12)) // at most 12 pawns left
            {

                int wpieces = m_curbrd.PieceCount(0, 2) + m_curbrd.PieceCount(0, 3) + m_curbrd.PieceCount(0, 4) + m_curbrd.PieceCount(0, 5);

                int bpieces = m_curbrd.PieceCount(1, 2) + m_curbrd.PieceCount(1, 3) + m_curbrd.PieceCount(1, 4) + m_curbrd.PieceCount(1, 5);

                if ((m_curbrd.PieceCount(0, 1) == 0) && (m_curbrd.PieceCount(1, 1) == 0)) // no pawns at all?
                {
                    m_GamePhase = GPH_PIECE_END;  // Piece End Game?
                } else
                if ((bpieces == 0) && (wpieces == 0)) {
                    m_GamePhase = GPH_PAWN_END;  // Pawns only?
                } else {
                    m_GamePhase = GPH_ENDGAME;
                }
            }
        }
        // Tables are reloaded and the board re-evaluated only on a phase change, so board values
        // match the new phase's tables.
        if (oldphase != m_GamePhase) {
            // --------------------------------------------------------
            // Load the tables of the new phase and re-evaluate the board
            // --------------------------------------------------------
            PieceSquareTables.LoadTables(m_curbrd, m_GamePhase);
            m_curbrd.ReEvaluate();
        }
        return;
    }  // pre_analize

    /* package  */ boolean IsStopping() {
        if (m_state < 0) {
            return true;
        }
        return false;
    }

    // --------------------------------------------------------
    // Starts the search thread; returns true if it was started
    // --------------------------------------------------------
    public boolean ComputeMove(ChsBoard brd, IChessGameCallback cb) {
        // Starts only when idle and no thread is recorded. run clears m_thread only after the
        // final callback, so calling this from inside that callback returns false.
        if ((m_state == 0) && (m_thread == null)) {
            m_cb = cb;
            m_curbrd = brd;

            m_thread = new Thread(this);

            m_thread.start();

            return true;
        }

        return false;
    }

    // --------------------------------------------------------
    // Asks a running search to stop and play its best move
    // found so far.
    // --------------------------------------------------------
    public synchronized void MoveNow() {
        // Has no effect when idle; run goes back to idle under the same lock, so a late call can't
        // leave -2 behind. The value -2 also makes IsStopping true, but run still reports the main
        // variant.
        if (m_state != 0) {
            m_state = -2;
        }
    }

    private void AnalyzePly1(int depth, int alpha, int beta, MovesList rootmoves) {
        CEvarNode mptr;
        CEvarNode next;
        int score, bestscore;
        int num;
        int window_steps;
        int improved = 0;

        num = rootmoves.Count();

        if (num == 0) {
            return;
        }

        mptr = rootmoves.GetHead();
        bestscore = -INFVAL;
        m_InPV = true;
        m_SearchStable = false;
        window_steps = 0;

        while (mptr != null) {
            next = mptr.Next();

            // The root move is made only on the first try. Re-searches after a window change reuse
            // the position already on the board.
            if (window_steps == 0) {
                in_bstvar = true;
                m_curbrd.Move(mptr);
                m_root_move_score = EvaluateRootMove(mptr);
            }

            // Same clearing as in analize, so the root variant takes only the line of this move.
            m_bstvar[m_curdepth + 1][m_curdepth + 1].SetEmpty();
            score = -analize(depth - 1, -beta, -alpha, (m_curbrd.incheck(m_curbrd.color)));

            mptr.score = score;

            // On stop the current root move is undone, and the main variant stays as last
            // reported.
            if (IsStopping() == true) {
                m_curbrd.UnMove();
                return;
            }

            if (score <= alpha) {

                if (beta - alpha != 1) {
                    // Fail low on a wide window: this move is searched again with alpha opened to
                    // -INFVAL.
                    alpha = -INFVAL;
                    window_steps++;
                    m_SearchStable = false;
                    continue;
                } else {
                    // With a null window a low score only shows the move is no better than the
                    // best.
                    m_InPV = false;
                }
            } else if (score >= beta) {
                m_SearchStable = false;
                // Fail high: the first two re-searches use [score-1, score+300], e.g. 40 gives
                // [39, 340]; later ones use the full window.
                switch (window_steps) {
                    case 0:
                    case 1:
                        alpha = score - 1;
                        beta = score + 300;
                        break;

                    case 2:
                        alpha = -INFVAL;
                        beta = INFVAL;
                        break;
                    case 3:
                        alpha = -INFVAL;
                        beta = INFVAL;
                        break;
                }
                window_steps++;
                m_InPV = true;
                continue;
            } else if (score > bestscore) {
                // A new best narrows the window to [score, score+1] for the remaining moves. It
                // also moves this move to the head, where run reads its score and the next
                // iteration starts. Only its line is kept as the root variant.
                save_variant(mptr);
                bestscore = score;
                alpha = score;
                beta = score + 1;
                m_InPV = false;
                m_SearchStable = true;
                improved = 1;

                rootmoves.RemoveNode(mptr);
                rootmoves.AddHead(mptr);
            } else // bestscore >= score
            {
                alpha = bestscore;
                beta = bestscore + 1;
                m_InPV = false;
                m_SearchStable = true;
            }

            m_curbrd.UnMove();
            mptr = next;
            window_steps = 0;

            if (improved != 0) {
                improved = 0;
                MakeMainVar(depth, score);
                OutputMainVar(m_bstvar[0], score, GetCurMoveTime(), depth, false);
            }
        }  // while(mptr!=NULL)
    }  // AnalyzePly1()

    public void run() {
        m_state = 1; // running

        m_curdepth = 0;

        m_Qdepth = 0;

        // Root position data used by the evaluation function
        m_root_ply_no = m_curbrd.ply_no;
        m_root_color = m_curbrd.color;
        m_root_move_score = 0;

        System.out.print("Board value=");
        System.out.println(m_curbrd.EvaluateMaterial());

        m_starttime = System.currentTimeMillis();
        m_analize_cnt = 0;
        m_Qanalized = 0;

        m_mainvar[0].SetEmpty();
        m_mainvarDepth = 0;
        m_mainvarScore = -INFVAL;

        MovesList rootmoves = m_movgen.GenerateValidMoves(m_curbrd);

        // With no legal root move, the empty variant is reported at once with score -INFVAL.
        if ((rootmoves == null) || (rootmoves.Count() == 0)) {
            synchronized (this) { m_state = 0; }
            OutputMainVar(m_mainvar, m_mainvarScore, GetCurMoveTime(), m_mainvarDepth, true);
        } else {
            SortRootMoveList(rootmoves);

            Integer alpha = new Integer(-INFVAL);
            Integer beta = new Integer(INFVAL);
            m_CurrentIterationDepth = SetStartDepth(alpha, beta);

            ClearKillerTable();
            ClearHistoryTable();

            SetTimeLimits();

            pre_analize();

            // On a book move the search is skipped, and depth 0 and score 0 are reported.
            if ((CheckBookMove(rootmoves)) == true) {
                CEvar mv = rootmoves.Moves(0);

                m_mainvar[0].Set(mv);
                m_mainvar[1].SetEmpty();
                m_mainvarScore = 0;
                m_mainvarDepth = 0;
            } else {
                while (time_left(m_CurrentIterationDepth)) {
                    AnalyzePly1(m_CurrentIterationDepth, alpha, beta, rootmoves);

                    if ((IsAborted()) || (IsMustMoveNow())) {
                        break;
                    }

                    m_LastCompleteIterationTime = GetCurMoveTime();

                    in_bstvar = true;
                    // The next iteration starts with an aspiration window around the best score,
                    // e.g. 40 gives [15, 90]; AnalyzePly1 widens it when the score falls outside.
                    alpha = new Integer(rootmoves.GetHead().score - (VAL_PAWN / 4));
                    beta = new Integer(rootmoves.GetHead().score + (VAL_PAWN / 2));

                    m_CurrentIterationDepth++;
                }
            }

            synchronized (this) { m_state = 0; }  // back to idle

            rootmoves.Release();

            OutputMainVar(m_mainvar, m_mainvarScore, GetCurMoveTime(), m_mainvarDepth, true);
        }
        m_cb = null;
        m_curbrd = null;
        m_thread = null;
    }  // run()

    public void Cancel() {
        Thread thread = m_thread;

        synchronized (this) {
            if (m_state != 0) {
                m_state = -1;
            }
        }
        // Waits for the search thread, if any, to end, its final report included; if interrupted
        // while waiting, it returns without waiting further.
        try {
            if (thread == null) {
                return;
            }
            thread.join();
        } catch (InterruptedException e) {
            return;
        }
    }

    private int SetStartDepth(Integer alpha, Integer beta) {
        alpha = new Integer(-INFVAL);
        beta = new Integer(INFVAL);
        return 1;
    }

    // --------------------------------------------------------
    // Initializes all killer table entries to empty CEvars
    // --------------------------------------------------------
    private void ClearKillerTable() {
        for (int x = 0; x < MAX_BESTVAR; x++) {
            for (int y = 0; y < 2; y++) {
                m_killer[x][y].SetEmpty();
            }
        }
    }  // ClearKillerTable()

    private boolean CheckBookMove(MovesList rmoves) {
        // Only after exactly one played move, and only if the reply is among the generated root
        // moves.
        if (m_curbrd.ply_no == 1) {
            int from, to;

            // answer a first e-pawn move with e7-e5
            if ((m_curbrd.moves[0].from) == 0x14) {
                from = 0x64;
                to = 0x44;
            } else // answer a first d-pawn move with d7-d5
            if ((m_curbrd.moves[0].from) == 0x13) {
                from = 0x63;
                to = 0x43;
            } else {
                return false;
            }

            if (rmoves.FindMove(from, to, -1) >= 1) {
                return true;
            }
        }

        return false;
    }

    // --------------------------------------------------------
    // For an offset (field - king field) & 0xFF: bits of the
    // piece types (see PieceBits) that can reach the king from
    // that field.
    // --------------------------------------------------------
    /* package  */ byte PieceSeesFieldTbl[] = new byte[256];
    // Piece type -> bit used in PieceSeesFieldTbl
    /* package  */ byte PieceBits[] = new byte[8];
    {
        PieceSeesFieldTbl[1] = 24;
        PieceSeesFieldTbl[2] = 24;
        PieceSeesFieldTbl[3] = 24;
        PieceSeesFieldTbl[4] = 24;
        PieceSeesFieldTbl[5] = 24;
        PieceSeesFieldTbl[6] = 24;
        PieceSeesFieldTbl[7] = 24;
        PieceSeesFieldTbl[14] = 2;
        PieceSeesFieldTbl[15] = 21;
        PieceSeesFieldTbl[16] = 24;
        PieceSeesFieldTbl[17] = 21;
        PieceSeesFieldTbl[18] = 2;
        PieceSeesFieldTbl[30] = 20;
        PieceSeesFieldTbl[31] = 2;
        PieceSeesFieldTbl[32] = 24;
        PieceSeesFieldTbl[33] = 2;
        PieceSeesFieldTbl[34] = 20;
        PieceSeesFieldTbl[45] = 20;
        PieceSeesFieldTbl[48] = 24;
        PieceSeesFieldTbl[51] = 20;
        PieceSeesFieldTbl[60] = 20;
        PieceSeesFieldTbl[64] = 24;
        PieceSeesFieldTbl[68] = 20;
        PieceSeesFieldTbl[75] = 20;
        PieceSeesFieldTbl[80] = 24;
        PieceSeesFieldTbl[85] = 20;
        PieceSeesFieldTbl[90] = 20;
        PieceSeesFieldTbl[96] = 24;
        PieceSeesFieldTbl[102] = 20;
        PieceSeesFieldTbl[105] = 20;
        PieceSeesFieldTbl[112] = 24;
        PieceSeesFieldTbl[119] = 20;
        PieceSeesFieldTbl[137] = 20;
        PieceSeesFieldTbl[144] = 24;
        PieceSeesFieldTbl[151] = 20;
        PieceSeesFieldTbl[154] = 20;
        PieceSeesFieldTbl[160] = 24;
        PieceSeesFieldTbl[166] = 20;
        PieceSeesFieldTbl[171] = 20;
        PieceSeesFieldTbl[176] = 24;
        PieceSeesFieldTbl[181] = 20;
        PieceSeesFieldTbl[188] = 20;
        PieceSeesFieldTbl[192] = 24;
        PieceSeesFieldTbl[196] = 20;
        PieceSeesFieldTbl[205] = 20;
        PieceSeesFieldTbl[208] = 24;
        PieceSeesFieldTbl[211] = 20;
        PieceSeesFieldTbl[222] = 20;
        PieceSeesFieldTbl[223] = 2;
        PieceSeesFieldTbl[224] = 24;
        PieceSeesFieldTbl[225] = 2;
        PieceSeesFieldTbl[226] = 20;
        PieceSeesFieldTbl[238] = 2;
        PieceSeesFieldTbl[239] = 21;
        PieceSeesFieldTbl[240] = 24;
        PieceSeesFieldTbl[241] = 21;
        PieceSeesFieldTbl[242] = 2;
        PieceSeesFieldTbl[249] = 24;
        PieceSeesFieldTbl[250] = 24;
        PieceSeesFieldTbl[251] = 24;
        PieceSeesFieldTbl[252] = 24;
        PieceSeesFieldTbl[253] = 24;
        PieceSeesFieldTbl[254] = 24;
        PieceSeesFieldTbl[255] = 24;

        // One bit per piece type 1 to 6; slots 0 and 7 stay 0. PieceBits[5] is 0x10, the bit
        // tested for lines through the vacated field.
        PieceBits[1] = 1 << 0;
        PieceBits[2] = 1 << 1;
        PieceBits[3] = 1 << 2;
        PieceBits[4] = 1 << 3;
        PieceBits[5] = 1 << 4;
        PieceBits[6] = 1 << 5;
    }
}
