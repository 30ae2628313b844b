package com.lanlelin.aspectjutil.eventmanager;

import java.lang.reflect.Method;

/**
 * An event listener method subscribed to an event.
 */
public class SubscriberMethodUnit {
	private final Method method;
	private final Class<?> methodClass;
	private final boolean amongInstancesInThread;
	private final int order;

	/**
	 * @param method					The event listener method
	 * @param methodClass				The listener class whose instances the method is invoked on,
	 * 									or the declaring class of a static method.
	 * @param amongInstancesInThread	Whether the method is invoked only on the instances constructed by the publishing thread
	 * @param order						Calling order among the listeners of the event; lower comes first.
	 */
	public SubscriberMethodUnit(Method method, Class<?> methodClass, boolean amongInstancesInThread, int order) {
		this.method = method;
		this.methodClass = methodClass;
		this.amongInstancesInThread = amongInstancesInThread;
		this.order = order;
	}

	public Method getMethod() {
		return method;
	}

	public Class<?> getMethodClass() {
		return methodClass;
	}

	public boolean isAmongInstancesInThread() {
		return amongInstancesInThread;
	}

	public int getOrder() {
		return order;
	}
}
