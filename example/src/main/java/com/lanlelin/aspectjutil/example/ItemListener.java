/*
 * Prints the item of each Handled event in two methods, one marked PreEvent and one OnEvent, the
 * latter also printing the value returned.
 */
package com.lanlelin.aspectjutil.example;

import com.lanlelin.aspectjutil.eventmanager.EventInfo;
import com.lanlelin.aspectjutil.eventmanager.label.EventListener;
import com.lanlelin.aspectjutil.eventmanager.label.OnEvent;
import com.lanlelin.aspectjutil.eventmanager.label.PreEvent;

@EventListener
public class ItemListener {
	@PreEvent(ItemHandler.Handled.class)
	public void beforeHandled(EventInfo eventInfo) {
		// Index 0 is the item, the only parameter of ItemHandler.handle.
		System.out.println("@PreEvent: about to handle " + eventInfo.getArgs()[0]);
	}

	@OnEvent(ItemHandler.Handled.class)
	public void onHandled(EventInfo eventInfo) {
		System.out.println("@OnEvent: handled " + eventInfo.getArgs()[0] + ", returned " + eventInfo.getReturnedValue());
	}
}
