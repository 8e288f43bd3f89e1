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

  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza =
      new HashMap<>();

  /**
   * Events published before zza() runs wait here in arrival order. Null means publish delivers at
   * once.
   */
  private Queue<Event<?>> zzb = new ArrayDeque<>();
  private final Executor zzc;

  zzh(Executor executor) {
    this.zzc = executor;
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(
      Event<?> event) {
    // Handlers are looked up by the exact event type only. Handlers registered for a supertype are
    // not matched.
    Map<EventHandler<Object>, Executor> handlers = zza.get(event.getType());

    if (handlers == null) {
      return Collections.emptySet();
    }

    // This returns the live ConcurrentHashMap view, so a concurrent subscribe or unsubscribe
    // during iteration does not throw.
    return handlers.entrySet();
  }

  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (zzb != null) {
        zzb.add(event);
        return;
      }
    }

    // Dispatch happens outside the lock. Each handler runs on the executor it subscribed with.
    for (final Map.Entry<EventHandler<Object>, Executor> entry : zza(event)) {
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, zzc, handler);
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!zza.containsKey(type)) {
      zza.put(type, new ConcurrentHashMap<>());
    }

    @SuppressWarnings({"rawtypes", "unchecked"}) // safe due to tying type & handler
    EventHandler<Object> rawHandler = (EventHandler) handler;

    // Subscribing the same handler again replaces its executor. It does not add a second entry.
    zza.get(type).put(rawHandler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);

    if (!zza.containsKey(type)) {
      return;
    }

    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = zza.get(type);

    handlers.remove(handler);
    if (handlers.isEmpty()) {
      zza.remove(type);
    }
  }

  final void zza() {
    Queue<Event<?>> oldQueue = null;

    synchronized (this) {
      if (zzb != null) {
        oldQueue = zzb;
        // Nulling the queue under the lock makes later publish calls deliver directly, so the
        // queued events are replayed only once.
        zzb = null;
      }
    }

    if (oldQueue != null) {
      for (Event<?> event : oldQueue) {
        publish(event);
      }
    }
  }
}
