/*
 * Builds a small library of CBZ archives and one EPUB in a temporary folder, starts a
 * UbooquityServer over it and resets the app's process-wide static state, so each Robolectric test
 * begins from the same point. Tests call start(), then storeAsCurrent to write the server into
 * default SharedPreferences under the keys the app reads, then drive activities and poll with
 * waitFor, which runs the main looper between checks. stop() ends the server; the tests call it in
 * @After. coverShown and writeCbz are helpers shared with the browser tests.
 */
package com.zenlevel.comicviewerforubooquity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import ubooquity.UbooquityServer;

/**
 * A small library of comics made at run time and served by the server stand-in on 127.0.0.1:
 * "Series A" (Alpha 1 and Alpha 2, 3 pages each), "Series B" (Beta, 2 pages) and "Books"
 * (Story.epub).
 */
public class TestLibrary {

    /**
     * Root of the generated library; tests may write more archives here after the server has
     * started and expect them to be listed.
     */
    public final File folder;
    /**
     * Public so tests can change the server's behaviour directly, for example with setPageSize.
     */
    public final UbooquityServer server;

    /**
     * A null user and password are handed to the server as they are, for a library without a
     * login.
     */
    private TestLibrary(String user, String password) throws IOException {
        folder = Files.createTempDirectory("library").toFile();
        // The names include subfolders; writeCbz creates the missing parent folders, so "Series
        // A/Alpha 1.cbz" also creates "Series A".
        writeCbz(new File(folder, "Series A/Alpha 1.cbz"), 3);
        writeCbz(new File(folder, "Series A/Alpha 2.cbz"), 3);
        writeCbz(new File(folder, "Series B/Beta.cbz"), 2);
        writeEpub(new File(folder, "Books/Story.epub"));
        server = new UbooquityServer(folder, 0, user, password);
        server.start();
        // Runs after the server has started, so every test that creates a library gets the reset
        // before its first activity is built.
        resetApp();
    }

    public static TestLibrary start() throws IOException {
        return new TestLibrary(null, null);
    }

    public static TestLibrary start(String user, String password) throws IOException {
        return new TestLibrary(user, password);
    }

    public void stop() {
        server.stop();
    }

    /** The OPDS address a user types for this server. */
    public String address() {
        return server.getOpdsAddress();
    }

    /** Stores this server as the only one and the active one, as adding it in the app does. */
    public ServerCredentials storeAsCurrent(Context context, String user, String password) {
        // The returned object carries the same nickname, address and credentials written below, so
        // tests can pass them on as intent extras.
        ServerCredentials server = new ServerCredentials("Home", address(), user, password);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Both the one-entry server list (size 1, index 0) and the separate current-server entries
        // are written, the same pair of sets that adding a server in the app produces.
        editor.putInt("Server1_size", 1);
        editor.putString("Server1_nickname0", server.getNickName());
        editor.putString("Server1_ipaddress0", server.getIpAddress());
        editor.putString("Server1_username0", user);
        editor.putString("Server1_password0", password);
        editor.putString("current1NickName", server.getNickName());
        editor.putString("current1IpAddress", server.getIpAddress());
        editor.putString("current1UserName", user);
        editor.putString("current1PassWord", password);
        // commit() writes synchronously, so the values are stored before the activity under test
        // is built.
        editor.commit();
        return server;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time; because the condition is checked before the deadline, a
        // condition that already holds returns even after ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Running queued main-thread work first lets results posted from other threads reach
            // the views before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            try {
                // The short pause gives work running off the main thread time to finish and post
                // its result.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the cover at this position of a file list shows the image loaded from the server. */
    public static boolean coverShown(RecyclerView files, int position) {
        // Null when the row is not laid out yet, which counts as not shown.
        RecyclerView.ViewHolder holder = files.findViewHolderForAdapterPosition(position);
        if (holder == null) return false;
        // Glide cross-fades from the placeholder to the loaded cover
        Drawable cover = ((ImageView) holder.itemView.findViewById(R.id.imageView)).getDrawable();
        // Layer 1 of the cross-fade is the loaded image; layer 0 is the placeholder.
        if (cover instanceof TransitionDrawable) cover = ((TransitionDrawable) cover).getDrawable(1);
        // Any other drawable, including the placeholder or null, gives false.
        return cover instanceof GlideBitmapDrawable;
    }

    /**
     * The database, the settings and the double-tap guard's last open are process-wide, while the
     * clock starts over in each test: each test starts without them.
     */
    private static void resetApp() {
        try {
            // Clearing the private singleton field means the next ItemDatabase.getInstance call
            // cannot hand back the instance an earlier test used.
            Field instance = ItemDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field lastOpenTime = AppUtils.class.getDeclaredField("lastOpenTime");
            lastOpenTime.setAccessible(true);
            // Sets the guard's remembered open time back to -1 so a time kept from an earlier
            // test, whose clock ran further, does not carry into this one.
            lastOpenTime.set(null, -1L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The static settings go back to fixed values the tests rely on, for example layoutMode 0,
        // under which the file listing is a three-column grid.
        AppConfig.viewMode = 1;
        AppConfig.layoutMode = 0;
        AppConfig.startMode = 0;
        AppConfig.wifiOnly = false;
        AppConfig.markFinished = false;
        AppConfig.immersiveBrowser = false;
    }

    /**
     * Public so tests can add archives of their own, such as a one-page Gamma.cbz in a subfolder.
     */
    public static void writeCbz(File file, int pages) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < pages; i++) {
                // Names run page01.png, page02.png and so on; the two digits keep name order equal
                // to page order up to 99 pages.
                zip.putNextEntry(new ZipEntry(String.format("page%02d.png", i + 1)));
                // The red part rises by 60 per page (40, 100, 160 for three pages) so the pages
                // differ; Color rejects values above 255, so a fifth page (280) throws and four is
                // the most this allows.
                zip.write(png(new Color(40 + 60 * i, 90, 160)));
                zip.closeEntry();
            }
        }
    }

    private static void writeEpub(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry is written first, before the cover and the chapter.
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/epub+zip".getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("cover.png"));
            zip.write(png(Color.ORANGE));
            zip.putNextEntry(new ZipEntry("chapter1.xhtml"));
            zip.write("<html><body><p>Once upon a time.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            // ZipOutputStream closes the previous entry itself when putNextEntry is called, so
            // only the last entry is closed explicitly; the try block then closes the archive.
            zip.closeEntry();
        }
    }

    private static byte[] png(Color color) throws IOException {
        // A 20 by 30 image filled with one colour, taller than it is wide like a page.
        BufferedImage image = new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
