package app;

/**
 * Scores, ranks and a threshold per candidate; implementers define the meaning of each flag.
 */
public interface ScoreTable {
    float getScore(int index);

    void setScore(Candidate candidate, float score, boolean flag);

    float getScoreFor(Candidate candidate, boolean flag);

    void clear();

    float getRank(Candidate candidate);

    int size();

    float scoreOf(Threshold threshold, boolean flag);

    void setRank(Candidate candidate, float rank);

    boolean contains(Candidate candidate);

    Candidate itemAt(int index);

    void setThreshold(float threshold);

    void reset();
}
