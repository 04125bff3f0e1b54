package cynelia.com.occasio.actions.segue.manager;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;

import cynelia.com.occasio.actions.segue.SegueConnections;
import cynelia.com.occasio.ui.ModalActivity;
import cynelia.com.occasio.ui.PushFragment;

/**
 * Keeps the open modals in order, top first. A modal that goes back returns its connections to
 * the one below it, which hands them to its push fragment.
 */
public class SegueManager {

    private static SegueManager instance;
    private final Deque<WeakReference<ModalActivity>> modals = new ArrayDeque<>();

    private SegueManager() {}

    public static SegueManager getInstance() {
        if (instance == null)
            instance = new SegueManager();
        return instance;
    }

    /**
     * Puts the modal on top; a recreated modal replaces its former instance
     */
    public void attach(ModalActivity modal, int modalActivityId) {
        modals.removeIf(ref -> ref.get() == null || ref.get().getModalActivityId() == modalActivityId);
        modals.push(new WeakReference<>(modal));
    }

    /**
     * The top modal is closing: it returns its connections as its result
     */
    public void goBack() {
        WeakReference<ModalActivity> top;
        while ((top = modals.poll()) != null) {
            ModalActivity modal = top.get();
            if (modal != null && !modal.isFinishing()) {
                PushFragment pushFragment = modal.getPushFragment();
                if (pushFragment != null)
                    modal.setResult(Activity.RESULT_OK, new Intent().putExtra("MODAL_ACTIVITY_EXTRA_RESULT_CONNECTIONS", pushFragment.getConnections()));
                return;
            }
        }
    }

    public void handleActivityResult(ModalActivity modal, int requestCode, SegueConnections connections) {
        PushFragment pushFragment = modal.getPushFragment();
        if (connections != null && pushFragment != null)
            pushFragment.setConnections(connections);
    }

}
