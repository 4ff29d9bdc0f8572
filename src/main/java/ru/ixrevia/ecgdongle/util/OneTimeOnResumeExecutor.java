/*
 * Runs a task once, on the first ON_RESUME of the given lifecycle after construction, then
 * unregisters. If the lifecycle is already resumed, addObserver in the constructor brings the
 * observer up to that state and the task runs at once.
 */
package ru.ixrevia.ecgdongle.util;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class OneTimeOnResumeExecutor implements LifecycleObserver {
    private final Lifecycle owner;
    private final Runnable task;

    public OneTimeOnResumeExecutor(Lifecycle owner, Runnable task) {
        this.owner = owner;
        this.task = task;
        owner.addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        // Removing the observer first keeps later resumes from running the task again.
        owner.removeObserver(this);
        task.run();
    }
}
