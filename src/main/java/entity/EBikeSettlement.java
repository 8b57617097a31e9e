/*
 * A serialisable settlement carrying order id and numbers, a total and detail lines.
 */
package entity;

import java.io.Serializable;

public class EBikeSettlement implements Serializable {
    private int orderId;
    private String orderNo;
    private String mangoorderno;
    private double totalPrice;
    /**
     * The setter keeps the caller's array and the getter returns that same array, so changes made
     * through either reference are seen by all holders.
     */
    private String[] detail;

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setMangoorderno(String mangoorderno) {
        this.mangoorderno = mangoorderno;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String[] getDetail() {
        return detail;
    }

    public void setDetail(String[] detail) {
        this.detail = detail;
    }
}
