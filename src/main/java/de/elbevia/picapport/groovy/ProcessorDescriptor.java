/*
 * Bundles a photo-file processor plugin with its Groovy context and the metadata map its init
 * returned; GroovyManager builds one per such plugin but keeps no reference to it.
 */
package de.elbevia.picapport.groovy;

import java.util.Map;

public class ProcessorDescriptor {

    IPhotoFileProcessor plugin;
    GroovyPluginContext groovyPluginContext;
    Map pluginMeta;

    public ProcessorDescriptor(IPhotoFileProcessor plugin, GroovyPluginContext context, Map pluginMeta){
        
        this.plugin = plugin;
        this.groovyPluginContext= context;
        this.pluginMeta = pluginMeta;
    }
    
    //--------------------------------------------------------
    /**
     * @return the plugin name
     */
    public String getID() {
        // The ID is the plugin's directory name, as GroovyManager passes it to the context.
        return groovyPluginContext.getPluginName();
    }


    
}
