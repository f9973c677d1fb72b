package de.elbevia.picapport.groovy;

import de.elbevia.picapport.plugins.IPicApportPlugInLogger;

import java.io.File;

/**
 * GroovyManager passes a GroovyPluginContext, whose getPluginPath always returns null.
 */
public interface IPluginContext {

    /**
     * get function bound logger
     * @return a logger object
     */
    IPicApportPlugInLogger getLogger();
    
    /**
     * the function directory
     */
    File getPluginPath();
    
    /**
     * the plugin name
     */
    String getPluginName();
    
}
