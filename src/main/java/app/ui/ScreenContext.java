package app.ui;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * The app's base activity. It is an AppCompatActivity; the members below are the library's own,
 * under the names and shapes the app's screens call them by.
 */
public abstract class ScreenContext extends AppCompatActivity {

    /**
     * The default ViewModel factory, fetched on first use: the player builds its view model with
     * it, so state survives recreation.
     */
    public final Lazy<ViewModelProvider.Factory> defaultFactory = LazyKt.lazy(this::getDefaultViewModelProviderFactory);

    /** The action bar above the content (null on a screen without one). */
    public ActionBar getActionBarController() {
        return getSupportActionBar();
    }

    /** Registers for an activity result; must be called before the screen is started. */
    public <I, O> ActivityResultLauncher<I> registerForResult(ActivityResultContract<I, O> contract,
                                                             ActivityResultCallback<O> callback) {
        return registerForActivityResult(contract, callback);
    }

    /** Where the screen's back handling is registered. */
    public OnBackPressedDispatcher backDispatcher() {
        return getOnBackPressedDispatcher();
    }

    /** The store that keeps this screen's view models across recreation. */
    public ViewModelStore viewModelStore() {
        return getViewModelStore();
    }

    /** The extras (saved-state owner, intent extras) a view model is created with. */
    public CreationExtras creationExtras() {
        return getDefaultViewModelCreationExtras();
    }
}
