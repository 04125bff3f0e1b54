package cynelia.com.occasio.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import cynelia.com.occasio.R;
import cynelia.com.occasio.actions.segue.SegueConnections;
import cynelia.com.occasio.ui.interface_fragment.InterfaceFragment;

/**
 * A modal's stack of interfaces: it opens with the interface it was made for; back pops the
 * interfaces pushed on top of it
 */
public class PushFragment extends Fragment {

    private static final String ARG_TAG = "TAG";
    private static final String ARG_INTERFACE_ID = "INTERFACE_ID";
    static final String ARG_CONNECTIONS = "CONNECTIONS";

    public static PushFragment newInstance(String tag, int interfaceId, SegueConnections connections) {
        Bundle args = new Bundle();
        args.putString(ARG_TAG, tag);
        args.putInt(ARG_INTERFACE_ID, interfaceId);
        args.putParcelable(ARG_CONNECTIONS, connections);
        PushFragment fragment = new PushFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setId(R.id.push_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState == null)
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.push_container, InterfaceFragment.newInstance(getArguments().getInt(ARG_INTERFACE_ID)))
                    .commit();
    }

    /**
     * The connections this modal was given, and those that a closed modal returned to it
     */
    public SegueConnections getConnections() {
        return getArguments().getParcelable(ARG_CONNECTIONS);
    }

    public void setConnections(SegueConnections connections) {
        getArguments().putParcelable(ARG_CONNECTIONS, connections);
    }

    /**
     * Takes a back press when an interface is pushed on top of the first one, and pops it
     */
    public boolean consumesBackPress() {
        return getChildFragmentManager().popBackStackImmediate();
    }

}
