package app;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Span that performs an accessibility action on click, passing the span id as argument.
 */
public final class AccessibilityClickableSpan extends ClickableSpan {
    public final int spanId;
    public final AccessibilityHost provider;
    public final int action;

    public AccessibilityClickableSpan(
            int spanId,
            AccessibilityHost provider,
            int action) {
        this.spanId = spanId;
        this.provider = provider;
        this.action = action;
    }

    @Override
    public void onClick(View widget) {
        final Bundle arguments = new Bundle();
        // The span id travels under this key, so the action handler can tell which span was
        // clicked.
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);

        // Every click fires the action fixed at construction; only the id differs between spans.
        provider.nodeInfo.performAction(action, arguments);
    }
}
