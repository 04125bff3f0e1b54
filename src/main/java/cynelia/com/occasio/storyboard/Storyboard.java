package cynelia.com.occasio.storyboard;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import cynelia.com.occasio.data_management.DataManager;
import cynelia.com.occasio.ui.ModalActivity;
import cynelia.com.occasio.ui.presentation.interface_objects.Parent;

/**
 * The app's screens as the data's "storyboard" names them: its initial_interface and its
 * interfaces (each with an id and a title)
 */
public class Storyboard {

    private JSONObject getData() {
        return DataManager.getInstance().getDataBundle().optJSONObject("storyboard");
    }

    /**
     * Opens the initial interface in a ModalActivity
     */
    public void start(Parent parent) {
        Intent intent = new Intent(parent.getContext(), ModalActivity.class)
                .putExtra("MODAL_ACTIVITY_EXTRA_TARGET_STORYBOARD_INTERFACE_ID", getData().optInt("initial_interface"))
                .putExtra("MODAL_ACTIVITY_EXTRA_IS_INITIAL", true)
                .putExtra("MODAL_ACTIVITY_EXTRA_MODAL_ACTIVITY_ID", 0);
        parent.getActivity().startActivity(intent);
    }

    /**
     * The interface with the given id, or null when the data has none
     */
    public StoryboardInterface getInterface(int id) {
        JSONArray interfaces = getData().optJSONArray("interfaces");
        for (int i = 0; interfaces != null && i < interfaces.length(); i++) {
            JSONObject item = interfaces.optJSONObject(i);
            if (item.optInt("id") == id)
                return new StoryboardInterface(item.optString("title"));
        }
        return null;
    }

}
