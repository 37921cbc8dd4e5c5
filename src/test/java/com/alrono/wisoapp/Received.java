/*
 * Test helper. listen registers a new Received on the default bus, where onEvent takes posts of
 * any type, and all and last filter the kept events by class. The methods are synchronized because
 * posts and reads may happen on different threads.
 */
package com.alrono.wisoapp;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/** Keeps every event posted on the app's event bus while registered. */
public class Received {
    private final List<Object> events = new ArrayList<>();

    public static Received listen() {
        Received received = new Received();
        EventBus.getDefault().register(received);
        return received;
    }

    public synchronized void onEvent(Object event) {
        events.add(event);
    }

    public synchronized <T> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    public synchronized <T> T last(Class<T> type) {
        List<T> found = all(type);
        // Returns null when no event of that type has arrived.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
