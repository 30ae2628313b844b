/*
 * Collects event listener methods when an annotated listener class is statically initialized, and
 * invokes them when a trigger method executes or a trigger field is set. The static-initialization
 * advice walks the class and its super classes through huntListenerMethods. That walk registers
 * each qualifying method, with its owner class, thread flag and order, into one of two static maps
 * keyed by event class: preEventMethodMap or onEventMethodMap. The trigger advices build an
 * EventInfo from the join point and hand it to publishEvent, which reads the matching map, invokes
 * static methods directly and instance methods on instances reported by
 * EventListenerInstanceTracker, and drops any unit whose invocation throws. Both maps are shared
 * by every thread and by the public removal methods, and a single instance of this aspect is
 * created in the static initializer and returned by aspectOf.
 */
package com.lanlelin.aspectjutil.eventmanager;

import com.lanlelin.aspectjutil.adviseutil.Util;
import com.lanlelin.aspectjutil.eventmanager.label.EventTrigger;
import com.lanlelin.aspectjutil.eventmanager.label.OnEvent;
import com.lanlelin.aspectjutil.eventmanager.label.PreEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.aspectj.lang.Aspects;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages event publication and subscription.
 * <p>When a class annotated with
 * {@link com.lanlelin.aspectjutil.eventmanager.label.EventListener}
 * is statically initialized, the methods of the class and of its super classes
 * annotated with {@link OnEvent} or {@link PreEvent} are collected as
 * event listener methods.
 * Such a method should have only an {@link EventInfo} parameter.
 * <p>Non-private event listener methods of a super class which are overridden
 * in a descendant class are ignored, as are package-visibility event listener
 * methods of a super class in other package.
 * Private event listener methods are collected only from the annotated class itself.
 * Applying the annotation to an interface causes a RuntimeException.
 * <p>Executing a method or setting a field annotated with {@link EventTrigger}
 * publishes the event: {@link PreEvent} listener methods are invoked before,
 * and {@link OnEvent} listener methods after.
 * Non-static event listener methods are invoked on the instances tracked by
 * {@link EventListenerInstanceTracker}; when amongInstancesInThread is true,
 * only on the instances tracked for the current thread.
 * That attribute is ignored for static event listener methods.
 * <p>An event listener method which throws is removed from the subscription,
 * and a RuntimeException listing such methods is thrown after publishing.
 */
@Aspect
public class EventHandler {
	/**
	 * Shared by every advice; each message is built only after the matching level check, so
	 * String.format costs nothing when that level is off.
	 */
	protected static Logger logger = LoggerFactory.getLogger(EventHandler.class);

	/**
	 * Map whose key is event class, and value is a set of {@link SubscriberMethodUnit}
	 * of methods annotated with {@link OnEvent}.
	 *
	 * <p>This collection plays role of subscriber per event.
	 */
	protected static Map<Class<?>, Set<SubscriberMethodUnit>> onEventMethodMap = new ConcurrentHashMap<>();

	/**
	 * Map whose key is event class, and value is a set of {@link SubscriberMethodUnit}
	 * of methods annotated with {@link PreEvent}.
	 *
	 * <p>This collection plays role of subscriber per event.
	 */
	protected static Map<Class<?>, Set<SubscriberMethodUnit>> preEventMethodMap = new ConcurrentHashMap<>();

	/**
	 * Constant that represent the method {@link Modifier#PUBLIC}, {@link Modifier#PROTECTED},
	 * or {@link Modifier#PRIVATE} modifier, by bitwise OR.
	 */
	public static final int VisibilityModifiersExceptPackageLevel = 0x07;

	/**
	 * Orders the entries of every per-event ConcurrentSkipListSet and decides which entries count
	 * as duplicates. Such a set treats two units as the same element when this comparator returns
	 * zero, so the comparator sets both the invocation order and which additions are rejected.
	 */
	protected static SubscriberMethodUnitComparator subscriberMethodUnitComparator;

	static {
		subscriberMethodUnitComparator = new SubscriberMethodUnitComparator();
	}

	/**
	 * Removes entries for method from the set registered for one event in the given map, and
	 * reports whether anything was removed. A null method or event, or an event with no set, gives
	 * false. With methodClass given, only the first entry whose owner equals it is removed and the
	 * loop stops. With methodClass null, every entry for the method is removed whatever its owner;
	 * for example, an inherited method collected for two listener subclasses loses both entries.
	 * The map is compared with preEventMethodMap only to label the debug message.
	 */
	protected static boolean removeMethodFromSubscription(
			Map<Class<?>, Set<SubscriberMethodUnit>> subscriberMethodMap, Method method, Class<?> methodClass, Class<?> event) {

		boolean methodRemoved = false;

		if (method == null || event == null) {
			return methodRemoved;
		}

		Set<SubscriberMethodUnit> subscriberMethodUnitSet = subscriberMethodMap.get(event);
		if (subscriberMethodUnitSet == null) {
			return methodRemoved;
		}

		Iterator<SubscriberMethodUnit> subscriberMethodUnitIterator = subscriberMethodUnitSet.iterator();
		while (subscriberMethodUnitIterator.hasNext()) {
			SubscriberMethodUnit subscriberMethodUnit = subscriberMethodUnitIterator.next();
			// Method equality compares declaring class, name and parameter types, so an entry
			// matches only the very method declared in that class, not an override of it.
			if (!method.equals(subscriberMethodUnit.getMethod())) {
				continue;
			}

			if (methodClass != null) {
				if (methodClass.equals(subscriberMethodUnit.getMethodClass())) {
					// Removing through the iterator lets the walk go on over the remaining
					// entries; ConcurrentSkipListSet iterators support remove and never throw
					// ConcurrentModificationException.
					subscriberMethodUnitIterator.remove();
					methodRemoved = true;
					if (logger.isDebugEnabled()) {
						logger.debug(String.format(
								"Removed %1$s method of %2$s class from %3$s subscription of %4$s event",
								method.toString(),
								methodClass.toString(),
								((subscriberMethodMap == EventHandler.preEventMethodMap) ? ("PreEvent") : ("OnEvent")),
								event.toString()));
					}
					break;
				}
			}
			else {
				subscriberMethodUnitIterator.remove();
				methodRemoved = true;
				if (logger.isDebugEnabled()) {
					logger.debug(String.format(
							"Removed %1$s method of %2$s class from %3$s subscription of %4$s event",
							method.toString(),
							subscriberMethodUnit.getMethodClass().toString(),
							((subscriberMethodMap == EventHandler.preEventMethodMap) ? ("PreEvent") : ("OnEvent")),
							event.toString()));
				}
			}
		}

		return methodRemoved;
	}

