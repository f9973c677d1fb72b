/*
 * Runs selection processors in process against an embedded database and, in one test, through the
 * HTTP commands of a separately started program. indexPhotos writes the settings and users files,
 * starts the database service, logs in two users and indexes the still empty photo folder. Each
 * test then writes JPEGs, indexes them one at a time through index, runs a processor with run or
 * start, and checks both the files' metadata and query counts from the database. All static fields
 * are shared by the tests, and the single-thread executor runs processor jobs strictly in order,
 * which the abort check relies on to hold a job back.
 */
package de.elbevia.picapport.selectionprocessors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.ProgramRunner;
import de.elbevia.picapport.TestPhotos;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.db.SelectedMetadata;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.userservices.NotAuthorisedException;
import de.elbevia.picapport.userservices.SignInTest.Browser;
import de.elbevia.picapport.userservices.UserManager;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch processors on a selection of indexed photos, in process (rules) and through the
 * running program's HTTP commands.
 */
class ProcessorsTest {

    @TempDir
    static File home;
    static File photoDir;
    /**
     * The properties instance in effect after startup, kept so that removePhotosRenamesOrDeletes
     * can restore it after installing another one.
     */
    static PicApportProperties props;
    static PicApportDBService dbService;
    static UserSession anna;
    static UserSession bob;
    /**
     * With one worker, jobs run one after another, so a blocking task submitted first delays every
     * processor started after it.
     */
    static ExecutorService executor = Executors.newSingleThreadExecutor();

    @BeforeAll
    static void indexPhotos() throws Exception {
        photoDir = new File(home, "photos");
        Files.writeString(new File(home, "picapport.properties").toPath(), "robot.root.0=" + photoDir.getAbsolutePath().replace("\\", "/") + "\n");
        // Only the first user gets the photo, geo and remove permissions; the second has none and
        // serves for the refusal checks.
        Files.writeString(new File(home, "users.properties").toPath(), "user.anna.password=a\nuser.bob.password=b\nuser.anna.permissions="
            + "pap:editmeta:photo,pap:editmeta:geo:location,pap:access:removephotos\n");
        dbService = TestPhotos.startInProcess(home);
        props = PicApportProperties.getInstance();
        anna = UserManager.getInstance().login("anna", "a");
        bob = UserManager.getInstance().login("bob", "b");
        try (DbWrapper dbw = dbService.getDbWrapper()) {
            // The root folder is created before updateDirectory, since no photo has been written
            // into it yet.
            photoDir.mkdirs();
            dbw.updateDirectory(photoDir, 2);
        }
    }

    @AfterAll
    static void stop() {
        executor.shutdown();
        dbService.stopAndDeleteDatabase();
    }

    static File photo(File dir, String name, Date date) throws Exception {
        // Gives each photo an EXIF date and camera fields and indexes it at once, so queries see
        // it without a robot run.
        return index(TestPhotos.exif(TestPhotos.jpeg(dir, name), date, "Cam", "One"));
    }

    static File index(File f) throws Exception {
        try (DbWrapper dbw = dbService.getDbWrapper()) {
            dbw.updatePhoto(new PhotoInFileSystem(f));
        }
        return f;
    }

    static int count(String query) {
        try (DbWrapper dbw = dbService.getDbWrapper()) {
            // Queries run as the first user, the one holding the permissions.
            return dbw.executeQuery(query, anna).getNumPhotosFound();
        }
    }

    static String start(PhotoSelectionProcessor psp, String proc, String data, File... files) throws Exception {
        PicApportFotoList fl = new PicApportFotoList();
        for (File f : files) {
            fl.add(f.getAbsolutePath());
        }
        // The selection covers every position of the list (three files give {0,1,2}); 7 is passed
        // as given.
        return psp.startProcessor(proc, new JSONObject(data), fl, IntStream.range(0, files.length).toArray(), 7);
    }

    /** Runs a processor on the files and polls its status until the end; returns the last status. */
    static JSONObject run(UserSession user, String proc, String data, File... files) throws Exception {
        PhotoSelectionProcessor psp = new PhotoSelectionProcessor(user, executor);
        String token = start(psp, proc, data, files);
        JSONObject status;
        // Polls without abort and without delay or timeout, so a processor that never terminates
        // hangs the test.
        do {
            status = psp.continueProcessor(token, null, false).toJson();
        } while (!status.getBoolean("isTerminated"));
        return status;
    }

