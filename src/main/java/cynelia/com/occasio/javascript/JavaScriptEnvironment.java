/*
 * Runs one named function from the script kept in the app's data. Each run opens a fresh Rhino
 * context and scope, copies the event's variables in as globals, evaluates the whole script, then
 * calls the function if it exists. The context is exited even when evaluation throws.
 */
package cynelia.com.occasio.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.util.Map;

import cynelia.com.occasio.data_management.DataManager;
import cynelia.com.occasio.io.types.data.individual.Text;
import cynelia.com.occasio.storyboard.EventContext;

/**
 * Runs the data's "script" on rhino
 */
public class JavaScriptEnvironment {

    private static JavaScriptEnvironment instance;

    private JavaScriptEnvironment() {}

    public static JavaScriptEnvironment getInstance() {
        if (instance == null)
            instance = new JavaScriptEnvironment();
        return instance;
    }

    /**
     * Calls the script's function of that name, when it has one, with the event's variables
     * readable as globals
     */
    public void run(String functionName, EventContext eventContext, Object[] args) {
        // Context.enter binds a Rhino context to the current thread, and the exit in the finally
        // block must pair with it.
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1); // interpreted: Android cannot load generated classes
            Scriptable scope = context.initStandardObjects();
            for (Map.Entry<String, Object> variable : eventContext.getVariableScope().getVariables().entrySet()) {
                // Text values are unwrapped so the script sees a plain string rather than a Java
                // object.
                Object value = variable.getValue() instanceof Text ? ((Text) variable.getValue()).getValue() : variable.getValue();
                ScriptableObject.putProperty(scope, variable.getKey(), Context.javaToJS(value, scope));
            }
            // The script is read and evaluated again on every call, so its top-level code runs
            // each time.
            context.evaluateString(scope, DataManager.getInstance().getDataBundle().optString("script"), "script", 1, null);
            Object function = scope.get(functionName, scope);
            // A name that is missing, or bound to something other than a function, is skipped
            // without error.
            if (function instanceof Function)
                ((Function) function).call(context, scope, scope, args);
        } finally {
            Context.exit();
        }
    }

}
