/*
 * Applies alpha, pivot, rotation, scale and translation to a view through an Animation of zero
 * duration that fills after, so its transformation stays applied on every draw. of() gives each
 * view one instance, kept in a weak map and attached with setAnimation. Each geometry setter does
 * nothing when the value is unchanged. Otherwise it records the view's transformed bounds, stores
 * the new value and invalidates the union of the old and new bounds in the parent, so both areas
 * are redrawn. applyTransformation rebuilds the matrix from the current values whenever the view
 * is drawn.
 */
package unnamed;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * A zero-duration animation that keeps alpha, pivot, rotation, scale and translation
 * for a view and applies them as its transformation.
 * The view is held through a weak reference.
 */
public final class ViewTransformAnimation extends Animation {

    /**
     * Whether the platform is older than Honeycomb (API 11).
     */
    public static final boolean isPreHoneycomb = Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;
    /**
     * Keys are held weakly, so an entry goes away once its view is collected; the value holds the
     * view only through viewRef and so does not keep the key alive.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> CACHE = new WeakHashMap<>();
    private final Camera camera = new Camera();
    private float alpha = 1F;
    private float scaleX = 1F;
    private float scaleY = 1F;
    private float pivotX;
    private float pivotY;
    private boolean pivotSet;
    private float translationX;
    private float translationY;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private final RectF oldBounds = new RectF();
    private final RectF newBounds = new RectF();
    private final Matrix matrix = new Matrix();
    private final WeakReference<View> viewRef;

    /**
     * Creates the animation and attaches it to <code>view</code>.
     */
    private ViewTransformAnimation(View view) {
        // Zero duration with fill-after makes the animation end at once while its final
        // transformation keeps being applied.
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        viewRef = new WeakReference<>(view);
    }

    /**
     * Returns the animation attached to <code>view</code>, creating and attaching a new one
     * if there is none or the view's current animation is another one.
     *
     * @param view not null
     */
    public static ViewTransformAnimation of(View view) {
        ViewTransformAnimation wrapper = CACHE.get(view);
        // A new instance is made when the view's animation was replaced by another one, so the
        // returned object is always the one the view draws with.
        if (wrapper == null || wrapper != view.getAnimation()) {
            wrapper = new ViewTransformAnimation(view);
            CACHE.put(view, wrapper);
        }
        return wrapper;
    }

