package app.ui2;

/**
 * A list page whose view is rebuilt from its data on request.
 */
public interface MenuHandler {
    void updateView();
}
