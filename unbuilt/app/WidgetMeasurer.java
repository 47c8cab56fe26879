/*
 * Measures the Android view behind one constraint-layout widget and writes its size, baseline and
 * a re-solve flag into a WidgetMeasure. The parent specs and paddings in the fields are read by
 * measure but never set by it. Each axis's size behavior becomes a child measure spec, the view is
 * measured, and the result is clamped and ratio-adjusted, with a second exact measure when that
 * changes it. The widget's measureCache persists between calls and steers later MATCH_CONSTRAINT
 * decisions.
 */
package app;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class WidgetMeasurer {
  public final ConstraintLayout constraintLayout;
  public int parentHeightSpec;
  public int parentWidthSpec;
  public int topPadding;
  public int bottomPadding;
  public int horizontalPadding;
  public int margin;

  public WidgetMeasurer(ConstraintLayout constraintLayout) {
    this.constraintLayout = constraintLayout;
  }

  public final void measure(LayoutWidget widget, WidgetMeasure measure) {
    // Visibility 8 is View.GONE, so a gone widget reports zero width, height and baseline without
    // its view being measured.
    if (widget.visibility == 8) {
      measure.measuredWidth = 0;
      measure.measuredHeight = 0;
      measure.measuredBaseline = 0;
      return;
    }
    SizeBehavior horizontalBehavior = measure.horizontalBehavior;
    SizeBehavior verticalBehavior = measure.verticalBehavior;
    int suggestedWidth = measure.horizontalDimension;
    int suggestedHeight = measure.verticalDimension;
    int padding = this.topPadding + this.bottomPadding;

    View child = widget.companionView;
    WidgetAnchor leftAnchor = widget.leftAnchor;
    WidgetAnchor rightAnchor = widget.rightAnchor;
    int[] childWidthHeight = widget.measureCache;
    int widthSpec;
    boolean wrapWidth;
    switch (horizontalBehavior) {
      case FIXED:
        // 1073741824 is MeasureSpec.EXACTLY, so a fixed width forces exactly the suggested size.
        widthSpec = View.MeasureSpec.makeMeasureSpec(suggestedWidth, 1073741824);
        childWidthHeight[2] = suggestedWidth;
        wrapWidth = false;
        break;
      case WRAP_CONTENT:
        widthSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec, this.horizontalPadding, -2);
        childWidthHeight[2] = -2;
        wrapWidth = true;
        break;
      case MATCH_PARENT: {
        // Anchor margins join the padding so the child fits inside them: an exact parent width of
        // 1000 with padding 20 and margins of 16 and 16 gives an exact spec of 948.
        int horizontalMargins = (rightAnchor != null ? rightAnchor.margin : 0) + (leftAnchor != null ? leftAnchor.margin : 0);
        widthSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec, this.horizontalPadding + horizontalMargins, -1);
        childWidthHeight[2] = -1;
        wrapWidth = false;
        break;
      }
      case MATCH_CONSTRAINT: {
        widthSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec, this.horizontalPadding, -2);
        boolean wantsMatch = widget.matchConstraintDefaultWidth == 1;
        childWidthHeight[2] = 0;
        // With useCurrentDimensions, a default other than 1 measures exactly at the current width;
        // with 1, the view is remeasured at that width only when cache slot 3 is nonzero and slot
        // 0 differs from the current width, and otherwise it wraps.
        if (measure.useCurrentDimensions) {
          boolean shouldMeasure = wantsMatch && (childWidthHeight[3] != 0) && (childWidthHeight[0] != widget.getWidth());
          if (wantsMatch && !shouldMeasure) {
            wrapWidth = true;
            break;
          }
          widthSpec = View.MeasureSpec.makeMeasureSpec(widget.getWidth(), 1073741824);
          wrapWidth = false;
          break;
        }
        wrapWidth = true;
        break;
      }
      default:
        widthSpec = 0;
        wrapWidth = false;
        break;
    }
    int heightSpec;
    boolean wrapHeight;
    switch (verticalBehavior) {
      case FIXED:
        heightSpec = View.MeasureSpec.makeMeasureSpec(suggestedHeight, 1073741824);
        childWidthHeight[3] = suggestedHeight;
        wrapHeight = false;
        break;
      case WRAP_CONTENT:
        heightSpec = ViewGroup.getChildMeasureSpec(this.parentHeightSpec, padding, -2);
        childWidthHeight[3] = -2;
        wrapHeight = true;
        break;
      case MATCH_PARENT: {
        int verticalMargins = (widget.topAnchor != null ? widget.topAnchor.margin : 0) + (widget.bottomAnchor != null ? widget.bottomAnchor.margin : 0);
        heightSpec = ViewGroup.getChildMeasureSpec(this.parentHeightSpec, padding + verticalMargins, -1);
        childWidthHeight[3] = -1;
        wrapHeight = false;
        break;
      }
      case MATCH_CONSTRAINT: {
        heightSpec = ViewGroup.getChildMeasureSpec(this.parentHeightSpec, padding, -2);
        boolean wantsMatchParent2 = widget.matchConstraintDefaultHeight == 1;
        childWidthHeight[3] = 0;
        // Mirrors the width logic, checking cache slots 2 and 1 against the current height.
        if (measure.useCurrentDimensions) {
          boolean shouldMeasure2 = wantsMatchParent2 && (childWidthHeight[2] != 0) && (childWidthHeight[1] != widget.getHeight());
          if (!wantsMatchParent2 || shouldMeasure2) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(widget.getHeight(), 1073741824);
            wrapHeight = false;
            break;
          }
        }
        wrapHeight = true;
        break;
      }
      default:
        heightSpec = 0;
        wrapHeight = false;
        break;
    }
    boolean horizontalMatchConstraint = horizontalBehavior == SizeBehavior.MATCH_CONSTRAINT;
    boolean verticalMatchConstraint = verticalBehavior == SizeBehavior.MATCH_CONSTRAINT;
    boolean verticalFixed = verticalBehavior == SizeBehavior.MATCH_PARENT || verticalBehavior == SizeBehavior.FIXED;
    boolean horizontalFixed = horizontalBehavior == SizeBehavior.MATCH_PARENT || horizontalBehavior == SizeBehavior.FIXED;
    boolean widthFromRatio = horizontalMatchConstraint && widget.dimensionRatio > 0.0f;
    boolean heightFromRatio = verticalMatchConstraint && widget.dimensionRatio > 0.0f;
    WidgetLayoutParams layoutParams = (WidgetLayoutParams) child.getLayoutParams();
    int width;
    int height;
    int baseline;
    // When both axes are MATCH_CONSTRAINT with default 0 and current dimensions are not used, the
    // view is skipped and reports zero size with baseline 0, which later counts as a present
    // baseline.
    if (!measure.useCurrentDimensions && horizontalMatchConstraint && widget.matchConstraintDefaultWidth == 0
        && verticalMatchConstraint && widget.matchConstraintDefaultHeight == 0) {
      width = 0;
      baseline = 0;
      height = 0;
    } else {
      child.measure(widthSpec, heightSpec);
      int measuredWidth = child.getMeasuredWidth();
      int measuredHeight = child.getMeasuredHeight();
      baseline = child.getBaseline();
      // The cache slots are overwritten here: wrapped axes store measured values and other axes
      // store zeros, and the next call's MATCH_CONSTRAINT checks read them.
      if (wrapWidth) {
        childWidthHeight[0] = measuredWidth;
        childWidthHeight[2] = measuredHeight;
      } else {
        childWidthHeight[0] = 0;
        childWidthHeight[2] = 0;
      }
      if (wrapHeight) {
        childWidthHeight[1] = measuredHeight;
        childWidthHeight[3] = measuredWidth;
      } else {
        childWidthHeight[1] = 0;
        childWidthHeight[3] = 0;
      }
      width = measuredWidth;
      // Bounds apply only when positive, with max applied last: measured 80 with minWidth 100 and
      // maxWidth 90 ends at 90.
      if (widget.minWidth > 0) {
        width = Math.max(widget.minWidth, measuredWidth);
      }
      if (widget.maxWidth > 0) {
        width = Math.min(widget.maxWidth, width);
      }
      height = measuredHeight;
      if (widget.minHeight > 0) {
        height = Math.max(widget.minHeight, measuredHeight);
      }
      if (widget.maxHeight > 0) {
        height = Math.min(widget.maxHeight, height);
      }
      // Only one ratio branch runs, width first, rounding half up: ratio 1.5 with height 101 gives
      // width 152, and width 300 gives height 200.
      if (widthFromRatio && verticalFixed) {
        width = (int) ((height * widget.dimensionRatio) + 0.5f);
      } else if (heightFromRatio && horizontalFixed) {
        height = (int) ((width / widget.dimensionRatio) + 0.5f);
      }
      // Each changed axis is measured again with an exact spec, and the view's actual result
      // replaces the computed values.
      if (measuredWidth != width || measuredHeight != height) {
        child.measure(measuredWidth != width ? View.MeasureSpec.makeMeasureSpec(width, 1073741824) : widthSpec,
            measuredHeight != height ? View.MeasureSpec.makeMeasureSpec(height, 1073741824) : heightSpec);
        width = child.getMeasuredWidth();
        height = child.getMeasuredHeight();
        baseline = child.getBaseline();
      }
    }
    boolean hasBaseline = baseline != -1;
    // A re-solve is flagged when the final size differs from the suggested one, or when a known
    // baseline differs from baselineDistance.
    measure.needsSolverPass = width != measure.horizontalDimension || height != measure.verticalDimension;
    // Layout params that require a baseline mark it present even when the view reports -1.
    if (layoutParams.needsBaseline) {
      hasBaseline = true;
    }
    if (hasBaseline && baseline != -1 && widget.baselineDistance != baseline) {
      measure.needsSolverPass = true;
    }
    measure.measuredWidth = width;
    measure.measuredHeight = height;
    measure.hasBaseline = hasBaseline;
    measure.measuredBaseline = baseline;
  }
}
