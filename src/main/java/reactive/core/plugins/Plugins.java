package reactive.core.plugins;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.util.ExceptionHelper;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.MissingBackpressureException;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.exceptions.UndeliverableException;

/**
 * Global hooks. Each public method reads its hook once into a local, so a concurrent change
 * between the null check and the call cannot cause a null dereference.
 */
public final class Plugins {
    static volatile Consumer<? super Throwable> onError;

    static volatile Function<? super Observable, ? extends Observable>
            onObservableAssembly;

    static volatile BiFunction<? super Observable, ? super Observer, ? extends Observer> onObservableSubscribe;

    /**
     * Wraps the actual function invocation so that "production" code doesn't have to do this.
     * @param <T> the input value type
     * @param <U> the secondary input value type
     * @param <R> the return value type
     * @param f the plugin function
     * @param t the first value
     * @param u the second value
     * @return the result value
     */
    static <T, U, R> R callBiFunction(BiFunction<T, U, R> f, T t, U u) {
        try {
            return f.apply(t, u);
        } catch (Throwable ex) {
            // The helper's result is thrown, so the method needs no return after the catch.
            throw ExceptionHelper.wrapOrThrow(ex);
        }
    }

    /**
     * Wraps the actual function invocation so that "production" code doesn't have to do this.
     * @param <T> the input value type
     * @param <R> the return value type
     * @param f the plugin function
     * @param t the first value
     * @return the result value
     */
    static <T, R> R callFunction(Function<T, R> f, T t) {
        try {
            return f.apply(t);
        } catch (Throwable ex) {
            throw ExceptionHelper.wrapOrThrow(ex);
        }
    }

    /**
     * These types are passed through as they are; onError wraps every other error in
     * UndeliverableException.
     */
    static boolean isBug(Throwable error) {
        if (error instanceof OnErrorNotImplementedException) {
            return true;
        }
        if (error instanceof MissingBackpressureException) {
            return true;
        }
        if (error instanceof IllegalStateException) {
            return true;
        }
        if (error instanceof NullPointerException) {
            return true;
        }
        if (error instanceof IllegalArgumentException) {
            return true;
        }
        if (error instanceof CompositeException) {
            return true;
        }
        return false;
    }

    static void uncaught(Throwable error) {
        Thread currentThread = Thread.currentThread();
        Thread.UncaughtExceptionHandler handler = currentThread.getUncaughtExceptionHandler();
        handler.uncaughtException(currentThread, error);
    }

    /**
     * With no hook installed, the source is returned unchanged.
     */
    public static <T> Observable<T> onAssembly(Observable<T> source) {
        Function<? super Observable, ? extends Observable> f = onObservableAssembly;
        if (f != null) {
            return callFunction(f, source);
        }
        return source;
    }

    public static void onError(Throwable error) {
        Consumer<? super Throwable> f = onError;

        // A null error is replaced with an NPE, so the handler always receives a non-null value.
        if (error == null) {
            error = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        } else {
            if (!isBug(error)) {
                error = new UndeliverableException(error);
            }
        }

        // If the handler itself throws, its exception goes to the thread's handler. Control then
        // falls through, so the original error is also printed and forwarded.
        if (f != null) {
            try {
                f.accept(error);
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                uncaught(e);
            }
        }

        error.printStackTrace();
        uncaught(error);
    }

    /**
     * With no hook installed, the same observer is returned.
     */
    public static <T> Observer<? super T> onSubscribe(Observable<T> source, Observer<? super T> observer) {
        BiFunction<? super Observable, ? super Observer, ? extends Observer> f = onObservableSubscribe;
        if (f != null) {
            return callBiFunction(f, source, observer);
        }
        return observer;
    }

}
