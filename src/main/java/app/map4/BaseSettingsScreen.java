/*
 * Fills choice boxes from stored configuration in loadSettings and writes them back in
 * saveSettings. A press on closeButton2 reaches onEvent, which saves and then closes. canCancel
 * sends a screen that was never saved down that same path, so a first cancel also saves. The
 * initialized flag is set only by saveSettings, and it is what keeps a later cancel from saving
 * again.
 */
package app.map4;

import app.GameEngine;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.TextField;
import app.util.ConfigStore;

/**
 * Base settings screen holding the common choice boxes and their
 * load/save logic. Subclasses complete the screen.
 */
public abstract class BaseSettingsScreen extends ItemListView {
    /**
     * Becomes true after the first saveSettings call; canCancel reads it.
     */
    boolean initialized = false;
    ChoiceBox autoLoginCheck;
    protected ChoiceBox saeCheck;
    ChoiceBox labCheck;
    protected ChoiceBox refreshInterval;
    ChoiceBox extraCheck;
    protected TextField endpointField;
    protected MenuItem closeButton2;
    double offsetX = 0.0d;
    double offsetY = 0.0d;
    int pageMode = 0;
    protected boolean showHint = false;

    public BaseSettingsScreen(Dismissable parent) {
        super(GameEngine.getLocalizedString(431), parent);
        this.autoLoginCheck = new ChoiceBox(GameEngine.getLocalizedString(425), 1);
        this.saeCheck = new ChoiceBox(GameEngine.getLocalizedString(426), 1);
        this.labCheck = new ChoiceBox(GameEngine.getLocalizedString(427), 1);
        this.refreshInterval = new ChoiceBox(GameEngine.getLocalizedString(428), 1);
        this.extraCheck = new ChoiceBox(GameEngine.getLocalizedString(429), 1);
        this.endpointField = new TextField(GameEngine.getLocalizedString(430), "", 0, 8);
        this.closeButton2 = new MenuItem(GameEngine.getLocalizedString(262));
        // Item presses, including closeButton2, arrive in this class's onEvent.
        setListener(this);
        this.autoLoginCheck.addItem(GameEngine.getLocalizedString(263), null);
        this.autoLoginCheck.addItem(GameEngine.getLocalizedString(264), null);
        // The SAE box is filled and listed only when the view supports it, and saveSettings and
        // loadSettings repeat the same check. Each yes/no box gets the 263 entry at index 0 and
        // the 264 entry at index 1.
        if (GameEngine.gameView.isSaeSupported()) {
            this.saeCheck.addItem(GameEngine.getLocalizedString(263), null);
            this.saeCheck.addItem(GameEngine.getLocalizedString(264), null);
            addItem(this.saeCheck);
        }
        // Entry order matches saveSettings: indices 0 to 5 store TRUPTI values 600, 300, 120, 60,
        // 30 and 10.
        this.refreshInterval.addItem(GameEngine.getLocalizedString(1342), null);
        this.refreshInterval.addItem(GameEngine.getLocalizedString(1343), null);
        this.refreshInterval.addItem(GameEngine.getLocalizedString(1344), null);
        this.refreshInterval.addItem(GameEngine.getLocalizedString(1345), null);
        this.refreshInterval.addItem(GameEngine.getLocalizedString(1332), null);
        this.refreshInterval.addItem(GameEngine.getLocalizedString(1346), null);
        this.labCheck.addItem(GameEngine.getLocalizedString(263), null);
        this.labCheck.addItem(GameEngine.getLocalizedString(264), null);
        addItem(this.labCheck);
    }

    /**
     * On an unsaved screen, a cancel acts like the close button and saves and closes before super
     * decides. After that, initialized is true and cancels go straight to super.
     */
    @Override
    public boolean canCancel() {
        if (!this.initialized) {
            onEvent(this.closeButton2);
        }
        return super.canCancel();
    }

    /**
     * LAB and autoLogin are written only when the selected index differs from the stored value,
     * which is read with default 0. SAE is written every time it is supported. The interval index
     * picks the TRUPTI value; for example, index 2 stores 120, and an index outside 0..5 writes
     * nothing. The store is saved once after all writes, and the method always returns true.
     */
    protected boolean saveSettings() {
        if (ConfigStore.getInt("LAB", 0) != this.labCheck.getSelectedIndex()) {
            GameEngine.applySetting("LAB", this.labCheck.getSelectedIndex());
        }
        if (ConfigStore.getInt("autoLogin", 0) != this.autoLoginCheck.getSelectedIndex()) {
            GameEngine.applySetting("autoLogin", this.autoLoginCheck.getSelectedIndex());
        }
        if (GameEngine.gameView.isSaeSupported()) {
            GameEngine.applySetting("SAE", this.saeCheck.getSelectedIndex());
        }
        switch (this.refreshInterval.getSelectedIndex()) {
            case 0:
                GameEngine.applySetting("TRUPTI", 600);
                break;
            case 1:
                GameEngine.applySetting("TRUPTI", 300);
                break;
            case 2:
                GameEngine.applySetting("TRUPTI", 120);
                break;
            case 3:
                GameEngine.applySetting("TRUPTI", 60);
                break;
            case 4:
                GameEngine.applySetting("TRUPTI", 30);
                break;
            case 5:
                GameEngine.applySetting("TRUPTI", 10);
                break;
        }
        ConfigStore.save();
        this.initialized = true;
        if (this.showHint) {
            GameEngine.showMessage(GameEngine.getLocalizedString(1263));
        }
        return true;
    }

    /**
     * SAE defaults to index 1, autoLogin and LAB to 0. TRUPTI is read with default 600, so a
     * missing value selects index 0. A value other than the six known ones leaves the selection
     * unchanged.
     */
    public void loadSettings() {
        if (GameEngine.gameView.isSaeSupported()) {
            this.saeCheck.setSelection(ConfigStore.getInt("SAE", 1));
        }
        this.autoLoginCheck.setSelection(ConfigStore.getInt("autoLogin", 0));
        this.labCheck.setSelection(ConfigStore.getInt("LAB", 0));
        switch (GameEngine.getIntSetting("TRUPTI", 600)) {
            case 10:
                this.refreshInterval.setSelection(5);
                return;
            case 30:
                this.refreshInterval.setSelection(4);
                return;
            case 60:
                this.refreshInterval.setSelection(3);
                return;
            case 120:
                this.refreshInterval.setSelection(2);
                return;
            case 300:
                this.refreshInterval.setSelection(1);
                return;
            case 600:
                this.refreshInterval.setSelection(0);
                return;
            default:
                return;
        }
    }

    @Override
    public void onEvent(NamedItem item) {
        // Saving comes before close, so the selections are read while the screen is still open.
        // Other items go to the parent list.
        if (this.closeButton2 == item) {
            saveSettings();
            close();
        } else {
            super.onEvent(item);
        }
    }
}