    /**
     * Applies rotation, scale and translation around the pivot to the matrix.
     */
    private void applyMatrix(Matrix matrix, View view) {
        float width = view.getWidth();
        float height = view.getHeight();
        // With no pivot set, the center is used, e.g. a 200 by 100 view pivots at (100, 50).
        float pivotX = pivotSet ? this.pivotX : width / 2F;
        float pivotY = pivotSet ? this.pivotY : height / 2F;
        if (rotationX != 0F || rotationY != 0F || rotationZ != 0F) {
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            // The Z rotation is applied with its sign inverted.
            camera.rotateZ(-rotationZ);
            camera.getMatrix(matrix);
            camera.restore();
            // Moving the pivot to the origin before the camera matrix and back after it makes the
            // rotation turn around the pivot.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
        if (scaleX != 1F || scaleY != 1F) {
            matrix.postScale(scaleX, scaleY);
            // postScale scales about the origin, and this shift moves the pivot back to where it
            // was. E.g. width 200, pivotX 100, scaleX 2: the shift is -(0.5)*(400-200) = -100, so
            // x 100 scales to 200 and returns to 100.
            matrix.postTranslate(-(pivotX / width) * ((scaleX * width) - width),
                    -(pivotY / height) * ((scaleY * height) - height));
        }
        // Translation is applied last, so it is not scaled or rotated.
        matrix.postTranslate(translationX, translationY);
    }

    private void computeBounds(RectF rect, View view) {
        rect.set(0F, 0F, view.getWidth(), view.getHeight());
        matrix.reset();
        applyMatrix(matrix, view);
        // Maps the view's local rectangle through the current transform, then offsets it into
        // parent coordinates.
        matrix.mapRect(rect);
        rect.offset(view.getLeft(), view.getTop());

        // Straighten coords if the transform flipped them
        if (rect.right < rect.left) {
            float temp = rect.right;
            rect.right = rect.left;
            rect.left = temp;
        }
        if (rect.bottom < rect.top) {
            float temp = rect.top;
            rect.top = rect.bottom;
            rect.bottom = temp;
        }
    }

    private void captureOldBounds() {
        View view = viewRef.get();
        if (view != null) {
            computeBounds(oldBounds, view);
        }
    }

    private void invalidateUnion() {
        View view = viewRef.get();
        // The union covers both where the view was and where it is now. floor and ceil round
        // outward, so partly covered pixels are redrawn too.
        if (view != null && view.getParent() != null) {
            computeBounds(newBounds, view);
            newBounds.union(oldBounds);
            ((View) view.getParent()).invalidate(
                    (int) Math.floor(newBounds.left),
                    (int) Math.floor(newBounds.top),
                    (int) Math.ceil(newBounds.right),
                    (int) Math.ceil(newBounds.bottom));
        }
    }

    @SuppressWarnings("unused")
    public float getAlpha() {
        return alpha;
    }

    /**
     * Sets the alpha applied to the view.
     */
    @SuppressWarnings("unused")
    public void setAlpha(float alpha) {
        // Alpha does not move the bounds, so only the view itself is invalidated.
        if (this.alpha != alpha) {
            this.alpha = alpha;
            View view = viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        View v = viewRef.get();
        if (v != null) {
            t.setAlpha(alpha);
            applyMatrix(t.getMatrix(), v);
        }
    }

    @SuppressWarnings("unused")
    public float getPivotX() {
        return pivotX;
    }

    @SuppressWarnings("unused")
    public void setPivotX(float pivotX) {
        // The pivotSet test lets the first call switch away from the centered default even when
        // the value equals the stored field. Setting either pivot axis sets pivotSet, so the other
        // axis then uses its own field, 0 unless set, instead of the center.
        if (!pivotSet || this.pivotX != pivotX) {
            captureOldBounds();
            pivotSet = true;
            this.pivotX = pivotX;
            invalidateUnion();
        }
    }

    @SuppressWarnings("unused")
    public float getPivotY() {
        return pivotY;
    }

    @SuppressWarnings("unused")
    public void setPivotY(float pivotY) {
        if (!pivotSet || this.pivotY != pivotY) {
            captureOldBounds();
            pivotSet = true;
            this.pivotY = pivotY;
            invalidateUnion();
        }
    }

    @SuppressWarnings("unused")
    public float getRotationZ() {
        return rotationZ;
    }

    @SuppressWarnings("unused")
    public void setRotationZ(float rotationZ) {
        if (this.rotationZ != rotationZ) {
            captureOldBounds();
            this.rotationZ = rotationZ;
            invalidateUnion();
        }
    }

    @SuppressWarnings("unused")
    public float getRotationX() {
        return rotationX;
    }

    @SuppressWarnings("unused")
    public void setRotationX(float rotationX) {
        if (this.rotationX != rotationX) {
            captureOldBounds();
            this.rotationX = rotationX;
            invalidateUnion();
        }
    }

    @SuppressWarnings("unused")
    public float getRotationY() {
        return rotationY;
    }

    @SuppressWarnings("unused")
    public void setRotationY(float rotationY) {
        if (this.rotationY != rotationY) {
            captureOldBounds();
            this.rotationY = rotationY;
            invalidateUnion();
        }
    }

    @SuppressWarnings("unused")
    public float getScaleX() {
        return scaleX;
    }

    @SuppressWarnings("unused")
    public void setScaleX(float scaleX) {
        if (this.scaleX != scaleX) {
            captureOldBounds();
            this.scaleX = scaleX;
            invalidateUnion();
        }
    }

    @SuppressWarnings("unused")
    public float getScaleY() {
        return scaleY;
    }

    @SuppressWarnings("unused")
    public void setScaleY(float scaleY) {
        if (this.scaleY != scaleY) {
            captureOldBounds();
            this.scaleY = scaleY;
            invalidateUnion();
        }
    }

    @SuppressWarnings("unused")
    public int getScrollX() {
        View view = viewRef.get();
        return view == null ? 0 : view.getScrollX();
    }

    /**
     * Set the horizontal offset to be added when drawing the view
     */
    @SuppressWarnings("unused")
    public void setTranslationX(float translationX) {
        if (this.translationX != translationX) {
            captureOldBounds();
            this.translationX = translationX;
            invalidateUnion();
        }
    }

    @SuppressWarnings("unused")
    public int getScrollY() {
        View view = viewRef.get();
        return view == null ? 0 : view.getScrollY();
    }

    /**
     * Set the vertical offset to be added when drawing the view
     */
    @SuppressWarnings("unused")
    public void setTranslationY(float translationY) {
        if (this.translationY != translationY) {
            captureOldBounds();
            this.translationY = translationY;
            invalidateUnion();
        }
    }

    @SuppressWarnings("unused")
    public float getTranslationX() {
        return translationX;
    }

    @SuppressWarnings("unused")
    public void setX(float x) {
        View view = viewRef.get();
        if (view != null) {
            // Converts an absolute position into a translation, e.g. left 50 and x 80 give
            // translationX 30.
            setTranslationX(x - view.getLeft());
        }
    }

    @SuppressWarnings("unused")
    public float getTranslationY() {
        return translationY;
    }

    @SuppressWarnings("unused")
    public void setY(float y) {
        View view = viewRef.get();
        if (view != null) {
            setTranslationY(y - view.getTop());
        }
    }

    @SuppressWarnings("unused")
    public float getX() {
        View view = viewRef.get();
        // Reports the drawn position, e.g. left 50 plus translationX 30 gives 80; 0 once the view
        // is gone.
        return view == null ? 0F : view.getLeft() + translationX;
    }

    @SuppressWarnings("unused")
    public float getY() {
        View view = viewRef.get();
        return view == null ? 0F : view.getTop() + translationY;
    }
}
