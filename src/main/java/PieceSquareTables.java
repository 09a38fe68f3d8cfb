//---------------------------------------------------------------------
// Piece-square tables of each game phase, in centipawns, seen from
// White's side; ChsBoard mirrors them for Black.
//---------------------------------------------------------------------
public class PieceSquareTables {
    static void LoadTables(ChsBoard brd, int phase) {
        int tab[][] = new int[7][128];

        for (int fld = 0; fld < 0x78; fld++) {
            int rank = fld >> 4, file = fld & 7;
            // 0 on the edge, 3 in the centre
            int cfile = Math.min(file, 7 - file);
            int centre = cfile + Math.min(rank, 7 - rank);

            // pawns gain as they advance, more in the centre
            tab[1][fld] = rank * (2 + cfile);
            tab[2][fld] = 4 * centre - 12;
            tab[3][fld] = 2 * centre - 6;
            // rooks and queen stay neutral
            if (phase >= ChessGame.GPH_ENDGAME) {
                // the king goes to the centre in the endgames
                tab[6][fld] = 4 * centre - 12;
            } else {
                // and keeps to his castled corner before
                tab[6][fld] = -10 * rank - 5 * cfile;
            }
        }
        brd.m_pstab = tab;
    }
}
