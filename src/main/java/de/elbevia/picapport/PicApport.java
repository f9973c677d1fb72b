package de.elbevia.picapport;

import com.orientechnologies.orient.core.Orient;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.db.DbWorker;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.directoryservices.FotoRobot;
import de.elbevia.picapport.fuzzysearch.FuzzySearchManager;
import de.elbevia.picapport.groovy.GroovyManager;
import de.elbevia.picapport.server.PicApportServer;
import de.elbevia.picapport.userservices.UserManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import net.essc.util.GenLog;

/**
 * The start of the photo server: one argument, the home folder. Starts the database, users,
 * foto robot, command worker and web server, then reads typed commands from standard input, one
 * a line. "exit" or the JVM's shutdown stops everything cleanly; end of input does not.
 */
public class PicApport {

    private static final int VERSION_MAJOR = 1;
    private static final int VERSION_MINOR = 0;
    private static final int VERSION_PATCH = 0;

    private static volatile PicApportServer server;
    private static volatile FotoRobot robot;
    private static volatile DbWorker worker;
    private static volatile PicApportDBService dbService;

    public static void main( String[] args ) throws Exception {
        if ( args.length != 1 ) {
            System.err.println( "Usage: java de.elbevia.picapport.PicApport <home folder>" );
            System.exit( 1 );
        }
        File home = new File( args[0] ).getAbsoluteFile();
        home.mkdirs();
        PicApportProperties props = new PicApportProperties( home );
        PicApportProperties.setGlobalInstance( props );
        GenLog.setTracelevel( props.getTraceLevel() );
        GenLog.dumpFormattedMessage( "Starting photo server " + getVersionStringForAbout() + " in " + home );
        Runtime.getRuntime().addShutdownHook( new Thread( PicApport::stop, "shutdown" ) );
        try {
            new CcJpegUtils( Runtime.getRuntime().availableProcessors() );
            FuzzySearchManager fsm = new FuzzySearchManager();
            FuzzySearchManager.setGlobalInstance( fsm );
            fsm.init( new File( home, FuzzySearchManager.DIRECTORY_THESAURUS ) );
            GroovyManager gm = new GroovyManager();
            GroovyManager.setGlobalInstance( gm );
            gm.init( new File( home, GroovyManager.DIRECTORY_GROOVY ) );

            // Our shutdown hook closes the database; OrientDB's own hook and signal handler would
            // close it earlier, under running commands.
            Orient.instance().startup().removeShutdownHook();
            Orient.instance().removeSignalHandler();
            dbService = new PicApportDBService();
            dbService.startDatabase( props );
            UserManager um = new UserManager();
            UserManager.setGlobalInstance( um );
            um.init( home );

            robot = new FotoRobot();
            robot.start();
            server = new PicApportServer();
            server.startServer( props, robot );
        }
        catch ( Exception e ) {
            GenLog.dumpException( e );
            System.exit( 1 );
        }
        GenLog.dumpFormattedMessage( "Photo server started on port " + props.getServerPort()
                + ". Commands: dbservice, exportmetadata, exportusertags, importusertags [uid], dbinit, status, restartssl, exit" );
        // Commands (also the robot's "dbservice") run once the server is up.
        worker = new DbWorker( server );
        worker.start();

        BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
        String line;
        while ( ( line = in.readLine() ) != null ) {
            PicApportCmdQueue.executeCommand( line );
        }
        // End of input: the server keeps running until "exit" was typed or the JVM is stopped.
    }

    /**
     * Stops worker, robot, server and database; run by the shutdown hook (after exit, Ctrl-C, kill).
     */
    private static void stop( ) {
        GenLog.dumpFormattedMessage( "Stopping photo server" );
        if ( worker != null ) {
            worker.terminate();
        }
        if ( robot != null ) {
            robot.terminate();
        }
        if ( server != null ) {
            server.terminateServer();
        }
        if ( dbService != null ) {
            try ( DbWrapper dbw = dbService.getDbWrapper() ) {
                dbw.exportUserTagsBeforeShutdown();
            }
            catch ( Exception e ) {
                if ( GenLog.isTracelevel( 4 ) ) GenLog.dumpException( e );
                else GenLog.dumpExceptionError( "PicApport.stop", e );
            }
            dbService.stopDatabase();
            Orient.instance().shutdown();
        }
        GenLog.dumpFormattedMessage( "Photo server stopped" );
    }

    /**
     * @return the build type from the settings ("min" or "deb"), part of the names of the page
     *         files; "min" before the settings are loaded
     */
    public static String getBuildTypeForFiles( ) {
        PicApportProperties props = PicApportProperties.getInstance();
        return props == null ? "min" : props.getBuildType();
    }

    /**
     * @return the version as one number, e.g. 10203 for 1.2.3
     */
    public static int getVersionAsValue( ) {
        return VERSION_MAJOR * 10000 + VERSION_MINOR * 100 + VERSION_PATCH;
    }

    public static String getVersionString( ) {
        return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH;
    }

    public static String getVersionStringForAbout( ) {
        return "Version " + getVersionString() + " (" + getBuildTypeForFiles() + ", Java " + System.getProperty( "java.version" )
                + ")";
    }
}
