/*
 * Binds the main screen's views to fields of a MainActivity. The constructor first lets the base
 * binding do its own lookups and keeps the target. It then finds eight views under the source view
 * by resource id and assigns each one, cast to its type, to the matching field.
 */
package com.zenlevel.comicviewerforubooquity.activity.main;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.github.ybq.android.spinkit.SpinKitView;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity_ViewBinding;

public class MainActivity_ViewBinding extends BaseActivity_ViewBinding {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup is required: a missing id or a view of the wrong type makes the call fail, and
    // the quoted field name appears in that failure message.
    target.textRecent = Utils.findRequiredViewAsType(source, R.id.textRecent, "field 'textRecent'", TextView.class);
    target.textEmpty = Utils.findRequiredViewAsType(source, R.id.textRecentEmpty, "field 'textEmpty'", TextView.class);
    target.textRecentMore = Utils.findRequiredViewAsType(source, R.id.textRecentMore, "field 'textRecentMore'", TextView.class);
    target.spinKitMain = Utils.findRequiredViewAsType(source, R.id.spin_kit_main, "field 'spinKitMain'", SpinKitView.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
    target.fabProgress = Utils.findRequiredViewAsType(source, R.id.fabProgress, "field 'fabProgress'", ProgressBar.class);
    target.mainScrollView = Utils.findRequiredViewAsType(source, R.id.main_scroll_view, "field 'mainScrollView'", ScrollView.class);
    target.textLatest = Utils.findRequiredViewAsType(source, R.id.textLatest, "field 'textLatest'", TextView.class);
  }
}
