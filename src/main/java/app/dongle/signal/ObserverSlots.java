package app.dongle.signal;

import java.util.Arrays;

/**
 * Fixed-size slots for {@link Evictable} items.
 * <br/>
 *
 * If the requested slot is taken, an item whose {@link Evictable#shouldEvict()} returns {@code true}
 * takes it and moves the previous item to the nearest free slot; otherwise the new item goes to the nearest free slot.
 */
public class ObserverSlots
{

	public final Evictable[] slots;


	public ObserverSlots(int dimension)
	{
		this.slots = new Evictable[dimension];
	}


	private int findFreeSlot(int position)
	{
		int s = position == 0 ? +1 : -1;
		int i = position + s;
		while (slots[i] != null && i != position) {
			i += s;
			if (i == -1) {
				i = slots.length - 1;
			} else if (i == slots.length) {
				i = 0;
			}
		}
		return i;
	}


	public void add(int index,
	                Evictable newEvictable)
	{
		// An index past the end is clamped to the last slot. When findFreeSlot finds no space, the
		// displaced or new item is dropped.
		int i = index >= slots.length ? slots.length - 1 : index;
		if (slots[i] == null) {
			slots[i] = newEvictable;
		} else {
			if (newEvictable.shouldEvict()) {
				Evictable tmp = slots[i];
				slots[i] = newEvictable;
				int tmpI = findFreeSlot(i);
				if (tmpI != i) {
					slots[tmpI] = tmp;
				}
			} else {
				int tmpI = findFreeSlot(i);
				if (tmpI != i) {
					slots[tmpI] = newEvictable;
				}
			}
		}
	}


	public void clear()
	{
		Arrays.<Evictable>fill(slots, null);
	}


}
