package de.elbevia.picapport;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.fuzzysearch.FuzzySearchManager;
import de.elbevia.picapport.userservices.UserManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Writes small JPEG test photos and adds metadata through the program's own writers
 * (CcJpegUtils).
 */
public final class TestPhotos {

	private TestPhotos() {
	}

	/** A 64x48 JPEG without metadata. */
	public static File jpeg(File dir, String name) throws Exception {
		dir.mkdirs();
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(name.hashCode()));
		g.fillRect(0, 0, 64, 48);
		g.setColor(Color.WHITE);
		g.drawString(name, 2, 30);
		g.dispose();
		File file = new File(dir, name);
		ImageIO.write(img, "jpg", file);
		return file;
	}

	/** EXIF date (DateTimeOriginal) and camera make and model. */
	public static File exif(File file, Date date, String make, String model) throws Exception {
		CcJpegUtils.setCreationDate(file, date);
		TiffOutputSet outputSet = CcJpegUtils.getTiffOutputSet(file);
		TiffOutputDirectory root = outputSet.getOrCreateRootDirectory();
		root.removeField(TiffTagConstants.TIFF_TAG_MAKE);
		root.add(TiffTagConstants.TIFF_TAG_MAKE, make);
		root.removeField(TiffTagConstants.TIFF_TAG_MODEL);
		root.add(TiffTagConstants.TIFF_TAG_MODEL, model);
		CcJpegUtils.writeTiffOutputSet(file, outputSet);
		return file;
	}

	/** XMP title, keywords and persons (separated by ","), and rating. */
	public static File xmp(File file, String title, String keywords, String persons, int rating) throws Exception {
		CcJpegUtils.setTitle(file, title);
		CcJpegUtils.setKeywords(file, new TagList(keywords, false, false), true, false);
		CcJpegUtils.setPersons(file, new TagList(persons, false, false), true, false);
		CcJpegUtils.setRating(file, rating);
		return file;
	}

	/** EXIF GPS position. */
	public static File gps(File file, double latitude, double longitude) throws Exception {
		CcJpegUtils.setGpsInDegrees(file, longitude, latitude);
		return file;
	}

	/**
	 * Starts settings, image utilities, fuzzy search, users and the database of the home folder in
	 * this JVM, as the start does; returns the started database service.
	 */
	public static PicApportDBService startInProcess(File home) throws Exception {
		PicApportProperties props = new PicApportProperties(home);
		PicApportProperties.setGlobalInstance(props);
		if (CcJpegUtils.getInstance() == null) {
			new CcJpegUtils(2);
		}
		FuzzySearchManager fsm = new FuzzySearchManager();
		FuzzySearchManager.setGlobalInstance(fsm);
		fsm.init(new File(home, FuzzySearchManager.DIRECTORY_THESAURUS));
		UserManager um = new UserManager();
		UserManager.setGlobalInstance(um);
		um.init(home);
		PicApportDBService dbService = new PicApportDBService();
		dbService.startDatabase(props);
		return dbService;
	}
}
