/*
 * A DialogFragment that hands the building of its dialog to a DialogProvider, passing it the
 * bundle stored as the fragment's arguments.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class AlertFragment extends DialogFragment {
    /**
     * It is set by the two-argument constructor and is kept only in this field, not in the
     * arguments bundle. A fragment the system recreates through the no-argument constructor has
     * none, and onCreateDialog then takes the host activity, the provider of every screen that
     * shows one through TypeFaceActivity.showDl.
     */
    private DialogProvider dialogProvider;

    public AlertFragment() {
        setArguments(null);
    }

    public AlertFragment(Bundle bundle, DialogProvider dialogProvider) {
        this.dialogProvider = dialogProvider;
        setArguments(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The provider gets the bundle given to the constructor, which a recreated fragment gets
        // back from its saved state, or null after the no-argument constructor.
        if (dialogProvider == null) {
            dialogProvider = (DialogProvider) getActivity();
        }
        return dialogProvider.createDialog(bundle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public interface DialogProvider {
        Dialog createDialog(Bundle bundle);
    }

}
