/*
 * Represents the JavaScript undefined value on the Java side. It reports isUndefined as true,
 * prints as "undefined" and converts back to Rhino's Undefined.instance, while every other type
 * check and conversion is left to the JavaScriptValue interface defaults.
 */
package cynelia.com.occasio.javascript;

import java.util.Date;
import java.util.Map;

import org.mozilla.javascript.Undefined;

public class UndefinedJavaScriptValue implements JavaScriptValue
{
    /**
     * Package-private, so only code in cynelia.com.occasio.javascript can create one.
     */
    UndefinedJavaScriptValue()
    {
    }

    @Override
    public boolean isString()
    {
        // These overrides defer to the interface defaults instead of giving their own answers, so
        // a change to those defaults changes this class as well.
        return JavaScriptValue.super.isString();
    }

    @Override
    public boolean isNumber()
    {
        return JavaScriptValue.super.isNumber();
    }

    @Override
    public boolean isBoolean()
    {
        return JavaScriptValue.super.isBoolean();
    }

    @Override
    public boolean isDate()
    {
        return JavaScriptValue.super.isDate();
    }

    @Override
    public boolean isUndefined()
    {
        return true;
    }

    @Override
    public boolean isArray()
    {
        return JavaScriptValue.super.isArray();
    }

    @Override
    public boolean isFunction()
    {
        return JavaScriptValue.super.isFunction();
    }

    @Override
    public String asString()
    {
        return JavaScriptValue.super.asString();
    }

    @Override
    public Number asNumber()
    {
        return JavaScriptValue.super.asNumber();
    }

    @Override
    public boolean asBoolean()
    {
        return JavaScriptValue.super.asBoolean();
    }

    @Override
    public Date asDate()
    {
        return JavaScriptValue.super.asDate();
    }

    @Override
    public JavaScriptValue[] asArray()
    {
        return JavaScriptValue.super.asArray();
    }

    @Override
    public JavaScriptFunction asFunction()
    {
        return JavaScriptValue.super.asFunction();
    }

    @Override
    public String toString()
    {
        return "undefined";
    }

    @Override
    public boolean canRetrieveProperties()
    {
        return JavaScriptValue.super.canRetrieveProperties();
    }

    @Override
    public boolean hasProperty(String name) { return JavaScriptValue.super.hasProperty(name); }

    @Override
    public JavaScriptValue getProperty(String name)
    {
        return JavaScriptValue.super.getProperty(name);
    }

    /**
     * Returns the engine's own undefined singleton, so a value passed back into a script is seen
     * there as undefined and not as a wrapped Java object.
     */
    @Override
    public Object asJavaScriptValue()
    {
        return Undefined.instance;
    }

    @Override
    public Map getAllProperties()
    {
        return JavaScriptValue.super.getAllProperties();
    }
}
