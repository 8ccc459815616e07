// Stand-in for Material Components' TextAppearanceConfig (Google's Maven only): whether fonts are
// loaded on the calling thread.
package app.text.style;

public class EventType {
    static boolean loadSynchronously = false;

    public static boolean shouldLoadFontSynchronously() {
        return loadSynchronously;
    }
}
