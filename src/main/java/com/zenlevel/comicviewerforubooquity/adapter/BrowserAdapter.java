/*
 * Shows the presenter's folder list as cards in a RecyclerView, using one holder type for every
 * row. createGridHolder sizes each card from the parent's measured width and AppConfig.layoutMode,
 * and stores that size in fields that bindItem later passes to the top crop used in list mode.
 * bindItem tints finished items and colors the card by AppConfig.viewMode. It then loads the
 * thumbnail with Glide from the server address plus the item's thumbnail link. A failed load that
 * the server check confirms, or offline mode, sends the app to the disconnected main screen. A tap
 * on a card opens the item in the comic or EPUB reader, chosen by its acquisition link.
 */
package com.zenlevel.comicviewerforubooquity.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevel.comicviewerforubooquity.archive.ArchiveResult;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter;
import com.zenlevel.comicviewerforubooquity.custom.CropTransformation;
import com.zenlevel.comicviewerforubooquity.download.ArchiveCheckTask;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

/**
 * Adapter over the browser's file listing, each shown as a card with a server thumbnail; the
 * grid or list look follows AppConfig.layoutMode.
 */
public class BrowserAdapter extends RecyclerView.Adapter {

    /**
     * Taken from the presenter in the constructor and used for resources, Glide requests and the
     * screens that AppUtils opens.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Supplies the item list and server credentials. The adapter keeps no list of its own and
     * reads the presenter's list on each count, bind and click.
     */
    private BrowserPresenter browser;
    /**
     * Holds the card size last computed in createGridHolder and shares it with bindItem for the
     * list-mode crop, so every bind uses the size of the most recently created holder.
     */
    private int itemWidth;
    private int itemHeight;

    /**
     * Builds the inflater once from the presenter's context so every createGridHolder call can
     * reuse it.
     */
    public BrowserAdapter(BrowserPresenter browser) {
        this.context = browser.getContext();
        this.inflater = LayoutInflater.from(context);
        this.browser = browser;
    }

    @Override
    public int getItemCount() {
        // Counts straight from the presenter's list, so the adapter must be notified after that
        // list changes, before RecyclerView asks for a position that no longer exists.
        return browser.getFolderList().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Always 0 from the base class: there is one row layout, and onCreateViewHolder ignores
        // viewType.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGridHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever returns BrowserGridViewHolder, so this cast holds for every
        // holder this adapter created.
        bindItem((BrowserGridViewHolder)holder, position);
    }

