package de.elbevia.picapport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.essc.util.GenLog;

/**
 * The queue of typed commands (dbservice, exportmetadata, exportusertags, importusertags [uid],
 * dbinit, status, restartssl). The command worker (DbWorker) runs them one after the other;
 * "exit" ends the program at once.
 */
public class PicApportCmdQueue {

    private static final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

    /**
     * Queues one command line for the command worker; blank lines are ignored, "exit" ends the
     * program (the shutdown hook stops it cleanly, exit code 0).
     */
    public static void executeCommand( String line ) {
        String cmd = line.trim();
        if ( cmd.isEmpty() ) {
            return;
        }
        if ( "exit".equals( cmd ) ) {
            System.exit( 0 );
        }
        queue.add( cmd );
    }

    /**
     * @return the next command, null when none was queued within millis
     */
    public static String pollCommand( long millis ) throws InterruptedException {
        return queue.poll( millis, TimeUnit.MILLISECONDS );
    }

    public static void statusMessage( String msg ) {
        GenLog.dumpFormattedMessage( "Status: " + msg );
    }

    public static void crawlerMessage( String msg ) {
        GenLog.dumpInfoMessage( "Crawler: " + msg );
    }
}
