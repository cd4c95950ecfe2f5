/*
 * Fragment that only inflates the fragment_ebuy layout, with no views wired up.
 */
package ax.cust.android.ebuy.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ax.cust.android.R;

public class EBuyFragment extends Fragment {
    private static EBuyFragment eBuyFragment;

    /**
     * Returns the stored instance when the static field is set, otherwise builds a new fragment
     * without storing it.
     */
    public static EBuyFragment getInstance() {
        return eBuyFragment == null ? new EBuyFragment() : eBuyFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ebuy,container,false);
    }
}
