/*
 * Builds the properties for a view that renders a storyboard template. It looks up the template by
 * contentTemplateId and binds each of its node definitions into a new data scope. For each
 * connection in the object definition, it adds a ViewTemplateConnection linking the outer node
 * scope to that data scope. It then creates the template's own properties over the data scope, and
 * init delegates to them. If the template id is not found, no bindings or connections are made and
 * init returns null.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.views.templates;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.scream.nodes.Node;
import cynelia.com.occasio.ui.presentation.ViewContext;
import cynelia.com.occasio.ui.presentation.interface_objects.IObject;
import cynelia.com.occasio.ui.presentation.interface_objects.IObjectProperties;
import cynelia.com.occasio.ui.presentation.interface_objects.Parent;
import cynelia.com.occasio.ui.presentation.interface_objects.views.IOccasioCompatibleProperties;
import cynelia.com.occasio.ui.presentation.object_definitions.TemplateObjectDefinition;
import cynelia.com.occasio.variables_scope.VariableScope;

import bindings.NodeBinding;

import viewtemplates.ViewTemplateConnection;
import viewtemplates.StoryboardTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ViewTemplateProperties extends IOccasioCompatibleProperties {

    /**
     * Properties created by the template. They are null when the template was not found, which is
     * the case where init returns null.
     */
    private final IObjectProperties iObjectProperties;
    /**
     * Filled only in the constructor. It stays empty when the template is missing or the
     * definition has no connections.
     */
    public final List<ViewTemplateConnection> viewTemplateConnectionList = new ArrayList<>();

    public ViewTemplateProperties(
            TemplateObjectDefinition definition,
            VariableScope nodeScope,
            int contentTemplateId,
            ViewContext viewContext
    ) {
        super(definition, nodeScope, viewContext);

        StoryboardTemplate storyboardTemplate = BaseOccasioApplication.getStoryboard().getTemplate(contentTemplateId);

        // Set only when nothing earlier assigned an action scope, so an existing one from an
        // enclosing view is kept.
        if (viewContext.getActionVariableScope() == null) {
            viewContext.setActionVariableScope(nodeScope);
        }
        setTemplateParentId(definition.getId());

        if (storyboardTemplate != null) {
            final Set<Map.Entry<String, Node.Definition>> definitionMap = storyboardTemplate.getNodeDefinitions().entrySet();
            // The same scope instance is passed to every NodeBinding, every ViewTemplateConnection
            // and createProperties.
            final VariableScope dataVariableScope = new VariableScope();

            for (Map.Entry<String, Node.Definition> node : definitionMap) {
                // Entries with a null definition are skipped, so a template with three nodes, one
                // of them null, registers two bindings.
                if (node.getValue() != null) {
                    register(new NodeBinding(node.getKey(), node.getValue(), dataVariableScope));
                }
            }

            final Map<String, Node.Definition> connectionsMap = definition.getConnections();
            if (connectionsMap.size() > 0) {
                // Each connection gets its name and definition plus both scopes: nodeScope as the
                // outer side and dataVariableScope as the template side.
                for (String connectionName : connectionsMap.keySet()) {
                    viewTemplateConnectionList.add(new ViewTemplateConnection(
                            connectionName,
                            connectionsMap.get(connectionName),
                            nodeScope,
                            dataVariableScope));
                }
            }
            iObjectProperties = storyboardTemplate.createProperties(dataVariableScope, viewContext);
        } else {
            iObjectProperties = null;
        }
    }

    @Override
    public IObject init(Parent parent, IObjectProperties objectProperties) {
        if (iObjectProperties != null) {
            // Passes this object rather than the objectProperties argument, which is never read.
            return iObjectProperties.init(parent, this);
        } else {
            return null;
        }
    }
}
