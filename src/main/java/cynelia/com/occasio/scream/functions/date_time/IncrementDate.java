/*
 * Shifts a date argument by optional year, month and day counts taken from argument positions 1 to
 * 3. Each count is collected in one DateAdjustmentBuilder, and the built adjustment is applied
 * through the date's adjust method, whose result is returned.
 */
package cynelia.com.occasio.scream.functions.date_time;

import adjustment.DateAdjustmentBuilder;

import registration.FunctionRegistrar;

import cynelia.com.occasio.io.types.Type$Any;
import cynelia.com.occasio.io.types.data.individual.DateType;
import cynelia.com.occasio.io.types.data.individual.Number;
import cynelia.com.occasio.scream.exceptions.functions.UnexpectedArgumentIndex;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.scream.functions.interfaces.Function;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.variables_scope.VariableScope;

public class IncrementDate implements Function {

    public static final String TYPE = "incrementDate";

    @Override
    public void activateFunction() {
        FunctionRegistrar.register(this);
    }

    @Override
    public void deactivateFunction() {
        FunctionRegistrar.unregister(this);
    }

    @Override
    public final  Type$Any execute(IFunctionArguments arguments, VariableScope variableScope, IUpdatables updatables) throws UnexpectedArgumentIndex {

        DateType date = arguments.get(0);
        DateAdjustmentBuilder builder = new DateAdjustmentBuilder();

        // When getOptional returns null for a position, nothing is added for that unit, so any of
        // the three counts may be left out.
        Number years = arguments.getOptional(1);
        if(years != null){
            // Counts go to the builder as they are, so negative values are passed on without any
            // sign check here.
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

        return date.adjust(builder.build());
    }
}
