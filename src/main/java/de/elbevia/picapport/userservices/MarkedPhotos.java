package de.elbevia.picapport.userservices;

import java.util.BitSet;

/**
 * The photos a user has marked, as a BitSet of Photo record (cluster) positions.
 */
public class MarkedPhotos {

    private final BitSet bits = new BitSet();

    /**
     * The marks themselves, not a copy; query code must not change it.
     */
    public BitSet getBitSet() {
        return bits;
    }

    /**
     * Marks or unmarks the photo at the record position and returns the number of marked photos.
     */
    public synchronized int mark(int recId, boolean mark) {
        bits.set(recId, mark);
        return bits.cardinality();
    }
}
