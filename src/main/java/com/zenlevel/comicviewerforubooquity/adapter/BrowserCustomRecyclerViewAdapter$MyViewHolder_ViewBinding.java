/*
 * Fills the two text fields of a browser-list view holder by id from its item view and clears them
 * again in unbind. unbind may run only once: a second call throws.
 */
package com.zenlevel.comicviewerforubooquity.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenlevel.comicviewerforubooquity.R;

public class BrowserCustomRecyclerViewAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private BrowserCustomRecyclerViewAdapter.MyViewHolder target;

  public BrowserCustomRecyclerViewAdapter$MyViewHolder_ViewBinding(BrowserCustomRecyclerViewAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails at once if no view has that id or the view is not a TextView.
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.textTitle, "field 'textTitle'", TextView.class);
    target.textFolder = Utils.findRequiredViewAsType(source, R.id.textFolder, "field 'textFolder'", TextView.class);
  }

  @Override
  public void unbind() {
    BrowserCustomRecyclerViewAdapter.MyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textTitle = null;
    target.textFolder = null;
  }
}
