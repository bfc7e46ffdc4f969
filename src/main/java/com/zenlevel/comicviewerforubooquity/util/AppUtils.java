package com.zenlevel.comicviewerforubooquity.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity;
import com.zenlevel.comicviewerforubooquity.activity.main.MainActivity;
import com.zenlevel.comicviewerforubooquity.activity.reader_book.BookReaderActivity;
import com.zenlevel.comicviewerforubooquity.activity.reader_comic.ComicReaderActivity;
import com.zenlevel.comicviewerforubooquity.custom.ConnectionFactory;
import com.zenlevel.comicviewerforubooquity.download.DownloadTask;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static helpers shared by the screens and adapters: links and file types, network state,
 * opening books, the cache, and small view animations.
 */
public class AppUtils {

    private static final int FADE_DURATION = 300;

    // preventDoubleClick() stamps the tap; openComic/openEpub ignore a tap that follows the last
    // open by less than the double-tap timeout, so a double tap does not open a book twice.
    private static long lastClickTime;
    private static long lastOpenTime = -1;

    /**
     * Null when the text is not a valid URL.
     */
    public static URL parseUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Acquisition links end with the file name, so the type is read from its extension.
     */
    private static boolean hasExtension(String fileNameOrLink, String... extensions) {
        if (fileNameOrLink == null) return false;
        String name = fileNameOrLink.split("[?#]")[0].toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith("." + extension)) return true;
        }
        return false;
    }

    public static boolean isComicFile(String fileNameOrLink) {
        return hasExtension(fileNameOrLink, "cbz", "cbr", "rar");
    }

    public static boolean isEpubFile(String fileNameOrLink) {
        return hasExtension(fileNameOrLink, "epub");
    }

    public static boolean isPdfFile(String fileNameOrLink) {
        return hasExtension(fileNameOrLink, "pdf");
    }

    /**
     * True for the listing links (all items, latest, search) that are not a book's folder, and for
     * a missing link. Books from these are not kept in Recently viewed.
     */
    public static boolean isListingLink(ComicItem book) {
        String link = book.getLinkXmlPath();
        return link == null || link.equalsIgnoreCase("all") || link.equalsIgnoreCase("?latest=true") || link.contains("?search=true&searchstring=") || link.contains("all?search=true&displayFiles=true" + "&index=");
    }

    public static void printBookDetails(ComicItem book) {
        Log.d("Book Details", "id: " + book.getId() + ", title: " + book.getTitle() + ", acquisition: " + book.getLinkAcquisition()
                + ", listing: " + book.getLinkXmlPath() + ", pages: " + book.getLinkPse() + ", page " + book.getCurrentPage() + " of " + book.getTotalPages()
                + ", server: " + book.getServer());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * With the "wifi only" switch on, only a wifi connection counts.
     */
    public static boolean isOnlineMode(Context context) {
        if (!isNetworkAvailable(context)) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !AppConfig.wifiOnly || manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The four "current*" credential extras the screens read back.
     */
    public static void putConnectionExtras(Intent intent, ServerCredentials server) {
        if (server != null) {
            intent.putExtra("currentNickName", server.getNickName());
            intent.putExtra("currentIpAddress", server.getIpAddress());
            intent.putExtra("currentUserName", server.getUserName());
            intent.putExtra("currentPassWord", server.getPassWord());
        }
    }

    /**
     * Restarts the main screen in a new task; MainModelImpl.connect then shows the error view.
     */
    public static void openMainDisconnected(Context context, ServerCredentials server) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        putConnectionExtras(intent, server);
        intent.putExtra("isIntentDisconnected", true);
        context.startActivity(intent);
    }

    public static void openMainCancelled(Context context, ServerCredentials server) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        putConnectionExtras(intent, server);
        intent.putExtra("isIntentDisconnected", true);
        intent.putExtra("isIntentCancelled", true);
        context.startActivity(intent);
    }

    public static void preventDoubleClick() {
        lastClickTime = SystemClock.elapsedRealtime();
    }

    private static boolean isDoubleClick() {
        boolean doubleClick = lastOpenTime >= 0 && lastClickTime > lastOpenTime && lastClickTime - lastOpenTime < ViewConfiguration.getDoubleTapTimeout();
        if (!doubleClick) lastOpenTime = lastClickTime;
        return doubleClick;
    }

    /**
     * The cover as drawn on screen, or null before it is laid out. RGB_565 keeps the extra small.
     */
    private static Bitmap getPreviewCover(ImageView cover) {
        if (cover == null || cover.getWidth() == 0 || cover.getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), Bitmap.Config.RGB_565);
        cover.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The extras ComicReaderModelImpl.loadFromIntent and BookReaderModelImpl.restoreState read.
     */
    private static Intent putBookExtras(Intent intent, ServerCredentials server, ComicItem book, Bitmap previewCover) {
        putConnectionExtras(intent, server);
        intent.putExtra("currentId", book.getId());
        intent.putExtra("currentTitle", book.getTitle());
        intent.putExtra("currentAuthor", book.getAuthor());
        intent.putExtra("currentContent", book.getContent());
        intent.putExtra("currentLinkAcquisition", book.getLinkAcquisition());
        intent.putExtra("currentLinkSubsection", book.getLinkSubsection());
        intent.putExtra("currentLinkThumbnail", book.getLinkThumbnail());
        intent.putExtra("currentLinkXmlPath", book.getLinkXmlPath());
        intent.putExtra("currentLinkPrevious", book.getLinkPrevious());
        intent.putExtra("currentLinkNext", book.getLinkNext());
        intent.putExtra("currentLinkPse", book.getLinkPse());
        intent.putExtra("currentCurrentPage", book.getCurrentPage());
        intent.putExtra("currentTotalPages", book.getTotalPages());
        intent.putExtra("currentServer", book.getServer());
        intent.putExtra("previewCover", previewCover);
        return intent;
    }

    /**
     * Opens a comic or PDF in the comic reader, scaling up from the tapped view. Whether a book
     * came from the library needs no extra: the readers keep only books of a folder listing.
     */
    public static void openComic(Context context, ServerCredentials server, ComicItem book, View view, ImageView cover, boolean fromLibrary) {
        if (isDoubleClick()) return;
        Intent intent = putBookExtras(new Intent(context, ComicReaderActivity.class), server, book, getPreviewCover(cover));
        ContextCompat.startActivity(context, intent, ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
    }

    /**
     * Downloads an EPUB into the cache folder with a progress dialog, then opens the book reader.
     */
    public static void openEpub(final Context context, final ServerCredentials server, final ComicItem book, View view, ImageView cover, boolean fromLibrary) {
        if (isDoubleClick()) return;
        final Bitmap previewCover = getPreviewCover(cover);

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(book.getTitle());
        progressDialog.setMax(100);

        final DownloadTask downloadTask = new DownloadTask(context, server) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                progressDialog.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(String fileName) {
                progressDialog.dismiss();
                if (fileName == null) {
                    openMainDisconnected(context, server);
                    return;
                }
                Intent intent = putBookExtras(new Intent(context, BookReaderActivity.class), server, book, previewCover);
                intent.putExtra("bookFileName", fileName);
                context.startActivity(intent);
            }
        };

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
        progressDialog.show();
        downloadTask.execute(server.getIpAddress() + book.getLinkAcquisition(), context.getCacheDir().getPath());
    }

    /**
     * Basic authorization is added only when both user name and password are set.
     */
    public static GlideUrl buildAuthGlideUrl(ServerCredentials server, String url) {
        String authorization = ConnectionFactory.getAuthorization(server);
        if (authorization == null) return new GlideUrl(url);
        return new GlideUrl(url, new LazyHeaders.Builder().addHeader("Authorization", authorization).build());
    }

    private static long getFolderSize(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) size += getFolderSize(child);
        return size;
    }

    private static void deleteContents(File folder) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }

    /**
     * Size of the app's cache folder, which holds the downloads and Glide's disk cache.
     */
    public static String getCacheSize(Context context) {
        return Formatter.formatFileSize(context, getFolderSize(context.getCacheDir()));
    }

    /**
     * Clears Glide's memory cache here, the cache folder in the background, then calls back on
     * the main thread.
     */
    public static void clearCache(final Context context, final BaseActivity.CacheDeletedListener listener) {
        Glide.get(context).clearMemory();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Glide.get(context).clearDiskCache();
                deleteContents(context.getCacheDir());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                listener.onCacheDeleted();
            }
        }.execute();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The fades set the final visibility at once; a view animation still draws a view that is
     * already gone until it ends.
     */
    public static void fadeInView(View view) {
        view.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_DURATION);
        view.startAnimation(fadeIn);
    }

    public static void fadeOutView(View view) {
        fadeOutViewDelayed(view, 0);
    }

    public static void fadeOutViewDelayed(View view, long delay) {
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(FADE_DURATION);
        fadeOut.setStartOffset(delay);
        view.startAnimation(fadeOut);
        view.setVisibility(View.GONE);
    }

    public static void fadeInGroup(ViewGroup group) {
        fadeInView(group);
    }

    public static void fadeOutGroup(ViewGroup group) {
        fadeOutView(group);
    }

    public static void tintFabAccent(Context context, FloatingActionButton fab) {
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lightColorAccent)));
    }

    public static void animateFabToGreen(Context context, FloatingActionButton fab) {
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green)));
    }

    /**
     * Turns the "+" into an "x" while a connection can be cancelled.
     */
    public static void rotateFabOpen(FloatingActionButton fab) {
        fab.animate().rotation(45f).setDuration(FADE_DURATION);
    }

    public static void resetFabRotation(FloatingActionButton fab) {
        fab.animate().rotation(0f).setDuration(FADE_DURATION);
    }
}
