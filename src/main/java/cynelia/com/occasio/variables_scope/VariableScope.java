/*
 * A mutable map of named values. Setting an existing name overwrites its value, and getVariables
 * returns the live map, not a copy.
 */
package cynelia.com.occasio.variables_scope;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values that a script can read
 */
public class VariableScope {

    private final Map<String, Object> variables = new HashMap<>();

    public void setVariableValueForName(String name, Object value) {
        variables.put(name, value);
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

}
