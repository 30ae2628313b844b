/*
 * Tests DynamicAspectJWeaverAgent. agentmain runs with an Instrumentation from
 * ByteBuddyAgent.install(), and the tests cover enabling the weaver from a jar or a bad path,
 * finding the weaver jar through ASPECTJ_HOME, appending jars to the system class path, parsing
 * the option text, and choosing the agent kind from a jar manifest. Helpers build jars in a JUnit
 * temporary directory, with a chosen manifest and empty entries.
 */
package com.lanlelin.aspectjutil.dynamicagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanlelin.aspectjutil.dynamicagent.DynamicAspectJWeaverAgent.AgentInfo;
import com.lanlelin.aspectjutil.dynamicagent.DynamicAspectJWeaverAgent.AgentType;
import com.lanlelin.aspectjutil.dynamicagent.DynamicAspectJWeaverAgent.Option;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * Surefire gives the weaver jar's path as the aspectjweaver.jar property and points ASPECTJ_HOME at the
 * bin directory beside its lib directory.
 */
class DynamicAspectJWeaverAgentTest {
	/**
	 * If the aspectjweaver.jar property is unset, string concatenation turns it into the text
	 * "null".
	 */
	static final String AspectjWeaverJarOption = "aspectjweaverjar=" + System.getProperty("aspectjweaver.jar");

	@TempDir
	Path tempDir;

