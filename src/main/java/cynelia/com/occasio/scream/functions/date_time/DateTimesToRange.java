/*
 * Builds a DateTimeRange from two date-time arguments, the first as start and the second as end.
 * An end earlier than the start gives null rather than a range, while equal values pass on to the
 * Range constructor.
 */
package cynelia.com.occasio.scream.functions.date_time;

import registration.FunctionRegistrar;

import cynelia.com.occasio.io.types.Type$Any;
import cynelia.com.occasio.io.types.data.individual.DateTimeRange;
import cynelia.com.occasio.io.types.data.individual.DateTimeType;
import cynelia.com.occasio.scream.exceptions.functions.InputError;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.scream.functions.interfaces.Function;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.variables_scope.VariableScope;

import io.attractions.scheduler.types.Range;
import io.attractions.scheduler.types.RangeOrderException;

public class DateTimesToRange implements Function {

    public static final String TYPE = "dateTimesToRange";

    @Override
    public void activateFunction() {
        // activateFunction and deactivateFunction register and unregister this instance with
        // FunctionRegistrar, so the two calls form a pair around its registration.
        FunctionRegistrar.register(this);
    }

    @Override
    public void deactivateFunction() {
        FunctionRegistrar.unregister(this);
    }

    @Override
    public final  Type$Any execute(IFunctionArguments arguments, VariableScope variableScope, IUpdatables updatables) throws InputError {
        DateTimeType start = arguments.get(0);
        DateTimeType end = arguments.get(1);

        if(end.isLessThan(start))
            return null;

        try{
            return new DateTimeRange(new Range<DateTimeType>(start, end));
        }catch (RangeOrderException ex){
            // A RangeOrderException from the Range constructor is rethrown as InputError, the only
            // checked exception execute declares.
            throw new InputError(ex);
        }
    }
}
