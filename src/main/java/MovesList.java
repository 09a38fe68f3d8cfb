//---------------------------------------------------------------------
// MovesList: the moves MoveGen generates, in a list of CEvarNodes.
//---------------------------------------------------------------------
public class MovesList {
    // Stages of SelectMove. ChessGame.analize keeps only the checks of
    // SORT_QUIET and prunes in SORT_BADCAPTURES.
    static final int SORT_REFMOVE = 1;
    static final int SORT_CAPTURES = 2;
    static final int SORT_KILLERS = 3;
    static final int SORT_REST = 4;
    static final int SORT_GOODCAPTURES = 5;
    static final int SORT_BADCAPTURES = 7;
    static final int SORT_QUIET = 14;

    CEvar m_lastmove = null;
    boolean check_flag = false;
    private CEvarNode m_head = null;
    private int m_sortstate = 0;

    MovesList() {}

    void addmove(int from, int to, int flags) {
        addcapture(from, to, flags, (byte) 0);
    }

    // a new move goes in at the head
    void addcapture(int from, int to, int flags, byte capture) {
        CEvarNode node = new CEvarNode();
        node.from = (byte) from;
        node.to = (byte) to;
        node.flags = (byte) flags;
        node.capture = capture;
        AddHead(node);
    }

    int Count() {
        int n = 0;
        for (CEvarNode p = m_head; p != null; p = p.m_next) {
            n++;
        }
        return n;
    }

    int CaptureCount() {
        int n = 0;
        for (CEvarNode p = m_head; p != null; p = p.m_next) {
            if (p.capture != 0) {
                n++;
            }
        }
        return n;
    }

    CEvarNode GetHead() {
        return m_head;
    }

    void AddHead(CEvarNode node) {
        node.m_next = m_head;
        m_head = node;
    }

    void RemoveNode(CEvarNode node) {
        if (m_head == node) {
            m_head = node.m_next;
            return;
        }
        for (CEvarNode p = m_head; p != null; p = p.m_next) {
            if (p.m_next == node) {
                p.m_next = node.m_next;
                return;
            }
        }
    }

    // the i-th move from the head
    CEvar Moves(int i) {
        CEvarNode p = m_head;
        for (; i > 0; i--) {
            p = p.m_next;
        }
        return p;
    }

    void Release() {
        m_head = null;
    }

    // --------------------------------------------------------
    // Puts the moves from -> to in front, in their order, and
    // returns how many there are. A promote of -1 matches any
    // promotion piece.
    // --------------------------------------------------------
    int FindMove(int from, int to, int promote) {
        int n = 0;
        CEvarNode last = null;

        for (CEvarNode p = m_head, next; p != null; p = next) {
            next = p.m_next;
            if (p.from == from && p.to == to && (promote == -1 || (p.flags >> 4 & 7) == promote)) {
                RemoveNode(p);
                if (last == null) {
                    AddHead(p);
                } else {
                    p.m_next = last.m_next;
                    last.m_next = p;
                }
                last = p;
                n++;
            }
        }
        return n;
    }

    // --------------------------------------------------------
    // Drops each move after which the mover's king is attacked.
    // --------------------------------------------------------
    void RemoveInvalidMoves(ChsBoard brd) {
        for (CEvarNode p = m_head, next; p != null; p = next) {
            next = p.m_next;
            brd.Move(p);
            if (brd.incheck(brd.color ^ 1)) {
                RemoveNode(p);
            }
            brd.UnMove();
        }
    }

    private static boolean Same(CEvarNode p, CEvar mv) {
        return mv != null && p.from == mv.from && p.to == mv.to && p.flags == mv.flags;
    }

    private static void Sort(CEvarNode p, int rank, int state, int victim) {
        p.m_sortkey = rank * 10000 + victim;
        p.m_sortstate = state;
    }

    // --------------------------------------------------------
    // Orders the moves for SelectMove. Mode 0 (full width) and
    // 2 (quiescence in check): refmv, captures by victim,
    // killers, the rest. Mode 1: captures that take at least
    // the capturing piece's worth, then the other captures.
    // Mode 3: those captures, the quiet moves, the others.
    // --------------------------------------------------------
    void SetSortTable(int mode, CEvar refmv, CEvar killer1, CEvar killer2) {
        for (CEvarNode p = m_head; p != null; p = p.m_next) {
            int victim = ChsBoard.PieceVal[p.capture & 7];

            if (mode == 0 || mode == 2) {
                if (Same(p, refmv)) {
                    Sort(p, 4, SORT_REFMOVE, 0);
                } else if (p.capture != 0) {
                    Sort(p, 3, SORT_CAPTURES, victim);
                } else if (Same(p, killer1) || Same(p, killer2)) {
                    Sort(p, 2, SORT_KILLERS, 0);
                } else {
                    Sort(p, 1, SORT_REST, 0);
                }
            } else if (p.capture != 0 && victim >= ChsBoard.PieceVal[p.flags & 7]) {
                Sort(p, 3, SORT_GOODCAPTURES, victim);
            } else if (p.capture != 0) {
                Sort(p, 1, SORT_BADCAPTURES, victim);
            } else if (mode == 3) {
                Sort(p, 2, SORT_QUIET, 0);
            } else {
                p.m_sortkey = -1;
            }
        }
    }

    // the next move in order, null when none is left
    CEvarNode SelectMove() {
        CEvarNode best = null;
        for (CEvarNode p = m_head; p != null; p = p.m_next) {
            if (p.m_sortkey >= 0 && (best == null || p.m_sortkey > best.m_sortkey)) {
                best = p;
            }
        }
        if (best != null) {
            best.m_sortkey = -1;
            m_sortstate = best.m_sortstate;
        }
        return best;
    }

    int GetSortState() {
        return m_sortstate;
    }
}
