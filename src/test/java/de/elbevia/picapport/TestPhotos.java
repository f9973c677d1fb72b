package de.elbevia.picapport;

import de.elbevia.imageutils.CcJpegUtils;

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
}
