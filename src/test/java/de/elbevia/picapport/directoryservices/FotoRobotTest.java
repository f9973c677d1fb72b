/*
 * Builds a program home holding JPEGs with EXIF, XMP and GPS metadata in a two-level folder tree,
 * plus a hidden JPEG, a text file and a thesaurus file. The test then starts the program, waits
 * for the robot's summary log line, sends the exportmetadata console command and parses the
 * exported XML into one map per photo, keyed by the path relative to the photo root. It compares
 * those maps with the metadata that was written. After that it changes one title, moves that
 * file's modification time ahead and starts again, expecting exactly one photo to be re-indexed.
 * runAndExport controls the program's lifetime for each start, and only trims a photo's map down
 * to the compared keys.
 */
package de.elbevia.picapport.directoryservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.ProgramRunner;
import de.elbevia.picapport.TestPhotos;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The program indexes the photo folders at start; exportmetadata shows each photo with
 * exactly the metadata of its file; the thesaurus adds fuzzy keys; a changed file is re-indexed.
 */
class FotoRobotTest {

	/**
	 * The keys that only keeps; every other exported child element, such as fuzzy-search, is
	 * dropped unless the caller names it as an extra key.
	 */
	private static final List<String> META = List.of("title", "rating", "keywords", "persons", "make", "model", "software",
		"lens", "description", "exposure-time", "iso-speed", "focal-length", "aperture-value", "latitude", "longitude",
		"photoID", "projectionType");

	/**
	 * JUnit gives each test method a fresh directory, which serves as the program home, so
	 * settings, the thesaurus and the exported XML do not carry over between runs.
	 */
	@TempDir
	File home;

	@Test
	void robotIndexesPhotoFoldersAtStart() throws Exception {
		File photos = new File(home, "photos");
		File sub = new File(photos, "sub");
		Date date = new Date(1500000000000L);
		// exif.jpg lies in the photo root and xmp.jpg in sub, so their keys in the exported map
		// are "exif.jpg" and "sub/xmp.jpg".
		File withExif = TestPhotos.exif(TestPhotos.jpeg(photos, "exif.jpg"), date, "Canon", "EOS 5D");
		File withXmp = TestPhotos.xmp(TestPhotos.jpeg(sub, "xmp.jpg"), "Sunset", "auto, beach", "Anna Berg", 4);
		TestPhotos.gps(TestPhotos.jpeg(photos, "gps.jpg"), 48.5, -11.25);
		TestPhotos.jpeg(sub, "plain.jpg");
		// This hidden JPEG and notes.txt must both be skipped by the robot, which the size check
		// of 4 below proves.
		TestPhotos.jpeg(photos, ".hidden.jpg");
		Files.writeString(new File(photos, "notes.txt").toPath(), "no photo");
		new File(home, "thesaurus").mkdirs();
		// This thesaurus line links car and auto; xmp.jpg carries the keyword auto, so its
		// fuzzy-search text must gain T$car$, while exif.jpg has no such keyword and must not.
		Files.writeString(new File(home, "thesaurus/a.pathes").toPath(), "car auto\n");
		// Backslashes become slashes because a backslash starts an escape in a properties file; a
		// free port keeps the server from clashing with others.
		Files.writeString(new File(home, "picapport.properties").toPath(),
			"server.port=" + ProgramRunner.freePort() + "\nrobot.root.0=" + photos.getAbsolutePath().replace("\\", "/") + "\n");

		// Four photos are expected (exif, gps, sub/xmp and sub/plain), so the robot line must
		// contain " 4 indexed".
		Map<String, Map<String, String>> meta = runAndExport(" 4 indexed");
		// The expected text uses the same DateFormat style pair (medium date, short time) in the
		// JVM's default locale, so it only matches an export formatted the same way.
		String dateCreated = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(date);
		assertEquals(Map.of("make", "Canon", "model", "EOS 5D", "date-created", dateCreated), only(meta, "exif.jpg", "date-created"));
		assertEquals(Map.of("title", "Sunset", "keywords", "auto, beach", "persons", "Anna Berg", "rating", "4"),
			only(meta, "sub/xmp.jpg"));
		Map<String, String> gps = only(meta, "gps.jpg");
		assertEquals(2, gps.size());
		// Coordinates are parsed as doubles and compared within 1e-6, so the exact text form in
		// the export does not matter.
		assertEquals(48.5, Double.parseDouble(gps.get("latitude")), 1e-6);
		assertEquals(-11.25, Double.parseDouble(gps.get("longitude")), 1e-6);
		// A JPEG without metadata is still exported, with none of the compared keys.
		assertEquals(Map.of(), only(meta, "sub/plain.jpg"));
		assertEquals(4, meta.size(), "hidden files and other files are not indexed");
		assertTrue(meta.get("sub/xmp.jpg").get("fuzzy-search").contains("T$car$"));
		assertTrue(!meta.get("exif.jpg").get("fuzzy-search").contains("T$car$"));

		// a title changed in the file is indexed at the next start, and only that photo
		CcJpegUtils.setTitle(withXmp, "Harbour");
		// The file's modification time moves two seconds ahead, so it counts as changed; the next
		// start must report " 1 indexed".
		withXmp.setLastModified(withXmp.lastModified() + 2000);
		assertEquals("Harbour", only(runAndExport(" 1 indexed"), "sub/xmp.jpg").get("title"));
		assertTrue(withExif.exists());
	}

