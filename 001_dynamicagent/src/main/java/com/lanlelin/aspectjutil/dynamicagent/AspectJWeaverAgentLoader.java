package com.lanlelin.aspectjutil.dynamicagent;

import java.io.File;

import com.sun.tools.attach.VirtualMachine;

/**
 * Attaches the .jar file holding {@link DynamicAspectJWeaverAgent} to the running JVM, so that AspectJ's
 * load time weaving is enabled in it.<br>
 * Attaching to itself needs the JVM started with -Djdk.attach.allowAttachSelf=true.
 */
public class AspectJWeaverAgentLoader {
	/**
	 * Attaches {@link DynamicAspectJWeaverAgent} to the running JVM.
	 * @param options		Options for the agent, described at {@link DynamicAspectJWeaverAgent#parseOptions(String)}
	 * @throws Exception	Thrown when attaching fails or the agent fails
	 */
	public static void loadAgent(String options) throws Exception {
		File agentJarFile = new File(
				DynamicAspectJWeaverAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		VirtualMachine virtualMachine = VirtualMachine.attach(String.valueOf(ProcessHandle.current().pid()));
		try {
			virtualMachine.loadAgent(agentJarFile.getAbsolutePath(), options);
		}finally {
			virtualMachine.detach();
		}
	}
}
