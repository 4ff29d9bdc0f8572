/*
 * Holds frames and windows in ascending index order until the detector releases them. lastIndex is
 * the release boundary: nothing at or below it is accepted, and truncate raises it while moving
 * released entries out. maxIndex is the highest index ever added, and truncate does not lower it.
 * indexOf finds an index either as an entry's own index or inside a window's range. truncate
 * splits a window that straddles the cut, so only its lower part is released.
 */
package ru.ixrevia.common.detect;

import app.channel.ChannelState;
import app.dongle.signal.Signal;
import ru.ixrevia.common.labels.RangeRemovableList;

import java.util.ArrayList;
import java.util.List;

public class FeatureList {

    /**
     * Set to each feature added with a new highest index.
     */
    Signal first;
    /**
     * Last entry taken by a removal that starts at position 0. truncate may replace it with the
     * lower half of a split window.
     */
    Signal last;
    private final RangeRemovableList<Signal> features = new RangeRemovableList<>();

    protected int lastIndex = -1;

    /**
     * The FeatureWindow entries of the list, kept in step on add, removal and split.
     */
    List<FeatureWindow> windows = new ArrayList<>();

    public Signal getFeature(int index) {
        return features.get(index);
    }

    public Signal featureAt(int index) {
        // Gives null for any negative result, such as an index below the boundary or above the
        // highest added.
        int i = indexOf(index);
        return i < 0 ? null : features.get(i);
    }

    int maxIndex = -1;

    final ChannelState detector;

    public FeatureList(ChannelState detector) {
        this.detector = detector;
    }

    private int removeFeatures(int min, int max, ArrayList<Signal> evicted) {
        // Acts only on a non-empty range whose min is at least 0. evicted is cleared and refilled
        // with the removed entries.
        if (max > min && min >= 0) {
            int count = features.size();
            if (evicted != null) {
                evicted.clear();
                evicted.addAll(features.subList(min, max));
            }
            // Removing from the front moves the boundary to the last removed entry, or to its end
            // when that entry is a window.
            if (min == 0) {
                last = features.get(max - 1);
                if (last instanceof FeatureWindow) {
                    lastIndex = ((FeatureWindow) last).getEnd();
                } else {
                    lastIndex = last.getIndex();
                }
            }
            unlinkFeatures(min, max);
            features.removeRange(min, max);
            // Returns how many entries were removed.
            return count - features.size();
        }

        return 0;
    }

    private void unlinkFeatures(int min, int max) {
        for (int i = min; i < max; i++) {
            Signal feature = features.get(i);
            if (feature instanceof FeatureWindow) {
                windows.remove(feature);
            }
        }
    }

    public int getStart() {
        return lastIndex;
    }

    // Returns the list position, or -2 (before start), -3 (after last), -4 (not found).
    public int indexOf(int index) {
        if (index < this.lastIndex) {
            return -2;
        }
        if (index > this.maxIndex) {
            return -3;
        }
        // Starts from maxIndex - index clamped to the list bounds, then scans down when that
        // entry's index is higher, or up otherwise. For example, maxIndex 20 and index 15 start at
        // position 5.
        int i = maxIndex - index;
        if (i < 0) {
            i = 0;
        }
        if (i >= features.size()) {
            i = features.size() - 1;
        }
        if (i < 0) {
            return -4;
        }
        Signal c = features.get(i);
        if (c.getIndex() == index) {
            return i;
        }
        if (c.getIndex() > index) {
            for (; i >= 0; i--) {
                c = features.get(i);
                if (c.getIndex() == index) {
                    return i;
                }
                if (c.getIndex() < index) {
                    // An entry below the target still matches when it is a window whose end
                    // reaches the target.
                    if (c instanceof FeatureWindow) {
                        if (((FeatureWindow) c).endIndex >= index) {
                            return i;
                        }
                    }
                    return -4;
                }
            }
            return -4;
        } else {
            for (; i < features.size(); i++) {
                c = features.get(i);
                if (c.getIndex() == index) {
                    return i;
                }
                if (c.getIndex() >= index) {
                    break;
                }
                if (c instanceof FeatureWindow) {
                    if (((FeatureWindow) c).endIndex >= index) {
                        return i;
                    }
                }
            }
        }

        return -4;
    }

    /**
     * Position of the last entry that starts before i. Returns -2 when none does or when i is at
     * or below the boundary.
     */
    public int previousIndex(int i) {
        if (i <= this.lastIndex) {
            return -2;
        }
        int index = indexOf(i);
        // When i is not held, a linear scan finds the first entry at or above i, and the entry
        // before it is returned.
        if (index == -4) {
            for (int j = 0; j < features.size(); j++) {
                if (features.get(j).getIndex() >= i) {
                    if (j == 0) {
                        return -2;
                    }
                    return j - 1;
                }
            }
            return size() - 1;
        } else
        if (index == -3) {
            return size() - 1;
        }
        // A window that covers i starts before it, so the window's own position is returned.
        if (index >= 0 && features.get(index).getIndex() < i) {
            return index;
        }
        if (index == -2 || index == 0) {
            return -2;
        }
        return index - 1;
    }

    public void addFeature(Signal feature) {
        int index = feature.getIndex();
        // Indices at or below the boundary, and a repeat of the highest index, are ignored.
        if (index <= this.lastIndex) {
            return;
        }
        if (index > this.maxIndex) {
            this.maxIndex = index;
            first = feature;
            this.features.add(feature);
        } else if (index == this.maxIndex) {
            return;
        } else {
            // A lower index is inserted after the last entry with a smaller index, walking back
            // from the end. An i of -1 inserts at the front.
            for (int i = features.size() - 1; i >= -1; i--) {
                Signal f = i < 0 ? null : features.get(i);
                if (f == null || f.getIndex() < index) {
                    features.add(i + 1, feature);
                    break;
                }
            }
        }
        if (feature instanceof FeatureWindow) {
            windows.add(((FeatureWindow) feature));
        }
    }

    public void truncate(int lastIndex, ArrayList<Signal> evicted) {
        int i = indexOf(lastIndex);
        // When the cut index is not held, everything up to the preceding entry is removed. When
        // there is no such entry, only the boundary moves.
        if (i < 0) {
            i = previousIndex(lastIndex);
            if (i == -2) {
                this.lastIndex = lastIndex;
                return;
            }
            int size = size();
            removeFeatures(0, Math.min(size, i + 1), evicted);
        } else {
            int size = size();
            if (removeFeatures(0, Math.min(size, i + 1), evicted) > 0) {
                if (last instanceof FeatureWindow) {
                    FeatureWindow lastWindow = (FeatureWindow) last;
                    // A window that straddles the cut is split. For example, window 10..20 cut at
                    // 14 releases 10..14 and puts 15..20 back at the front.
                    if (lastWindow.endIndex > lastIndex) {
                        FeatureWindow splitFirst = new FeatureWindow(detector, lastWindow.lead, lastWindow.startIndex, lastIndex, lastWindow.flagged);
                        FeatureWindow splitSecond = new FeatureWindow(detector, lastWindow.lead, lastIndex + 1, lastWindow.endIndex, lastWindow.flagged);

                        features.add(0, splitSecond);
                        windows.add(splitSecond);

                        if (evicted != null) {
                            evicted.remove(evicted.size() - 1);
                            evicted.add(splitFirst);
                        }

                        last = splitFirst;
                    }
                }
            }
        }
        // The boundary ends at the cut index even when removeFeatures set it to a window's end.
        this.lastIndex = lastIndex;

    }

    public int size() {
        return features.size();
    }
}
