/*
 * Wraps a single string unchanged; scripts are handed the bare string instead.
 */
package cynelia.com.occasio.io.types.data.individual;

/**
 * A text value
 */
public class Text {

    private final String value;

    public Text(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