	public static boolean removeMethodFromPreEventSubscription(Method method, Class<?> methodClass, Class<?> event) {
		return removeMethodFromSubscription(preEventMethodMap, method, methodClass, event);
	}

	/**
	 * Walks every event currently keyed in preEventMethodMap and returns the events from which at
	 * least one entry was removed; an empty list means the method was found nowhere. Key iteration
	 * of ConcurrentHashMap is weakly consistent, so events added by other threads during the walk
	 * may or may not be visited.
	 */
	public static List<Class<?>> removeMethodFromPreEventSubscription(Method method, Class<?> methodClass) {
		List<Class<?>> eventList = new ArrayList<>();

		Iterator<Class<?>> eventClassIterator = preEventMethodMap.keySet().iterator();
		while (eventClassIterator.hasNext()) {
			Class<?> event = eventClassIterator.next();
			if (removeMethodFromSubscription(preEventMethodMap, method, methodClass, event)) {
				eventList.add(event);
			}
		}

		return eventList;
	}

	public static boolean removeMethodFromOnEventSubscription(Method method, Class<?> methodClass, Class<?> event) {
		return removeMethodFromSubscription(onEventMethodMap, method, methodClass, event);
	}

	/**
	 * Same walk as the PreEvent overload, over onEventMethodMap.
	 */
	public static List<Class<?>> removeMethodFromOnEventSubscription(Method method, Class<?> methodClass) {
		List<Class<?>> eventList = new ArrayList<>();

		Iterator<Class<?>> eventClassIterator = onEventMethodMap.keySet().iterator();
		while (eventClassIterator.hasNext()) {
			Class<?> event = eventClassIterator.next();
			if (removeMethodFromSubscription(onEventMethodMap, method, methodClass, event)) {
				eventList.add(event);
			}
		}

		return eventList;
	}

	/**
	 * Clears the method from both maps for every event and discards which events were affected; a
	 * null methodClass removes it under every owner class.
	 */
	public static void removeMethodFromSubscription(Method method, Class<?> methodClass) {
		Set<Class<?>> preEventTypeSet = preEventMethodMap.keySet();
		Set<Class<?>> onEventTypeSet = onEventMethodMap.keySet();

		for (Class<?> event : preEventTypeSet) {
			removeMethodFromPreEventSubscription(method, methodClass, event);
		}

		for (Class<?> event : onEventTypeSet) {
			removeMethodFromOnEventSubscription(method, methodClass, event);
		}
	}

	/**
	 * Checks, in order: identity, that the declaring classes are related, that the ancestor is
	 * neither private nor final, that a package-visibility ancestor shares the descendant's
	 * package, and that name, parameter types and generic return type all match. The same method
	 * passed twice counts as overriding itself, and the return types must be exactly equal.
	 */
	public static boolean isOverriddenMethod(Method descendantMethod, Method ancestorMethod) {
		if (descendantMethod.equals(ancestorMethod)) {
			return true;
		}

		Class<?> descendantClass = descendantMethod.getDeclaringClass();
		Class<?> ancestorClass = ancestorMethod.getDeclaringClass();

		if (!ancestorClass.isAssignableFrom(descendantClass)) {
			return false;
		}

		int ancestorModifiers = ancestorMethod.getModifiers();
		if (Modifier.isPrivate(ancestorModifiers)) {
			return false;
		}

		if (Modifier.isFinal(ancestorModifiers)) {
			return false;
		}

		// PUBLIC, PRIVATE and PROTECTED are 1, 2 and 4, so the mask is 7, and a zero result means
		// none of them is set. For example, a package-visibility static method has modifiers 8
		// (STATIC), and 8 & 7 is 0, so it counts as package visibility; a protected method gives 4
		// & 7 = 4 and does not.
		boolean isDefaultVisibility =
				((ancestorModifiers & EventHandler.VisibilityModifiersExceptPackageLevel) < 1);
		if (isDefaultVisibility) {
			if (!ancestorClass.getPackage().equals(descendantClass.getPackage())) {
				return false;
			}
		}

		if (!ancestorMethod.getName().equals(descendantMethod.getName())) {
			return false;
		}

		if (!Arrays.equals(ancestorMethod.getParameterTypes(), descendantMethod.getParameterTypes())) {
			return false;
		}

		if (!ancestorMethod.getGenericReturnType().equals(descendantMethod.getGenericReturnType())) {
			return false;
		}

		return true;
	}

