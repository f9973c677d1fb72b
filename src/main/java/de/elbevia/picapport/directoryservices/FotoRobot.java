package de.elbevia.picapport.directoryservices;

import de.elbevia.picapport.IPicApportDirectoryServices;
import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;

import java.io.File;
import java.util.Arrays;

import net.essc.util.GenLog;

/**
 * The foto robot: indexes the photo folders (PicApportProperties.getRootFileNames) once at
 * start in a background thread. Every JPEG (.jpg, .jpeg) that is new or changed since it was
 * indexed goes into the database, and every folder with its number of photos. Afterwards the
 * first scan is marked completed and "dbservice" is queued.
 */
public class FotoRobot implements IPicApportDirectoryServices {

	private Thread thread;
	private volatile boolean terminated = false;
	private int numPhotos;
	private int numUpdated;
	private int numFolders;

	public void start() {
		thread = new Thread(this::run, "FotoRobot");
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops the scan after the current photo and waits for it (at most 30 seconds). */
	public void terminate() {
		terminated = true;
		try {
			if (null != thread && thread != Thread.currentThread()) {
				thread.join(30000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void run() {
		long start = System.currentTimeMillis();
		try (DbWrapper dbw = PicApportDBService.getInstance().getDbWrapper()) {
			for (String root : PicApportProperties.getInstance().getRootFileNames()) {
				File dir = new File(root);
				if (dir.isDirectory()) {
					scanDirectory(dbw, dir);
				} else {
					GenLog.dumpWarningMessage("FotoRobot: photo folder not found: " + root);
				}
			}
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) GenLog.dumpException(e); else GenLog.dumpExceptionError("FotoRobot.run", e);
		}
		if (terminated) {
			return;
		}
		GenLog.dumpFormattedMessage("FotoRobot: " + numFolders + " folders, " + numPhotos + " photos checked, " + numUpdated
			+ " indexed in " + (System.currentTimeMillis() - start) + " ms.");
		PicApportDBService.getInstance().setFirstDirScanCompleted();
		PicApportCmdQueue.executeCommand("dbservice");
	}

	/** Indexes the photos of the folder, then its sub-folders, then the folder itself. */
	private void scanDirectory(DbWrapper dbw, File dir) {
		if (terminated || isRejected(dir)) {
			return;
		}
		File[] files = dir.listFiles();
		if (null == files) {
			return;
		}
		Arrays.sort(files);
		int photosInDir = 0;
		for (File file : files) {
			if (terminated) {
				return;
			}
			if (file.isDirectory()) {
				scanDirectory(dbw, file);
			} else if (isJpeg(file) && !isRejected(file)) {
				photosInDir++;
				indexPhoto(dbw, new PhotoInFileSystem(file));
			}
		}
		try {
			dbw.updateDirectory(dir, photosInDir);
			numFolders++;
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) GenLog.dumpException(e); else GenLog.dumpExceptionError("FotoRobot.updateDirectory " + dir, e);
		}
	}

	private void indexPhoto(DbWrapper dbw, PhotoInFileSystem photo) {
		numPhotos++;
		try {
			if (dbw.photoMustBeUpdated(photo)) {
				dbw.updatePhoto(photo);
				numUpdated++;
			}
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) GenLog.dumpException(e); else GenLog.dumpExceptionError("FotoRobot.indexPhoto " + photo.getPathNameForDB(), e);
		}
	}

	private static boolean isJpeg(File file) {
		String name = file.getName().toLowerCase();
		return name.endsWith(".jpg") || name.endsWith(".jpeg");
	}

	private static boolean isRejected(File file) {
		try {
			return PicApportUtil.shouldFotoFileRemoved(file);
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) GenLog.dumpException(e); else GenLog.dumpExceptionError("FotoRobot.isRejected " + file, e);
			return true;
		}
	}
}
