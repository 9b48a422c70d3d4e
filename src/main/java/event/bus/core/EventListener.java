/*
 * Callback through which EventBus hands each posted Event to a registered listener.
 */
package event.bus.core;

public interface EventListener {
    void onEvent(Event e);
}
