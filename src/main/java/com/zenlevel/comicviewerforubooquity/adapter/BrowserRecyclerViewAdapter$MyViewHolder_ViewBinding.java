/*
 * Looks up the title and folder text views of a browser-list holder when constructed and nulls
 * them in unbind. unbind clears its target first, so calling it a second time throws.
 */
package com.zenlevel.comicviewerforubooquity.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenlevel.comicviewerforubooquity.R;

public class BrowserRecyclerViewAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private BrowserRecyclerViewAdapter.MyViewHolder target;

  public BrowserRecyclerViewAdapter$MyViewHolder_ViewBinding(BrowserRecyclerViewAdapter.MyViewHolder target, View source) {
    this.target = target;

    // The lookup throws if the id is missing from the item view or the view found is not a
    // TextView.
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.textTitle, "field 'textTitle'", TextView.class);
    target.textFolder = Utils.findRequiredViewAsType(source, R.id.textFolder, "field 'textFolder'", TextView.class);
  }

  @Override
  public void unbind() {
    BrowserRecyclerViewAdapter.MyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textTitle = null;
    target.textFolder = null;
  }
}
