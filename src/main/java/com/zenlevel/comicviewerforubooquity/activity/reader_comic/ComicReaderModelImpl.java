/*
 * Holds the state of an open comic and finds its neighbours in the series. loadFromIntent rebuilds
 * the credentials and book from Intent extras, reports them through the callback, builds one image
 * URL per page, then starts a listing fetch whose result later sets previousBook and nextBook.
 * isLastBook and getNextBook depend on that fetch having completed. saveHistory records the book
 * in the recent list after removing entries from the same series, and the preference methods move
 * display flags between SharedPreferences and AppConfig.
 */
package com.zenlevel.comicviewerforubooquity.activity.reader_comic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.download.AsyncComicLoader;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

class ComicReaderModelImpl implements ComicReaderModel {

    private ServerCredentials server;
    private ComicItem currentBook;
    /**
     * previousBook and nextBook are set only by the loaders started in loadFromIntent, and stay
     * null until a loader assigns them.
     */
    private ComicItem previousBook;
    private ComicItem nextBook;
    private int currentPage;
    /**
     * Filled by loadPageUrls and passed to the callback as this same list object.
     */
    private List<String> pageUrls = new ArrayList<>();

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ItemDatabase database;

    /**
     * Reads the default SharedPreferences and the ItemDatabase for the given Context once; later
     * calls use these references.
     */
    ComicReaderModelImpl(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        database = ItemDatabase.getInstance(context);
    }

    // Returns the link without its trailing "/?displayFiles=true", or null if it has none
    private String getSeriesBaseUrl(ComicItem item){
        String result = null;
        if (item != null && item.getLinkXmlPath() != null) {
            String url = item.getLinkXmlPath();
            if (item.getLinkXmlPath().contains("/?displayFiles=true")){
                // For "/comics/Series/?displayFiles=true" the result is "/comics/Series";
                // lastIndexOf cuts at the final occurrence if the marker appears twice.
                url = url.substring(0,url.lastIndexOf("/?displayFiles=true"));
                result = url;
            }
        }
        return result;
    }

    @Override
    public ServerCredentials getServer() {
        return server;
    }

    @Override
    public void setCurrentPage(int currentPage){
        this.currentPage = currentPage;
    }

    @Override
    public void loadFromIntent(Context context, Intent intent, final ComicReaderContract.ComicReaderCallback callback){
        // The preview cover is read, and onCoverLoaded called, only on API 16 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bitmap previewCover = intent.getParcelableExtra("previewCover");
            callback.onCoverLoaded(previewCover);
        }

        String nickname = intent.getStringExtra("currentNickName");
        // ipAddress and linkNext are final because the nested loader below uses them when its
        // result arrives.
        final String ipAddress = intent.getStringExtra("currentIpAddress");
        String username = intent.getStringExtra("currentUserName");
        String password = intent.getStringExtra("currentPassWord");
        server = new ServerCredentials(nickname, ipAddress, username, password);

        int id = intent.getIntExtra("currentId", 0);
        String title = intent.getStringExtra("currentTitle");
        String author = intent.getStringExtra("currentAuthor");
        String content = intent.getStringExtra("currentContent");
        String linkAcquisition = intent.getStringExtra("currentLinkAcquisition");
        String linkSubsection = intent.getStringExtra("currentLinkSubsection");
        String linkThumbnail = intent.getStringExtra("currentLinkThumbnail");
        String linkXmlPath = intent.getStringExtra("currentLinkXmlPath");
        String linkPrevious = intent.getStringExtra("currentLinkPrevious");
        final String linkNext = intent.getStringExtra("currentLinkNext");
        String linkPse = intent.getStringExtra("currentLinkPse");
        int currentPage = intent.getIntExtra("currentCurrentPage", 0);
        int totalPages = intent.getIntExtra("currentTotalPages", 0);
        // This local shadows the server field; it becomes the book's own server string, while
        // this.server keeps the credentials.
        String server = intent.getStringExtra("currentServer");
        currentBook = new ComicItem(id, title, author, content, linkAcquisition, linkSubsection, linkThumbnail, linkXmlPath, linkPrevious, linkNext, linkPse, currentPage, totalPages, server);
        AppUtils.printBookDetails(currentBook);

        callback.onBookLoaded(currentBook);

