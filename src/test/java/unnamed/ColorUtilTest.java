/*
 * Checks ColorUtil.isLight on pure colors and on the grey boundary, where rgb(130,130,130) counts
 * as dark and rgb(131,131,131) as light.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilTest {
    @Test
    public void tellsLightFromDark() {
        assertTrue(ColorUtil.isLight(Color.WHITE));
        assertTrue(ColorUtil.isLight(Color.GREEN));
        assertFalse(ColorUtil.isLight(Color.BLACK));
        assertFalse(ColorUtil.isLight(Color.BLUE));
        assertTrue(ColorUtil.isLight(Color.rgb(131, 131, 131)));
        assertFalse(ColorUtil.isLight(Color.rgb(130, 130, 130)));
    }
}
