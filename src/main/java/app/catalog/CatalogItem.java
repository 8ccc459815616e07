package app.catalog;

/**
 * An item of a catalog (a place or marker) that reads itself from a stored text record and writes
 * itself back as text.
 */
public abstract class CatalogItem implements Displayable {
    public abstract Displayable parse(String text);

    /** The text of a field as written out; a missing field is written as "". */
    public static String escape(String text) {
        return text == null ? "" : text;
    }
}
