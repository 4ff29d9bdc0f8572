package app.util;

import java.util.concurrent.atomic.AtomicInteger;

public class RefCounter implements ReferenceCounted {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public void reset() {
        // A reset object is handed out again, and whoever takes it holds the first reference; the
        // consumer's final release (RecordingSession, FeatureDetectorThread) returns it to its pool.
        count.set(1);
    }

    @Override
    public void acquire() {
        count.incrementAndGet();
    }

    @Override
    public boolean release() {
        // Only the release that reaches zero returns true. Extra releases push the count negative
        // and return false.
        return count.decrementAndGet() == 0;
    }

    public static class DefaultCounterFactory implements CounterFactory  {

        @Override
        public ReferenceCounted create() {
            return new RefCounter();
        }
    }
}
