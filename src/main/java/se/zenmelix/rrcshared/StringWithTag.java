package se.zenmelix.rrcshared;

/**
 * A text to show in a list, with the object it stands for (a radio site's row id).
 */
public class StringWithTag {
    private final String _string;
    public final Object tag;

    public StringWithTag(String string, Object tag) {
        this._string = string;
        this.tag = tag;
    }

    @Override
    public String toString() {
        // ArrayAdapter shows toString(), so this is the text that the list shows.
        return _string;
    }
}
