/*
 * Factory contract for producing ReferenceCounted counters.
 */
package app.util;

public interface CounterFactory {

    ReferenceCounted create();

}
