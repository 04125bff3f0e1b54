/*
 * Counts the signed number of calendar days from the first date argument to the second and returns
 * it as a Number. When the first date is later, the calendars are swapped, the days are counted
 * forward and the result is negated.
 */
package cynelia.com.occasio.scream.functions.date_time;

import registration.FunctionRegistrar;

import cynelia.com.occasio.io.types.Type$Any;
import cynelia.com.occasio.io.types.data.individual.DateType;
import cynelia.com.occasio.io.types.data.individual.Number;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.scream.functions.interfaces.Function;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.variables_scope.VariableScope;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DaysBetweenDates implements Function {

    public static final String TYPE = "daysBetweenDates";

    @Override
    public void activateFunction() {
        FunctionRegistrar.register(this);
    }

    @Override
    public void deactivateFunction() {
        FunctionRegistrar.unregister(this);
    }

    /**
     * Adds up full year lengths while stepping the earlier calendar forward a year at a time, then
     * subtracts its day-of-year and adds the end's: 2023-12-30 (day 364) to 2024-01-02 (day 2)
     * gives 365 - 364 + 2 = 3.
     */
    private static int daysBefore(DateType startingDate, DateType endingDate){
        GregorianCalendar startingCalendar = startingDate.getCalendar();
        GregorianCalendar endingCalendar = endingDate.getCalendar();

        boolean negative = false;

        if(startingCalendar.after(endingCalendar)) {
            negative = true;
            GregorianCalendar swapCache = startingCalendar;
            startingCalendar = endingCalendar;
            endingCalendar = swapCache;
        }

        // Both day-of-year values are read before the loop moves the start's year, because adding
        // a year to a date after February can shift its day-of-year by one.
        int startDay = startingCalendar.get(Calendar.DAY_OF_YEAR);
        int endingDay = endingCalendar.get(Calendar.DAY_OF_YEAR);

        int daysBefore = 0;

        while(startingCalendar.get(Calendar.YEAR) < endingCalendar.get(Calendar.YEAR)) {
            daysBefore += startingCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            startingCalendar.add(Calendar.YEAR, 1);
        }

        daysBefore -= startDay;
        daysBefore += endingDay;

        return (negative) ? -1 * daysBefore : daysBefore;
    }

    @Override
    public final Type$Any execute(IFunctionArguments arguments, VariableScope variableScope, IUpdatables updatables) {
        DateType startingDate = arguments.get(0);
        DateType endingDate = arguments.get(1);
        int daysBetween = daysBefore(startingDate, endingDate);
        return new Number(daysBetween);
    }
}
