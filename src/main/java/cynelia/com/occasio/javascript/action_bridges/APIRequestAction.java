/*
 * Runs a server API call requested from JavaScript and reports the outcome to the script through
 * its handler functions. execute reads the body, namespace, command, method, arguments, query,
 * handlers and response type from the argument object. It converts them into Java strings and maps
 * and passes them to APIJSRequest.request, with a callback chosen by the "type" property. The
 * callback turns a response into a JavaScript value for the success handler, or turns the failure
 * code, message, error list and metadata into error arguments. execute itself returns null, so
 * scripts get results only through those handlers.
 */
package cynelia.com.occasio.javascript.action_bridges;

import factory.TypeFactory;

import android.text.TextUtils;
import android.util.Log;

import cynelia.com.occasio.api.retrofit.requests.APIJSRequest;
import cynelia.com.occasio.api.retrofit.requests.APIRequestUtils;
import cynelia.com.occasio.io.types.Creator;
import cynelia.com.occasio.io.types.Type$Any;
import cynelia.com.occasio.io.types.data.individual.DateTimeType;
import cynelia.com.occasio.javascript.JavaScriptBridge;
import cynelia.com.occasio.javascript.JavaScriptEnvironment;
import cynelia.com.occasio.javascript.JavaScriptFunction;
import cynelia.com.occasio.javascript.JavaScriptUtils;
import cynelia.com.occasio.javascript.JavaScriptValue;
import cynelia.com.occasio.javascript.JavaScriptValueFactory;
import cynelia.com.occasio.logging.Logger;
import cynelia.com.occasio.utils.DateFormatter;
import cynelia.com.occasio.variables_scope.VariableScope;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

import primitive.PrimitiveType;

public class APIRequestAction extends JavaScriptBridge {

    public static final String TYPE = "api";
    public static final String TAG = "APIRequestAction";

    /**
     * Joins the handler state (variable scope plus success and error functions) with the request
     * callback interface, so each anonymous subclass below supplies only onRequestSuccess and
     * onRequestFail.
     */
    private abstract static class APICallBack extends Handlers.State implements APIJSRequest.Callback {

        public APICallBack(VariableScope variableScope, JavaScriptFunction success, JavaScriptFunction error) {
            super(variableScope, success, error);
        }
    }

    /**
     * Tells APIJSRequest which response form the caller picked, one for each of the "json",
     * "image" and fallback branches of execute.
     */
    public static enum ApiRequestType {
        IMAGE,
        JSON,
        UNSPECIFIED
    }