	/**
	 * Tests whether the {@code method} is overridden by one of the methods
	 * in {@code descendantMethodSet}.
	 *
	 * @param method - Method declared in the {@code subjectClass} or in its super class.
	 * @param subjectClass - Class in whose lineage the {@code method} is declared.
	 * @param descendantMethodSet - Set of methods declared in descendant classes.
	 * @return true if a method of the same name, parameter types and generic return type
	 * is in {@code descendantMethodSet}; otherwise false. Private or final {@code method},
	 * and package-visibility {@code method} declared in other package than the
	 * {@code subjectClass}, give false.
	 *
	 * @throws IllegalArgumentException if the {@code method}
	 * is not defined in the lineage of the {@code subjectClass}
	 */
	protected static boolean isOverriddenMethod(Method method, Class<?> subjectClass, Set<Method> descendantMethodSet) {
		// The declaring class must be subjectClass or one of its supertypes; a method from an
		// unrelated class is treated as a caller error and is reported rather than answered.
		Class<?> declaringClass = method.getDeclaringClass();
		if (!declaringClass.isAssignableFrom(subjectClass)) {
			throw new IllegalArgumentException(String.format("%1$s method is not defined in the lineage of %2$s.",
					method.toString(),
					subjectClass.toString()));
		}

		int methodModifiers = method.getModifiers();
		// If this is private method, it can't be inherited.
		if (Modifier.isPrivate(methodModifiers)) {
			return false;
		}

		// Final method can't be overridden.
		if (Modifier.isFinal(methodModifiers)) {
			return false;
		}

		boolean isDefaultVisibility =
				((methodModifiers & EventHandler.VisibilityModifiersExceptPackageLevel) < 1);
		// If the method is neither public/private/protected,
		// then it can be inherited by only same packaged classes.
		if (isDefaultVisibility) {
			if (!method.getDeclaringClass().getPackage().equals(subjectClass.getPackage())) {
				return false;
			}
		}

		String methodName = method.getName();
		Class<?>[] parameterTypes = method.getParameterTypes();
		Type methodReturnType = method.getGenericReturnType();
		boolean overrideFlag = false;
		// The comparison runs while holding the set's monitor, so the iteration does not overlap
		// with other code that locks the same set before changing it.
		synchronized (descendantMethodSet) {
			Iterator<Method> descendantMethodIterator = descendantMethodSet.iterator();

			while (descendantMethodIterator.hasNext()) {
				Method descendantMethod = descendantMethodIterator.next();

				if (methodName.equals(descendantMethod.getName())
						&& Arrays.equals(parameterTypes, descendantMethod.getParameterTypes())
						&& methodReturnType.equals(descendantMethod.getGenericReturnType())) {
					overrideFlag = true;
					break;
				}
			}

			// notifyAll wakes any thread waiting on the set's monitor. It must run inside the
			// synchronized block or IllegalMonitorStateException would be thrown, and it runs
			// whether or not a match was found.
			descendantMethodSet.notifyAll();

			return overrideFlag;
		}
	}

	/**
	 * Registers one unit per event class listed in the annotation, each in that event's set,
	 * creating the set on first use. Orders are matched to events by position, and events beyond
	 * the order array get 0: with events {A, B, C} and orders {5}, A gets 5 while B and C get 0.
	 * Orders beyond the event count are ignored, and an empty event array registers nothing.
	 */
	protected void addMethodToEventSubscriberMethodMap(
			Map<Class<?>, Set<SubscriberMethodUnit>> subscriberMethodMap,
			Method method, Class<?> methodOwner, Class<?>[] eventClassArray,
			boolean amongInstancesInThread, int[] orderForEachEventArray) {

		for (int eventIndex = 0; eventIndex < eventClassArray.length; eventIndex++) {
			SubscriberMethodUnit subscriberMethodUnit;
			if (eventIndex < orderForEachEventArray.length) {
				subscriberMethodUnit =
						new SubscriberMethodUnit(method, methodOwner,
								amongInstancesInThread, orderForEachEventArray[eventIndex]);
			}
			else {
				subscriberMethodUnit =
						new SubscriberMethodUnit(method, methodOwner,
								amongInstancesInThread, 0);
			}

			Set<SubscriberMethodUnit> subscriberMethodUnitSet =
					subscriberMethodMap.get(eventClassArray[eventIndex]);
			if (subscriberMethodUnitSet == null) {
				subscriberMethodUnitSet = new ConcurrentSkipListSet<SubscriberMethodUnit>(
						subscriberMethodUnitComparator);
				// Another thread may have put a set for this event since the get above; that set is
				// kept and added to, so neither thread's listeners are lost.
				subscriberMethodMap.putIfAbsent(eventClassArray[eventIndex], subscriberMethodUnitSet);
				subscriberMethodUnitSet = subscriberMethodMap.get(eventClassArray[eventIndex]);
			}

			// add returns false when the comparator finds an equal unit already present. If the
			// set still lacks the unit afterwards, the failure is unexplained and logged as such;
			// otherwise it is a duplicate. Duplicates are warned about only for instance methods,
			// because static methods are registered under their declaring class, so walking two
			// subclasses of one listener reaches the same static method twice.
			boolean subscriberMethodUnitAdded = subscriberMethodUnitSet.add(subscriberMethodUnit);
			if (!subscriberMethodUnitAdded && logger.isWarnEnabled()) {
				if (!subscriberMethodUnitSet.contains(subscriberMethodUnit)) {
					logger.warn(String.format(
							"Failed to add %1$s method to list of event listener methods annotated with %2$s.%n" +
							"Please report this incidence.",
							method.toGenericString().replace(method.getDeclaringClass().getName(), methodOwner.getName()),
							((subscriberMethodMap == onEventMethodMap) ? ("@OnEvent") : ("@PreEvent"))));
				}
				else {
					if (!Modifier.isStatic(method.getModifiers())) {
						logger.warn(String.format(
								"Detected the attempt of adding duplication of %1$s method to list of event listener methods annotated with %2$s.%n" +
										"This may be caused by multiple class loaders if it has not been intentionally added before.",
										method.toGenericString().replace(method.getDeclaringClass().getName(), methodOwner.getName()),
										((subscriberMethodMap == onEventMethodMap) ? ("@OnEvent") : ("@PreEvent"))));
					}
				}
			}
		}
	}

