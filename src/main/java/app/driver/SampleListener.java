/*
 * Callback that receives a batch of integer samples, registered through DongleDriver.setListener.
 */
package app.driver;

public interface SampleListener {
    void onSamples(int[] s);
}
