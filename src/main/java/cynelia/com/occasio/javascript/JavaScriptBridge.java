/*
 * Turns an action name requested from JavaScript into an object that runs it, and defines the
 * single execute contract that every such object fulfils. getBridgeFunction is a string-keyed
 * factory in which most names produce a new instance on each call, and "zappar" returns whatever
 * object the application context supplies. Callers then pass the script's argument object to
 * execute and get a JavaScript value back, or a JavaScriptBridgeException on failure.
 */
package cynelia.com.occasio.javascript;

import android.util.Log;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.javascript.action_bridges.APIRequestAction;
import cynelia.com.occasio.javascript.action_bridges.Alert;
import cynelia.com.occasio.javascript.action_bridges.AnalyticsEventBridge;
import cynelia.com.occasio.javascript.action_bridges.CaptureImage;
import cynelia.com.occasio.javascript.action_bridges.Clipboard;
import cynelia.com.occasio.javascript.action_bridges.ConfigurationAction;
import cynelia.com.occasio.javascript.action_bridges.ConsoleLog;
import cynelia.com.occasio.javascript.action_bridges.ConvertTimeZone;
import cynelia.com.occasio.javascript.action_bridges.Environment;
import cynelia.com.occasio.javascript.action_bridges.Focus;
import cynelia.com.occasio.javascript.action_bridges.HTTPRequestAction;
import cynelia.com.occasio.javascript.action_bridges.Localized;
import cynelia.com.occasio.javascript.action_bridges.LocationAction;
import cynelia.com.occasio.javascript.action_bridges.MapInfo;
import cynelia.com.occasio.javascript.action_bridges.MapZoom;
import cynelia.com.occasio.javascript.action_bridges.MemberLookup;
import cynelia.com.occasio.javascript.action_bridges.ModalPopBridge;
import cynelia.com.occasio.javascript.action_bridges.NotificationBridgeAction;
import cynelia.com.occasio.javascript.action_bridges.ObjectVariableSet;
import cynelia.com.occasio.javascript.action_bridges.Permission;
import cynelia.com.occasio.javascript.action_bridges.PrimitiveAction;
import cynelia.com.occasio.javascript.action_bridges.RecordQuery;
import cynelia.com.occasio.javascript.action_bridges.RecordSync;
import cynelia.com.occasio.javascript.action_bridges.ReviewRequest;
import cynelia.com.occasio.javascript.action_bridges.RunAction;
import cynelia.com.occasio.javascript.action_bridges.ScopeVariableAction;
import cynelia.com.occasio.javascript.action_bridges.Scroll;
import cynelia.com.occasio.javascript.action_bridges.SetText;
import cynelia.com.occasio.javascript.action_bridges.TimerAction;
import cynelia.com.occasio.javascript.action_bridges.UUID;
import cynelia.com.occasio.javascript.action_bridges.UpdateData;
import cynelia.com.occasio.javascript.action_bridges.UserDataCollectionAction;
import cynelia.com.occasio.javascript.action_bridges.WebAuthentication;

public abstract class JavaScriptBridge
{
    private static final String TAG = "JavaScriptBridge";

    /**
     * Protected, so only subclasses and code in this package can create instances; other code gets
     * a bridge through getBridgeFunction.
     */
    protected JavaScriptBridge()
    {
    }

    /**
     * Matching is exact and case-sensitive, so "Alert" does not find the alert bridge, and a null
     * type throws NullPointerException from the switch. Callers must check the result for null,
     * because any unrecognised name is logged and yields null.
     */
    public static JavaScriptBridge getBridgeFunction(String type)
    {
        switch (type)
        {
            // The label is the constant on the action class ("api"), so this table and the request
            // action share one definition of the name.
            case APIRequestAction.TYPE:
                return new APIRequestAction();

            case "http":
                return new HTTPRequestAction();

            case "web_authentication":
                return new WebAuthentication();

            case "alert":
                return new Alert();

            case "permission":
                return new Permission();

            case "analytics_event":
                return new AnalyticsEventBridge();

            case "location":
                return new LocationAction();

            case "modal_pop":
                return new ModalPopBridge();

            case "run_action":
                return new RunAction();

            case "user_data_collection":
                return new UserDataCollectionAction();

            case "update_data":
                return new UpdateData();

            case "timer":
                return new TimerAction();

            case "uuid":
                return new UUID();

            case "environment":
                return new Environment();

            case "focus":
                return new Focus();

            case "member_lookup":
                return new MemberLookup();

            case "clipboard":
                return new Clipboard();

            case "object_variable_set":
                return new ObjectVariableSet();

            case "convert_time_zone":
                return new ConvertTimeZone();

            case "notification":
                return new NotificationBridgeAction();

            case "log":
                return new ConsoleLog();

            case "localized":
                return new Localized();

            case "set_text":
                return new SetText();

            case "primitive":
                return new PrimitiveAction();

            case "review_request":
                return new ReviewRequest();

            case "record_query":
                return new RecordQuery();

            case "configuration":
                return new ConfigurationAction();

            case "map_zoom":
                return new MapZoom();

            case "map_info":
                return new MapInfo();

            case "scope":
                return new ScopeVariableAction();

            case "record_sync":
                return new RecordSync();

            case "scroll":
                return new Scroll();

            case "capture_image":
                return new CaptureImage();

            // No new object is created in this case; the result is whatever getZapparInstance
            // yields from the application context.
            case "zappar":
                return BaseOccasioApplication.getContext().getZapparInstance();

            // Returning null instead of throwing lets the lookup finish for an unsupported name,
            // and the Log.e entry records which name was asked for.
            default:
                Log.e(TAG, "WARNING: Attempt to call unknown JavaScript action: " + type);
                return null;
        }
    }

    /**
     * Receives the whole argument object from the script, and implementations read named
     * properties from it. An implementation may return null, as APIRequestAction does when its
     * results go through callbacks.
     */
    public abstract JavaScriptValue execute(JavaScriptValue args) throws JavaScriptBridgeException;

    /**
     * Carries no message or cause, so the exception type is the only signal of what failed.
     */
    public static class JavaScriptBridgeException extends Exception
    {
    }
}