        // Runs synchronously, so the view receives the page URLs before the listing fetch starts
        // and before onPageChanged.
        loadPageUrls(context, callback);

        // Looks up the books before and after the current one in its listing
        AsyncComicLoader asyncLoader = new AsyncComicLoader(this.server) {
            @Override
            protected void onPostExecute(List<ComicItem> result) {
                super.onPostExecute(result);

                // Entries in the listing are matched to the current book by getId alone.
                final int currentBookId = currentBook.getId();

                if (result != null && !result.isEmpty()) {
                    // If the current id is not in the result, position stays -1 and no neighbour is
                    // taken from it. If it appears more than once, the last match wins.
                    int position = -1, previousPosition = 0;

                    for (ComicItem comic : result) {
                        if (comic.getId() == currentBookId) {
                            position = previousPosition;
                        }
                        previousPosition++;
                    }
                    try {
                        // With the book at position 0, get(-1) throws; when the id was not found,
                        // get(-2) throws. In both cases the empty catch leaves previousBook
                        // unchanged.
                        previousBook = result.get(position - 1);
                    } catch (IndexOutOfBoundsException e) {
                    }

                    try {
                        // For a listing of 5 with the book at position 4, get(5) throws and
                        // nextBook keeps its value, which leads to the fallback below when
                        // linkNext is set.
                        if (position >= 0) nextBook = result.get(position + 1);
                    } catch (IndexOutOfBoundsException e) {
                    }
                }

                // Fallback when the listing gave no next book: fetches the listing at the book's
                // next link and takes its first non-null entry as nextBook.
                if (nextBook == null && linkNext != null) {
                    AsyncComicLoader asyncLoader = new AsyncComicLoader(ComicReaderModelImpl.this.server) {
                        @Override
                        protected void onPostExecute(List<ComicItem> result) {
                            super.onPostExecute(result);
                            if (result != null && !result.isEmpty()) {
                                if (result.get(0) != null) {
                                    nextBook = result.get(0);
                                }
                            }
                        }
                    };

                    // Uses the ipAddress read from the Intent, the same address that this.server
                    // was built with.
                    asyncLoader.execute(AppUtils.parseUrl(ipAddress + linkNext));
                }
            }
        };
        // The listing URL is the server address joined to the book's link and passed through
        // AppUtils.parseUrl before fetching.
        asyncLoader.execute(AppUtils.parseUrl(this.server.getIpAddress() + currentBook.getLinkXmlPath()));

