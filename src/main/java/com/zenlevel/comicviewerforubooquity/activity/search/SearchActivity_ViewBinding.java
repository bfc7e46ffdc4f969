/*
 * Binds each @BindView field of SearchActivity to its view in the source hierarchy by id, after
 * the BaseActivity_ViewBinding constructor runs. ButterKnife.bind(this) in SearchActivity.onCreate
 * leads here, so those fields hold views only after that call.
 */
package com.zenlevel.comicviewerforubooquity.activity.search;

import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.internal.Utils;

import com.github.ybq.android.spinkit.SpinKitView;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity_ViewBinding;
import com.zenlevel.comicviewerforubooquity.custom.CustomRecyclerView;

public class SearchActivity_ViewBinding extends BaseActivity_ViewBinding {

    private SearchActivity target;

    /**
     * Each lookup fails with an error naming the field if its id is missing from source or the
     * view has another type. So both layouts that initLayout may set need all eight ids.
     */
    public SearchActivity_ViewBinding(SearchActivity target, View source) {
        super(target, source);
        this.target = target;

        target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appBarLayout, "field 'appBarLayout'", AppBarLayout.class);
        // Bound here, although initLayout has already hidden this view through findViewById.
        target.pathScrollView = Utils.findRequiredViewAsType(source, R.id.browser_path_scrollview, "field 'pathScrollView'", HorizontalScrollView.class);
        target.fileRecyclerView = Utils.findRequiredViewAsType(source, R.id.browser_file_recycler_view, "field 'fileRecyclerView'", CustomRecyclerView.class);
        target.spinKitBrowser = Utils.findRequiredViewAsType(source, R.id.spin_kit_browser, "field 'spinKitBrowser'", SpinKitView.class);
        target.browserError = Utils.findRequiredViewAsType(source, R.id.browser_layout_error, "field 'browserError'", RelativeLayout.class);
        target.buttonPrevious = Utils.findRequiredViewAsType(source, R.id.buttonPrevious, "field 'buttonPrevious'", Button.class);
        target.buttonNext = Utils.findRequiredViewAsType(source, R.id.buttonNext, "field 'buttonNext'", Button.class);
        target.buttonBar = Utils.findRequiredViewAsType(source, R.id.buttonBar, "field 'buttonBar'", LinearLayout.class);
    }
}
