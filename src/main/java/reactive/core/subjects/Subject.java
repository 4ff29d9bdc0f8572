/*
 * Combines an Observable source with an Observer that receives its events.
 */
package reactive.core.subjects;

import io.reactivex.Observable;
import io.reactivex.Observer;

public abstract class Subject<T> extends Observable<T> implements Observer<T> {
}
