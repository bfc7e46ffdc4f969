/*
 * Fills the About screen: once the base setup, theme and orientation calls have run and the layout
 * is inflated, it writes the installed app version and the fixed description text into two labels.
 */
package com.zenlevel.comicviewerforubooquity.activity.about;

import android.os.Bundle;
import android.widget.TextView;

import com.zenlevel.comicviewerforubooquity.AboutText;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

/**
 * Shows the app version and description, with a button to the store page (BaseActivity.googlePlay).
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
        applyScreenOrientation();
        setContentView(R.layout.activity_about);

        TextView textVersion = findViewById(R.id.about_version);
        TextView textDescription = findViewById(R.id.about_description);
        // getAppVersion returns an empty string when the package info cannot be found, so the
        // label then shows only "App Version: ".
        textVersion.setText("App Version: " + AppUtils.getAppVersion(this));
        textDescription.setText(AboutText.appDescription);
    }
}
