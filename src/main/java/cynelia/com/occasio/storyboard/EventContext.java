package cynelia.com.occasio.storyboard;

import cynelia.com.occasio.ui.presentation.interface_objects.Parent;
import cynelia.com.occasio.variables_scope.VariableScope;

/**
 * What a script event runs with: the screen it came from and the variables it can read
 */
public class EventContext {

    private final Parent parent;
    private final VariableScope variableScope;

    public EventContext(Parent parent, VariableScope variableScope) {
        this.parent = parent;
        this.variableScope = variableScope;
    }

    public VariableScope getVariableScope() {
        return variableScope;
    }

}
