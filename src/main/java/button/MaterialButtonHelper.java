/*
 * Builds a button's background as a RippleDrawable. Its content is an InsetDrawable around a
 * two-layer LayerDrawable, a transparent surface shape under the tinted background shape, and a
 * separate shape serves as the ripple mask. updateBackground builds this tree from the
 * configuration fields and installs it on the button. getShapeDrawable and getInnerShape reach
 * into the tree by layer index, and updateShape and updateTint change those drawables in place.
 * Until updateBackground has run, the getters return null and the in-place updates do nothing.
 */
package button;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import com.google.android.material.button.MaterialButton;
import com.privilia.garberel.R;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

public final class MaterialButtonHelper {
    /**
     * Passed to setElevation on the background layer each time the background is built.
     */
    public int alpha;
    public int cornerRadius;
    public boolean checkable;
    public boolean checked = false;
    public final MaterialButton button;
    public int insetBottom;
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public boolean lastStateSet = false;
    public MaterialShapeDrawable maskDrawable;
    public ColorStateList rippleColor;
    public RippleDrawable rippleDrawable;
    public ShapeAppearanceModel shapeAppearance;
    public boolean shouldTint = true;
    public boolean useSurfaceColor = false;
    public ColorStateList strokeColor;
    public int strokeWidth;
    public ColorStateList tint;
    public PorterDuff.Mode tintMode;

    public MaterialButtonHelper(MaterialButton materialButton, ShapeAppearanceModel shapeModel) {
        this.button = materialButton;
        this.shapeAppearance = shapeModel;
    }

    public final Shapeable getInnerShape() {
        RippleDrawable rippleDrawable;
        LayerDrawable layerDrawable;
        RippleDrawable ripple = this.rippleDrawable;
        if (ripple == null || ripple.getNumberOfLayers() <= 1) {
            return null;
        }
        rippleDrawable = this.rippleDrawable;
        layerDrawable = rippleDrawable;
        // The background built here has two ripple layers, content and mask, so index 1 returns
        // the mask shape. Index 2 is used only when a ripple holds more than two layers.
        return (Shapeable) layerDrawable.getDrawable(rippleDrawable.getNumberOfLayers() > 2 ? 2 : 1);
    }

    // Layer 0 of the inset background is the surface drawable, layer 1 the tinted background.
    public final MaterialShapeDrawable getShapeDrawable(boolean surface) {
        LayerDrawable layerDrawable;
        LayerDrawable layers = this.rippleDrawable;
        if (layers == null || layers.getNumberOfLayers() <= 0) {
            return null;
        }
        // The casts assume the tree built by updateBackground; any other content layer throws
        // ClassCastException.
        layerDrawable = (LayerDrawable) ((InsetDrawable) this.rippleDrawable.getDrawable(0)).getDrawable();
        return (MaterialShapeDrawable) layerDrawable.getDrawable(surface ? 0 : 1);
    }

    /**
     * Stores the model for later rebuilds and pushes it to the background, surface and mask
     * shapes, so their outlines and the ripple clip stay the same.
     */
    public final void updateShape(ShapeAppearanceModel shapeModel) {
        this.shapeAppearance = shapeModel;
        if (getShapeDrawable(false) != null) {
            getShapeDrawable(false).setShapeAppearanceModel(shapeModel);
        }
        if (getShapeDrawable(true) != null) {
            getShapeDrawable(true).setShapeAppearanceModel(shapeModel);
        }
        if (getInnerShape() != null) {
            getInnerShape().setShapeAppearanceModel(shapeModel);
        }
    }

    public final void updatePadding(int newInsetTop, int newInsetBottom) {
        MaterialButton materialButton;
        materialButton = this.button;
        // Padding is read before the insets change so it can be shifted by the difference. With
        // insetTop going from 6 to 10 and paddingTop 20, the new top padding is 24, which keeps
        // the content at the same place relative to the inset background.
        int paddingStart = materialButton.getPaddingStart();
        int paddingTop = materialButton.getPaddingTop();
        int paddingEnd = materialButton.getPaddingEnd();
        int paddingBottom = materialButton.getPaddingBottom();
        int oldInsetTop = this.insetTop;
        int oldInsetBottom = this.insetBottom;
        this.insetBottom = newInsetBottom;
        this.insetTop = newInsetTop;
        // The background is rebuilt only while checked is false; otherwise the new insets take
        // effect at the next updateBackground.
        if (!this.checked) {
            updateBackground();
        }
        materialButton.setPaddingRelative(paddingStart, paddingTop + newInsetTop - oldInsetTop, paddingEnd, paddingBottom + newInsetBottom - oldInsetBottom);
    }

