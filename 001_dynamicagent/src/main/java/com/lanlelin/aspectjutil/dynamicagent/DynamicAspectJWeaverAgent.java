package com.lanlelin.aspectjutil.dynamicagent;

import java.io.File;
import java.io.FileFilter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JavaAgent for dynamically enabling AspectJ's load time weaving.<br>
 * It loads {@link DynamicAspectJWeaverAgent#AspectjWeaverAgentClassName org.aspectj.weaver.loadtime.Agent} class
 * (adding AspectJ Weaver .jar file to system class path of application when needed) and invokes its
 * agentmain or premain method.<br>
 * When path to AspectJ Weaver .jar file is not given by <b>aspectjweaverjar=</b> option and the agent class
 * cannot be loaded, this will attempt to search aspectjweaver .jar file under "lib" directory of
 * AspectJ installation directory pointed by "ASPECTJ_HOME" system environment variable.<br>
 * Available options are described at {@link DynamicAspectJWeaverAgent#parseOptions(String)}.
 */
public class DynamicAspectJWeaverAgent {
	/**
	 * Types of JavaAgent
	 */
	public enum AgentType {
		Agentmain("Agent-Class","agentmain"),
		Premain("Premain-Class","premain");
		
		private final String manifestAttributeName;
		public String getManifestAttributeName() {
			return manifestAttributeName;
		}
		
		private final String agentMethodName;
		public String getAgentMethodName() {
			return agentMethodName;
		}
		
		/*
		 * Constructor
		 */
		private AgentType(String manifestAttributeName, String agentMethodName) {
			this.manifestAttributeName = manifestAttributeName;
			this.agentMethodName = agentMethodName;
		}
	}
	
	
	/**
	 * List of valid options. The argument name and its type are stored both as each enum member variables
	 * 
	 */
	public enum Option {
		AspectjWeaverJar("aspectjweaverjar", String.class),
		AspectjWeaverAgentMethodArg("agent_method_arg", String.class),
		/**
		 * String[].class is compared by exact equality in setOptionValue and getOptionValue.
		 */
		AdditionalJarPaths("jar_adition", String[].class),	//new String[]{"path string distinguishded by path separator"}
		CheckJarAddition("checkjaraddition", Boolean.class);
		
		
		private final String argName;
		public String getArgName() {
			return argName;
		}
		
		private final Class<?> argValueType;
		public Class<?> getArgValueType() {
			return argValueType;
		}
		
		/*
		 * Constructor
		 */
		private Option(String argName, Class<?> argValueType) {
			this.argName = argName;
			this.argValueType = argValueType;
		}
	}
	
	/**
	 * Logger
	 */
	static Logger logger = Logger.getLogger(DynamicAspectJWeaverAgent.class.toString());

	/**
	 * Getter for logger
	 * @return logger
	 */
	static Logger getLogger() {
		return logger;
	}
	
	/**
	 * AspectJ Weaver Loader java agent class
	 */
		public static final String AspectjWeaverAgentClassName = "org.aspectj.weaver.loadtime.Agent";

	/**
	 * Getter for AspectJ Weaving Agent class name
	 * @return {@link AspectjWeaverAgentClassName org.aspectj.weaver.loadtime.Agent} class name
	 */
	public static String getAspectjWeaverAgentClassName() {
		return AspectjWeaverAgentClassName;
	}

	
	/**
	 * Instrumentation instance
	 */
	private static Instrumentation instrumentation;

	/**
	 * Getter for Instrumentation instance
	 * @return Instrumentation instance
	 */
	static Instrumentation getInstrumentation() {
		return instrumentation;
	}
	
	/**
	 * Setter for Instrumentation instance
	 * @param instrumentation	Instrumentation instance
	 */
	static synchronized void setInstrumentation(Instrumentation instrumentation) {
		DynamicAspectJWeaverAgent.instrumentation = instrumentation;
	}

	
	/**
	 * Stocker for options
	 */
	private Map<Option, Object> optionMap = new HashMap<>();
	
	/**
	 * Sets value of option
	 * @param option	Option key
	 * @param value		Value of the option
	 */
	synchronized void setOptionValue(Option option, Object value) {
		if (option == null) {
			throw new IllegalArgumentException("value of option input cannot be null.");
		}else if ((value != null) && (!value.getClass().equals(option.getArgValueType()))){
			throw new IllegalArgumentException(
					String.format("value %1$s is not appropriate to be stored for %2$s because its type (%3$s) is not expected type, %4$s."
							, value.toString(), option.name(), value.getClass().getName(), option.getArgValueType().getName()));
		}else {
			optionMap.put(option, value);
		}
	}
	
	/**
	 * Getter of option
	 * @param option	Option key
	 * @return 			Value of the option
	 */
	synchronized Object getOptionValue(Option option) {
		if (option == null) {
			throw new IllegalArgumentException("value of option input cannot be null.");
		}else {
			Object argValue = optionMap.get(option);
			// Array values are returned as a clone, so callers cannot change the stored array's
			// elements.
			if (option.getArgValueType().equals(String[].class)) {
				if (argValue != null) argValue = ((String[])argValue).clone();
			}else if (Option.CheckJarAddition.equals(option)) {
				// A missing CheckJarAddition reads as TRUE and is stored on first read. The nested
				// setOptionValue call re-enters the same monitor.
				if (argValue == null) {
					argValue = Boolean.TRUE;
					setOptionValue(option, argValue);
				}
			}
			return argValue;
		}
	}
	
	/**
	 * Logs the unncessity of addition of AspectJ Weaving JavaAgent
	 * @param aspectjAgentClass			AspectJ Weaving JavaAgent Class
	 * @param aspectjWeaverJarPath		Location of ApsectJ Weaving Agent file
	 */
	protected void logginUnnecessityOfWeaverAgentLoad(Class<?> aspectjAgentClass, String aspectjWeaverJarPath) {
		Logger logger = getLogger();
		if(logger.isLoggable(Level.WARNING)) {
			File aspectJWeaverAgentFile = null;
			try {
				// Best effort: a null code source or an unconvertible URL leaves the file null,
				// and the message then falls back to "archival place".
				aspectJWeaverAgentFile = new File(aspectjAgentClass.getProtectionDomain().getCodeSource().getLocation().toURI());
			}catch(Exception ex) {}
			logger.log(Level.WARNING,
					String.format("Proceeding without adding %1$s to application class path"
									+ " since %2$s has already been loaded from %3$s."
									+ " If class loading problem occurs later as you may expect because of"
									+ " having skipped adding it,"
									+ " then please add it manually via Instrumentation instance"
									+ " accessible by getInstrumentation method."
									, aspectjWeaverJarPath, aspectjAgentClass.getName()
									, aspectJWeaverAgentFile == null ? "archival place" : aspectJWeaverAgentFile.getAbsolutePath()
				));
		}
	}
	
	/**
	 * Options, Name key and Value descriptions
	 * <table border="1"><caption>Options</caption>
	 * <tbody>
	 * <tr><th>Option, Name</th><th>Description</th></tr>
	 * <tr><td>aspectjweaverjar=</td><td>Path to AspectJ Weaver jar file</td></tr>
	 * <tr><td>agent_method_arg=</td><td>Argument be passed to premain or agentmain method of {@link AspectjWeaverAgentClassName WeaverJavaAgent}</td></tr>
	 * <tr><td valign="top">jar_adition=</td><td valign="top">Additional Jar files be added to application's class path. Use path-separator {@link File#pathSeparator}<br>
	 * to separate names (e.g. "C:/jarfile01.jar;D:/jarfile02.jar;E:/jarfile03.jar" for Windows environment)</td></tr>
	 * <tr><td valign="top">checkjaraddition=</td><td valign="top">Whether to check if the additional Jar files were already added before.
	 * "false", "no" or "off" (case insensitive) turns it off; otherwise on.</td></tr>
	 * 
	 * </tbody></table><br>
	 * 
	 * Each option must be separated with `,` symbol and its keyword must appear at beginning of a token
	 * (this method tokenizes input String with `,`).<br>
	 * agent_method_arg is the only exception: tokens following it which do not start with another option keyword
	 * are appended to its argument value joined with `,`.<br>
	 * For example<br>
	 * "agent_method_arg=-C:\Test\path01\XYZ,WWW,-log_verbose on,ACTION2,super,jar_adition=C:\jarfile01.jar;D:\jarfile02.jar"<br>
	 * In this case, the argument of {@link Option#AspectjWeaverAgentMethodArg} will be <br>
	 * "-C:\Test\path01\XYZ,WWW,-log_verbose on,ACTION2,super"
	 * @param options	Input string of options
	 */
	protected synchronized void parseOptions(String options) {
		Logger logger = getLogger();
		if (logger.isLoggable(Level.FINER)) {
			// Element 1 is taken as this method's frame, element 0 being getStackTrace itself.
			StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[1];
			logger.entering(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), new Object[] {options});
		}
		
	    if (options != null) {
	    	String optionsCopy = options.trim();
	    	// Removes one pair of double quotes that enclose the whole option string.
	    	if (options.matches("^\"(.)*\"$")) {
	    		optionsCopy = optionsCopy.replaceAll("^\"", "").replaceAll("\"$", "");
	    	}
	    	
	    	boolean agentMethodArgProcessingSign = false;
	    	boolean agentMethodArgIncident = false;
	        // split(",") drops trailing empty tokens, but empty tokens in the middle are kept.
	        for (String optionStr : optionsCopy.split(",")) {
	        	String optionStrCopy = optionStr.trim();
	        	
	    		if (optionStrCopy.matches("^\"(.)*\"$")) {
		    		optionStrCopy = optionStrCopy.replaceAll("^\"", "").replaceAll("\"$", "");
		    	}
	    		
	    		// A keyword is recognised only at the start of a token and needs at least one
	    		// character after '='. A bare "aspectjweaverjar=" matches no branch and may fall
	    		// through to the agent_method_arg continuation below.
	    		if (optionStrCopy.matches("^" + Option.AspectjWeaverJar.getArgName() + " *=.+")) {
	    			agentMethodArgProcessingSign = false;
	    			Option optionObj = Option.AspectjWeaverJar;
	    			// Splitting on the leading "name = " yields ["", value]. For example,
	    			// "aspectjweaverjar = C:/a.jar" gives ["", "C:/a.jar"].
	    			final String[] optionTokenArray = optionStrCopy.split("^" + optionObj.getArgName() + " *= *");
	    			if (optionTokenArray.length > 1) {
		    			// Every double quote inside the value is removed, not only enclosing ones.
		    			setOptionValue(optionObj, optionTokenArray[1].replaceAll("\"", "").trim());
			    		if(logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, String.format("Detected \"%1$s\" for %2$s argument."
																, getOptionValue(optionObj), optionObj.getArgName()));
						}
	    			}
	    		}else if(optionStrCopy.matches("^" + Option.AspectjWeaverAgentMethodArg.getArgName() + " *=.+")) {
	    			// Setting the processing flag makes following tokens that start with no
	    			// keyword join this value. The incident flag lets the final value be logged
	    			// once after the loop.
	    			agentMethodArgProcessingSign = true;
	    			agentMethodArgIncident = true;
	    			Option optionObj = Option.AspectjWeaverAgentMethodArg;
	    			final String[] optionTokenArray = optionStrCopy.split("^" + optionObj.getArgName() + " *= *");
	    			if (optionTokenArray.length > 1) {
		    			// Unlike the other options, quotes inside this value are kept.
		    			setOptionValue(optionObj, optionTokenArray[1].trim());
	    			}
	    		}else if (optionStrCopy.matches("^" + Option.AdditionalJarPaths.getArgName() + " *=.+")) {
	    			agentMethodArgProcessingSign = false;
	    			Option optionObj = Option.AdditionalJarPaths;
	    			final String[] optionTokenArray = optionStrCopy.split("^" + optionObj.getArgName() + " *= *");
	    			if (optionTokenArray.length > 1) {
		    			// For example, on Windows "a.jar;b.jar" gives {"a.jar", "b.jar"}; each
		    			// element is then trimmed and unquoted.
		    			String[] jarPathArray = optionTokenArray[1].split(File.pathSeparator);
		    			for (int jarPathIndex = 0; jarPathIndex < jarPathArray.length; jarPathIndex++) {
		    				jarPathArray[jarPathIndex] = jarPathArray[jarPathIndex].replaceAll("\"", "").trim();
		    			}
		    			setOptionValue(optionObj, jarPathArray);
		    			if(logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, String.format("Detected \"%1$s\" for %2$s argument."
																, Arrays.toString(jarPathArray), optionObj.getArgName()));
						}
	    			}
		    	}else if (optionStrCopy.matches("^" + Option.CheckJarAddition.getArgName() + " *=.+")) {
		    		agentMethodArgProcessingSign = false;
	    			Option optionObj = Option.CheckJarAddition;
	    			final String[] optionTokenArray = optionStrCopy.split("^" + optionObj.getArgName() + " *= *");
	    			boolean argValue = true;
	    			if ((optionTokenArray.length > 1) && (optionTokenArray[1] != null)) {
	    				// Only false, no or off, optionally quoted and in any case, turn the check
	    				// off. Any other value leaves it on.
	    				if (optionTokenArray[1].trim().toLowerCase().matches("^\"?((false)|(no)|(off))\"?$")) {
	    					argValue = false;
	    				}
	    			}
	    			setOptionValue(optionObj, argValue);
		    		if(logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, String.format("Detected \"%1$b\" for %2$s argument."
															, argValue, optionObj.getArgName()));
					}
		    	}else if (agentMethodArgProcessingSign) {
	    			Option optionObj = Option.AspectjWeaverAgentMethodArg;
	    			// Rejoins with ',' the token that split(",") separated. The raw token is used,
	    			// so its quotes survive. For example, "agent_method_arg=-X,WWW" gives
	    			// "-X,WWW".
	    			String argStockForAgentMethodArg = (String)getOptionValue(optionObj);
	    			if (argStockForAgentMethodArg == null) argStockForAgentMethodArg = "";
	    			if (argStockForAgentMethodArg.length() < 1) {
	    				setOptionValue(optionObj, optionStr.trim());
	    			}else {
	    				setOptionValue(optionObj, argStockForAgentMethodArg + "," + optionStr.trim());
	    			}
		    	}
	        	
	        }
	        
	        if (agentMethodArgIncident) {
				if(logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, String.format("Detected \"%1$s\" for %2$s argument."
														, getOptionValue(Option.AspectjWeaverAgentMethodArg)
														, Option.AspectjWeaverAgentMethodArg.getArgName()));
				}
	        }
	    }
	    
		if (logger.isLoggable(Level.FINER)) {
			StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[1];
			logger.exiting(stackTraceElement.getClassName(), stackTraceElement.getMethodName());
		}
	}

	/**
	 * JavaAgent class information stocker
	 */
	static class AgentInfo {
		private JarFile agentJarFile;
		JarFile getAgentJarFile() { return agentJarFile; }
		void setAgentJarFile(JarFile agentJarFile) { this.agentJarFile = agentJarFile; }
		
		private AgentType agentType;
		AgentType getAgentType() { return agentType; }
		void setAgentType(AgentType agentType) { this.agentType = agentType; }
		
		private String agentClassName;
		String getAgentClassName() { return agentClassName; }
		void setAgentClassName(String agentClassName) { this.agentClassName = agentClassName; }
		
		private Class<?> agentClass;
		Class<?> getAgentClass() { return agentClass; }
		void setAgentClass(Class<?> agentClass) { this.agentClass = agentClass; }
	}
	
	/**
	 * Extracts JavaAgent class information from .jar file
	 * @param jarFile		JavaAgent .jar file
	 * @return	Extracted Java Agent Information,
	 * if Java Agent entry cannot be found, <code>null</code>  will be returned.
	 * @throws IllegalArgumentException	Thrown when jarFile is <code>null</code>
	 * or its MANIFEST.MF cannot be accessed.
	 * 
	 */
	AgentInfo extractAgentInfo(JarFile jarFile) {
		if (jarFile == null) {
			throw new IllegalArgumentException("Value of jarFile cannot be null.");
		}
		
		AgentInfo agentInfo = new AgentInfo();
		agentInfo.setAgentJarFile(jarFile);

		AgentType agentType;
		try {
			// Looks up Agent-Class entry first, then Premain-Class entry.
			agentType = AgentType.Agentmain;
			
			// Runs at most twice, checking Agent-Class first and then Premain-Class. The recorded
			// type is always the one whose attribute was last read. A jar without a manifest fails
			// here and is reported as an IllegalArgumentException.
			while (agentInfo.getAgentClassName() == null) {
				agentInfo.setAgentType(agentType);
				agentInfo.setAgentClassName( jarFile.getManifest().getMainAttributes()
						.getValue(agentType.getManifestAttributeName()) );
				
				if (agentType.equals(AgentType.Premain)) {
					break;
				}else {
					agentType = AgentType.Premain;
				}
			}
		}catch (Exception exception) {
			throw new IllegalArgumentException(
					String.format("Failure in accessing MANIFEST.MF in %1$s (given by %2$s argument)"
								, jarFile.getName(), Option.AspectjWeaverJar.getArgName())
					, exception);
		}
		
		// Null is returned only when neither attribute is present.
		if (agentInfo.getAgentClassName() == null) {
			agentInfo = null;
		}
		
		return agentInfo;
	}

	
	/**
	 * Locates AspectJ Weaver Jar file in AspectJ installation directory
	 * with referring to the path pointed by "ASPECTJ_HOME" system environment variable.<br>
	 * @return 	.jar file of AspectJ Weaver library within AspectJ installation directory
	 * @throws UnsupportedOperationException	Thrown when failure in finding AspectJ Weaver .jar file
	 * 
	 */
	File locateAspectJWeaverJar() {
		File aspectJWeaverArchive = null;
		
		final String aspectjHomePath = System.getenv("ASPECTJ_HOME");
		if (aspectjHomePath != null) {
			File aspectjHomeDir = new File(aspectjHomePath);
			if(aspectjHomeDir.exists() && aspectjHomeDir.isDirectory()) {
				// An ASPECTJ_HOME pointing at the installation's bin directory is accepted by
				// stepping up to its parent.
				if( "bin".equals(aspectjHomeDir.getName()) ) {
					aspectjHomeDir = aspectjHomeDir.getParentFile();
				}
			
				File aspectjLibDir = new File(aspectjHomeDir, "lib");
				if(aspectjLibDir.exists() && aspectjLibDir.isDirectory()) {
					final FileFilter fileFilter = new FileFilter() {
						@Override
						public boolean accept(File file) {
							// Accepts regular files whose lowercased name starts with
							// "aspectjweaver" and ends with ".jar".
							if (!file.isFile()) {
								return false;
							}else {
								final String fileName = file.getName().toLowerCase();
									if (!fileName.endsWith(".jar")) {
									return false;
								}else if(fileName.startsWith("aspectjweaver")){
									return true;
								}
							}
							return false;
						}
					};
					
					final File[] fileArray = aspectjLibDir.listFiles(fileFilter);
					// Exactly one candidate is required. Zero or several leave the archive null,
					// and the exception below is thrown.
					if (fileArray.length == 1) {
						aspectJWeaverArchive = fileArray[0];
					}else {
						final Logger logger = getLogger();
						if(logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, String.format("Could not determine AspectJ Weaver .jar file in %1$s directory: %2$s"
									, aspectjLibDir.getAbsolutePath()
									, fileArray.length == 0 ? "no candidate" : Arrays.toString(fileArray)));
						}
					}
				}
			}
		}

		// Thrown when ASPECTJ_HOME is unset, its directory or lib directory is missing, or no
		// single weaver jar is found there.
		if (aspectJWeaverArchive == null) {
			throw new UnsupportedOperationException(
					String.format("Could not load %1$s class."
									+ " To enable AspectJ's load time weaving, either start application with pointing aspectjweaver.jar with -javaagent JVM parameter,"
									+ " use custom class loader (such as WeavingURLClassLoader),"
									+ " or use AspectJWeaverAgentLoader and %2$s with giving either path to aspectjweaver.jar"
									+ " or setting ASPECTJ_HOME system environment variable pointing AspectJ installation directory."
									, getAspectjWeaverAgentClassName(), DynamicAspectJWeaverAgent.class.getSimpleName()));
		}
		return aspectJWeaverArchive;
	}

	/**
	 * Worker for agentmain
	 * @param options			Java Agent options
	 * @param instrumentation	Instrumentation instance
	 * @throws RuntimeException	Wrappes Exception occurred in dynamically enabling AspectJ's load-time weaving
	 * @see DynamicAspectJWeaverAgent#parseOptions(String)
	 */
	protected synchronized void agentmainWorker(String options, Instrumentation instrumentation) {
		Logger logger = getLogger();
		if (logger.isLoggable(Level.FINER)) {
			StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[1];
			logger.entering(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), new Object[] {options, instrumentation});
		}
		
		if (instrumentation == null) {
			throw new IllegalArgumentException("Value of instrumentation input cannot be null.");
		}
		// The instance is stored statically before the options are parsed, so getInstrumentation
		// returns it even if a later step throws.
		setInstrumentation(instrumentation);
		
		parseOptions(options);
	
		AgentInfo agentInfo = null;
		if (getOptionValue(Option.AspectjWeaverJar) != null) {
			String aspectjWeaverJarPath = (String)getOptionValue(Option.AspectjWeaverJar);
			File aspectjWeaverFile = new File(aspectjWeaverJarPath);
			
			JarFile aspectjWeaverJarFile = null;
			try {
				aspectjWeaverJarFile = new JarFile(aspectjWeaverFile);
			}catch(Exception exception) {
				throw new IllegalArgumentException(
						String.format("Failure in handling %1$s (given by %2$s argument) as an .jar file."
										, aspectjWeaverJarPath, Option.AspectjWeaverJar.getArgName())
						, exception);
			}
			
			agentInfo = extractAgentInfo(aspectjWeaverJarFile);
			if ((agentInfo == null) || (agentInfo.getAgentClassName() == null)) {
				new AgentAssistant().closeJarFile(aspectjWeaverJarFile);
				throw new IllegalArgumentException(
						String.format("Cannot find Agent-Class or Premain-Class entry in main attribute seciton of MANIFEST.MF file in %1$s"
										, aspectjWeaverJarPath));
			}
			
			AgentAssistant agentAssistant = new AgentAssistant();
			// A non-null result is treated as the agent class already being loaded, so the given
			// jar is not appended to the class path.
			agentInfo.setAgentClass(agentAssistant.hasLoaded(agentInfo.getAgentClassName(), instrumentation));
			if (agentInfo.getAgentClass() != null) {
				logginUnnecessityOfWeaverAgentLoad(agentInfo.getAgentClass(), aspectjWeaverJarPath);
			}else {
				// Second probe through the system class loader. ClassNotFoundException is
				// swallowed, and a null agent class means the jar has to be appended.
				final ClassLoader systemClassLoader  = ClassLoader.getSystemClassLoader();
				try {
					agentInfo.setAgentClass(systemClassLoader.loadClass(agentInfo.getAgentClassName()));
				}catch (ClassNotFoundException ex) {
				}
				if (agentInfo.getAgentClass() != null) {
					logginUnnecessityOfWeaverAgentLoad(agentInfo.getAgentClass(), aspectjWeaverJarPath);
				}else {
					// Reached only when neither probe found the class, so the weaver is never
					// appended twice by this path.
					instrumentation.appendToSystemClassLoaderSearch(aspectjWeaverJarFile);
					if(logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE,
								String.format("Succeeded to add %1$s to class path of application.", aspectjWeaverJarPath));
					}
					
					try {
						agentInfo.setAgentClass(systemClassLoader.loadClass(agentInfo.getAgentClassName()));
					}catch(Exception exception) {
						throw new RuntimeException(
								String.format("Failure in loading %1$s by system class loader"
											+ " after adding %2$s to application's system class path."
											, agentInfo.getAgentClassName(), aspectjWeaverJarPath)
								, exception);
					}
				}
			}
			// Whether appended or not, the system class loader does not read through this handle.
			agentAssistant.closeJarFile(aspectjWeaverJarFile);
		}else {
			boolean hasAspectjWeaverLoaded = false;
			
			agentInfo = new AgentInfo();
			
			agentInfo.setAgentClassName(getAspectjWeaverAgentClassName());
			agentInfo.setAgentType(AgentType.Agentmain);
			AgentAssistant agentAssistant = new AgentAssistant();
			
			agentInfo.setAgentClass(agentAssistant.hasLoaded(agentInfo.getAgentClassName(), instrumentation));
			if (agentInfo.getAgentClass() != null) {
				hasAspectjWeaverLoaded = true;
			}else {
				final ClassLoader systemClassLoader  = ClassLoader.getSystemClassLoader();
				try {
					agentInfo.setAgentClass(systemClassLoader.loadClass(agentInfo.getAgentClassName()));
				}catch (ClassNotFoundException ex) {
				}
				if (agentInfo.getAgentClass() != null) {
					hasAspectjWeaverLoaded = true;
				}
			}
			
			if(!hasAspectjWeaverLoaded) {
				final File aspectJWeaverArchiveFile = locateAspectJWeaverJar();
				
				JarFile aspectjWeaverJarFile = null;
				try {
					aspectjWeaverJarFile = new JarFile(aspectJWeaverArchiveFile);
					
					// The weaver jar goes onto the system class path before its manifest is read
					// and its agent class is loaded. Loading through the system class loader below
					// depends on this order.
					instrumentation.appendToSystemClassLoaderSearch(aspectjWeaverJarFile);
					if(logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE,
								String.format("Succeeded to add %1$s to class path of application.", aspectJWeaverArchiveFile));
					}
				}catch(Exception exception) {
					// Unchecked exceptions propagate unchanged. Checked ones, such as the
					// IOException from opening the JarFile, are wrapped.
					if (exception instanceof RuntimeException) {
						throw (RuntimeException)exception;
					}
					throw new RuntimeException( String.format(
							"Failed adding %1$s to class path of application in enabling AspectJ's load time weaving."
							, aspectJWeaverArchiveFile)
							, exception );
				}
				
				// Replaces the name-only AgentInfo built above, so the agent class name and type
				// now come from the found jar's manifest rather than from the constant.
				agentInfo = extractAgentInfo(aspectjWeaverJarFile);
				if ((agentInfo == null) || (agentInfo.getAgentClassName() == null)) {
					agentAssistant.closeJarFile(aspectjWeaverJarFile);
					throw new IllegalArgumentException(
							String.format("Cannot find Agent-Class or Premain-Class entry in main attribute seciton of MANIFEST.MF file in %1$s"
										, aspectjWeaverJarFile.getName()));
				}
				
				final ClassLoader systemClassLoader  = ClassLoader.getSystemClassLoader();
				try {
					agentInfo.setAgentClass(systemClassLoader.loadClass(agentInfo.getAgentClassName()));
				} catch (Exception exception) {
					throw new RuntimeException(
							String.format("Failure in loading %1$s by system class loader"
											+ " after adding %2$s to application's system class path."
											, agentInfo.getAgentClassName(), aspectJWeaverArchiveFile)
							, exception);
				}
				agentAssistant.closeJarFile(aspectjWeaverJarFile);
			}
		}
		
		/* Add additional Jar files to Class Path of System Class Loader */
		if (getOptionValue(Option.AdditionalJarPaths) != null) {
			boolean checkJarAddition = true;
			// getOptionValue never yields null for CheckJarAddition because it defaults to TRUE,
			// so the jar addition check is on unless turned off explicitly.
			if (getOptionValue(Option.CheckJarAddition) != null) {
				checkJarAddition = (Boolean)getOptionValue(Option.CheckJarAddition);
			}
			
			final AgentAssistant agentAssistant = new AgentAssistant();
			agentAssistant.addAdditionalJarPathsToSystemClassPath(
					(String[])getOptionValue(Option.AdditionalJarPaths), checkJarAddition, instrumentation);
		}
		
		
		// Calls the weaver agent's static getInstrumentation(). A non-null result means that agent
		// has already been initialised, so its agentmain/premain is not invoked a second time. Any
		// reflection failure, such as the method being absent, counts as "not enabled yet".
		Instrumentation superInstrumentationObj = null;
		try {
			Method getInstrumentationMethod  = agentInfo.getAgentClass().getMethod("getInstrumentation", (Class<?>[])null);
			getInstrumentationMethod.setAccessible(true);
			superInstrumentationObj = (Instrumentation)getInstrumentationMethod.invoke(null, (Object[])null);
		}catch(Exception ex) {
		}
		
		if (superInstrumentationObj != null) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, String.format("%1$s JavaAgent has already been enabled."
						, agentInfo.getAgentClass().getSimpleName()));
			}
		}else {
			final Method agentMethod;
			try {
				// The method is picked by how the manifest declared the agent: agentmain for
				// Agent-Class, premain for Premain-Class. getMethod finds only a public method
				// taking (String, Instrumentation).
				agentMethod = agentInfo.getAgentClass().getMethod(agentInfo.getAgentType().getAgentMethodName(),
																	String.class, Instrumentation.class);
			}catch(Exception exception) {
				throw new RuntimeException(
						String.format("Could not find %1$s static method in %2$s."
									, agentInfo.getAgentType().getAgentMethodName(), agentInfo.getAgentClass().getName())
						, exception);
			}
			
			agentMethod.setAccessible(true);
			try {
				// The receiver is null because the agent method is static. The agent_method_arg
				// value is passed as is and may be null when the option was not given.
				agentMethod.invoke(null, getOptionValue(Option.AspectjWeaverAgentMethodArg), instrumentation);
				if(logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE,
							String.format("Succeded to call %1$s static method of %2$s JavaAgent to dynamically enable it.",
									agentMethod.getName(), agentInfo.getAgentClass().getSimpleName()));
				}
			}catch(Exception exception) {
				// Exceptions thrown inside the agent method arrive wrapped in
				// InvocationTargetException, which is not a RuntimeException. They therefore reach
				// the wrapping below, and only reflection-level runtime errors are rethrown as
				// they are.
				if (exception instanceof RuntimeException) {
					throw (RuntimeException)exception;
				}
				
				// Best effort only. When the location cannot be resolved the message simply loses
				// its "from <path> " part; the trailing space in that part separates it from "in".
				String agentArchivePath = "";
				try {
					final File agentArchiveFile = new File(
							agentInfo.getAgentClass().getProtectionDomain().getCodeSource().getLocation().toURI());
					agentArchivePath = String.format("from %1$s ", agentArchiveFile.getAbsolutePath());
				}catch(Exception ex) {}
				throw new RuntimeException(
						String.format("Failure in invoking %1$s static method of %2$s class %3$sin order to dynamically enable it."
									, agentMethod.getName(), agentInfo.getAgentClass().getName(), agentArchivePath)
						, exception);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[1];
			logger.exiting(stackTraceElement.getClassName(), stackTraceElement.getMethodName());
		}
	}
	
	/**
	 * JavaAgent method
	 * @param options			Java Agent options
	 * @param instrumentation	Instrumentation instance
	 * @throws RuntimeException	Thrown when enabling AspectJ's load time weaving fails
	 * @see DynamicAspectJWeaverAgent#parseOptions(String)
	 */
	public static synchronized void agentmain(String options, Instrumentation instrumentation) {
		// A fresh instance per call keeps options from an earlier attach from carrying over; only
		// the Instrumentation is shared statically.
		DynamicAspectJWeaverAgent agent = new DynamicAspectJWeaverAgent();
		agent.agentmainWorker(options, instrumentation);
	}
}
