package unnamed;

/**
 * Text scorer.
 */
public abstract class TextScorer {

    /**
     * Computes a score for the given {@code text}.
     *
     * @param text a text string
     * @return score
     */
    public abstract int score(CharSequence text);
}
