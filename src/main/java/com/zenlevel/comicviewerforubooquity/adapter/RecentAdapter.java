/*
 * Binds the presenter's recent comics to larger cards that show a cover, a reading-progress bar
 * and a link to the item's series. Each cover is fetched through Glide from the server recorded on
 * the item, with credentials from the presenter's current server; the card, progress bar and
 * series link fade in only once the image is ready. A tap opens the reader by file type, the
 * series link opens BrowserActivity, and a long press offers to delete the item from the recent
 * list with a Snackbar undo. Offline binding, and failed loads followed by a failed server check,
 * fall back to disconnected main.
 */
package com.zenlevel.comicviewerforubooquity.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserActivity;
import com.zenlevel.comicviewerforubooquity.activity.main.MainPresenter;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.download.ArchiveCheckTask;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.util.List;

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentViewHolder> {

    private final MainPresenter presenter;
    private final LayoutInflater inflater;
    /**
     * Holds thumbnail links of finished comics, taken once from the presenter; a matching card is
     * tinted dark while marking is on.
     */
    private final List<String> finishedUrls;
    private final Context context;

    public RecentAdapter(MainPresenter presenter) {
        this.presenter = presenter;
        this.context = presenter.getContext();
        this.inflater = LayoutInflater.from(presenter.getContext());
        this.finishedUrls = presenter.getFinishedUrls();
    }

    /**
     * The count, like every lookup by position in this adapter, reads the presenter's recent list
     * at call time.
     */
    @Override
    public int getItemCount() {
        return presenter.getRecentComics().size();
    }

    public RecentViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.fragment_screen_slide_recent, parent, false);
        return new RecentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecentViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * When offline, nothing is bound and the app switches to disconnected main. When online, the
     * method shows the loading bar and sets tint, width and page progress. It then starts an
     * asynchronous cover load, and the load's listener finishes the card.
     */
    public void bindItem(final RecentViewHolder holder, final int position) {
        if (AppUtils.isOnlineMode(context)) {
            List<ComicItem> recentComicItemList = presenter.getRecentComics();
            // An item counts as EPUB here when its acquisition link ends in "epub" in any case; a
            // null link counts as not EPUB. The tap handler uses AppUtils.isEpubFile instead.
            boolean isEpub = recentComicItemList.get(position).getLinkAcquisition() != null && recentComicItemList.get(position).getLinkAcquisition().toLowerCase().endsWith("epub");
            // Shown on every bind and hidden only when the cover arrives, so after a failed load
            // it stays visible.
            holder.loadingBar.setVisibility(View.VISIBLE);
            // The base address comes from the item itself rather than from the current server.
            final String baseUrl = recentComicItemList.get(position).getServer();

            // As in the latest list, the tint is only touched while marking is on, so with marking
            // off a recycled holder keeps its previous filter.
            if (AppConfig.markFinished) {
                if (finishedUrls.contains(recentComicItemList.get(position).getLinkThumbnail())) {
                    holder.coverImage.setColorFilter(ContextCompat.getColor(context, R.color.md_grey_900), PorterDuff.Mode.MULTIPLY);
                } else {
                    holder.coverImage.clearColorFilter();
                }
            }

            int width = AppUtils.getScreenWidth(context);
            int height = AppUtils.getScreenHeight(context);

            // Portrait width is 65% of the screen, capped at 800 px: 1080 gives 702, which is
            // kept, while 1440 gives 936, which is cut to 800. Landscape uses 20% with no cap, so
            // 1920 gives 384.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                double percentPortrait = 0.65;
                int portraitWidth = (int) (width * percentPortrait);
                final int maxWidth = 800;
                if (portraitWidth > maxWidth) {
                    portraitWidth = maxWidth;
                }

                holder.rootParams.width = portraitWidth;
            } else {
                double percentLandscape = 0.20;
                holder.rootParams.width = (int) (width * percentLandscape);
            }

            ComicItem comicItem = recentComicItemList.get(position);

            // The bar's maximum is the last page index: a 20-page book gets max 19, and the bar is
            // full at current page 19.
            try {
                holder.pageProgress.setMax(comicItem.getTotalPages() - 1);
                holder.pageProgress.setProgress(comicItem.getCurrentPage());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            // rootParams is the object read in the holder's constructor, so setting it back
            // applies the new width.
            holder.root.setLayoutParams(holder.rootParams);

            // Epub covers load from the file path, other items from their first page at full width
            String url = isEpub
                    ? baseUrl + recentComicItemList.get(position).getLinkThumbnail()
                    : (baseUrl + recentComicItemList.get(position).getLinkPse())
                    .replace("{pageNumber}", "0")
                    .replace("{maxWidth}", "9999");
            // Credentials come from the presenter's current server, while the address was built
            // from the item's own server.
            GlideUrl glideUrl = AppUtils.buildAuthGlideUrl(presenter.getCurrentServer(), url);

            // Loaded at HIGH priority with no error drawable set; the decode size is the full
            // screen and source data is disk-cached.
            Glide
                    .with(context)
                    .load(glideUrl)
                    .priority(Priority.HIGH)
                    .placeholder(IntentConstants.appIconRes)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .override(width, height)
                    .dontAnimate()
                    .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                        // Only here are the loading bar hidden and the card, page bar and series
                        // link faded in; returning false lets Glide still set the image.
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.loadingBar.setVisibility(View.GONE);
                            AppUtils.fadeInView(holder.card);
                            AppUtils.fadeInView(holder.pageProgress);
                            AppUtils.fadeInView(holder.openSeriesText);
                            return false;
                        }

                        // Returning false lets Glide handle the failure as usual, while the
                        // background server check decides whether to leave the screen.
                        @Override
                        public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                            final ServerCredentials server = presenter.getCurrentServer();

                            // A failed cover load re-checks the server and falls back to disconnected mode if it is unreachable
                            new ArchiveCheckTask(server) {
                                @Override
                                protected void onPostExecute(ArchiveResult archiveResult) {
                                    super.onPostExecute(archiveResult);

                                    // A null or unsuccessful result both switch to disconnected
                                    // main; only a successful check leaves the list in place.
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
    public RecentAdapter.RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Keeps the card's views and root layout params; the listeners set in the constructor resolve
     * their item from the adapter position at the moment of the tap.
     */
    class RecentViewHolder extends RecyclerView.ViewHolder {

        ImageView coverImage;
        CardView card;
        ProgressBar loadingBar;
        TextView openSeriesText;
        ProgressBar pageProgress;
        LinearLayout root;
        RecyclerView.LayoutParams rootParams;

        RecentViewHolder(View v) {
            super(v);
            coverImage = v.findViewById(R.id.recent_item_image_view);
            card = v.findViewById(R.id.recent_item_card_view);
            loadingBar = v.findViewById(R.id.recent_item_loading_progress_bar);
            openSeriesText = v.findViewById(R.id.recent_item_open_series_text);
            pageProgress = v.findViewById(R.id.recent_item_page_progress_bar);
            root = v.findViewById(R.id.recent_item_root);
            rootParams = (RecyclerView.LayoutParams) root.getLayoutParams();

            // The series link checks online mode again at tap time and passes the whole item to
            // BrowserActivity under browserPageKey, so ComicItem must be accepted by putExtra as
            // Serializable or Parcelable.
            openSeriesText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on a holder with no adapter position, not yet bound or being removed,
                    // are ignored so the list is never read at -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (AppUtils.isOnlineMode(context)) {
                        ComicItem item = presenter.getRecentComics().get(getAdapterPosition());
                        item.setSeries(item.getSeries());

                        Intent intent = new Intent(context, BrowserActivity.class);
                        intent.putExtra(IntentConstants.browserPageKey, item);
                        context.startActivity(intent);
                    } else {
                        AppUtils.openMainDisconnected(context, presenter.getCurrentServer());
                    }
                }
            });

            // This uses the same type dispatch as the latest list: comic and PDF files share
            // openComic.
            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    AppUtils.preventDoubleClick();
                    ComicItem item = presenter.getRecentComics().get(getAdapterPosition());

                    boolean isComic = AppUtils.isComicFile(item.getLinkAcquisition());
                    boolean isEpub = AppUtils.isEpubFile(item.getLinkAcquisition());
                    boolean isPdf = AppUtils.isPdfFile(item.getLinkAcquisition());

                    // Comics and PDFs open through openComic and EPUBs through openEpub. Anything
                    // else only shows a toast.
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

            // Returning true consumes the long press, so the tap listener does not also fire.
            coverImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    showDeleteDialog(v, presenter.getRecentComics());
                    return true;
                }

                private void showDeleteDialog(final View anchor, List<ComicItem> list) {
                    // The position is checked here because the list is read before the dialog
                    // opens.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    final ComicItem item = list.get(getAdapterPosition());
                    AlertDialog.Builder builder = null;
                    // The dialog theme follows viewMode: 0 light, 1 dark, 2 OLED.
                    if (AppConfig.viewMode == 0) {
                        builder = new AlertDialog.Builder(context, R.style.DialogThemeLight);
                    } else if (AppConfig.viewMode == 1) {
                        builder = new AlertDialog.Builder(context, R.style.DialogThemeDark);
                    } else if (AppConfig.viewMode == 2) {
                        builder = new AlertDialog.Builder(context, R.style.DialogThemeOled);
                    }
                    builder.setTitle("Delete Recent Item?");
                    builder.setMessage(item.getTitle())
                            .setCancelable(true)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The position is read again when Delete is pressed, not when
                                    // the dialog opened, while the item was captured before the
                                    // dialog was shown.
                                    presenter.removeRecent(item, getAdapterPosition());
                                    // The Snackbar stays for 7000 ms, a custom duration rather
                                    // than one of the LENGTH constants, and is anchored to the
                                    // long-pressed cover.
                                    Snackbar.make(anchor, "Deleted: " + item.getTitle(), 7000).setAction("UNDO", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Undo re-adds the item through updateRecent, then the
                                            // lists scroll back to their start.
                                            presenter.updateRecent(item);
                                            presenter.scrollListsToStart();
                                        }
                                    }).show();
                                    // The dialog is dismissed after the Snackbar is shown; Cancel
                                    // uses cancel instead.
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            });
        }
    }
}
