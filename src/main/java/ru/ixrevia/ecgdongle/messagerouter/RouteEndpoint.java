/*
 * Ends a route with a handler: it holds its full tag path and passes each arriving message to its
 * MessageHandler.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteEndpoint implements Route {

    public interface MessageHandler {
        void handle(RoutableMessage<? extends Parcelable> message);
    }

    private final List<String> route;
    private final MessageHandler handler;

    public RouteEndpoint(List<String> route, MessageHandler handler) {
        this.route = Collections.unmodifiableList(route);
        this.handler = handler;
    }

    public RouteEndpoint(List<String> parentRoute, String tag, MessageHandler handler) {
        // The route is the parent path plus this tag; for example, parent a with tag b gives a, b.
        List<String> fullRoute = new ArrayList<>(parentRoute.size()+1);
        fullRoute.addAll(parentRoute);
        fullRoute.add(tag);
        this.route = Collections.unmodifiableList(fullRoute);
        this.handler = handler;
    }

    @Override
    public List<String> getRoute() {
        return route;
    }

    @Override
    public String getRouteTag() {
        // The route must be non-empty, or get throws.
        return route.get(route.size()-1);
    }

    @Override
    public void deliver(RoutableMessage<? extends Parcelable> message) {
        // Advances past the endpoint's own tag first. A message routed a, b arrives at index 1 and
        // reaches the handler at index 2, which equals the route length, so the handler should
        // read the payload rather than match more tags.
        handler.handle(message.advance());
    }
}
