package de.elbevia.imageutils;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;

/**
 * Rewrites the XMP segment (APP1) of a JPEG file.
 */
public class CcJpegFile {

	/** Changes the XMP data of one file. */
	public static interface CcXmpUpdater {
		void updateXmp(CcXMPMetaData xmpData) throws XMPException;
	}

	/**
	 * Reads the XMP of the file (an empty packet if it has none), lets the updater change it and
	 * writes the file back with the new XMP segment. The new file is written to "&lt;file&gt;.tmp"
	 * and then moved over the original, so a failure leaves the original untouched.
	 */
	public static void updateCcXmpMeta(File jpegFile, CcXmpUpdater updater) throws XMPException, IOException {
		File tmpFile = new File(jpegFile.getAbsolutePath() + ".tmp");
		try {
			String xml = Imaging.getXmpXml(jpegFile);
			CcXMPMetaData xmpData = new CcXMPMetaData(null == xml ? null : XMPMetaFactory.parseFromString(xml));
			updater.updateXmp(xmpData);
			String newXml = XMPMetaFactory.serializeToString(xmpData.getXmpMeta(), new SerializeOptions().setOmitPacketWrapper(true));
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile))) {
				new JpegXmpRewriter().updateXmpXml(jpegFile, os, newXml);
			}
			Files.move(tmpFile.toPath(), jpegFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (ImageReadException | ImageWriteException e) {
			throw new IOException("CcJpegFile.updateCcXmpMeta: " + jpegFile.getAbsolutePath(), e);
		} finally {
			Files.deleteIfExists(tmpFile.toPath());
		}
	}
}
