/*
 * Wraps the my-messages reply; its data object holds the message list.
 */
package ax.cust.android.JsonUtils;

//我的消息接口的返回
public class MyMessageJson {
    private MyMessage2Json data;

    public MyMessage2Json getData() {
        return data;
    }
}