	/**
	 * Reads the event classes, thread flag and per-event orders from the OnEvent annotation and
	 * registers the method under methodOwner in onEventMethodMap. The owner, not the declaring
	 * class, is the class whose tracked instances publishEvent later invokes the method on.
	 */
	protected void addMethodToOnEventMethodMap(Method method, Class<?> methodOwner, OnEvent onEvent) {
		Class<?>[] eventClassArray = onEvent.value();
		boolean amongInstancesInThread = onEvent.amongInstancesInThread();
		int[] orderForEachEventArray = onEvent.orderForEachEvent();

		addMethodToEventSubscriberMethodMap(onEventMethodMap, method, methodOwner,
				eventClassArray, amongInstancesInThread, orderForEachEventArray);

		if (logger.isDebugEnabled()) {
			if (Modifier.isStatic(method.getModifiers())) {
				logger.debug(String.format(
						"added %1$s static method to list of methods annotated with @OnEvent for %2$s event(s)",
						method.toGenericString(),
						Arrays.toString(onEvent.value())));
			}
			else {
				// The declaring class name is replaced by the owner name so an inherited method
				// appears under the listener class it was collected for.
				logger.debug(String.format(
						"added %1$s method to list of methods annotated with @OnEvent for %2$s event(s)",
						method.toGenericString().replace(method.getDeclaringClass().getName(), methodOwner.getName()),
						Arrays.toString(onEvent.value())));
			}
		}
	}

	/**
	 * Same as for OnEvent, but fills preEventMethodMap from the PreEvent annotation.
	 */
	protected void addMethodToPreEventMethodMap(Method method, Class<?> methodOwner, PreEvent preEvent) {

		Class<?>[] eventClassArray = preEvent.value();
		boolean amongInstancesInThread = preEvent.amongInstancesInThread();
		int[] orderForEachEventArray = preEvent.orderForEachEvent();

		addMethodToEventSubscriberMethodMap(preEventMethodMap, method, methodOwner,
				eventClassArray, amongInstancesInThread, orderForEachEventArray);

		if (logger.isDebugEnabled()) {
			if (Modifier.isStatic(method.getModifiers())) {
				logger.debug(String.format(
						"added %1$s static method to list of methods annotated with @PreEvent for %2$s event(s)",
						method.toGenericString(),
						Arrays.toString(preEvent.value())));
			}
			else {
				logger.debug(String.format(
						"added %1$s method to list of methods annotated with @PreEvent for %2$s event(s)",
						method.toGenericString().replace(method.getDeclaringClass().getName(), methodOwner.getName()),
						Arrays.toString(preEvent.value())));
			}
		}
	}

	/**
	 * Handles a non-private, non-static method found while walking up from subjectClass.
	 * nonOverridenDescendantMethodSet holds the methods already seen lower in the hierarchy. A
	 * method whose name, parameter types and generic return type match one of them is overridden
	 * and skipped, so only the lowest declaration of a signature is registered. Registration uses
	 * subjectClass as owner, so inherited listeners run on instances of the listener class.
	 */
	protected void addNonPrivateMethodToEventMethodMap(Method method, int methodModifiers,
			Class<?>[] parameterTypes, Class<?> subjectClass, Set<Method> nonOverridenDescendantMethodSet,
			OnEvent onEvent, PreEvent preEvent) {

		// A final method cannot be overridden below its class, so no search is needed. It is still
		// recorded, so that a same-signature method further up is treated as overridden by it.
		if (Modifier.isFinal(methodModifiers)) {
			nonOverridenDescendantMethodSet.add(method);

			if (onEvent != null) {
				addMethodToOnEventMethodMap(method, subjectClass, onEvent);
			}

			if (preEvent != null) {
				addMethodToPreEventMethodMap(method, subjectClass, preEvent);
			}

			return;
		}

		String methodName = method.getName();
		Type methodReturnType = method.getGenericReturnType();
		boolean overrideFlag = false;

		Iterator<Method> nonOverridenDescendantMethodIterator = nonOverridenDescendantMethodSet.iterator();
		while (nonOverridenDescendantMethodIterator.hasNext()) {
			Method descendantMethod = nonOverridenDescendantMethodIterator.next();

			if (methodName.equals(descendantMethod.getName())
					&& Arrays.equals(parameterTypes, descendantMethod.getParameterTypes())
					&& methodReturnType.equals(descendantMethod.getGenericReturnType())) {
				overrideFlag = true;
				break;
			}
		}

		// The method is recorded even when abstract, so an ancestor's concrete method of the same
		// signature is skipped later. Only non-abstract methods are registered, since an abstract
		// one cannot be invoked.
		if (!overrideFlag) {
			nonOverridenDescendantMethodSet.add(method);

			if (!Modifier.isAbstract(methodModifiers)) {
				if (onEvent != null) {
					addMethodToOnEventMethodMap(method, subjectClass, onEvent);
				}

				if (preEvent != null) {
					addMethodToPreEventMethodMap(method, subjectClass, preEvent);
				}
			}
		}
	}

