package unnamed;

import android.graphics.Color;

public class ColorUtil {
    /**
     * Estimates the perceived brightness of a color from weighted RGB components.
     *
     * @param color should be in RGB
     * @return true if the color is in the "light" range
     */
    public static boolean isLight(int color) {
        // Weighted RGB distance from black; it ranges from 0 for black to 255 for white.
        double brightness = Math.sqrt(
                Color.red(color) * Color.red(color) * .241
                        + Color.green(color) * Color.green(color) * .691
                        + Color.blue(color) * Color.blue(color) * .068);

        // Pure green gives about 212 and counts as light; pure blue gives about 66 and counts as
        // dark.
        return brightness > 130;
    }
}
