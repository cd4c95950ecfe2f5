/*
 * A percent-based relative layout that inflates a fixed picture-and-text item into itself and
 * fills it from its XML attributes. The first styleable attribute becomes the background of the
 * image view, and the second, when not empty, replaces the label text.
 */
package ax.cust.android.index.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ax.cust.android.R;

import com.zhy.android.percent.support.PercentRelativeLayout;

public class IndexItemLayout extends PercentRelativeLayout {

    private View root;

    /**
     * Sets the label text; any failure, such as the view not being a TextView, is only printed.
     */
    private void setText(String txt) {
        try {
            ((TextView) root.findViewById(R.id.index_picatext_02)).setText(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public IndexItemLayout(Context context) {
        this(context, null);
    }

    public IndexItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the parent attaches the layout and returns this, so root is the
        // view itself.
        root = inflate(context, R.layout.layout_index_picatext_01, this);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IndexItemLayout);
        // Attributes are read by positions 0 and 1, which depend on the order of entries in the
        // styleable array.
        Drawable backgroud = array.getDrawable(0);
        View iv = root.findViewById(R.id.index_picatext_01);
        iv.setBackgroundDrawable(backgroud);

        String text = array.getString(1);
        // Missing or empty text keeps the label from the inflated layout.
        if (!TextUtils.isEmpty(text)) {
            ((TextView) root.findViewById(R.id.index_picatext_02)).setText(text);
        }
        array.recycle();
    }
}
