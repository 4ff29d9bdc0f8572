/*
 * Adds to a route listener its full tag path, from the root down to itself.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import java.util.List;

public interface Route extends RouteListener {
    List<String> getRoute();

}
