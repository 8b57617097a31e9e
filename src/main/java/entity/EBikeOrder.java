/*
 * A plain holder for an e-bike order. It has ids, order numbers, plate and states as strings, two
 * long times, three money amounts and user details. Setters store values as given with no checks,
 * and only some fields have getters. It is not Serializable.
 */
package entity;

public class EBikeOrder {
    private int id;
    private String orderno;
    private String mangoorderno;
    private String cardno;
    private String plateno;
    /**
     * state, paystate and templockstate are free strings; no allowed values are defined here.
     */
    private String state;
    private String paystate;
    private String templockstate;
    /**
     * The unit of these times is not fixed here.
     */
    private long starttime;
    private long timecreated;
    /**
     * Amounts are doubles, so decimal values such as 0.1 are held only approximately.
     */
    private double totalprice;
    private double totalrealpayment;
    private double returnfund;
    private String userid;
    private String username;
    private String userphone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    public String getMangoorderno() {
        return mangoorderno;
    }

    public void setMangoorderno(String mangoorderno) {
        this.mangoorderno = mangoorderno;
    }

    public void setCardno(String cardno) {
        this.cardno = cardno;
    }

    public String getPlateno() {
        return plateno;
    }

    public void setPlateno(String plateno) {
        this.plateno = plateno;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPaystate() {
        return paystate;
    }

    public void setPaystate(String paystate) {
        this.paystate = paystate;
    }

    public void setTemplockstate(String templockstate) {
        this.templockstate = templockstate;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;
    }

    public void setTimecreated(long timecreated) {
        this.timecreated = timecreated;
    }

    public void setTotalprice(double totalprice) {
        this.totalprice = totalprice;
    }

    public void setTotalrealpayment(double totalrealpayment) {
        this.totalrealpayment = totalrealpayment;
    }

    public void setReturnfund(double returnfund) {
        this.returnfund = returnfund;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserphone(String userphone) {
        this.userphone = userphone;
    }
}
