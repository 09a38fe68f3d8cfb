//---------------------------------------------------------------------
// Receives the lines that ChessGame finds. vars ends at the first empty
// CEvar; fApplyOnBoard is set on the final report of a search.
//---------------------------------------------------------------------
public interface IChessGameCallback {
    void MainVar(CEvar vars[], int value, long elapsed_time, int main_depth, int nodes, boolean fApplyOnBoard);
}
