/*
 * Exposes a Graph API query to JavaScript: performAction reads the path, field list and handler
 * functions from the script's parameter map, issues an asynchronous Graph path request with the
 * current access token, and returns null at once. The outcome reaches the script only through the
 * handlers: the request callback converts a successful response with processSuccessResponse and
 * passes it to the success handler, or calls the error handler. A missing access token calls the
 * error handler before any request is made.
 */
package cynelia.com.occasio.javascript.action_bridges;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cynelia.com.occasio.io.types.PrimitiveWrapper;
import cynelia.com.occasio.javascript.JavaScriptBridge;
import cynelia.com.occasio.javascript.JavaScriptEnvironment;
import cynelia.com.occasio.javascript.JavaScriptFunction;
import cynelia.com.occasio.javascript.JavaScriptUtil;
import cynelia.com.occasio.javascript.JavaScriptValue;
import cynelia.com.occasio.javascript.JavaScriptValueFactory;
import cynelia.com.occasio.logging.Logger;
import cynelia.com.occasio.storyboard.EventContext;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookGraphQuery extends JavaScriptBridge {

    public static final String TYPE = "facebook_graph";
    public static final String TAG = "FacebookGraphQuery";

    @Override
    public JavaScriptValue performAction(JavaScriptValue parameters){

        Map<String, JavaScriptValue> map = parameters.asMap();
        // The field list is optional; when the key is absent the request is sent without a fields
        // parameter.
        JavaScriptValue[] fieldsArray = JavaScriptUtil.getArray(map, "fields");

        String fields = null;
        if (fieldsArray != null){

            String[] fieldsStringArray = new String[fieldsArray.length];
            for (int i=0; i<fieldsArray.length; ++i){
                fieldsStringArray[i] = fieldsArray[i].asString();
            }

            // Joins the names into the Graph "fields" form, e.g. ["id", "name"] becomes "id,name";
            // an empty array yields an empty string, which the isEmpty check below treats like no
            // fields.
            fields = TextUtils.join(",", fieldsStringArray);

        }

        String path = JavaScriptUtil.getString(map, "path");

        Log.v(TAG, "performAction path: " + path);

        final JavaScriptFunction successHandler = JavaScriptUtil.getFunction(map, "successHandler");
        final JavaScriptFunction errorHandler = JavaScriptUtil.getFunction(map, "errorHandler");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // Without a logged-in token no request can be built, so the script is told through its
        // error handler, if it supplied one, and the call ends.
        if(accessToken == null) {
            if(errorHandler != null) {
                errorHandler.call();
            }
            Logger.logException(new Exception("Null access token"));
            return null;
        }

        // The event context and both handlers are captured now, when the request is built, because
        // the callback runs later, after performAction has returned.
        GraphRequest graphRequest = GraphRequest.newGraphPathRequest(accessToken, path, new GraphRequestCallback(JavaScriptEnvironment.getInstance().getEventContext(), successHandler, errorHandler) {

            @Override
            public void onCompleted(GraphResponse response) {

                // A response without an error is converted and handed to the success path;
                // otherwise the error message is logged, the error path runs, and the underlying
                // exception is reported.
                if(response.getError() == null) {
                    success(processSuccessResponse(response));
                } else {
                    Log.e(TAG, response.getError().getErrorMessage());
                    error();
                    Logger.logException(response.getError().getException());
                }
            }

        });

        // Only a non-empty field list is set as a query parameter, so a null or empty list leaves
        // the request's default fields.
        if(!TextUtils.isEmpty(fields)) {
            // sets fields query param
            Bundle bundle = new Bundle();
            bundle.putString("fields", fields);
            graphRequest.setParameters(bundle);
        }

        graphRequest.executeAsync();
        // Always null, since the query result is delivered asynchronously through the handlers,
        // not as this return value.
        return null;

    }

    /**
     * Converts the response's JSON object into a map of JavaScript values
     * @param response the successful Graph response
     * @return the converted response
     */
    private static JavaScriptValue processSuccessResponse(GraphResponse response) {

        Log.v(TAG, response.getJSONObject().toString());

        JSONObject responseJSONObject = response.getJSONObject();
        HashMap<String, JavaScriptValue> jsonMap = new HashMap<String, JavaScriptValue>();

        // Each top-level key is converted by its value type; a value that is not primitive, object
        // or array is left out of the map.
        for(Iterator<String> iterator = responseJSONObject.keys(); iterator.hasNext();) {
            String key = iterator.next();
            Object value = responseJSONObject.opt(key);
            if (PrimitiveWrapper.isPrimitive(value)) {
                jsonMap.put(key, JavaScriptValueFactory.create(value));
            }
            else if (value instanceof JSONObject) {
                // Nested
                jsonMap.put(key, JavaScriptValueFactory.create(value));
            } else if (value instanceof JSONArray) {
                // Array elements become a list: object elements are flattened one level into a map
                // of their keys, and any other element is wrapped as it stands, e.g. [{"id":"1"},
                // 5] gives a list of one map and one number.
                JSONArray jsonArray = (JSONArray) value;
                List<JavaScriptValue> resultsList = new ArrayList<>();
                // storing and adding as list
                for (int i = 0; i < jsonArray.length(); i++) {

                    Map<String, JavaScriptValue> dataMap = new HashMap<>();
                    JSONObject resultObject = jsonArray.optJSONObject(i);
                    if (resultObject == null) {
                        // A string or number element is added as it stands
                        resultsList.add(JavaScriptValueFactory.create(jsonArray.opt(i)));
                        continue;
                    }

                    Iterator<String> iter = resultObject.keys();
                    while (iter.hasNext()) {
                        String innerKey = iter.next();
                        dataMap.put(innerKey, JavaScriptValueFactory.create(resultObject.opt(innerKey)));
                    }
                    resultsList.add(JavaScriptValueFactory.create(dataMap));

                }

                jsonMap.put(key, JavaScriptValueFactory.create(resultsList));
            }
        }

        return JavaScriptValueFactory.create(jsonMap);
    }

    /**
     * Joins the Graph callback interface with Handlers.State, so the anonymous callback in
     * performAction has onCompleted together with the success and error calls built from the
     * context and handlers passed here.
     */
    private abstract static class GraphRequestCallback extends Handlers.State implements GraphRequest.Callback {

        public GraphRequestCallback(EventContext eventContext, JavaScriptFunction successHandler, JavaScriptFunction errorHandler) {
            super(eventContext, successHandler, errorHandler);
        }

    }

}
