/*
 * Gives interface objects and events access to the screen they belong to: the activity and its
 * context, the modal, its push fragment, the current interface fragment and that fragment's
 * storyboard interface.
 */
package cynelia.com.occasio.ui.presentation.interface_objects;

import android.app.Activity;
import android.content.Context;

import cynelia.com.occasio.storyboard.StoryboardInterface;
import cynelia.com.occasio.ui.ModalActivity;
import cynelia.com.occasio.ui.PushFragment;
import cynelia.com.occasio.ui.interface_fragment.InterfaceFragment;

/**
 * A screen that interface objects and events belong to
 */
public interface Parent {

    Activity getActivity();

    Context getContext();

    InterfaceFragment getInterfaceFragment();

    PushFragment getPushFragment();

    ModalActivity getModalActivity();

    StoryboardInterface getStoryboardInterface();

}