	/** Starts the program, waits for the robot, exports and reads PicApportMeta.xml. */
	private Map<String, Map<String, String>> runAndExport(String indexed) throws Exception {
		// The old export is deleted first, so the wait loop cannot end early on the previous run's
		// file.
		File xml = new File(home, "PicApportMeta.xml");
		xml.delete();
		ProgramRunner runner = ProgramRunner.start(home);
		try (runner) {
			// Waits up to 180 s for the robot's summary line; the given text, for example " 4
			// indexed", must occur in it.
			assertTrue(runner.waitFor("FotoRobot: .* checked", 180000).contains(indexed));
			runner.send("exportmetadata");
			long end = System.currentTimeMillis() + 60000;
			// Polls every 200 ms until the file exists and holds the closing PicApportPhotos tag,
			// meaning it is fully written; after 60 s the assertion fails.
			while (!(xml.exists() && Files.readString(xml.toPath(), StandardCharsets.UTF_8).contains("</PicApportPhotos>"))) {
				assertTrue(System.currentTimeMillis() < end, "no PicApportMeta.xml");
				Thread.sleep(200);
			}
			runner.stop();
		}
		Map<String, Map<String, String>> result = new HashMap<>();
		// The absolute root with its trailing separator is cut from each filename attribute, and
		// the remaining separators become '/', so ...\photos\sub\xmp.jpg turns into sub/xmp.jpg.
		String root = new File(home, "photos").getAbsolutePath() + File.separator;
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("Photo");
		for (int i = 0; i < list.getLength(); i++) {
			Element photo = (Element) list.item(i);
			Map<String, String> values = new TreeMap<>();
			// date-created is an attribute, not a child element; getAttribute returns "" when it
			// is missing, so every photo map has this key.
			values.put("date-created", photo.getAttribute("date-created"));
			// Only element children are copied; the instanceof check skips the whitespace text
			// nodes between them.
			for (Node n = photo.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					values.put(n.getNodeName(), n.getTextContent());
				}
			}
			result.put(photo.getAttribute("filename").replace(root, "").replace(File.separatorChar, '/'), values);
		}
		return result;
	}

	/** The metadata values of one photo (plus the named extra keys). */
	private static Map<String, String> only(Map<String, Map<String, String>> meta, String name, String... extra) {
		// Copies into a new TreeMap, so removing keys leaves the parsed map unchanged; an unknown
		// name yields null, and the constructor then throws NullPointerException.
		Map<String, String> values = new TreeMap<>(meta.get(name));
		// Keeps META keys plus the named extras: only(meta, "exif.jpg", "date-created") keeps
		// date-created, while only(meta, "sub/xmp.jpg") drops it.
		values.keySet().removeIf(k -> !META.contains(k) && !List.of(extra).contains(k));
		return values;
	}
}
