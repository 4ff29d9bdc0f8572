/*
 * A list that holds its items through weak references, so being listed does not keep an object
 * from garbage collection. Iteration walks a fresh copy of the objects still alive, so the list
 * may change while looping. Index operations and size work on the raw slots, which may hold
 * cleared references, and get then returns null, until purgeCleared drops those slots. Lookups
 * compare by identity, not by equals.
 */
package ru.ixrevia.ecgdongle.model;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeakList<T> extends AbstractList<T> implements Iterable<T> {
    private final ArrayList<WeakReference<T>> refs = new ArrayList<>();

    private List<T> snapshot() {
        ArrayList<T> snapshot = new ArrayList<>();

        for (int i = 0; i < refs.size(); i++) {
            T obj = refs.get(i).get();
            if (obj != null) {
                snapshot.add(obj);
            }
        }

        return snapshot;
    }

    /**
     * Decrementing i after a removal revisits the same index, which now holds the next slot: with
     * [a, cleared, cleared, b], both cleared slots are removed at index 1 in turn.
     */
    public void purgeCleared() {
        for (int i = 0; i < refs.size(); i++) {
            WeakReference<T> ref = refs.get(i);
            if (ref == null || ref.get() == null) {
                refs.remove(i);
                i--;
            }
        }
    }

    public boolean add(T newItem) {
        return refs.add(new WeakReference<T>(newItem));
    }

    public T get(int location) {
        return refs.get(location).get();
    }

    public Iterator<T> iterator() {
        return snapshot().iterator();
    }

    public int size() {
        return refs.size();
    }

    public T remove(int i) {
        WeakReference<T> removed = refs.remove(i);

        return removed == null ? null : removed.get();
    }

    public int indexOf(Object obj) {
        for (int i = 0; i < refs.size(); i++) {
            if (refs.get(i).get() == obj) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean contains(Object obj) {
        for (int i = 0; i < refs.size(); i++) {
            if (refs.get(i).get() == obj) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean remove(Object obj) {
        for (int i = 0; i < refs.size(); i++) {
            if (refs.get(i).get() == obj) {
                refs.remove(i);
                return true;
            }
        }

        return false;
    }
}
