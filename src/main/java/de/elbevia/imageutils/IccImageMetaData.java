package de.elbevia.imageutils;

import java.io.File;
import java.util.Date;

/**
 * Metadata of one image file as the database stores it.
 */
public interface IccImageMetaData {

	File getFile();

	String getFileName();

	Date getCreationDate();

	String getTitle();

	String getDescription();

	Integer getRating();

	/** Keywords joined with ", ", or null when there are none. */
	String getKeyWordsAsString();

	/** Persons joined with ", ", or null when there are none. */
	String getPersonsAsString();

	String getSoftware();

	String getMake();

	String getModel();

	String getLensModel();

	String getExposureTime();

	String getIsoSpeed();

	String getFocalLength();

	String getApertureValue();

	Integer getWidth();

	Integer getHeight();

	Double getLatitude();

	Double getLongitude();

	String getFingerprint();

	String getPicApportPhotoId();

	String getProjectionType();

	/** Bits: 1 no date, 2 no title, 4 no description, 8 no keyword, 0x10 no person. */
	int getMetaFlags();

	/** The EXIF thumbnail as JPEG bytes, or null. */
	byte[] getThumbnailData();
}
