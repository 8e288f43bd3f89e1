/*
 * Exercises zzh as an event bus. Events published before enablePublishingAndFlushPending are held,
 * then delivered in publish order when it is called, and later events arrive at once. Each handler
 * runs on the executor it subscribed with and receives only its exact event type. Null arguments
 * throw NullPointerException.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class zzhTest {
    private final List<Object> received = new ArrayList<>();
    private final EventHandler<String> handler = event -> received.add(event.getPayload());
    /**
     * Runs each task on the calling thread, so deliveries can be asserted straight after publish.
     */
    private final Executor direct = Runnable::run;

    @Test
    public void eventsWaitUntilEnabledThenArriveInOrder() {
        zzh bus = new zzh(direct);
        bus.subscribe(String.class, handler);
        bus.publish(new Event<>(String.class, "a"));
        bus.publish(new Event<>(String.class, "b"));
        // Nothing is delivered before enabling, even though the handler is subscribed.
        assertEquals(0, received.size());

        bus.enablePublishingAndFlushPending();
        assertEquals(Arrays.asList("a", "b"), received);
        bus.publish(new Event<>(String.class, "c"));
        assertEquals(Arrays.asList("a", "b", "c"), received);
    }

    @Test
    public void handlersGetTheirExactTypeOnTheirExecutorUntilUnsubscribed() {
        zzh bus = new zzh(direct);
        bus.enablePublishingAndFlushPending();
        List<Runnable> queued = new ArrayList<>();
        // Using queued::add as the executor stores the delivery instead of running it, so the test
        // decides when the handler runs.
        bus.subscribe(String.class, queued::add, handler);
        // This CharSequence handler never adds to received, showing that a String event is not
        // sent to supertype subscribers.
        bus.subscribe(CharSequence.class, event -> received.add("supertype"));
        bus.publish(new Event<>(String.class, "x"));
        assertEquals(0, received.size());
        queued.get(0).run();
        assertEquals(Arrays.asList("x"), received);

        bus.unsubscribe(String.class, handler);
        bus.publish(new Event<>(String.class, "y"));
        // After unsubscribing, publishing y queues no new delivery.
        assertEquals(1, queued.size());
    }

    @Test
    public void nullArgumentsAreRefused() {
        zzh bus = new zzh(direct);
        assertThrows(NullPointerException.class, () -> bus.publish(null));
        assertThrows(NullPointerException.class, () -> bus.subscribe(String.class, null));
        assertThrows(NullPointerException.class, () -> bus.subscribe(null, handler));
    }
}
