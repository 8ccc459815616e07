package app.ui2;

/**
 * A screen that runs the engine's event loop: MainLoop and ScreenNavigator drain its queued
 * input, and tell it when it is shown or hidden.
 */
public interface CityMenuHost extends Screen {
    void processEvents();

    void onShowEvents();

    void onHideEvents();
}
