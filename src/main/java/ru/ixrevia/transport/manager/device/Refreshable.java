/*
 * Something that can report whether it is ready and be told to refresh.
 */
package ru.ixrevia.transport.manager.device;

public interface Refreshable {
    boolean isReady();

    void refresh();
}
