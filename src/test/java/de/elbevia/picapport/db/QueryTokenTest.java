/*
 * Indexes four photos once for all tests and counts what each query string finds for three
 * signed-in users. indexPhotos writes a users file with a filter for the third user and a
 * thesaurus line. It starts the database in this JVM through TestPhotos.startInProcess and builds
 * the photos with their metadata. It then logs the users in, stores the photos, and adds likes, a
 * user tag and a marked photo. count replaces PHOTOS with the photo folder and runs the query in
 * the user's session. The static state is shared by every test and is removed with the database in
 * stop.
 */
package de.elbevia.picapport.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.TestPhotos;
import de.elbevia.picapport.userservices.UserManager;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Every query token form of DbWrapper.loadBitSet on four indexed photos, in process.
 */
class QueryTokenTest {

    /**
     * Static, so one folder serves all tests of the class; JUnit sets it before BeforeAll runs.
     */
    @TempDir
    static File home;
    static File photos;
    static PicApportDBService dbService;
    /**
     * Sessions keyed by uid; count looks the session up here.
     */
    static Map<String, UserSession> users = new HashMap<>();

    @BeforeAll
    static void indexPhotos() throws Exception {
        // The third user gets a filter on the keyword sea, so that user sees only p1 and p4: @ll
        // gives 2 and alps gives 0.
        Files.writeString(new File(home, "users.properties").toPath(), "user.anna.password=a\nuser.bob.password=b\n"
            + "user.carl.password=c\nuser.carl.filter=key:sea\n");
        new File(home, "thesaurus").mkdirs();
        // Links harbour and port, so the query port finds p4, which is titled Harbour.
        Files.writeString(new File(home, "thesaurus/a.pathes").toPath(), "harbour port\n");
        dbService = TestPhotos.startInProcess(home);

        photos = new File(home, "photos");
        File sub = new File(photos, "sub");
        // Years 2010, 2012, 2015 and 2018, ratings 3, 5, 0 and 1; p3 and p4 lie in sub, so dir on
        // the photo folder finds 2 and dirall finds 4.
        File[] files = {
            photo(photos, "p1.jpg", 2010, "Beach day", "sea,holiday", "Anna", 3, 53.55, 9.99),
            photo(photos, "p2.jpg", 2012, "Mountain", "alps", "Bob", 5, 48.14, 11.58),
            photo(sub, "p3.jpg", 2015, "City", "holiday", "Carl", 0, 0, 0),
            photo(sub, "p4.jpg", 2018, "Harbour", "sea", "Dora", 1, 0, 0)};
        for (String uid : new String[] {"anna", "bob", "carl"}) {
            // Each password is the first letter of the uid, matching the users file above.
            users.put(uid, UserManager.getInstance().login(uid, uid.substring(0, 1)));
        }
        try (DbWrapper dbw = dbService.getDbWrapper()) {
            int[] ids = new int[files.length];
            for (int i = 0; i < files.length; i++) {
                dbw.updatePhoto(new PhotoInFileSystem(files[i]));
                // The cluster position of the stored document is the int photo id that updateLike,
                // the user tags and the marks take.
                ids[i] = (int) dbw.getPhotoDocumentByFileName(files[i].getAbsolutePath()).getIdentity().getClusterPosition();
            }
            // p1 gets two likes and p2 one, so ++ finds 2, ++2 finds 1, ++@bob finds 1, and ++@
            // finds the 2 photos liked by the session user.
            dbw.updateLike("anna", ids[0], null, 1);
            dbw.updateLike("bob", ids[0], null, 1);
            dbw.updateLike("anna", ids[1], null, 1);
            // A user tag on p3 for the first user only: #mytag finds it for that user, while
            // others need #mytag@anna, ##mytag or #+mytag.
            Usertags ut = dbw.getUserTagsForPhoto(dbw.getPhotoDocument(ids[2]), "anna");
            ut.setTags("mytag");
            dbw.updateUserTags(ut, false);
            // Marks are kept in the session, so $marked finds 1 here and 0 for any other session.
            users.get("anna").getMarkedPhotos().mark(ids[1], true);
        }
    }

    static File photo(File dir, String name, int year, String title, String keywords, String persons, int rating,
        double lat, double lng) throws Exception {
        File f = TestPhotos.jpeg(dir, name);
        // GregorianCalendar counts months from 0, so 5 is June.
        TestPhotos.exif(f, new GregorianCalendar(year, 5, 1).getTime(), "Cam", "One");
        TestPhotos.xmp(f, title, keywords, persons, rating);
        // A latitude of 0 means no position, so p3 and p4 get no GPS data.
        return lat != 0 ? TestPhotos.gps(f, lat, lng) : f;
    }

