//---------------------------------------------------------------------
// ChsBoard: the game position that jchess, Board, MoveGen and
// ChessGame share.
//
//  board    : 0x88 board, field = rank*16 + file, rank 0 is White's
//             first. A piece is 0x10 white or 0x08 black, its type in
//             bits 0-2 (1 pawn ... 6 king), 0x20 on single-step
//             pieces, 0x80 on diagonal and 0x40 on straight sliders.
//  castle   : White 0x02 king moved, 0x01 h1 rook, 0x04 a1 rook;
//             Black 0x20, 0x10 (h8), 0x40 (a8).
//  m_brdval : material of each side, m_posval its positional sum.
//---------------------------------------------------------------------
public class ChsBoard {
    // White piece by type; the black one is 8 less (0x10 becomes 0x08).
    static final int PieceCode[] = { 0, 0x11, 0x32, 0x93, 0x54, 0xD5, 0x36 };
    // Material by type; the king counts nothing.
    static final int PieceVal[] = { 0, ChessGame.VAL_PAWN, 300, 300, 500, 900, 0 };
    static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq -";
    static final int MAX_PLY = 1024;

    byte board[] = new byte[128];
    int color;          // side to move: 0 White, 1 Black
    int ply_no;
    CEvar moves[] = new CEvar[MAX_PLY];
    int castle;
    int m_posk[] = new int[2];
    int m_brdval[] = new int[2];
    int m_posval[] = new int[2];
    // Piece-square tables by type and field, seen from White's side; set
    // by PieceSquareTables.LoadTables, null before.
    int m_pstab[][] = null;
    // castle before each move, for UnMove
    private int m_castlestk[] = new int[MAX_PLY];

    ChsBoard() {
        for (int i = 0; i < MAX_PLY; i++) {
            moves[i] = new CEvar();
        }
    }

    public void NewGame() {
        SetPosition(START_FEN);
    }

    // --------------------------------------------------------
    // Reads the placement, the side to move and the castling
    // field of a FEN; the other fields are not read. Returns
    // false and keeps the position when the FEN is malformed.
    // --------------------------------------------------------
    public boolean SetPosition(String fen) {
        byte newboard[] = new byte[128];
        int kings[] = new int[2];
        int rank = 7, file = 0, l = 0, side;

        for (; l < fen.length() && fen.charAt(l) != ' '; l++) {
            char ch = fen.charAt(l);
            int type = "pnbrqk".indexOf(Character.toLowerCase(ch)) + 1;
            int c = Character.isLowerCase(ch) ? 1 : 0;

            if (ch == '/') {
                rank--;
                file = 0;
            } else if (ch >= '1' && ch <= '8') {
                file += ch - '0';
            } else if (type == 0 || rank < 0 || file > 7) {
                return false;
            } else {
                newboard[rank * 16 + file++] = (byte) (PieceCode[type] - 8 * c);
                if (type == 6) {
                    kings[c]++;
                }
            }
        }
        if (kings[0] != 1 || kings[1] != 1) {
            return false;
        }
        for (; l < fen.length() && fen.charAt(l) == ' '; l++);
        side = (l < fen.length()) ? "wb".indexOf(fen.charAt(l++)) : -1;
        if (side < 0) {
            return false;
        }
        for (; l < fen.length() && fen.charAt(l) == ' '; l++);

        // Every right starts blocked; a named one is opened when its king
        // and rook stand on their home fields.
        int rights = 0x77;
        int kingfld[] = { 0x04, 0x04, 0x74, 0x74 };
        int rookfld[] = { 0x07, 0x00, 0x77, 0x70 };
        int bits[] = { 0x03, 0x06, 0x30, 0x60 };
        for (; l < fen.length() && fen.charAt(l) != ' '; l++) {
            int i = "KQkq".indexOf(fen.charAt(l));
            if (i >= 0 && newboard[kingfld[i]] == (byte) (PieceCode[6] - 8 * (i / 2))
                    && newboard[rookfld[i]] == (byte) (PieceCode[4] - 8 * (i / 2))) {
                rights &= ~bits[i];
            }
        }

        board = newboard;
        color = side;
        ply_no = 0;
        castle = rights;
        ReEvaluate();
        return true;
    }

    // --------------------------------------------------------
    // Recomputes king fields, material and positional sums
    // from the board.
    // --------------------------------------------------------
    public void ReEvaluate() {
        m_brdval[0] = m_brdval[1] = 0;
        m_posval[0] = m_posval[1] = 0;
        for (int fld = 0; fld < 0x78; fld++) {
            Count(board[fld], fld, 1);
            if ((board[fld] & 7) == 6) {
                m_posk[Side(board[fld])] = fld;
            }
        }
    }

    private static int Side(int piece) {
        return ((piece & 0x10) != 0) ? 0 : 1;
    }

