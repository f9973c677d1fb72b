/*
 * Runs the program twice on one home folder to check that user tags and likes survive a database
 * rebuild. In the first run, two users sign in through SignInTest.Browser; one tags the photo
 * found by key:holiday and both like it. Searches then check which user sees which tag,
 * exportusertags writes one file per user, and dbinit is typed before the stop. The second run
 * must find the tags and likes again. It then imports a hand-written file for one user, with one
 * line that matches no photo. SignInTest.makeHome prepares the home folder and the port used by
 * both runs.
 */
package de.elbevia.picapport.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.ProgramRunner;
import de.elbevia.picapport.userservices.SignInTest;
import de.elbevia.picapport.userservices.SignInTest.Browser;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** User tags and likes are searched, exported, and come back after a database rebuild. */
class UsertagsTest {

    /**
     * A new folder for each test method.
     */
    @TempDir
    File home;

    @Test
    void tagsAndLikesAreFoundExportedAndImportedAfterRebuild() throws Exception {
        // The same port is written into the home folder and used by both runs.
        int port = ProgramRunner.freePort();
        SignInTest.makeHome(home, port);
        try (ProgramRunner program = ProgramRunner.start(home)) {
            // Searches need the database service, so the wait is for its done line rather than for
            // the start line.
            program.waitFor("Command done: dbservice", 120000);
            Browser anna = login(port, "anna");
            // Tags are stored in lowercase, as the export below contains beach sunset for the
            // mixed-case input.
            anna.process("key:holiday", "PaProcUpdateUsertagsHandler", "{\"action\":\"add-usertags\",\"value\":\"Beach sunset\"}");
            anna.process("key:holiday", "PaProcLikeHandler", "{\"value\":1}");
            Browser bob = login(port, "bob");
            bob.process("key:holiday", "PaProcLikeHandler", "{\"value\":1}");

            assertEquals(1, anna.count("#beach"));
            assertEquals(0, bob.count("#beach"), "#tag searches the session user's tags");
            assertEquals(1, bob.count("##beach"));
            assertEquals(1, bob.count("#sunset@anna"));
            // The one holiday photo has two likes, one from each user.
            assertEquals(1, bob.count("++2"), "likes of both users are counted on the photo");
            assertEquals(1, bob.count("++@anna"));

            program.send("exportusertags");
            program.waitFor("Command done: exportusertags", 60000);
            // The export writes one JSON file per user under usertags.
            assertTrue(Files.readString(new File(home, "usertags/anna.json").toPath()).contains("beach sunset"));
            // an export whose temporary file cannot be opened keeps the file written before
            File tmp = new File(home, "usertags/anna.json.tmp");
            // A folder in place of the temporary file makes opening it fail.
            tmp.mkdirs();
            program.send("exportusertags");
            program.waitFor("Command done: exportusertags", 60000);
            assertTrue(Files.readString(new File(home, "usertags/anna.json").toPath()).contains("beach sunset"));
            // Removed so later exports can write again.
            tmp.delete();
            program.send("dbinit");
            program.waitFor("Command done: dbinit", 60000);
            assertEquals(0, program.stop());
        }
        try (ProgramRunner program = ProgramRunner.start(home)) {
            program.waitFor("Command done: dbservice", 120000);
            Browser bob = login(port, "bob");
            assertEquals(1, bob.count("#beach@anna"));
            assertEquals(1, bob.count("++2"));

            // An import file line that matches no photo is skipped; the other line is imported.
            String b = new File(home, "photos/b.jpg").getAbsolutePath();
            new File(home, "usertags/import").mkdirs();
            // The first line names a file that does not exist; the second is built with JSONArray
            // so the path is escaped correctly, and it tags b.jpg with forest.
            Files.writeString(new File(home, "usertags/import/bob.json").toPath(),
                "[\"no-id\",1,\"/nowhere/x.jpg\",\"ghost\"]\n" + new org.json.JSONArray(new Object[] {"no-id", 0, b, "forest"}) + "\n");
            program.send("importusertags bob");
            // \b keeps 11 or 21 from matching, so exactly one record must be reported as imported.
            program.waitFor("\\b1 records imported", 60000);
            assertEquals(1, bob.count("#forest"));
            assertEquals(0, bob.count("#ghost"));
            // Importing tags for this user keeps the like the user gave in the first run.
            assertEquals(1, bob.count("++@bob"), "the like of the other photo is kept");
            program.stop();
        }
    }

    /**
     * The password is pw- followed by the uid.
     */
    static Browser login(int port, String uid) throws Exception {
        Browser b = new Browser(port);
        b.cmd("login", "uid", uid, "pwd", "pw-" + uid);
        return b;
    }
}
