/*
 * Activity that sets its layout when created and passes a one-element array holding a fixed URL to
 * the field's a(String[]). Its d.a_2 method a(List) walks each b_2 in the list and prints three
 * values from every a_2.a_3 item to standard output. onDestroy then calls a() on the same d
 * instance.
 */
package com.zenlevel.comicviewerforubooquity.activity.rss;

import android.os.Bundle;

import com.b.a.a.a.a_2;
import com.b.a.a.a.b_2;
import com.b.a.a.a.d;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity;

import java.util.List;

public class RssActivity extends BaseActivity implements d.a_2 {

    /**
     * Built with this activity as the d.a_2 argument when the object is constructed, so it exists
     * before onCreate runs.
     */
    private d rssReader = new d(this);

    private void loadFeeds(String[] arrFeeds) {
        rssReader.a(arrFeeds);
    }

    @Override
    public void a(String str) {
    }

    @Override
    public void a(List<b_2> list) {
        // A null list prints nothing.
        if (list != null) {
            for (b_2 feed : list) {
                for (a_2.a_3 item : feed.a().a()) {
                    System.out.println(item.a());
                    System.out.println(item.c());
                    System.out.println(item.b());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_rss);
        loadFeeds(new String[]{"http://vaemendis.net/ubooquity/feed.php?rss"});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rssReader.a();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
