package ir.co.meldavo.pos.view.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void o0(Bundle savedInstanceState) {
        super.o0(savedInstanceState);
    }

    @Override
    public void w0(){
        super.w0();
    }
}
