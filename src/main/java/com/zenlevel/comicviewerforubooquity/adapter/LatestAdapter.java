/*
 * Binds the presenter's latest comics to cover cards in a RecyclerView, sizing each card from the
 * screen width and orientation and loading its cover through Glide from the current server.
 * Binding and cover-load failures share one fallback: when the app is offline, or a failed cover
 * load is followed by a failed server check, AppUtils.openMainDisconnected is called with the
 * current server. A tap on a card reads the item from the presenter's list at the tapped position
 * and hands it to the comic or EPUB opener, chosen by file type.
 */
package com.zenlevel.comicviewerforubooquity.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlevel.comicviewerforubooquity.archive.ArchiveResult;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.main.MainPresenter;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.download.ArchiveCheckTask;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.util.List;

public class LatestAdapter extends RecyclerView.Adapter<LatestAdapter.LatestViewHolder> {

    private final MainPresenter presenter;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Holds thumbnail links of finished comics; a card whose thumbnail link is in this list is
     * darkened while marking finished items is on.
     */
    private final List<String> finishedUrls;
    /**
     * Captured once from the presenter at construction and read by bindItem, while getItemCount
     * and the click handler ask the presenter for its list on every call.
     */
    private List<ComicItem> items;

    public LatestAdapter(MainPresenter presenter) {
        this.presenter = presenter;
        this.context = presenter.getContext();
        this.inflater = LayoutInflater.from(presenter.getContext());
        this.finishedUrls = presenter.getFinishedUrls();
        this.items = presenter.getLatestComics();
    }

    @Override
    public int getItemCount() {
        return presenter.getLatestComics().size();
    }

    public LatestViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.fragment_screen_slide_latest, parent, false);
        return new LatestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LatestViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * When offline, the holder is left untouched and the app switches to disconnected main
     * instead. When online, the method sets the finished tint, sizes the card, then starts an
     * asynchronous cover load that completes after this method returns.
     */
    public void bindItem(final LatestViewHolder holder, final int position) {
        if (AppUtils.isOnlineMode(context)) {
            String ipAddress = presenter.getCurrentServer().getIpAddress();

            // The filter is only set or cleared while marking is on, so with marking off a
            // recycled holder keeps whatever filter it last had.
            if (AppConfig.markFinished) {
                if (finishedUrls.contains(items.get(position).getLinkThumbnail())) {
                    holder.coverImage.setColorFilter(ContextCompat.getColor(context, R.color.md_grey_900), PorterDuff.Mode.MULTIPLY);
                } else {
                    holder.coverImage.clearColorFilter();
                }
            }

            int width = AppUtils.getScreenWidth(context);
            int height = AppUtils.getScreenHeight(context);

            // Portrait cards take 30% of the screen width and landscape cards 15%, truncated to
            // int: a 1080-wide portrait screen gives 324, a 1920-wide landscape screen gives 288.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                double percentPortrait = 0.30;
                holder.rootLayoutParams.width = (int) (width * percentPortrait);
            } else {
                double percentLandscape = 0.15;
                holder.rootLayoutParams.width = (int) (width * percentLandscape);
            }

            // rootLayoutParams is the object read in the holder's constructor, so it is changed in
            // place and set back to apply the new width.
            holder.rootLayout.setLayoutParams(holder.rootLayoutParams);

            // The thumbnail link is concatenated directly onto the server address, with no
            // separator added.
            String url = ipAddress + items.get(position).getLinkThumbnail();
            GlideUrl glideUrl = AppUtils.buildAuthGlideUrl(presenter.getCurrentServer(), url);

            // The full screen size is passed to override as the decode size, and source data is
            // kept in the disk cache; the app icon shows while loading and again on error.
            Glide
                    .with(context)
                    .load(glideUrl)
                    .placeholder(IntentConstants.appIconRes)
                    .error(IntentConstants.appIconRes)
                    .priority(Priority.LOW)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .dontAnimate()
                    .override(width, height)
                    .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                        // Returning false leaves Glide to place the image into the target as
                        // usual.
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }

                        // Returning false still lets Glide show the error drawable; the server
                        // check below runs in the background alongside it.
                        @Override
                        public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                            final ServerCredentials server = presenter.getCurrentServer();

                            // A failed cover load re-checks the server and falls back to disconnected mode if it is unreachable
                            new ArchiveCheckTask(server) {
                                @Override
                                protected void onPostExecute(ArchiveResult archiveResult) {
                                    super.onPostExecute(archiveResult);

                                    // Only a non-null, successful result keeps the current screen;
                                    // a null or unsuccessful result both lead to disconnected
                                    // main.
                                    if (archiveResult != null) {
                                        if (!archiveResult.isSuccessful()) {
                                            AppUtils.openMainDisconnected(context, server);
                                        }
                                    } else {
                                        AppUtils.openMainDisconnected(context, server);
                                    }
                                }
                            }.execute(AppUtils.parseUrl(server.getIpAddress()));

                            return false;
                        }
                    })
                    .into(holder.coverImage);
        } else {
            AppUtils.openMainDisconnected(context, presenter.getCurrentServer());
        }
    }

    @Override
    public LatestAdapter.LatestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Keeps the card views and the root's layout params so bindItem can resize the card without
     * looking them up again.
     */
    class LatestViewHolder extends RecyclerView.ViewHolder {

        View view;
        ImageView coverImage;
        CardView card;
        LinearLayout rootLayout;
        RecyclerView.LayoutParams rootLayoutParams;

        LatestViewHolder(View view) {
            super(view);
            this.view = view;
            this.coverImage = view.findViewById(R.id.latest_imageview);
            this.card = view.findViewById(R.id.latest_cardview);
            this.rootLayout = view.findViewById(R.id.latest_item_root);
            // The cast holds only when latest_item_root is the item layout's top view, since only
            // that view gets RecyclerView.LayoutParams from the list.
            this.rootLayoutParams = (RecyclerView.LayoutParams) rootLayout.getLayoutParams();

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder not yet bound or being removed reports NO_POSITION; the tap is
                    // ignored then, since reading the list at -1 would throw.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    AppUtils.preventDoubleClick();
                    // The item is read from the presenter's list at the current adapter position,
                    // not from the position given at bind time.
                    ComicItem item = presenter.getLatestComics().get(getAdapterPosition());

                    boolean isComic = AppUtils.isComicFile(item.getLinkAcquisition());
                    boolean isEpub = AppUtils.isEpubFile(item.getLinkAcquisition());
                    boolean isPdf = AppUtils.isPdfFile(item.getLinkAcquisition());

                    // Comics and PDFs open through openComic and EPUBs through openEpub. Any other
                    // file type only shows a toast.
                    if (isComic | isPdf) {
                        openComic(v, item);
                    } else if (isEpub) {
                        openEpub(v, item);
                    } else {
                        Toast.makeText(context, R.string.file_type_not_supported, Toast.LENGTH_SHORT).show();
                    }
                }

                private void openComic(View v, ComicItem item) {
                    AppUtils.openComic(context, presenter.getCurrentServer(), item, v, coverImage, false);
                }

                private void openEpub(View v, ComicItem item) {
                    AppUtils.openEpub(context, presenter.getCurrentServer(), item, v, coverImage, false);
                }
            });
        }
    }
}
