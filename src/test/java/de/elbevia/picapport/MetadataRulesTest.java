/*
 * Tests that what the metadata writers store in a JPEG is what the extractor reads back, how
 * TagList parses its strings, and how the per-file lock of PhotoInFileSystem behaves. The first
 * test writes every field into a fresh JPEG and reads it back. It then clears some fields and
 * checks the flags and that no temporary file is left. The second test traces TagList parsing, add
 * and remove in both of its modes. The third holds a file lock on one thread and checks that a
 * second thread blocks until that lock is released.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the metadata writers store in a JPEG, the extractor reads back; TagList parsing rules. */
class MetadataRulesTest {

	/**
	 * JUnit gives each test method a new empty folder here.
	 */
	@TempDir
	File dir;

	@Test
	void writersAndExtractorAgree() throws Exception {
		File f = TestPhotos.jpeg(dir, "p.jpg");
		CcImageMetaDataExtractor m = new CcImageMetaDataExtractor(f);
		// 0x1F is 31, the five lowest bits; after every field below has been written, the same
		// extractor reports 0.
		assertEquals(0x1F, m.getMetaFlags());
		assertEquals(64, m.getWidth());
		// Kept for the end of the test: rewriting only metadata must not change the fingerprint.
		String fingerprint = m.getFingerprint();

		// 1500000000000 ms is a whole number of seconds, so the EXIF date text can hold it exactly
		// and the date compares equal when read back.
		Date date = new Date(1500000000000L);
		TestPhotos.exif(f, date, "Canon", "EOS 5D");
		// The xmp helper sets title, keywords, persons and rating; the lines below overwrite or
		// extend each of them.
		TestPhotos.xmp(f, "First", "auto; New York", "Anna Berg", 5);
		CcJpegUtils.setTitle(f, "Sunset");
		CcJpegUtils.setDescription(f, "At the lake");
		CcJpegUtils.setRating(f, 3);
		// Traced by the assertions below: the keywords start as auto and New York from the xmp
		// helper, true adds beach, and the next call with false takes auto away, leaving New York,
		// beach.
		CcJpegUtils.setKeywords(f, new TagList("beach", false, false), true, false);
		CcJpegUtils.setKeywords(f, new TagList("auto", false, false), false, false);
		// Adds a second person to the one set by the xmp helper; both are read back joined by a
		// comma.
		CcJpegUtils.setPersons(f, new TagList("Bob", false, false), true, false);
		TestPhotos.gps(f, 48.5, -11.25);
		// The id is read back from the file below, so creating it also stores it in the photo.
		String id = new PhotoInFileSystem(f).createUniquePhotoID();

		m = new CcImageMetaDataExtractor(f);
		assertEquals(date, m.getCreationDate());
		assertEquals("Canon", m.getMake());
		assertEquals("EOS 5D", m.getModel());
		assertEquals("Sunset", m.getTitle());
		assertEquals("At the lake", m.getDescription());
		assertEquals(3, m.getRating());
		// Keywords come back in insertion order, joined by a comma and a space.
		assertEquals("New York, beach", m.getKeyWordsAsString());
		assertEquals("Anna Berg, Bob", m.getPersonsAsString());
		assertEquals(48.5, m.getLatitude(), 1e-6);
		assertEquals(-11.25, m.getLongitude(), 1e-6);
		assertEquals(id, m.getPicApportPhotoId());
		assertEquals(0, m.getMetaFlags());
		assertEquals(fingerprint, m.getFingerprint(), "metadata edits keep the fingerprint");

		// clearing keywords and persons, and an empty title, set their flags again
		CcJpegUtils.setKeywords(f, new TagList("", false, false), true, true);
		// With the last argument true, persons end up empty, even though this list names only one
		// of the two persons stored.
		CcJpegUtils.setPersons(f, new TagList("Bob", false, false), false, true);
		CcJpegUtils.setTitle(f, "");
		m = new CcImageMetaDataExtractor(f);
		// Empty lists and an empty title read as null, not as empty strings.
		assertNull(m.getKeyWordsAsString());
		assertNull(m.getPersonsAsString());
		assertNull(m.getTitle());
		// 2 | 8 | 0x10 is 26: three bits are set again, and bits 1 and 4 stay clear.
		assertEquals(2 | 8 | 0x10, m.getMetaFlags());
		// The writers leave no .tmp file beside the photo.
		assertFalse(new File(f.getPath() + ".tmp").exists());
	}

	@Test
	void tagListRules() {
		// Keyword mode splits on ; and on comma, trims each part, drops empty parts and drops the
		// exact duplicate beach.
		TagList keywords = new TagList(" New York;beach,, beach ", false, false);
		assertEquals(List.of("New York", "beach"), keywords.toStringList());
		assertEquals("New York, beach", keywords.toString());
		// Beach differs in case from beach, so it is added and addTags returns true.
		assertTrue(keywords.addTags(new TagList("Beach", false, false)), "keywords are case sensitive");

		// User-tag mode splits on whitespace and on commas, so the double space yields no empty
		// tag; the output is joined with single spaces.
		TagList userTags = new TagList("sun  Beach,sea", true, true);
		assertEquals("sun Beach sea", userTags.toString());
		// Both tags already exist when case is ignored, so nothing is added, false comes back, and
		// the stored spellings Beach and sun stay.
		assertFalse(userTags.addTags(new TagList("beach SUN", true, true)));
		assertTrue(userTags.addTags(new TagList("sky sun", true, true)));
		assertEquals("sun Beach sea sky", userTags.toString());
		// With false as the second argument nothing is removed and false comes back, although sea
		// matches when case is ignored.
		assertFalse(userTags.removeTags(new TagList("SEA", true, true), false));
		// With true, SEA and beach remove sea and Beach regardless of case, leaving sun and sky.
		assertTrue(userTags.removeTags(new TagList("SEA beach", true, true), true));
		assertEquals(List.of("sun", "sky"), userTags.toStringList());
		// A null string gives an empty list that prints as empty text.
		assertEquals("", new TagList(null, true, true).toString());
	}

	@Test
	void photoFileLockWaitsForHolder() throws Exception {
		File f = TestPhotos.jpeg(dir, "l.jpg");
		PhotoInFileSystem holder = new PhotoInFileSystem(f);
		holder.lockPhotoFile();
		// A second object for the same path, built from the path string, does not release a lock
		// it does not hold.
		new PhotoInFileSystem(f.getPath()).unlockPhotoFile(); // not the holder: no effect
		CountDownLatch got = new CountDownLatch(1);
		Thread other = new Thread(() -> {
			try {
				new PhotoInFileSystem(f).lockPhotoFile();
				got.countDown();
			} catch (InterruptedException ignore) {
			}
		});
		other.start();
		// Waiting 300 ms without the latch opening shows the other thread is blocked in
		// lockPhotoFile.
		assertFalse(got.await(300, TimeUnit.MILLISECONDS));
		holder.unlockPhotoFile();
		// Once the holder unlocks, the waiting thread must get the lock within 5 seconds.
		assertTrue(got.await(5, TimeUnit.SECONDS));
	}
}
