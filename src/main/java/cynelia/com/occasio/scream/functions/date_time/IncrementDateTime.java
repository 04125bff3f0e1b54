/*
 * Shifts a date-time argument by optional counts of years, months, days, hours, minutes and
 * seconds, read from argument positions 1 to 6 in that order. Each count that is present is added
 * to one DateAdjustmentBuilder, and the single built adjustment is applied through the date-time's
 * adjust method.
 */
package cynelia.com.occasio.scream.functions.date_time;

import adjustment.DateAdjustmentBuilder;

import registration.FunctionRegistrar;

import cynelia.com.occasio.io.types.Type$Any;
import cynelia.com.occasio.io.types.data.individual.DateTimeType;
import cynelia.com.occasio.io.types.data.individual.Number;
import cynelia.com.occasio.scream.exceptions.functions.UnexpectedArgumentIndex;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.scream.functions.interfaces.Function;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.variables_scope.VariableScope;

public class IncrementDateTime implements Function{

    public static final String TYPE = "incrementDateTime";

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

        DateTimeType dateTime = arguments.get(0);

        DateAdjustmentBuilder builder = new DateAdjustmentBuilder();

        // Positions are fixed by unit, so a caller that wants only hours must still fill positions
        // 1 to 3 with values for which getOptional returns null.
        Number years = arguments.getOptional(1);

        if(years != null){
            builder.addYears(years.intValue());
        }

        Number months = arguments.getOptional(2);

        if(months != null){
            builder.addMonths(months.intValue());
        }

        Number days = arguments.getOptional(3);

        if(days != null){
            builder.addDays(days.intValue());
        }

        Number hours = arguments.getOptional(4);

        if(hours != null){
            builder.addHours(hours.intValue());
        }

        Number minutes = arguments.getOptional(5);

        if(minutes != null){
            builder.addMinutes(minutes.intValue());
        }

        Number seconds = arguments.getOptional(6);

        if(seconds != null){
            builder.addSeconds(seconds.intValue());
        }

        // The first three units use the same positions as in IncrementDate, which reads only those
        // three.
        return dateTime.adjust(builder.build());
    }
}
