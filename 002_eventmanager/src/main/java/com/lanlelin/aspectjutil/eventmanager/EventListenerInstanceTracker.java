package com.lanlelin.aspectjutil.eventmanager;

import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;

import com.lanlelin.aspectjutil.eventmanager.label.EventListener;

/**
 * Tracks the instances of a class annotated with {@link EventListener}, one aspect instance per such class,
 * together with the id of the thread that constructed each.
 * <p>Instances of a class whose {@link EventListener#gcSubject()} is true are held weakly, so that they can
 * be garbage collected; the others are held until the end.
 */
@Aspect("pertypewithin(@com.lanlelin.aspectjutil.eventmanager.label.EventListener *)")
public class EventListenerInstanceTracker {
	/**
	 * Tracked instances, compared by identity, and the ids of the threads that constructed them.
	 */
	private final Map<WeakReference<Object>, Long> listenerMap = new ConcurrentHashMap<>();

	/**
	 * Keeps the instances of classes whose gcSubject is false.
	 */
	private final Queue<Object> heldListeners = new ConcurrentLinkedQueue<>();

	/**
	 * Runs once for each class of the instance's lineage that this aspect tracks,
	 * after the part of the construction belonging to that class.
	 */
	@AfterReturning("initialization(new(..)) && this(listener)")
	public void afterListenerInitialization(Object listener) {
		if (!listener.getClass().getAnnotation(EventListener.class).gcSubject()) {
			heldListeners.add(listener);
		}
		listenerMap.put(new WeakReference<>(listener), Thread.currentThread().getId());
	}

	/**
	 * @param listenerClass	The listener class
	 * @return	The tracked instances of exactly the listenerClass, not of its sub classes,
	 * and the ids of the threads that constructed them.
	 */
	public Map<Object, Long> getListeners(Class<?> listenerClass) {
		Map<Object, Long> listeners = new IdentityHashMap<>();
		for (Map.Entry<WeakReference<Object>, Long> listenerEntry : listenerMap.entrySet()) {
			Object listener = listenerEntry.getKey().get();
			if (listener == null) {
				listenerMap.remove(listenerEntry.getKey());
			}
			else if (listener.getClass() == listenerClass) {
				listeners.put(listener, listenerEntry.getValue());
			}
		}
		return listeners;
	}
}
