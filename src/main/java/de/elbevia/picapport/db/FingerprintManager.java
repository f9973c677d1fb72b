package de.elbevia.picapport.db;

import java.util.HashMap;
import java.util.Map;

/**
 * Fingerprints of photos announced for import but not indexed yet, each with the crawler run in
 * which it was announced. Indexing a photo removes its fingerprint; every dbservice run counts
 * one crawler run. Nothing in this program announces a fingerprint yet.
 */
public class FingerprintManager {

	private static final FingerprintManager instance = new FingerprintManager();

	private final Map<String, Integer> pending = new HashMap<>();
	private int crawlerCount = 0;

	public static FingerprintManager getInstance() {
		return instance;
	}

	public synchronized void removeFingerprint(String fingerprint) {
		pending.remove(fingerprint);
	}

	public synchronized void incrementCrawlerCount() {
		crawlerCount++;
	}
}
