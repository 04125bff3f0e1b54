/*
 * Displays a storyboard interface as a single TextView showing its title. The interface is looked
 * up by the id kept in the fragment's arguments, which survive when the fragment is recreated.
 */
package cynelia.com.occasio.ui.interface_fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.storyboard.StoryboardInterface;

/**
 * Shows one storyboard interface: its title
 */
public class InterfaceFragment extends Fragment {

    private static final String ARG_INTERFACE_ID = "INTERFACE_ID";

    public static InterfaceFragment newInstance(int interfaceId) {
        Bundle args = new Bundle();
        args.putInt(ARG_INTERFACE_ID, interfaceId);
        InterfaceFragment fragment = new InterfaceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The storyboard is read from the data bundle each time the view is created; for an
        // unknown id it returns null, and the view shows no text.
        StoryboardInterface storyboardInterface = BaseOccasioApplication.getStoryboard().getInterface(getArguments().getInt(ARG_INTERFACE_ID));
        TextView title = new TextView(inflater.getContext());
        title.setText(storyboardInterface != null ? storyboardInterface.getTitle() : null);
        return title;
    }

}
