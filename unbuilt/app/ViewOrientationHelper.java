/*
 * Maps the generic start, end, size and padding queries of an orientation helper onto one axis of
 * a ViewLayoutManager: kind 0 answers with horizontal values (left, right, width, start and end
 * padding) and every other kind with vertical ones (top, bottom, height, top and bottom padding).
 * Child positions include the decor insets and margins from DecoratedLayoutParams, so each child
 * is measured with its decoration. Every call reads the manager's current size and padding, and
 * apart from the inherited temporary Rect no state is kept.
 */
package app;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

    public final class ViewOrientationHelper extends OrientationHelper {

    /**
     * 0 selects the horizontal axis; any other value, not only 1, selects the vertical axis.
     */
    public final int kind;

    public ViewOrientationHelper(ViewLayoutManager viewLayoutManager, int i) {
        super(viewLayoutManager);
        this.kind = i;
    }
    /**
     * End edge outside the child: bottom plus bottom decor inset plus bottom margin, or the
     * right-side sums for kind 0; the getClass call makes a null layoutManager throw before the
     * view is read.
     */
    @Override
    public final int getViewEnd(View view) {
        switch (this.kind) {
            default:
                ((ViewLayoutManager)this.layoutManager).getClass();
                // Example: bottom 200, inset 3 and margin 5 give 208.
                return view.getBottom() + ((DecoratedLayoutParams)view.getLayoutParams()).decorInsets.bottom + ((DecoratedLayoutParams)view.getLayoutParams()).bottomMargin;
            case 0:
                ((ViewLayoutManager)this.layoutManager).getClass();
                return view.getRight() + ((DecoratedLayoutParams)view.getLayoutParams()).decorInsets.right + ((DecoratedLayoutParams)view.getLayoutParams()).rightMargin;

        }
    }

    /**
     * Full size along the axis, measured size plus both decor insets and both margins; for kind 0,
     * width 100, insets 4 and 4 and margins 8 and 8 give 124.
     */
    @Override
    public final int getDecoratedMeasurement(View view) {
        switch (this.kind) {
            default:
                ((ViewLayoutManager)this.layoutManager).getClass();
                Rect rect = ((DecoratedLayoutParams)view.getLayoutParams()).decorInsets;
                return view.getMeasuredHeight() + rect.top + rect.bottom + ((DecoratedLayoutParams)view.getLayoutParams()).topMargin + ((DecoratedLayoutParams)view.getLayoutParams()).bottomMargin;
            case 0:
                ((ViewLayoutManager)this.layoutManager).getClass();
                Rect rect2 = ((DecoratedLayoutParams)view.getLayoutParams()).decorInsets;
                return view.getMeasuredWidth() + rect2.left + rect2.right + ((DecoratedLayoutParams)view.getLayoutParams()).leftMargin + ((DecoratedLayoutParams)view.getLayoutParams()).rightMargin;
        }
    }

    /**
     * Same sum as getDecoratedMeasurement but across the other axis, so kind 0 returns the
     * decorated height and other kinds the decorated width.
     */
    @Override
    public final int getDecoratedMeasurementInOther(View view) {
        switch (this.kind) {
            default:
                ((ViewLayoutManager)this.layoutManager).getClass();
                Rect rect = ((DecoratedLayoutParams)view.getLayoutParams()).decorInsets;
                return view.getMeasuredWidth() + rect.left + rect.right + ((DecoratedLayoutParams)view.getLayoutParams()).leftMargin + ((DecoratedLayoutParams)view.getLayoutParams()).rightMargin;
            case 0: {
                ((ViewLayoutManager)this.layoutManager).getClass();
                Rect rect2 = ((DecoratedLayoutParams)view.getLayoutParams()).decorInsets;
                return view.getMeasuredHeight() + rect2.top + rect2.bottom + ((DecoratedLayoutParams)view.getLayoutParams()).topMargin + ((DecoratedLayoutParams)view.getLayoutParams()).bottomMargin;
            }
        }
    }

    /**
     * Start edge outside the child, mirroring getViewEnd by subtracting: top 50 minus inset 2
     * minus margin 6 gives 42.
     */
    @Override
    public final int getViewStart(View view) {
        switch (this.kind) {
            default:
                ((ViewLayoutManager)this.layoutManager).getClass();
                return view.getTop() - ((DecoratedLayoutParams)view.getLayoutParams()).decorInsets.top - ((DecoratedLayoutParams)view.getLayoutParams()).topMargin;
            case 0:
                ((ViewLayoutManager)this.layoutManager).getClass();
                return view.getLeft() - ((DecoratedLayoutParams)view.getLayoutParams()).decorInsets.left - ((DecoratedLayoutParams)view.getLayoutParams()).leftMargin;
        }
    }
    /**
     * Raw manager size along the axis, padding included.
     */
    @Override
    public final int getTotalSpace() {
        switch (this.kind) {
            default:
                return ((ViewLayoutManager)this.layoutManager).height;
            case 0:
                return ((ViewLayoutManager)this.layoutManager).width;
        }
    }

    /**
     * Last usable coordinate, size minus end padding: height 800 with bottom padding 24 gives 776.
     */
    @Override
    public final int getEndAfterPadding() {
        switch (this.kind) {
            default:
                ViewLayoutManager manager = (ViewLayoutManager)this.layoutManager;
                return manager.height - manager.getPaddingBottom();
            case 0:
                ViewLayoutManager viewLayoutManager = (ViewLayoutManager)this.layoutManager;
                return viewLayoutManager.width - viewLayoutManager.getPaddingEnd();
        }
    }

    /**
     * Returns the same padding that getEndAfterPadding subtracts: end padding for kind 0, bottom
     * padding otherwise.
     */
    @Override
    public final int getEndPadding() {
        switch (this.kind) {
            default:
                ViewLayoutManager manager = (ViewLayoutManager)this.layoutManager;
                return manager.getPaddingBottom();
            case 0:
                ViewLayoutManager viewLayoutManager = (ViewLayoutManager)this.layoutManager;
                return viewLayoutManager.getPaddingEnd();
        }
    }

    /**
     * The two inner values swap roles by axis: kind 0 starts at innerFirst and the vertical axis
     * at innerSecond, while getEndInner returns the other one.
     */
    @Override
    public final int getStartInner() {
        switch (this.kind) {
            default:
                ViewLayoutManager manager = (ViewLayoutManager)this.layoutManager;
                return manager.innerSecond;
            case 0:
                ViewLayoutManager viewLayoutManager = (ViewLayoutManager)this.layoutManager;
                return viewLayoutManager.innerFirst;
        }
    }

    @Override
    public final int getEndInner() {
        switch (this.kind) {
            default:
                ViewLayoutManager manager = (ViewLayoutManager)this.layoutManager;
                return manager.innerFirst;
            case 0:
                ViewLayoutManager viewLayoutManager = (ViewLayoutManager)this.layoutManager;
                return viewLayoutManager.innerSecond;
        }
    }

    /**
     * Pairs with getEndPadding: start padding for kind 0, top padding otherwise.
     */
    @Override
    public final int getStartPadding() {
        switch (this.kind) {
            default:
                ViewLayoutManager manager = (ViewLayoutManager)this.layoutManager;
                return manager.getPaddingTop();
            case 0:
                ViewLayoutManager viewLayoutManager = (ViewLayoutManager)this.layoutManager;
                return viewLayoutManager.getPaddingStart();
        }
    }

    /**
     * Space left for content: height 800 with top padding 16 and bottom padding 24 gives 760; the
     * result turns negative if the paddings exceed the size.
     */
    @Override
    public final int getTotalSpaceWithoutPadding() {
        switch (this.kind) {
            default:
                ViewLayoutManager manager = (ViewLayoutManager)this.layoutManager;
                return manager.height - manager.getPaddingTop() - manager.getPaddingBottom();
            case 0:
                ViewLayoutManager viewLayoutManager = (ViewLayoutManager)this.layoutManager;
                return viewLayoutManager.width - viewLayoutManager.getPaddingStart() - viewLayoutManager.getPaddingEnd();
        }
    }

    /**
     * Fills the inherited tempRect with the decorated bounds and returns its far edge; that Rect
     * is overwritten by every decorated-bounds lookup, so read it right away.
     */
    @Override
    public final int getDecoratedEnd(View view) {
        switch (this.kind) {
            default:
                ViewLayoutManager manager = (ViewLayoutManager)this.layoutManager;
                Rect bounds = (Rect) this.tempRect;
                manager.getDecoratedBounds(view, bounds);
                return bounds.bottom;
            case 0:
                ViewLayoutManager viewLayoutManager2 = (ViewLayoutManager)this.layoutManager;
                Rect bounds2 = (Rect) this.tempRect;
                viewLayoutManager2.getDecoratedBounds(view, bounds2);
                return bounds2.right;
        }
    }

    /**
     * Same bounds lookup as getDecoratedEnd, returning the near edge: left for kind 0, top
     * otherwise.
     */
    @Override
    public final int getDecoratedStart(View view) {
        switch (this.kind) {
            default:
                ViewLayoutManager manager = (ViewLayoutManager)this.layoutManager;
                Rect bounds = (Rect) this.tempRect;
                manager.getDecoratedBounds(view, bounds);
                return bounds.top;
            case 0:
                ViewLayoutManager viewLayoutManager2 = (ViewLayoutManager)this.layoutManager;
                Rect bounds2 = (Rect) this.tempRect;
                viewLayoutManager2.getDecoratedBounds(view, bounds2);
                return bounds2.left;
        }
    }

    /**
     * Moves the manager's children by offset along this helper's axis, horizontally for kind 0 and
     * vertically for any other kind.
     */
    @Override
    public final void offsetChildren(int offset) {
        switch (this.kind) {
            default:
                ViewLayoutManager manager = (ViewLayoutManager)this.layoutManager;
                manager.offsetChildrenVertical(offset);
                return;
            case 0:
                ViewLayoutManager viewLayoutManager = (ViewLayoutManager)this.layoutManager;
                viewLayoutManager.offsetChildrenHorizontal(offset);
                return;
        }
    }
}