    // adds (sign 1) or takes away (sign -1) a piece on fld from the sums
    private void Count(int piece, int fld, int sign) {
        if (piece == 0) {
            return;
        }
        int c = Side(piece);
        m_brdval[c] += sign * PieceVal[piece & 7];
        if (m_pstab != null) {
            // Black reads White's table mirrored by rank.
            m_posval[c] += sign * m_pstab[piece & 7][(c == 0) ? fld : fld ^ 0x70];
        }
    }

    private void SetField(int fld, int piece) {
        Count(board[fld], fld, -1);
        board[fld] = (byte) piece;
        Count(piece, fld, 1);
        if ((piece & 7) == 6) {
            m_posk[Side(piece)] = fld;
        }
    }

    // castle bits set when a piece leaves or enters fld
    private static int CastleBits(int fld) {
        switch (fld) {
            case 0x04: return 0x02;
            case 0x07: return 0x01;
            case 0x00: return 0x04;
            case 0x74: return 0x20;
            case 0x77: return 0x10;
            case 0x70: return 0x40;
        }
        return 0;
    }

    // --------------------------------------------------------
    // Plays a move as MoveGen builds it.
    // --------------------------------------------------------
    public void Move(CEvar mv) {
        int from = mv.from, to = mv.to & 0x77;
        int piece = board[from];

        m_castlestk[ply_no] = castle;
        moves[ply_no++].Set(mv);
        castle |= CastleBits(from) | CastleBits(to);

        // en passant: the passed pawn stands beside the from field
        if ((mv.flags & 0x08) != 0) {
            SetField((from & 0x70) | (to & 7), 0);
        }
        if (mv.IsPromote()) {
            piece = PieceCode[(mv.flags & 0x70) >> 4] - 8 * color;
        }
        SetField(from, 0);
        SetField(to, piece);
        if (mv.IsCastle()) {
            MoveCastleRook(from & 0x70, mv.IsShortCastle(), false);
        }
        color ^= 1;
    }

    // --------------------------------------------------------
    // Takes the last move back.
    // --------------------------------------------------------
    public void UnMove() {
        CEvar mv = moves[--ply_no];
        int from = mv.from, to = mv.to & 0x77;
        int piece = board[to];

        color ^= 1;
        castle = m_castlestk[ply_no];
        if (mv.IsPromote()) {
            piece = PieceCode[1] - 8 * color;
        }
        SetField(from, piece);
        if ((mv.flags & 0x08) != 0) {
            SetField(to, 0);
            SetField((from & 0x70) | (to & 7), mv.capture);
        } else {
            SetField(to, mv.capture);
        }
        if (mv.IsCastle()) {
            MoveCastleRook(from & 0x70, mv.IsShortCastle(), true);
        }
    }

    // the rook goes between its corner and the field the king crossed
    private void MoveCastleRook(int rank, boolean kingside, boolean back) {
        int corner = rank | (kingside ? 7 : 0);
        int crossed = rank | (kingside ? 5 : 3);
        int from = back ? crossed : corner, to = back ? corner : crossed;
        SetField(to, board[from]);
        SetField(from, 0);
    }

    public boolean w_attack(int field) {
        return Attacked(field, 0x10);
    }

    public boolean b_attack(int field) {
        return Attacked(field, 0x08);
    }

    public boolean incheck(int c) {
        return (c == 0) ? b_attack(m_posk[0]) : w_attack(m_posk[1]);
    }

    // --------------------------------------------------------
    // A piece of colour bit cbit attacks field: pawns, knights
    // and the king by one step, sliders along free lines.
    // --------------------------------------------------------
    private boolean Attacked(int field, int cbit) {
        // a white pawn attacks from the rank below, a black one from above
        int pawnrank = (cbit == 0x10) ? field - 16 : field + 16;
        if (IsPiece(pawnrank - 1, cbit | 1) || IsPiece(pawnrank + 1, cbit | 1)) {
            return true;
        }
        for (int i = 0; i < 8; i++) {
            int dir = MoveGen.dir_queen[i];
            int fld = field + dir;

            if (IsPiece(field + MoveGen.dir_knight[i], cbit | 0x22) || IsPiece(fld, cbit | 0x26)) {
                return true;
            }
            while ((fld & 0x88) == 0 && board[fld] == 0) {
                fld += dir;
            }
            // dir_queen holds the four diagonal directions first
            if ((fld & 0x88) == 0 && (board[fld] & cbit) != 0
                    && (board[fld] & ((i < 4) ? 0x80 : 0x40)) != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean IsPiece(int fld, int piece) {
        return (fld & 0x88) == 0 && (board[fld] & 0xFF) == piece;
    }

    public int PieceCount(int c, int type) {
        int n = 0;
        for (int fld = 0; fld < 0x78; fld++) {
            if (board[fld] == (byte) (PieceCode[type] - 8 * c)) {
                n++;
            }
        }
        return n;
    }

    // material of the side to move less the other's
    public int EvaluateMaterial() {
        return m_brdval[color] - m_brdval[color ^ 1];
    }

    // positional sum of the side to move less the other's
    public int EvaluatePosition() {
        return m_posval[color] - m_posval[color ^ 1];
    }
}
