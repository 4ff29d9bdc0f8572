/*
 * Holds process-wide static settings: the fixed sample storage format, two constant flags, and two
 * flags that can be changed at runtime.
 */
package ru.ixrevia.ecgdongle;

import ru.ixrevia.common.storage.archive.StorageType;

public class AppConfig {

    public static final StorageType sampleFormat = StorageType.Format16;

    public static final boolean verbose = false;

    public static boolean autoConnect = true;
    public static boolean simulate = false;
    public static final boolean logging = false;
}
