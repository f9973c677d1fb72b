/*
 * Runs the program as a separate JVM on a new temporary home folder and checks it over HTTP, over
 * HTTPS and through typed console commands. startOn writes picapport.properties with a free port
 * followed by the given lines, starts the program through ProgramRunner and waits for the start
 * line. get then sends requests to that same port. The port is a static field set by every startOn
 * call, so get always reaches the program started last, and startOn must run before get. keyStore
 * creates a self-signed key store with keytool and returns an SSL context that trusts it; the
 * HTTPS test uses this both before and after restartssl.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program as a user starts it: a new home folder, pages, public files, typed commands.
 */
class ProgramTest {

    /**
     * Set by each startOn call, including the one GroovyPluginTest makes, and read by get and by
     * the URLs the tests build.
     */
    static int port;

    /**
     * server.port is written first and the given properties follow it; the start may take up to
     * 120 s on a new home.
     */
    static ProgramRunner startOn( File home, String props ) throws Exception {
        // freePort closes its socket before returning, so the port is free only at that moment;
        // the program binds it later.
        port = ProgramRunner.freePort();
        Files.writeString( new File( home, "picapport.properties" ).toPath(), "server.port=" + port + "\n" + props );
        ProgramRunner p = ProgramRunner.start( home );
        // startOn returns only after this line appears; without it, waitFor throws an
        // AssertionError after 120 s.
        p.waitFor( "Photo server started", 120000 );
        return p;
    }

    static String get( String path, int expectedStatus ) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL( "http://localhost:" + port + path ).openConnection();
        // The path doubles as the assertion message; getInputStream throws an IOException for
        // error statuses, so the body is only read back for success codes.
        assertEquals( expectedStatus, c.getResponseCode(), path );
        return new String( c.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    }

    @Test
    void newHomeServesFilledPageStatusAndExitsWithZero( @TempDir File home ) throws Exception {
        // Files under home/public are served below /public/ when webapi.public=true.
        new File( home, "public" ).mkdirs();
        Files.writeString( new File( home, "public/a.txt" ).toPath(), "public text" );
        try ( ProgramRunner p = startOn( home, "webapi.public=true\n" ) ) {
            String page = get( "/index.html", 200 );
            assertTrue( page.contains( PicApport.getVersionString() ), page );
            // No {{ may remain on the page, so every template placeholder was filled.
            assertFalse( page.contains( "{{" ), page );
            assertEquals( "public text", get( "/public/a.txt", 200 ) );

            p.send( "status" );
            p.waitFor( "Server Status", 30000 );
            // The database of a new home holds no photos.
            p.waitFor( "DB-Info Num-Photos: 0", 30000 );
            assertEquals( 0, p.stop() );
            // Checked after stop, so the shutdown lines are included in the output.
            assertFalse( p.output().contains( "ERROR" ), p.output() );
        }
    }

    @Test
    void endOfInputKeepsRunningAndShutdownStopsCleanly( @TempDir File home ) throws Exception {
        try ( ProgramRunner p = startOn( home, "" ) ) {
            // Closing stdin gives the program end of input; it must keep running for at least 3 s
            // and keep serving pages.
            p.process().getOutputStream().close();
            // Process.waitFor with a timeout returns false while the process is still alive.
            assertFalse( p.process().waitFor( 3, TimeUnit.SECONDS ), "ended at end of input" );
            get( "/index.html", 200 );
            p.process().toHandle().destroy(); // SIGTERM, keeps the output stream open
            // The stop line is read from the output, because stop() cannot type exit once stdin is
            // closed; it shows that shutdown also runs on a signal.
            p.waitFor( "Photo server stopped", 60000 );
            assertFalse( p.output().contains( "ERROR" ), p.output() );
        }
    }

    /** Writes a new key store (self-signed for localhost, 127.0.0.1 and 127.0.0.2); returns a context that trusts it. */
    static SSLContext keyStore( File ks, String pw ) throws Exception {
        // keytool refuses to generate a key pair for an alias that already exists, so the old
        // store is deleted first to renew it.
        ks.delete();
        String keytool = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "keytool";
        // A validity of 2 days covers one run; the SAN entries cover localhost and both bind
        // addresses of the HTTPS test, which HttpClient needs for its hostname check.
        Process kt = new ProcessBuilder( keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:127.0.0.2", "-alias", "server", "-validity", "2",
                "-keystore", ks.getAbsolutePath(), "-storepass", pw, "-keypass", pw ).redirectErrorStream( true ).start();
        // The output is read before waitFor so keytool cannot block on a full pipe; it also serves
        // as the failure message when the exit code is not 0.
        String ktOut = new String( kt.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertEquals( 0, kt.waitFor(), ktOut );

        // The same PKCS12 file serves as the trust store, so the client trusts the self-signed
        // certificate keytool just made.
        KeyStore trust = KeyStore.getInstance( "PKCS12" );
        try ( var in = Files.newInputStream( ks.toPath() ) ) {
            trust.load( in, pw.toCharArray() );
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        tmf.init( trust );
        SSLContext ssl = SSLContext.getInstance( "TLS" );
        // No key managers are given, so the client presents no certificate of its own.
        ssl.init( null, tmf.getTrustManagers(), null );
        return ssl;
    }

    @Test
    void httpsServesPageAndRestartSslReloadsEveryBind( @TempDir File home ) throws Exception {
        File ks = new File( home, "test.p12" );
        String pw = "secret12";
        // This client trusts the first key store; after the renewal, a client built on the new
        // context is needed.
        HttpClient client = HttpClient.newBuilder().sslContext( keyStore( ks, pw ) ).build();

        // truststore and trustpassword default to the key store and its password
        try ( ProgramRunner p = startOn( home, "server.ssl=true\nserver.binds=127.0.0.1,127.0.0.2\nserver.ssl.keystore="
                + ks.getAbsolutePath().replace( "\\", "/" ) + "\nserver.ssl.password=" + pw + "\n" ) ) {
            HttpRequest req = HttpRequest.newBuilder( URI.create( "https://127.0.0.1:" + port + "/index.html" ) ).build();
            HttpResponse<String> r = client.send( req, HttpResponse.BodyHandlers.ofString() );
            assertEquals( 200, r.statusCode() );
            assertTrue( r.body().contains( PicApport.getVersionString() ), r.body() );

            // a new key store; restartssl reloads it for both bind addresses
            SSLContext renewed = keyStore( ks, pw );
            // restartssl must reload the key store file written just before; the wait ends at the
            // done line for this command.
            p.send( "restartssl" );
            p.waitFor( "Command done: restartssl", 30000 );
            for ( String ip : new String[] { "127.0.0.1", "127.0.0.2" } ) {
                // a new client, so a new connection and handshake against the reloaded key store
                client = HttpClient.newBuilder().sslContext( renewed ).build();
                req = HttpRequest.newBuilder( URI.create( "https://" + ip + ":" + port + "/index.html" ) ).build();
                // The renewed context trusts only the new certificate, so a 200 on each address
                // shows that both binds serve the reloaded key.
                assertEquals( 200, client.send( req, HttpResponse.BodyHandlers.ofString() ).statusCode(), ip );
            }

            assertEquals( 0, p.stop() );
            assertFalse( p.output().contains( "ERROR" ), p.output() );
        }
    }
}