    static JSONObject meta(String action, String id, String value, File... files) throws Exception {
        JSONObject status = run(anna, "PaProcUpdateMetadataHandler",
            new JSONObject().put("id", id).put("action", action).put("value", value).put("fromBtn", false).toString(), files);
        // The status text is the failure message, so a failed run shows its own details.
        assertEquals(0, status.getInt("result"), status.toString());
        assertEquals(100, status.getInt("progress"));
        assertEquals(0, status.getInt("numProblems"), status.toString());
        return status;
    }

    static CcImageMetaDataExtractor read(File f) throws Exception {
        return new CcImageMetaDataExtractor(f);
    }

    @Test
    void metadataActionsChangeFilesAndDatabase() throws Exception {
        File[] files = {photo(photoDir, "p1.jpg", new GregorianCalendar(2010, 5, 1, 12, 0, 0).getTime()),
            photo(photoDir, "p2.jpg", new GregorianCalendar(2012, 5, 1, 8, 30, 0).getTime())};

        // The requested rating 7 is read back as 5 from both files, so the handler limits the
        // value; the query ".5" then finds both photos.
        JSONObject status = meta("set-rating", "pa-editmeta-rating", "7", files);
        assertEquals("2 photos processed", status.getString("resultMsg"));
        for (File f : files) {
            assertEquals(5, read(f).getRating());
        }
        assertEquals(2, count(".5"));

        meta("set-title", "pa-editmeta-title", "Sunset Bay", files);
        meta("set-description", "pa-editmeta-description", "Calm lake", files);
        for (File f : files) {
            assertEquals("Sunset Bay", read(f).getTitle());
            assertEquals("Calm lake", read(f).getDescription());
        }
        // Both photos match "title:sunset lake" once their title and description are set.
        assertEquals(2, count("title:sunset lake"));

        // GregorianCalendar months are zero-based, so 2 is the third month; set-date changes only
        // the date, and each photo keeps its time of day (12:00 and 8:30).
        meta("set-date", "pa-editmeta-date", SelectedMetadata.META_EDIT_DATE_FORMAT.format(new GregorianCalendar(2001, 2, 4).getTime()), files);
        assertEquals(new GregorianCalendar(2001, 2, 4, 12, 0, 0).getTime(), read(files[0]).getCreationDate(), "the time is kept");
        assertEquals(2, count("2001"));
        assertEquals(0, count("2010 or 2012"));
        // The Directory record is read directly from the database to check that oldestPhoto and
        // newestPhoto follow the changed dates; the pooled instance is closed in finally so it
        // goes back to the pool.
        ODatabaseDocumentTx db = dbService.getPooledDbInstance();
        try {
            List<ODocument> dirs = db.query(new OSQLSynchQuery<ODocument>("select from Directory where directoryName = ?"), photoDir.getAbsolutePath());
            assertEquals(new GregorianCalendar(2001, 2, 4, 8, 30, 0).getTime(), dirs.get(0).field("oldestPhoto"));
            assertEquals(new GregorianCalendar(2001, 2, 4, 12, 0, 0).getTime(), dirs.get(0).field("newestPhoto"));
        } finally {
            db.close();
        }

        // set-time takes only the time of day from the formatted value; the date part is ignored,
        // so both photos end at 10:11:12 on the date set just before.
        meta("set-time", "pa-editmeta-time", SelectedMetadata.META_EDIT_TIME_FORMAT.format(new GregorianCalendar(2000, 0, 1, 10, 11, 12).getTime()), files);
        for (File f : files) {
            assertEquals(new GregorianCalendar(2001, 2, 4, 10, 11, 12).getTime(), read(f).getCreationDate());
        }

        meta("add-keywords", "pa-editmeta-keywords", "lake,sea", files);
        meta("add-persons", "pa-editmeta-persons", "Eva", files);
        // remove-tag with the keywords id removes lake from the lake,sea pair added above, leaving
        // sea; persons stay as they are.
        meta("remove-tag", "pa-editmeta-keywords", "lake", files);
        for (File f : files) {
            assertEquals("sea", read(f).getKeyWordsAsString());
            assertEquals("Eva", read(f).getPersonsAsString());
        }
        assertEquals(2, count("key:sea person:eva"));
        assertEquals(0, count("key:lake"));

        // an invalid date fails at the start; a user without the permission gets an error; both change nothing
        RuntimeException invalid = assertThrows(RuntimeException.class, () -> start(new PhotoSelectionProcessor(anna, executor),
            "PaProcUpdateMetadataHandler", "{\"id\":\"d\",\"action\":\"set-date\",\"value\":\"99.99.x\",\"fromBtn\":false}", files));
        // The exception from the failing start must name the rejected value.
        assertTrue(invalid.getMessage().contains("99.99.x"), invalid.getMessage());
        // The second user lacks pap:editmeta:photo, so start throws before any job is queued.
        assertThrows(NotAuthorisedException.class, () -> start(new PhotoSelectionProcessor(bob, executor),
            "PaProcUpdateMetadataHandler", "{\"id\":\"r\",\"action\":\"set-rating\",\"value\":\"1\",\"fromBtn\":false}", files));
        // The rating of 5 set earlier is unchanged by both refused starts.
        assertEquals(5, read(files[1]).getRating());

        // an abort requested before the first photo leaves all photos unprocessed
        CountDownLatch hold = new CountDownLatch(1);
        // This task holds the single worker until the latch opens, so the processor queued next
        // cannot start before the abort is requested.
        executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignore) {
            }
        });
        PhotoSelectionProcessor psp = new PhotoSelectionProcessor(anna, executor);
        String token = start(psp, "PaProcUpdateMetadataHandler", "{\"id\":\"r\",\"action\":\"set-rating\",\"value\":\"1\",\"fromBtn\":false}", files);
        // abort=true reaches the job while it still waits in the executor queue.
        psp.continueProcessor(token, null, true);
        // Releasing the latch lets the job run; it sees the abort and processes no photo.
        hold.countDown();
        JSONObject aborted;
        do {
            aborted = psp.continueProcessor(token, null, false).toJson();
        } while (!aborted.getBoolean("isTerminated"));
        // result 1 marks the aborted run, unlike 0 for success and -1 for an error in the next
        // test.
        assertEquals(1, aborted.getInt("result"));
        assertEquals("0 photos processed, 2 photos not processed", aborted.getString("resultMsg"));
        assertEquals(5, read(files[0]).getRating());
    }

    @Test
    void failedRunKeepsItsErrorMessage() {
        // A RequestStatus without any processor: handleResult after signalTerminatedByError must
        // give result -1, with the exception's message as resultMsg.
        RequestStatus status = new RequestStatus();
        status.signalTerminatedByError(new IllegalStateException("database closed"));
        status.handleResult();
        JSONObject json = status.toJson();
        assertEquals(-1, json.getInt("result"));
        assertEquals("database closed", json.getString("resultMsg"));
    }

    @Test
    void geoTaggerKeepsCoordinatesUnlessOverwrite() throws Exception {
        File geo = new File(photoDir, "geo");
        // g1 has no position; g2 already has lat 10, lng 20.
        File[] files = {photo(geo, "g1.jpg", new Date()), index(TestPhotos.gps(TestPhotos.jpeg(geo, "g2.jpg"), 10, 20))};
        // Keep mode writes only to photos without a position; the skipped photo is reported as one
        // info in an HTML result.
        JSONObject status = run(anna, "PaProcGeoTagger", "{\"lat\":50,\"lng\":8,\"mode\":\"keep\"}", files);
        assertEquals(1, status.getInt("numInfos"));
        assertEquals("HTML", String.valueOf(status.get("resultType")));
        assertTrue(status.getString("resultContent").contains("GPS position not overwritten: lat=10"), status.toString());
        assertEquals(50, read(files[0]).getLatitude(), 1e-6);
        assertEquals(10, read(files[1]).getLatitude(), 1e-6);
        // The box "51,7,49,9" surrounds lat 50, lng 8; after keep mode only g1 lies inside it.
        assertEquals(1, count("within:\"51,7,49,9\""));

        status = run(anna, "PaProcGeoTagger", "{\"lat\":50,\"lng\":8,\"mode\":\"overwrite\"}", files);
        // Overwrite mode sets both photos and produces no report content.
        assertFalse(status.has("resultContent"));
        assertEquals(8, read(files[1]).getLongitude(), 1e-6);
        assertEquals(2, count("within:\"51,7,49,9\""));
    }

    @Test
    void removePhotosRenamesOrDeletes() throws Exception {
        File rm = new File(photoDir, "rm");
        File renamed = photo(rm, "r1.jpg", new Date());
        File deleted = photo(rm, "r2.jpg", new Date());
        // dirall with the folder's absolute path counts the photos indexed below rm.
        assertEquals(2, count("dirall:\"" + rm.getAbsolutePath() + "\""));

        int updates = updates();
        run(anna, "PaProcRemovePhotos", "{}", renamed);
        // A single removal raises the update count by 2.
        assertEquals(updates + 2, updates(), "counted by the database and, as a change, by the run");
        assertFalse(renamed.exists());
        // The removed file is renamed by appending ".$@$", the date in EXTDATEFORMAT and
        // "$pa$removed" to its canonical path; the date is formatted here, at check time.
        assertTrue(new File(renamed.getCanonicalPath() + ".$@$" + PaProcRemovePhotos.EXTDATEFORMAT.format(new Date()) + "$pa$removed").exists());

        // Appends robot.dayskeepdeleted=0 to the settings and installs properties read anew from
        // home, so the next removal deletes the file instead of renaming it.
        Files.writeString(new File(home, "picapport.properties").toPath(), "robot.dayskeepdeleted=0\n", java.nio.file.StandardOpenOption.APPEND);
        PicApportProperties.setGlobalInstance(new PicApportProperties(home));
        try {
            run(anna, "PaProcRemovePhotos", "{}", deleted);
        } finally {
            // Restored in finally, so later tests see the original settings even if the run fails.
            PicApportProperties.setGlobalInstance(props);
        }
        // Only the renamed r1 file remains in the folder.
        assertEquals(1, rm.list().length, "deleted directly, not renamed");
        assertEquals(0, count("dirall:\"" + rm.getAbsolutePath() + "\""));
    }

    /** The update count of the page cache version. */
    static int updates() {
        String version = PicApportStatus.getInstance().getAppCacheVersion();
        // The digits after the last '-' are parsed; a version ending in "-12" gives 12.
        return Integer.parseInt(version.substring(version.lastIndexOf('-') + 1));
    }

    @Test
    void likesAndReportThroughTheRunningProgram(@TempDir File programHome) throws Exception {
        File photos = new File(programHome, "photos");
        // a.jpg gets the title Harbour and rating 2; b.jpg has no metadata.
        TestPhotos.xmp(TestPhotos.jpeg(photos, "a.jpg"), "Harbour", "sea", "", 2);
        TestPhotos.jpeg(photos, "b.jpg");
        int port = ProgramRunner.freePort();
        Files.writeString(new File(programHome, "picapport.properties").toPath(),
            "server.port=" + port + "\nrobot.root.0=" + photos.getAbsolutePath().replace("\\", "/") + "\n");
        Files.writeString(new File(programHome, "users.properties").toPath(),
            "user.anna.password=a\nuser.anna.permissions=pap:editmeta:mytags:like,pap:access:metadata\n");
        try (ProgramRunner program = ProgramRunner.start(programHome)) {
            // Waits up to 120 s for the log line saying the database service command is done.
            program.waitFor("Command done: dbservice", 120000);
            Browser anna = new Browser(port);
            anna.cmd("login", "uid", "anna", "pwd", "a");
            // sort:name puts a.jpg at index 0 and b.jpg at index 1, which the report link check
            // relies on.
            String vid = String.valueOf(anna.cmd("query", "q", "@ll sort:name").getInt("vid"));

            JSONObject status = process(anna, vid, "PaProcLikeHandler", "{\"value\":1}");
            assertEquals(100, status.getInt("progress"));
            assertEquals("2 photos processed", status.getString("resultMsg"));
            // The query "++@anna" finds the photos liked by that user, so both must be counted.
            assertEquals(2, anna.count("++@anna"));

            status = process(anna, vid, "PaProcMetaDetails", "{}");
            assertTrue(status.getBoolean("isReport"));
            assertEquals("HTML", String.valueOf(status.get("resultType")));
            String html = status.getString("resultContent");
            assertTrue(html.startsWith("<div class='pa-mainmeta'>") && html.contains("Harbour") && html.contains("b.jpg")
                && html.contains("lp?vid=" + vid + "&index=1"), html);
            // Splitting on the tag paragraph and subtracting one counts its occurrences: two means
            // both photos list the user among their likes.
            assertEquals(2, html.split("<p class='pa-meta-item-tags'>anna</p>").length - 1, "liked by anna");
            program.stop();
        }
    }

    static JSONObject process(Browser b, String vid, String proc, String data) throws Exception {
        // The selection "0,1" covers both photos of the view; data carries the processor's JSON
        // parameters.
        String token = b.cmd("startproc", "proc", proc, "vid", vid, "sel", "0,1", "data", data).getString("token");
        JSONObject status;
        do {
            // abort=false only polls; there is no delay between requests.
            status = b.cmd("procstatus", "token", token, "abort", "false");
        } while (!status.getBoolean("isTerminated"));
        return status;
    }
}