    @Override
    public JavaScriptValue execute(JavaScriptValue args) {
        // The body stays "{}" when the script gives no body property at all. It becomes null when
        // the property is null or undefined, or when it stringifies to undefined, and otherwise
        // holds the JSON text, so {a: 1} becomes {"a":1}.
        String body = "{}";
        if (args.hasProperty("body")) {
            final JavaScriptValue bodyObj = args.getProperty("body");
            if (bodyObj != null && !bodyObj.isUndefined()) {
                Object jsonString = NativeJSON.stringify(JavaScriptEnvironment.getInstance().getJSContext(), JavaScriptEnvironment.getInstance()
                        .getScope(), bodyObj.asJavaScriptValue(), null, null);

                if (jsonString instanceof String) {
                    body = (String) jsonString;
                } else if (jsonString instanceof Undefined) {
                    body = null;
                }
            } else {
                body = null;
            }
        }

        // The namespace gets a trailing slash, so "v2" becomes "v2/"; without the property the
        // default "v1/" is used.
        String namespace = JavaScriptUtils.getProperty(args, "namespace", "v1/", arg -> arg.asString() + "/");

        String command = JavaScriptUtils.getString(args, "command");
        String methodString = JavaScriptUtils.getString(args, "method");
        String method = APIRequestUtils.getHttpMethodType(methodString);

        HashMap<String, Object> arguments = getArguments(args);
        HashMap<String, Object> queries = getQueries(args);

        final JavaScriptFunction success = JavaScriptUtils.getFunction(args, "successHandler");
        final JavaScriptFunction error = JavaScriptUtils.getFunction(args, "errorHandler");

        // Only a string type is honoured; a missing or non-string type falls through to the
        // fallback branch.
        String typeString = null;
        JavaScriptValue typeValue = JavaScriptUtils.getJSValue(args, "type");
        if (typeValue != null && typeValue.isString()) {
            typeString = typeValue.asString();
        }

        if (TextUtils.equals(typeString, "json")) {
            APIJSRequest.request(namespace, command, method, arguments, body, queries, ApiRequestType.JSON, new APICallBack(JavaScriptEnvironment
                    .getInstance().getVariableScope(), success, error) {
                @Override
                public void onRequestSuccess(String response) {
                    Log.v(TAG, "onRequestSuccess: " + response);
                    // The response text is parsed with Rhino's JSON parser against the
                    // environment's context and scope, so the success handler gets a real script
                    // object. Any parse failure calls error() with no arguments.
                    try {
                        final Object result = new JsonParser(JavaScriptEnvironment.getInstance().getJSContext(), JavaScriptEnvironment.getInstance()
                                .getScope()).parseValue(response);
                        success(JavaScriptValueFactory.create(result));

                    } catch (Exception e) {
                        e.printStackTrace();
                        this.error();
                    }
                }

                @Override
                public void onRequestFail(int code, String message, List<JavaScriptValue> errors, JSONObject metadata) {
                    // Missing details collapse into a generic error: code -1, a null message or a
                    // null error list give the fixed text "Unknown Error" and an empty array with
                    // no metadata. Otherwise the real code, message, errors and metadata are
                    // passed on.
                    if (code == -1 || message == null || errors == null) {
                        this.error(JavaScriptValueFactory.create(), JavaScriptValueFactory.create("Unknown Error"),
                                JavaScriptValueFactory.create(new JavaScriptValue[0]));
                    } else {
                        this.error(JavaScriptValueFactory.create(code), JavaScriptValueFactory.create(message),
                                JavaScriptValueFactory.create(errors), getMetadataAsJSValue(metadata));
                    }
                }
            });
        } else if (TextUtils.equals(typeString, "image")) {
            APIJSRequest.request(namespace, command, method, arguments, body, queries, ApiRequestType.IMAGE, new APICallBack(JavaScriptEnvironment
                    .getInstance().getVariableScope(), success, error) {
                @Override
                public void onRequestSuccess(String response) {
                    Log.v(TAG, "onImageSuccess: " + response);
                    // The image branch passes the response string through unchanged instead of
                    // parsing it.
                    this.success(JavaScriptValueFactory.create(response));
                }

                @Override
                public void onRequestFail(int code, String message, List<JavaScriptValue> errors, JSONObject metadata) {
                    Logger.logErrorWithTag(TAG, "onImageFail()");
                    if (code == -1 || message == null || errors == null) {
                        this.error(JavaScriptValueFactory.create(), JavaScriptValueFactory.create("Image API Error"),
                                JavaScriptValueFactory.create(new JavaScriptValue[0]));
                    } else {
                        this.error(JavaScriptValueFactory.create(code), JavaScriptValueFactory.create(message),
                                JavaScriptValueFactory.create(errors), getMetadataAsJSValue(metadata));
                    }
                }
            });
        } else {
            APIJSRequest.request(namespace, command, method, arguments, body, queries, ApiRequestType.UNSPECIFIED, new APICallBack(JavaScriptEnvironment
                    .getInstance().getVariableScope(), success, error) {
                @Override
                public void onRequestSuccess(String response) {
                    Log.v(TAG, "onRequestSuccess: " + response);
                    // No response data is forwarded in this branch; success is called with no
                    // arguments.
                    this.success();
                }

                @Override
                public void onRequestFail(int code, String message, List<JavaScriptValue> errors, JSONObject metadata) {
                    Log.v(TAG, "onRequestFail()");
                    if (code == -1 || message == null || errors == null) {
                        this.error(JavaScriptValueFactory.create(), JavaScriptValueFactory.create("Unknown Error"),
                                JavaScriptValueFactory.create(new JavaScriptValue[0]));
                    } else {
                        this.error(JavaScriptValueFactory.create(code), JavaScriptValueFactory.create(message),
                                JavaScriptValueFactory.create(errors), getMetadataAsJSValue(metadata));
                    }
                }
            });
        }

        return null;
    }

