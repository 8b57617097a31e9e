/*
 * A plain holder for a bike's id, plate, position and power.
 */
package entity;

public class EBike {
    private String id;
    private String plateNo;
    /**
     * Stored as given; nothing here keeps it in step with latitude and longitude, so setting one
     * leaves the others unchanged.
     */
    private String lngLat;
    private double latitude;
    private double longitude;
    private boolean valid;
    private double power;

    public void setId(String id) {
        this.id = id;
    }

    public String getPlateNo() {
        return plateNo;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public void setLngLat(String lngLat) {
        this.lngLat = lngLat;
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

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public double getPower() {
        return power;
    }

    public void setPower(double power) {
        this.power = power;
    }
}
