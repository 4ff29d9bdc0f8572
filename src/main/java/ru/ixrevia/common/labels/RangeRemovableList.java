/*
 * Makes ArrayList's protected removeRange public, so callers can delete a half-open index range in
 * one call.
 */
package ru.ixrevia.common.labels;

import java.util.ArrayList;

public class RangeRemovableList<T> extends ArrayList<T>
{
	@Override
	public void removeRange(int fromIndex, int toIndex)
	{
		super.removeRange(fromIndex, toIndex);
	}
}
