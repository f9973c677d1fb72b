/*
 * Turns the value of a near query token into a centre point and a search radius, held as immutable
 * fields. createFromString passes the text to parseValues, which WithinRectSelector also uses for
 * its four numbers.
 */
package de.elbevia.picapport.geo;

/**
 * Selects photos near a point; query token near:"lat,lng,radiusKm" (degrees, kilometres).
 */
public class NearSelector {

    private final double latitude;
    private final double longitude;
    private final double searchRadiusInKm;

    /**
     * v holds latitude, longitude and radius in that order, as parseValues returns them for three
     * numbers.
     */
    private NearSelector(double[] v) {
        this.latitude = v[0];
        this.longitude = v[1];
        this.searchRadiusInKm = v[2];
    }

    /**
     * @param value "lat,lng,radiusKm", the quotes already removed
     */
    public static NearSelector createFromString(String value) {
        return new NearSelector(parseValues(value, 3));
    }

    /**
     * Parses exactly num comma separated numbers.
     */
    static double[] parseValues(String value, int num) {
        // split drops trailing empty strings, so "1,2," gives two parts and fails the count check;
        // a part that is no number throws NumberFormatException from parseDouble.
        String[] parts = value.split(",");
        if (parts.length != num) {
            throw new IllegalArgumentException("Expected " + num + " comma separated numbers: " + value);
        }
        double[] result = new double[num];
        for (int i = 0; i < num; i++) {
            result[i] = Double.parseDouble(parts[i].trim());
        }
        return result;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSearchRadiusInKm() {
        return searchRadiusInKm;
    }
}
