/*
 * Shows the presenter's comic items as RecyclerView rows, each with a title, a media-or-folder
 * label, themed icons and a favourite star. The presenter owns both the list and the favourite
 * state, and the adapter reads them on every count, bind and click. bindItem fills a row and wires
 * the star, which toggles the favourite through the presenter and then animates the icons to the
 * new state. Tapping a row opens BrowserActivity for that item when online, or the disconnected
 * main screen otherwise. Icon tints follow AppConfig.viewMode, and only the values 0, 1 and 2 are
 * handled.
 */
package com.zenlevel.comicviewerforubooquity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserActivity;
import com.zenlevel.comicviewerforubooquity.activity.browser_custom.BrowserContract;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

/**
 * Built on the raw RecyclerView.Adapter type, so onBindViewHolder casts to MyViewHolder; the cast
 * holds because onCreateViewHolder only ever creates MyViewHolder.
 */
public class BrowserCustomRecyclerViewAdapter extends RecyclerView.Adapter {

    private BrowserContract presenter;
    private Context context;
    private LayoutInflater inflater;

    /**
     * The context and inflater are taken from the presenter once, so every colour, font and intent
     * lookup uses that context for the adapter's lifetime.
     */
    public BrowserCustomRecyclerViewAdapter(BrowserContract presenter) {
        this.presenter = presenter;
        context = presenter.getContext();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Tints only the star icon: the accent colour for a favourite, otherwise a colour chosen by
     * viewMode. A viewMode other than 0, 1 or 2 leaves the filter as it was.
     */
    private void updateStarColor(final MyViewHolder holder, boolean isFavourite) {
        if (isFavourite) {
            holder.starIcon.setColorFilter(ContextCompat.getColor(context, R.color.lightColorAccent));
        } else {
            if (AppConfig.viewMode == 0) {
                holder.starIcon.setColorFilter(ContextCompat.getColor(context, R.color.secondaryText));
            } else if (AppConfig.viewMode == 1) {
                holder.starIcon.setColorFilter(ContextCompat.getColor(context, R.color.primaryText));
            } else if (AppConfig.viewMode == 2) {
                holder.starIcon.setColorFilter(ContextCompat.getColor(context, R.color.secondaryText));
            }
        }
    }

    /**
     * Tints both the star and its background, using the same star colours as updateStarColor.
     * bindItem calls it to set a row's first look, and the background animation calls it at its
     * midpoint.
     */
    private void updateStarColors(final MyViewHolder holder, boolean isFavourite) {
        if (isFavourite) {
            holder.starIcon.setColorFilter(ContextCompat.getColor(context, R.color.lightColorAccent));
            holder.starBackgroundIcon.setColorFilter(ContextCompat.getColor(context, R.color.md_yellow_500));
        } else {
            if (AppConfig.viewMode == 0) {
                holder.starIcon.setColorFilter(ContextCompat.getColor(context, R.color.secondaryText));
                holder.starBackgroundIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));
            } else if (AppConfig.viewMode == 1) {
                holder.starIcon.setColorFilter(ContextCompat.getColor(context, R.color.primaryText));
                holder.starBackgroundIcon.setColorFilter(ContextCompat.getColor(context, R.color.darkWindowBackground));
            } else if (AppConfig.viewMode == 2) {
                holder.starIcon.setColorFilter(ContextCompat.getColor(context, R.color.secondaryText));
                holder.starBackgroundIcon.setColorFilter(ContextCompat.getColor(context, R.color.black));
            }
        }
    }

    // Shrinks the star, then grows it back while applying the new colour
    private void animateStar(final MyViewHolder holder, final boolean isFavourite) {
        // Scales both axes from full to half size around the icon's centre (pivot 0.5 of its own
        // size), so a 48 px star shrinks to 24 px in place. The grow animation reverses this, and
        // each half lasts 200 ms.
        ScaleAnimation scaleAnimationShrink = new ScaleAnimation(1, 0.5f, 1, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ScaleAnimation scaleAnimationGrow = new ScaleAnimation(0.5f, 1, 0.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnimationGrow.setDuration(200);
        scaleAnimationShrink.setDuration(200);

        scaleAnimationShrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The new colour is applied as the grow starts, so it first appears at half size
                // and expands with the icon.
                holder.starIcon.startAnimation(scaleAnimationGrow);
                updateStarColor(holder, isFavourite);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        holder.starIcon.startAnimation(scaleAnimationShrink);
    }

    /**
     * Runs the same shrink and grow on the star's background, but at the midpoint it recolours
     * both the star and the background. The star gets the same colour updateStarColor gives it, so
     * the two concurrent animations agree whichever one ends last.
     */
    private void animateStarBackground(final MyViewHolder holder, final boolean isFavourite) {
        ScaleAnimation scaleAnimationShrink = new ScaleAnimation(1, 0.5f, 1, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ScaleAnimation scaleAnimationGrow = new ScaleAnimation(0.5f, 1, 0.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnimationGrow.setDuration(200);
        scaleAnimationShrink.setDuration(200);

        scaleAnimationShrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.starBackgroundIcon.startAnimation(scaleAnimationGrow);
                updateStarColors(holder, isFavourite);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        holder.starBackgroundIcon.startAnimation(scaleAnimationShrink);
    }

    @Override
    public int getItemCount() {
        return presenter.getComics().size();
    }

    public MyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the inflater build the row's layout params.
        final View view = inflater.inflate(R.layout.item_browser_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((MyViewHolder) viewHolder, position);
    }

    /**
     * Runs for every bind, including when a recycled holder is reused. Every view state set here
     * therefore needs a value on each branch, or the row would keep values from the item it showed
     * before.
     */
    public void bindItem(final MyViewHolder holder, int position) {
        final ComicItem item = presenter.getComics().get(position);
        holder.textTitle.setText(item.getTitle());

        // Items the presenter reports as a file listing show the media icon and the media label;
        // any other item is labelled a folder and the icon is hidden.
        if (presenter.isFileListing(item)) {
            holder.mediaIcon.setVisibility(View.VISIBLE);
            holder.textFolder.setText(R.string.media);
        } else {
            holder.mediaIcon.setVisibility(View.GONE);
            holder.textFolder.setText(R.string.folder);
        }

        updateStarColors(holder, presenter.isFavourite(item));

        // The listener is replaced on every bind and captures this item, so a recycled row toggles
        // the item it shows now.
        holder.starLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter.isFavourite(item)) {
                    presenter.removeFavourite(item);
                } else {
                    presenter.addFavourite(item);
                }

                // The state is read again after the toggle, so both animations show the state the
                // presenter actually recorded.
                animateStar(holder, presenter.isFavourite(item));
                animateStarBackground(holder, presenter.isFavourite(item));
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    /**
     * An inner class, so holders use the adapter's context. Icon tints are set from viewMode when
     * a holder is created, so existing holders keep them until recreated. The exception is the
     * star and its background, which bindItem tints again on every bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.textTitle) TextView textTitle;
        @BindView(R.id.textFolder) TextView textFolder;
        AppCompatImageView circleIcon, folderIcon, mediaIcon, starIcon, starBackgroundIcon;
        RelativeLayout starLayout;
        Typeface typeface;

        MyViewHolder(View itemView) {
            super(itemView);
            // Fills textTitle and textFolder; this must run before the typeface calls below, which
            // use those fields.
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
            circleIcon = itemView.findViewById(R.id.browser_item_circle);
            folderIcon = itemView.findViewById(R.id.browser_item_folder);
            mediaIcon = itemView.findViewById(R.id.browser_item_image_icon);
            starIcon = itemView.findViewById(R.id.browser_item_star);
            starBackgroundIcon = itemView.findViewById(R.id.browser_item_star_background);
            starLayout = itemView.findViewById(R.id.browser_item_star_layout);
            typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");

            // bindItem's updateStarColors overrides the two star tints set here. A viewMode
            // outside 0 to 2 skips all five tints.
            if (AppConfig.viewMode == 0) {
                circleIcon.setColorFilter(ContextCompat.getColor(context, R.color.md_blue_grey_400));
                folderIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));
                mediaIcon.setColorFilter(ContextCompat.getColor(context, R.color.md_green_300));
                starBackgroundIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));
                starIcon.setColorFilter(ContextCompat.getColor(context, R.color.secondaryText));
            } else if (AppConfig.viewMode == 1) {
                circleIcon.setColorFilter(ContextCompat.getColor(context, R.color.darkColorPrimary));
                folderIcon.setColorFilter(ContextCompat.getColor(context, R.color.md_blue_grey_400));
                mediaIcon.setColorFilter(ContextCompat.getColor(context, R.color.md_green_300));
                starBackgroundIcon.setColorFilter(ContextCompat.getColor(context, R.color.darkWindowBackground));
                starIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));
            } else if (AppConfig.viewMode == 2) {
                circleIcon.setColorFilter(ContextCompat.getColor(context, R.color.oledColorPrimary));
                folderIcon.setColorFilter(ContextCompat.getColor(context, R.color.gray));
                mediaIcon.setColorFilter(ContextCompat.getColor(context, R.color.md_green_300));
                starBackgroundIcon.setColorFilter(ContextCompat.getColor(context, R.color.darkWindowBackground));
                starIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));
            }

            textTitle.setTypeface(typeface);
            textFolder.setTypeface(typeface);
            textFolder.setTextColor(ContextCompat.getColor(context, R.color.secondaryText));
        }

        /**
         * Looks up the tapped item at click time from the holder's current adapter position, not
         * the position it was bound at.
         */
        @Override
        public void onClick(View view) {
            try {
                AppUtils.preventDoubleClick();

                if (AppUtils.isOnlineMode(context)) {
                    // getAdapterPosition returns NO_POSITION (-1) when the row has no current
                    // position. Only an ArrayIndexOutOfBoundsException is caught below, where it
                    // is printed and the tap dropped; any other exception propagates.
                    ComicItem comicItem = presenter.getComics().get(getAdapterPosition());
                    Intent intent = new Intent(context, BrowserActivity.class);
                    // putExtra accepts the item only because ComicItem is Parcelable or
                    // Serializable.
                    intent.putExtra(IntentConstants.browserPageKey, comicItem);
                    context.startActivity(intent);
                } else {
                    // When offline, the tap opens the disconnected main screen with the
                    // presenter's server config instead of the item.
                    AppUtils.openMainDisconnected(context, presenter.getServerConfig());
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
