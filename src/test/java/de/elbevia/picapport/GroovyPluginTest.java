/*
 * Checks that the program loads a Groovy runtime and plugin scripts from its home folder when the
 * build type is deb, and leaves them alone when it is min. Both tests call groovyHome first. It
 * finds the Groovy jar on the test class path, writes a plugin script and packs the jar into a zip
 * named after the jar's version. Each test then starts the program through ProgramTest.startOn,
 * which also writes the properties file. The deb test expects the zip unpacked and the plugin's
 * init line in the output; the min test expects neither.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Groovy runtime and plugins from the home folder: loaded for build type "deb" only.
 */
class GroovyPluginTest {

    /**
     * The script's last expression, new Hello(), is the value the script yields; its init logs one
     * info line, which the deb test expects behind the prefix Groovy-hello:.
     */
    static final String SCRIPT = "import de.elbevia.picapport.groovy.*\n"
            + "class Hello implements IPhotoFileProcessor {\n"
            + "  Map init(IPluginContext c) { c.getLogger().info('hello plugin init'); return [:] }\n"
            + "  void start(IPluginContext c, IPluginExecutionContext e) {}\n"
            + "  void processPhotoFile(IPluginContext c, IPluginExecutionContext e, IPluginFileToProcess f) {}\n"
            + "  void stop(IPluginContext c, IPluginExecutionContext e) {}\n"
            + "}\n"
            + "new Hello()\n";

    /**
     * Builds groovy/apache-groovy-binary-v.zip (groovy-v/lib/groovy-v.jar) from the Groovy jar of
     * the test class path and the plugin groovy/hello/hello.groovy.
     *
     * @return v
     */
    static String groovyHome( File home ) throws Exception {
        // Surefire passes the test class path in its own property when it forks, so that is read
        // first, with java.class.path as the fallback.
        String cp = System.getProperty( "surefire.test.class.path", System.getProperty( "java.class.path" ) );
        File jar = null;
        String v = null;
        for ( String e : cp.split( File.pathSeparator ) ) {
            // The pattern needs a digit right after groovy-, so a jar such as
            // groovy-json-4.0.21.jar does not match, while groovy-4.0.21.jar gives v = 4.0.21; if
            // several jars match, the last one on the path wins.
            Matcher em = Pattern.compile( "groovy-(\\d.*)\\.jar" ).matcher( new File( e ).getName() );
            if ( em.matches() ) {
                jar = new File( e );
                v = em.group( 1 );
            }
        }
        assertTrue( jar != null, "no groovy jar on the test class path" );
        // mkdirs also creates home/groovy, where the zip is written next.
        File dir = new File( home, "groovy/hello" );
        dir.mkdirs();
        Files.writeString( new File( dir, "hello.groovy" ).toPath(), SCRIPT );
        // The zip holds a single entry, groovy-v/lib/groovy-v.jar, which is the path the deb test
        // expects to find unpacked under home/groovy.
        try ( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( new File( home, "groovy/apache-groovy-binary-" + v + ".zip" ) ) ) ) {
            zip.putNextEntry( new ZipEntry( "groovy-" + v + "/lib/groovy-" + v + ".jar" ) );
            Files.copy( jar.toPath(), zip );
        }
        return v;
    }

    @Test
    void debBuildInstallsRuntimeAndInitsPlugins( @TempDir File home ) throws Exception {
        String v = groovyHome( home );
        // The output is read right after startOn returns, so the Groovy lines must be logged
        // before the start line that startOn waits for.
        try ( ProgramRunner p = ProgramTest.startOn( home, "build.type=deb\nlog.tracelevel=3\n" ) ) {
            String out = p.output();
            assertTrue( out.contains( "Groovy runtime loaded " + v ), out );
            assertTrue( out.contains( "Groovy-hello:hello plugin init" ), out );
            // The zip is unpacked into home/groovy, keeping its entry path.
            assertTrue( new File( home, "groovy/groovy-" + v + "/lib/groovy-" + v + ".jar" ).isFile() );
            assertEquals( 0, p.stop() );
        }
    }

    @Test
    void minBuildLeavesGroovyAlone( @TempDir File home ) throws Exception {
        String v = groovyHome( home );
        try ( ProgramRunner p = ProgramTest.startOn( home, "build.type=min\nlog.tracelevel=3\n" ) ) {
            // Only the unpacked folder is checked; the zip and the script written by groovyHome
            // stay in place.
            assertFalse( new File( home, "groovy/groovy-" + v ).exists() );
            // No line of the whole output so far may mention Groovy.
            assertFalse( p.output().contains( "Groovy" ) );
            assertEquals( 0, p.stop() );
        }
    }
}
