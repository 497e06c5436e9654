package unnamed;

import android.support.annotation.NonNull;

/**
 * String match pattern.
 */
public abstract class PatternMatcher {

    /**
     * The pattern text.
     */
    protected String pattern;

    /**
     * Check whether the given {@code text} matches this pattern or not.
     *
     * @param text a string to check against
     * @return whether the given {@code text} matches this pattern or not
     */
    public abstract boolean matches(@NonNull CharSequence text, boolean isTitle);

    /**
     * Retrieve the pattern text.
     *
     * @return pattern text
     */
    @NonNull
    public String getPattern() {
        // Returned as stored. This class never assigns it, so subclasses must set it before
        // calling this.
        return pattern;
    }
}
