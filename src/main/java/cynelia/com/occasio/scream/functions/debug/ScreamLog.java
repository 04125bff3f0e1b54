/*
 * Writes every argument to the debug log as one comma-separated line under the ScreamLog tag, then
 * returns the first argument. As a result, wrapping an expression in this call leaves that
 * expression's value unchanged.
 */
package cynelia.com.occasio.scream.functions.debug;

import registration.FunctionRegistrar;

import cynelia.com.occasio.io.types.Type$Any;
import cynelia.com.occasio.logging.Logger;
import cynelia.com.occasio.scream.exceptions.functions.UnexpectedArgumentIndex;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.scream.functions.interfaces.Function;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.variables_scope.VariableScope;

/**
 * Logs all arguments at debug level and returns the first one
 */
public class ScreamLog implements Function{

    public static final String TYPE = "_log";
    public static final String TAG = "ScreamLog";

    @Override
    public void activateFunction() {
        FunctionRegistrar.register(this);
    }

    @Override
    public void deactivateFunction() {
        FunctionRegistrar.unregister(this);
    }

    @Override
    public final Type$Any execute(IFunctionArguments arguments, VariableScope variableScope, IUpdatables updatables) throws UnexpectedArgumentIndex {
        StringBuilder content = new StringBuilder();
        for (Type$Any argument : arguments) {
            // Null arguments print as the text null, and a separator follows every item, including
            // the last. For example, arguments 1 and "a" give "1, a, ", and an empty argument list
            // logs an empty string.
            content.append((argument != null) ? argument.toString() : "null").append(", ");
        }
        Logger.logDebugWithTag(TAG, content.toString());
        return arguments.getOptional(0);
    }
}
