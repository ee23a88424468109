/*
 * Lets the user pick a shader file once, on the first resume. Without a donation key it shows a
 * dialog asking for one; otherwise it launches a chooser over openable content of any type. The
 * pick result goes to a ShaderPickResultCallback that holds an ImportSceneCallback created with 1.
 */
package com.privilia.garberel.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.privilia.garberel.R;

import util.AppLog;

import app.dab.ui.ImportSceneCallback;
import app.dab.ui.MessageDialog;
import app.dab.ui.ShaderPickResultCallback;

import androidx.appcompat.app.ActionBar;

import androidx.appcompat.app.AppCompatActivity;

public class ImportSceneActivity extends AppCompatActivity {
    public static final int NO_REQUEST = 0;
    public ActivityResultLauncher<Intent> fileChooser;
    /**
     * Cleared on the first resume, so returning from the picker or the dialog starts neither of
     * them again.
     */
    public boolean firstResume = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide the action bar
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();
        }

        final ImportSceneCallback dialogCallback = new ImportSceneCallback(this, 1);
        // AndroidX requires result launchers to be registered before the activity is started,
        // which is why this happens in onCreate and not when the picker is launched.
        fileChooser = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ShaderPickResultCallback(
                this,
                dialogCallback
            )
        );
    }

    @Override
    public final void onResume() {

        super.onResume();
        if (!firstResume) return;
        firstResume = false;
        if (!AppLog.hasDonationKey()) {

            final ImportSceneCallback callback
                    = new ImportSceneCallback(
                    this
                    , 0
            );
            final MessageDialog alert = new MessageDialog(
                    false,
                    this, getString(R.string.import_scene), callback);
            alert.setPositiveButton(getString(R.string.ok));
            alert.setMessage(getString(R.string.please_enter_your_donation_key));
            Drawable imgKofi = getDrawable(R.drawable.kofi);
            final ImageView image = alert.imageView;
            image.setVisibility(View.VISIBLE);
            image.setImageDrawable(imgKofi);
            alert.show();
            return;
        }
        Intent intent;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Launches the file picker to let the user select their shader file
        intent = Intent.createChooser(intent, "Select your shader file");
        fileChooser.launch(intent);
    }

}
