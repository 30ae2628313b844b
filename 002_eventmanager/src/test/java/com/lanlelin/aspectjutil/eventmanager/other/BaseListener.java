/*
 * A listener class in a package apart from its sub classes. Of its four Inherited listeners, one
 * is public and overridden in a sub class, one is public and inherited, one is private and one is
 * package-private. Each logs through record into ListenerInheritanceTest.calls.
 */
package com.lanlelin.aspectjutil.eventmanager.other;

import com.lanlelin.aspectjutil.eventmanager.EventInfo;
import com.lanlelin.aspectjutil.eventmanager.ListenerInheritanceTest;
import com.lanlelin.aspectjutil.eventmanager.label.EventListener;
import com.lanlelin.aspectjutil.eventmanager.label.OnEvent;

/**
 * A listener class in another package than its sub classes
 */
@EventListener
public class BaseListener {
	/**
	 * getClass() gives the runtime class, so a call made on a SubListener logs as "SubListener
	 * BaseListener.inherited".
	 */
	protected void record(String method) {
		ListenerInheritanceTest.calls.add(getClass().getSimpleName() + " " + method);
	}

	@OnEvent(ListenerInheritanceTest.Inherited.class)
	public void overridden(EventInfo eventInfo) {
		record("BaseListener.overridden");
	}

	@OnEvent(ListenerInheritanceTest.Inherited.class)
	public void inherited(EventInfo eventInfo) {
		record("BaseListener.inherited");
	}

	@OnEvent(ListenerInheritanceTest.Inherited.class)
	private void privateListener(EventInfo eventInfo) {
		record("BaseListener.privateListener");
	}

	@OnEvent(ListenerInheritanceTest.Inherited.class)
	void packageListener(EventInfo eventInfo) {
		record("BaseListener.packageListener");
	}
}
