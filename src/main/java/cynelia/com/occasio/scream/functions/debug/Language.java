/*
 * Chooses one of its first two arguments from the system-wide language setting rather than from
 * the app's own resources.
 */
package cynelia.com.occasio.scream.functions.debug;

import registration.FunctionRegistrar;

import android.content.res.Resources;

import cynelia.com.occasio.io.types.Type$Any;
import cynelia.com.occasio.scream.exceptions.functions.UnexpectedArgumentIndex;
import cynelia.com.occasio.scream.functions.IFunctionArguments;
import cynelia.com.occasio.scream.functions.interfaces.Function;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.variables_scope.VariableScope;

/**
 * Returns the second argument on a Japanese system locale, otherwise the first
 */
public class Language implements Function{

    public static final String TYPE = "_lang";
    public static final String TAG = "Language";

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
        // getLanguage yields a language code, and equalsIgnoreCase accepts "ja" in any casing.
        // Every other language falls through to argument 0.
        String locale = Resources.getSystem().getConfiguration().locale.getLanguage();
        // Both positions are read with getOptional, and only the chosen one is ever fetched.
        return (locale.equalsIgnoreCase("ja")) ? arguments.getOptional(1) : arguments.getOptional(0);
    }
}
