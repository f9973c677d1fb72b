package de.elbevia.picapport.plugins;

import net.essc.util.GenLog;

/**
 * Writes a plugin's lines to the server log, each with the plugin's prefix.
 */
public class PluginLogger implements IPicApportPlugInLogger {

    private final String prefix;

    public PluginLogger( String prefix ) {
        this.prefix = prefix;
    }

    @Override
    public void info( String msg ) {
        GenLog.dumpInfoMessage( prefix + msg );
    }

    @Override
    public void warn( String msg ) {
        GenLog.dumpWarningMessage( prefix + msg );
    }

    @Override
    public void error( String msg ) {
        GenLog.dumpErrorMessage( prefix + msg );
    }
}
