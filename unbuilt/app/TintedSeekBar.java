package app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.telbeza.R;

/**
 * SeekBar that draws tick marks through a helper and applies view tinting on creation.
 */
public final class TintedSeekBar extends SeekBar {
    public final SeekBarHelper helper;

    public TintedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.seekBarStyle);
        ViewTinter.apply(this, getContext());
        helper = new SeekBarHelper(this);
        // Uses the same style attribute as the super call, so attributes resolve against the same
        // defaults.
        helper.loadAttributes(attrs, R.attr.seekBarStyle);
    }

    public final void drawableStateChanged()
    {
        super.drawableStateChanged();
        final SeekBarHelper h = helper;
        final Drawable d = h.tickMark;
        if (d != null) {
            final View host = h.view;
            // Invalidates only when setState reports a change, avoiding redraws for unchanged
            // state.
            if (d.isStateful() && d.setState(host.getDrawableState()))
                host.invalidateDrawable(d);
        }
    }

    public final void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        final Drawable d = helper.tickMark;
        // Ends the tick mark's state transitions together with the bar's own drawables.
        if (d != null)
            d.jumpToCurrentState();
    }

    /**
     * Tick marks are drawn after super, so they paint over the bar.
     */
    public final synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        helper.drawTickMarks(canvas);
    }
}
