package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program as a user starts it: a new home folder, pages, public files, typed commands.
 */
class ProgramTest {

    static int port;

    static ProgramRunner startOn( File home, String props ) throws Exception {
        port = ProgramRunner.freePort();
        Files.writeString( new File( home, "picapport.properties" ).toPath(), "server.port=" + port + "\n" + props );
        ProgramRunner p = ProgramRunner.start( home );
        p.waitFor( "Photo server started", 120000 );
        return p;
    }

    static String get( String path, int expectedStatus ) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL( "http://localhost:" + port + path ).openConnection();
        assertEquals( expectedStatus, c.getResponseCode(), path );
        return new String( c.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    }

    @Test
    void newHomeServesFilledPageStatusAndExitsWithZero( @TempDir File home ) throws Exception {
        new File( home, "public" ).mkdirs();
        Files.writeString( new File( home, "public/a.txt" ).toPath(), "public text" );
        try ( ProgramRunner p = startOn( home, "webapi.public=true\n" ) ) {
            String page = get( "/index.html", 200 );
            assertTrue( page.contains( PicApport.getVersionString() ), page );
            assertFalse( page.contains( "{{" ), page );
            assertEquals( "public text", get( "/public/a.txt", 200 ) );

            p.send( "status" );
            p.waitFor( "Server Status", 30000 );
            p.waitFor( "DB-Info Num-Photos: 0", 30000 );
            assertEquals( 0, p.stop() );
            assertFalse( p.output().contains( "ERROR" ), p.output() );
        }
    }

    @Test
    void endOfInputKeepsRunningAndShutdownStopsCleanly( @TempDir File home ) throws Exception {
        try ( ProgramRunner p = startOn( home, "" ) ) {
            p.process().getOutputStream().close();
            assertFalse( p.process().waitFor( 3, TimeUnit.SECONDS ), "ended at end of input" );
            get( "/index.html", 200 );
            p.process().toHandle().destroy(); // SIGTERM, keeps the output stream open
            p.waitFor( "Photo server stopped", 60000 );
            assertFalse( p.output().contains( "ERROR" ), p.output() );
        }
    }
}
