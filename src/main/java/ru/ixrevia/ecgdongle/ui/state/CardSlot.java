package ru.ixrevia.ecgdongle.ui.state;

/**
 * Immutable holder of an index, label, count and enabled flag, all set once in the constructor.
 */
public class CardSlot {
    public final int index;
    public final String label;
    public final int count;
    public final boolean enabled;

    public CardSlot(int index, String label, int count, boolean enabled) {
        this.index = index;
        this.label = label;
        this.count = count;
        this.enabled = enabled;
    }
}