        // Set right away, without waiting for the listing fetch, so the page is shown whatever the
        // fetch returns.
        this.currentPage = currentBook.getCurrentPage();
        callback.onPageChanged(this.currentPage);
    }


    /**
     * Builds one URL per page from the server address and the page-link template, then hands the
     * whole list to the callback once.
     */
    public void loadPageUrls(Context context, ComicReaderContract.ComicReaderCallback callback) {
        try {
            // A totalPages of 0 or less produces no URLs, and the callback still receives the
            // empty list.
            int totalPages = currentBook.getTotalPages();
            // Pages 0 through totalPages - 1 get a URL, so a totalPages of 3 yields 3 URLs.
            // "{pageNumber}" in the page link is replaced by the index.
            for (int i = 0; i < totalPages; i++) {

                // Reads server and currentBook, so this must run after loadFromIntent has set
                // both.
                String url = server.getIpAddress() + currentBook.getLinkPse();
                url = url.replace("{pageNumber}", "" + i);
                url = url.replace("{maxWidth}", "9999");
                pageUrls.add(url);
            }
            callback.onPageUrlsLoaded(pageUrls);
        } catch (NumberFormatException ex) {
        }
    }

    @Override
    public void putPageInIntent(Intent intent, int currentPage) {
        // Updates the model's page as well as the Intent, so getCurrentPage and isLastPage see the
        // new value.
        this.currentPage = currentPage;
        intent.putExtra("currentCurrentPage", this.currentPage);
    }


    @Override
    public void saveHistory(Intent intent, ComicItem currentBook, int currentPage) {
        // AppUtils.isListingLink decides whether the item is a listing; only books that are not
        // listings are recorded.
        if (!AppUtils.isListingLink(currentBook)) {

            // The currentBook parameter shadows the field. The stored copy takes its page from
            // getCurrentPage(), not the currentPage argument, and uses the server's IP address as
            // its server field.
            ComicItem newComic = new ComicItem(currentBook.getId(), currentBook.getTitle(), currentBook.getAuthor(),
                    currentBook.getContent(), currentBook.getLinkAcquisition(), currentBook.getLinkSubsection(), currentBook.getLinkThumbnail()
                    , currentBook.getLinkXmlPath(), currentBook.getLinkPrevious(), currentBook.getLinkNext(), currentBook.getLinkPse(), getCurrentPage(),
                    currentBook.getTotalPages(), getServer().getIpAddress());

            // replace recent item if it exists
            List<ComicItem> recentItems = database.getRecentItems();
            // Matches on both thumbnail link and server, then calls removeRecentItem with
            // newComic.
            for (int i = 0; i < recentItems.size(); i++) {
                if (recentItems.get(i).getLinkThumbnail().equals(newComic.getLinkThumbnail())
                        && recentItems.get(i).getServer().equals(newComic.getServer())) {
                    database.removeRecentItem(newComic);
                }
            }
            // remove recent items from same series
            for (ComicItem item : recentItems) {
                // Both base URLs need the "/?displayFiles=true" marker; if either is null,
                // isFromSameSeries stays false and the entry is kept.
                String itemSeriesUrl = getSeriesBaseUrl(item);
                String newItemSeriesUrl = getSeriesBaseUrl(newComic);
                boolean isFromSameSeries = false;
                if (itemSeriesUrl != null && newItemSeriesUrl != null) {
                    isFromSameSeries = itemSeriesUrl.equals(newItemSeriesUrl);
                }
                // Example: stored and new links both equal to "/Series/?displayFiles=true" give
                // the base "/Series" for each, so the stored entry is removed if its server also
                // matches.
                if (isFromSameSeries
                        && item.getServer().equals(newComic.getServer())) {
                    database.removeRecentItem(item);
                }
            }
            database.addRecentItem(newComic);

        }
    }


    @Override
    public void saveFinished(ComicItem comic) {
        // Uses List.contains, so the comic is added only when no existing finished entry compares
        // equal to it.
        boolean contains = database.getFinishedItems().contains(comic);
        if (!contains) {
            database.addFinishedItem(comic);
        }
    }


    @Override
    public void setRightToLeft(boolean rtl) {
        // The new direction goes into AppConfig first, so savePreferences persists it along with
        // the other four flags.
        AppConfig.rtl = rtl;
        savePreferences();
    }

    @Override
    public ComicItem getNextBook() {
        return nextBook;
    }

    @Override
    public ComicItem getCurrentBook() {
        return currentBook;
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void savePreferences() {
        prefsEditor.putBoolean("Pref_aspect_fill", AppConfig.aspectFill);
        prefsEditor.putBoolean("Pref_aspect_fit", AppConfig.aspectFit);
        prefsEditor.putBoolean("Pref_fit_width", AppConfig.fitWidth);
        prefsEditor.putBoolean("Pref_dual_pane", AppConfig.dualPane);
        prefsEditor.putBoolean("Pref_rtl", AppConfig.rtl);
        // commit writes synchronously, storing all five AppConfig flags together, including any
        // changed elsewhere.
        prefsEditor.commit();
    }


    @Override
    public boolean isLastPage() {
        // Pages are 0-based, so with 10 total pages only page 9 counts as last; with 0 pages the
        // comparison is against -1.
        return currentPage == currentBook.getTotalPages() - 1;
    }


    @Override
    public boolean isLastBook() {
        // Also true while the loaders started by loadFromIntent have not yet set nextBook.
        return nextBook == null;
    }

    @Override
    public void loadPreferences() {
        // Reads the same five keys that savePreferences writes, each defaulting to false when
        // absent.
        AppConfig.aspectFill = prefs.getBoolean("Pref_aspect_fill", false);
        AppConfig.aspectFit = prefs.getBoolean("Pref_aspect_fit", false);
        AppConfig.fitWidth = prefs.getBoolean("Pref_fit_width", false);
        AppConfig.dualPane = prefs.getBoolean("Pref_dual_pane", false);
        AppConfig.rtl = prefs.getBoolean("Pref_rtl", false);
    }
}
