/*
 * Tests EventHandler as it runs woven. Each test triggers its own event through an @EventTrigger
 * member of Trigger and checks what the listener methods appended to calls. A listener class's
 * methods are subscribed when the class is initialized, whether by constructing an instance or by
 * Class.forName. Instance methods run on the tracked instances, and static ones run without an
 * instance. The tests also cover ordering, thread filtering, failing and removed listeners, bad
 * listener declarations and garbage-collected listeners. calls is emptied before each test.
 */
package com.lanlelin.aspectjutil.eventmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanlelin.aspectjutil.eventmanager.label.EventListener;
import com.lanlelin.aspectjutil.eventmanager.label.EventTrigger;
import com.lanlelin.aspectjutil.eventmanager.label.OnEvent;
import com.lanlelin.aspectjutil.eventmanager.label.PreEvent;

/**
 * Runs woven at load time: surefire starts the JVM with the weaver agent, and META-INF/aop.xml names the aspects.
 * Each test has events and listener classes of its own.
 */
class EventHandlerTest {
	/**
	 * Shared by every test and listener, and emptied before each test, so a test sees only the
	 * calls of its own trigger.
	 */
	static final List<String> calls = new CopyOnWriteArrayList<>();

	/**
	 * These empty classes serve only as event keys, one per test. Unused is never triggered.
	 */
	static class Computed {}
	static class Assigned {}
	static class StaticCall {}
	static class ThreadCall {}
	static class Ordered {}
	static class Failing {}
	static class Removed {}
	static class Collected {}
	static class Unused {}

	/**
	 * Calling each annotated method, or setting the annotated field, publishes the event class
	 * named in its annotation.
	 */
	static class Trigger {
		@EventTrigger(Assigned.class)
		String field;

		@EventTrigger(Computed.class)
		String compute(String text, int times) {
			calls.add("compute");
			return text.repeat(times);
		}

		@EventTrigger(StaticCall.class)
		static void staticTrigger() {}

		@EventTrigger(ThreadCall.class)
		void threadTrigger() {}

		@EventTrigger(Ordered.class)
		void orderedTrigger() {}

		@EventTrigger(Failing.class)
		void failingTrigger() {}

		@EventTrigger(Removed.class)
		void removedTrigger() {}

		@EventTrigger(Collected.class)
		void collectedTrigger() {}
	}

	Trigger trigger = new Trigger();

	@BeforeEach
	void clearCalls() {
		calls.clear();
	}

	/**
	 * Builds "listener event args returned eventer member". For example, "pre Computed [ab, 2]
	 * null Trigger compute". A null eventer prints "static", and a null method prints the field's
	 * name instead.
	 */
	static String describe(String listener, EventInfo eventInfo) {
		EventInfo.EventerInfo eventerInfo = eventInfo.getEventerInfo();
		return String.join(" ", listener, eventInfo.getTriggeredEvent().getSimpleName(),
				Arrays.toString(eventInfo.getArgs()), String.valueOf(eventInfo.getReturnedValue()),
				eventerInfo.getEventer() == null ? "static" : eventerInfo.getEventer().getClass().getSimpleName(),
				eventerInfo.getMethod() == null ? eventerInfo.getField().getName() : eventerInfo.getMethod().getName());
	}

	@EventListener
	static class MethodListener {
		@PreEvent(Computed.class)
		void before(EventInfo eventInfo) {
			calls.add(describe("pre", eventInfo));
		}

		@OnEvent(Computed.class)
		void after(EventInfo eventInfo) {
			calls.add(describe("on", eventInfo));
		}
	}

	@Test
	void preEventListenerRunsBeforeAndOnEventListenerAfterTriggerMethod() {
		// The instance is not kept here. Because gcSubject is not set, the tracker holds it, as
		// HeldListener shows.
		new MethodListener();

		assertEquals("abab", trigger.compute("ab", 2));
		// The PreEvent listener runs before the trigger method and sees null as the returned
		// value. The OnEvent listener runs after it and sees "abab".
		assertEquals(List.of("pre Computed [ab, 2] null Trigger compute", "compute",
				"on Computed [ab, 2] abab Trigger compute"), calls);
	}

	@EventListener
	static class FieldListener {
		@PreEvent(Assigned.class)
		void before(EventInfo eventInfo) {
			calls.add(describe("pre", eventInfo));
		}

		@OnEvent(Assigned.class)
		void after(EventInfo eventInfo) {
			calls.add(describe("on", eventInfo));
		}
	}

