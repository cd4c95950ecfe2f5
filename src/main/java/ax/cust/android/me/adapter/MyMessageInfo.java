/*
 * List adapter over a caller-owned list of messages. It recycles row views and rewrites every
 * row's title, time and content on each getView call.
 */
package ax.cust.android.me.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ax.cust.android.JsonUtils.MyMessage3Json;
import ax.cust.android.R;

import java.util.List;

/**
 * One row per message: title, time and content.
 */
public class MyMessageInfo extends BaseAdapter {
    private Context context;
    private List<MyMessage3Json> msgs;

    public MyMessageInfo(Context context, List<MyMessage3Json> msgs) {
        this.context = context;
        this.msgs = msgs;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        return msgs == null ? 0 : msgs.size();
    }

    @Override
    public Object getItem(int position) {
        return msgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated once and then recycled; all three texts are rewritten below, so a
        // reused row keeps none of its old content.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.layout_my_message_item, null);
        }
        MyMessage3Json msg = msgs.get(position);
        ((TextView) convertView.findViewById(R.id.my_message_title)).setText(msg.getTitle());
        ((TextView) convertView.findViewById(R.id.my_message_time)).setText(msg.getCreatedAt());
        ((TextView) convertView.findViewById(R.id.my_message_content)).setText(msg.getContent());
        return convertView;
    }
}
