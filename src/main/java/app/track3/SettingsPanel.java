/*
 * Builds a settings list of choice boxes, fills each from localized strings and shows the values
 * stored in ConfigStore. The constructor adds the boxes and then calls loadSettings. canCancel and
 * canClose2 both run saveSettings before deferring to the base class. saveSettings writes back
 * only the indices that differ from the stored values and flushes the store once per panel. The
 * gbae box takes part only while GameEngine.gameView is enabled.
 */
package app.track3;

import app.GameEngine;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.ItemListView;
import app.util.ConfigStore;
import app.util.FileUtil;

public class SettingsPanel  extends ItemListView{

    public SettingsPanel(){
        super(GameEngine.getLocalizedString(1141), null);
        // Registers the panel as its own listener so that onEvent below receives item events.
        setListener(this);
        connectWithLaunchOption.addItem(GameEngine.getLocalizedString(263), null);
        connectWithLaunchOption.addItem(GameEngine.getLocalizedString(264), null);
        addItem(connectWithLaunchOption);

        taatOption.addItem(GameEngine.getLocalizedString(265), null);
        taatOption.addItem(GameEngine.getLocalizedString(266), null);
        taatOption.addItem(GameEngine.getLocalizedString(267), null);
        addItem(taatOption);
        // The trm choices come from one localized string split on '|', so the number of its
        // entries follows that string, while the other boxes get a fixed two or three.
        for(String s: FileUtil.split(GameEngine.getLocalizedString(258) , '|')) {
            trmOption.addItem(s, null);
        }
        addItem(trmOption);

        // The gbae box is created for every panel but is added, loaded and saved only when the
        // game view is enabled, so these three checks must stay in step.
        if(GameEngine.gameView.isEnabled()) {
            gbaeOption.addItem(GameEngine.getLocalizedString(263), null);
            gbaeOption.addItem(GameEngine.getLocalizedString(264), null);
            addItem(gbaeOption);
        }

        tauOption.addItem(GameEngine.getLocalizedString(263), null);
        tauOption.addItem(GameEngine.getLocalizedString(264), null);
        addItem(tauOption);

        gleOption.addItem(GameEngine.getLocalizedString(263), null);
        gleOption.addItem(GameEngine.getLocalizedString(264), null);
        addItem(gleOption);

        gddsOption.addItem(GameEngine.getLocalizedString(1142), null);
        gddsOption.addItem(GameEngine.getLocalizedString(1143), null);
        gddsOption.addItem(GameEngine.getLocalizedString(1144), null);
        addItem(gddsOption);

        // Runs after every addItem, and after the field initializers, which Java runs before this
        // body, so each box already holds its entries when its selection is set.
        loadSettings();

    }

    protected ChoiceBox gddsOption=new ChoiceBox(GameEngine.getLocalizedString(1138), 1);
    protected ChoiceBox connectWithLaunchOption=new ChoiceBox(GameEngine.getLocalizedString(1139), 1);
    protected ChoiceBox trmOption=new ChoiceBox(GameEngine.getLocalizedString(256), 1);
    protected ChoiceBox taatOption=new ChoiceBox(GameEngine.getLocalizedString(257), 1);
    protected ChoiceBox tauOption=new ChoiceBox(GameEngine.getLocalizedString(260), 1);
    protected ChoiceBox gbaeOption=new ChoiceBox(GameEngine.getLocalizedString(1140), 1);
    protected ChoiceBox gleOption=new ChoiceBox(GameEngine.getLocalizedString(261), 1);
    protected MenuItem closeButton5=new MenuItem(GameEngine.getLocalizedString(262));

    @Override
    public boolean canCancel() {
        saveSettings();
        return super.canCancel();
    }

    @Override
    public boolean canClose2() {
        saveSettings();
        return super.canClose2();
    }

    /**
     * Set by the first saveSettings call; after that, saveSettings returns true without writing,
     * so canCancel followed by canClose2 stores and flushes only once.
     */
    boolean settingsApplied=false;

    protected boolean saveSettings(){
        if(settingsApplied)
            return true;
        // Each key is compared with the same default that loadSettings uses, so an untouched box
        // whose key was never stored writes nothing: a missing GDDS reads as 2, and selection 2 is
        // skipped.
        if(gddsOption.getSelectedIndex()!=ConfigStore.getInt("GDDS", 2))
            ConfigStore.putInt("GDDS", gddsOption.getSelectedIndex());
        if(trmOption.getSelectedIndex()!=ConfigStore.getInt("TRM", 1))
            ConfigStore.putInt("TRM", trmOption.getSelectedIndex());

        if(taatOption.getSelectedIndex()!=ConfigStore.getInt("TAAT", 1))
            ConfigStore.putInt("TAAT", taatOption.getSelectedIndex());
        if(gleOption.getSelectedIndex()!=ConfigStore.getInt("GLE", 1))
            ConfigStore.putInt("GLE", gleOption.getSelectedIndex());
        // Unlike the other keys, GBAE goes through GameEngine.applySetting on every save, with no
        // comparison against the stored value.
        if(GameEngine.gameView.isEnabled())
            GameEngine.applySetting("GBAE", gbaeOption.getSelectedIndex());
        if(tauOption.getSelectedIndex()!=ConfigStore.getInt("TAU", 1))
            ConfigStore.putInt("TAU", tauOption.getSelectedIndex());
        // CONNECT_WITH_LAUNCH is compared through getInt but written with put as the decimal
        // string of the index, e.g. "0".
        if(ConfigStore.getInt("CONNECT_WITH_LAUNCH", 1)!=connectWithLaunchOption.getSelectedIndex())
            ConfigStore.put("CONNECT_WITH_LAUNCH", ""+connectWithLaunchOption.getSelectedIndex());

        // The flush runs even when no key changed.
        ConfigStore.save();
        settingsApplied=true;
        return true;
    }

    public void loadSettings(){
        gddsOption.setSelection(ConfigStore.getInt("GDDS", 2));
        trmOption.setSelection(ConfigStore.getInt("TRM", 1));
        taatOption.setSelection(ConfigStore.getInt("TAAT", 1));
        gleOption.setSelection(ConfigStore.getInt("GLE", 1));
        connectWithLaunchOption.setSelection(ConfigStore.getInt("CONNECT_WITH_LAUNCH", 1));
        tauOption.setSelection(ConfigStore.getInt("TAU", 1));
        // Any nonzero stored GBAE shows as the second choice: a stored 0 selects index 0, while 1
        // or 5 both select index 1.
        if(GameEngine.gameView.isEnabled())
            gbaeOption.setSelection( (ConfigStore.getInt("GBAE", 0)==0) ? 0 : 1);
    }



    @Override
    public void onEvent(NamedItem item){
        // Only closeButton5 is handled here; every other item goes to ItemListView's handling.
        if(closeButton5==item){
            close();
        }else
      super.onEvent(item);
    }

    double pendingValueA=0;
    double pendingValueB=0;
    int pendingCount=0;


}
