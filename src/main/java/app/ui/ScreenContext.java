package app.ui;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's screens (minimal form: only what ImportSceneActivity calls through it).
 */
public class ScreenContext extends AppCompatActivity {

    /** Registers a result callback for the given contract; must be called before the screen starts. */
    public final <I, O> ActivityResultLauncher<I> registerForResult(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        return registerForActivityResult(contract, callback);
    }

    /** The screen's action bar, or null where its theme has none. */
    public final ActionBar getActionBarController() {
        return getSupportActionBar();
    }
}
