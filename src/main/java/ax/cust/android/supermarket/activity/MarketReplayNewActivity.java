/*
 * Lets the user write a reply on the same layout used for new posts, shown with its own title and
 * prefilled from the "from" extra. onResume moves the cursor to the end of the text.
 * submitNewArticle sends the text with the replyId extra through MarketService.replay, and on
 * success opens MarketDetialActivity for that id and finishes this screen.
 */
package ax.cust.android.supermarket.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ax.cust.android.R;
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.impl.MarketService;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;

public class MarketReplayNewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_article);
        ((TextView)findViewById(R.id.titleText)).setText("出价");
        // Set once here, so what the user types survives leaving the screen and coming back.
        ((EditText)findViewById(R.id.edit_new_article)).setText(getIntent().getStringExtra("from"));
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Editable etext = ((EditText) findViewById(R.id.edit_new_article)).getText();
            // Placing the cursor after the last character lets typing continue after the prefilled
            // text.
            Selection.setSelection(etext, etext.length());
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    public void submitNewArticle(View view) {
        // replyId is parsed as an int, so a missing or non-numeric extra throws
        // NumberFormatException before any request is made.
        new MarketService().replay(this,
                ((EditText) findViewById(R.id.edit_new_article)).getText().toString(), Integer.parseInt(getIntent().getStringExtra("replyId")),
                new BaseRequest.OnNetWorkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Intent intent = new Intent(MarketReplayNewActivity.this,MarketDetialActivity.class);
                        // The detail screen gets the same replyId as a string under the key id.
                        intent.putExtra("id",MarketReplayNewActivity.this.getIntent().getStringExtra("replyId"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                    }

                    @Override
                    public void onFaild(Object error) {
                        // On failure the screen stays open with the typed text intact and the
                        // error's toString is shown.
                        AlertUtils.showDialog(error.toString(),MarketReplayNewActivity.this);
                    }

                    @Override
                    public void onProgress(long total, long current) {
                    }

                });
    }

}
