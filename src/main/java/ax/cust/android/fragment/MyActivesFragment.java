/*
 * Inflates fragment_my_actives as this fragment's view without attaching it to the container,
 * which the fragment manager adds itself; there is no other behaviour.
 */
package ax.cust.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ax.cust.android.R;

public class MyActivesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_actives, container, false);
    }
}
