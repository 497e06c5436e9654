package unnamed;

/**
 * Text scorer.
 */
public abstract class TextScorer {

    /**
     * Computes a score for the given {@code test}.
     *
     * @param test a text string
     * @return score
     */
    public abstract int score(CharSequence test);
}
