/*
 * Reuses the new-article layout as a reply screen. The "from" extra becomes an HTML link placed in
 * front of the typed text, and the reply goes to ChatService.replay with the integer "type" and
 * "pid" extras. If reading the extras fails in onCreate, the screen closes at once.
 */
package ax.cust.android.chat.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.impl.ChatService;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;

public class ReplayArticleActivity extends BaseActivity implements View.OnClickListener{

    private EditText edit_new_article;
    private int pid;
    /**
     * Built once in onCreate and put in front of every reply's text.
     */
    String replyPrefix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_article);
        ((TextView)findViewById(R.id.titleText)).setText("回帖");
        edit_new_article = (EditText) findViewById(R.id.edit_new_article);

        try{
            String from  = getIntent().getStringExtra("from");
            // Html.toHtml wraps the text in a p element with dir "ltr", and the replace calls
            // strip it so only the link remains; for from "Ann" this leaves an a element with href
            // "#" and the text Ann.
            replyPrefix = Html.toHtml(Html.fromHtml("<a href=\"#\">"+from+"</a>")).replace("<p dir=\"ltr\">","").replace("</p>","");
            App.log("设置HTML  "+  replyPrefix);
            edit_new_article.setHint(from);
            // pid arrives as a string extra; a missing or non-numeric value throws, and the catch
            // closes the screen.
            pid = Integer.parseInt(getIntent().getStringExtra("pid"));
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Editable spanText = edit_new_article.getText();
        // Moves the cursor to the end of the text each time the screen is shown.
        Selection.setSelection(spanText, spanText.length());
    }

    public void submitNewArticle(View view) {

        // There is no length check here, unlike the new-article screen, and type is parsed from
        // its extra on each submit.
        new ChatService().replay(ReplayArticleActivity.this, replyPrefix + ((EditText) findViewById(R.id.edit_new_article)).getText().toString(), new BaseRequest.OnNetWorkCallback() {
            @Override
            public void onSuccess(Object response) {
                Toast.makeText(ReplayArticleActivity.this, "回复成功",Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFaild(Object response) {

                AlertUtils.showDialog(response.toString(), ReplayArticleActivity.this);
            }


            @Override
            public void onProgress(long total, long current) {

            }
        }, Integer.parseInt(getIntent().getStringExtra("type")), pid);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        App.log("onLowMemory");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
