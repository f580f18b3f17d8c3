/*
 * Base fragment whose onCreate and onDestroyView only forward to Fragment, so subclasses behave
 * exactly like plain fragments.
 */
package ir.co.meldavo.pos.view.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }
}
