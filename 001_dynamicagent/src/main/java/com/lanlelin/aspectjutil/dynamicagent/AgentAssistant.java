package com.lanlelin.aspectjutil.dynamicagent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentAssistant {
    static class ClassNameComparator implements Comparator<Class>{

        /**
         * Overload used by findClass; it is not part of the Comparator contract. Null sorts before
         * any name, and the same reference compares equal without calling compareTo.
         */
        public int compare(String className1, String className2) {
            if (className1 == className2) return 0;
            if (className1 == null  && className2 != null) return -1;
            if (className1 != null  && className2 == null) return 1;
            
            return className1.compareTo(className2);
        }

        /**
         * Null classes sort first, so sortByClassName accepts null elements; other classes are
         * ordered by getName(), so same-named classes from different loaders compare as 0.
         */
        public int compare(Class class1, Class class2) {
            if (class1 == class2) return 0;
            if (class1 == null  && class2 != null) return -1;
            if (class1 != null  && class2 == null) return 1;
            
            if (class1.equals(class2)) return 0;

            //Delegate comparison on basis of class name string values
            String className1 = class1.getName();
            String className2 = class2.getName();
            return compare(className1, className2);
        }
    }
    
    /**
     * getClass() makes subclasses log under their own class name.
     */
    Logger logger = Logger.getLogger(getClass().getName());
    
    protected Logger getLogger(){
        return this.logger;
    }
    
    
    /**
     * Sorts ascending using class name. 
     * @param classList
     */
    public void sortByClassName(List<Class> classList){
        ClassNameComparator classNameComparator = new ClassNameComparator();
        // Sorts the caller's list in place.
        Collections.sort(classList, classNameComparator);
    }
    
    
    
    /**
     * Find a class by name from list of classes.
     * @param className The target class name; never null or empty, or space only values.
     * @param classList The target list of classes; 
     *                  must not be null, but can be empty list that <code>null</code> would be returned.
     * @return Found class
     */
    public Class findClass(String className, List<Class> classList){
        //Check of parameters
        String classNameCopy = className == null ? "" : className.trim();
        if (classNameCopy.length()<1){
            throw new IllegalArgumentException(String.format("Value of className input is not valid string as class name: %1$s",
                                                              className==null ? "null" : "\"" + className + "\""
                                              )
                    );
        }
        
        if (classList == null){
            throw new IllegalArgumentException("Value of classList input cannot be null");
        }
        if (classList.size()<1){
            return null;
        }
        
        //Create copy and sort by class name
        List<Class> classListCopy = new ArrayList(classList);
        // Sorting a copy leaves the caller's list order untouched; Collections.sort is stable, so
        // classes sharing a name keep their incoming order.
        ClassNameComparator classNameComparator = new ClassNameComparator();
        Collections.sort(classListCopy, classNameComparator);
        
        //Search for class
        int numOfRegisteredClasses = classListCopy.size();
        //-Right at the middle of sorted list of registered classes
        int offset = 0;
        // Stepping search over the sorted copy: offset only moves forward by step, steps back when
        // the target sorts before the probed name or the probe is past the end, and step halves
        // each round. Starting from the highest power of two below the size, the steps add up to
        // any index. For four names a, b, c, d and target "d": offset 2 probes c (target greater),
        // step becomes 1, offset 3 probes d and returns it.
        int defaultStepSize = Integer.highestOneBit(numOfRegisteredClasses - 1);
        int step = defaultStepSize;
        // A single-element list gives step 0, so that element is compared directly instead of
        // entering the loop.
        if (step == 0){
            //-In case of only one registered class
            if (classNameCopy.equals(classListCopy.get(0).getName())){
                return classListCopy.get(0);
            }else{
                return null;
            }
        }
       
        int result;
        do{
            if (step <= 0){
                return null;//not existing at registered classes
            }
            
            offset += step;
            
            // Compared against the trimmed name, so spaces around the input never affect the
            // match.
            result = offset < numOfRegisteredClasses ? classNameComparator.compare(classNameCopy, classListCopy.get(offset).getName()) : -1;
            
            if (result == 0){
                //Found the target !
                return classListCopy.get(offset);
            }
            
            //Adjust offset for next search (if nit reached to the end of search)
            if (result < 0){
                //Investigate toward case of smaller class name
                offset -= step;     
            }
            
            
            //Adjust step size
            step = step / 2;
        }while(step != 0);
        
        //Offset touching list of registered classes boundary
        if (result > 0){
            // After the loop, offset is the last index whose name sorts before the target, or 0,
            // which no probe reaches; the next index is checked as well.
            offset += 1;
        }
        
        if (offset < classListCopy.size() && classNameCopy.equals(classListCopy.get(offset).getName())){
            return classListCopy.get(offset);
        }else{
            //Latest check for case of odd-sized list
            if (classListCopy.size() % 2 == 1){
                // For an odd-sized list one more index past offset is checked, with a bounds guard
                // so it cannot run past the end.
                offset += 1;
                
                if (offset < classListCopy.size() && classNameCopy.equals(classListCopy.get(offset).getName())){
                    return classListCopy.get(offset);
                }else{
                    return null;//not existing at registered classes
                }
            }else{
                return null;//not existing at registered classes
            }
        }
    }
    
    /**
     * Obtain target class that 
     * @param className A target class name
     * @param instrumentation
     * @return The first found target class; <code>null</code> is returned if could not find class that match to the specified criteria. 
     */
    public Class<?> hasLoaded(String className, Instrumentation instrumentation){
        //Check of parameters
        String classNameCopy = className == null ? "" : className.trim();
        if (classNameCopy.length()<1){
            throw new IllegalArgumentException(
                                               String.format("Given value of className input is not valid as a class name: %1$s",  
                                                                 className==null ? "null" : "\"" + className + "\"")
                                              );
        }
        
        if (instrumentation == null){
            throw new IllegalArgumentException("Value of instrumentation input cannot be null.");
        }
    
        //Scan through list of classes that already loaded.
        List<Class> loadedClassList = Arrays.asList(instrumentation.getAllLoadedClasses());
        // Passes the untrimmed name, which findClass trims itself. When several loaders have
        // loaded classes of the same name, only one of them is returned.
        return findClass(className, loadedClassList);
    }
    
    
    
    /**
     * Method to check if a class has been loaded.
     * @param classObj The target class
     * @param instrumentation
     * @return <cod>true</code> when the target class object found from found from list of loaded classes, 
     *         and otherwise <code>false</code>. 
     */
    public boolean hasLoaded(Class<?> classObj, Instrumentation instrumentation){
        //Check of parameters
        if (classObj == null){
            throw new IllegalArgumentException("Value of classObj input cannot be null.");
        }
        
        if (instrumentation == null){
            throw new IllegalArgumentException("Value of instrumentation input cannot be null.");
        }
    
        //Scan through list of classes that already loaded.
        List<Class> loadedClassList = Arrays.asList(instrumentation.getAllLoadedClasses());
        // indexOf relies on Class.equals, which is identity, so a same-named class from another
        // loader is not a match.
        int index = loadedClassList.indexOf(classObj);
        if (index < 0){
            return false;
        }else{
            return true;
        }
    }
    
    /**
     * Define whether a class was initiated by a ClassLoader.
     * @param classObj The target class
     * @param classLoader
     * @param instrumentation
     * @return <cod>true</code> when the target class object found from found from list of initiated classes 
     *         by the ClassLoader, and otherwise <code>false</code>. 
     */
    public boolean hasInitiatedBy(Class<?> classObj, ClassLoader classLoader, Instrumentation instrumentation){
        // No argument checks here; a null classLoader asks for classes initiated by the bootstrap
        // loader, as Instrumentation defines it.
        Class[] initiatedClassArray = instrumentation.getInitiatedClasses(classLoader);
        return Arrays.asList(initiatedClassArray).contains(classObj);
    }
    
    
    /**
     * Judge if a file points the same place where the application's class path point
     * @param file
     * @return <code>true</code> if the file points same place to apps class path place appointing, or
     *         otherwise <code>false</code>.
     */
    public boolean isInSystemClassPath(File file){
        if (file == null){
            throw new IllegalArgumentException("Value of file input cannot be null");
        }
        
        // A missing file is rejected instead of being reported as not in the class path.
        if (!file.exists()){
            throw new IllegalArgumentException(String.format("%1$s points location not existing.", file.getPath()));
        }
        
        Logger logger = getLogger();
        
        String systemClassPath = System.getProperty("java.class.path");
        for (String path : systemClassPath.split(File.pathSeparator)){
            File pathFile = new File(path);
            
            // Absolute paths are compared as plain strings without canonicalizing, so a path
            // reached through a symbolic link or a ".." segment does not match. Class-path entries
            // that do not exist are ignored.
            if (pathFile.exists() && pathFile.getAbsolutePath().equals(file.getAbsolutePath())){
                // The isLoggable guard avoids building the String.format message when FINE is off.
                if (logger.isLoggable(Level.FINE)){
                    logger.log(Level.FINE, 
                               String.format("%1$s is in application's class path.", file.getPath()));
                }
                
                return true;
            }
        }
        
        //Define not-in system class path
        if (logger.isLoggable(Level.FINE)){
            logger.log(Level.FINE, 
                       String.format("%1$s is not in application's class path.", file.getPath()));
        }
        return false;
    }
    
    
    /**
     * Add given aditional .jar paths to system class path, if found that the path 
     * seems a .jar file between other type of files (directory or sth).
     * @param additionalJarsPaths additional .jar paths that should be set to system class loader.
     * @param checkJarAddition Value indicating if search through application's system class-path whether a class 
     *                         included in .jar file path is already established
     *                         to be used in judgement of adding specified .jar path to the system class loader. 
     *                         Use <code>false</code> to set all .jar paths specified as system class loader path.
     * @param instrumentation
     */
    public void addAdditionalJarPathsToSystemClassPath(String[] additionalJarsPaths, boolean checkJarAddition, 
                                                       Instrumentation instrumentation){
        Logger logger = getLogger();
        
        if (additionalJarsPaths == null){
            throw new IllegalArgumentException("Value of additionalJarsPaths input cannot be null.");
        }
        
        if (instrumentation == null){
            throw new IllegalArgumentException("Value of instrumentation input cannot be null.");
        }
        
        // With checkJarAddition false every openable jar is appended, even one already in the
        // class path.
        for (String jarPath : additionalJarsPaths){
            File file = new File(jarPath);
            
            //Prepare .jar file instance
            JarFile jarFile = null;

            try{
                jarFile = new JarFile(file);
            }catch(Exception exc){
                //There is only small chance to object for error. 
                if (logger.isLoggable(Level.INFO)){
                    logger.log(Level.INFO, 
                               String.format("Skipping to add %1$s to application's system class path since it appeared as not accessible a .jar file", 
                                             jarPath), 
                               exc);
                }
                // A path that cannot be opened as a jar is logged and skipped, never thrown.
                continue;
            }
            
            //Ensure if to skip this path
            if (checkJarAddition){
                //Determine a class to load
                String classToLoad = null;
                try{
                    // A jar without a manifest makes this throw inside the try, which falls
                    // through to the entry scan below.
                    Manifest manifest = jarFile.getManifest();
                    Attributes mainAttributes = manifest.getMainAttributes();

                    if (mainAttributes != null){
                        classToLoad = mainAttributes.getValue(Attributes.Name.MAIN_CLASS);
                    }
                }catch (Exception exc2){
                    //Proceed alternative operation
                }
                
                if (classToLoad == null){
                    Enumeration<JarEntry> jarEntries = jarFile.entries();
                    while(jarEntries.hasMoreElements()){
                        String entryName = jarEntries.nextElement().getName();
                        
                        if (entryName.endsWith(".class")){
                            int lastSlashIndex = entryName.lastIndexOf("/");
                            String dirPath = lastSlashIndex < 0 ? "" : entryName.substring(0, lastSlashIndex);
                            // Only the directory part is checked, so class files under a directory
                            // whose name contains '$' are passed over while the file name itself
                            // may contain '$'.
                            if (dirPath.contains("$")){
                                continue;//class of inner maintained
                            }
                            
                            // The class name comes from the entry path, e.g. "com/x/Foo.class"
                            // becomes "com.x.Foo".
                            classToLoad = entryName.substring(0, entryName.length() - ".class".length()).replaceAll("/", ".");
                            break;
                        }
                    }
                }
                
                // A jar with no usable class name cannot be probed by loading, so it is skipped
                // only when its own path is already in the class path; otherwise it is appended.
                if (classToLoad == null){
                    //In probability that there are only resources and no class included in the jar file
                    if (logger.isLoggable(Level.FINE)){
                        logger.log(Level.FINE, 
                                   String.format("%1$s seems to contain only resources but classes.", jarPath));
                    }
                    
                    //When not included at current application's system class path, let add to it
                    if (isInSystemClassPath(file)){
                        closeJarFile(jarFile);
                        continue;
                    }
                }else{
                    Class<?> loadedClass = null;
                    String loadedArchivePath = null;
                    
                    try {
                        // Passing false resolves the name through the system class loader without
                        // running static initializers; ClassNotFoundException leaves loadedClass
                        // null and the jar gets appended.
                        loadedClass = Class.forName(classToLoad, //class name to find. For example, "java.lang.String" or "java.util.HashMap$Entry"
                                                    false, //Initialization may cause problems, so test class.forName(classname) immediately fails (ClassNotFoundException) or passes (no exception)
                                                    ClassLoader.getSystemClassLoader()
                                                   );//check only in bare minimum, system class path. Do not use applications class loader or someone!
                        // A failure here, such as a null code source, is swallowed after
                        // loadedClass is already set, so the jar is still skipped and only the log
                        // shows a placeholder location.
                        File loadedArchiveFile = new File(loadedClass.getProtectionDomain()
                                                                     .getCodeSource()
                                                                     .getLocation()
                                                                     .toURI()
                                                         );
                        loadedArchivePath = loadedArchiveFile.getAbsolutePath();
                    } catch (Exception e) {
                        //Let proceed following operation for safe
                    }
                    
                    if (loadedClass != null){
                        if (logger.isLoggable(Level.INFO)){
                            logger.info(String.format("Skipped adding %1$s to application's system class path " +
                                                      "since %2$s class can be loaded from %3$s " +
                                                      "even before adding the specified %1$s to application class path. %n" +
                                                      "Here's dump of application system class path as refence " +
                                                      "(although only system class path is not reliable source for resolving class): %4$s",
                                                      jarPath,
                                                      classToLoad,
                                                      loadedArchivePath == null ? "archival place" : loadedArchivePath,
                                                      System.getProperty("java.class.path")
                                                   ));
                        }
                        closeJarFile(jarFile);
                        continue;
                    }
                }
            }
            
            //Add .jar path to system class loader
            try{
                // Failures here are logged and the loop moves to the next path, so one bad jar
                // does not stop the rest.
                instrumentation.appendToSystemClassLoaderSearch(jarFile);
                
                if (logger.isLoggable(Level.FINE)){
                    logger.log(Level.FINE, 
                               String.format("Succeeded to add %1$s to application's system class path.", jarPath));
                }
            }catch(Exception exc){
                if (logger.isLoggable(Level.SEVERE)){
                    logger.log(Level.SEVERE, 
                               String.format("Could not add %1$s to application's system class path.", jarPath), 
                               exc);
                }
                //No fatal to break; just continue procedural
            }
            // The system class loader opens the appended path by itself, so this handle is no
            // longer needed.
            closeJarFile(jarFile);
        }
    }
    
    /**
     * Closes a .jar file opened to be looked into; a failure in closing it is not thrown.
     * @param jarFile
     */
    public void closeJarFile(JarFile jarFile){
        try{
            jarFile.close();
        }catch(Exception exc){
            //Nothing is read from it any longer
        }
    }

    
}
