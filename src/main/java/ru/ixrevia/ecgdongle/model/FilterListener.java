/*
 * Callback that receives new filter settings when filtering changes.
 */
package ru.ixrevia.ecgdongle.model;

import ru.ixrevia.transport.filter.FilterSettings;

public interface FilterListener {
    void onFilterChanged(final FilterSettings filterSettings);
}
