/*
 * Maps a vertical alignment between its text form ("top", "bottom", "center"), an Android Gravity
 * constant, a JavaScript string and a Parcel. Text from a PrimitiveWrapper or a JavaScript value
 * comes in through CREATOR, which resolves it with fromString, and getPrimitiveWrapper and
 * createJavaScriptValue send the same text back out. Parcels carry only the ordinal, so
 * writeToParcel and createFromParcel depend on the declaration order of the constants. That order
 * also drives the comparison methods.
 */
package cynelia.com.occasio.io.types.data.ui;

import android.os.Parcel;
import android.view.Gravity;

import cynelia.com.occasio.io.types.Creator;
import cynelia.com.occasio.io.types.PrimitiveWrapper;
import cynelia.com.occasio.io.types.Type$Enum;
import cynelia.com.occasio.io.types.exceptions.IncorrectPrimitiveType;
import cynelia.com.occasio.javascript.JavaScriptValue;
import cynelia.com.occasio.javascript.JavaScriptValueFactory;

public enum VerticalAlignment implements Type$Enum<VerticalAlignment>
{
    TOP("top", Gravity.TOP),
    BOTTOM("bottom", Gravity.BOTTOM),
    CENTRE("center", Gravity.CENTER_VERTICAL);

    /**
     * Text form written out by getPrimitiveWrapper and createJavaScriptValue; each constant's text
     * matches its case label in fromStringLookup, so a round trip returns the same constant.
     */
    private final String value;
    private final int gravity;

    @SuppressWarnings("FieldCanBeLocal")
    public static Creator.Enum CREATOR = new Creator.Enum()
    {
        @SuppressWarnings("throws")
        @Override
        public VerticalAlignment withPrimitive(PrimitiveWrapper primitive) throws IncorrectPrimitiveType
        {
            // Only string primitives are accepted; any other wrapper type fails with
            // IncorrectPrimitiveType instead of falling back to a default.
            if (primitive instanceof PrimitiveWrapper.String)
            {
                return fromString(((PrimitiveWrapper.String)primitive).getValue());
            }
            else
            {
                throw new IncorrectPrimitiveType();
            }
        }

        @Override
        public VerticalAlignment with(JavaScriptValue javaScriptValue)
        {
            return VerticalAlignment.fromString(javaScriptValue.asString());
        }

        @Override
        public VerticalAlignment[] newArray(int size)
        {
            return new VerticalAlignment[size];
        }

        @Override
        public VerticalAlignment createFromParcel(Parcel source)
        {
            // Indexes values() with the ordinal that writeToParcel wrote; an ordinal outside 0..2
            // throws ArrayIndexOutOfBoundsException.
            return VerticalAlignment.values()[source.readInt()];
        }
    };

    VerticalAlignment(String value, int gravity)
    {
        this.value = value;
        this.gravity = gravity;
    }

    static VerticalAlignment fromString(String string)
    {
        return fromStringLookup(string);
    }

    private static VerticalAlignment fromStringLookup(String rawValue)
    {
        VerticalAlignment alignment;

        // A null string makes this switch throw NullPointerException, while unknown text such as
        // "middle" falls to the default and yields CENTRE.
        switch (rawValue)
        {
            case "top":
                alignment = TOP;
                break;

            case "bottom":
                alignment = BOTTOM;
                break;

            case "center":
                alignment = CENTRE;
                break;

            default:
                alignment = CENTRE;
                break;
        }

        return alignment;
    }

    @Override
    public PrimitiveWrapper.String getPrimitiveWrapper()
    {
        return new PrimitiveWrapper.String(value);
    }

    @Override
    public boolean isEqualTo(VerticalAlignment object)
    {
        // An identity test is enough because each constant is a single instance; null gives false.
        return object != null && this == object;
    }

    @Override
    public boolean isGreaterThan(VerticalAlignment object)
    {
        // Ordering follows declaration order, so TOP < BOTTOM < CENTRE; for example
        // BOTTOM.isGreaterThan(TOP) is true.
        return compareTo(object) > 0;
    }

    @Override
    public boolean isGreaterThanOrEqualTo(VerticalAlignment object)
    {
        return compareTo(object) >= 0;
    }

    @Override
    public boolean isLessThan(VerticalAlignment object)
    {
        return compareTo(object) < 0;
    }

    @Override
    public boolean isLessThanOrEqualTo(VerticalAlignment object)
    {
        return compareTo(object) <= 0;
    }

    @Override
    public JavaScriptValue createJavaScriptValue()
    {
        return JavaScriptValueFactory.create(value);
    }

    @Override
    public int describeContents()
    {
        return Type$Enum.super.describeContents();
    }

    public int getGravity()
    {
        return gravity;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(ordinal());
    }
}
