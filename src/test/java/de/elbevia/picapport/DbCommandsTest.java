/*
 * Runs the whole program in a temporary home holding two JPEGs, a file that is not a JPEG and one
 * imported user-tag file, then drives console commands through ProgramRunner. Each step is checked
 * three ways: by console messages, by the photo list in the exported metadata XML, and by photo
 * counts from HTTP queries. The steps cover a database service run after a photo is deleted, an
 * unknown command, dbinit followed by a restart that recreates the database, and a restart after a
 * database problem indicator file was written.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The typed database commands and the database start paths, through the running program.
 */
class DbCommandsTest {

    /**
     * Timeout of each wait in milliseconds: 120000 ms is two minutes.
     */
    static final long T = 120000;

    /** The photo elements of exportmetadata's file: "filename has-thumb" each. */
    static List<String> exportMetadata( ProgramRunner p, File home ) throws Exception {
        p.send( "exportmetadata" );
        p.waitFor( "Command done: exportmetadata", T );
        NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse( new File( home, "PicApportMeta.xml" ) ).getElementsByTagName( "Photo" );
        List<String> photos = new ArrayList<>();
        for ( int i = 0; i < nl.getLength(); i++ ) {
            Element e = (Element) nl.item( i );
            photos.add( new File( e.getAttribute( "filename" ) ).getName() + " " + e.getAttribute( "has-thumb" ) );
        }
        // The photos are sorted so the comparison does not depend on the order in which the
        // database writes them.
        photos.sort( null );
        return photos;
    }

    static void status( ProgramRunner p, int photos, int usertags ) throws Exception {
        p.send( "status" );
        // waitFor takes a regular expression, and "$" ends the match at the number, so waiting for
        // 3 photos is not satisfied by a line reporting 30.
        p.waitFor( "DB-Info Num-Photos: " + photos + "$", T );
        p.waitFor( "DB-Info Num-Usertags: " + usertags + "$", T );
    }

    /** Number of photos the HTTP query finds. */
    static int found( String q ) throws Exception {
        // The query must answer with status 200; numPhotos is the photo count of the new view
        // session.
        String json = ProgramTest.get( "/picapport?cmd=query&q=" + URLEncoder.encode( q, StandardCharsets.UTF_8 ), 200 );
        return new JSONObject( json ).getInt( "numPhotos" );
    }

    @Test
    void commandsServiceExportAndRebuilds( @TempDir File home ) throws Exception {
        File photos = new File( home, "photos" );
        File a = TestPhotos.jpeg( photos, "a.jpg" );
        TestPhotos.jpeg( photos, "b.jpg" );
        File broken = new File( photos, "broken.jpg" );
        Files.writeString( broken.toPath(), "no jpeg" );
        Files.writeString( new File( home, "users.properties" ).toPath(), "user.anna.password=pw\n" );
        new File( home, "usertags" ).mkdirs();
        // imported by the first dbservice of a new database
        Files.writeString( new File( home, "usertags/anna.json" ).toPath(),
                "[\"x\",1,\"" + a.getAbsolutePath().replace( "\\", "\\\\" ) + "\",\"fav\"]\n" );
        // Forward slashes keep the photo root path free of backslashes in the properties text.
        String props = "log.tracelevel=3\nrobot.root.0=" + photos.getAbsolutePath().replace( "\\", "/" ) + "\n";

        try ( ProgramRunner p = ProgramTest.startOn( home, props ) ) {
            // broken.jpg gets a default thumbnail, which is why the export lists it with has-thumb
            // true like the real JPEGs.
            p.waitFor( "Default thumb created for: " + Pattern.quote( broken.getAbsolutePath() ), T );
            p.waitFor( "Command done: dbservice", T );
            assertEquals( List.of( "a.jpg true", "b.jpg true", "broken.jpg true" ), exportMetadata( p, home ) );
            status( p, 3, 1 );
            assertEquals( 3, found( "@ll" ) );
            // The single match comes from the imported tag file, which tags a.jpg as fav for anna.
            assertEquals( 1, found( "#fav@anna" ) );

            assertTrue( a.delete() );
            p.send( "dbservice" );
            p.waitFor( "Command done: dbservice", T );
            // Deleting a.jpg also drops anna's only tag, so the user-tag count falls from 1 to 0.
            status( p, 2, 0 );
            assertEquals( 2, found( "@ll" ) );
            assertEquals( 0, found( "#fav@anna" ) );
            assertEquals( List.of( "b.jpg true", "broken.jpg true" ), exportMetadata( p, home ) );

            p.send( "rebuild please" );
            p.waitFor( "Unknown command: rebuild please", T );
            p.send( "dbinit" );
            p.waitFor( "Command done: dbinit", T );
            assertEquals( 0, p.stop() );
        }
        try ( ProgramRunner p = ProgramTest.startOn( home, props ) ) {
            // The dbinit of the previous run makes this start recreate the database from the two
            // remaining files.
            assertTrue( p.output().contains( "Database will be recreated" ) );
            p.waitFor( "Command done: dbservice", T );
            assertEquals( List.of( "b.jpg true", "broken.jpg true" ), exportMetadata( p, home ) );
            assertEquals( 0, p.stop() );
        }
        // An empty problem indicator file is enough to make the next start report an aborted
        // database, and the rebuild also picks up the newly added c.jpg.
        Files.writeString( new File( home, "db/dbproblemindicator.txt" ).toPath(), "" );
        TestPhotos.jpeg( photos, "c.jpg" );
        try ( ProgramRunner p = ProgramTest.startOn( home, props ) ) {
            assertTrue( p.output().contains( "Database aborted on last Server startup" ) );
            p.waitFor( "Command done: dbservice", T );
            assertEquals( List.of( "b.jpg true", "broken.jpg true", "c.jpg true" ), exportMetadata( p, home ) );
            assertEquals( 0, p.stop() );
        }
    }
}
