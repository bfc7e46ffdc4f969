/*
 * Gathers the string keys used for intent extras, the launcher icon resource id and an enum that
 * pairs each viewing mode with a fixed int code.
 */
package com.zenlevel.comicviewerforubooquity;

public class IntentConstants
{
    //intent keys
    public static String browserBaseKey = "INTENT_BROWSER_BASE";
    public static String browserPageKey = "INTENT_BROWSER_PAGE";
    public static String favoriteBaseKey = "INTENT_FAVORITE_BASE";
    public static String recentBaseKey = "INTENT_RECENT_BASE";
    public static String latestBaseKey = "INTENT_LATEST_BASE";
    public static String searchQueryKey = "INTENT_SEARCH_QUERY";

    //app icon resource
    public static int appIconRes = R.mipmap.ic_launcher;

    public enum ViewMode
    {
        ASPECT_FILL(0),
        ASPECT_FIT(1),
        FIT_WIDTH(2),
        DUAL_PANE(3);

        /**
         * Set once by the constructor and final; the codes 0 to 3 follow declaration order, but
         * only this field fixes them, so reordering constants leaves each code unchanged.
         */
        public final int value;

        ViewMode(int value)
        {
            this.value = value;
        }
    }

}
