/*
 * Builds a form with a face chooser and a name field for one device; confirming passes the trimmed
 * name and the chosen face index to TraceController, reloads the list screen when there is one,
 * and closes the panel.
 */
package app.trace;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.tracking.TrackingManager;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.ImageChooser;
import app.ui3.ItemListView;
import app.ui3.TextField;

/**
 * Edits a tracked device's name and face. Confirming renames the device through TraceController
 * and reloads the device list the panel was opened from, if any.
 */
public class DevicePanel extends ItemListView {
    final int deviceId;
    final TrackingManager traceStore;
    /**
     * May be null; onEvent reloads it only when it is set.
     */
    final DeviceListScreen listScreen;
    ImageChooser faceView;
    TextField nameField;
    MenuItem confirmButton = new MenuItem(GameEngine.getLocalizedString(505));

    public DevicePanel(int deviceId, String name, int face, TrackingManager traceStore, DeviceListScreen listScreen) {
        super(name, null);
        this.deviceId = deviceId;
        this.traceStore = traceStore;
        this.listScreen = listScreen;
        // Face images are named "0" to "78"; the chooser index is the face number.
        BitmapHolder[] faces = new BitmapHolder[79];
        for (int i = 0; i < faces.length; i++) {
            faces[i] = GameEngine.getFaceImageByName(String.valueOf(i));
        }
        // The box is sized from face 0's bitmap plus two line heights in each direction.
        faceView = new ImageChooser("", faces, 0, GameEngine.lineHeight * 2 + faces[0].getWidth(), GameEngine.lineHeight * 2 + faces[0].getHeight(), 0);
        // A face number outside 0..78 keeps the selection the chooser was built with.
        if (face >= 0 && face < faces.length) {
            faceView.setSelectedIndex(face);
        }
        nameField = new TextField(GameEngine.getLocalizedString(502), name, 20, 8);
        addItem(faceView);
        addItem(nameField);
        addMenuItem(confirmButton);
        // The panel listens to itself, so onEvent sees the confirm button.
        setListener(this);
    }

    @Override
    public void onEvent(NamedItem item) {
        if (item == confirmButton) {
            // Spaces around the name are trimmed before the rename.
            TraceController.getInstance().renameDevice(deviceId, nameField.getText().trim(), faceView.getSelectedIndex());
            if (listScreen != null) {
                listScreen.loadItems();
            }
            dismiss();
        } else {
            // Any other item keeps the form's usual handling.
            super.onEvent(item);
        }
    }
}
