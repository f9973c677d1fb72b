package de.elbevia.picapport.groovy;

import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.plugins.PluginManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import net.essc.util.GenLog;

import org.apache.commons.io.FilenameUtils;

/**
 * <p>
 * Installs a Groovy runtime from a zip in the groovy directory and
 * loads the Groovy plugins found there.
 * </p>
 */
public class GroovyManager {

  // =========================================================

  public static String DIRECTORY_GROOVY = "groovy"; //$NON-NLS-1$  
  
  /**
   * This is null until setGlobalInstance has been called.
   */
  private static GroovyManager instance = null;
  
  private boolean groovyRuntimeInstalled = false;

  /**
   * The groovy directory for modules (.groovy files)
   */
  private File groovyDirectory = null;

  // --------------------------------------------------------
  private URLClassLoader clGroovy;
  /**
   * Reflective handle to the static Eval.me(String) in the loaded jar. It is set together with
   * clGroovy and groovyRuntimeInstalled, and all three are reset together on failure.
   */
  private Method groovyEvaluateMe;
  
  // --------------------------------------------------------
  /**
   * Returns the global instance of this class.
   */
  public static GroovyManager getInstance() {
    return instance;
  }  

  /**
   * Sets the global instance of this class to make it reachable for other classes.
   * 
   * @param manager a GroovyManager instance
   */
  public static void setGlobalInstance(GroovyManager manager) {
    instance = manager;
  }
    
  // --------------------------------------------------------

  /**
   * Inits this manager
   *  
   */
  public void init(File groovyDir) {
      
      // For any other build type the directory stays null and no runtime is installed.
      // invokeEvaluateMe then only logs an error and returns null.
      if("deb".equals(PicApport.getBuildTypeForFiles())){
        this.groovyDirectory = groovyDir;
    
        GenLog.dumpInfoMessage("Search for Groovy runtime (apache-groovy-binary-*.zip) in " + getGroovyDirectory().getAbsolutePath());
    
        // check, if groovy directory does not exist
        if(false == groovyDirectory.exists()){
          
          // create directory
          groovyDirectory.mkdirs();
        }
    
        scanForGroovyZips(groovyDirectory);
        
        if(false == isGroovyRuntimeInstalled()){
          GenLog.dumpInfoMessage("No Groovy runtime found in " + getGroovyDirectory().getAbsolutePath());
        }
      }
  }

  // --------------------------------------------------------
  private File getGroovyDirectory() {
    return this.groovyDirectory;
  }

