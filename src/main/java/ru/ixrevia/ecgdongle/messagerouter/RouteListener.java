/*
 * Anything that can be selected by its tag and then given a routed message.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import android.os.Parcelable;

public interface RouteListener {
    String getRouteTag();
    void deliver(RoutableMessage<? extends Parcelable> message);
}
