/*
 * A serialisable parking record. ParkingMapActivity uses its name, free-lot count, coordinates and
 * marker list.
 */
package entity;

import java.io.Serializable;
import java.util.List;

/**
 * Travels inside a serialised list, so its fields must serialise too.
 */
public class CarParking implements Serializable {
    private int id;
    private String name;
    private int type;
    private int freeLotsNum;
    private double lat;
    private double lon;
    /**
     * Serialises only if the list implementation and each CarparkMarker do. ParkingMapActivity
     * needs it to be non-null.
     */
    private List<CarparkMarker> markerList;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFreeLotsNum() {
        return freeLotsNum;
    }

    public void setFreeLotsNum(int freeLotsNum) {
        this.freeLotsNum = freeLotsNum;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public List<CarparkMarker> getMarkerList() {
        return markerList;
    }

    public void setMarkerList(List<CarparkMarker> markerList) {
        this.markerList = markerList;
    }
}