	/**
	 * Walks classObj and then each super class, with subjectClass fixed to the listener class
	 * whose initialization started the walk and with the seen-method set shared across the
	 * recursion. Subclasses are visited before super classes, so the seen-method set lets each
	 * signature be registered from its lowest declaration. For each declared method it checks the
	 * signature of annotated methods, then routes the method as static, private, package
	 * visibility or other.
	 */
	protected void huntListenerMethods(Class<?> subjectClass, Class<?> classObj,
			Set<Method> nonOverridenDescendantMethodSet) {
		Method[] declaredMethods = classObj.getDeclaredMethods();
		for (Method method : declaredMethods) {
			OnEvent onEvent = method.getAnnotation(OnEvent.class);
			PreEvent preEvent = method.getAnnotation(PreEvent.class);

			Class<?>[] parameterTypes = method.getParameterTypes();
			if (onEvent != null || preEvent != null) {
				// Annotated methods must take exactly one parameter whose type is EventInfo or a
				// subtype of it. Any other signature stops collection by throwing, and the
				// exception propagates out of the static-initialization advice.
				if (parameterTypes.length != 1 ||
						!EventInfo.class.isAssignableFrom(parameterTypes[0])) {
					throw new RuntimeException(String.format(
							"Bad method signature at %1$s%n" +
							"Method annotated with either @OnEvent or @PreEvent is allowed to have only EventInfo parameter.",
							method.toString()));
				}
			}

			int methodModifiers = method.getModifiers();
			// Static methods are registered under the class that declares them, not under
			// subjectClass, so one entry serves every listener subclass. They are checked first,
			// so the abstract-subject branch below never skips them.
			if (Modifier.isStatic(methodModifiers)) {
				if (!Modifier.isAbstract(methodModifiers)) {
					if (onEvent != null) {
						addMethodToOnEventMethodMap(method, classObj, onEvent);
					}

					if (preEvent != null) {
						addMethodToPreEventMethodMap(method, classObj, preEvent);
					}
				}
			}
			else if (subjectClass.equals(classObj) && Modifier.isAbstract(subjectClass.getModifiers())) {
				// no op, instance methods are not collected from the subject class itself
				// when it is abstract
			}
			else if (Modifier.isPrivate(methodModifiers)) {
				if (!Modifier.isAbstract(methodModifiers)) {
					// Private methods are not inherited, so they count only when declared in
					// subjectClass itself; private methods of super classes are passed over.
					if (subjectClass.equals(classObj)) {
						if (onEvent != null) {
							addMethodToOnEventMethodMap(method, subjectClass, onEvent);
						}

						if (preEvent != null) {
							addMethodToPreEventMethodMap(method, subjectClass, preEvent);
						}
					}
				}
			}
			else {
				boolean isDefaultVisibility =
						((methodModifiers & EventHandler.VisibilityModifiersExceptPackageLevel) < 1);

				// A package-visibility method is collected only when declared in the subject class
				// or in a super class of the same package, matching the rule that such a method is
				// inherited only within its package.
				if (isDefaultVisibility) {
					if (subjectClass.equals(classObj) ||
							(classObj.isAssignableFrom(subjectClass) &&
									classObj.getPackage().equals(subjectClass.getPackage()))) {
						addNonPrivateMethodToEventMethodMap(method, methodModifiers, parameterTypes,
								subjectClass, nonOverridenDescendantMethodSet, onEvent, preEvent);
					}
				}
				else {
					addNonPrivateMethodToEventMethodMap(method, methodModifiers, parameterTypes,
							subjectClass, nonOverridenDescendantMethodSet, onEvent, preEvent);
				}
			}
		}

		// Continue with the super class, up to but excluding Object
		Class<?> superClass = classObj.getSuperclass();
		// The recursion ends once the next class would be Object, so Object's own methods are
		// never examined.
		if (superClass != Object.class) {
			huntListenerMethods(subjectClass, superClass, nonOverridenDescendantMethodSet);
		}
	}

	/**
	 * Matches the static initialization of any type annotated with EventListener; the method body
	 * only carries the pointcut.
	 */
	@Pointcut(value = "staticinitialization( @com.lanlelin.aspectjutil.eventmanager.label.EventListener *)")
	public static void eventListenerStaticinitializationPointcut() {
		// no op
	}

