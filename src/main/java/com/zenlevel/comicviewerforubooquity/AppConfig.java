/*
 * Holds app-wide settings and runtime state as public static fields that other classes read and
 * assign directly, with no getters, setters or checks. The class itself neither loads nor saves
 * anything, so each value below is only the default a fresh process starts with until other code
 * overwrites it. Because all fields are static, every screen sees the same values, and a change
 * made in one place shows up everywhere at once.
 */
package com.zenlevel.comicviewerforubooquity;

import android.graphics.Color;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;

public class AppConfig
{
    //app settings and control variables
    static String version = "1.10.0";
    /**
     * Plain ints like this one carry no range check here, so any code that reads them must handle
     * whatever number was last stored.
     */
    public static int readingMode = 0;
    public static int zoomLevel = 0;
    public static int scrollPosition = 0;
    public static int columnCount = 1;
    public static boolean showTitles = false;
    public static boolean keepScreenOn = false;
    /**
     * Starts at 1.0, a neutral multiplier; it is a double, while the size fields further down are
     * ints or floats.
     */
    public static double scaleFactor = 1.0;
    public static boolean showThumbnails = true;
    public static boolean fullscreen = false;
    public static boolean nightMode = false;
    public static boolean useWakeLock = false;
    public static boolean animateTransitions = true;
    public static boolean offlineMode = false;
    public static boolean debugLogging = false;
    public static int thumbnailSize = 1;
    public static int maxThreads = 2;
    public static int lastTabIndex = 0;

    //text size variables
    public static int textSizeSmall = 12;
    public static int textSizeLarge = 18;
    public static int textSizeMedium = 13;

    //control variables
    public static int iconSize = 53;
    /**
     * Color.BLACK and Color.WHITE are packed ARGB ints from android.graphics.Color, not resource
     * ids.
     */
    public static int backgroundColor = Color.BLACK;
    public static int textColor = Color.WHITE;
    /**
     * 10,000,000 bytes is decimal megabytes, roughly 9.5 MiB, and sits well within int range.
     */
    public static int maxCacheBytes = 10000000;
    public static int pageSpacing = 2;
    public static float titleSize = 16.0f;
    public static float lineSpacing = 1.2f;
    public static boolean isDownloading = false;
    /**
     * Stays null until other code assigns an item, so any reader must handle the null case.
     */
    public static ComicItem currentItem = null;

    //settings kept in the shared preferences
    public static int viewMode = 1;
    public static int layoutMode = 0;
    public static int screenOrientation = 0;
    public static boolean wifiOnly = false;
    public static boolean markFinished = false;
    public static boolean immersiveBrowser = false;
    public static boolean lockOrientation = false;
    /**
     * rtlEnabled and rtl are two separate fields, and nothing here keeps them in step.
     */
    public static boolean rtlEnabled = false;

    //reader settings
    public static boolean aspectFill = false;
    public static boolean aspectFit = false;
    public static boolean fitWidth = false;
    public static boolean dualPane = false;
    public static boolean rtl = false;

    //the screen in front: 0 main, 1 browser, 2 lists, 3 search, 4 web view
    public static int startMode = 0;
    /**
     * Begins at 0 and has no limit or reset defined here.
     */
    public static int counter = 0;

}
