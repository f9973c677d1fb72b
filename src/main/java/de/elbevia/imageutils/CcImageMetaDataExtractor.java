/*
 * Reads one JPEG's metadata once, in the constructor, into fields that the getters then return
 * unchanged. The constructor takes make, model, software, lens and exposure values from the IFD0
 * and EXIF sub-directories through text, the pixel size from the JPEG directory, the position from
 * the GPS directory, and the title, keywords, persons and ids from the XMP directory wrapped in
 * CcXMPMetaData. The creation date falls back from the EXIF sub-directory to IFD0 and then to
 * xmp:CreateDate. Only getFingerprint and getThumbnailData read the file again, on each call, and
 * after logging any failure they return null.
 */
package de.elbevia.imageutils;

import com.adobe.xmp.XMPException;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import net.essc.util.GenLog;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;

/**
 * Reads the metadata of a JPEG file with metadata-extractor: EXIF (date, camera, exposure, GPS,
 * size) and the XMP properties that CcXMPMetaData writes.
 */
public class CcImageMetaDataExtractor implements IccImageMetaData {

	/** Date format of the EXIF date tags (local time). */
	public static final SimpleDateFormat EXIF_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

	/**
	 * Kept so that getFingerprint and getThumbnailData can read the file again after construction.
	 */
	private final File file;
	/**
	 * Stays null when none of the three date sources yields a parsable value.
	 */
	private Date creationDate;
	private String title;
	private String description;
	private Integer rating;
	/**
	 * Never null, because CcXMPMetaData builds a new set even when the property is absent;
	 * getMetaFlags and join depend on this.
	 */
	private Set<String> keyWords;
	private Set<String> persons;
	private String software;
	private String make;
	private String model;
	private String lensModel;
	/**
	 * The exposure time, focal length and aperture hold the directory's formatted description, not
	 * the raw tag string (text is called with true).
	 */
	private String exposureTime;
	private String isoSpeed;
	private String focalLength;
	private String apertureValue;
	private Integer width;
	private Integer height;
	/**
	 * Latitude and longitude are either both set or both null, since both come from the same
	 * GeoLocation.
	 */
	private Double latitude;
	private Double longitude;
	private String photoId;
	private String projectionType;

