package app.pager;

/**
 * One row of the ranking list.
 */
public final class RankingEntry {

    // One-based; -1 marks the gap before the player's own row
    public int rank;
    public String alias;
    public String code;
    public int score;
    public int time;
    public boolean isMine;
}
