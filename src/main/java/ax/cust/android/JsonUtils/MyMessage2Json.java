/*
 * JSON data holder whose msgs list holds MyMessage3Json entries, exposed through its getter and
 * setter.
 */
package ax.cust.android.JsonUtils;

import java.util.ArrayList;

public class MyMessage2Json {
    ArrayList<MyMessage3Json> msgs;

    public ArrayList<MyMessage3Json> getMsgs() {
        return msgs;
    }

    public void setMsgs(ArrayList<MyMessage3Json> msgs) {
        this.msgs = msgs;
    }
}
