/*
 * Binds search results to grid cards that show a cover thumbnail and open the matching reader on
 * tap. onCreateViewHolder sizes each cell from the parent's width, the orientation and
 * AppConfig.layoutMode, and stores that size in columnWidth and cellHeight, which bindItem reads
 * again to crop covers in layout mode 1. bindItem loads the thumbnail with Glide, using a URL
 * built with the presenter's credentials. A failed load starts a server check that opens the
 * disconnected main screen if the server does not answer successfully. Taps go through the
 * ViewHolder, which picks the comic or EPUB opener from the item's acquisition link.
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
import com.zenlevel.comicviewerforubooquity.activity.search.SearchView2;
import com.zenlevel.comicviewerforubooquity.custom.CropTransformation;
import com.zenlevel.comicviewerforubooquity.download.ArchiveCheckTask;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

/**
 * Adapter over the search activity's results. It holds no copy of the list, so the item count, the
 * binding and the click lookup all read the presenter's current results.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    /**
     * Taken from the presenter once in the constructor and used for inflation, colors, Glide and
     * the openers.
     */
    private Context context;
    private LayoutInflater inflater;
    private SearchView2 presenter;

    /**
     * Size of the cell most recently made by onCreateViewHolder. bindItem reuses these values as
     * the crop size in layout mode 1, so a holder must be created before any bind in that mode.
     */
    private int cellHeight, columnWidth;

    public SearchAdapter(SearchView2 presenter) {
        this.presenter = presenter;
        context = presenter.getContext();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // The count is read live from the presenter, so the presenter's list must not change
        // without the adapter being notified, or bound positions can fall outside it.
        return presenter.getResults().size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_browser_grid, parent, false);

        // Only modes 0 and 1 set an explicit size; any other mode keeps the layout params the item
        // got when it was inflated.
        if (AppConfig.layoutMode == 0) {

            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // set columns size
            if (itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Three columns in portrait: a 1080-pixel-wide parent gives cells 360 wide and
                // (int)(360 * 1.48) = 532 high.
                columnWidth = parent.getMeasuredWidth() / 3;
                cellHeight = (int) (columnWidth * 1.48);
            } else {
                // Four columns in landscape: a 1920-pixel-wide parent gives 1920 / 4 = 480 wide
                // and (int)(480 * 1.48) = 710 high.
                columnWidth = parent.getMeasuredWidth() / 4;
                cellHeight = (int) (columnWidth * 1.48);
            }

            itemView.setLayoutParams(new RecyclerView.LayoutParams(columnWidth, cellHeight));
        } else if (AppConfig.layoutMode == 1) {

            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // set columns size
            if (itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Mode 1 uses one full-width cell per row; a 1080-pixel-wide parent gives cells
                // (int)(1080 * 1.1) = 1188 high.
                columnWidth = parent.getMeasuredWidth();
                cellHeight = (int) (columnWidth * 1.1);
            } else {
                columnWidth = parent.getMeasuredWidth();
                // In landscape the row is short: a 1920-pixel-wide parent gives (int)(1920 * 0.4)
                // = 768 high.
                cellHeight = (int) (columnWidth * .4);
            }

            itemView.setLayoutParams(new RecyclerView.LayoutParams(columnWidth, cellHeight));
        }

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // All binding happens in bindItem, which is public and takes the same holder and position.
        bindItem(holder, position);
    }

    public void bindItem(final ViewHolder holder, int position) {

        // Without a network the holder is left unbound and the disconnected main screen is opened
        // instead, once for each bind attempted while offline.
        if (AppUtils.isNetworkAvailable(context)) {

            ComicItem comicItem = presenter.getResults().get(position);

            // Finished items are darkened by multiplying the cover with a near-black grey. When
            // markFinished is off, the cover's filter is not changed here.
            if (AppConfig.markFinished) {
                if (presenter.isFinished(comicItem)) {
                    holder.coverImage.setColorFilter(ContextCompat.getColor(context, R.color.md_grey_900), PorterDuff.Mode.MULTIPLY);
                } else {
                    holder.coverImage.clearColorFilter();
                }
            }

            // set background color
            if (AppConfig.viewMode == 0) {
                // Any viewMode other than 0, 1 or 2 leaves the card's color as it was.
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
            } else if (AppConfig.viewMode == 1) {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.md_blue_grey_800));
            } else if (AppConfig.viewMode == 2) {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.black));
            }

            // The thumbnail link is appended directly to the server address, so the link must be a
            // path that follows on from it. AppUtils.buildAuthGlideUrl then pairs the result with
            // the presenter's credentials.
            String path = presenter.getCredentials().getIpAddress() + comicItem.getLinkThumbnail();
            GlideUrl url = AppUtils.buildAuthGlideUrl(presenter.getCredentials(), path);

            // Mode 0 center-crops the cover to the cell. Mode 1 crops it to columnWidth by
            // cellHeight, keeping the top. Any other layoutMode loads no image.
            if (AppConfig.layoutMode == 0) {
                Glide.with(context)
                        .load(url)
                        .placeholder(IntentConstants.appIconRes)
                        .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // A hidden card is made visible once its cover arrives.
                                if (!holder.cardView.isShown()) {
                                    holder.cardView.setVisibility(View.VISIBLE);
                                }
                                // Returning false lets Glide go on and put the image into the
                                // target.
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {

                                // check the server and report a connection error if it does not answer successfully
                                final ServerCredentials credentials = presenter.getCredentials();

                                // The check runs against the server address parsed from the
                                // credentials. A null result counts as disconnected, the same as
                                // an unsuccessful one.
                                new ArchiveCheckTask(credentials) {
                                    @Override
                                    protected void onPostExecute(ArchiveResult result) {
                                        super.onPostExecute(result);

                                        if (result != null) {
                                            if (!result.isSuccessful()) {
                                                AppUtils.openMainDisconnected(context, credentials);
                                            }
                                        } else {
                                            AppUtils.openMainDisconnected(context, credentials);
                                        }
                                    }
                                }.execute(AppUtils.parseUrl(credentials.getIpAddress()));

                                // Returning false leaves the failure to Glide's own handling of
                                // the target.
                                return false;
                            }
                        })
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(holder.coverImage);
            } else if (AppConfig.layoutMode == 1) {
                // Same placeholder, listener and disk caching as mode 0, with the fixed-size top
                // crop in place of centerCrop.
                Glide.with(context)
                        .load(url)
                        .placeholder(IntentConstants.appIconRes)
                        .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                if (!holder.cardView.isShown()) {
                                    holder.cardView.setVisibility(View.VISIBLE);
                                }
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {

                                // check the server and report a connection error if it does not answer successfully
                                final ServerCredentials credentials = presenter.getCredentials();

                                // Same server check and disconnect handling as in mode 0.
                                new ArchiveCheckTask(credentials) {
                                    @Override
                                    protected void onPostExecute(ArchiveResult result) {
                                        super.onPostExecute(result);

                                        if (result != null) {
                                            if (!result.isSuccessful()) {
                                                AppUtils.openMainDisconnected(context, credentials);
                                            }
                                        } else {
                                            AppUtils.openMainDisconnected(context, credentials);
                                        }
                                    }
                                }.execute(AppUtils.parseUrl(credentials.getIpAddress()));

                                return false;
                            }
                        })
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .transform(new CropTransformation(context, columnWidth, cellHeight, CropTransformation.Alignment.TOP))
                        .into(holder.coverImage);
            }

        } else {
            AppUtils.openMainDisconnected(context, presenter.getCredentials());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Holds the cover image and card of one cell and handles taps on the whole cell.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText, titleTextUnused, sizeText, pageText, dateText, countText;
        ImageView coverImage;
        CardView cardView;
        Typeface typeface;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleText = new TextView(context);
            titleTextUnused = new TextView(context);
            pageText = new TextView(context);
            sizeText = new TextView(context);
            coverImage = itemView.findViewById(R.id.imageView);
            dateText = new TextView(context);
            countText = new TextView(context);
            cardView = itemView.findViewById(R.id.cardView);
            // The typeface is read from the app's assets each time a holder is created.
            typeface = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
        }

        private void openComic(View v, ComicItem comicItem) {
            AppUtils.openComic(context, presenter.getCredentials(), comicItem, v, coverImage, true);
        }

        private void openEpub(View v, ComicItem comicItem) {
            AppUtils.openEpub(context, presenter.getCredentials(), comicItem, v, coverImage, true);
        }

        @Override
        public void onClick(View v) {
            // A tap on a row whose place in the list is being changed opens nothing.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            AppUtils.preventDoubleClick();

            // The position is read again at tap time rather than kept from binding, so the lookup
            // follows the presenter's current list.
            ComicItem comicItem = presenter.getResults().get(getAdapterPosition());
            boolean comicOrRar = AppUtils.isComicFile(comicItem.getLinkAcquisition());
            boolean epub = AppUtils.isEpubFile(comicItem.getLinkAcquisition());
            boolean pdf = AppUtils.isPdfFile(comicItem.getLinkAcquisition());

            // Comic archives and PDFs both go to the comic opener, and EPUBs go to the EPUB
            // opener. A link that matches none of the three only shows a toast.
            if (comicOrRar | pdf) {
                openComic(v, comicItem);
            } else if (epub) {
                openEpub(v, comicItem);
            } else {
                Toast.makeText(context, R.string.file_type_not_supported, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
