/*
 * Joins Iterator and Closeable so callers can release the underlying resource once iteration ends.
 */
package ru.ixrevia.common.model;

import java.io.Closeable;
import java.util.Iterator;

public interface ClosableIterator<T> extends Iterator<T>, Closeable {
}
