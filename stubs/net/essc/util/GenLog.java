/*
 * Stand-in for the maker's utility library net.essc.util (not served by any registry):
 * a small logging facade that writes levelled lines to standard output.
 */
package net.essc.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static logging facade. Trace levels: 0 errors only, 1 warnings, 2 formatted messages,
 * 3 infos, 4 debug. The level is taken from the settings at start.
 */
public class GenLog {

    private static volatile int traceLevel = 2;

    public static void setTracelevel( int level ) {
        traceLevel = level;
    }

    public static boolean isTracelevel( int level ) {
        return traceLevel >= level;
    }

    public static void dumpDebugMessage( String msg ) {
        if ( isTracelevel( 4 ) ) {
            print( "DEBUG", msg );
        }
    }

    public static void dumpInfoMessage( String msg ) {
        if ( isTracelevel( 3 ) ) {
            print( "INFO ", msg );
        }
    }

    public static void dumpFormattedMessage( String msg ) {
        if ( isTracelevel( 2 ) ) {
            print( "MSG  ", msg );
        }
    }

    public static void dumpMessage( String msg ) {
        print( "MSG  ", msg );
    }

    public static void dumpWarningMessage( String msg ) {
        if ( isTracelevel( 1 ) ) {
            print( "WARN ", msg );
        }
    }

    public static void dumpErrorMessage( String msg ) {
        print( "ERROR", msg );
    }

    public static void dumpException( Throwable th ) {
        print( "ERROR", String.valueOf( th ) );
        synchronized ( System.out ) {
            th.printStackTrace( System.out );
        }
    }

    public static void dumpExceptionError( String where, Throwable th ) {
        print( "ERROR", where + ": " + th );
    }

    private static void print( String level, String msg ) {
        String time = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() );
        System.out.println( time + " " + level + " " + msg );
    }
}
