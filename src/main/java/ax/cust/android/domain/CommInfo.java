/*
 * Mutable holder of one community entry: community ID and name, and, for an owner's room, also the
 * customer ID, customer name and room sign. Unlike most models here it has setters, so code can
 * build or change it by hand.
 */
package ax.cust.android.domain;

/**
 * 物业信息: one community entry, one per room of an owner (room and cust fields "" otherwise).
 */
public class CommInfo {
    private String commID;
    private String commName;
    private String custID;
    private String custName;
    private String roomSign;

    public String getCommID() {
        return commID;
    }

    public void setCommID(String commID) {
        this.commID = commID;
    }

    public String getCommName() {
        return commName;
    }

    public void setCommName(String commName) {
        this.commName = commName;
    }

    public String getCustID() {
        return custID;
    }

    public void setCustID(String custID) {
        this.custID = custID;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getRoomSign() {
        return roomSign;
    }

    public void setRoomSign(String roomSign) {
        this.roomSign = roomSign;
    }
}