	/**
	 * Runs before the type's static initializer and rejects interfaces by throwing, so the after
	 * advice never walks one.
	 */
	@Before(value = "eventListenerStaticinitializationPointcut()")
	public void beforeEventListenerStaticinitialization(JoinPoint joinPoint) {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format(
					"%1$s has been picked up (by AspectJ's staticinitialization) as annotated with @EventListener",
					joinPoint.getSignature().toString()));
		}

		Class<?> eventListenerClass = joinPoint.getSignature().getDeclaringType();
		if (eventListenerClass.isInterface()) {
			throw new RuntimeException(String.format(
					"@EventListener annotation should be applied only to class but %1$s is interface.",
					eventListenerClass.toString()));
		}
	}

	/**
	 * Runs only when the static initializer completes normally, so a listener class whose
	 * initializer throws is never subscribed. Each class gets a fresh seen-method set, so
	 * overriding is judged only within that class's own lineage.
	 */
	@AfterReturning( pointcut = "eventListenerStaticinitializationPointcut()")
	public void afterEventListenerStaticinitialization(JoinPoint joinPoint) {

		Class<?> eventListenerClass = joinPoint.getSignature().getDeclaringType();
		Set<Method> nonOverridenDescendantMethodSet = new LinkedHashSet<Method>();
		huntListenerMethods(eventListenerClass, eventListenerClass, nonOverridenDescendantMethodSet);
	}

	/**
	 * Looks up a method of any visibility by name and parameter types, first in classObj and then
	 * in each super class up to the root, and returns null when none has it. NoSuchMethodException
	 * only moves the search up one class; any other failure is rethrown wrapped.
	 */
	protected Method getMethod(Class<?> classObj, String methodName, Class<?>[] parameterTypes){
		Method method = null;
		try {
			method = classObj.getDeclaredMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e){
			/* no op */
		} catch (Throwable throwable) {
			throw new RuntimeException(String.format(
					"Failed in attempting to obtain %1$s method in %2$s class by reflection.",
					methodName, classObj.getName()),
				throwable);
		}

		if (method != null){
			return method;
		}

		Class<?> superClass = classObj.getSuperclass();
		if (superClass == null){
			return null;
		}

		method = getMethod(superClass, methodName, parameterTypes);

		return method;
	}

	/**
	 * Delivers eventInfo to the units registered for its exact event class in the given map, in
	 * the set's comparator order; no super class of the event is consulted. Each unit runs once
	 * for a static method, or once per tracked instance for an instance method. A unit that throws
	 * is removed from the set and named in the exception raised after all units have run.
	 */
	protected void publishEvent(Map<Class<?>,Set<SubscriberMethodUnit>> subscriberMethodMap, EventInfo eventInfo) {
		Class<?> event = eventInfo.getTriggeredEvent();
		Set<SubscriberMethodUnit> subscriberMethodUnitSet = subscriberMethodMap.get(event);
		if (subscriberMethodUnitSet == null) {
			if (logger.isDebugEnabled()){
				logger.debug(String.format(
						"No %1$s type listener for %2$s event",
						((subscriberMethodMap == onEventMethodMap) ? ("@OnEvent") : ("@PreEvent")),
						event.getName()));
			}
			return;
		}

		// Collects names of the event listener methods which failed in execution.
		StringBuffer stringBuffer = new StringBuffer();

		// Iteration over a ConcurrentSkipListSet is weakly consistent, so removing a failed unit
		// inside this loop neither throws nor stops the walk.
		for (SubscriberMethodUnit subscriberMethodUnit : subscriberMethodUnitSet) {
			Method listeningMethod = subscriberMethodUnit.getMethod();
			// setAccessible lets private listener methods, and package-visibility ones in other
			// packages, be invoked reflectively.
			listeningMethod.setAccessible(true);
			Class<?> methodClass = subscriberMethodUnit.getMethodClass();
			if (Modifier.isStatic(listeningMethod.getModifiers())) {
				// A static method has no instance whose thread could be matched, so the flag is
				// only reported and the method runs regardless.
				if (subscriberMethodUnit.isAmongInstancesInThread()) {
					String methodName = methodClass.getName() + "." + listeningMethod.getName();
					if (logger.isInfoEnabled()){
						logger.info(String.format(
								"amongInstancesInThread attribute setting of %1$s annotation is ignored as %2$s is static method.",
								((subscriberMethodMap == onEventMethodMap) ? ("@OnEvent") : ("@PreEvent")),
								methodName));
					}

				}
				try {
					// A null target is how Method.invoke calls a static method.
					listeningMethod.invoke(null, eventInfo);
					if (logger.isDebugEnabled()){
						String methodName = methodClass.getName() + "." + listeningMethod.getName();
						logger.debug(String.format(
								"Invoked %1$s event-listener static method (annotated with %2$s) %3$s %4$s event",
								methodName,
								((subscriberMethodMap == onEventMethodMap) ? ("@OnEvent") : ("@PreEvent")),
								((subscriberMethodMap == onEventMethodMap) ? ("at") : ("before")),
								event.getName()));
					}
				} catch (Throwable throwable) {
					// The failure is recorded and the loop moves on, so one listener throwing does
					// not keep the remaining listeners from receiving this event.
					subscriberMethodUnitSet.remove(subscriberMethodUnit);

					String methodName = methodClass.getName() + "." + listeningMethod.getName();
					stringBuffer.append("\n" + methodName);

					if (logger.isErrorEnabled()) {
						logger.error(String.format(
							"%1$s event listener static method (annotated with %2$s) won't be executed any longer %3$s further %4$s event " +
							"due to this experience of failure in its execution.",
							methodName,
							((subscriberMethodMap == onEventMethodMap) ? ("@OnEvent") : ("@PreEvent")),
							((subscriberMethodMap == onEventMethodMap) ? ("at") : ("before")),
							event.getName()),
							throwable);
					}
				}
			}
			else {
				long threadId = Thread.currentThread().getId();

				// The tracker aspect is obtained per listener class, so the map holds only
				// instances tracked for methodClass, each paired with a Long that is compared
				// against the current thread id.
				Map<Object, Long> eventListenerInstanceMap =
						Aspects.aspectOf(EventListenerInstanceTracker.class, methodClass)
						.getListeners(methodClass);

				Iterator<Map.Entry<Object, Long>> eventListenerInstanceEntryIterator = eventListenerInstanceMap.entrySet().iterator();
				while (eventListenerInstanceEntryIterator.hasNext()) {
					Map.Entry<Object, Long> eventListenerInstanceEntry = eventListenerInstanceEntryIterator
							.next();

					// For example, with the flag set, an instance stored with value 12 is skipped
					// when the event is published on thread 7; without the flag, every tracked
					// instance is invoked.
					if (subscriberMethodUnit.isAmongInstancesInThread() && (threadId != eventListenerInstanceEntry.getValue().longValue())) {
						continue;
					}

					try {
						listeningMethod.invoke(eventListenerInstanceEntry.getKey(), eventInfo);
						if (logger.isDebugEnabled()){
							String methodName = methodClass.getName() + "." + listeningMethod.getName();
							logger.debug(String.format(
									"Invoked %1$s event-listener method (annotated with %2$s) of %3$s instance %4$s %5$s event",
									methodName,
									((subscriberMethodMap == onEventMethodMap) ? ("@OnEvent") : ("@PreEvent")),
									eventListenerInstanceEntry.getKey().toString(),
									((subscriberMethodMap == onEventMethodMap) ? ("at") : ("before")),
									event.getName()));
						}
					} catch (Throwable throwable) {
						// Removing the unit stops later publications, but the loop over instances
						// continues, so the other instances still receive this event, and each
						// further failing instance appends the method name again.
						subscriberMethodUnitSet.remove(subscriberMethodUnit);

						String methodName = methodClass.getName() + "." + listeningMethod.getName();
						stringBuffer.append("\n" + methodName);

						if (logger.isErrorEnabled()) {
							logger.error(String.format(
								"%1$s event listener method (annotated with %2$s) won't be executed any longer %3$s further %4$s event " +
								"due to this experience of failure in its execution.",
								methodName,
								((subscriberMethodMap == onEventMethodMap) ? ("@OnEvent") : ("@PreEvent")),
								((subscriberMethodMap == onEventMethodMap) ? ("at") : ("before")),
								event.getName()),
								throwable);
						}
					}
				}
			}
		}

		// Thrown only after every unit has run. From the before advices, this exception stops the
		// triggering method or field assignment from running; from the after advices, it reaches
		// the caller in place of normal completion.
		if (stringBuffer.length() > 0) {
			throw new RuntimeException(String.format(
					"Any further %1$s event won't be published to the event listener method(s) below due to previous occurance of failure(s). " +
							"Please check error logs for each failure. %2$s",
					event.getName(), stringBuffer.toString()));
		}
	}

	/**
	 * Matches execution of any method annotated with EventTrigger, and binds that annotation so
	 * the advice can read its event class.
	 */
	@Pointcut(value = "execution( @com.lanlelin.aspectjutil.eventmanager.label.EventTrigger * *(..)) && @annotation( eventTrigger)")
	public static void executingEventTriggerPointcut(EventTrigger eventTrigger) {
		// no op
	}

	/**
	 * Resolves the executing Method through getMethod from the signature's declaring type, name
	 * and parameter types. It then publishes to PreEvent listeners with the call arguments and a
	 * null result slot; getTarget is null for a static trigger method.
	 */
	@Before(value = "executingEventTriggerPointcut( eventTrigger)", argNames = "eventTrigger")
	public void beforeExecutingEventTrigger(JoinPoint joinPoint, EventTrigger eventTrigger) {
		Class<?> triggeredEvent = eventTrigger.value();

		if (logger.isDebugEnabled()){
			logger.debug(String.format(
					"Going to execute @PreEvent type event listener method(s) for %1$s event prior to execution of method below: %n" +
					"%2$s",
					triggeredEvent.getName(),
					Util.getJoinPointInfo(joinPoint, null)));
		}

		Object targetObj = joinPoint.getTarget();
		Class<?> declaringType = ((CodeSignature) joinPoint.getSignature()).getDeclaringType();
		String methodName = ((CodeSignature) joinPoint.getSignature()).getName();
		Class<?>[] parameterTypes = ((CodeSignature) joinPoint.getSignature()).getParameterTypes();
		Method method = getMethod(declaringType, methodName, parameterTypes);
		EventInfo.EventerInfo eventerInfo = new EventInfo.EventerInfo(targetObj, method);
		EventInfo eventInfo = new EventInfo(triggeredEvent, eventerInfo, joinPoint.getArgs(), null);

		publishEvent(preEventMethodMap, eventInfo);
	}

	/**
	 * Publishes the same data to OnEvent listeners, plus the returned value, which is null for a
	 * void trigger method. Runs only when the method returns normally, so a throwing trigger
	 * publishes nothing afterwards.
	 */
	@AfterReturning( pointcut = "executingEventTriggerPointcut( eventTrigger)", returning = "returnedObj", argNames = "eventTrigger,returnedObj" )
	public void afterExecutingEventTrigger(JoinPoint joinPoint, EventTrigger eventTrigger, Object returnedObj) {
		Class<?> triggeredEvent = eventTrigger.value();

		if (logger.isDebugEnabled()){
			logger.debug(String.format(
					"Going to execute @OnEvent type event listener method(s) for %1$s event " +
					"triggered from execution of method below: %n" +
					"%2$s",
					triggeredEvent.getName(),
					Util.getJoinPointInfo(joinPoint, null)));
		}

		Object targetObj = joinPoint.getTarget();
		Class<?> declaringType = ((CodeSignature) joinPoint.getSignature()).getDeclaringType();
		String methodName = ((CodeSignature) joinPoint.getSignature()).getName();
		Class<?>[] parameterTypes = ((CodeSignature) joinPoint.getSignature()).getParameterTypes();
		Method method = getMethod(declaringType, methodName, parameterTypes);
		EventInfo.EventerInfo eventerInfo = new EventInfo.EventerInfo(targetObj, method);
		EventInfo eventInfo = new EventInfo(triggeredEvent, eventerInfo, joinPoint.getArgs(), returnedObj);

		publishEvent(onEventMethodMap, eventInfo);
	}


	/**
	 * Field counterpart of getMethod: searches declared fields of any visibility from classObj up
	 * through its super classes, and returns null when none matches.
	 */
	protected Field getField(Class<?> classObj, String fieldName){
		Field field = null;
		try {
			field = classObj.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e){
			/* no op */
		} catch (Throwable throwable) {
			throw new RuntimeException(String.format(
					"Failed in attempting to obtain %1$s field in %2$s class by reflection.",
					fieldName, classObj.getName()),
				throwable);
		}

		if (field != null){
			return field;
		}

		Class<?> superClass = classObj.getSuperclass();
		if (superClass == null){
			return null;
		}

		field = getField(superClass, fieldName);

		return field;
	}

	/**
	 * Matches assignment to any field annotated with EventTrigger, binding the annotation and the
	 * value being assigned.
	 */
	@Pointcut(value = "set( @com.lanlelin.aspectjutil.eventmanager.label.EventTrigger * *) && @annotation( eventTrigger) && args( fieldValue)" )
	public static void eventTriggerSetterPointcut(EventTrigger eventTrigger, Object fieldValue) {
		// no op
	}

	/**
	 * Field triggers have no arguments, so the argument slot is null, and the value about to be
	 * assigned goes in the slot that method triggers use for the returned value. PreEvent
	 * listeners therefore see the new value before the field holds it.
	 */
	@Before(value = "eventTriggerSetterPointcut( eventTrigger, fieldValue)")
	public void beforeEventTriggerSetter(JoinPoint joinPoint, EventTrigger eventTrigger, Object fieldValue) {
		Class<?> triggeredEvent = eventTrigger.value();
		if (logger.isDebugEnabled()){
			logger.debug(String.format(
					"Going to execute @PreEvent type event listener method(s) for %1$s event " +
					"prior to setting value to the field below: %n" +
					"%2$s",
					triggeredEvent.getName(),
					Util.getJoinPointInfo(joinPoint, null)));
		}

		Object targetObj = joinPoint.getTarget();
		Class<?> declaringType = joinPoint.getSignature().getDeclaringType();
		String fieldName = joinPoint.getSignature().getName();
		Field field = getField(declaringType, fieldName);
		EventInfo.EventerInfo eventerInfo = new EventInfo.EventerInfo(targetObj, field);
		EventInfo eventInfo = new EventInfo(triggeredEvent, eventerInfo, null, fieldValue);

		publishEvent(preEventMethodMap, eventInfo);
	}

	/**
	 * Publishes the same data to OnEvent listeners once the field has been set.
	 */
	@AfterReturning(pointcut = "eventTriggerSetterPointcut( eventTrigger, fieldValue)", argNames = "eventTrigger, fieldValue")
	public void afterEventTriggerSetter(JoinPoint joinPoint, EventTrigger eventTrigger, Object fieldValue) {
		Class<?> triggeredEvent = eventTrigger.value();
		if (logger.isDebugEnabled()){
			logger.debug(String.format(
					"Going to execute @OnEvent type event listener method(s) for %1$s event " +
					"triggered from setting value to the field below: %n" +
					"%2$s",
					triggeredEvent.getName(),
					Util.getJoinPointInfo(joinPoint, null)));
		}

		Object targetObj = joinPoint.getTarget();
		Class<?> declaringType = joinPoint.getSignature().getDeclaringType();
		String fieldName = joinPoint.getSignature().getName();
		Field field = getField(declaringType, fieldName);
		EventInfo.EventerInfo eventerInfo = new EventInfo.EventerInfo(targetObj, field);
		EventInfo eventInfo = new EventInfo(triggeredEvent, eventerInfo, null, fieldValue);

		publishEvent(onEventMethodMap, eventInfo);
	}

	/**
	 * Holds whatever postClinit threw, so aspectOf can report it as the cause.
	 */
	private static Throwable initFailureCause;

	static {
		// Static initializers run in text order, so the comparator above is already set when the
		// singleton is created. A failure is caught so that class loading still succeeds, leaving
		// the singleton null.
		try {
			postClinit();
		} catch (Throwable t) {
			EventHandler.initFailureCause = t;
		}
	}

	/**
	 * The single instance on which AspectJ runs this aspect's advice; it stays null only if
	 * postClinit failed.
	 */
	public static EventHandler ajc$perSingletonInstance;

	/**
	 * Returns the singleton, or throws NoAspectBoundException carrying the initialization failure
	 * cause when the singleton was never created.
	 */
	public static EventHandler aspectOf() {
		if (EventHandler.ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("com.lanlelin.aspectjutil.eventmanager.EventHandler",
					EventHandler.initFailureCause);
		}

		return EventHandler.ajc$perSingletonInstance;
	}

	/**
	 * Reports whether the singleton exists, without throwing.
	 */
	public static boolean hasAspect() {
		if (EventHandler.ajc$perSingletonInstance == null) {
			return false;
		}

		return true;
	}

	/**
	 * Creates the singleton; it is called once, from the static initializer.
	 */
	private static void postClinit() {
		EventHandler.ajc$perSingletonInstance = new EventHandler();
	}
}
