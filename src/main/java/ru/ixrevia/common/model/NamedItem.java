/*
 * Pairs an integer number with a text label. The number is also the IdHolder id, so setId changes
 * what getNumber returns.
 */
package ru.ixrevia.common.model;

import ru.ixrevia.common.database.IdHolder;

public class NamedItem implements IdHolder {
    int index;
    String label;

    public NamedItem(int index, String label) {
        this.index = index;
        this.label = label;
    }

    @Override
    public void setId(int id) {
        index = id;
    }

    @Override
    public int getId() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public int getNumber() {
        return index;
    }

}