  // --------------------------------------------------------
  /**
   * @return true, if groovy suport can be used, otherwise false
   */
  public boolean isGroovyRuntimeInstalled(){
    return groovyRuntimeInstalled;
  }
  // --------------------------------------------------------
  /**
   * Evaluates the expression with the loaded Groovy runtime.
   *
   * @param expressionToEvaluate the Groovy expression
   * @return the result, or null if Groovy is not installed or evaluation failed
   */
  public Object invokeEvaluateMe(String expressionToEvaluate){
    Object ret = null;
    if(isGroovyRuntimeInstalled()){
      try {
        // The target is null because Eval.me is static. A failure is logged and also returns null,
        // so a null result cannot be told apart from an error.
        ret = groovyEvaluateMe.invoke(null, expressionToEvaluate);
      } catch (Exception e) {
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpException(e);
          } else {
            GenLog.dumpExceptionError("GroovyManager.invokeEvaluateMe", e); //$NON-NLS-1$
          }
      }
    }else{
      GenLog.dumpErrorMessage("Groovy is not installed.");      
    }
    return ret;
  }

  // --------------------------------------------------------
  /**
   * Read all existing groovy runtime zips until one could be loaded.
   *
   */
  private void scanForGroovyZips(File dir)
  {
    String apacheGroovyZipPrefix = "apache-groovy-binary-";
    String groovyUnzipPrefix = "groovy-";
    
    // read zip-files
    try (DirectoryStream<Path> groovyZipFiles = Files.newDirectoryStream(Paths.get(dir.getAbsolutePath()), apacheGroovyZipPrefix + "*.{zip}")) //$NON-NLS-1$
    {
      for (Path pathfile : groovyZipFiles) {

        GenLog.dumpInfoMessage("Load Groovy runtime " + pathfile); //$NON-NLS-1$

        // get filename of zip
        File zipFile = pathfile.toFile();

        // get base name without extension
        String groovyBase = FilenameUtils.getBaseName(zipFile.getAbsolutePath());
        
        // Example: "apache-groovy-binary-x.y.zip" gives the short name "x.y", the directory
        // "groovy-x.y" and the jar lib/groovy-x.y.jar.
        String groovyShortName = groovyBase.substring(apacheGroovyZipPrefix.length());
       
        String groovyUnzipDir = groovyUnzipPrefix + groovyShortName;
        
        // directory the groovy runtime is unzipped to
        File subDirForGroovy = new File(dir.getAbsolutePath() + File.separator + groovyUnzipDir);        
        
        // check, if directory for unzip already exists
        if(subDirForGroovy.exists()){
          
          // directory exists. Groovy did seem to be already installed
          GenLog.dumpInfoMessage("     Groovy directory " + subDirForGroovy + " exists" );
        }
        else{
          // The zip is expected to contain a top-level folder named groovy-<version>. An existing
          // folder is reused without checking its contents.
          GenLog.dumpInfoMessage("     Groovy runtime will be installed in " + subDirForGroovy );
          
          // unzip zip file and ...
          PluginManager.unzip(zipFile, dir, false);
          
          // ... hide directory
          PluginManager.hideFile(subDirForGroovy);
        }
            
        // The first zip whose jar loads wins. Plugins are loaded once, and the remaining zips are
        // ignored.
        if(loadGroovyJar(subDirForGroovy, groovyUnzipDir)){
          
          loadGroovyPlugins(dir);
          return;
        }
        
      }
    } catch (Exception e) {
      // Resets all runtime state so that isGroovyRuntimeInstalled reports false.
      groovyRuntimeInstalled = false;
      clGroovy = null;
      groovyEvaluateMe = null;
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("GroovyManager.scanForZips", e); //$NON-NLS-1$
      }
    }
  }

  //--------------------------------------------------------
  /**
   * Loads the groovy jar of an unzipped runtime.
   *
   * @param groovySubDirectory directory of the unzipped runtime
   * @param groovyJar base name of the jar in the lib directory
   * @return true, if the runtime could be loaded
   */
  private boolean loadGroovyJar(File groovySubDirectory, String groovyJar){
    
    // construct the path of the jar-file
    File groovyJarFile = new File(groovySubDirectory.getAbsolutePath() + File.separator + "lib" + File.separator + groovyJar + ".jar");

    GenLog.dumpInfoMessage("     Groovy jar " + groovyJarFile.getAbsolutePath() );
    
    if(groovyJarFile.exists()){
  
      try {
      
        // The loader is kept in clGroovy so that plugin loading can fetch further Groovy classes
        // from the same jar. It is therefore left open.
        URLClassLoader groovyLoader = new URLClassLoader(new URL[] { Paths.get(groovyJarFile.getAbsolutePath()).toUri().toURL() });

        Class clazz = groovyLoader.loadClass("groovy.util.Eval");
        Method m = clazz.getMethod("me", String.class);

        // everything ok, so set members
        this.clGroovy = groovyLoader;
        this.groovyEvaluateMe = m;
        this.groovyRuntimeInstalled = true;
        
        // Goes through invokeEvaluateMe, so the fields must already be set. If this evaluation
        // fails, it logs null but the runtime still counts as loaded.
        GenLog.dumpInfoMessage("Groovy runtime loaded " + invokeEvaluateMe("GroovySystem.version"));
        return true;
        
      } catch (Exception e) {
        groovyRuntimeInstalled = false;
        clGroovy = null;
        groovyEvaluateMe = null;
        if (GenLog.isTracelevel(4)) {
          GenLog.dumpException(e);
        } else {
          GenLog.dumpExceptionError("GroovyManager.loadGroovyJar", e); //$NON-NLS-1$
        }
      }
    }
    
    return false;
  }
  
  // --------------------------------------------------------
  /**
   * Scan for groovy plugins in groovy file directory
   * 
   * Each sub directory containing a *.groovy file with the same name as the
   * directory is a plugin. The script is run with a GroovyScriptEngine and,
   * if it returns an {@link IPicApportGroovyPlugin}, the plugin is initialized.
   */
  private void loadGroovyPlugins(File dir){
    
    // Every subdirectory is a candidate, including the unzipped runtime. A directory only counts
    // as a plugin if it holds a script named after it.
    try (DirectoryStream<Path> microPluginDirectories = Files.newDirectoryStream(Paths.get(dir.getAbsolutePath()))) {
      
      // visit each microplugin candidate directory
      for (Path pluginDir : microPluginDirectories) {
        
        File microPluginDir = pluginDir.toFile();
        if(microPluginDir.isDirectory()){
          
          // get filename
          String microPluginDirName = microPluginDir.getName();
          String microPluginScriptName = microPluginDirName + ".groovy";
          
          File microPluginScriptFile = new File(microPluginDir.getAbsolutePath() + File.separator + microPluginScriptName);
          
          if(microPluginScriptFile.exists()) {
            GenLog.dumpInfoMessage("Load Groovy Plugin " + microPluginScriptFile.getAbsolutePath()); //$NON-NLS-1$

            try {
      
              // Each plugin gets its own engine rooted at its directory, so the bare script name
              // resolves inside it.
              Class gseClass = clGroovy.loadClass("groovy.util.GroovyScriptEngine");
              Constructor constructor = gseClass.getConstructor(String[].class);
              String[] roots = new String[]{microPluginDir.getAbsolutePath()};
              Object engine = constructor.newInstance(new Object[]{roots});//initialize script engine with constructor(s)
              
//Binding:
Class bindingClass = clGroovy.loadClass("groovy.lang.Binding");
Object binding = bindingClass.newInstance();

//Run:
              Method runMethod = gseClass.getMethod("run", String.class, bindingClass);
              Object retVal = runMethod.invoke(engine, microPluginScriptName, binding);
              GenLog.dumpMessage("FIXME-" + retVal.getClass() );
              
              
              if(retVal instanceof IPicApportGroovyPlugin){
                IPicApportGroovyPlugin plugin = (IPicApportGroovyPlugin)retVal;
                
                GroovyPluginContext context = new GroovyPluginContext(microPluginDirName, microPluginDir);
                Map pluginMeta = plugin.init(context);
                
                if(plugin instanceof IPhotoFileProcessor){

                  IPhotoFileProcessor fileProcessorPlugin = (IPhotoFileProcessor)plugin;         
                  new ProcessorDescriptor(fileProcessorPlugin, context, pluginMeta);
                }
              }              
              
            } catch (Exception e) {
              // A failing plugin is logged, and the scan continues with the next directory.
              if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
              } else {
                GenLog.dumpExceptionError("GroovyManager.loadGroovyPlugins", e); //$NON-NLS-1$
              }
            }
          }
        }
      }
    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("GroovyManager.loadGroovyPlugins", e); //$NON-NLS-1$
      }
    }
  }
  
  //--------------------------------------------------------
}
