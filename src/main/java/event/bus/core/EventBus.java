package event.bus.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process channels between the app's services and screens. Each channel holds any number of
 * listeners; a post reaches them on the posting thread, in the order they registered.
 */
public class EventBus {
    private static EventBus instance;
    private final SparseArray<List<EventListener>> channels = new SparseArray<>();

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void register(int channel, EventListener listener) {
        List<EventListener> listeners = channels.get(channel);
        if (listeners == null) {
            listeners = new ArrayList<>();
            channels.put(channel, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Removes every listener of the channel.
     */
    public synchronized void unregister(int channel) {
        channels.remove(channel);
    }

    public synchronized void unregister(int channel, EventListener listener) {
        List<EventListener> listeners = channels.get(channel);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void post(int channel) {
        deliver(channel, new Event(0, null));
    }

    public void post(int channel, int code) {
        deliver(channel, new Event(code, null));
    }

    public void post(int channel, Object payload) {
        deliver(channel, new Event(0, payload));
    }

    private void deliver(int channel, Event event) {
        List<EventListener> listeners;
        synchronized (this) {
            List<EventListener> registered = channels.get(channel);
            // A copy, so a listener may register or unregister while the event is delivered.
            listeners = registered == null ? new ArrayList<EventListener>() : new ArrayList<>(registered);
        }
        for (EventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
