package dialogs;

/**
 * Listener type that DynamicDialogView.setListener accepts; the view keeps none and calls none,
 * so it has no methods.
 */
public interface DialogListener {
}
