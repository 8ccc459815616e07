package app.catalog;

/**
 * Redeclares toString. Object still supplies a default, so implementers are not forced to override
 * it.
 */
public interface Displayable {

    @Override
    public String toString();
}
