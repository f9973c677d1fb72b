package de.elbevia.picapport.db;

import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.server.PicApportServer;

import net.essc.util.GenLog;

/**
 * The command worker: takes the typed commands from PicApportCmdQueue and runs them one after
 * the other. Database commands call the DbWrapper method of the same name with this worker.
 */
public class DbWorker extends Thread {

    private final PicApportServer server;
    private volatile boolean shouldStop = false;

    public DbWorker( PicApportServer server ) {
        super( "DbWorker" );
        this.server = server;
    }

    /**
     * @return true while the program stops; long database functions then end early
     */
    public boolean dbFunctionShouldStop( ) {
        return shouldStop;
    }

    /**
     * Stops the worker: the running command ends early (dbFunctionShouldStop), queued ones are
     * dropped. Waits for it; no interrupt, as that would close the database files.
     */
    public void terminate( ) {
        shouldStop = true;
        try {
            join( 60000 );
        }
        catch ( InterruptedException ignore ) {
            // stopping anyway
        }
    }

    @Override
    public void run( ) {
        while ( !shouldStop ) {
            try {
                String line = PicApportCmdQueue.pollCommand( 500 );
                if ( line != null && !shouldStop ) {
                    GenLog.dumpFormattedMessage( "Command: " + line );
                    runCommand( line );
                    GenLog.dumpFormattedMessage( "Command done: " + line );
                }
            }
            catch ( Exception e ) {
                if ( GenLog.isTracelevel( 4 ) ) GenLog.dumpException( e );
                else GenLog.dumpExceptionError( "DbWorker.run", e );
            }
        }
    }

    private void runCommand( String line ) throws Exception {
        String[] cmd = line.split( "\\s+" );
        switch ( cmd[0] ) {
            case "restartssl":
                server.doRestartSSL();
                break;
            case "status":
                // server status first, then the database statistic (default branch below)
                server.dumpStatus();
            case "dbservice":
            case "exportmetadata":
            case "exportusertags":
            case "importusertags":
            case "dbinit":
                try ( DbWrapper dbw = PicApportDBService.getInstance().getDbWrapper() ) {
                    runDbCommand( dbw, cmd );
                }
                break;
            default:
                GenLog.dumpMessage( "Unknown command: " + line
                        + " (known: dbservice, exportmetadata, exportusertags, importusertags [uid], dbinit, status, restartssl, exit)" );
        }
    }

    private void runDbCommand( DbWrapper dbw, String[] cmd ) {
        switch ( cmd[0] ) {
            case "dbservice":
                dbw.dbservice( this );
                break;
            case "exportmetadata":
                dbw.exportmetadata( this );
                break;
            case "exportusertags":
                dbw.exportusertags( this );
                break;
            case "importusertags":
                if ( cmd.length > 1 ) dbw.importusertags( this, cmd[1] );
                else dbw.importusertags( this );
                break;
            case "dbinit":
                dbw.initDB();
                GenLog.dumpMessage( "The database will be rebuilt at the next start." );
                break;
            default: // status
                dbw.dumpStatistic();
        }
    }
}
