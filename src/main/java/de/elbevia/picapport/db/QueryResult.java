package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.userservices.MarkedPhotos;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

/**
 * The result of a query: the BitSet of Photo cluster positions built by DbWrapper.loadBitSet,
 * then the sorted and limited list of found photos.
 * <p>
 * Sort option "sort:KEY" orders ascending, "sort:-KEY" descending; KEY is one of date, name,
 * title, rating, likes, imported. Without a (known) sort option the newest photos come first.
 */
public class QueryResult {

    private static final String[][] SORT_KEYS = {{"date", Field.PHOTO_CREATION_DATE.getName()},
        {"name", Field.PHOTO_FILE_NAME.getName()}, {"title", Field.PHOTO_TITLE.getName()},
        {"rating", Field.PHOTO_RATING.getName()}, {"likes", Field.PHOTO_LIKES.getName()},
        {"imported", Field.PHOTO_IMPORTED_DATE.getName()}};

    private BitSet bits = null;
    private int resultLimit = 0;
    private String sortField = Field.PHOTO_CREATION_DATE.getName();
    private boolean sortDescending = true;
    private int[] recIds = new int[0];
    private String[] fileNames = new String[0];

    QueryResult() {
    }

    public BitSet getBits() {
        return bits;
    }

    public void setBits(BitSet bits) {
        this.bits = bits;
    }

    /**
     * Initial size for the BitSets of the subqueries.
     */
    public int getBitSetSize() {
        return bits == null ? 0 : bits.length();
    }

    /**
     * Keeps at most limit photos; 0 or less keeps all.
     */
    public void setResultLimit(int limit) {
        this.resultLimit = limit;
    }

    /**
     * Takes the whole lowercased token, e.g. "sort:-rating".
     */
    public void setSortByString(String sortOption) {
        String key = sortOption.substring(sortOption.indexOf(':') + 1);
        boolean desc = key.startsWith("-");
        key = desc ? key.substring(1) : key;
        for (String[] sk : SORT_KEYS) {
            if (sk[0].equals(key)) {
                sortField = sk[1];
                sortDescending = desc;
            }
        }
    }

    /**
     * Loads the photos of the set bits, sorts and limits them. The marked photos and the user are
     * not needed for the list: marks are read from the user's session when shown.
     */
    public void loadPhotos(ODatabaseDocumentTx database, MarkedPhotos markedPhotos, String uid) {
        List<ODocument> docs = new ArrayList<>();
        if (bits != null) {
            int clusterId = database.getStorage().getClusterIdByName(DbSchema.DEFAULT_CLUSTER_PHOTOS);
            for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
                ODocument doc = database.load(new ORecordId(clusterId, i));
                if (doc != null) {
                    docs.add(doc);
                }
            }
        }
        Comparator<Comparable> order = sortDescending ? Comparator.reverseOrder() : Comparator.naturalOrder();
        // Photos without a value for the sort field come last in both directions.
        Comparator<ODocument> byField = Comparator.comparing(d -> (Comparable) d.field(sortField), Comparator.nullsLast(order));
        docs.sort(byField.thenComparing(d -> (String) d.field(Field.PHOTO_FILE_NAME.getName())));
        int num = resultLimit > 0 ? Math.min(resultLimit, docs.size()) : docs.size();
        recIds = new int[num];
        fileNames = new String[num];
        for (int i = 0; i < num; i++) {
            recIds[i] = (int) docs.get(i).getIdentity().getClusterPosition();
            fileNames[i] = docs.get(i).field(Field.PHOTO_FILE_NAME.getName());
        }
    }

    public int getNumPhotosFound() {
        return recIds.length;
    }

    /**
     * Cluster position of the photo at index of the list.
     */
    public int getRecId(int index) {
        return recIds[index];
    }

    /**
     * Stored file name of the photo at index of the list.
     */
    public String getFileName(int index) {
        return fileNames[index];
    }
}
