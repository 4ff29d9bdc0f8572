package reactive.core.subjects;

import reactive.core.Observable;
import reactive.core.Observer;

/**
 * Acts as both an Observer and an Observable, so it can receive signals and re-emit them.
 */
public abstract class Subject<T> extends Observable<T> implements Observer<T> {
}
