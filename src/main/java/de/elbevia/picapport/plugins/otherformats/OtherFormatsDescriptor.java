package de.elbevia.picapport.plugins.otherformats;

import java.util.Properties;

/**
 * Describes a plugin for a photo file format other than JPEG by its properties (e.g. keywords).
 * No other-format plugin is loaded in this version (PluginManager.getPlugInDescriptor gives
 * null), so no descriptor is made and there are no properties.
 */
public class OtherFormatsDescriptor {

    public Properties getProps( ) {
        return null;
    }
}
