// Stand-in for Google Play services' API options marker (the name the in-tree sign-in copies use).
package app.options;

public interface Options {
}
