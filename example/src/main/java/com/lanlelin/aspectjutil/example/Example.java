package com.lanlelin.aspectjutil.example;

import com.lanlelin.aspectjutil.dynamicagent.AspectJWeaverAgentLoader;

/**
 * Enables AspectJ's load time weaving in this JVM, then hands each item to {@link ItemHandler},
 * whose event {@link ItemListener} prints.<br>
 * Arguments: the options of the agent (see DynamicAspectJWeaverAgent#parseOptions), then the items.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		AspectJWeaverAgentLoader.loadAgent(args[0]);

		// The listener and the trigger are loaded only now, so that they are woven.
		ItemListener itemListener = new ItemListener();
		ItemHandler itemHandler = new ItemHandler();
		for (int argIndex = 1; argIndex < args.length; argIndex++) {
			itemHandler.handle(args[argIndex]);
		}
	}
}