	@Test
	void settingTriggerFieldPublishesAssignedValue() {
		new FieldListener();

		// For a field trigger, args is null and the returned value is the assigned value, for both
		// the pre and the on listener.
		trigger.field = "value";
		assertEquals(List.of("pre Assigned null value Trigger field", "on Assigned null value Trigger field"), calls);
	}

	@EventListener
	static class StaticListener {
		@OnEvent(StaticCall.class)
		static void onStaticCall(EventInfo eventInfo) {
			calls.add(describe("on", eventInfo));
		}
	}

	@Test
	void staticListenerMethodRunsWithoutInstance() throws Exception {
		// Class.forName initializes the class without an instance, which is enough for a static
		// listener. The eventer is null and the args are empty.
		Class.forName(StaticListener.class.getName());

		Trigger.staticTrigger();
		assertEquals(List.of("on StaticCall [] null static staticTrigger"), calls);
	}

	@EventListener
	static class ThreadListener {
		final String name;

		ThreadListener(String name) {
			this.name = name;
		}

		@OnEvent(ThreadCall.class)
		void amongInstancesInThread(EventInfo eventInfo) {
			calls.add("in thread " + name);
		}

		@OnEvent(value = ThreadCall.class, amongInstancesInThread = false)
		void amongAllInstances(EventInfo eventInfo) {
			calls.add("all " + name);
		}
	}

	@Test
	void amongInstancesInThreadSkipsInstancesMadeOnOtherThreads() throws Exception {
		// One instance is made here and one on another thread. The join makes sure both exist
		// before the trigger.
		new ThreadListener("here");
		Thread thread = new Thread(() -> new ThreadListener("there"));
		thread.start();
		thread.join();

		trigger.threadTrigger();
		// The default listener runs only on "here", made by the publishing thread. The
		// amongInstancesInThread=false listener runs on both instances. The size of 3 rules out
		// duplicate calls.
		assertEquals(Set.of("all here", "all there", "in thread here"), new TreeSet<>(calls));
		assertEquals(3, calls.size());
	}

	@EventListener
	static class OrderListener {
		@OnEvent(value = Ordered.class, orderForEachEvent = 3)
		static void third(EventInfo eventInfo) {
			calls.add("3");
		}

		@OnEvent(value = Ordered.class, orderForEachEvent = 1)
		static void first(EventInfo eventInfo) {
			calls.add("1");
		}

		@OnEvent(Ordered.class)
		static void unordered(EventInfo eventInfo) {
			calls.add("0");
		}

		@OnEvent(value = Ordered.class, orderForEachEvent = 2)
		static void second(EventInfo eventInfo) {
			calls.add("2");
		}

		@OnEvent(value = Ordered.class, orderForEachEvent = 2)
		static void alsoSecond(EventInfo eventInfo) {
			calls.add("2");
		}
	}

	@Test
	void orderForEachEventSetsCallingOrder() throws Exception {
		Class.forName(OrderListener.class.getName());

		trigger.orderedTrigger();
		// The method without orderForEachEvent runs before order 1. The two order-2 methods both
		// run, because the comparator keeps distinct units with an equal order.
		assertEquals(List.of("0", "1", "2", "2", "3"), calls);
	}

	@Test
	void listenersOfOneEventAddedOnTwoThreadsAtOnceBothStay() throws Exception {
		// The first two look-ups return only once both have been made, as when two listener classes of the
		// same event are initialized at once on two threads.
		CyclicBarrier bothLookedUp = new CyclicBarrier(2);
		// Counts the lookups. Only the first two wait at the barrier, so later lookups pass
		// straight through.
		AtomicInteger lookups = new AtomicInteger();
		Map<Class<?>, Set<SubscriberMethodUnit>> subscriberMethodMap = new ConcurrentHashMap<>() {
			@Override
			public Set<SubscriberMethodUnit> get(Object key) {
				Set<SubscriberMethodUnit> subscriberMethodUnitSet = super.get(key);
				try {
					if (lookups.getAndIncrement() < 2) {
						bothLookedUp.await(10, TimeUnit.SECONDS);
					}
				} catch (Exception exception) {
					throw new IllegalStateException(exception);
				}
				return subscriberMethodUnitSet;
			}
		};
		// Two distinct methods of the same class are added for the same event, one on each thread.
		Method first = OrderListener.class.getDeclaredMethod("first", EventInfo.class);
		Method second = OrderListener.class.getDeclaredMethod("second", EventInfo.class);

		Thread thread = new Thread(() -> EventHandler.aspectOf().addMethodToEventSubscriberMethodMap(
				subscriberMethodMap, first, OrderListener.class, new Class<?>[] {Unused.class}, true, new int[0]));
		thread.start();
		EventHandler.aspectOf().addMethodToEventSubscriberMethodMap(
				subscriberMethodMap, second, OrderListener.class, new Class<?>[] {Unused.class}, true, new int[0]);
		thread.join();
		// Both units must survive the race, even though each thread looked up the map before the
		// other added anything.
		assertEquals(2, subscriberMethodMap.get(Unused.class).size());
	}

