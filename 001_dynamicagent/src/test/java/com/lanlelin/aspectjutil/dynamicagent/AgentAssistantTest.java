/*
 * Checks that AgentAssistant.findClass returns, from a list of classes, the Class whose full name
 * matches the given text once the surrounding spaces are ignored, and returns null for a text that
 * is only a prefix of a listed name or names no listed class.
 */
package com.lanlelin.aspectjutil.dynamicagent;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AgentAssistantTest {
	@Test
	void findClassFindsEveryClassOfTheListAndNullForOthers() {
		// Several names share long prefixes, such as java.util.AbstractCollection and
		// java.util.AbstractC, so a match must cover the whole name.
		List<Class> classList = Arrays.asList(java.util.AbstractCollection.class, java.util.AbstractList.class,
				java.util.AbstractMap.class, java.util.AbstractQueue.class, java.util.AbstractSequentialList.class,
				java.util.AbstractSet.class, java.util.ArrayDeque.class, java.util.ArrayList.class, java.util.Arrays.class,
				java.util.Base64.class, java.util.BitSet.class, java.util.Calendar.class, java.util.Collections.class,
				java.util.Currency.class);
		List<Class> reversedList = new ArrayList<>(classList);
		// Searching the reversed list means a match cannot depend on the list order matching the
		// order of the names tried.
		java.util.Collections.reverse(reversedList);
		AgentAssistant agentAssistant = new AgentAssistant();

		for (Class classObj : classList) {
			// A space pads each side of every name, and the very same Class object must still come
			// back.
			assertSame(classObj, agentAssistant.findClass(" " + classObj.getName() + " ", reversedList));
		}
		// A prefix of a listed name and an unlisted name both give null, so no partial match is
		// accepted.
		assertNull(agentAssistant.findClass("java.util.AbstractC", reversedList));
		assertNull(agentAssistant.findClass("java.util.ArrayLis", reversedList));
		assertNull(agentAssistant.findClass("java.util.Date", reversedList));
	}
}
