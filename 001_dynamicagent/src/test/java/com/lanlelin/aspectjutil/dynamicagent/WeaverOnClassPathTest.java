package com.lanlelin.aspectjutil.dynamicagent;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * Runs in a JVM of its own, whose class path surefire extends with the weaver jar, so that the weaver's agent
 * class loads but is not yet enabled.
 */
class WeaverOnClassPathTest {
	@Test
	void agentmainEnablesWeaverLoadedFromClassPathWithoutJarOption() throws Exception {
		DynamicAspectJWeaverAgent.agentmain("", ByteBuddyAgent.install());

		Class<?> weaverAgentClass = ClassLoader.getSystemClassLoader().loadClass(DynamicAspectJWeaverAgent.AspectjWeaverAgentClassName);
		assertNotNull(weaverAgentClass.getMethod("getInstrumentation").invoke(null));
	}
}
