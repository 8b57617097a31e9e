/*
 * An extra point belonging to a parking, serialised along with its CarParking. Each one becomes a
 * marker titled with that parking's name.
 */
package entity;

import java.io.Serializable;

public class CarparkMarker implements Serializable {
    private int id;
    private double latitude;
    private double longitude;

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
