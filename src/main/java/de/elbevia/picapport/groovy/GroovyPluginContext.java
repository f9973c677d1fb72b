package de.elbevia.picapport.groovy;

import de.elbevia.picapport.plugins.IPicApportPlugInLogger;
import de.elbevia.picapport.plugins.PluginLogger;

import java.io.File;

public class GroovyPluginContext implements IPluginContext{

    private String pluginName;
    private File pluginDirectory;
    private IPicApportPlugInLogger logger = null;

    /**
     * Every context is created with a name and a directory.
     */
    private GroovyPluginContext(){}

    // --------------------------------------------------------
    public GroovyPluginContext(String pluginName, File pluginDirectory){
        this.pluginName = pluginName;
        this.pluginDirectory = pluginDirectory;
    }
    
    // --------------------------------------------------------
    /**
     *
     * Returns the plugin logger of this plugin, created on first use.
     *
     * @return the plugin logger of this plugin.
     */
    public IPicApportPlugInLogger getLogger() {

      // The logger prefix is "Groovy-<name>:", e.g. "Groovy-resize:" for a plugin directory named
      // resize.
      if (null == this.logger) {
        this.logger = new PluginLogger("Groovy-" + this.pluginName + ":"); //$NON-NLS-1$
      }
      return this.logger;
    }

    /**
     * Not provided for groovy plugins, always null.
     */
    public File getPluginPath(){
        return null;
    }
    
    /**
     * the plugin name
     */
    public String getPluginName(){
        return pluginName;
    }
    
    
}
