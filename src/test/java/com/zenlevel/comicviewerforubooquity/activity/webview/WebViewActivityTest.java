/*
 * One Robolectric test runs the drawer's web view against a server that needs the user "reader"
 * and the password "secret". MainActivity, holding those credentials, starts WebViewActivity from
 * its left drawer. The test then checks the URL loaded, which hosts get credentials on an HTTP
 * auth request, and that a leftward swipe on the reader page evaluates the right bar's JavaScript.
 */
package com.zenlevel.comicviewerforubooquity.activity.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.TestLibrary;
import com.zenlevel.comicviewerforubooquity.activity.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private TestLibrary library;

    @Before
    public void startServer() throws Exception {
        // A user and password make the server ask for HTTP Basic auth on every OPDS request; the
        // web root "/" stays open and serves the login form.
        library = TestLibrary.start("reader", "secret");
    }

    @After
    public void stopServer() {
        library.stop();
    }

    @Test
    public void drawerWebViewLoadsTheWebAddressAnswersHttpAuthAndSwipesTurnPages() {
        library.storeAsCurrent(RuntimeEnvironment.getApplication(), "reader", "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer action is used only once MainActivity.pendingServerUrl holds the stored
        // server's address, so the web view is opened for that server.
        TestLibrary.waitFor("the stored server", () -> library.address().equals(MainActivity.pendingServerUrl));

        NavigationView drawer = main.findViewById(R.id.nav_view_left);
        drawer.getMenu().performIdentifierAction(R.id.nav_webview, 0);
        // Idling the main looper runs the work the drawer action posts, after which the
        // WebViewActivity intent has been started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The web view loads the server's root, the web interface, not the OPDS address.
        assertEquals("http://127.0.0.1:" + library.server.getPort(), shadowOf(webView).getLastLoadedUrl());

        // The handler's proceed arguments are caught in this array, which the anonymous class can
        // write to though it could not reassign a local variable.
        final String[] answer = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answer[0] = user;
                answer[1] = password;
            }
        };
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "comics");
        assertArrayEquals(new String[] {"reader", "secret"}, answer);
        // a page's resource from another host asks too: it gets no credentials
        answer[0] = null;
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "images.example.org", "comics");
        assertNull(answer[0]);

        // A leftward swipe in the web reader clicks its right bar: the next page.
        webView.loadUrl("http://127.0.0.1:" + library.server.getPort() + "/comicreader/reader.html");
        // The swipe runs from x 300 to x 100 over 40 ms, with y drifting only 10 pixels: a
        // leftward horizontal move of 200 pixels.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 200, 205, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 100, 210, 0));
        // The page turn shows as the JavaScript last evaluated in the web view, which reads the
        // right bar's className.
        assertEquals("javascript:document.getElementById('rightbar').className;", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
