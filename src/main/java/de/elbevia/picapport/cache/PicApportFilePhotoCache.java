package de.elbevia.picapport.cache;

import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

/**
 * File cache of photos. Photos are served from their files, and nothing reads a cached copy, so
 * this cache keeps no files: createCache writes none and deleteCacheFile has none to delete.
 */
public class PicApportFilePhotoCache {

	private static final PicApportFilePhotoCache instance = new PicApportFilePhotoCache();

	public static PicApportFilePhotoCache getInstance() {
		return instance;
	}

	public void createCache(PhotoInFileSystem photo) {
	}

	public void deleteCacheFile(PhotoInFileSystem photo) {
	}
}
