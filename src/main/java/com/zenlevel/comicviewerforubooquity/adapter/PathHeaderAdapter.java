/*
 * Shows the presenter's folder path as a row of breadcrumb segments, one per item of the list
 * returned by getPath(). The presenter's path position counts from 1, and the segment at index
 * position - 1 is drawn as current: it is animated, highlighted and scrolled into view after
 * layout. Tapping a segment moves the path position to it, rebinds every segment so the highlight
 * follows, and asks the presenter to open that item.
 */
package com.zenlevel.comicviewerforubooquity.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;

import java.util.List;

public class PathHeaderAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Set once from getPath() in the constructor; count and bind read this field and do not call
     * getPath again.
     */
    private List<ComicItem> items;
    private LayoutInflater inflater;
    private BrowserPresenter browser;

    public PathHeaderAdapter(BrowserPresenter browser) {
        this.browser = browser;
        this.context = browser.getContext();
        this.items = browser.getPath();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHeaderHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeader((PathHeaderViewHolder)holder, position);
    }

    public PathHeaderViewHolder createHeaderHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.header_path_linearlayout, parent, false);
        return new PathHeaderViewHolder(view);
    }

    public void bindHeader(final PathHeaderViewHolder holder, final int position) {
        final ComicItem comic = items.get(position);
        // A path position of 3 marks index 2 as current, and a position of 0 marks no segment.
        final boolean current = position + 1 == browser.getPathPosition();

        holder.pathText.setText(comic.getTitle());

        //set path text as current or not
        if (current) {
            // Grows the text from 90% to full size around its center over 200 ms each time the
            // current segment is bound.
            ScaleAnimation animation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(200);
            holder.pathText.startAnimation(animation);
            holder.pathText.setTypeface(null, Typeface.BOLD);
            holder.pathText.setTextSize(14);
            holder.pathText.setTextColor(ContextCompat.getColor(context, R.color.lightColorAccent));

            //scroll to it after layout is complete
            holder.pathText.post(new Runnable() {
                @Override
                public void run() {
                    final int left = holder.itemView.getLeft();
                    browser.scrollPathTo(left, 0);
                }
            });

        } else {
            // Both branches set the typeface and size, so a recycled holder never keeps the bold
            // 14 sp style of the current segment.
            holder.pathText.setTypeface(null, Typeface.NORMAL);
            holder.pathText.setTextSize(12);

            //set text color by app theme
            if (AppConfig.viewMode == 0) {
                holder.pathText.setTextColor(ContextCompat.getColor(context, R.color.dividerColor));
            } else if (AppConfig.viewMode == 1) {
                // viewMode 1 and 2 share one color; any other value keeps the color from the
                // holder's previous bind.
                holder.pathText.setTextColor(ContextCompat.getColor(context, R.color.secondaryText));
            } else if (AppConfig.viewMode == 2) {
                holder.pathText.setTextColor(ContextCompat.getColor(context, R.color.secondaryText));
            }
        }

        //show chevron
        if (position > 0) {
            // Every segment after the first shows a white-tinted chevron. On the first segment it
            // is GONE, so it takes no space.
            holder.chevron.setColorFilter(ContextCompat.getColor(context, R.color.white));
            holder.chevron.setVisibility(View.VISIBLE);
        } else {
            holder.chevron.setVisibility(View.GONE);
        }
    }

    class PathHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView pathText;
        AppCompatImageView chevron;

        PathHeaderViewHolder(View view) {
            super(view);
            pathText = view.findViewById(R.id.headerPathText);
            chevron = view.findViewById(R.id.headerChevron);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    // Stored one-based to match bindHeader. All segments are rebound so the
                    // highlight and scroll move to the tapped one, and then the presenter opens it
                    // with null as the second argument.
                    browser.setPathPosition(position + 1);
                    PathHeaderAdapter.this.notifyDataSetChanged(); //refresh if clicked
                    ComicItem comic = items.get(position);
                    browser.openItem(comic, null);
                }
            });
        }
    }
}
