package app.dab.ui;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

/**
 * ViewModel holding player state that survives configuration changes.
 */
public class PlayerViewModel extends ViewModel {
    /**
     * -1 means no selection. The strings start empty rather than null.
     */
    public int selectedIndex = -1;
    public String dlsText = "";
    public String slideshowPath = "";
    public boolean barsHidden = false;

    public PlayerViewModel(SavedStateHandle savedState) {
    }
}
