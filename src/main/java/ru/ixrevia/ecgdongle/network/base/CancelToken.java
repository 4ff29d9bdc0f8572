/*
 * Holds no state or operations; AsyncRequest only tests whether its canceller field refers to one.
 */
package ru.ixrevia.ecgdongle.network.base;

public class CancelToken {
}
