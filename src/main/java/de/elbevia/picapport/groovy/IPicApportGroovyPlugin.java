package de.elbevia.picapport.groovy;

import java.util.Map;

/**
 * A plugin script's result must implement this for init to be called.
 */
public interface IPicApportGroovyPlugin {

    /**
     * Initializes the plugin.
     *
     * @param pluginContext the plugin context
     * @return plugin meta data
     */
    Map init (IPluginContext pluginContext);

}
