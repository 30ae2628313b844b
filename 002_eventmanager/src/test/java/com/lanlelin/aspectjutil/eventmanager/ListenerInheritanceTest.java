/*
 * Checks how listener methods are found across a class hierarchy: BaseListener sits in another
 * package, and AbstractListener and SubListener extend it here. One Inherited event must call each
 * listener method that applies once per instance, following Java's overriding rules.
 * isOverriddenMethod must match those rules for public, abstract, private and package-private
 * methods.
 */
package com.lanlelin.aspectjutil.eventmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.lanlelin.aspectjutil.eventmanager.label.EventTrigger;
import com.lanlelin.aspectjutil.eventmanager.label.OnEvent;
import com.lanlelin.aspectjutil.eventmanager.other.BaseListener;

/**
 * The inheritance rules of EventHandler's class comment, over {@link BaseListener} in another package
 * and its sub classes here, which inherit its @EventListener.
 */
public class ListenerInheritanceTest {
	public static final List<String> calls = new CopyOnWriteArrayList<>();

	public static class Inherited {}

	/**
	 * A static trigger that publishes Inherited.
	 */
	@EventTrigger(Inherited.class)
	static void inheritedTrigger() {}

	public abstract static class AbstractListener extends BaseListener {
		@OnEvent(Inherited.class)
		public abstract void implemented(EventInfo eventInfo);

		@OnEvent(Inherited.class)
		public void fromAbstract(EventInfo eventInfo) {
			record("AbstractListener.fromAbstract");
		}
	}

	/**
	 * overridden replaces BaseListener's version. implemented carries no annotation here, and the
	 * expected calls show that its annotated abstract declaration does not make it run.
	 */
	public static class SubListener extends AbstractListener {
		@Override
		@OnEvent(Inherited.class)
		public void overridden(EventInfo eventInfo) {
			record("SubListener.overridden");
		}

		@Override
		public void implemented(EventInfo eventInfo) {
			record("SubListener.implemented");
		}
	}

	/**
	 * Never initialized, so never hunted for listener methods
	 */
	public static class ShadowingListener extends BaseListener {
		public void privateListener(EventInfo eventInfo) {}

		public void packageListener(EventInfo eventInfo) {}
	}

	@Test
	void listenerMethodsFollowInheritanceRulesOncePerInstance() {
		// Two instances: the sub class and the base. record prefixes each call with the runtime
		// class's simple name.
		new SubListener();
		new BaseListener();

		inheritedTrigger();
		// Sorting makes the check independent of the calling order.
		calls.sort(null);
		// For SubListener, BaseListener's private and package-private methods are absent, because
		// they belong to another package. They run only for the BaseListener instance.
		assertEquals(List.of(
				"BaseListener BaseListener.inherited",
				"BaseListener BaseListener.overridden",
				"BaseListener BaseListener.packageListener",
				"BaseListener BaseListener.privateListener",
				"SubListener AbstractListener.fromAbstract",
				"SubListener BaseListener.inherited",
				"SubListener SubListener.overridden"), calls);
	}

	@Test
	void isOverriddenMethodFollowsJavaRules() throws Exception {
		Method baseOverridden = BaseListener.class.getMethod("overridden", EventInfo.class);
		Method subOverridden = SubListener.class.getMethod("overridden", EventInfo.class);
		assertTrue(EventHandler.isOverriddenMethod(subOverridden, baseOverridden));
		assertFalse(EventHandler.isOverriddenMethod(baseOverridden, subOverridden));
		assertTrue(EventHandler.isOverriddenMethod(SubListener.class.getMethod("implemented", EventInfo.class),
				AbstractListener.class.getMethod("implemented", EventInfo.class)));

		// Public methods with the same names do not override a private method, or a
		// package-private one from another package.
		for (String methodName : new String[] {"privateListener", "packageListener"}) {
			assertFalse(EventHandler.isOverriddenMethod(ShadowingListener.class.getMethod(methodName, EventInfo.class),
					BaseListener.class.getDeclaredMethod(methodName, EventInfo.class)), methodName);
		}
		// Methods with different names never override each other.
		assertFalse(EventHandler.isOverriddenMethod(subOverridden, BaseListener.class.getMethod("inherited", EventInfo.class)));
	}
}
