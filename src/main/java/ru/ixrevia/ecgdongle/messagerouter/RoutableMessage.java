/*
 * Carries a Parcelable payload along a list of string tags, with an index naming the tag the next
 * hop must match. advance returns a new message one tag further on and leaves this one unchanged.
 * Parceling writes only the tags not yet passed, so a message read back from a Parcel restarts at
 * index 0 with the same current tag.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

public class RoutableMessage<T extends Parcelable> implements Parcelable {

    private final List<String> route;
    private final int routeIndex; //index of the next tag to match
    private T payload;

    public RoutableMessage(List<String> route, T payload) {
        // Wrapped as unmodifiable, and shared rather than copied by every message made through
        // advance.
        this.route = Collections.unmodifiableList(route);
        this.payload = payload;
        this.routeIndex = 0;
    }

    private List<String> getRemainingRoute() {
        if (routeIndex == 0) return route;
        else return route.subList(routeIndex, route.size());
    }

    public RoutableMessage<T> advance() {
        return new RoutableMessage<>(route, payload, routeIndex+1);
    }

    public T getPayload() {
        return payload;
    }

    /**
     * Requires routeIndex to be below the route size; otherwise route.get throws.
     */
    public boolean matchesCurrentTag(String tag) {
        return tag.equals(route.get(routeIndex));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(getRemainingRoute());
        dest.writeParcelable(payload, flags);
    }

    private RoutableMessage(List<String> route, T payload, int routeIndex) {
        this.route = route;
        this.payload = payload;
        this.routeIndex = routeIndex;
    }

    protected RoutableMessage(Parcel in) {
        this.route = in.createStringArrayList();
        // The payload is read with this class's loader, so the payload's class must be visible to
        // that loader.
        this.payload = in.readParcelable(RoutableMessage.class.getClassLoader());
        this.routeIndex = 0;
    }

    public static final Creator<RoutableMessage> CREATOR = new Creator<RoutableMessage>() {
        @Override
        public RoutableMessage createFromParcel(Parcel source) {
            return new RoutableMessage(source);
        }

        @Override
        public RoutableMessage[] newArray(int size) {
            return new RoutableMessage[size];
        }
    };
}
