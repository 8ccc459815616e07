package app.nav;

import app.GeoPoint;
import app.catalog.Destroyable;
import app.track3.GpsBluetoothConnection;
import app.track3.GpsLayer;
import app.track3.LocationSource;
import device.Device;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Contract for a navigation panel host. As a Destroyable, it also takes part in the destroy
 * lifecycle.
 */
public interface PanelHost extends Destroyable {
    boolean isOpen();

    int getVisibleCount();

    GpsLayer getController();

    int getLastIndex();

    void pause();

    void flush();

    void invalidateLayout();

    GeoPoint getGeoHelper();

    void refresh();

    void reset();

    void setTitle(String newTitle);

    void setSubtitle(String newSubtitle);

    void setMessage(String newMessage);

    void setItem(Device newItem);

    Device findItem(String name);

    void startTimer(long typeCode, boolean flag, boolean flag2, LocationSource adapter);

    int getTimeout();

    void setProgress(int progress);

    void clearSelection();

    void writeRecord(byte[] data, int maxLength, String[] errorHolder);

    void setAdapter(GpsBluetoothConnection newAdapter);

    void setIndex(int index);

    /**
     * Listeners added here are removed through removeEventListener with the same instance.
     */
    void addEventListener(ItemListener listener);

    void removeEventListener(ItemListener listener);

    int getSelectedIndex();

    /**
     * openPage and pushPage take the same CityMenuHost and subIndex arguments.
     */
    void openPage(CityMenuHost page, int subIndex);

    void loadItem(String itemId);

    boolean canGoBack();

    void pushPage(CityMenuHost page, int subIndex);

    void showDialog(String title, String bodyText, String cancelLabel, boolean flag, boolean flag2);

    void addOnSelectListener(SelectListener listener);

    /**
     * Takes a ViewState along with a LocationSource; resolveState and mergeState return a
     * ViewState.
     */
    void applyState(ViewState state, LocationSource adapter);

    ViewState resolveState(ViewState state);

    ViewState mergeState(ViewState state);

    void finishPage();

    void dismiss();

    boolean isRunning();

    boolean isLoading();

    boolean hasEntries();

    Vector<PanelEntry> getEntries();

    Vector<PanelEntry> getPendingEntries();

    int getPosition();

    int getScrollOffset();

    boolean isEmpty();

    ArrayList<Device> getItems();

    int getItemCount();

    boolean isAttached();

    boolean isVisible();

    boolean isReady();

    boolean isConnected();

    int getState();

}
