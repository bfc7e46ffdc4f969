/*
 * Holds the about-screen description text, with its "designed and tested" line taking
 * AppConfig.version.
 */
package com.zenlevel.comicviewerforubooquity;

public class AboutText
{

    public static final String appDescription =
            "• Powered by the love of reading. \n \n" +
                    "• Free, No Ads, No Special Permissions.\n \n" +
                    "• Designed and tested for Ubooquity " + AppConfig.version + ".\n \n" +
                    "• Feedback and bug reports are welcome.";
}
