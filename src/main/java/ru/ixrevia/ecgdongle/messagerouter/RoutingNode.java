/*
 * Routes a message one hop down a tree of tags, choosing a child listener by the tag that follows
 * its own.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoutingNode implements Route {
    /**
     * Copy-on-write, so listeners can be added or cleared while deliver iterates.
     */
    private final List<RouteListener> listeners = new CopyOnWriteArrayList<>();

    private final List<String> route;

    public RoutingNode(List<String> parentRoute, String tag) {
        List<String> fullRoute = new ArrayList<>(parentRoute.size()+1);
        fullRoute.addAll(parentRoute);
        fullRoute.add(tag);
        this.route = Collections.unmodifiableList(fullRoute);
    }

    public void addListener(RouteListener rl) {
        // Duplicates, as judged by equals, are skipped.
        if (!listeners.contains(rl)) listeners.add(rl);
    }

    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public List<String> getRoute() {
        return route;
    }

    @Override
    public String getRouteTag() {
        return route.get(route.size()-1);
    }

    @Override
    public void deliver(RoutableMessage<? extends Parcelable> message) {
        // For example, a node with route a receives a message routed a, b at index 0, advances it
        // to index 1, and passes it to the first listener whose tag is b. If no listener matches,
        // the message is dropped.
        RoutableMessage<? extends Parcelable> adv = message.advance();
        for (RouteListener listener: listeners) {
            if (adv.matchesCurrentTag(listener.getRouteTag())) {
                listener.deliver(adv);
                // Only the first matching listener receives the message.
                break;
            }
        }
    }
}
