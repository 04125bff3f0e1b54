/*
 * Reads the permission names listed in the data bundle under "permissions" for one requirement
 * type. It keeps those not yet granted to the activity, then either reports whether any remain or
 * asks the system for all of them in one request.
 */
package cynelia.com.occasio.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cynelia.com.occasio.data_management.DataManager;

/**
 * Asks for the permissions that the data names under each RequirementType
 * ("permissions": {"IMMEDIATELY": [...]})
 */
public class PermissionsManager {

    /**
     * The system hands this code back with the result of the request.
     */
    private static final int REQUEST_CODE = 1;

    private List<String> getMissingPermissions(Activity activity, RequirementType type) {
        List<String> missing = new ArrayList<>();
        JSONObject all = DataManager.getInstance().getDataBundle().optJSONObject("permissions");
        // If the "permissions" object or the type's array is missing, permissions stays null and
        // the loop returns an empty list.
        JSONArray permissions = all == null ? null : all.optJSONArray(type.name());
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            if (ContextCompat.checkSelfPermission(activity, permissions.optString(i)) != PackageManager.PERMISSION_GRANTED)
                missing.add(permissions.optString(i));
        }
        return missing;
    }

    public boolean needsRequest(Activity activity, RequirementType type) {
        return !getMissingPermissions(activity, type).isEmpty();
    }

    public void requestPermission(Activity activity, RequirementType type) {
        ActivityCompat.requestPermissions(activity, getMissingPermissions(activity, type).toArray(new String[0]), REQUEST_CODE);
    }

}
