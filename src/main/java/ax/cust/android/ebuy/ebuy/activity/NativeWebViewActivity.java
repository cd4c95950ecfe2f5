/*
 * Shows a web page inside the app from the required "url" intent extra, with JavaScript on and
 * cached resources preferred over the network. Links open in the same WebView, and the back key
 * walks back through page history before closing the screen. The AnimationUtils loading animation
 * is removed when the page is nearly loaded, when a window closes, and when the screen pauses,
 * goes back or is destroyed.
 */
package ax.cust.android.ebuy.ebuy.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.utils.AnimationUtils;

public class NativeWebViewActivity extends AppCompatActivity {
    private WebView nativeWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_web_view);
        // Without the extra, the screen stays open with a toast and nativeWebView stays null,
        // which onDestroy and onKeyDown check for.
        if(!getIntent().hasExtra("url")){
            Toast.makeText(this,"数据错误",Toast.LENGTH_SHORT).show();
            return;
        }
      final String url= getIntent().getStringExtra("url");
        nativeWebView= (WebView) findViewById(R.id.nativeWebView);
        nativeWebView.getSettings().setJavaScriptEnabled(true);
        nativeWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        nativeWebView.loadUrl(url);
        nativeWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });
        nativeWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Effectively fires from 95 percent on, since any value of 95 or more is also
                // above 10.
                if(newProgress>10 &&newProgress>=95){
                    AnimationUtils.removeAnimation();
                }
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                AnimationUtils.removeAnimation();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnimationUtils.removeAnimation();
        if (nativeWebView != null) {
            nativeWebView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnimationUtils.removeAnimation();
    }

    public void back(View v){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && nativeWebView != null){
            // A history of exactly two entries finishes the screen; otherwise a page with history
            // goes back one step and consumes the key, and a page without history finishes the
            // screen.
            if (nativeWebView.copyBackForwardList().getSize() == 2) {
                finish();
            }
           if(nativeWebView.canGoBack()){
               nativeWebView.goBack();
               AnimationUtils.removeAnimation();
               return  true;
            }else{
                finish();
               AnimationUtils.removeAnimation();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
