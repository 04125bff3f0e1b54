package cynelia.com.occasio.io.types;

import android.util.Log;

import cynelia.com.occasio.io.property.PropertyValue;
import cynelia.com.occasio.scream.nodes.Node;
import cynelia.com.occasio.scream.nodes.NodeParser;
import cynelia.com.occasio.update_notifications.IUpdatables;
import cynelia.com.occasio.variables_scope.VariableScope;

import org.json.JSONObject;

/**
 * Defines a property
 *
 * @param <T> the type of the property
 */
public class PropertyDefinition<T> {

    private final String name;
    private final PropertyValue<T> value;

    /**
     * The whole object is taken as the value rather than looked up by name. The node parser gets
     * false.
     */
    public PropertyDefinition(Creator.Castable<T> castable, String name, JSONObject data) {
        this(castable, name, (Object) data);
    }

    /**
     * Reads the property with the given name from the given object
     *
     * @param from   the object to extract the property's value from
     * @param name   the property's name
     * @param cannot passed on to the node parser
     */
    public PropertyDefinition(Creator.Castable<T> castable, JSONObject from, String name, boolean cannot) {
        // A null object or a missing key passes null on, which ends up as an EmptyValue.
        this(castable, name, from != null && from.has(name) ? from.opt(name) : null, cannot);
    }

    private PropertyDefinition(Creator.Castable<T> castable, String name, Object from) {
        this(castable, name, from, false);
    }

    /**
     * Interprets the value in the designated way, and sets the resulting property as this one's
     * value
     *
     * @param castable the Castable that can be used to convert the value into the assigned
     *                 type
     * @param name     the property's name
     * @param from     the value to base this property from
     * @param cannot   passed on to the node parser
     */
    private PropertyDefinition(Creator.Castable<T> castable, String name, Object from, boolean cannot) {

        this.name = name;
        PropertyValue<T> valueToAssign;

        try {

            // Primitives can only become constants, so the castable must be a PrimitiveCastable.
            // Otherwise the mismatch lands in the catch below.
            if (PrimitiveWrapper.isPrimitive(from)) {

                if (!(castable instanceof Creator.PrimitiveCastable)) {
                    throw new CastableMismatchException(castable.getClass(), name);
                }

                Creator.PrimitiveCastable<T> primitiveCastable = (Creator.PrimitiveCastable<T>) castable;
                valueToAssign = new PropertyValue.ConstantValue<T>(primitiveCastable.withPrimitive(PrimitiveWrapper.toPrimitive(from)));

            } else if (from instanceof JSONObject) {

                JSONObject json = (JSONObject) from;

                // A node description becomes a NodeValue, which works with any castable. Any other
                // JSON object is turned into its string form and treated as a primitive.
                if (NodeParser.isNode(json)) { //this should construct a Node tree

                    Node node = NodeParser.parseNode(json, cannot).construct();
                    valueToAssign = new PropertyValue.NodeValue<T>(castable, node);

                } else {

                    if (!(castable instanceof Creator.PrimitiveCastable)) {
                        throw new CastableMismatchException(castable.getClass(), name);
                    }

                    String jsonString = from.toString();
                    Creator.PrimitiveCastable<T> primitiveCastable = (Creator.PrimitiveCastable<T>) castable;
                    valueToAssign = new PropertyValue.ConstantValue<T>(primitiveCastable.withPrimitive(PrimitiveWrapper.toPrimitive(jsonString)));

                }

            } else {

                // Values that are neither primitive nor a JSON object, including null, give an
                // empty property.
                valueToAssign = new PropertyValue.EmptyValue<T>();

            }

        } catch (Exception e) {

            // Every failure, including a castable mismatch, is logged and yields an EmptyValue.
            // Construction never throws from here.
            Log.v("Property", "Property error: " + from + " constructor: " + castable.toString());
            e.printStackTrace();
            valueToAssign = new PropertyValue.EmptyValue<T>();

        }

        value = valueToAssign;

    }

    public PropertyDefinition(Creator.Castable<T> castable, JSONObject data, String name) {
        // Same lookup as the four-argument constructor, with false for the node parser.
        this(castable, name, data != null && data.has(name) ? data.opt(name) : null);
    }

    /**
     * Returns a constant value
     *
     * @param value the value to assign to this property
     * @param name  the property's name
     */
    public PropertyDefinition(T value, String name) {
        this.name = name;
        this.value = new PropertyValue.ConstantValue<T>(value);
    }

    /**
     * Returns a value resolved from a Node
     *
     * @param castable the Castable that can be used to convert the Node into the assigned type
     * @param from     the Node defining the property's value
     * @param name     the property's name
     */
    public PropertyDefinition(Creator.Castable<T> castable, Node from, String name) {
        this.name = name;
        this.value = new PropertyValue.NodeValue<T>(castable, from);
    }

    public T resolve(VariableScope scope, IUpdatables updatables) {
        return value.resolve(scope, updatables);
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return value.isLiteral();
    }

    private static class CastableMismatchException extends Exception {

        private CastableMismatchException(Class<? extends Creator.Castable> castableClass, String name) {
            super(castableClass.getSimpleName() + ": " + name);
        }

    }


}