    @AfterAll
    static void stop() {
        // Stops the database and deletes it; JUnit removes the temporary folder afterwards.
        dbService.stopAndDeleteDatabase();
    }

    static int count(String user, String query) {
        try (DbWrapper dbw = dbService.getDbWrapper()) {
            // PHOTOS is replaced by the absolute folder, so dir queries need no fixed path; only
            // the found count is returned.
            return dbw.executeQuery(query.replace("PHOTOS", photos.getAbsolutePath()), users.get(user)).getNumPhotosFound();
        }
    }

    @ParameterizedTest(name = "{0}: {1} -> {2}")
    @CsvSource(delimiter = '|', value = {
        "anna | sea | 2", "anna | ft:mountain | 1", "anna | fulltext:mountain | 1", "anna | titel:beach | 1", "anna | key:sea | 2", "anna | tag:holiday | 2", "anna | title:beach | 1",
        "anna | person:carl | 1",
        "anna | port | 1", "anna | harbor | 1", "anna | not port | 3", "anna | (port or alps) | 2",
        "anna | 2012 | 1", "anna | 2010-2015 | 3", "anna | >2012 | 2", "anna | >=2012 | 3", "anna | <2012 | 1", "anna | <=2012 | 2",
        "anna | * | 3", "anna | *** | 2", "anna | .5 | 1", "anna | .0 | 1",
        "anna | ++ | 2", "anna | ++2 | 1", "anna | -- | 2", "anna | ++@bob | 1", "anna | ++@ | 2",
        "anna | dir:\"PHOTOS\" | 2", "anna | dirall:\"PHOTOS\" | 4",
        "anna | near:\"53.5,10.0,20\" | 1", "anna | within:\"54,9,48,12\" | 2",
        "anna | #mytag | 1", "bob | #mytag | 0", "anna | mytag | 1", "bob | #mytag@anna | 1", "bob | ##mytag | 1", "bob | #+mytag | 1", "bob | #-mytag | 0", "bob | mytag | 0",
        "anna | @ll | 4", "anna | $marked | 1", "bob | $marked | 0",
        "anna | imported>2000-01-01_00:00:00 | 4", "anna | imported<2000-01-01_00:00:00 | 0",
        "anna | sea or alps | 3", "anna | sea holiday | 1", "anna | sea + holiday | 1", "anna | sea and holiday | 1",
        "anna | sea -holiday | 1", "anna | sea not holiday | 1", "anna | -sea | 2",
        "anna | (sea or alps) holiday | 1", "anna | alps or (sea holiday) | 2", "anna | holiday (2010 or 2015 | 2",
        "anna | @ll limitresult:3 | 3", "carl | @ll | 2", "carl | alps | 0"})
    void tokenFindsPhotos(String user, String query, int expected) {
        assertEquals(expected, count(user, query));
    }

    @Test
    void sortOrdersTheList() {
        try (DbWrapper dbw = dbService.getDbWrapper()) {
            // With no sort token, p4, the 2018 photo, is first.
            assertEquals("p4.jpg", new File(dbw.executeQuery("@ll", null).getFileName(0)).getName());
            // Ascending rating puts p3 (0) before p4 (1), and limitresult:2 cuts off the rest.
            QueryResult byRating = dbw.executeQuery("@ll sort:rating limitresult:2", null);
            assertEquals(2, byRating.getNumPhotosFound());
            assertEquals("p3.jpg", new File(byRating.getFileName(0)).getName());
            assertEquals("p4.jpg", new File(byRating.getFileName(1)).getName());
            // A leading minus reverses the order, so p2 with rating 5 comes first.
            assertEquals("p2.jpg", new File(dbw.executeQuery("@ll sort:-rating", null).getFileName(0)).getName());
        }
    }

    @Test
    void photoStoredWithoutMetaflagsIsRead() {
        try (DbWrapper dbw = dbService.getDbWrapper()) {
            ODocument doc = dbw.getPhotoDocumentByFileName(new File(photos, "p2.jpg").getAbsolutePath());
            // Removes the field so the stored record has no meta flags at all; the old value is
            // kept for restoring.
            Object flags = doc.removeField(Field.PHOTO_METAFLAGS.getName());
            doc.save();
            try {
                assertEquals("Mountain", dbw.getPhoto(doc).getTitle());
            } finally {
                // The finally puts the field back, so the shared database stays as the other tests
                // expect.
                doc.field(Field.PHOTO_METAFLAGS.getName(), flags);
                doc.save();
            }
        }
    }
}
