/*
 * Holds the state of an open book: server credentials and a book rebuilt from Intent extras, plus
 * the current page. restoreState fills these fields and reports each piece through the callback.
 * saveState reads the server set there and records the book in the database's recent list.
 * saveFinished adds the book to the finished list unless it is already there, and loadPreferences
 * copies stored booleans into AppConfig's static flags. The presenter creates an instance from the
 * view's Context and forwards its calls here.
 */
package com.zenlevel.comicviewerforubooquity.activity.reader_book;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

class BookReaderModelImpl implements ReaderView{

    private ServerCredentials server;
    private ComicItem currentBook;
    private int currentPage;
    private List<String> pageUrls = new ArrayList<>();

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ItemDatabase database;

    /**
     * Reads the default SharedPreferences and the ItemDatabase for the given Context once; later
     * calls use these references.
     */
    BookReaderModelImpl(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        database = ItemDatabase.getInstance(context);
    }

    @Override
    public ServerCredentials getServer() {
        return server;
    }

    @Override
    public void goToPage(int page) {
        this.currentPage = page;
    }

    @Override
    public void saveState(Intent intent, ComicItem comic, int page) {
        // The link counts as a single book only when it is set and is not one of the listing
        // forms: "all" or "?latest=true" (both compared ignoring case), a search link, or an
        // all-files index link. For example, a link of "all" gives false and nothing is saved.
        boolean isComic = comic.getLinkXmlPath() != null && !comic.getLinkXmlPath().equalsIgnoreCase("all") && !comic.getLinkXmlPath().equalsIgnoreCase("?latest=true") && !comic.getLinkXmlPath().contains("?search=true&searchstring=") && !comic.getLinkXmlPath().contains("all?search=true&displayFiles=true" + "&index=");
        // The saved copy takes its page from this model's currentPage, not from the page argument,
        // and uses the server's IP address as its server field, which is what the match below
        // compares.
        if (isComic) {
            // getServer() is null until restoreState has run, so calling this before then throws.
            ComicItem newComic = new ComicItem(comic.getId(), comic.getTitle(), comic.getAuthor(), comic.getContent(), comic.getLinkAcquisition(), comic.getLinkSubsection(), comic.getLinkThumbnail(), comic.getLinkXmlPath(), comic.getLinkPrevious(), comic.getLinkNext(), comic.getLinkPse(), getCurrentPage(), comic.getTotalPages(), getServer().getIpAddress());

            // When any stored entry matches newComic on both thumbnail link and server,
            // removeRecentItem is called with newComic before it is added again.
            List<ComicItem> recentItems = database.getRecentItems();
            for (int i = 0; i < recentItems.size(); i++) {
                if (recentItems.get(i).getLinkThumbnail().equals(newComic.getLinkThumbnail()) && recentItems.get(i).getServer().equals(newComic.getServer())) {
                    database.removeRecentItem(newComic);
                }
            }
            // Runs whether or not a match was found.
            database.addRecentItem(newComic);
        }
    }

    @Override
    public void restoreState(Intent intent, final BookReaderContract.BookReaderCallback callback) {

        // The preview cover is read only on API 16 and up; on older versions onCoverLoaded is not
        // called at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            callback.onCoverLoaded(intent.getParcelableExtra("previewCover"));
        }

        // String extras that are absent come back as null, so the credentials can hold null parts.
        String nickname = intent.getStringExtra("currentNickName");
        String ipAddress = intent.getStringExtra("currentIpAddress");
        String username = intent.getStringExtra("currentUserName");
        String password = intent.getStringExtra("currentPassWord");
        server = new ServerCredentials(nickname, ipAddress, username, password);

        // Missing int extras fall back to 0, so a book opened without "currentCurrentPage" starts
        // at page 0.
        int id = intent.getIntExtra("currentId", 0);
        String title = intent.getStringExtra("currentTitle");
        String author = intent.getStringExtra("currentAuthor");
        String content = intent.getStringExtra("currentContent");
        String linkAcquisition = intent.getStringExtra("currentLinkAcquisition");
        String linkSubsection = intent.getStringExtra("currentLinkSubsection");
        String linkThumbnail = intent.getStringExtra("currentLinkThumbnail");
        String linkXmlPath = intent.getStringExtra("currentLinkXmlPath");
        String linkPrevious = intent.getStringExtra("currentLinkPrevious");
        String linkNext = intent.getStringExtra("currentLinkNext");
        String linkPse = intent.getStringExtra("currentLinkPse");
        int currentPage = intent.getIntExtra("currentCurrentPage", 0);
        int totalPages = intent.getIntExtra("currentTotalPages", 0);
        // This local shadows the server field; it becomes the book's own server string, while the
        // field keeps the credentials built above.
        String server = intent.getStringExtra("currentServer");
        currentBook = new ComicItem(id, title, author, content, linkAcquisition, linkSubsection, linkThumbnail, linkXmlPath, linkPrevious, linkNext, linkPse, currentPage, totalPages, server);

        AppUtils.printBookDetails(currentBook);
        // Callbacks fire in this order: cover, book, file name, then page.
        callback.onBookLoaded(currentBook);

        String bookFileName = intent.getStringExtra("bookFileName");

        callback.onFileNameLoaded(bookFileName);

        // The page from the Intent becomes the model's page before the callback runs, so
        // getCurrentPage already returns it inside onPageChanged.
        this.currentPage = currentBook.getCurrentPage();
        callback.onPageChanged(this.currentPage);
    }


    @Override
    public void saveFinished(ComicItem comic) {
        // Uses List.contains, so the book is added only when no existing finished entry compares
        // equal to it.
        boolean contains = database.getFinishedItems().contains(comic);
        if (!contains) {
            database.addFinishedItem(comic);
        }
    }

    @Override
    public ComicItem getComic() {
        return currentBook;
    }


    @Override
    public int getCurrentPage() {
        return currentPage;
    }



    @Override
    public void loadPreferences() {
        // Each flag defaults to false when it was never stored; the values go into AppConfig's
        // static fields, visible to any code that reads AppConfig.
        AppConfig.aspectFill = prefs.getBoolean("Pref_aspect_fill", false);
        AppConfig.aspectFit = prefs.getBoolean("Pref_aspect_fit", false);
        AppConfig.fitWidth = prefs.getBoolean("Pref_fit_width", false);
        AppConfig.dualPane = prefs.getBoolean("Pref_dual_pane", false);
        AppConfig.rtl = prefs.getBoolean("Pref_rtl", false);
    }
}
