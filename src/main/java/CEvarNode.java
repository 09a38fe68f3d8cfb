//---------------------------------------------------------------------
// A CEvar in a MovesList.
//---------------------------------------------------------------------
public class CEvarNode extends CEvar {
    CEvarNode m_next = null;
    // search score of a root move
    int score;
    // order of the running selection, -1 when it is not to be selected
    int m_sortkey;
    // the stage the move is selected in
    int m_sortstate;

    CEvarNode Next() {
        return m_next;
    }
}
