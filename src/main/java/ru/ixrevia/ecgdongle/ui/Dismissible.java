/*
 * One-method contract reporting whether the implementing screen may be dismissed.
 */
package ru.ixrevia.ecgdongle.ui;

public interface Dismissible {

    boolean isDismissible();
}
