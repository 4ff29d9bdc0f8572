/*
 * Base fragment that joins the message routing tree. A parent stores its route in the arguments
 * with putParentRoute. The subclass then calls initRouter with its own tag, which builds a
 * RoutingNode, and after that getRouteTag and deliver forward to that node.
 */
package ru.ixrevia.ecgdongle.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.ecgdongle.messagerouter.RouteListener;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.messagerouter.RoutingNode;

public abstract class RoutableFragment extends Fragment implements RouteListener {

    protected RoutingNode router;

    protected static void putParentRoute(Bundle bundle, List<String> parentRoute) {
        if (parentRoute instanceof ArrayList) {
            bundle.putStringArrayList("parentRoute", (ArrayList<String>) parentRoute);
        } else {
            bundle.putStringArrayList("parentRoute", new ArrayList<>(parentRoute));
        }
    }

    @Override
    public String getRouteTag() {
        // Without a router, the tag falls back to the fragment tag, then to the simple class name.
        return router != null ? router.getRouteTag() : (getTag() != null ? getTag() : getClass().getSimpleName());
    }

    @Override
    public void deliver(RoutableMessage<? extends Parcelable> message) {
        // router stays null until initRouter finds a parentRoute argument, so delivering before
        // that raises a NullPointerException.
        router.deliver(message);
    }

    protected void initRouter(String routeTag) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            ArrayList<String> route = bundle.getStringArrayList("parentRoute");

            if (route != null) {
                router = new RoutingNode(route, routeTag);
            }
        }
    }
}
