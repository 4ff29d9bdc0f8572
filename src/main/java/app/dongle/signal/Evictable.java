package app.dongle.signal;

/**
 * Eviction policy of an item held in {@link ObserverSlots}.
 */
public interface Evictable
{

	/**
	 * @return {@code true} to take an occupied slot and move its current item to a free one
	 */
	boolean shouldEvict();

}
