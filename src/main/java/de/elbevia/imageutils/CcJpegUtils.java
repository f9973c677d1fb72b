/*
 * Reads JPEG images from files or byte arrays, turns them upright from the EXIF orientation flag
 * on the unscaled, scaled and thumbnail paths, scales or crops them with imgscalr or Java2D, and
 * re-encodes them as JPEG at a chosen quality; it also rewrites EXIF and XMP metadata in place.
 * Most public overloads only fill in the default quality and scaling method, and the work funnels
 * through readImage, rotateIfRequired, one of the scaling helpers and writeImage. One instance is
 * built with a permit count and published as a static singleton. writeUnscaledImage,
 * writeSquareImage, the file-based writeScaledImage and the file-reading thumbnail branch each
 * hold one permit of its fair semaphore while decoding and encoding. The static metadata setters
 * write XMP through CcJpegFile and then EXIF through getTiffOutputSet and writeTiffOutputSet,
 * which swaps in a temporary copy.
 */
package de.elbevia.imageutils;

import com.adobe.xmp.XMPException;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.exif.ExifIFD0Directory;

import de.elbevia.picapport.TagList;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.essc.util.GenLog;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.imgscalr.Scalr;

/**
 * Holds the semaphore and the lazily probed optional decoder. Only one instance may exist, because
 * the constructor refuses a second one, and static callers reach it through getInstance.
 */
public class CcJpegUtils {

	/**
	 * JPEG quality in ImageWriteParam's range 0.0 to 1.0, used by every overload that takes no
	 * quality argument.
	 */
	public static final float IMAGEIO_DEFAULT_QUALITY = .7f;

	/**
	 * Parsed by getMethodFromString, so it selects Scalr.Method.AUTOMATIC. Overloads without a
	 * method argument pass it.
	 */
	public static final String SCALR_DEFAULT = "AUTOMATIC";

	/**
	 * Singleton für Zugriff über statische Methoden
	 */
	private static CcJpegUtils instance;

	/**
	 * Liefert das Singletone
	 *
	 * @return CcJpegUtils
	 */
	public static CcJpegUtils getInstance() {
		// Null until the constructor has registered an instance.
		return CcJpegUtils.instance;

	}

	/**
	 * Only the constructor calls this, after its duplicate check.
	 */
	private static void setGlobalInstance(CcJpegUtils ccJpegUtils) {
		instance = ccJpegUtils;
	}

	/**
	 * Fair semaphore sized by the constructor's permits. It bounds how many decode-and-encode jobs
	 * run at once and serves waiting threads in arrival order.
	 */
	private Semaphore sem;

	/**
	 * Three states: null means readImage has not yet tried to load the optional decoder, true
	 * means ccJpegObject and ccJpegMethod are set, and false means ImageIO is used from then on.
	 */
	private Boolean hasCcJpeg = null;

	/**
	 * Reflective handle to getUnscaledImage(File) on the optional decoder, set only on the path
	 * that makes hasCcJpeg true.
	 */
	private Method ccJpegMethod;

	/**
	 * Instance the reflective method is invoked on, built once with a false constructor argument.
	 */
	private Object ccJpegObject;

	public CcJpegUtils(int permits) {
		// A second construction throws before touching the semaphore, so the first instance and
		// its permits stay in force.
		if (CcJpegUtils.getInstance() != null) {
			throw new RuntimeException("Only one instance of CcJpegUtils allowed.");
		}
		this.sem = new Semaphore(permits, true);
		CcJpegUtils.setGlobalInstance(this);
		GenLog.dumpInfoMessage("CcJpegUtils.CcJpegUtils: Init with " + permits + " permits.");
	}

