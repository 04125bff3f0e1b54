/*
 * Computes the signed time from the first timestamp to the second in whole seconds and wraps it in
 * a TimeInterval.
 */
package cynelia.com.occasio.scream.functions.date_time;

import registration.FunctionRegistrar;

import cynelia.com.occasio.io.types.Type$Any;
import cynelia.com.occasio.io.types.data.individual.TStamp;
import cynelia.com.occasio.io.types.data.individual.TimeInterval;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.scream.functions.interfaces.Function;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.variables_scope.VariableScope;

/**
 * Calculates the difference between timestamps, outputting as a time interval
 */
public class TimeIntervalBetween implements Function {

    public static final String TYPE = "timeIntervalBetween";

    @Override
    public void activateFunction() {
        FunctionRegistrar.register(this);
    }

    @Override
    public void deactivateFunction() {
        FunctionRegistrar.unregister(this);
    }

    @Override
    public final Type$Any execute(IFunctionArguments arguments, VariableScope variableScope, IUpdatables updatables) {
        TStamp start = arguments.get(0);
        TStamp end = arguments.get(1);

        long milliDifference = end.getMillis() - start.getMillis();
        // Integer division truncates toward zero and drops any leftover milliseconds. For example,
        // 2500 ms gives 2 and -2500 ms gives -2, so an end before the start yields a negative
        // interval.
        return new TimeInterval(milliDifference / 1000);
    }
}
