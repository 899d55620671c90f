/*
 * Immutable row of the punkte table: database id, latitude, longitude, accuracy and time in
 * milliseconds. PointQueue.loesche uses the id to delete points.
 */
package wegdaten;

/** Ein gepufferter Standortpunkt aus der Tabelle punkte. */
public final class LocationPoint {
    public final long id;
    public final double lat;
    public final double lon;
    public final double accuracy;
    public final long timeMs;

    public LocationPoint(long id, double lat, double lon, double accuracy, long timeMs) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.timeMs = timeMs;
    }
}
