package com.lanlelin.aspectjutil.eventmanager;

import java.util.Comparator;

/**
 * Orders the listeners of an event: lower order first.
 * <p>The same method with the same method class compares 0, a duplicate. Two different units never
 * compare 0, so listeners with the same order all stay; their order is then by method class and method.
 */
public class SubscriberMethodUnitComparator implements Comparator<SubscriberMethodUnit> {
	@Override
	public int compare(SubscriberMethodUnit unit1, SubscriberMethodUnit unit2) {
		if (unit1.getMethod().equals(unit2.getMethod()) && unit1.getMethodClass().equals(unit2.getMethodClass())) {
			return 0;
		}

		int result = Integer.compare(unit1.getOrder(), unit2.getOrder());
		if (result == 0) {
			result = unit1.getMethodClass().getName().compareTo(unit2.getMethodClass().getName());
		}
		if (result == 0) {
			result = unit1.getMethod().toString().compareTo(unit2.getMethod().toString());
		}
		// Same names from different class loaders
		if (result == 0) {
			result = Integer.compare(System.identityHashCode(unit1.getMethodClass()),
					System.identityHashCode(unit2.getMethodClass()));
		}
		if (result == 0) {
			result = Integer.compare(System.identityHashCode(unit1.getMethod().getDeclaringClass()),
					System.identityHashCode(unit2.getMethod().getDeclaringClass()));
		}
		return result;
	}
}
