/*
 * A row of the 我的 screen. The constructor inflates layout_me_item into the view and applies the
 * MeItem XML attributes once: it toggles the red point, fills the left and right texts, and sets
 * the left icon.
 */
package ax.cust.android.me.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ax.cust.android.R;

import com.zhy.android.percent.support.PercentRelativeLayout;

/**
 * <b>Tab ITem</b>
 */
public class MeItem extends PercentRelativeLayout {

    private boolean showPoint = false;
    private String leftText = "";
    private String rightText = "";
    private int iconId = -1;

    public MeItem(Context context) {
        this(context, null);
    }

    public MeItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View root = View.inflate(context,R.layout.layout_me_item, this);
        // indices refer to the attributes of R.styleable.MeItem
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MeItem);

        // Attribute 0 is a boolean for the red point. When it is absent, the point is hidden.
        showPoint = typedArray.getBoolean(0, false);
        if (showPoint) {
            root.findViewById(R.id.me_img_red_point).setVisibility(VISIBLE);
        } else {
            root.findViewById(R.id.me_img_red_point).setVisibility(GONE);
        }

        leftText = typedArray.getString(1);
        rightText = typedArray.getString(2);

        // A missing or empty text leaves the layout's own text in place. The same holds for the
        // right text below.
        if (!TextUtils.isEmpty(leftText)) {
            ((TextView) root.findViewById(R.id.me_item_desc_left)).setText(leftText);
        }

        if (!TextUtils.isEmpty(rightText)) {
            ((TextView) root.findViewById(R.id.me_item_desc_right)).setText(rightText);
        }

        // -1 marks an absent icon attribute, and the layout's image is then kept.
        int resourceId = typedArray.getResourceId(3, -1);
        if (resourceId != -1) {
            ((ImageView) root.findViewById(R.id.ivLeftIcon)).setImageResource(resourceId);
        }
        // The TypedArray is handed back here, after all four reads, so no attribute read may
        // follow this line.
        typedArray.recycle();
    }
}
