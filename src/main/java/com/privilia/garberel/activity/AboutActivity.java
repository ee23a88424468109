/*
 * Shows the about screen: the saved theme is applied before the layout is inflated, a button is
 * wired to a ClickAction that reports into a result TextView, the header and HTML body are filled
 * from string resources, and the action bar's up arrow closes the screen.
 */
package com.privilia.garberel.activity;

import android.os.Bundle;
import android.support.v4.media.AppSettings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.privilia.garberel.R;

import util.AppLog;

import app.dab.ui.ClickAction;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            // Depends on AppSettings.store having been set by DabsterApp.initialize. The theme is applied
            // before setContentView so the layout inflates with it.
            final String theme = AppSettings.store.getString("theme");
            AppLog.applyTheme(this, theme);
        }

        setContentView(R.layout.activity_about);

        Button buttonLog=findViewById(R.id.exportLogcat);
        TextView textViewResultLog=findViewById(R.id.exportLogcatResult);
        // The same TextView is handed to both the AppSettings object and the ClickAction, so both
        // refer to one result view.
        AppSettings logExport=new AppSettings(this,textViewResultLog,
            19,false
        );
        buttonLog.setOnClickListener(new ClickAction(
                textViewResultLog,
                logExport
        )
        );
        TextView header = findViewById(R.id.txAboutHeader);
        // AboutHeader is used as a format string whose placeholder receives app_name.
        header.setText(String.format(getString(R.string.AboutHeader),
                getString(R.string.app_name)));

        TextView aboutText = findViewById(R.id.about_dabdream);
        aboutText.setText(Html.fromHtml(getString(R.string.about_dabdream_det), Html.FROM_HTML_MODE_COMPACT));
        // Without LinkMovementMethod the links produced by Html.fromHtml render but do not respond
        // to taps.
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());
        // show back arrow
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow arrives as android.R.id.home; finishing returns to the previous
            // activity, and all other items go to the superclass.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
