/*
 * Shows the server's web interface in a WebView and drives it: it signs in automatically, answers
 * HTTP auth requests, asks the user about certificate errors, and maps swipes and the back key
 * onto clicks on page elements. onCreate reads credentials from the launching Intent or, failing
 * that, from default shared preferences. setupWebView then configures the view and loads the
 * server address, and onPause writes the credentials back. Page actions run JavaScript through
 * evaluateScript and clickElement, which use evaluateJavascript on KitKat and later and
 * javascript: URLs before that. FlingListener turns a horizontal fling into nextPage or
 * previousPage, and each of those picks an element id from the current URL.
 */
package com.zenlevel.comicviewerforubooquity.activity.webview;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity;
import com.zenlevel.comicviewerforubooquity.activity.main.MainActivity;
import com.zenlevel.comicviewerforubooquity.custom.CustomWebView;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

public class WebViewActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Both stay null until onCreate assigns them; saveCredentials writes through the editor on
     * every pause.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Assigned only in setupWebView's online branch; otherwise it stays null.
     */
    private CustomWebView webView = null;
    /**
     * Filled by loadCredentials and written back to preferences in onPause.
     */
    private ServerCredentials credentials;

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJavascriptString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * KitKat and later run the script with evaluateJavascript and discard its result; older
     * versions load it as a javascript: URL, which is why every script passed here begins with
     * that prefix.
     */
    private void evaluateScript(String script) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript(script, null);
        else
            webView.loadUrl(script);
    }

    /**
     * On KitKat and later, first reads the element's className and clicks only if it lacks hidden;
     * the value arrives JSON-encoded, such as "arrow hidden" with its quotes, which contains still
     * matches. Older versions click without the check. elementId is placed inside single quotes in
     * both scripts.
     */
    private void clickElement(final String elementId) {
        final String classNameScript = "javascript:document.getElementById('" + elementId + "').className;";
        final String clickScript = "javascript:(function(){document.getElementById('" + elementId + "').click();})()";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            ValueCallback<String> callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (!value.contains("hidden"))
                        webView.loadUrl(clickScript);
                }
            };
            webView.evaluateJavascript(classNameScript, callback);
        } else
            webView.loadUrl(clickScript);
    }

    private void loadCredentials(Intent intent) {
        // Same source order as SearchInteractor.restoreCredentials: Intent extras first, then the
        // current1* preferences.
        String nickName = intent.hasExtra("currentNickName") ? intent.getStringExtra("currentNickName") : null;
        String ipAddress = intent.hasExtra("currentIpAddress") ? intent.getStringExtra("currentIpAddress") : null;
        String userName = intent.hasExtra("currentUserName") ? intent.getStringExtra("currentUserName") : null;
        String passWord = intent.hasExtra("currentPassWord") ? intent.getStringExtra("currentPassWord") : null;
        credentials = new ServerCredentials(nickName, ipAddress, userName, passWord);
        // All four fields are replaced from preferences when the Intent lacks currentIpAddress,
        // even if it carried a user name.
        if (credentials.getIpAddress() == null) {
            nickName = prefs.getString("current1NickName", null);
            ipAddress = prefs.getString("current1IpAddress", null);
            userName = prefs.getString("current1UserName", null);
            passWord = prefs.getString("current1PassWord", null);
            credentials = new ServerCredentials(nickName, ipAddress, userName, passWord);
        }
        setCredentials(credentials);
    }

    private void setupContentView() {
        if (AppConfig.immersiveBrowser)
            setFullScreen();
        applyTheme();
        // The layout set here is what setupWebView searches for R.id.webView.
        setContentView(R.layout.activity_web_view);
    }

    private void saveCredentials() {
        // Writes the same current1* keys that loadCredentials falls back to, so a later launch
        // without extras reuses this server.
        if (credentials != null) {
            prefsEditor.putString("current1NickName", credentials.getNickName());
            prefsEditor.putString("current1IpAddress", credentials.getIpAddress());
            prefsEditor.putString("current1UserName", credentials.getUserName());
            prefsEditor.putString("current1PassWord", credentials.getPassWord());
            prefsEditor.apply();
        }
    }

    private void setupWebView() {
        // Needs online mode and a server address; otherwise the main screen opens in disconnected
        // mode and no page is loaded.
        if (AppUtils.isOnlineMode(this) && credentials != null && credentials.getIpAddress() != null) {
            webView = findViewById(R.id.webView);
            final String ipAddress = credentials.getIpAddress();
            final String userName = credentials.getUserName();
            final String passWord = credentials.getPassWord();
            if (ipAddress != null) {
                String cleanIpAddress = ipAddress.replace("/opds-comics/", "");
                // JavaScript is needed for the login script, the URL report and every element
                // click.
                webView.getSettings().setJavaScriptEnabled(true);
                // Lays the page out at its own width and zooms out to fit; pinch zoom stays on
                // while the on-screen zoom buttons are hidden.
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // The login script runs only on pages whose URL holds none of the four words,
                        // so the listings and readers are left alone.
                        if (!url.contains("comics") && !url.contains("books") && !url.contains("comicreader") && !url.contains("bookreader")) {
                            // Fills loginfield and passwordfield and submits the form named
                            // loginbutton. The values are escaped first, so a password such as
                            // it's goes in as it\'s and cannot end the literal early.
                            evaluateScript("javascript: {" +
                                    "document.getElementById('loginfield').value = '" + escapeJavascriptString(userName) + "';" +
                                    "document.getElementById('passwordfield').value = '" + escapeJavascriptString(passWord) + "';" +
                                    "var frms = document.getElementsByName('loginbutton');" +
                                    "frms[0].submit(); };");
                            // A synthetic click on the element with id loginbutton follows the
                            // submit.
                            evaluateScript("javascript:(function(){l=document.getElementById('loginbutton');e=document.createEvent('HTMLEvents');e.initEvent('click',true,true);l.dispatchEvent(e);})()");
                        }
                        // Runs on every finished page, including those the login script skips, so
                        // the final URL of each page is reported.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                            view.evaluateJavascript("javascript:window.android.onUrlChange(window.location.href);", null);
                        else
                            view.loadUrl("javascript:window.android.onUrlChange(window.location.href);");
                    }

                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                        // Only the server's own host gets the stored credentials; any other host's
                        // challenge is cancelled.
                        if (host.equalsIgnoreCase(Uri.parse(ipAddress).getHost()))
                            handler.proceed(userName, passWord);
                        else
                            super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                        // Shows the status code and reason, such as 404 Not Found; it fires for
                        // any failing resource on the page, not only the main document.
                        Toast.makeText(WebViewActivity.this, errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                        // The load waits until the user answers: continue calls proceed and cancel
                        // calls cancel. Only the primary error chooses the message, and any other
                        // code keeps the generic text.
                        AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                        String message = "SSL Certificate error.";
                        switch (error.getPrimaryError()) {
                            case SslError.SSL_UNTRUSTED:
                                message = "The certificate authority is not trusted.";
                                break;
                            case SslError.SSL_EXPIRED:
                                message = "The certificate has expired.";
                                break;
                            case SslError.SSL_IDMISMATCH:
                                message = "The certificate Hostname mismatch.";
                                break;
                            case SslError.SSL_NOTYETVALID:
                                message = "The certificate is not yet valid.";
                                break;
                        }
                        message += " Do you want to continue anyway?";
                        builder.setTitle("SSL Certificate Error");
                        builder.setMessage(message);
                        builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.proceed();
                            }
                        });
                        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                        builder.create().show();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Both branches return the default decision, so the WebView loads the URL
                        // itself; when offline, the main screen is also opened in disconnected
                        // mode.
                        boolean override = false;
                        if (AppUtils.isOnlineMode(WebViewActivity.this)) {
                            override = super.shouldOverrideUrlLoading(view, request);
                        } else {
                            AppUtils.openMainDisconnected(WebViewActivity.this, credentials);
                            override = super.shouldOverrideUrlLoading(view, request);
                        }
                        return override;
                    }
                });
                // Online mode is checked again here; if it has changed since the check above, the
                // main screen opens instead of the server page.
                if (AppUtils.isOnlineMode(this))
                    webView.loadUrl(cleanIpAddress);
                else
                    startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
            // Swipe handling exists only when this online branch ran.
            webView.setGestureDetector(new GestureDetector(new FlingListener()));
        } else {
            AppUtils.openMainDisconnected(this, credentials);
        }
    }

    /**
     * The element is picked from the current URL and the first match wins: /comicreader/ gives
     * leftbar, /comics/ or /books/ gives arrowleft, /epubreader/ gives prevchapter; on any other
     * page nothing happens.
     */
    private void previousPage() {
        if (webView.getUrl().contains("/comicreader/"))
            clickElement("leftbar");
        else if (webView.getUrl().contains("/comics/") | webView.getUrl().contains("/books/"))
            clickElement("arrowleft");
        else if (webView.getUrl().contains("/epubreader/"))
            clickElement("prevchapter");
    }

    /**
     * Forward counterpart of previousPage, using the matching right-side elements.
     */
    private void nextPage() {
        if (webView.getUrl().contains("/comicreader/"))
            clickElement("rightbar");
        else if (webView.getUrl().contains("/comics/") | webView.getUrl().contains("/books/"))
            clickElement("arrowright");
        else if (webView.getUrl().contains("/epubreader/"))
            clickElement("nextchapter");
    }

    @Override
    public void onBackPressed() {
        // Back closes an open start drawer, then an open end drawer. After that, on KitKat and
        // later, it checks the book and comic detail panels before acting on the page. Below
        // KitKat, with no drawer open, it does nothing.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (drawer != null && drawer.isDrawerOpen(GravityCompat.END))
            drawer.closeDrawer(GravityCompat.END);
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            ValueCallback<String> bookDetails = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value.contains("inline"))
                        clickElement("details_close");
                    else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        ValueCallback<String> comicDetails = new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                // A shown panel (its style contains inline) is closed first.
                                // Otherwise the URL decides: the comic reader goes back in
                                // history, listings click arrowup, the epub reader calls
                                // parent.closeBook, and any other page takes the default back
                                // action, which leaves the activity.
                                if (value.contains("inline"))
                                    clickElement("details_close");
                                else if (webView.getUrl().contains("/comicreader/"))
                                    evaluateScript("javascript:history.back();");
                                else if (webView.getUrl().contains("/comics/") | webView.getUrl().contains("/books/"))
                                    clickElement("arrowup");
                                else if (webView.getUrl().contains("/epubreader/"))
                                    evaluateScript("javascript:parent.closeBook();");
                                else
                                    WebViewActivity.super.onBackPressed();
                            }
                        };
                        webView.evaluateJavascript("javascript:document.getElementById('comicdetails').getAttribute(\"style\");", comicDetails);
                    }
                }
            };
            // The style attribute comes back JSON-encoded, for example "display: inline;" with its
            // quotes, or null when the attribute is absent.
            webView.evaluateJavascript("javascript:document.getElementById('bookdetails').getAttribute(\"style\");", bookDetails);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the shared start mode as 4; the search screen sets 3.
        AppConfig.startMode = 4;
        applyScreenOrientation();
        setupContentView();
        setupToolbar();
        // Preferences must exist before loadCredentials, which falls back to them.
        // setupWebView then needs both the credentials and the layout set by
        // setupContentView.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        loadCredentials(getIntent());
        setupWebView();
    }

    @Override
    protected void onPause() {
        // Credentials are saved before super.onPause, on every pause.
        saveCredentials();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Turns a fling into a page turn; the int constants are the return codes of swipeDirection.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        private static final int NONE = 0;
        private static final int UP = 1;
        private static final int LEFT = 2;
        private static final int DOWN = 3;
        private static final int RIGHT = 4;

        private int swipeDirection(float x1, float y1, float x2, float y2) {
            // y is subtracted in reverse because screen y grows downward, so 90 means up, 0 right
            // and ±180 left. For example, (0,100) to (100,0) gives 45, which is RIGHT. Exactly
            // -180 or -45 returns NONE; a perfectly level leftward swipe gives 180, which is LEFT.
            double angle = Math.toDegrees(Math.atan2(y1 - y2, x2 - x1));
            // Boundary angles: exactly 135 passes both the UP and the LEFT tests and returns UP,
            // 45 returns RIGHT and -135 returns DOWN.
            if (angle > 45 && angle <= 135)
                return UP;
            else if ((angle >= 135 && angle <= 180) || (angle < -135 && angle > -180))
                return LEFT;
            else if (angle < -45 && angle >= -135)
                return DOWN;
            else if (angle > -45 && angle <= 45)
                return RIGHT;
            else
                return NONE;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean consumed = false;
            // Only the start and end points decide the direction; fling speed plays no part. Left
            // turns to the next page and right to the previous one. Up, down or none return false,
            // so the fling is not consumed.
            int direction = swipeDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY());
            switch (direction) {
                case LEFT:
                    nextPage();
                    consumed = true;
                    break;
                case RIGHT:
                    previousPage();
                    consumed = true;
            }
            return consumed;
        }
    }

}
