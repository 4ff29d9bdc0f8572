/*
 * Lock-guarded bounded stack of reusable instances: obtain pops the most recently recycled item,
 * or calls create outside the lock when empty and autocreate is set, else returns null. recycle
 * keeps an item only while fewer than capacity are pooled and drops the rest. create may run on
 * several threads at once.
 */
package app.util;

import java.util.ArrayList;

public abstract class ObjectPool<T> {
    protected final Object lock;
    private final int capacity;
    private final ArrayList<T> items;

    public ObjectPool(int capacity) {
        this.lock = new Object();
        this.capacity = capacity;
        this.items = new ArrayList<>(capacity);
    }

    public void clear() {
        synchronized (lock) {
            items.clear();
        }
    }

    public T obtain(boolean autocreate) {
        synchronized (lock) {
            if (this.items.size() > 0)
                return this.items.remove(this.items.size() - 1);
        }
        if (autocreate)
            return create();

        return null;
    }

    protected abstract T create();

    public void recycle(T sample) {
        synchronized (lock) {
            if (this.items.size() < this.capacity)
                this.items.add(sample);
        }
    }
}
