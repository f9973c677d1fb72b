package de.elbevia.picapport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test helper: runs the program as a user does, as a separate JVM on a home folder, types
 * commands and reads its output. The child gets the test class path without Groovy jars (the
 * program loads Groovy only from the home folder).
 */
public class ProgramRunner implements AutoCloseable {

    private final Process process;
    private final PrintWriter stdin;
    private final List<String> lines = new ArrayList<>();
    private int cursor = 0;
    private boolean ended = false;

    private ProgramRunner( Process process ) {
        this.process = process;
        this.stdin = new PrintWriter( process.getOutputStream(), true );
        Thread reader = new Thread( ( ) -> {
            try ( BufferedReader r = new BufferedReader( new InputStreamReader( process.getInputStream() ) ) ) {
                for ( String l; ( l = r.readLine() ) != null; ) {
                    System.out.println( "  | " + l );
                    synchronized ( lines ) {
                        lines.add( l );
                        lines.notifyAll();
                    }
                }
            }
            catch ( IOException ignore ) {
                // process ended
            }
            synchronized ( lines ) {
                ended = true;
                lines.notifyAll();
            }
        } );
        reader.setDaemon( true );
        reader.start();
    }

    /**
     * Starts the program on home: {@code java -cp <test class path> de.elbevia.picapport.PicApport <home>}.
     */
    public static ProgramRunner start( File home ) throws IOException {
        String cp = System.getProperty( "surefire.test.class.path", System.getProperty( "java.class.path" ) );
        cp = Stream.of( cp.split( File.pathSeparator ) ).filter( e -> !new File( e ).getName().matches( "groovy-\\d.*\\.jar" ) )
                .collect( Collectors.joining( File.pathSeparator ) );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder( java, "-cp", cp, PicApport.class.getName(), home.getAbsolutePath() )
                .redirectErrorStream( true ).start();
        return new ProgramRunner( p );
    }

    public static int freePort( ) throws IOException {
        try ( ServerSocket s = new ServerSocket( 0 ) ) {
            return s.getLocalPort();
        }
    }

    /**
     * Types one command line.
     */
    public void send( String command ) {
        stdin.println( command );
    }

    /**
     * Waits for an output line matching regex (find) after the line the last waitFor matched.
     *
     * @return the line; AssertionError after millis without one
     */
    public String waitFor( String regex, long millis ) throws InterruptedException {
        Pattern p = Pattern.compile( regex );
        long end = System.currentTimeMillis() + millis;
        synchronized ( lines ) {
            while ( true ) {
                for ( ; cursor < lines.size(); cursor++ ) {
                    if ( p.matcher( lines.get( cursor ) ).find() ) {
                        return lines.get( cursor++ );
                    }
                }
                long left = end - System.currentTimeMillis();
                if ( left <= 0 || ended ) {
                    throw new AssertionError( "No output line matching '" + regex + "' within " + millis + "ms" );
                }
                lines.wait( Math.min( left, 500 ) );
            }
        }
    }

    /**
     * @return all output so far
     */
    public String output( ) {
        synchronized ( lines ) {
            return String.join( "\n", lines );
        }
    }

    public Process process( ) {
        return process;
    }

    /**
     * Types exit and waits for the process to end.
     *
     * @return the exit code
     */
    public int stop( ) throws InterruptedException {
        send( "exit" );
        if ( !process.waitFor( 60, TimeUnit.SECONDS ) ) {
            throw new AssertionError( "Program did not end after exit" );
        }
        return process.exitValue();
    }

    /**
     * Kills the program if it still runs (for clean-up after a failed test).
     */
    @Override
    public void close( ) throws InterruptedException {
        if ( process.isAlive() ) {
            process.destroyForcibly().waitFor( 30, TimeUnit.SECONDS );
        }
    }
}
