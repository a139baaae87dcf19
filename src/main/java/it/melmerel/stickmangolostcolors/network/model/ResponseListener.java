package it.melmerel.stickmangolostcolors.network.model;

/**
 * The rating rows of one level, as get_level_statistic_opt.php returns them: each row holds a
 * number of votes and the sum of those votes.
 */
public class ResponseListener {
    private int votes;
    private int voteSum;

    public void addStatistic(int votes, int voteSum) {
        this.votes += votes;
        this.voteSum += voteSum;
    }

    /**
     * The average vote, or 0 when nobody voted.
     */
    public float getAverage() {
        return votes == 0 ? 0 : (float) voteSum / votes;
    }
}
