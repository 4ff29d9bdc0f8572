/*
 * Single query reporting whether the implementer can currently go back.
 */
package ru.ixrevia.ecgdongle.ui;

public interface BackHandler {

    boolean canGoBack();
}
