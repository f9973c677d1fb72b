package de.elbevia.picapport.geo;

/**
 * Selects photos inside a rectangle; query token within:"lat1,lng1,lat2,lng2" (two opposite
 * corners in degrees, in any order). Corner 1 becomes the south-west, corner 2 the north-east
 * corner, as the spatial index needs.
 */
public class WithinRectSelector extends GeoRect {

    private WithinRectSelector(double[] v) {
        super(Math.min(v[0], v[2]), Math.min(v[1], v[3]), Math.max(v[0], v[2]), Math.max(v[1], v[3]));
    }

    /**
     * @param value "lat1,lng1,lat2,lng2", the quotes already removed
     */
    public static WithinRectSelector createFromString(String value) {
        return new WithinRectSelector(NearSelector.parseValues(value, 4));
    }
}
