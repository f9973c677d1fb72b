package de.elbevia.picapport.groovy;

import java.util.Map;

/**
 * Constructing one keeps neither the function name nor the metadata.
 */
public class FunctionDescriptor {


    public FunctionDescriptor(String funcName, Map pluginMeta){
    }

    /**
     * Called with the addon's metadata from GroovyAddonInstanceHandler (null before its init);
     * like the constructor, it keeps nothing.
     */
    public void updateMap(Map pluginMeta){
    }

}
