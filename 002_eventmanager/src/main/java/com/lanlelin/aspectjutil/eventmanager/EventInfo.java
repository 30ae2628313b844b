package com.lanlelin.aspectjutil.eventmanager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * What an event listener method receives about a published event.
 */
public class EventInfo {
	/**
	 * The trigger of an event: the method or the field annotated with
	 * {@link com.lanlelin.aspectjutil.eventmanager.label.EventTrigger}, and the object it belongs to.
	 */
	public static class EventerInfo {
		private final Object eventer;
		private final Method method;
		private final Field field;

		/**
		 * @param eventer	The object whose trigger method executes; <code>null</code> for a static method.
		 * @param method	The trigger method
		 */
		public EventerInfo(Object eventer, Method method) {
			this.eventer = eventer;
			this.method = method;
			this.field = null;
		}

		/**
		 * @param eventer	The object whose trigger field is set; <code>null</code> for a static field.
		 * @param field		The trigger field
		 */
		public EventerInfo(Object eventer, Field field) {
			this.eventer = eventer;
			this.method = null;
			this.field = field;
		}

		public Object getEventer() {
			return eventer;
		}

		/**
		 * @return	The trigger method; <code>null</code> when a field triggered the event.
		 */
		public Method getMethod() {
			return method;
		}

		/**
		 * @return	The trigger field; <code>null</code> when a method triggered the event.
		 */
		public Field getField() {
			return field;
		}
	}

	private final Class<?> triggeredEvent;
	private final EventerInfo eventerInfo;
	private final Object[] args;
	private final Object returnedValue;

	/**
	 * @param triggeredEvent	The event class
	 * @param eventerInfo		The trigger
	 * @param args				Arguments of the trigger method; <code>null</code> for a field trigger.
	 * @param returnedValue		Value the trigger method returned (<code>null</code> for {@link com.lanlelin.aspectjutil.eventmanager.label.PreEvent} listeners),
	 * 							or the value being set to the trigger field.
	 */
	public EventInfo(Class<?> triggeredEvent, EventerInfo eventerInfo, Object[] args, Object returnedValue) {
		this.triggeredEvent = triggeredEvent;
		this.eventerInfo = eventerInfo;
		this.args = args;
		this.returnedValue = returnedValue;
	}

	public Class<?> getTriggeredEvent() {
		return triggeredEvent;
	}

	public EventerInfo getEventerInfo() {
		return eventerInfo;
	}

	public Object[] getArgs() {
		return args;
	}

	public Object getReturnedValue() {
		return returnedValue;
	}
}
