/*
 * Starts asynchronous local media loads: fetch tags the consumer context as local, builds a
 * thumbnail job for kind 0 or a video job for any other kind, registers a cancel listener wrapping
 * that job and hands the job to the executor.
 */
package app;

import android.content.ContentResolver;
import android.os.CancellationSignal;

import java.util.concurrent.ExecutorService;

public final class MediaFetcher implements MediaRequestHandler {
    public final ExecutorService executor;
    public final ContentResolver resolver;
    public final int kind;

    public MediaFetcher(ExecutorService executor, ContentResolver resolver, int i) {
        this.kind = i;
        this.executor = executor;
        this.resolver = resolver;
    }

    @Override
    public final void fetch(RequestContext requestContext, Consumer consumer) {
        switch (this.kind) {
            case 0:
                // The consumer must be a ConsumerContext, or the cast throws ClassCastException.
                ConsumerContext c = (ConsumerContext) consumer;
                MediaSource source = c.source;
                c.putExtra("local", "thumbnail_bitmap");
                // Only the thumbnail job gets its own CancellationSignal; the video branch creates
                // none.
                CancellationSignal cancellationSignal = new CancellationSignal();
                ThumbnailFetchJob t = new ThumbnailFetchJob(this, requestContext, source, consumer, source, consumer, c.priority, cancellationSignal);
                c.addCancelListener(new CancelListener(4, t));
                executor.execute(t);
                return;
            default:
                // Every kind other than 0 takes this video path.
                c = (ConsumerContext) consumer;
                source = c.source;
                c.putExtra("local", "video");
                VideoFetchJob v = new VideoFetchJob(this, requestContext, source, consumer, source, consumer, c.priority);
                c.addCancelListener(new CancelListener(5, v));
                executor.execute(v);
                return;
        }

    }
}