	/**
	 * The try-with-resources closes the stream before the jar is returned, so every entry is
	 * written out. Each name becomes an empty entry.
	 */
	File createJar(String name, Manifest manifest, String... entryNames) throws IOException {
		File jar = tempDir.resolve(name).toFile();
		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			for (String entryName : entryNames) {
				jarOutputStream.putNextEntry(new JarEntry(entryName));
			}
		}
		return jar;
	}

	/**
	 * attributes are name/value pairs. For example, ("Premain-Class", "p.Premain") adds one main
	 * attribute, and an odd count throws ArrayIndexOutOfBoundsException when it reads the missing
	 * value.
	 */
	Manifest manifest(String... attributes) {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		for (int index = 0; index < attributes.length; index += 2) {
			manifest.getMainAttributes().putValue(attributes[index], attributes[index + 1]);
		}
		return manifest;
	}

	@Test
	void agentmainEnablesWeaverFromGivenJar() throws Exception {
		DynamicAspectJWeaverAgent.agentmain(AspectjWeaverJarOption, ByteBuddyAgent.install());

		// The weaver's agent class is looked up through the system class loader. A non-null
		// getInstrumentation() shows that agentmain started it.
		Class<?> weaverAgentClass = ClassLoader.getSystemClassLoader().loadClass(DynamicAspectJWeaverAgent.AspectjWeaverAgentClassName);
		assertNotNull(weaverAgentClass.getMethod("getInstrumentation").invoke(null));
	}

	@Test
	void agentmainRejectsWeaverPathThatIsNoJar() throws Exception {
		// The file has a weaver-like name but is empty, so it is no readable jar. agentmain must
		// reject it with IllegalArgumentException.
		File notJar = tempDir.resolve("aspectjweaver.jar").toFile();
		notJar.createNewFile();

		assertThrows(IllegalArgumentException.class,
				() -> DynamicAspectJWeaverAgent.agentmain("aspectjweaverjar=" + notJar, ByteBuddyAgent.install()));
	}

	@Test
	void locateAspectJWeaverJarFindsWeaverJarInLibBesideBin() throws Exception {
		// The ASPECTJ_HOME directory must exist for locateAspectJWeaverJar to reach the lib
		// directory beside it. Canonical files compare the paths apart from ".." parts and links.
		new File(System.getenv("ASPECTJ_HOME")).mkdirs();

		assertEquals(new File(System.getProperty("aspectjweaver.jar")).getCanonicalFile(),
				new DynamicAspectJWeaverAgent().locateAspectJWeaverJar().getCanonicalFile());
	}

	@Test
	void jarAditionAppendsJarsUnlessTheirClassAlreadyLoads() throws Exception {
		Instrumentation instrumentation = ByteBuddyAgent.install();
		// loaded.jar holds the class file of AgentAssistant, a class that already loads, while
		// resource.jar holds only a text entry.
		File loadedClassJar = createJar("loaded.jar", manifest(),
				"loaded.txt", AgentAssistant.class.getName().replace('.', '/') + ".class");
		File resourceJar = createJar("resource.jar", manifest(), "resource.txt");

		// File.pathSeparator separates the two jars. With the check left at its default,
		// loaded.jar is skipped and only resource.txt becomes visible.
		DynamicAspectJWeaverAgent.agentmain(AspectjWeaverJarOption
				+ ",jar_adition=" + loadedClassJar + File.pathSeparator + resourceJar, instrumentation);
		assertNull(ClassLoader.getSystemResource("loaded.txt"));
		assertNotNull(ClassLoader.getSystemResource("resource.txt"));

		// With checkjaraddition=off, the same jar is appended this time, so its resource appears.
		DynamicAspectJWeaverAgent.agentmain(AspectjWeaverJarOption
				+ ",jar_adition=" + loadedClassJar + ",checkjaraddition=off", instrumentation);
		assertNotNull(ClassLoader.getSystemResource("loaded.txt"));
	}

	@Test
	void parseOptionsJoinsAgentMethodArgTokensAndReadsCheckJarAddition() {
		DynamicAspectJWeaverAgent agent = new DynamicAspectJWeaverAgent();
		// The agent_method_arg value takes the following comma-separated tokens up to the next
		// known option. "WWW" and "-log_verbose on" are therefore joined back with commas,
		// jar_adition paths are trimmed, and "No" reads as false.
		agent.parseOptions("agent_method_arg=-C:\\Test\\XYZ,WWW,-log_verbose on,jar_adition= a.jar "
				+ File.pathSeparator + "b.jar,checkjaraddition=No");

		assertEquals("-C:\\Test\\XYZ,WWW,-log_verbose on", agent.getOptionValue(Option.AspectjWeaverAgentMethodArg));
		assertArrayEquals(new String[] {"a.jar", "b.jar"}, (String[])agent.getOptionValue(Option.AdditionalJarPaths));
		assertEquals(false, agent.getOptionValue(Option.CheckJarAddition));

		// Case and surrounding quotes do not matter: "FALSE", "off" and "\"no\"" each read as
		// false. Any other value, such as "nope", gives true.
		for (String value : new String[] {"FALSE", "off", "\"no\""}) {
			agent.parseOptions("checkjaraddition=" + value);
			assertEquals(false, agent.getOptionValue(Option.CheckJarAddition), value);
		}
		agent.parseOptions("checkjaraddition=nope");
		assertEquals(true, agent.getOptionValue(Option.CheckJarAddition));
	}

	@Test
	void extractAgentInfoPrefersAgentClassToPremainClass() throws Exception {
		DynamicAspectJWeaverAgent agent = new DynamicAspectJWeaverAgent();

		// With both attributes present, Agent-Class wins and the type is Agentmain. With only
		// Premain-Class, the type is Premain. With neither attribute, the result is null.
		AgentInfo agentInfo = agent.extractAgentInfo(new JarFile(createJar("both.jar",
				manifest("Premain-Class", "p.Premain", "Agent-Class", "p.Agent"))));
		assertEquals(AgentType.Agentmain, agentInfo.getAgentType());
		assertEquals("p.Agent", agentInfo.getAgentClassName());

		agentInfo = agent.extractAgentInfo(new JarFile(createJar("premain.jar", manifest("Premain-Class", "p.Premain"))));
		assertEquals(AgentType.Premain, agentInfo.getAgentType());
		assertEquals("p.Premain", agentInfo.getAgentClassName());

		assertNull(agent.extractAgentInfo(new JarFile(createJar("none.jar", manifest()))));
	}
}
