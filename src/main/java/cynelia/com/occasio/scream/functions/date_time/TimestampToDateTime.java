/*
 * Converts a timestamp into a DateTimeType whose calendar fields are expressed in the time zone
 * given as the second argument.
 */
package cynelia.com.occasio.scream.functions.date_time;

import registration.FunctionRegistrar;

import cynelia.com.occasio.io.types.data.individual.DateTimeType;
import cynelia.com.occasio.io.types.data.individual.TStamp;
import cynelia.com.occasio.io.types.data.individual.TZone;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.scream.functions.interfaces.Function;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.variables_scope.VariableScope;

import java.util.GregorianCalendar;

public class TimestampToDateTime implements Function {

    public static final String TYPE ="timestampToDateTime";

    @Override
    public void activateFunction() {
        FunctionRegistrar.register(this);
    }

    @Override
    public void deactivateFunction() {
        FunctionRegistrar.unregister(this);
    }

    @Override
    public final   DateTimeType execute(IFunctionArguments arguments, VariableScope variableScope, IUpdatables updatables) {
        TStamp stamp = arguments.get(0);
        TZone tz = arguments.get(1);

        // The calendar is created in the target zone before the instant is set. Its fields, such
        // as hour and day, are therefore computed for that zone rather than for the device
        // default.
        GregorianCalendar calendar = new GregorianCalendar(tz.getTimeZone());
        calendar.setTimeInMillis(stamp.getMillis());

        return new DateTimeType(calendar);
    }
}
