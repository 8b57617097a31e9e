/*
 * A plain holder for a substitute-driving order, with a getter and setter for each of its sixteen
 * fields and no validation. It carries three coordinate pairs: start, end and the driver's current
 * position. It also holds mileage and total price as doubles, and the driver's name, age, id
 * number and phone. It is not Serializable.
 */
package entity;

public class SubstituteDrivingOrder {
    private int id;
    /**
     * An int state; no allowed values or transitions are defined here.
     */
    private int orderState;
    private String startAddress;
    /**
     * Each coordinate defaults to 0.0 until set, so an unset pair reads as 0,0.
     */
    private double startLatitude;
    private double startLongitude;
    private String endAddress;
    private double endLatitude;
    private double endLongitude;
    /**
     * Mileage and price are doubles with no unit or rounding fixed here.
     */
    private double mileage;
    private double totalPrice;
    private String driverName;
    private int driverAge;
    private String driverIdNum;
    private String driverPhone;
    /**
     * Driver position, separate from the start and end points.
     */
    private double driverLatitude;
    private double driverLongitude;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrderState() {
        return orderState;
    }

    public void setOrderState(int orderState) {
        this.orderState = orderState;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public double getStartLatitude() {
        return startLatitude;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public double getStartLongitude() {
        return startLongitude;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public double getEndLatitude() {
        return endLatitude;
    }

    public void setEndLatitude(double endLatitude) {
        this.endLatitude = endLatitude;
    }

    public double getEndLongitude() {
        return endLongitude;
    }

    public void setEndLongitude(double endLongitude) {
        this.endLongitude = endLongitude;
    }

    public double getMileage() {
        return mileage;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public int getDriverAge() {
        return driverAge;
    }

    public void setDriverAge(int driverAge) {
        this.driverAge = driverAge;
    }

    public String getDriverIdNum() {
        return driverIdNum;
    }

    public void setDriverIdNum(String driverIdNum) {
        this.driverIdNum = driverIdNum;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public double getDriverLatitude() {
        return driverLatitude;
    }

    public void setDriverLatitude(double driverLatitude) {
        this.driverLatitude = driverLatitude;
    }

    public double getDriverLongitude() {
        return driverLongitude;
    }

    public void setDriverLongitude(double driverLongitude) {
        this.driverLongitude = driverLongitude;
    }
}
