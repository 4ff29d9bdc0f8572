/*
 * Multicasts each event to the observers subscribed at that moment and replays no past items.
 * Subscribers live in an immutable array swapped by compare-and-set: add and remove copy it and
 * retry on contention, while onNext walks a snapshot without locking. A terminal event swaps in
 * the TERMINATED sentinel, after which late subscribers receive only the stored error or
 * completion.
 */
package reactive.core.subjects;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.ObjectHelper;
import reactive.core.plugins.Plugins;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class PublishSubject<T> extends Subject<T> {

    final AtomicReference<PublishDisposable<T>[]> subscribers;

    /**
     * TERMINATED and EMPTY are both empty but are compared by identity, so they must stay distinct
     * instances.
     */
    static final PublishDisposable[] TERMINATED = new PublishDisposable[0];

    static final PublishDisposable[] EMPTY = new PublishDisposable[0];

    /**
     * Written before the array is swapped to TERMINATED, so a subscriber that sees TERMINATED in
     * add then reads this value.
     */
    Throwable error;

    PublishSubject() {
        subscribers = new AtomicReference<PublishDisposable<T>[]>(EMPTY);
    }

    public static <T> PublishSubject<T> create() {
        return new PublishSubject<T>();
    }

    @Override
    public void onSubscribe(Disposable s) {
        // Disposes the upstream only once terminated; otherwise the subject keeps no reference to
        // it.
        if (subscribers.get() == TERMINATED) {
            s.dispose();
        }
    }

    @Override
    public void onError(Throwable t) {
        ObjectHelper.requireNonNull(t, "onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        // A second terminal error has no observers left, so it goes to the global handler.
        if (subscribers.get() == TERMINATED) {
            Plugins.onError(t);
            return;
        }

        error = t;

        for (PublishDisposable<T> s : subscribers.getAndSet(TERMINATED)) {
            s.onError(t);
        }
    }

    @Override
    public void onNext(T t) {
        ObjectHelper.requireNonNull(t, "onNext called with null. Null values are generally not allowed in 2.x operators and sources.");

        // After termination the snapshot is the empty TERMINATED array, so late items are dropped.
        for (PublishDisposable<T> s : subscribers.get()) {
            s.onNext(t);
        }
    }

    @Override
    public void onComplete() {
        if (subscribers.get() == TERMINATED) {
            return;
        }
        for (PublishDisposable<T> s : subscribers.getAndSet(TERMINATED)) {
            s.onComplete();
        }
    }

    @Override
    protected void subscribeActual(Observer<? super T> t) {
        PublishDisposable<T> ps = new PublishDisposable<T>(t, this);
        // onSubscribe runs before add so the observer can dispose at once; that early dispose
        // finds nothing to remove, which is why disposal is checked again after adding.
        t.onSubscribe(ps);
        if (add(ps)) {
            if (ps.isDisposed()) {
                remove(ps);
            }
        } else {
            // add failed, so the subject has already terminated: deliver the stored error if there
            // is one, otherwise completion.
            Throwable ex = error;
            if (ex != null) {
                t.onError(ex);
            } else {
                t.onComplete();
            }
        }
    }

    boolean add(PublishDisposable<T> ps) {
        for (; ; ) {
            PublishDisposable<T>[] a = subscribers.get();
            if (a == TERMINATED) {
                return false;
            }

            int n = a.length;
            PublishDisposable<T>[] b = new PublishDisposable[n + 1];
            System.arraycopy(a, 0, b, 0, n);
            b[n] = ps;

            if (subscribers.compareAndSet(a, b)) {
                return true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    void remove(PublishDisposable<T> ps) {
        for (; ; ) {
            PublishDisposable<T>[] a = subscribers.get();
            if (a == TERMINATED || a == EMPTY) {
                return;
            }

            int n = a.length;
            int j = -1;
            for (int i = 0; i < n; i++) {
                if (a[i] == ps) {
                    j = i;
                    break;
                }
            }

            if (j < 0) {
                return;
            }
            PublishDisposable<T>[] b;
            // Removing the last subscriber reuses EMPTY. Example: removing y from [x, y, z] gives
            // j = 1, copies x, then copies z into slot 1.
            if (n == 1) {
                b = EMPTY;
            } else {
                b = new PublishDisposable[n - 1];
                System.arraycopy(a, 0, b, 0, j);
                System.arraycopy(a, j + 1, b, j, n - j - 1);
            }
            if (subscribers.compareAndSet(a, b)) {
                return;
            }
        }
    }

    /**
     * The boolean value is the disposed flag, false while active; the compare-and-set in dispose
     * lets only the first call remove it from the parent.
     */
    static final class PublishDisposable<T> extends AtomicBoolean implements Disposable {

         final Observer<? super T> downstream;

        final PublishSubject<T> parent;

        PublishDisposable(Observer<? super T> downstream, PublishSubject<T> parent) {
            this.downstream = downstream;
            this.parent = parent;
        }

        @Override
        public void dispose() {
            if (compareAndSet(false, true)) {
                parent.remove(this);
            }
        }

        public boolean isDisposed() {
            return get();
        }

        public void onNext(T t) {
            if (!get()) {
                downstream.onNext(t);
            }
        }

        public void onError(Throwable t) {
            // An error for a disposed observer is not dropped but sent to the global handler.
            if (get()) {
                Plugins.onError(t);
            } else {
                downstream.onError(t);
            }
        }

        public void onComplete() {
            if (!get()) {
                downstream.onComplete();
            }
        }
    }

}
