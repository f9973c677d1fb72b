package de.elbevia.picapport.directoryservices;

import com.adobe.xmp.XMPException;

import de.elbevia.imageutils.CcJpegFile;
import de.elbevia.picapport.PicApportUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A photo file on disk. Only JPEG files are photos here, so the original file, the file with the
 * JPEG image and the JPEG in the original path are the same file.
 */
public class PhotoInFileSystem {

	/** Paths of the files locked by a processor at the moment. */
	private static final Set<String> LOCKED_FILES = new HashSet<>();

	private final File file;
	private boolean locked = false;

	public PhotoInFileSystem(String path) {
		this(new File(path));
	}

	public PhotoInFileSystem(File file) {
		this.file = file;
	}

	public File getOriginalFile() {
		return file;
	}

	public File getFileWithJpgImage() {
		return file;
	}

	public File getJpgFileInOriginalPath() {
		return file;
	}

	public long getLastModified() {
		return file.lastModified();
	}

	/** The key of the photo in the database: its absolute path. */
	public String getPathNameForDB() {
		return PicApportUtil.getAbsolutePath(file);
	}

	/** No plugin creates photos in this program. */
	public boolean isCreatedByPlugin() {
		return false;
	}

	/** Waits until no other processor holds this file, then holds it. */
	public void lockPhotoFile() throws InterruptedException {
		synchronized (LOCKED_FILES) {
			while (!LOCKED_FILES.add(getPathNameForDB())) {
				LOCKED_FILES.wait();
			}
			locked = true;
		}
	}

	/** Releases the file if this object holds it. */
	public void unlockPhotoFile() {
		synchronized (LOCKED_FILES) {
			if (locked) {
				locked = false;
				LOCKED_FILES.remove(getPathNameForDB());
				LOCKED_FILES.notifyAll();
			}
		}
	}

	/**
	 * Creates a new random photo id, writes it into the file's XMP and returns it.
	 */
	public String createUniquePhotoID() throws XMPException, IOException {
		final String photoId = UUID.randomUUID().toString();
		CcJpegFile.updateCcXmpMeta(file, xmpData -> xmpData.setPhotoId(photoId));
		return photoId;
	}

	/**
	 * The program keeps no files derived from a photo beside it (the temporary files of a
	 * metadata rewrite are removed by the writer), so there is nothing to delete.
	 */
	public void deleteShadows() {
	}
}