	@EventListener
	static class FailingListener {
		@OnEvent(Failing.class)
		void fail(EventInfo eventInfo) {
			calls.add("fail");
			throw new IllegalStateException("listener failure");
		}
	}

	@Test
	void failingListenerMakesTriggerThrowAndIsNotCalledAgain() {
		new FailingListener();

		// The listener's exception reaches the trigger's caller as a RuntimeException whose
		// message names the listener method.
		RuntimeException exception = assertThrows(RuntimeException.class, trigger::failingTrigger);
		assertTrue(exception.getMessage().contains(FailingListener.class.getName() + ".fail"), exception.getMessage());

		// The second trigger neither throws nor calls fail again, so calls holds a single "fail".
		trigger.failingTrigger();
		assertEquals(List.of("fail"), calls);
	}

	@EventListener
	static class RemovedListener {
		@PreEvent(Removed.class)
		static void before(EventInfo eventInfo) {
			calls.add("before");
		}

		@OnEvent(Removed.class)
		static void after(EventInfo eventInfo) {
			calls.add("after");
		}

		@PreEvent(Removed.class)
		@OnEvent(Removed.class)
		static void both(EventInfo eventInfo) {
			calls.add("both");
		}
	}

	@Test
	void removedListenerMethodsAreNotCalled() throws Exception {
		Class.forName(RemovedListener.class.getName());
		trigger.removedTrigger();
		// Four calls: before, after, and both twice, once as a pre and once as an on listener.
		assertEquals(4, calls.size());
		calls.clear();

		Method after = RemovedListener.class.getDeclaredMethod("after", EventInfo.class);
		Method before = RemovedListener.class.getDeclaredMethod("before", EventInfo.class);
		Method both = RemovedListener.class.getDeclaredMethod("both", EventInfo.class);
		// Removing the OnEvent subscription returns true. Removing the PreEvent one returns the
		// events it was removed from. The last call passes null as its second argument.
		assertTrue(EventHandler.removeMethodFromOnEventSubscription(after, RemovedListener.class, Removed.class));
		assertEquals(List.of(Removed.class), EventHandler.removeMethodFromPreEventSubscription(before, RemovedListener.class));
		EventHandler.removeMethodFromSubscription(both, null);

		trigger.removedTrigger();
		assertEquals(List.of(), calls);
	}

	@EventListener
	static class BadSignatureListener {
		@OnEvent(Unused.class)
		void bad(String text) {}
	}

	@EventListener
	interface ListenerInterface {
		Object initialized = new Object();
	}

	@Test
	void badListenerSignatureOrInterfaceFailsClassInitialization() {
		// The listener method takes a String instead of EventInfo, so initializing the class
		// fails. The cause's message starts with "Bad method signature".
		Throwable error = assertThrows(ExceptionInInitializerError.class, BadSignatureListener::new);
		assertTrue(error.getCause().getMessage().startsWith("Bad method signature"), error.getCause().getMessage());

		// An @EventListener interface is rejected too. Its field's non-constant initializer gives
		// the interface a static initializer, so Class.forName initializes it and the error shows.
		error = assertThrows(ExceptionInInitializerError.class, () -> Class.forName(ListenerInterface.class.getName()));
		assertTrue(error.getCause().getMessage().contains("is interface"), error.getCause().getMessage());
	}

	@EventListener(gcSubject = true)
	static class CollectableListener {
		@OnEvent(Collected.class)
		void onCollected(EventInfo eventInfo) {
			calls.add("collectable");
		}
	}

	@EventListener
	static class HeldListener {
		@OnEvent(Collected.class)
		void onCollected(EventInfo eventInfo) {
			calls.add("held");
		}
	}

	@Test
	void onlyGcSubjectListenersStopReceivingEventsOnceCollected() throws Exception {
		// Only a weak reference to this instance stays. HeldListener is kept by the tracker even
		// though this test holds no reference to it.
		WeakReference<Object> collectable = new WeakReference<>(new CollectableListener());
		new HeldListener();
		// Up to 100 rounds of System.gc() with a 10 ms pause, until the weak reference clears.
		for (int attempt = 0; collectable.get() != null && attempt < 100; attempt++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(collectable.get());

		trigger.collectedTrigger();
		assertEquals(List.of("held"), calls);
	}
}
