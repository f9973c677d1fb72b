package de.elbevia.picapport.geo;

/**
 * A rectangle of geo coordinates given by two corners (latitude and longitude in degrees),
 * corner 1 south-west, corner 2 north-east.
 */
public class GeoRect {

    private final double latitudeC1;
    private final double longitudeC1;
    private final double latitudeC2;
    private final double longitudeC2;

    public GeoRect(double latitudeC1, double longitudeC1, double latitudeC2, double longitudeC2) {
        this.latitudeC1 = latitudeC1;
        this.longitudeC1 = longitudeC1;
        this.latitudeC2 = latitudeC2;
        this.longitudeC2 = longitudeC2;
    }

    public double getLatitudeC1() {
        return latitudeC1;
    }

    public double getLongitudeC1() {
        return longitudeC1;
    }

    public double getLatitudeC2() {
        return latitudeC2;
    }

    public double getLongitudeC2() {
        return longitudeC2;
    }
}
