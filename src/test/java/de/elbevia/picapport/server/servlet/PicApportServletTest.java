/*
 * Starts the program once for the class with three photos: a.jpg and b.jpg share the title Same,
 * rating 4 and keyword sea, and c.jpg has the title Other, keyword alps and rating 2. startProgram
 * waits for the server log line and then polls the query command until all three photos are
 * indexed. Each test sends commands through json on its own HttpClient with its own cookie store,
 * so each login applies to that client only. The tests check counts, delivered bytes and image
 * sizes, marks, a processor run and the metadata common to a selection. home, photos, program and
 * base are shared static state for all tests.
 */
package de.elbevia.picapport.server.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Search, photo delivery, marks and selection metadata through the running program's HTTP commands.
 */
class PicApportServletTest {

    @TempDir
    static File home;
    static File[] photos;
    static ProgramRunner program;
    static String base;

    @BeforeAll
    static void startProgram() throws Exception {
        File dir = new File(home, "photos");
        // The order a, b, c matches indexes 0, 1, 2 of the "sort:name" views used in the tests.
        photos = new File[] {photo(dir, "a.jpg", "Same", "sea,holiday", 4), photo(dir, "b.jpg", "Same", "sea", 4),
            photo(dir, "c.jpg", "Other", "alps", 2)};
        int port = ProgramRunner.freePort();
        base = "http://localhost:" + port;
        Files.writeString(new File(home, "picapport.properties").toPath(),
            "server.port=" + port + "\nrobot.root.0=" + dir.getAbsolutePath().replace("\\", "/") + "\n");
        Files.writeString(new File(home, "users.properties").toPath(),
            "user.anna.password=a\nuser.anna.permissions=pap:access:downloads,pap:editmeta:photo\nuser.bob.password=b\n");
        program = ProgramRunner.start(home);
        program.waitFor("Photo server started", 120000);
        JSONObject answer = null;
        // Up to 120 polls, 500 ms apart, until "@ll" reports at least 3 photos; if that never
        // happens the loop just ends and the tests fail later.
        for (int i = 0; i < 120 && (answer == null || answer.getInt("numPhotos") < 3); i++) {
            Thread.sleep(500);
            answer = json(client(), "cmd=query&q=@ll");
        }
    }

    static File photo(File dir, String name, String title, String keywords, int rating) throws Exception {
        File f = TestPhotos.jpeg(dir, name);
        // All three share one EXIF date, whose year is matched by the query "sea 2015".
        TestPhotos.exif(f, new GregorianCalendar(2015, 1, 1).getTime(), "Cam", "One");
        return TestPhotos.xmp(f, title, keywords, "", rating);
    }

    @AfterAll
    static void stopProgram() throws Exception {
        if (program != null) {
            // stop must return exit code 0 before close releases the runner.
            assertEquals(0, program.stop());
            program.close();
        }
    }

