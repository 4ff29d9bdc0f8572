/*
 * Static tables of chart option values: three voltage scales, four speed options and seventeen int
 * values for plot colors.
 */
package ru.ixrevia.common;

public class ChartDefaults {
    public final static float[] voltageScales = {0.2f, 0.1f, 0.05f};
    public final static int[] speedOptions = {10, 25, 50, 100};
    public final static int[] plotColors = new int[] {
            -27412, -1441537, -4980481, -1024, -16711732,
            -16737669, -16711936, -16736256, -24064, -2314917,
            -6645760, -13107061, -16776961, -8026625, -65536,
            -27500, -6815744};
}