    /**
     * Inflates the card without attaching it to the parent, then replaces its layout params with a
     * fixed size. Grid mode fits three cards across in portrait and four in landscape, each 1.48
     * times as tall as it is wide. For a 1080 px wide parent in portrait that gives 360 by 532,
     * with 532.8 truncated. List mode uses the full width, with a height 1.1 times the width in
     * portrait or 0.4 times in landscape; a 1920 px wide landscape parent gives 1920 by 768.
     */
    public BrowserGridViewHolder createGridHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_browser_grid, parent, false);

        //set width and height
        if (AppConfig.layoutMode == 0) {
            // These wrap-content params are overwritten a few lines below, so the card ends up
            // with the computed fixed size.
            view.setLayoutParams(new RecyclerView.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            //get width and height
            if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // The size comes from the parent's width as measured when this holder is created.
                // Integer division drops any remainder pixels, so three 360 px columns fill
                // exactly 1080, while 1081 would leave 1 px unused.
                itemWidth = parent.getMeasuredWidth() / 3;
                itemHeight = (int) (itemWidth * 1.48);
            } else {
                itemWidth = parent.getMeasuredWidth() / 4;
                itemHeight = (int) (itemWidth * 1.48);
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        } else if (AppConfig.layoutMode == 1) {
            view.setLayoutParams(new RecyclerView.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            //get width and height
            if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // One card per row spanning the parent width; only the height factor differs
                // between the two orientations.
                itemWidth = parent.getMeasuredWidth();
                itemHeight = (int) (itemWidth * 1.1);
            } else {
                itemWidth = parent.getMeasuredWidth();
                itemHeight = (int) (itemWidth * 0.4);
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        }
        // Any layoutMode other than 0 or 1 keeps the layout params from inflation.
        return new BrowserGridViewHolder(view);
    }

    /**
     * Checks connectivity on every bind. When offline, nothing is bound and the disconnected main
     * screen is opened instead, in the final else branch. When online, the item at position is
     * read from the presenter and styled, and then its thumbnail request is started into the
     * holder's ImageView. Starting that request replaces any load still pending on a recycled
     * holder.
     */
    public void bindItem(final BrowserGridViewHolder holder, int position) {
        if (AppUtils.isOnlineMode(context)) {
            ComicItem comic = browser.getFolderList().get(position);

            //set thumbnail color state
            if (AppConfig.markFinished) {
                // Items for which isFinished is true are darkened by multiplying with dark grey;
                // the rest have the filter cleared so a recycled holder does not carry it over.
                if (browser.isFinished(comic)) {
                    holder.thumbnail.setColorFilter(ContextCompat.getColor(context, R.color.md_grey_900), PorterDuff.Mode.MULTIPLY);
                } else {
                    holder.thumbnail.clearColorFilter();
                }
            }

            //set card background color
            if (AppConfig.viewMode == 0) {
                // A viewMode outside 0 to 2 leaves the card's current background, which on a
                // recycled holder is whatever the previous bind set.
                holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
            } else if (AppConfig.viewMode == 1) {
                holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.md_blue_grey_800));
            } else if (AppConfig.viewMode == 2) {
                holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.black));
            }

            //build url
            String url = browser.getServer().getIpAddress() + comic.getLinkThumbnail();
            // The server address and the thumbnail link are joined as they are, with no separator
            // added. AppUtils wraps the result in a GlideUrl built with the server credentials.
            GlideUrl glideUrl = AppUtils.buildAuthGlideUrl(browser.getServer(), url);

            //grid
            if (AppConfig.layoutMode == 0) {
                // Grid mode shows the app icon while loading and center-crops the image to fill
                // the card. SOURCE keeps the original download in Glide's disk cache, so a later
                // load at a different size needs no new request.
                Glide.with(context)
                        .load(glideUrl)
                        .placeholder(IntentConstants.appIconRes)
                        .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                        // isShown is false if the card or any of its ancestors is hidden or
                        // detached, so the card is made visible once an image arrives. Returning
                        // false lets Glide put the drawable into the ImageView as usual.
                        if (!holder.card.isShown()) {
                            holder.card.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // On a failed load the server address is checked with an ArchiveCheckTask;
                        // a null result, or one not isSuccessful(), opens the disconnected main
                        // screen. Returning false keeps Glide's own failure handling.
                        final ServerCredentials serverCredentials = browser.getServer();
                        new ArchiveCheckTask(serverCredentials) {
                            @Override
                            protected void onPostExecute(ArchiveResult result) {
                                super.onPostExecute(result);
                                if (result != null) {
                                    if (!result.isSuccessful()) {
                                        AppUtils.openMainDisconnected(context, serverCredentials);
                                    }
                                } else {
                                    AppUtils.openMainDisconnected(context, serverCredentials);
                                }
                            }
                        }.execute(AppUtils.parseUrl(serverCredentials.getIpAddress()));
                        return false;
                    }
                })
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(holder.thumbnail);
            } else if (AppConfig.layoutMode == 1) {
                // List mode sends the same request, but instead of center-cropping it crops the
                // image to the stored itemWidth by itemHeight and keeps the image's top edge.
                Glide.with(context)
                        .load(glideUrl)
                        .placeholder(IntentConstants.appIconRes)
                        .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                        if (!holder.card.isShown()) {
                            holder.card.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // The same server check as in grid mode: a failed thumbnail runs
                        // ArchiveCheckTask on the parsed server address, and a null or
                        // unsuccessful result opens the disconnected main screen.
                        final ServerCredentials serverCredentials = browser.getServer();
                        new ArchiveCheckTask(serverCredentials) {
                            @Override
                            protected void onPostExecute(ArchiveResult result) {
                                super.onPostExecute(result);
                                if (result != null) {
                                    if (!result.isSuccessful()) {
                                        AppUtils.openMainDisconnected(context, serverCredentials);
                                    }
                                } else {
                                    AppUtils.openMainDisconnected(context, serverCredentials);
                                }
                            }
                        }.execute(AppUtils.parseUrl(serverCredentials.getIpAddress()));
                        return false;
                    }
                })
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .transform(new CropTransformation(context, itemWidth, itemHeight, CropTransformation.Alignment.TOP))
                        .into(holder.thumbnail);
            }
        } else {
            // Reached on every bind while offline, so each visible row can call this during a
            // single layout pass.
            AppUtils.openMainDisconnected(context, browser.getServer());
        }
    }

    /**
     * Holds the card and thumbnail found in the inflated layout and handles taps on the whole item
     * view. The TextViews are new views built from the context; they are not looked up in the
     * layout.
     */
    class BrowserGridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView countView;
        TextView pageView;
        TextView sizeView;
        ImageView thumbnail;
        TextView dateView;
        TextView nameView;
        CardView card;
        Typeface typeface;

        BrowserGridViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            titleView = new TextView(context);
            countView = new TextView(context);
            pageView = new TextView(context);
            sizeView = new TextView(context);
            thumbnail = view.findViewById(R.id.imageView);
            dateView = new TextView(context);
            nameView = new TextView(context);
            card = view.findViewById(R.id.cardView);
            typeface = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
        }

        /**
         * Hands the server, the item, the tapped view and the thumbnail to AppUtils, which opens
         * the comic reader; the final true flag is passed through unchanged.
         */
        private void openComic(View view, ComicItem comic) {
            //open book here
            AppUtils.openComic(context, browser.getServer(), comic, view, thumbnail, true);
        }

        private void openEpub(View view, ComicItem comic) {
            //open book here
            AppUtils.openEpub(context, browser.getServer(), comic, view, thumbnail, true);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the holder no longer maps to an item, for example while it is
            // being removed or before a pending layout, so the tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            AppUtils.preventDoubleClick();
            // The item is looked up by the current adapter position rather than the position used
            // at bind time, so a list that shifted since binding still opens the tapped row's
            // item.
            ComicItem comic = browser.getFolderList().get(getAdapterPosition());
            // Both type checks read the acquisition link, not the thumbnail link used for display.
            boolean isComic = AppUtils.isComicFile(comic.getLinkAcquisition());
            boolean isEpub = AppUtils.isEpubFile(comic.getLinkAcquisition());
            // The single | runs both checks. Comic archives and PDFs go to openComic, EPUBs go to
            // openEpub, and other types show a toast.
            if (isComic | AppUtils.isPdfFile(comic.getLinkAcquisition())) {
                openComic(view, comic);
            } else if (isEpub) {
                openEpub(view, comic);
            } else {
                Toast.makeText(context, R.string.file_type_not_supported, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