    public final void updateBackground() {
        ColorStateList colorStateList;
        int surfaceColor;
        // Each call makes new drawables and replaces the button's background, so drawables
        // obtained earlier from getShapeDrawable no longer affect what is drawn.
        MaterialShapeDrawable background = new MaterialShapeDrawable(this.shapeAppearance);
        MaterialButton materialButton = this.button;
        background.initializeElevationOverlay(materialButton.getContext());
        background.setTintList(this.tint);
        PorterDuff.Mode mode = this.tintMode;
        if (mode != null) {
            background.setTintMode(mode);
        }
        float strokeWidth = this.strokeWidth;
        colorStateList = this.strokeColor;
        background.setStrokeWidth(strokeWidth);
        background.invalidateSelf();
        // The stroke colour is compared by reference and set only when it is a different object.
        if (background.getStrokeColor() != colorStateList) {
            background.setStrokeColor(colorStateList);
        }
        MaterialShapeDrawable surface = new MaterialShapeDrawable(this.shapeAppearance);
        surface.setTint(0);
        float surfaceStrokeWidth = this.strokeWidth;
        // The surface layer has a transparent fill. Its stroke uses the theme's colorSurface only
        // when useSurfaceColor is set, and is transparent otherwise.
        if (this.useSurfaceColor) {
            surfaceColor = MaterialColors.getColor(materialButton, R.attr.colorSurface);
        } else {
            surfaceColor = 0;
        }
        surface.setStrokeWidth(surfaceStrokeWidth);
        surface.invalidateSelf();
        ColorStateList surfaceStrokeColor = ColorStateList.valueOf(surfaceColor);
        if (surface.getStrokeColor() != surfaceStrokeColor) {
            surface.setStrokeColor(surfaceStrokeColor);
        }
        MaterialShapeDrawable mask = new MaterialShapeDrawable(this.shapeAppearance);
        this.maskDrawable = mask;
        // Tint -1 is opaque white, so the mask covers the whole shape and the ripple is clipped to
        // the outline.
        mask.setTint(-1);
        RippleDrawable ripple = new RippleDrawable(RippleUtils.sanitizeRippleDrawableColor(this.rippleColor), new InsetDrawable(new LayerDrawable(new Drawable[]{surface, background}), this.insetLeft, this.insetTop, this.insetRight, this.insetBottom), this.maskDrawable);
        this.rippleDrawable = ripple;
        materialButton.setBackgroundDrawable(ripple);
        MaterialShapeDrawable shapeDrawable = getShapeDrawable(false);
        if (shapeDrawable != null) {
            shapeDrawable.setElevation(this.alpha);
            // Copies the button's current drawable state, so state-dependent colours show
            // correctly before the next state change.
            shapeDrawable.setState(materialButton.getDrawableState());
        }
    }

    /**
     * Reapplies stroke width and colours to the existing drawables without rebuilding them. The
     * surface stroke is updated only when the background layer exists as well.
     */
    public final void updateTint() {
        ColorStateList colorStateList;
        int surfaceColor;
        MaterialShapeDrawable shapeDrawable = getShapeDrawable(false);
        MaterialShapeDrawable surfaceDrawable = getShapeDrawable(true);
        if (shapeDrawable != null) {
            float strokeWidth = this.strokeWidth;
            colorStateList = this.strokeColor;
            shapeDrawable.setStrokeWidth(strokeWidth);
            shapeDrawable.invalidateSelf();
            if (shapeDrawable.getStrokeColor() != colorStateList) {
                shapeDrawable.setStrokeColor(colorStateList);
            }
            if (surfaceDrawable != null) {
                float surfaceStrokeWidth = this.strokeWidth;
                if (this.useSurfaceColor) {
                    surfaceColor = MaterialColors.getColor(this.button, R.attr.colorSurface);
                } else {
                    surfaceColor = 0;
                }
                surfaceDrawable.setStrokeWidth(surfaceStrokeWidth);
                surfaceDrawable.invalidateSelf();
                colorStateList = ColorStateList.valueOf(surfaceColor);
                if (surfaceDrawable.getStrokeColor() != colorStateList) {
                    surfaceDrawable.setStrokeColor(colorStateList);
                }
            }
        }
    }
}
