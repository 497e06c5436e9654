/*
 * Checks that ViewTransformAnimation.of attaches one animation to a view and returns that same
 * object on later calls. It also checks that pivot, scale, translation and alpha set on it end up
 * in the Transformation. Once the view's animation is replaced by another type, of creates a new
 * one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewTransformAnimationTest {
    @Test
    public void appliesItsValuesAsTheViewTransformation() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 100, 40);
        ViewTransformAnimation animation = ViewTransformAnimation.of(view);
        assertSame(animation, view.getAnimation());
        assertSame(animation, ViewTransformAnimation.of(view));

        animation.setPivotX(50);
        animation.setScaleX(2);
        animation.setTranslationY(10);
        animation.setAlpha(0.5F);
        Transformation t = new Transformation();
        animation.applyTransformation(0, t);
        float[] points = {50, 0, 0, 20};
        t.getMatrix().mapPoints(points);
        // Scaling x by 2 around pivot 50 keeps 50 at 50 and moves 0 to -50; translating y by 10
        // moves 0 to 10 and 20 to 30.
        assertArrayEquals(new float[]{50, 10, -50, 30}, points, 0.001F);
        assertEquals(0.5F, t.getAlpha(), 0.001F);

        view.setAnimation(new AlphaAnimation(0, 1));
        assertNotSame(animation, ViewTransformAnimation.of(view));
    }
}
