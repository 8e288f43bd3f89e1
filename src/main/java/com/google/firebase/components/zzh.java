/*
 * Delivers events to handlers registered per event class, each handler running on its own
 * executor. Until enablePublishingAndFlushPending runs, publish only queues events; that call then
 * replays the queue in arrival order, and publishes after it dispatch at once. Map and queue
 * changes happen under the instance lock, while handler dispatch happens outside it.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * A topic based pub/sub event system.
 */
class zzh implements Publisher, Subscriber {

  /**
   * Keyed by exact event class; publish looks up event.getType() directly, so handlers registered
   * for a supertype receive nothing.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap =
      new HashMap<>();

  /**
   * Events published before enablePublishingAndFlushPending() runs wait here in arrival order. Null
   * means publish delivers at once.
   */
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
  private final Executor defaultExecutor;

  zzh(Executor executor) {
    this.defaultExecutor = executor;
  }

  /**
   * Returns the live entry set rather than a copy; because the inner map is a ConcurrentHashMap,
   * publish can iterate it outside the lock while other threads subscribe or unsubscribe, without
   * a ConcurrentModificationException.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(
      Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = handlerMap.get(event.getType());

    if (handlers == null) {
      return Collections.emptySet();
    }

    return handlers.entrySet();
  }

  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    for (final Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
      // Each handler is handed to its own executor, so handlers may run concurrently and in no
      // fixed order.
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<>());
    }

    @SuppressWarnings({"rawtypes", "unchecked"}) // safe due to tying type & handler
    EventHandler<Object> rawHandler = (EventHandler) handler;

    // Subscribing the same handler again replaces its executor instead of adding a second entry.
    handlerMap.get(type).put(rawHandler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);

    if (!handlerMap.containsKey(type)) {
      return;
    }

    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(type);

    handlers.remove(handler);
    // Dropping the empty inner map keeps containsKey accurate for later subscribes.
    if (handlers.isEmpty()) {
      handlerMap.remove(type);
    }
  }

  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> oldQueue = null;

    // The queue is swapped out under the lock and replayed outside it. With the field now null,
    // each replayed event dispatches directly, and a second call finds nothing to flush.
    synchronized (this) {
      if (pendingEvents != null) {
        oldQueue = pendingEvents;
        pendingEvents = null;
      }
    }

    if (oldQueue != null) {
      for (Event<?> event : oldQueue) {
        publish(event);
      }
    }
  }
}
