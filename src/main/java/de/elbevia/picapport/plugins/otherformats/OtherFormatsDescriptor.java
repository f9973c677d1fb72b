package de.elbevia.picapport.plugins.otherformats;

import java.util.Properties;

/**
 * Describes a plugin for a photo file format other than JPEG by its properties (e.g. keywords).
 */
public class OtherFormatsDescriptor {

    private final Properties props;

    public OtherFormatsDescriptor( Properties props ) {
        this.props = props;
    }

    public Properties getProps( ) {
        return props;
    }
}
