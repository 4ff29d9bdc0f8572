/*
 * Callback that receives each ControllerEvent a ResearchController accepts.
 */
package app.research.device;

public interface EventObserver {
    void onEvent(ResearchController device, ControllerEvent event);
}
