/*
 * Holds the single counter factory that AbstractSignal uses for reference counts.
 */
package app.dongle;

import app.util.CounterFactory;
import app.util.RefCounter;

public interface Factories
{

	CounterFactory counterFactory = new RefCounter.DefaultCounterFactory();

}
