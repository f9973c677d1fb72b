/*
 * Starts one program for the class, with a users file defining three accounts: one with download
 * and user-tag permissions, one with only the like permission under a capitalised id, and one with
 * a filter query. Browser wraps an HttpClient with its own cookies and keeps the last HTTP status;
 * ProcessorsTest reuses it, and makeHome writes the photos and settings. The tests log in through
 * Browser and check a refused login, the no-access image, scaled delivery, the filter's effect and
 * a refused processor start.
 */
package de.elbevia.picapport.userservices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elbevia.picapport.ProgramRunner;
import de.elbevia.picapport.TestPhotos;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sign-in from the users file and the permissions and filter of the signed-in user. */
public class SignInTest {

    /**
     * The second id is written Bob, yet logging in as BOB returns uid bob; the third account's
     * filter key:holiday limits what it can find.
     */
    static final String USERS = "user.anna.password=pw-anna\n"
        + "user.anna.permissions=pap:access:downloads, pap:editmeta:mytags:tags, pap:editmeta:mytags:like\n"
        + "user.Bob.password=pw-bob\nuser.Bob.permissions=pap:editmeta:mytags:like\n"
        + "user.carl.password=pw-carl\nuser.carl.filter=key:holiday\n";

    @TempDir
    static File home;
    static ProgramRunner program;
    static int port;

    /** A browser: one HTTP session talking to the program. */
    public static class Browser {
        final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        final int port;
        /**
         * Status of the last response, so tests can check refusals after cmd or get.
         */
        int status;

        public Browser(int port) {
            this.port = port;
        }

        public byte[] get(String pathAndQuery) throws Exception {
            HttpResponse<byte[]> r = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + pathAndQuery)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
            status = r.statusCode();
            return r.body();
        }

        /** A command of /picapport; args are name, value pairs. */
        public JSONObject cmd(String cmd, String... args) throws Exception {
            StringBuilder q = new StringBuilder("/picapport?cmd=").append(cmd);
            for (int i = 0; i < args.length; i += 2) {
                // Arguments are taken in pairs; an odd count throws at args[i + 1]. Only the
                // values are URL-encoded.
                q.append('&').append(args[i]).append('=').append(URLEncoder.encode(args[i + 1], StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(get(q.toString()), StandardCharsets.UTF_8));
        }

        public int count(String query) throws Exception {
            return cmd("query", "q", query).getInt("numPhotos");
        }

        /** Runs a processor on the first photo the query finds and waits for its end. */
        public void process(String query, String proc, String data) throws Exception {
            // The view id is turned into a string parameter; selection "0" is the first photo the
            // query finds.
            String vid = String.valueOf(cmd("query", "q", query).getInt("vid"));
            String token = cmd("startproc", "proc", proc, "vid", vid, "sel", "0", "data", data).getString("token");
            // procstatus is polled every 100 ms, with no timeout.
            while (!cmd("procstatus", "token", token).getBoolean("isTerminated")) {
                Thread.sleep(100);
            }
        }
    }

    /** Writes two photos (one with keyword holiday), the settings and the users file. */
    public static void makeHome(File home, int port) throws Exception {
        File photos = new File(home, "photos");
        // Only a.jpg carries the keyword holiday, so key:holiday finds exactly one photo.
        TestPhotos.xmp(TestPhotos.jpeg(photos, "a.jpg"), "A", "holiday", "", 0);
        TestPhotos.jpeg(photos, "b.jpg");
        Files.writeString(new File(home, "picapport.properties").toPath(),
            "server.port=" + port + "\nrobot.root.0=" + photos.getAbsolutePath().replace("\\", "/") + "\n");
        Files.writeString(new File(home, "users.properties").toPath(), USERS);
    }

    @BeforeAll
    static void start() throws Exception {
        port = ProgramRunner.freePort();
        makeHome(home, port);
        program = ProgramRunner.start(home);
        program.waitFor("Command done: dbservice", 120000);
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    static BufferedImage original(Browser b, String query) throws Exception {
        String vid = String.valueOf(b.cmd("query", "q", query).getInt("vid"));
        // index 0 without size parameters asks for the original.
        return ImageIO.read(new ByteArrayInputStream(b.get("/lp?vid=" + vid + "&index=0")));
    }

    @Test
    void wrongPasswordIsRefusedAndTheSessionStaysAnonymous() throws Exception {
        Browser b = new Browser(port);
        b.cmd("login", "uid", "anna", "pwd", "pw-bob");
        assertEquals(401, b.status);
        // Without a login, the original is replaced by the 400-pixel-wide no-access image.
        assertEquals(400, original(b, "key:holiday").getWidth(), "no-access image");
    }

    @Test
    void originalsNeedTheDownloadPermission() throws Exception {
        Browser bob = new Browser(port);
        assertEquals("bob", bob.cmd("login", "uid", "BOB", "pwd", "pw-bob").getString("uid"));
        assertEquals(400, original(bob, "key:holiday").getWidth(), "no-access image");
        String vid = String.valueOf(bob.cmd("query", "q", "key:holiday").getInt("vid"));
        // A scaled 32-pixel-wide photo is delivered without the download permission; the account
        // holding that permission gets the 64-pixel-wide original.
        assertEquals(32, ImageIO.read(new ByteArrayInputStream(bob.get("/lp?vid=" + vid + "&index=0&cx=32&cy=24"))).getWidth(),
            "scaled photo");

        Browser anna = new Browser(port);
        anna.cmd("login", "uid", "anna", "pwd", "pw-anna");
        assertEquals(64, original(anna, "key:holiday").getWidth());
    }

    @Test
    void filterQueryLimitsThePhotosOfTheUser() throws Exception {
        Browser carl = new Browser(port);
        carl.cmd("login", "uid", "carl", "pwd", "pw-carl");
        // Under the filter, "@ll" finds only the holiday photo and "-key:holiday" finds nothing,
        // so the filter adds to every query of that user.
        assertEquals(1, carl.count("@ll"));
        assertEquals(0, carl.count("-key:holiday"));
        Browser anna = new Browser(port);
        anna.cmd("login", "uid", "anna", "pwd", "pw-anna");
        assertEquals(2, anna.count("@ll"));
    }

    @Test
    void processorIsRefusedWithoutItsPermission() throws Exception {
        Browser bob = new Browser(port);
        bob.cmd("login", "uid", "bob", "pwd", "pw-bob");
        String vid = String.valueOf(bob.cmd("query", "q", "@ll").getInt("vid"));
        bob.cmd("startproc", "proc", "PaProcUpdateUsertagsHandler", "vid", vid, "sel", "0",
            "data", "{\"action\":\"add-usertags\",\"value\":\"x\"}");
        // This account has only the like permission, so starting the user-tags processor is
        // answered with 401.
        assertEquals(401, bob.status);
    }
}
