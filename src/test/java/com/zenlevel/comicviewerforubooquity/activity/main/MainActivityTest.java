package com.zenlevel.comicviewerforubooquity.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zenlevel.comicviewerforubooquity.AboutText;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.TestLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TestLibrary library;

    @Before
    public void startServer() throws Exception {
        library = TestLibrary.start();
    }

    @After
    public void stopServer() {
        library.stop();
    }

    @Test
    public void startsOnTheWelcomeViewWithNoServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestLibrary.waitFor("the welcome view", () -> activity.findViewById(R.id.textAboutVersion) != null);

        View welcome = activity.findViewById(R.id.main_layout_welcome);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals("App Version: 1.10.0", ((TextView) activity.findViewById(R.id.textAboutVersion)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textAboutBuildDate)).getText().toString().startsWith("Build Date: "));
        assertEquals(AboutText.appDescription, ((TextView) activity.findViewById(R.id.textAboutInfo)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textAboutDisclaimer)).getText().toString().contains("independent third party"));
    }
}