	/**
	 * An unreadable or unsupported file throws out of the constructor, so no half-filled object is
	 * ever returned.
	 */
	public CcImageMetaDataExtractor(File file) throws ImageProcessingException, IOException, XMPException {
		this.file = file;
		Metadata metadata = ImageMetadataReader.readMetadata(file);

		ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
		ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
		make = text(ifd0, ExifDirectoryBase.TAG_MAKE, false);
		model = text(ifd0, ExifDirectoryBase.TAG_MODEL, false);
		software = text(ifd0, ExifDirectoryBase.TAG_SOFTWARE, false);
		lensModel = text(exif, ExifDirectoryBase.TAG_LENS_MODEL, false);
		exposureTime = text(exif, ExifDirectoryBase.TAG_EXPOSURE_TIME, true);
		isoSpeed = text(exif, ExifDirectoryBase.TAG_ISO_EQUIVALENT, false);
		focalLength = text(exif, ExifDirectoryBase.TAG_FOCAL_LENGTH, true);
		apertureValue = text(exif, ExifDirectoryBase.TAG_FNUMBER, true);
		// the original date is looked up in the EXIF sub-directory first, then in IFD0
		creationDate = parseExifDate(text(exif, ExifDirectoryBase.TAG_DATETIME_ORIGINAL, false));
		if (null == creationDate) {
			creationDate = parseExifDate(text(ifd0, ExifDirectoryBase.TAG_DATETIME_ORIGINAL, false));
		}

		JpegDirectory jpeg = metadata.getFirstDirectoryOfType(JpegDirectory.class);
		if (null != jpeg) {
			// getInteger gives null for a missing tag, so the width or height can stay null even
			// when a JPEG directory exists.
			width = jpeg.getInteger(JpegDirectory.TAG_IMAGE_WIDTH);
			height = jpeg.getInteger(JpegDirectory.TAG_IMAGE_HEIGHT);
		}

		GpsDirectory gps = metadata.getFirstDirectoryOfType(GpsDirectory.class);
		// A missing GPS directory and a GPS directory that gives no location are handled the same
		// way: the coordinates stay null.
		GeoLocation location = (null == gps) ? null : gps.getGeoLocation();
		if (null != location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		XmpDirectory xmpDir = metadata.getFirstDirectoryOfType(XmpDirectory.class);
		// For a file without XMP, an empty packet is wrapped, so the getters below return null or
		// empty sets and need no null checks of their own.
		CcXMPMetaData xmp = new CcXMPMetaData(null == xmpDir ? null : xmpDir.getXMPMeta());
		title = blankToNull(xmp.getTitle());
		description = blankToNull(xmp.getDescription());
		rating = xmp.getRating();
		keyWords = xmp.getSubjects();
		persons = xmp.getPersons();
		photoId = blankToNull(xmp.getPhotoId());
		projectionType = blankToNull(xmp.getProjectionType());
		// The XMP date is used only when both EXIF lookups failed, so an EXIF date always takes
		// precedence.
		if (null == creationDate) {
			Calendar xmpDate = xmp.getCreationDate();
			creationDate = (null == xmpDate) ? null : xmpDate.getTime();
		}
	}

	/**
	 * Returns null for a missing directory, a missing tag or a blank value. The description flag
	 * picks the library's human-readable rendering instead of the raw string.
	 */
	private static String text(Directory dir, int tag, boolean description) {
		if (null == dir || !dir.containsTag(tag)) {
			return null;
		}
		return blankToNull(description ? dir.getDescription(tag) : dir.getString(tag));
	}

	private static String blankToNull(String text) {
		// Trims the text, so " abc " becomes "abc", while "   " and the empty string become null.
		return (null == text || text.trim().isEmpty()) ? null : text.trim();
	}

	private static Date parseExifDate(String text) {
		if (null != text) {
			// The static SimpleDateFormat is shared and is not thread-safe, so parsing is
			// serialized on it. It parses in the JVM's local time zone.
			synchronized (EXIF_DATE_FORMAT) {
				try {
					return EXIF_DATE_FORMAT.parse(text);
				} catch (ParseException e) {
					// Text that cannot be parsed gives null, which lets the caller try the next
					// date source. The exception is logged only at trace level 4.
					if (GenLog.isTracelevel(4)) GenLog.dumpException(e);
				}
			}
		}
		return null;
	}

	private static String join(Set<String> values) {
		// An empty set gives null rather than "", as the interface requires. The order follows the
		// set's iteration order.
		return values.isEmpty() ? null : String.join(", ", values);
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public String getFileName() {
		return file.getName();
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Integer getRating() {
		return rating;
	}

	/** The keywords (XMP dc:subject); the set may be changed by the caller. */
	public Set<String> getKeyWords() {
		return keyWords;
	}

	/** The persons (XMP Iptc4xmpExt:PersonInImage); the set may be changed by the caller. */
	public Set<String> getPersons() {
		return persons;
	}

	@Override
	public String getKeyWordsAsString() {
		return join(keyWords);
	}

	@Override
	public String getPersonsAsString() {
		return join(persons);
	}

	@Override
	public String getSoftware() {
		return software;
	}

	@Override
	public String getMake() {
		return make;
	}

	@Override
	public String getModel() {
		return model;
	}

	@Override
	public String getLensModel() {
		return lensModel;
	}

	@Override
	public String getExposureTime() {
		return exposureTime;
	}

	@Override
	public String getIsoSpeed() {
		return isoSpeed;
	}

	@Override
	public String getFocalLength() {
		return focalLength;
	}

	@Override
	public String getApertureValue() {
		return apertureValue;
	}

	@Override
	public Integer getWidth() {
		return width;
	}

	@Override
	public Integer getHeight() {
		return height;
	}

	@Override
	public Double getLatitude() {
		return latitude;
	}

	@Override
	public Double getLongitude() {
		return longitude;
	}

	@Override
	public String getPicApportPhotoId() {
		return photoId;
	}

	@Override
	public String getProjectionType() {
		return projectionType;
	}

	@Override
	public int getMetaFlags() {
		// Each missing field sets its own bit. For example, a photo with no date and no persons
		// but everything else present gives 1 | 0x10 = 17.
		return (null == creationDate ? 1 : 0) | (null == title ? 2 : 0) | (null == description ? 4 : 0)
			| (keyWords.isEmpty() ? 8 : 0) | (persons.isEmpty() ? 0x10 : 0);
	}

	/**
	 * MD5 of the compressed image data (from the start-of-scan marker on), so editing the
	 * metadata keeps the fingerprint. A file without that marker is hashed as a whole.
	 */
	@Override
	public String getFingerprint() {
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			int start = 0;
			// Starts after the two-byte start-of-image marker and walks the segment headers while
			// each one begins with 0xFF and four header bytes fit into the data. If it runs off
			// the end or hits a byte that is not 0xFF, start stays 0.
			for (int i = 2; i + 4 <= data.length && (data[i] & 0xFF) == 0xFF;) {
				if ((data[i + 1] & 0xFF) == 0xDA) {
					start = i;
					break;
				}
				// The two-byte big-endian length counts itself but not the marker. For example, a
				// segment at offset 2 with length 0x0010 moves i to 2 + 2 + 16 = 20.
				i += 2 + (((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF));
			}
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Hashes from the start-of-scan marker, with its header included, to the end of the
			// file. When no marker was found, start is 0 and the whole file is hashed.
			md.update(data, start, data.length - start);
			return Hex.encodeHexString(md.digest());
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) GenLog.dumpException(e); else GenLog.dumpExceptionError("CcImageMetaDataExtractor.getFingerprint", e);
			return null;
		}
	}

	/** The EXIF thumbnail, read with commons-imaging; null if the file has none. */
	@Override
	public byte[] getThumbnailData() {
		try {
			// The cast works only for JPEG metadata. Any other format throws, is caught below, and
			// the method returns null.
			JpegImageMetadata metadata = (JpegImageMetadata) Imaging.getMetadata(file);
			return (null == metadata) ? null : metadata.getEXIFThumbnailData();
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) GenLog.dumpException(e); else GenLog.dumpExceptionError("CcImageMetaDataExtractor.getThumbnailData", e);
			return null;
		}
	}
}