    /**
     * Returns null when the argument object has no query properties. Strings are kept as they are,
     * numbers are truncated to int (2.9 becomes 2), and any other kind of value is dropped without
     * notice.
     */
    private static HashMap<String, Object> getQueries(JavaScriptValue js) {
        HashMap<String, Object> queries = null;
        final Map<String, JavaScriptValue> values = JavaScriptUtils.getAllProperties(js, "query");
        if (values != null) {
            queries = new HashMap<>(values.size());
            for (String key : values.keySet()) {
                JavaScriptValue jsValue = JavaScriptUtils.getJSValue(values, key);
                if (jsValue == null) continue;
                if (jsValue.isString()) {
                    queries.put(key, jsValue.asString());
                } else if (jsValue.isNumber()) {
                    queries.put(key, jsValue.asNumber().intValue());
                }
            }
        }
        return queries;
    }

    /**
     * Null metadata becomes undefined. Otherwise the JSON text is placed inside an immediately
     * invoked function and evaluated in the environment's scope, so the script receives an object
     * built from that JSON.
     */
    private JavaScriptValue getMetadataAsJSValue(JSONObject metadata) {
        if (metadata == null) {
            return JavaScriptValueFactory.createUndefined();
        }
        return JavaScriptValueFactory.create(JavaScriptEnvironment.getInstance().getJSContext().evaluateString(JavaScriptEnvironment.getInstance()
                        .getScope(),
                String.format("(function () { return %1$s; })()", metadata.toString()), "global", 71, null));
    }

    /**
     * Like getQueries, returns null when there are no arguments. Checks run in a fixed order:
     * booleans, then strings, then numbers truncated to long (3.9 becomes 3), then dates formatted
     * through DateFormatter, and last, objects that describe a typed value.
     */
    private static HashMap<String, Object> getArguments(JavaScriptValue js) {
        HashMap<String, Object> arguments = null;
        final Map<String, JavaScriptValue> values = JavaScriptUtils.getAllProperties(js, "arguments");
        if (values != null) {
            arguments = new HashMap<>(values.size());

            for (String key : values.keySet()) {
                final JavaScriptValue jsValue = JavaScriptUtils.getJSValue(values, key);
                if (jsValue == null) continue;

                if (jsValue.isBoolean()) {
                    arguments.put(key, jsValue.asBoolean());
                } else if (jsValue.isString()) {
                    arguments.put(key, jsValue.asString());
                } else if (jsValue.isNumber()) {
                    arguments.put(key, jsValue.asNumber().longValue());
                } else if (jsValue.isDate()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(jsValue.asDate());
                    arguments.put(key, DateFormatter.getInstance().format(calendar));
                } else if (jsValue.canRetrieveProperties()) {
                    try {
                        String rawType = JavaScriptUtils.getString(jsValue, "type");
                        JavaScriptValue rawValue = JavaScriptUtils.getJSValue(jsValue, "value");
                        if (rawValue == null) {
                            rawValue = jsValue;
                        }

                        Type$Any value = TypeFactory.create(rawType, rawValue);

                        // DateTime results go through the same DateFormatter as plain dates, other
                        // PrimitiveType results send their raw primitive, and any other result
                        // leaves the key out.
                        if (rawType != null && rawType.equals("DateTime")) {
                            arguments.put(key, DateFormatter.getInstance().format(((DateTimeType) value).getCalendar()));
                        } else if (value != null && value instanceof PrimitiveType) {
                            PrimitiveType primitive = (PrimitiveType) value;
                            arguments.put(key, primitive.getPrimitive());
                        }
                    } catch (Creator.InvalidPrimitive | Creator.TypeError e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return arguments;
    }
}
