package app.ui;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's base activity. It is an AppCompatActivity; the members below are the library's own,
 * under the names and shapes the app's screens call them by.
 */
public abstract class ScreenContext extends AppCompatActivity {

    /** The action bar above the content (null on a screen without one). */
    public ActionBar getActionBarController() {
        return getSupportActionBar();
    }

    /** Registers for an activity result; must be called before the screen is started. */
    public <I, O> ActivityResultLauncher<I> registerForResult(ActivityResultContract<I, O> contract,
                                                             ActivityResultCallback<O> callback) {
        return registerForActivityResult(contract, callback);
    }
}
