package de.elbevia.picapport.db;

/**
 * Fingerprints of photos announced for import but not indexed yet. Nothing in this program
 * announces a fingerprint, so there is none to remove and no crawler run to count: both calls
 * change nothing.
 */
public class FingerprintManager {

	private static final FingerprintManager instance = new FingerprintManager();

	public static FingerprintManager getInstance() {
		return instance;
	}

	public void removeFingerprint(String fingerprint) {
	}

	public void incrementCrawlerCount() {
	}
}