    static HttpClient client() {
        // A new CookieManager per client makes each client a separate session.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    static HttpResponse<byte[]> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Sends a command; the parameter values of "name=value&..." are URL-encoded here. */
    static JSONObject json(HttpClient client, String params) throws Exception {
        StringBuilder q = new StringBuilder();
        for (String p : params.split("&")) {
            // Limit 2 keeps any '=' inside the value, as in JSON data; only values are
            // URL-encoded, and a pair without '=' throws ArrayIndexOutOfBoundsException.
            String[] nv = p.split("=", 2);
            q.append(q.length() > 0 ? "&" : "").append(nv[0]).append('=').append(URLEncoder.encode(nv[1], StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(get(client, "/picapport?" + q).body(), StandardCharsets.UTF_8));
    }

    static int query(HttpClient client, String query) throws Exception {
        // The returned vid names the view that the later lp, mark and meta commands refer to.
        return json(client, "cmd=query&q=" + query).getInt("vid");
    }

    static BufferedImage image(HttpResponse<byte[]> response) throws Exception {
        assertEquals(200, response.statusCode());
        return ImageIO.read(new ByteArrayInputStream(response.body()));
    }

    static void assertSize(int width, int height, BufferedImage img) {
        assertEquals(width + "x" + height, img.getWidth() + "x" + img.getHeight());
    }

    @Test
    void queryCommandAnswersViewSession() throws Exception {
        JSONObject answer = json(client(), "cmd=query&q=sea 2015");
        assertEquals(2, answer.getInt("numPhotos"));
        // A mark command on an unknown view id is answered with 400.
        assertEquals(400, get(client(), "/picapport?cmd=mark&vid=999999&sel=0&mark=true").statusCode());
    }

    @Test
    void lpDeliversOriginalScaledAndSquare() throws Exception {
        HttpClient anna = client();
        assertEquals("anna", json(anna, "cmd=login&uid=anna&pwd=a").getString("uid"));
        int vid = query(anna, "@ll sort:name");
        // index 0 without size parameters must deliver the file's exact bytes.
        assertArrayEquals(Files.readAllBytes(photos[0].toPath()), get(anna, "/lp?vid=" + vid + "&index=0").body());
        // cx and cy give a 32x24 image; sq=20 gives a 20x20 square.
        assertSize(32, 24, image(get(anna, "/lp?vid=" + vid + "&index=1&cx=32&cy=24")));
        assertSize(20, 20, image(get(anna, "/lp?vid=" + vid + "&index=2&sq=20")));
    }

    @Test
    void lpRefusesWithoutAccess() throws Exception {
        HttpClient anonymous = client();
        int vid = query(anonymous, "@ll");
        // An anonymous request for an original gets a 400x300 image instead, and an unknown view
        // id gets status 205.
        assertSize(400, 300, image(get(anonymous, "/lp?vid=" + vid + "&index=0")));
        assertEquals(205, get(anonymous, "/lp?vid=" + (vid + 1000) + "&index=0").statusCode());

        HttpClient bob = client();
        // A wrong password yields 401; the correct login follows.
        assertEquals(401, get(bob, "/picapport?cmd=login&uid=bob&pwd=wrong").statusCode());
        json(bob, "cmd=login&uid=bob&pwd=b");
        int bobVid = query(bob, "@ll");
        assertSize(400, 300, image(get(bob, "/lp?vid=" + bobVid + "&index=0")));
        // A scaled request succeeds without the download permission.
        assertSize(64, 48, image(get(bob, "/lp?vid=" + bobVid + "&index=0&cx=64&cy=48")));
    }

    @Test
    void markedPhotosAreFoundByMarkedQuery() throws Exception {
        HttpClient anna = client();
        json(anna, "cmd=login&uid=anna&pwd=a");
        int vid = query(anna, "@ll sort:name");
        // Marking 0 and 2 gives 2; unmarking 0 leaves only c.jpg, so "$marked alps" finds 1 and
        // "$marked sea" finds 0.
        assertEquals(2, json(anna, "cmd=mark&vid=" + vid + "&sel=0,2&mark=true").getInt("numMarked"));
        assertEquals(1, json(anna, "cmd=mark&vid=" + vid + "&sel=0&mark=false").getInt("numMarked"));
        assertEquals(1, json(anna, "cmd=query&q=$marked alps").getInt("numPhotos"));
        assertEquals(0, json(anna, "cmd=query&q=$marked sea").getInt("numPhotos"));
    }

    @Test
    void processorRunsOnSelection() throws Exception {
        HttpClient anna = client();
        json(anna, "cmd=login&uid=anna&pwd=a");
        int vid = query(anna, "@ll sort:name");
        // sel=2 is c.jpg, whose rating becomes 5.
        String token = json(anna, "cmd=startproc&proc=PaProcUpdateMetadataHandler&vid=" + vid + "&sel=2"
            + "&data={\"id\":\"r\",\"action\":\"set-rating\",\"value\":\"5\",\"fromBtn\":false}").getString("token");
        JSONObject status = json(anna, "cmd=procstatus&token=" + token + "&abort=false");
        // Up to 60 further polls, with no delay between them.
        for (int i = 0; i < 60 && !status.getBoolean("isTerminated"); i++) {
            status = json(anna, "cmd=procstatus&token=" + token + "&abort=false");
        }
        assertEquals(0, status.getInt("result"));
        // ".5 alps" finds c.jpg only after its new rating is indexed.
        assertEquals(1, json(anna, "cmd=query&q=.5 alps").getInt("numPhotos"));
    }

    @Test
    void selectionMetadataShowsCommonValues() throws Exception {
        HttpClient anna = client();
        json(anna, "cmd=login&uid=anna&pwd=a");
        int vid = query(anna, "@ll sort:name");
        // "0-1" selects a.jpg and b.jpg; holiday, found in one photo only, carries c:1, while sea,
        // found in both, has no count.
        JSONObject meta = json(anna, "cmd=meta&vid=" + vid + "&sel=0-1");
        assertEquals("Same", meta.getString("title"));
        assertEquals("4", meta.getString("rating"));
        assertTrue(new JSONArray("[{\"t\":\"holiday\",\"c\":1},{\"t\":\"sea\"}]").similar(meta.getJSONArray("keywords")), meta.toString());
        // With c.jpg included the titles differ, so no title key is returned.
        assertFalse(json(anna, "cmd=meta&vid=" + vid + "&sel=0-2").has("title"));
    }
}
