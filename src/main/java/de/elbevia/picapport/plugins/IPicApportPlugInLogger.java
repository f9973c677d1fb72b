package de.elbevia.picapport.plugins;

/**
 * The logger a plugin gets from its context (IPluginContext.getLogger()).
 */
public interface IPicApportPlugInLogger {

    void info( String msg );

    void warn( String msg );

    void error( String msg );
}
