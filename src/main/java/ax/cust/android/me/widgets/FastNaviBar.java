/*
 * Draws the strings of R.array.alpha as a vertical column of labels. onLayout derives the text
 * size, top offset, x position and gap from the view's bounds. onDraw places each string from
 * those values, so a layout pass must come before a meaningful draw. Every touch event is
 * consumed, but none of them triggers an action.
 */
package ax.cust.android.me.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ax.cust.android.App;
import ax.cust.android.R;

/**
 * <b>快捷导航</b>
 */
public class FastNaviBar extends ViewGroup {


    private int textSize = 0;
    private int top = 0;
    private int center;
    private int spliter = 0;
    private int height = 0;
    private String[] stringArray;
    private Paint mPaint;

    public FastNaviBar(Context context) {
        this(context, null);
    }

    public FastNaviBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastNaviBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A ViewGroup skips onDraw unless it has a background or is told that it draws.
        setWillNotDraw(false);
        stringArray = this.getResources().getStringArray(R.array.alpha);
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setAntiAlias(true);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(Color.BLACK);
        App.log("FastNavi onDraw");
        // Matches the loop's formula with i = 0. Label i has its baseline at top + textSize + i *
        // (spliter + textSize). With textSize 20, top 125 and spliter 10, label i sits at y = 145
        // + 30i.
        canvas.drawText(stringArray[0], center, top + textSize + (textSize) * 0, mPaint);
        for (int i = 1; i < stringArray.length; i++) {
            canvas.drawText(stringArray[i], center, i * spliter + top + textSize + (textSize) * i, mPaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        App.log("FastNavi onMeasure : widthMeasureSpec " + this.getWidth());
        App.log("FastNavi onMeasure : heightMeasureSpec " + this.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        height = b - t;

        // Worked case: a height of 1000 gives 1000 / 25 / 2 = 20 px text, then top = 25 * 20 / 4 =
        // 125 and spliter = 10. Integer division drops remainders, so any height under 50 gives
        // size 0.
        textSize = (height / 25) / 2;
        mPaint.setTextSize(textSize);
        top = (25 * textSize / 4);
        float a = mPaint.measureText("A", 0, 0);
        // Paint starts text at x by default, so this is where each label begins: (width -
        // textSize) / 2, which is 20 for a width of 60.
        center = (width - textSize) / 2;
        spliter = (int) (textSize * 0.5);

        App.log("FastNavi  : width " + width + " height: " + (b - t) + "a: " + a + " top  " + top + "  ");
        // Replaces the measured height with 25 * textSize, which is 500 in the case above.
        height = 25 * textSize;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        App.log("y " + event.getY());
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:

                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true claims the whole gesture, so every following event of it comes to this
        // view.
        return true;
    }

}
