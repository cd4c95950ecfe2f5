/*
 * One service provider's name, description, address, contact person and phone; it has no setters,
 * so only reflection can fill the fields.
 */
package ax.cust.android.chat.domain;

/**
 * 社区便利/便民服务: one service provider.
 */
public class SQBLDetial {
    private String name;
    private String desc;
    private String addr;
    private String contact;
    private String phone;

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getAddr() {
        return addr;
    }

    public String getContact() {
        return contact;
    }

    public String getPhone() {
        return phone;
    }
}
