/*
 * Prints each item and returns it upper-cased, publishing the Handled event on each call.
 */
package com.lanlelin.aspectjutil.example;

import com.lanlelin.aspectjutil.eventmanager.label.EventTrigger;

public class ItemHandler {
	/**
	 * Event published by handling an item
	 */
	public static class Handled {
	}

	@EventTrigger(Handled.class)
	public String handle(String item) {
		System.out.println("Handling " + item);
		// A null item fails here, after "Handling null" is printed.
		return item.toUpperCase();
	}
}
