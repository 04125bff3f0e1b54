/*
 * Reads the first argument and returns it wrapped in the scripting Number type.
 */
package cynelia.com.occasio.scream.functions.date_time;

import registration.FunctionRegistrar;

import cynelia.com.occasio.io.types.Type$Any;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.scream.functions.interfaces.Function;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.variables_scope.VariableScope;

/**
 * Converts a time interval to seconds
 */
public class TimeIntervalToSeconds implements Function {

    public static final String TYPE = "timeIntervalToSeconds";

    @Override
    public void activateFunction() {
        FunctionRegistrar.register(this);
    }

    @Override
    public void deactivateFunction() {
        FunctionRegistrar.unregister(this);
    }

    @Override
    public final  Type$Any execute(IFunctionArguments arguments, VariableScope variableScope, IUpdatables updatables) {
        // The unqualified Number here resolves to a type other than the one constructed below. For
        // that reason the result type has to be written with its full package name to be told
        // apart.
        Number timeIntervalSeconds = arguments.get(0);
        return new cynelia.com.occasio.io.types.data.individual.Number(timeIntervalSeconds);
    }
}
