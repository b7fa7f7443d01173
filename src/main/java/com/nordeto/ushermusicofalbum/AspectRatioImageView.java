/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio, by replacing the parent's
 * measure specs with exact ones before handing them to ImageView's normal measuring. The ratioMode
 * attribute is read as bit flags: bit 1 derives height from width, bit 2 derives width from
 * height, and both together scale the drawable to fit inside both targets. An optional ancestor
 * named by referenceView can cap the targets at a multiple of its own size. With no drawable, no
 * usable intrinsic size or no flag set, the parent's specs are passed through unchanged.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image View with content type preference:
 * <li>Preserve Height over Width</li>
 * <li>Preserve Width over Height</li>
 */
public class AspectRatioImageView extends ImageView {

    /**
     * True when bit 1 of ratioMode is set; the width target then drives the height.
     */
    private final boolean useWidthRatio;
    /**
     * True when bit 2 of ratioMode is set; the height target then drives the width.
     */
    private final boolean useHeightRatio;

    /**
     * Id of an ancestor whose size caps the measuring targets; View.NO_ID when the attribute is
     * absent.
     */
    private final int referenceViewId;
    /**
     * Multiplier on the reference view's width; default 1, and when both multipliers are 1 the
     * reference view is ignored even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Determine if layout attributes set view to preserve width or height
        if (((attrsArray.getInt(R.styleable.AspectRatioImageView_ratioMode, 0)) & 1) == 1) {
            useWidthRatio = true;
        } else {
            useWidthRatio = false;
        }
        // Each flag is tested with its own mask, so ratioMode 3 gives 3 & 1 == 1 and 3 & 2 == 2,
        // which turns both modes on.
        if (((attrsArray.getInt(R.styleable.AspectRatioImageView_ratioMode, 0)) & 2) == 2) {
            useHeightRatio = true;
        } else {
            useHeightRatio = false;
        }

        // NO_ID means no reference view, and onMeasure then skips the hint step entirely.
        referenceViewId = attrsArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = attrsArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attrsArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // All attribute values are copied into fields first, because the TypedArray must not be
        // read once it is recycled.
        attrsArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // Targets are content sizes with padding removed, taken from the spec size alone; the spec
        // mode is not consulted.
        double widthTarget = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double heightTarget = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // -1 marks "no hint"; only a positive hint smaller than the target shrinks it.
        double widthHint = -1;
        double heightHint = -1;

        if ((referenceViewId != View.NO_ID) && (widthRatio != 1 || heightRatio != 1)) {

            // use HINT to constrain awkward measurements from parent layout
            View reference = (getParent() instanceof View) ? (View)getParent() : null;
            // Walks up from the direct parent, never the view itself, until an id matches; ends
            // with null when no ancestor matches.
            while(reference != null) {
                if (reference.getId() != referenceViewId) {
                    ViewParent parent = reference.getParent();
                    reference = (parent instanceof View) ? (View)parent : null;
                } else {
                    break;
                }
            }
            if (reference != null) {
                ViewGroup.LayoutParams params = reference.getLayoutParams();
                if (params != null) {
                    // An explicit positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so the measured size is used for them instead.
                    double referenceWidth = (params.width > 0) ? params.width : reference.getMeasuredWidth();
                    double referenceHeight = 0;
                    if (params.height > 0) {
                        referenceHeight = params.height;
                    } else {
                        referenceHeight = reference.getMeasuredHeight();
                    }
                    // Example: reference width 400, widthRatio 0.5, paddingX 20 gives a hint of
                    // 180; a target of 300 becomes 180, while a target of 150 stays 150.
                    widthHint = (widthRatio * referenceWidth) - paddingX;
                    heightHint = (heightRatio * referenceHeight) - paddingY;
                    if (widthHint > 0 && (widthTarget > widthHint)) {
                        widthTarget = widthHint;
                    }
                    if (heightHint > 0 && (heightTarget > heightHint)) {
                        heightTarget = heightHint;
                    }

                }
            }
        }

        Drawable background = getDrawable();
        if (background != null) {
            if (useHeightRatio && useWidthRatio) {
                double backgroundWidth = background.getIntrinsicWidth();
                double backgroundHeight = background.getIntrinsicHeight();
                if (backgroundWidth > 0 && backgroundHeight > 0) {

                    // Determine which ratio needs greatest adjustment
                    double adjust = Math.min(Math.abs(widthTarget / backgroundWidth),
                            Math.abs(heightTarget / backgroundHeight));

                    // The smaller scale keeps both sides inside their targets. Example: drawable
                    // 200x100, targets 300x100 give scales 1.5 and 1.0, so adjust is 1.0 and the
                    // content is 200x100 before padding; adding 0.5 before the int cast rounds to
                    // nearest.
                    int width = (int) ((backgroundWidth * adjust) + 0.5) + paddingX;
                    int height = (int) ((backgroundHeight * adjust) + 0.5) + paddingY;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Drawables with no intrinsic size report -1, so they fall back to ImageView's
                    // own measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (useWidthRatio) {
                double backgroundWidth = background.getIntrinsicWidth();
                double backgroundHeight = background.getIntrinsicHeight();
                if (backgroundWidth > 0) {

                    // Height follows the drawable's aspect ratio, the width spec from the parent is kept
                    int height = (int) ((widthTarget * backgroundHeight / backgroundWidth) + 0.5) + paddingY;
                    // Example: drawable 100x50 and widthTarget 300 give 300 * 50 / 100 = 150, plus
                    // paddingY, as the exact height.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (useHeightRatio) {
                double backgroundWidth = background.getIntrinsicWidth();
                double backgroundHeight = background.getIntrinsicHeight();
                if (backgroundHeight > 0) {

                    // Width follows the drawable's aspect ratio, the height spec from the parent is kept
                    int width = (int) ((heightTarget * backgroundWidth / backgroundHeight) + 0.5) + paddingX;
                    // Example: drawable 100x50 and heightTarget 60 give 60 * 100 / 50 = 120, plus
                    // paddingX, as the exact width.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No ratioMode bit set: the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