	public int getAvailablePermits() {
		// A momentary count that may change as soon as it is returned, so it suits logging rather
		// than decisions.
		return this.sem.availablePermits();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// //
	// //
	// // Image
	// //
	// //
	// //

	/**
	 * Schreibt das Originalbild in den out-stream
	 * 
	 * @param out
	 * @param imageFile
	 * @throws IOException
	 */
	public void writeUnscaledImage (OutputStream out,
		File imageFile) throws IOException, Exception
	{
		writeUnscaledImage (out, imageFile, IMAGEIO_DEFAULT_QUALITY);
	}

	/**
	 * Schreibt das Originalbild in den out-stream
	 * 
	 * @param out
	 * @param imageFile
	 * @throws IOException
	 */
	public void writeUnscaledImage (OutputStream out,
		File imageFile,
		float quality) throws IOException, Exception
	{
		// The permit is taken before the try, so the finally releases only a permit that was
		// actually acquired. An interrupt while waiting throws InterruptedException without a
		// release.
		this.sem.acquire();
		try {
			// Decodes the whole file, applies its EXIF orientation and re-encodes it, so the
			// output is a new JPEG at the given quality, not a byte copy of the file.
			writeImage (
				rotateIfRequired (
					readImage (imageFile),
					getJpgOrientation (imageFile)),
				out,
				quality);
		} catch (java.lang.OutOfMemoryError e) {
			// An OutOfMemoryError is logged in full at trace level 4, else as an error line, and
			// is then turned into an IOException so callers see a checked failure. Other
			// exceptions pass through unchanged.
			if (GenLog.isTracelevel (4))
				GenLog.dumpException (e);
			else
				GenLog.dumpExceptionError (
					"CcJpegUtils.writeUnscaledImage.OutOfMemoryError",
					e);
			throw new IOException ("CcJpegUtils.writeUnscaledImage.OutOfMemoryError");
		} finally {
			this.sem.release();
		}
	}

	public void writeSquareImage (OutputStream out,
		byte[] imageData,
		int squareSize) throws IOException, Exception {

		writeSquareImage (out, imageData, squareSize, IMAGEIO_DEFAULT_QUALITY);
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// //
	// //
	// Create Square Thumb //
	// //
	// //
	public void writeSquareImage (OutputStream out,
		byte[] imageData,
		int squareSize,
		float quality) throws IOException, Exception {

		this.sem.acquire();
		try {
			// The bytes are decoded with ImageIO directly, and no EXIF orientation is applied. If
			// no reader accepts them, ImageIO returns null and createSquareThumb throws
			// NullPointerException, which leaves the method after the permit is released.
			writeImage (
				createSquareThumb (
					ImageIO.read (new ByteArrayInputStream (imageData)),
					squareSize),
				out,
				quality);
		} catch (java.lang.OutOfMemoryError e) {
			if (GenLog.isTracelevel (4))
				GenLog.dumpException (e);
			else
				GenLog.dumpExceptionError (
					"CcJpegUtils.writeSquareImage1.OutOfMemoryError",
					e);
			throw new IOException ("CcJpegUtils.writeSquareImage1.OutOfMemoryError");
		} finally {
			this.sem.release();
		}
	}

	public void writeSquareImage (OutputStream out,
		File imageFile,
		int squareSize) throws IOException, Exception {
		writeSquareImage (out, imageFile, squareSize, IMAGEIO_DEFAULT_QUALITY);
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// //
	// //
	// Create Square Thumb //
	// //
	// //
	public void writeSquareImage (OutputStream out,
		File imageFile,
		int squareSize,
		float quality) throws IOException, Exception {

		this.sem.acquire();
		try {
			// No EXIF orientation is applied before the crop, so a photo tagged as turned gives a
			// square that is still turned.
			writeImage (
				createSquareThumb (
					readImage (imageFile),
					squareSize),
				out,
				quality);
		} catch (java.lang.OutOfMemoryError e) {
			if (GenLog.isTracelevel (4))
				GenLog.dumpException (e);
			else
				GenLog.dumpExceptionError (
					"CcJpegUtils.writeSquareImage2.OutOfMemoryError",
					e);
			throw new IOException ("CcJpegUtils.writeSquareImage2.OutOfMemoryError");
		} finally {
			this.sem.release();
		}
	}

	/**
	 * Crops the largest centred square from image and scales it onto a squareSize by squareSize
	 * canvas with bilinear interpolation. Example: 400x300 gives x1=50, y1=0, x2=350, y2=300, the
	 * middle 300x300, and 300x400 gives y1=50 to y2=350. An odd difference leaves the extra pixel
	 * on the far side: 401x300 gives x1=50, x2=350.
	 */
	private BufferedImage createSquareThumb (BufferedImage image, int squareSize) {
		int x1, y1;
		int x2, y2;

		// TYPE_INT_RGB has no alpha and starts all black, so transparent source pixels come out
		// black.
		BufferedImage thumb = new BufferedImage (squareSize, squareSize, BufferedImage.TYPE_INT_RGB);

		int imageHeight = image.getHeight();// original
		int imageWidth = image.getWidth();// original

		if (imageHeight == imageWidth) {
			x1 = y1 = 0;
			x2 = imageHeight;
			y2 = imageHeight;
		} else if (imageHeight > imageWidth) {
			x1 = 0;
			y1 = (imageHeight - imageWidth) / 2;
			x2 = imageWidth;
			y2 = y1 + imageWidth;
		} else {
			x1 = (imageWidth - imageHeight) / 2;
			y1 = 0;
			x2 = x1 + imageHeight;
			y2 = imageHeight;
		}

		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint (
			RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// centered square section of the source scaled onto the whole thumb
		g.drawImage (
			image,
			0,
			0,
			squareSize,
			squareSize,
			x1,
			y1,
			x2,
			y2,
			null);
		g.dispose();

		return thumb;
	}

	public void writeScaledImage (OutputStream out,
		File imageFile,
		int width,
		int height) throws IOException, Exception {
		// All File overloads end in the private seven-argument version. Where they take no
		// argument for it, they fill in quality 0.7, method AUTOMATIC and aspect true.
		writeScaledImage (
			out,
			imageFile,
			width,
			height,
			IMAGEIO_DEFAULT_QUALITY,
			SCALR_DEFAULT,
			true);
	}

	public void writeScaledImage (OutputStream out,
		File imageFile,
		int width,
		int height,
		float quality) throws IOException, Exception {
		writeScaledImage (
			out,
			imageFile,
			width,
			height,
			quality,
			SCALR_DEFAULT,
			true);
	}

	public void writeScaledImage (OutputStream out,
		File imageFile,
		int width,
		int height,
		float quality,
		boolean aspect) throws IOException, Exception {
		writeScaledImage (
			out,
			imageFile,
			width,
			height,
			quality,
			SCALR_DEFAULT,
			aspect);
	}

	public void writeScaledImage (OutputStream out,
		File imageFile,
		int width,
		int height,
		String method) throws IOException, Exception {
		writeScaledImage (
			out,
			imageFile,
			width,
			height,
			IMAGEIO_DEFAULT_QUALITY,
			method,
			true);
	}

	public void writeScaledImage (OutputStream out,
		File imageFile,
		int width,
		int height,
		float quality,
		String method) throws IOException, Exception {
		writeScaledImage (
			out,
			imageFile,
			width,
			height,
			quality,
			method,
			true);
	}

	/**
	 * Reads, rotates by EXIF and scales the file inside one permit. With aspect true,
	 * getScaledImage may turn the box to match the image's orientation. With aspect false,
	 * getScaledImageForRect uses the box as given, and a side below 1 leaves that side free.
	 */
	private void writeScaledImage (OutputStream out,
		File imageFile,
		int width,
		int height,
		float quality,
		String method,
		boolean aspect) throws IOException, Exception {
		// The timings stay 0 unless trace level 4 is on. ms is the wait for the permit, tr the
		// read and rotate, and tb the scale and encode; each is derived from ts by subtracting the
		// earlier parts.
		long ts = 0, ms = 0, tr = 0, tb = 0;
		if (GenLog.isTracelevel (4))
			ts = System.currentTimeMillis();

		// Acquired outside the try for the same reason as in writeUnscaledImage: only a granted
		// permit is released.
		this.sem.acquire();
		if (GenLog.isTracelevel (4))
			ms = System.currentTimeMillis() - ts;

		try {
			BufferedImage img = rotateIfRequired (
				readImage (imageFile),
				getJpgOrientation (imageFile));
			if (GenLog.isTracelevel (4))
				tr = System.currentTimeMillis() - ts - ms;
			if (aspect)
				writeImage (
					getScaledImage (img, width, height, method),
					out,
					quality);
			else
				writeImage (
					getScaledImageForRect (img, width, height, method),
					out,
					quality);
			if (GenLog.isTracelevel (4)) {
				tb = System.currentTimeMillis() - tr - ts - ms;
				GenLog.dumpDebugMessage ("CcJpegUtils.writeScaledImage:" + imageFile.getAbsolutePath()
					+ " sem="
					+ ms
					+ "ms"
					+ " read="
					+ tr
					+ "ms"
					+ " write="
					+ tb
					+ "ms");
			}
		} catch (java.lang.OutOfMemoryError e) {
			if (GenLog.isTracelevel (4))
				GenLog.dumpException (e);
			else
				GenLog.dumpExceptionError (
					"CcJpegUtils.writeScaledImage.OutOfMemoryError",
					e);
			throw new IOException ("CcJpegUtils.writeScaledImage.OutOfMemoryError");
		} finally {
			this.sem.release();
		}
	}

	/**
	 * The BufferedImage overloads work on an already decoded image, so they take no permit and
	 * apply no EXIF orientation. The box may still be swapped to the image's orientation.
	 */
	public void writeScaledImage (OutputStream out,
		BufferedImage img,
		int width,
		int height) throws IOException, Exception {
		writeScaledImage (
			out,
			img,
			width,
			height,
			IMAGEIO_DEFAULT_QUALITY,
			SCALR_DEFAULT);
	}

	public void writeScaledImage (OutputStream out,
		BufferedImage img,
		int width,
		int height,
		float quality) throws IOException, Exception {
		writeScaledImage (
			out,
			img,
			width,
			height,
			quality,
			SCALR_DEFAULT);
	}

	public void writeScaledImage (OutputStream out,
		BufferedImage img,
		int width,
		int height,
		String method) throws IOException, Exception {
		writeScaledImage (
			out,
			img,
			width,
			height,
			IMAGEIO_DEFAULT_QUALITY,
			method);
	}

	public void writeScaledImage (OutputStream out,
		BufferedImage img,
		int width,
		int height,
		float quality,
		String method) throws IOException, Exception {
		writeImage (
			getScaledImage (img, width, height, method),
			out,
			quality);
	}

	/**
	 * Decodes without taking a permit and without applying EXIF orientation.
	 */
	public BufferedImage readOriginalImage (File imageFile) throws IOException {
		return readImage (imageFile);
	}

	/**
	 * Fits the decoded image into maxX by maxY without rotation and without a permit. A value
	 * below 1 leaves that side unconstrained, as in getScaledImageForRect.
	 */
	public BufferedImage readAndScaleImage (File imageFile, int maxX, int maxY) throws IOException {
		return getScaledImageForRect (
			readImage (imageFile),
			maxX,
			maxY,
			SCALR_DEFAULT);
	}

	public byte[] createThumbImage (File imageFile, int size) {
		return createThumbImage (
			imageFile,
			size,
			IMAGEIO_DEFAULT_QUALITY,
			SCALR_DEFAULT);
	}

	public byte[] createThumbImage (File imageFile, int size, float quality) {
		return createThumbImage (
			imageFile,
			size,
			quality,
			SCALR_DEFAULT);
	}

	public byte[] createThumbImage (File imageFile, int size, String method) {
		return createThumbImage (
			imageFile,
			size,
			IMAGEIO_DEFAULT_QUALITY,
			method);
	}

	/**
	 * Reads the file (readFile true, no preset image), scales it to height size and returns the
	 * JPEG bytes. It returns null when reading, scaling or encoding failed, because the stream
	 * writer swallows exceptions and reports false.
	 */
	public byte[] createThumbImage (File imageFile, int size, float quality, String method) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		if (writeThumbImageToStream (
			os,
			imageFile,
			size,
			true,
			null,
			quality,
			method,
			false)) {
			return os.toByteArray();
		}
		return null;
	}

	public byte[] getThumbImage (IccImageMetaData metaData, int size, int thumbMode) throws Exception
	{
		return getThumbImage (
			metaData,
			size,
			thumbMode,
			IMAGEIO_DEFAULT_QUALITY,
			SCALR_DEFAULT,
			false,
			false);
	}

	public byte[] getThumbImage (IccImageMetaData metaData, int size, int thumbMode, float quality) throws Exception
	{
		return getThumbImage (
			metaData,
			size,
			thumbMode,
			quality,
			SCALR_DEFAULT,
			false,
			false);
	}

	public byte[] getThumbImage (IccImageMetaData metaData, int size, int thumbMode, String method) throws Exception
	{
		return getThumbImage (
			metaData,
			size,
			thumbMode,
			IMAGEIO_DEFAULT_QUALITY,
			method,
			false,
			false);
	}

	/**
	 * Prefers the thumbnail embedded in the metadata and falls back to the full file as thumbMode
	 * and readFile allow. It returns null when nothing was written.
	 */
	public byte[] getThumbImage (IccImageMetaData metaData,
		int size,
		int thumbMode,
		float quality,
		String method,
		boolean square,
		boolean readFile) throws Exception
	{
		// Taken on every call but used only in the trace-level-4 message.
		long ts = System.currentTimeMillis();
		var os = new ByteArrayOutputStream();
		try {
			if (!writeThumbImageToStream (
				os,
				metaData,
				size,
				thumbMode,
				quality,
				method,
				square,
				readFile)) {
				// False means there was no usable embedded thumbnail and no file read, or that an
				// error was logged. Null tells the caller that no image was produced.
				return null;
			} else if (GenLog.isTracelevel (4))
				GenLog.dumpDebugMessage ("CcJpegUtils.getThumbImage created: " + metaData.getFileName() + " in "
					+ (System.currentTimeMillis() - ts)
					+ " millis");
			return os.toByteArray();
		} finally {
			// Closing a ByteArrayOutputStream does not affect its buffer, and toByteArray has
			// already copied the bytes.
			os.close();
		}
	}

	private boolean writeThumbImageToStream (OutputStream outputStream,
		IccImageMetaData metaData,
		int size,
		int thumbMode) throws Exception
	{
		return writeThumbImageToStream (
			outputStream,
			metaData,
			size,
			thumbMode,
			IMAGEIO_DEFAULT_QUALITY,
			SCALR_DEFAULT,
			false,
			false);
	}

	private boolean writeThumbImageToStream (OutputStream outputStream,
		IccImageMetaData metaData,
		int size,
		int thumbMode,
		float quality) throws Exception
	{
		return writeThumbImageToStream (
			outputStream,
			metaData,
			size,
			thumbMode,
			quality,
			SCALR_DEFAULT,
			false,
			false);
	}

	private boolean writeThumbImageToStream (OutputStream outputStream,
		IccImageMetaData metaData,
		int size,
		int thumbMode,
		String method) throws Exception
	{
		return writeThumbImageToStream (
			outputStream,
			metaData,
			size,
			thumbMode,
			IMAGEIO_DEFAULT_QUALITY,
			method,
			false,
			false);
	}

	/**
	 * Tries the embedded thumbnail first. It is decoded, rotated by the file's EXIF orientation
	 * and kept unless thumbMode rejects it; any failure along the way is logged at trace level 3
	 * or 4 and leaves tmpImage null. The result, null or not, goes to the File-based writer, which
	 * scales it or, when it is null and readFile is true, decodes the full file.
	 */
	private boolean writeThumbImageToStream (OutputStream outputStream,
		IccImageMetaData imageMetaData,
		int size,
		int thumbMode,
		float quality,
		String method,
		boolean square,
		boolean readFile) throws Exception
	{
		// Stays null unless an embedded thumbnail survives the checks below.
		BufferedImage tmpImage = null;

		// A null metadata object is thrown as a caller error, not turned into a false return.
		if (imageMetaData == null) {
			throw new NullPointerException ("metaData");
		}

		if (imageMetaData != null) {
			try {
				// getThumbnailData runs inside the outer try, so an exception from it is logged
				// and the file path is still tried.
				byte[] thumbData = imageMetaData.getThumbnailData();
				if (thumbData != null) {
					try {
						try {
							// An undecodable thumbnail makes ImageIO.read return null.
							// rotateIfRequired passes null through, and the getHeight call below
							// throws, which is caught further down and leaves tmpImage null.
							// thumbMode 0 keeps any embedded thumbnail, 2 always discards it, and
							// any other value discards it only when its height is below size.
							tmpImage = ImageIO.read (new ByteArrayInputStream (thumbData));
							tmpImage = rotateIfRequired (
								tmpImage,
								CcJpegUtils.getJpgOrientation (imageMetaData.getFile()));
							// embedded thumb too small (or thumbMode 2): read the full image instead
							if ((tmpImage.getHeight() < size && thumbMode != 0)
								|| thumbMode == 2) {
								if (GenLog.isTracelevel (4)) {
									GenLog.dumpDebugMessage ("CcJpegUtils.writeThumbImageToStream: Create HQ Thumb from: "
										+ imageMetaData.getFile().getAbsolutePath()
										+ tmpImage.getHeight()
										+ ","
										+ size);
								}
								tmpImage = null;
							}
						} catch (java.lang.OutOfMemoryError e) {
							if (GenLog.isTracelevel (4))
								GenLog.dumpException (e);
							else
								GenLog.dumpExceptionError (
									"CcJpegUtils.writeThumbImageToStream.OutOfMemoryError",
									e);
							// The IOException is caught by the catch just below, so an
							// out-of-memory error here does not end the method; the file-based
							// call after both catches still runs.
							throw new IOException ("CcJpegUtils.writeThumbImageToStream.OutOfMemoryError");
						}
					} catch (Exception e) {
						if (GenLog.isTracelevel (3)) {
							GenLog.dumpExceptionError (
								"CcJpegUtils.writeThumbImageToStreamImage1 "
									+ imageMetaData.getFileName(),
								e);
						}
						if (GenLog.isTracelevel (4))
							GenLog.dumpException (e);
					}
				}
			} catch (Exception e) {
				if (GenLog.isTracelevel (3)) {
					GenLog.dumpExceptionError (
						"CcJpegUtils.writeThumbImageToStreamImage2 "
							+ imageMetaData.getFileName(),
						e);
				}
				if (GenLog.isTracelevel (4))
					GenLog.dumpException (e);
			}
		}

		// With no usable embedded thumbnail and readFile false, this call returns false and writes
		// nothing.
		return this.writeThumbImageToStream (
			outputStream,
			imageMetaData.getFile(),
			size,
			readFile,
			tmpImage,
			quality,
			method,
			square);
	}

	public boolean writeThumbImageToStream (OutputStream outputStream,
		File imageFile,
		int size,
		boolean readFile,
		BufferedImage image)
	{
		// The public overloads fill in quality, method and square=false and end in the private
		// eight-argument version.
		return writeThumbImageToStream (
			outputStream,
			imageFile,
			size,
			readFile,
			image,
			IMAGEIO_DEFAULT_QUALITY,
			SCALR_DEFAULT,
			false);
	}

	public boolean writeThumbImageToStream (OutputStream outputStream,
		File imageFile,
		int size,
		boolean readFile,
		BufferedImage image,
		float quality)
	{
		return writeThumbImageToStream (
			outputStream,
			imageFile,
			size,
			readFile,
			image,
			quality,
			SCALR_DEFAULT,
			false);
	}

	public boolean writeThumbImageToStream (OutputStream outputStream,
		File imageFile,
		int size,
		boolean readFile,
		BufferedImage image,
		String method)
	{
		return writeThumbImageToStream (
			outputStream,
			imageFile,
			size,
			readFile,
			image,
			IMAGEIO_DEFAULT_QUALITY,
			method,
			false);
	}

	/**
	 * Returns true only after a JPEG was written. There are three cases: readFile with no image
	 * decodes, rotates and scales the file under a permit; no image without readFile returns false
	 * at once; and a given image is scaled without a permit. All exceptions, including the
	 * IOException made from an out-of-memory error, are logged and give false.
	 */
	private boolean writeThumbImageToStream (OutputStream outputStream,
		File imageFile,
		int size,
		boolean readFile,
		BufferedImage inputImage,
		float quality,
		String method,
		boolean square)
	{
		try {

			if (readFile && inputImage == null) {
				this.sem.acquire();
				try {
					// FIT_TO_HEIGHT makes the height exactly size and derives the width from the
					// aspect ratio. Example: 4000x3000 at size 200 becomes about 267x200.
					BufferedImage outputImage = Scalr.resize (
						rotateIfRequired (
							readImage (imageFile),
							CcJpegUtils.getJpgOrientation (imageFile)),
						getMethodFromString (method),
						Scalr.Mode.FIT_TO_HEIGHT,
						size);
					if (GenLog.isTracelevel (4)) {
						GenLog.dumpDebugMessage ("CcJpegUtils.writeThumbImageToStreamImage1: cx="
							+ outputImage.getWidth()
							+ " cy="
							+ outputImage.getHeight());
					}
					// Squaring crops the centre of the already scaled image, for example 267x200
					// to its middle 200x200. A portrait 3000x4000 scales to 150x200, so a 150x150
					// square is cut and scaled up to 200x200.
					if (square)
						outputImage = createSquareThumb (outputImage, size);
					writeImage (outputImage, outputStream, quality);
					return true;
				} catch (java.lang.OutOfMemoryError e) {
					if (GenLog.isTracelevel (4))
						GenLog.dumpException (e);
					else
						GenLog.dumpExceptionError (
							"CcJpegUtils.writeThumbImageToStream1.OutOfMemoryError",
							e);
					throw new IOException ("CcJpegUtils.writeThumbImageToStream1.OutOfMemoryError");
				} finally {
					this.sem.release();
				}
			} else if (inputImage == null) {
				return false;
			} else {
				// No rotation is applied here; on the metadata path the embedded thumbnail has
				// already been rotated.
				BufferedImage outputImage = Scalr.resize (
					inputImage,
					getMethodFromString (method),
					Scalr.Mode.FIT_TO_HEIGHT,
					size);
				if (GenLog.isTracelevel (4)) {
					GenLog.dumpDebugMessage ("CcJpegUtils.writeThumbImageToStreamImage2: cx="
						+ outputImage.getWidth()
						+ " cy="
						+ outputImage.getHeight());
				}
				if (square)
					outputImage = createSquareThumb (outputImage, size);
				writeImage (outputImage, outputStream, quality);
				return true;
			}
		} catch (Exception e) {
			if (GenLog.isTracelevel (3)) {
				GenLog.dumpExceptionError (
					"CcJpegUtils.writeThumbImageToStreamImage3 " + imageFile.getAbsolutePath(),
					e);
			}
			if (GenLog.isTracelevel (4))
				GenLog.dumpException (e);
		}
		// Reached only after a caught exception.
		return false;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// //
	// //
	// Scaling //
	// //
	// //
	private static BufferedImage getScaledImage (BufferedImage img, int width, int height) {
		return getScaledImage (img, width, height, CcJpegUtils.SCALR_DEFAULT);
	}

	/**
	 * Turns the target box to the image's orientation, then lets Scalr fit the image with its
	 * aspect ratio kept. Example: a 3000x4000 portrait with box 800x600 is scaled with box
	 * 600x800. A 1000x1000 square does not count as landscape, so box 800x600 also becomes
	 * 600x800.
	 */
	private static BufferedImage getScaledImage (BufferedImage img, int width, int height, String method) {
		// if necessary scale to the other side
		if (isLandscape (img.getWidth(), img.getHeight()) != isLandscape (width, height)) {
			int temp = width;
			width = height;
			height = temp;
		}

		BufferedImage result = Scalr.resize (
			img,
			getMethodFromString (method),
			width,
			height);
		if (GenLog.isTracelevel (4)) {
			GenLog.dumpDebugMessage ("CcJpegUtils.getScaledImage: cx=" + result.getWidth() + " cy="
				+ result.getHeight());
		}

		return result;
	}

	/**
	 * The box is applied as given, without a swap. A side below 1 means that side is free: width 0
	 * picks FIT_TO_HEIGHT and height 0 picks FIT_TO_WIDTH. When both are below 1, the later check
	 * wins with FIT_TO_WIDTH.
	 */
	private static BufferedImage getScaledImageForRect (BufferedImage img, int width, int height, String method) {
		Scalr.Mode mode = Scalr.Mode.AUTOMATIC;
		if (width < 1) {
			mode = Scalr.Mode.FIT_TO_HEIGHT;
		}
		if (height < 1) {
			mode = Scalr.Mode.FIT_TO_WIDTH;
		}

		BufferedImage result = Scalr.resize (
			img,
			getMethodFromString (method),
			mode,
			width,
			height);
		if (GenLog.isTracelevel (4)) {
			GenLog.dumpDebugMessage ("CcJpegUtils.getScaledImageForRect: cx=" + result.getWidth() + " cy="
				+ result.getHeight());
		}

		return result;
	}

	/**
	 * Stretches img to exactly width by height with bilinear interpolation, ignoring the aspect
	 * ratio, on an RGB canvas without alpha.
	 */
	private static BufferedImage createScaledImage (BufferedImage img, int width, int height) {
		BufferedImage tmpImage = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tmpImage.createGraphics();
		g.setRenderingHint (
			RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage (img, 0, 0, width, height, null);
		g.dispose();
		return tmpImage;
	}

	/**
	 * A square counts as not landscape, which decides the swap in getScaledImage.
	 */
	private static boolean isLandscape (int width, int height) {
		return width > height;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// //
	// //
	// Writer //
	// //
	// //
	public final void writeImage (BufferedImage img, OutputStream out, float quality) throws Exception {

		// Encodes img with the first writer that ImageIO returns for the format name "jpeg".
		ImageWriter writer = ImageIO.getImageWritersByFormatName ("jpeg").next();
		if (writer != null) {
			ImageWriteParam params = writer.getDefaultWriteParam();
			// Explicit mode must be set before setCompressionQuality accepts a value. quality runs
			// from 0.0 to 1.0, with 1.0 keeping the most detail.
			params.setCompressionMode (ImageWriteParam.MODE_EXPLICIT);
			params.setCompressionQuality (quality);
			if (GenLog.isTracelevel (4)) {
				GenLog.dumpDebugMessage ("CcJpegUtils.writeImage: Setting jpg compression quality to: " + quality);
			}
			// MemoryCacheImageOutputStream buffers in memory and, on close, flushes but leaves out
			// open, so the caller keeps ownership of out.
			ImageOutputStream ios = new MemoryCacheImageOutputStream (out);
			try {
				writer.setOutput (ios);
				writer.write (
					null,
					new IIOImage (img, null, null),
					params);
				ios.flush();
			} finally {
				// The writer is disposed and the stream closed even when encoding throws.
				writer.dispose();
				ios.close();
			}
		}
	}

	public final void writeImage (BufferedImage img, OutputStream out) throws Exception {
		this.writeImage (img, out, IMAGEIO_DEFAULT_QUALITY);
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// //
	// //
	// Helpers //
	// //
	// //

	public static Scalr.Method getMethodFromString (String method) {
		// Matching ignores case, and "ULTRA" maps to ULTRA_QUALITY. Null or any other text falls
		// back to AUTOMATIC, since equalsIgnoreCase returns false for null.
		if ("AUTOMATIC".equalsIgnoreCase (method))
			return Scalr.Method.AUTOMATIC;
		if ("BALANCED".equalsIgnoreCase (method))
			return Scalr.Method.BALANCED;
		if ("QUALITY".equalsIgnoreCase (method))
			return Scalr.Method.QUALITY;
		if ("SPEED".equalsIgnoreCase (method))
			return Scalr.Method.SPEED;
		if ("ULTRA".equalsIgnoreCase (method))
			return Scalr.Method.ULTRA_QUALITY;

		return Scalr.Method.AUTOMATIC;
	}

	/**
	 * returns the orientation flag of a jpg file
	 * 
	 * @param jpgFile
	 * @return
	 */
	public static final int getJpgOrientation (File jpgFile) {
		// Starts from the normal orientation, value 1 in the EXIF standard. That value is kept
		// when the file cannot be read, has no IFD0 directory (the chained call then throws
		// NullPointerException) or lacks the tag, because every exception is swallowed.
		int orientation = TiffTagConstants.ORIENTATION_VALUE_HORIZONTAL_NORMAL;
		try {
			orientation = ImageMetadataReader.readMetadata (jpgFile)
				.getFirstDirectoryOfType (ExifIFD0Directory.class)
				.getInt (ExifIFD0Directory.TAG_ORIENTATION);
		} catch (Exception e) {}
		return orientation;
	}

	/**
	 * rotate the image based on the orientation flag
	 * 
	 * @param origImg
	 * @param orientation
	 * @return
	 */
	public static final BufferedImage rotateIfRequired (BufferedImage origImg, int orientation) {
		// Only orientation values 2 to 8 of the EXIF range change the image; 1 and any value
		// outside that range return origImg untouched. The four cases that turn by 90 degrees swap
		// width and height.
		if (orientation >= TiffTagConstants.ORIENTATION_VALUE_MIRROR_HORIZONTAL
			&& orientation <= TiffTagConstants.ORIENTATION_VALUE_ROTATE_270_CW) {
			try {
				int width = origImg.getWidth();
				int height = origImg.getHeight();
				int newWidth = width;
				int newHeight = height;
				AffineTransform transform = new AffineTransform();

				switch (orientation) {
					case TiffTagConstants.ORIENTATION_VALUE_MIRROR_HORIZONTAL: // Flip X
						newWidth = width;
						newHeight = height;
						// Scale and then translate means a point is first moved to (x-width, y)
						// and then mirrored to (width-x, y), which keeps it inside the original
						// bounds.
						transform.scale (-1.0, 1.0);
						transform.translate (-width, 0);
						break;
					case TiffTagConstants.ORIENTATION_VALUE_ROTATE_180: // PI rotation
						newWidth = width;
						newHeight = height;
						// Translate and then rotate maps (x, y) to (width-x, height-y).
						transform.translate (width, height);
						transform.rotate (Math.PI);
						break;
					case TiffTagConstants.ORIENTATION_VALUE_MIRROR_VERTICAL: // Flip Y
						newWidth = width;
						newHeight = height;
						transform.scale (1.0, -1.0);
						transform.translate (0, -height);
						break;
					case TiffTagConstants.ORIENTATION_VALUE_MIRROR_HORIZONTAL_AND_ROTATE_270_CW: // - PI/2 and Flip X
						newWidth = height;
						newHeight = width;
						transform.rotate (-Math.PI / 2);
						transform.scale (-1.0, 1.0);
						break;
					// Example with 400x300: rotating by pi/2 maps (x, y) to (-y, x), and the
					// translate by height moves it to (300-y, x). Corner (0,0) lands at (300,0)
					// and (400,300) at (0,400), which fills a 300x400 destination.
					case TiffTagConstants.ORIENTATION_VALUE_ROTATE_90_CW: // -PI/2 and -width
						newWidth = height;
						newHeight = width;
						transform.translate (height, 0);
						transform.rotate (Math.PI / 2);
						break;
					case TiffTagConstants.ORIENTATION_VALUE_MIRROR_HORIZONTAL_AND_ROTATE_90_CW: // PI/2 and Flip
						newWidth = height;
						newHeight = width;
						transform.scale (-1.0, 1.0);
						transform.translate (-height, 0);
						transform.translate (0, width);
						transform.rotate (3 * Math.PI / 2);
						break;
					case TiffTagConstants.ORIENTATION_VALUE_ROTATE_270_CW: // PI / 2
						newWidth = height;
						newHeight = width;
						transform.translate (0, width);
						transform.rotate (3 * Math.PI / 2);
						break;
					default:
						return origImg;
				}

				// The destination takes the source's image type. A source of TYPE_CUSTOM makes the
				// BufferedImage constructor throw, and the catch below then returns origImg
				// unrotated.
				AffineTransformOp op = new AffineTransformOp (transform, AffineTransformOp.TYPE_BILINEAR);
				BufferedImage destinationImage = new BufferedImage (newWidth, newHeight, origImg.getType());

				return op.filter (origImg, destinationImage);
			} catch (Exception e) {
				if (GenLog.isTracelevel (4)) {
					GenLog.dumpException (e);
				}
				return origImg;
			}
		} else
			return origImg;
	}

	/**
	 * On the first call it tries to load the optional decoder by reflection and records the
	 * outcome in hasCcJpeg; later calls skip the probe. Any reflective setup failure selects
	 * ImageIO for good.
	 */
	private BufferedImage readImage (File imageFile) throws IOException {

		// CcJpeg is optional and loaded via reflection; ImageIO is the fallback
		if (this.hasCcJpeg == null) {
			try {
				Class<?> ccJpegClass = Class.forName ("de.elbevia.jpeg.CcJpeg");
				Constructor<?> ccJpegConstructor = ccJpegClass.getConstructor (Boolean.TYPE);

				this.ccJpegObject = ccJpegConstructor.newInstance (Boolean.valueOf (false));
				this.ccJpegMethod = this.ccJpegObject.getClass().getMethod ("getUnscaledImage",
					File.class);
				this.hasCcJpeg = true;
				GenLog.dumpInfoMessage ("CcJpegUtils.readImage: Using CcJpeg");
			} catch (ClassNotFoundException e) {
				this.hasCcJpeg = false;
				GenLog.dumpInfoMessage ("CcJpegUtils.readImage1: Using ImageIO");
			} catch (NoSuchMethodException e) {
				this.hasCcJpeg = false;
				GenLog.dumpInfoMessage ("CcJpegUtils.readImage2: Using ImageIO");
			} catch (SecurityException e) {
				this.hasCcJpeg = false;
				GenLog.dumpInfoMessage ("CcJpegUtils.readImage3: Using ImageIO");
			} catch (InstantiationException e) {
				this.hasCcJpeg = false;
				GenLog.dumpInfoMessage ("CcJpegUtils.readImage4: Using ImageIO");
			} catch (IllegalAccessException e) {
				this.hasCcJpeg = false;
				GenLog.dumpInfoMessage ("CcJpegUtils.readImage5: Using ImageIO");
			} catch (IllegalArgumentException e) {
				this.hasCcJpeg = false;
				GenLog.dumpInfoMessage ("CcJpegUtils.readImage6: Using ImageIO");
			} catch (InvocationTargetException e) {
				this.hasCcJpeg = false;
				GenLog.dumpInfoMessage ("CcJpegUtils.readImage7: Using ImageIO");
			}
		}

		// Access, argument or target exceptions from invoke disable the decoder for all later
		// calls. Any other exception, such as a failed cast of the result, is only logged, and
		// this one call falls back to ImageIO.
		if (this.hasCcJpeg) {
			try {
				return (BufferedImage) this.ccJpegMethod.invoke (this.ccJpegObject, imageFile);
			} catch (IllegalAccessException e) {
				this.hasCcJpeg = false;
				GenLog.dumpInfoMessage ("CcJpegUtils.readImage10: Using ImageIO");
			} catch (IllegalArgumentException e) {
				this.hasCcJpeg = false;
				GenLog.dumpInfoMessage ("CcJpegUtils.readImage11: Using ImageIO");
			} catch (InvocationTargetException e) {
				this.hasCcJpeg = false;
				GenLog.dumpInfoMessage ("CcJpegUtils.readImage12: Using ImageIO");
			} catch (Exception e) {
				GenLog.dumpException (e);
			}
		}

		// ImageIO.read returns null when no installed reader recognises the file, and that null is
		// handed on to the caller.
		return ImageIO.read (imageFile);
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// //
	// //
	// Meta-Data //
	// //
	// //
	public final static TiffOutputSet getTiffOutputSet (File jpegFile) throws ImageWriteException, ImageReadException,
		IOException
	{
		// Returns the file's existing EXIF as an editable set, or an empty set when there is none,
		// so callers can always add fields. The cast expects JPEG metadata; metadata of another
		// format makes it throw ClassCastException.
		TiffOutputSet outputSet = null;

		ImageMetadata metadata = Imaging.getMetadata (jpegFile);

		// note that metadata might be null if no metadata is found.
		final JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
		if (null != jpegMetadata) {
			final TiffImageMetadata exif = jpegMetadata.getExif();

			if (null != exif) {
				outputSet = exif.getOutputSet();
			}
		}

		// if file does not contain any exif metadata, we create an empty
		// set of exif metadata. Otherwise, we keep all of the other
		// existing tags.
		if (null == outputSet) {
			outputSet = new TiffOutputSet();
		}

		return outputSet;
	}

	public final static void writeTiffOutputSet (File jpegFile,
		TiffOutputSet outputSet) throws FileNotFoundException, IOException,
		ImageReadException, ImageWriteException
	{
		// Writes into a sibling temp file named by appending ".jpg", so photo.jpg uses
		// photo.jpg.jpg. It moves that file over the original only after a rewrite succeeded, so
		// the original is never left half-written. An existing file with the temp name is
		// overwritten.
		File tmpFile = new File (jpegFile.getAbsolutePath() + ".jpg");
		try {
			boolean updateLossy = true;
			boolean updatePossible = false;
			// The try-with-resources closes the streams before any move, so the temp file is
			// complete and no longer held open.
			try (FileOutputStream fos = new FileOutputStream (tmpFile);
				OutputStream os = new BufferedOutputStream (fos);) {
				try {
					new ExifRewriter().updateExifMetadataLossless (jpegFile, os, outputSet);
					updateLossy = false;
					updatePossible = true;
				} catch (ExifRewriter.ExifOverflowException overflow) {
					GenLog.dumpWarningMessage("CcJpegUtils.writeTiffOutputSet use updateExifMetadataLossy for " + jpegFile.getAbsolutePath());
				}
			}

			// lossless rewrite did not fit, fall back to the lossy variant
			if (updateLossy) {

				// Discards the partial lossless output before the second attempt writes the file
				// again.
				if (tmpFile.exists()) {
					tmpFile.delete();
				}

				try (FileOutputStream fos = new FileOutputStream (tmpFile);
					OutputStream os = new BufferedOutputStream (fos);) {
					new ExifRewriter().updateExifMetadataLossy (jpegFile, os, outputSet);
					updatePossible = true;
				} catch (ExifRewriter.ExifOverflowException overflow) {
					if (GenLog.isTracelevel (4))
						GenLog.dumpException (overflow);
					else
						GenLog.dumpExceptionError (
							"CcJpegUtils.writeTiffOutputSet Lossy",
							overflow);
				}
			}

			if (updatePossible) {
				// Replaces the original in one step, so readers see either the old file or the new
				// one.
				Files.move (
					tmpFile.toPath(),
					jpegFile.toPath(),
					StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// Removes the temporary file when neither rewrite succeeded, also after an error.
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
		}
	}

	public final static void setGpsInDegrees (File jpegFile,
		double longitude, double latitude) throws IOException,
		ImageReadException, ImageWriteException
	{
		// Read-modify-write of the EXIF set: existing tags are kept, and only the GPS fields are
		// set from decimal degrees, longitude before latitude.
		TiffOutputSet outputSet = CcJpegUtils.getTiffOutputSet (jpegFile);

		outputSet.setGPSInDegrees (longitude, latitude);

		writeTiffOutputSet (jpegFile, outputSet);
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// //
	// //
	// Metadaten //
	// //
	// //
	public static void setRating (File imageFile, final int rating)
		throws IOException, XMPException
	{
		// Changes only the XMP rating; the EXIF block is not rewritten.
		CcJpegFile.updateCcXmpMeta (
			imageFile,
			new CcJpegFile.CcXmpUpdater() {
				@Override
				public void updateXmp (final CcXMPMetaData xmpData)
					throws XMPException
				{
					xmpData.setRating (rating);
				}
			});

	}

	public static void setTitle (File imageFile,
		String title)
		throws IOException, XMPException, ImageWriteException,
		ImageReadException
	{

		// Null becomes the empty string, so both the XMP title and the EXIF title field receive a
		// value.
		if (null == title) {
			title = "";
		}

		// Copied into a final local because the anonymous updater can capture only effectively
		// final variables, and title may have been reassigned above.
		final String xtitle = title;
		CcJpegFile.updateCcXmpMeta (
			imageFile,
			new CcJpegFile.CcXmpUpdater() {
				@Override
				public void updateXmp (final CcXMPMetaData xmpData)
					throws XMPException
				{
					xmpData.setTitle (xtitle);
				}
			});

		// The EXIF set is read after the XMP update, so it starts from the file as it stands then;
		// the file is written twice.
		final TiffOutputSet outputSet = CcJpegUtils.getTiffOutputSet (imageFile);
		final TiffOutputDirectory exifRootDirectory = outputSet.getOrCreateRootDirectory();
		// make sure to remove old value if present (this method will
		// not fail if the tag is not present).
		exifRootDirectory.removeField (MicrosoftTagConstants.EXIF_TAG_XPTITLE);
		exifRootDirectory.add (
			MicrosoftTagConstants.EXIF_TAG_XPTITLE,
			xtitle);
		CcJpegUtils.writeTiffOutputSet (imageFile, outputSet);
	}

	public static void setDescription (File imageFile, final String description)
		throws IOException, XMPException
	{
		CcJpegFile.updateCcXmpMeta (
			imageFile,
			new CcJpegFile.CcXmpUpdater() {
				@Override
				public void updateXmp (CcXMPMetaData xmpData) throws XMPException {
					xmpData.setDescription (description);
				}
			});
	}

	public static void setCreationDate (File imageFile, Date date)
		throws ImageWriteException, ImageReadException, IOException,
		XMPException
	{

		// A null date fails here in format before the file is touched. The same text goes into all
		// six EXIF date fields below, while XMP gets a calendar set to the same instant.
		String dateText = CcImageMetaDataExtractor.EXIF_DATE_FORMAT.format (date);
		var calendarCreateDate = new GregorianCalendar();
		calendarCreateDate.setTime (date);

		CcJpegFile.updateCcXmpMeta (
			imageFile,
			new CcJpegFile.CcXmpUpdater() {
				@Override
				public void updateXmp (CcXMPMetaData xmpData) throws XMPException {
					xmpData.setCreationDate (calendarCreateDate);
				}
			});

		final TiffOutputSet outputSet = CcJpegUtils.getTiffOutputSet (imageFile);

		final TiffOutputDirectory exifRootDirectory = outputSet.getOrCreateRootDirectory();

		// The three date tags are replaced in both the root directory and the EXIF subdirectory,
		// so a reader that looks in either place finds the new value.
		final TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();

		// make sure to remove old value if present (this method will
		// not fail if the tag is not present).
		exifRootDirectory.removeField (TiffTagConstants.TIFF_TAG_DATE_TIME);
		exifRootDirectory.removeField (ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
		exifRootDirectory.removeField (ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED);
		exifRootDirectory.add (TiffTagConstants.TIFF_TAG_DATE_TIME, dateText);
		exifRootDirectory.add (ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, dateText);
		exifRootDirectory.add (ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, dateText);

		exifDirectory.removeField (TiffTagConstants.TIFF_TAG_DATE_TIME);
		exifDirectory.removeField (ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
		exifDirectory.removeField (ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED);
		exifDirectory.add (TiffTagConstants.TIFF_TAG_DATE_TIME, dateText);
		exifDirectory.add (ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, dateText);
		exifDirectory.add (ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, dateText);

		CcJpegUtils.writeTiffOutputSet (imageFile, outputSet);
	}

	public static void setKeywords (File imageFile,
		TagList keywords, boolean add, boolean clear)
		throws IOException, XMPException, ImageWriteException,
		ImageReadException, ImageProcessingException
	{
		// The new keyword set starts from what the extractor read from the file. Example with {a,
		// b} on file and keywords {b, c}: add gives {a, b, c}, remove gives {a}, clear with add
		// gives {b, c}, and clear with remove gives an empty set.
		CcImageMetaDataExtractor extractor = new CcImageMetaDataExtractor (imageFile);
		final Set<String> tags = extractor.getKeyWords();
		// The StringBuffer is a final holder the XMP callback can append to. Its text, the
		// subjects as one delimited string, becomes the EXIF keywords field.
		final StringBuffer tagString = new StringBuffer();

		if (clear) {
			tags.clear();
		}
		if (add) {
			tags.addAll (keywords.toStringSet());
		} else {
			tags.removeAll (keywords.toStringSet());
		}

		CcJpegFile.updateCcXmpMeta (
			imageFile,
			new CcJpegFile.CcXmpUpdater() {
				@Override
				public void updateXmp (CcXMPMetaData xmpData) throws XMPException {
					// The subjects are cleared and re-added from tags, so the XMP list ends up
					// equal to the computed set.
					xmpData.clearSubjects();
					xmpData.addSubjects (tags);
					xmpData.setRemoveEmptySubjects (true);
					tagString.append (xmpData.getSubjectsAsDelimitedString());
				}
			});

		final TiffOutputSet outputSet = CcJpegUtils.getTiffOutputSet (imageFile);
		final TiffOutputDirectory exifRootDirectory = outputSet.getOrCreateRootDirectory();
		// make sure to remove old value if present (this method will
		// not fail if the tag is not present).
		exifRootDirectory.removeField (MicrosoftTagConstants.EXIF_TAG_XPKEYWORDS);
		exifRootDirectory.add (
			MicrosoftTagConstants.EXIF_TAG_XPKEYWORDS,
			tagString.toString());
		CcJpegUtils.writeTiffOutputSet (imageFile, outputSet);
	}

	public static void setPersons (File imageFile,
		TagList persons, boolean add, boolean clear)
		throws IOException, XMPException, ImageWriteException,
		ImageReadException, ImageProcessingException
	{
		// Applies the same set arithmetic as setKeywords to persons. Only the XMP persons list is
		// written; the EXIF block is not touched.
		CcImageMetaDataExtractor extractor = new CcImageMetaDataExtractor (imageFile);
		final Set<String> tags = extractor.getPersons();
		final StringBuffer tagString = new StringBuffer();

		if (clear) {
			tags.clear();
		}
		if (add) {
			tags.addAll (persons.toStringSet());
		} else {
			tags.removeAll (persons.toStringSet());
		}

		CcJpegFile.updateCcXmpMeta (
			imageFile,
			new CcJpegFile.CcXmpUpdater() {
				@Override
				public void updateXmp (CcXMPMetaData xmpData) throws XMPException {
					xmpData.clearPersons();
					xmpData.addPersons (tags);
					xmpData.setRemoveEmptyPersons (true);
					tagString.append (xmpData.getSubjectsAsDelimitedString());
				}
			});
	}

}
