/*
 * A serialisable station record. MapActivity receives a list of these through the "StationList"
 * extra and reads name, address, desc and coordinates.
 */
package entity;

import java.io.Serializable;

/**
 * Must stay Serializable, since it travels as an intent extra.
 */
public class BikeStation implements Serializable {
    private int id;
    private String stationId;
    private String stationName;
    private String address;
    private String desc;
    private double latitude;
    /**
     * Kept with this spelling in its getter and setter; an unset coordinate stays 0.0, which
     * places the marker at 0,0.
     */
    private double lontitude;

    public void setId(int id) {
        this.id = id;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLontitude() {
        return lontitude;
    }

    public void setLontitude(double lontitude) {
        this.lontitude = lontitude;
    }
}
