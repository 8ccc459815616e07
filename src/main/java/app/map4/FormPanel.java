/*
 * Builds a settings form from pipe-separated spec strings, read as title|setting
 * id|default|compound flag|options, and turns each into a choice box, colour swatch, checkbox,
 * style combo or sub-menu button. The controls and controlSpecs vectors are filled side by side,
 * so one index finds both a control and its spec. Binding rules, setting lookups, onConfirmed and
 * saveSettings all rely on that pairing. A changed value is written either at once when its item
 * is confirmed or in bulk when the panel closes. It goes to GameEngine settings or, when one is
 * set, to the change listener instead.
 */
package app.map4;

import app.GameEngine;
import app.tasks.TaskBase;
import app.ui3.ActionButton;
import app.ui3.BaseContainer;
import app.ui3.ChoiceBox;
import app.ui3.ColorSwatch;
import app.ui3.ComboBox;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.util.ConfigStore;
import app.util.FileUtil;
import ui.dialog.SelectionListener2;

import java.util.Vector;

/**
 * Acts as its own confirm listener and, when ownerLinked is true, as the activation listener of
 * each choice box it creates.
 */
public class FormPanel extends ItemListView implements SelectionListener2, ChoiceBox.ActivationListener{
    // style combo is passed to children
    ComboBox.SelectionListener styleProvider = null;

    Vector controls = new Vector();// contains instances of BaseContainer
    Vector controlSpecs = new Vector();// contains strings, or vectors for sub-menus

    /**
     * When not null, this receives onChoose and onDismiss in place of GameEngine.applySetting;
     * sub-menu panels are given the same listener.
     */
    SelectionListener changeListener = null;

    // When set, choice boxes report activation to this panel
    public boolean ownerLinked = false;

    // bindings[0] disables and bindings[1] enables controls depending on another control's selection
    // format: {setting id, "index|index...", control ids...}
    String bindings[][][] = null;

    /**
     * Creates an empty form; controls are added later through addControls or addControlArray.
     */
    public FormPanel(String ico) {
        super(ico);
        setConfirmListener(this);
    }

    public FormPanel(String ico, Vector controls, Dismissable caller, SelectionListener listener) {
        this(ico, controls, caller, listener, null);
    }

    /**
     * bindings may be null, in which case applyBindings does nothing. The fields are set before
     * addControls because its final applyBindings pass reads them.
     */
    public FormPanel(String ico, Vector controls, Dismissable caller, SelectionListener listener, String bindings[][][]) {
        super(ico, caller);
        this.changeListener = listener;
        this.bindings = bindings;
        addControls(controls);
        setConfirmListener(this);
    }

    /**
     * Also sets styleProvider before parsing, so ~B specs hand it to the ComboBox they build.
     */
    public FormPanel(String ico, Vector controls, Dismissable caller, SelectionListener listener, String bindings[][][], ComboBox.SelectionListener styleProvider, boolean showLines) {
        super(ico, caller);
        this.changeListener = listener;
        this.bindings = bindings;
        this.styleProvider = styleProvider;
        this.showLines = showLines;
        addControls(controls);
        setConfirmListener(this);
    }

    //other ctors
    public FormPanel(String ico, String specs[], Dismissable caller, SelectionListener listener) {
        this(ico, specs, caller, listener, null);
    }

    public FormPanel(String ico, String specs[], Dismissable caller, SelectionListener listener, String bindings[][][]) {
        super(ico, caller);
        this.changeListener = listener;
        this.bindings = bindings;
        addControlArray(specs);
        setConfirmListener(this);
    }

    public FormPanel(String ico, String specs[], Dismissable caller, SelectionListener listener, String bindings[][][], ComboBox.SelectionListener styleProvider) {
        super(ico, caller);
        this.changeListener = listener;
        this.bindings = bindings;
        this.styleProvider = styleProvider;
        addControlArray(specs);
        setConfirmListener(this);
    }

    /**
     * Closing the panel writes every changed value through saveSettings and never vetoes the
     * close.
     */
    @Override
    public boolean canClose2() {
        saveSettings();
        return true;
    }

    @Override
    public void onClosed(int retCode) {
    }

    /**
     * Example: "Units|units|0|0|Metric|Imperial" yields a single-choice box titled Units with two
     * options, selected from the stored setting units, or index 0 when none is stored. A leading ~
     * followed by S, C, c or B picks a special control, while ~M still makes a choice box but
     * allows multiple selections.
     */
    void parseControlSpec(String spec) {
        Vector parts = FileUtil.split('|', spec);
        boolean multiSelect = false;
        String title = (String) parts.elementAt(0);
        BaseContainer child = null;
        if (title.startsWith("~") && !title.startsWith("~M")) {
            // SPECIAL OPTION
            if (title.startsWith("~S")) {
                // checkbox
                int i = parts.size() == 4 ? addLabeledItem(
                    GameEngine.lineHeight * Integer.parseInt((String) parts.get(1)),
                    "1".equals(parts.get(2)),
                    (String) parts.get(3)) :
                    addCheckedItem(
                        GameEngine.lineHeight * Integer.parseInt((String) parts.get(1)),
                        "1".equals(parts.get(2)));
                // The checkbox is fetched from items by the index that addLabeledItem or
                // addCheckedItem returned, so it lands in controls at the same index as its spec.
                // Its height is parts[1] times GameEngine.lineHeight, parts[2] equal to "1" starts
                // it checked, and a fourth part adds a label.
                controls.addElement(items.get(i));
            } else if (title.startsWith("~C")) {
                // color
                child = new ColorSwatch(title.substring(2, title.length()),
                    GameEngine.getIntSetting((String) parts.elementAt(1),
                        Integer.parseInt((String) parts.elementAt(2))),
                    0);
                ((ColorSwatch) child).setInitialColor(Integer.parseInt((String) parts.elementAt(2)));
                ((ColorSwatch) child).setListener(this, controls.size());
                // The swatch starts at the stored colour, falling back to parts[2], and remembers
                // parts[2] as its initial colour so onConfirmed can drop a setting that is reset
                // to it. Its listener index is controls.size() taken before the add, which is the
                // index the swatch is about to receive.
                addItem(child);
                controls.addElement(child);
                return;
            } else if (title.startsWith("~c")) {
                // color
                child = new ColorSwatch(title.substring(2, title.length()),
                    GameEngine.getIntSetting((String) parts.elementAt(1),
                        Integer.parseInt((String) parts.elementAt(2))),
                    64);
                ((ColorSwatch) child).setInitialColor(Integer.parseInt((String) parts.elementAt(2)));
                ((ColorSwatch) child).setListener(this, controls.size());
                addItem(child);
                controls.addElement(child);
                return;
            } else if (title.startsWith("~B")) {
                // style combo
                ComboBox cb = new ComboBox((String) parts.get(1),
                    title.substring(2, title.length()), styleProvider);
                // The combo gets parts[1] and the styleProvider current at parse time;
                // setStyleProvider updates it later.
                addItem(cb);
                controls.addElement(cb);
            }
            return;
        } else {
            // Options begin at parts[4], because parts[3] is the compound flag read by
            // saveSettings and onConfirmed.
            int firstOption = 4;
            // ChoiceBox with preset options
            if (title.startsWith("~M")) {
                multiSelect = true;
                title = title.substring(2, title.length());
            }
            child = new ChoiceBox(title, 1);
            ChoiceBox box = (ChoiceBox) child;
            if (ownerLinked) {
                ((ChoiceBox) child).activationListener = this;
            }
            box.multiSelect = multiSelect;
            for (int i = firstOption; i < parts.size(); i++) {
                box.addItem((String) parts.elementAt(i), null);
            }

            // Fall back to the default when the saved index is out of range
            int si = GameEngine.getIntSetting((String) parts.elementAt(1),
                Integer.parseInt((String) parts.elementAt(2)));

            // A stale stored index, such as 5 on a two-option box, is replaced by the default in
            // parts[2]; multi-select boxes skip this check.
            if (multiSelect == false && si >= box.getItemCount()) {
                si = Integer.parseInt((String) parts.elementAt(2));
            }
            box.setSelection(si);
            // The id passed is the index this box is about to take in both controls and
            // controlSpecs.
            box.setListener(this, controls.size());
        }
        addItem(child);
        controls.addElement(child);
    }

    // Adds a button that opens a sub-menu
    void addSubgroup(final Vector specs) {
        // A sub-menu spec is a Vector whose first element is the button label and sub-panel name;
        // the remaining elements are specs of the same kinds, nested Vectors included.
        ActionButton btn = new ActionButton((String) specs.get(0), new TaskBase(specs) {
            @Override
            public void run() {
                Vector controls = new Vector();
                // Copying the payload into a fresh Vector before removing element 0 leaves the
                // payload itself unchanged for later presses.
                controls.addAll((Vector) payload);
                String name = (String) controls.get(0);
                controls.removeElementAt(0);
                // The sub-panel gets no caller but shares this panel's change listener and
                // bindings, so its rules and writes follow the same paths.
                GameEngine.registerScene(
                    new FormPanel(name, controls,
                        null, changeListener, bindings)
                );
            }
        });
        addItem(btn);
        controls.addElement(btn);
    }

    @Override
    public void onItemActivated(ChoiceBox source) {
        // ownerId is used as an index into controlSpecs; only string specs are handled, and the
        // hook receives the setting id at parts[1].
        Object obj = controlSpecs.get(source.ownerId);
        if (obj instanceof String) {

            String spec = (String) obj,
                bound = (String) FileUtil.split('|', spec).elementAt(1);
            onSelectionChanged(bound);
        }
    }

    public void addControls(Vector vControls) {
        for (int i = 0; i < vControls.size(); i++) {
            Object spec = vControls.get(i);
            // The spec is stored before parsing so both vectors grow together and controls.size()
            // inside the parse equals this spec's index.
            controlSpecs.addElement(spec);
            if (spec instanceof String) {
                parseControlSpec((String) spec);
            } else {
                addSubgroup((Vector) spec);
            }
        }

        // Bindings run once after all controls exist, since a rule can name a control that appears
        // later in the list.
        applyBindings();
        onHide();
    }

    public void addControlArray(String[] specs) {
        for (int i = 0; i < specs.length; i++) {
            controlSpecs.addElement(specs[i]);

            parseControlSpec(specs[i]);
        }

        applyBindings();
        onHide();
    }

    /**
     * Example: with bindings[0] = {{"mode", "0|2", "speed"}}, a mode box showing index 2 disables
     * the control whose setting id is speed. Controls are touched only on a match, so one disabled
     * by a group 0 rule stays disabled until a group 1 rule re-enables it. Returns true when any
     * condition matched, even if no control changed state.
     */
    boolean applyBindings() {
        boolean result = false;
        if (bindings == null) {
            return false;
        }

        // Group 0 is applied before group 1, so when both match the same control the enable wins.
        for (int i = 0; i < 2; i++) {
            String binds[][] = bindings[i];
            if(binds==null)continue;
            // For each bound apply
            for (String bind[] : binds) {
                // For each bound control
                // If the selection matches a condition, disable (first group) or enable (second group) the listed controls
                String refControl = bind[0];
                // Each condition entry must be an integer; a non-numeric one throws
                // NumberFormatException here.
                String conditionList[] = FileUtil.splitToArray(bind[1], '|');

                int condition[] = new int[conditionList.length];

                for (int j = 0; j < conditionList.length; j++) {
                    condition[j] = Integer.parseInt(conditionList[j]);
                }

                // Find matches and apply..
                for (int c = 0; c < controls.size(); c++) {
                    BaseContainer child = (BaseContainer) controls.get(c);

                    if (child instanceof ChoiceBox) {
                        String spec = (String) controlSpecs.get(c);

                        String[] vs = FileUtil.splitToArray(spec, '|');
                        // Only choice boxes are checked, matched by the setting id at parts[1] of
                        // their spec.
                        if (vs[1].equals(refControl)) {
                            boolean bEnabl;
                            ChoiceBox box = (ChoiceBox) child;
                            int selection = box.getSelectedIndex();

                            // Find binding condition
                            for (int j = 0; j < condition.length; j++) {
                                if (condition[j] == selection) {
                                    result = true;
                                    // Apply bindings
                                    for (int k = 2; k < bind.length; k++) {// skip 2 params: control and conditions

                                        // i is the group index, so group 0 passes false and group
                                        // 1 passes true.
                                        bEnabl = i == 1;
                                        setControlEnabled(bind[k], bEnabl);
                                    }
                                }
                            }
                        }
                    }

                }

            }
        }
        return result;
    }

    public void onSelectionChanged(String caption_idFactor) {
        // Hook for subclasses; receives the setting id of the activated control
    }

    /**
     * Compares each control with its stored value, using parts[2] as the default, and writes only
     * the differences, so an untouched form writes no settings. All compound-flagged changes
     * collapse into a single message after ConfigStore.save.
     */
    void saveSettings() {
        boolean compoundChanges = false;
        for (int c = 0; c < controlSpecs.size(); c++) {
            if (controlSpecs.get(c) instanceof String) {
                Vector vs = FileUtil.split('|', (String) controlSpecs.get(c));
                if (vs.size() < 3)// title+id+value= at least 3 parts
                {
                    continue;
                }
                int iValue = GameEngine.getIntSetting((String) vs.elementAt(1),
                    Integer.parseInt((String) vs.elementAt(2)));
                Object val = controls.get(c);
                if (val instanceof ChoiceBox) {
                    ChoiceBox box = (ChoiceBox) val;
                    if (iValue != box.getSelectedIndex()) {
                        // Without a change listener the value goes to GameEngine; with one, only
                        // the listener receives it.
                        if (changeListener == null) {
                            GameEngine.applySetting((String) vs.elementAt(1), box.getSelectedIndex());
                        } else {
                            changeListener.onChoose((String) vs.elementAt(1), box.getSelectedIndex());
                        }
                        if ("1".equals(vs.elementAt(3))) {
                            compoundChanges = true;
                            continue;
                        }
                    }
                } else if (val instanceof ColorSwatch) {
                    ColorSwatch cs = (ColorSwatch) val;
                    int newValue = cs.getColor();
                    if (iValue != newValue) {

                        if (changeListener == null) {
                            GameEngine.applySetting((String) vs.elementAt(1), newValue);
                        } else {
                            changeListener.onChoose((String) vs.elementAt(1), newValue);
                        }

                        if (vs.size() > 3 && "1".equals(vs.elementAt(3))) {
                            compoundChanges = true;
                            continue;
                        }
                    }
                }
            }//end if is spec
        }//next control

        // Runs once after the loop, even when nothing changed.
        ConfigStore.save();

        // The listener is notified through onDismiss after all its onChoose calls for this close.
        if (changeListener != null) {
            changeListener.onDismiss();
        }

        // Localized string 1120 is shown at most once per save, however many compound settings
        // changed.
        if (compoundChanges) {
            FileUtil.showMessage(GameEngine.getLocalizedString(1120));
        }
    }

    /**
     * Also pushes the new provider into each ComboBox already in items, so style combos built
     * earlier use it.
     */
    public void setStyleProvider(ComboBox.SelectionListener styleProvider) {
        this.styleProvider = styleProvider;
        // Apply..
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ComboBox) {
                ((ComboBox) items.get(i)).setListener(this.styleProvider);
            }
        }
    }

    /**
     * Finds the first string spec whose parts[1] equals controlName and toggles its paired
     * control; sub-menu vectors are skipped and an unknown name does nothing.
     */
    void setControlEnabled(String controlName, boolean bEnabled) {
        for (int i = 0; i < controlSpecs.size(); i++) {
            // get title name..
            Object c = controlSpecs.get(i);
            if (c instanceof String) {
                Vector vs = FileUtil.split('|', (String) c);
                if (((String) vs.elementAt(1)).equals(controlName)) {
                    // found control..
                    ((BaseContainer) controls.get(i)).setEnabled(bEnabled);
                    break;
                }
            }
        }
    }

    public void setChangeListener(SelectionListener listener) {
        this.changeListener = listener;
    }

    /**
     * selectionInList indexes both controlSpecs and controls, and the value is applied at once
     * rather than waiting for the panel to close.
     */
    @Override
    public boolean onConfirmed(int selectionInList, int listItem, Object caption_action_id) {
        // Apply the setting when the control's value differs from the stored one
        Object spec = controlSpecs.get(selectionInList);
        if (spec instanceof String) {
            Vector vs = FileUtil.split('|', (String) spec);
            String settingID = (String) vs.elementAt(1);
            int iValue = GameEngine.getIntSetting((String) vs.elementAt(1),
                Integer.parseInt((String) vs.elementAt(2)));

            Object val = controls.get(selectionInList);
            boolean compoundChanges = false;
            if (val instanceof ChoiceBox) {
                ChoiceBox box = (ChoiceBox) val;
                int newValue = box.getSelectedIndex();
                if (iValue != newValue) {
                    if (changeListener == null) {
                        GameEngine.applySetting(settingID, newValue);
                    } else {
                        changeListener.onChoose(settingID, newValue);
                    }

                    compoundChanges = "1".equals(vs.elementAt(3));
                    // A changed choice may trigger binding rules, and onHide is called only when
                    // at least one condition matched.
                    if (applyBindings()) {
                        onHide();
                    }
                }
            } else if (val instanceof ColorSwatch) {
                ColorSwatch swatch = (ColorSwatch) val;
                int newValue = swatch.getColor();
                if (iValue != newValue) {
                    if (changeListener == null) {
                        GameEngine.applySetting(settingID, newValue);

                        // Drop the stored value when set back to the default..
                        if (newValue == swatch.getInitialColor()) {
                            // Removing the setting when the colour equals the initial one makes
                            // later reads fall back to the default in parts[2].
                            GameEngine.removeSetting(settingID);
                        }
                    } else {
                        changeListener.onChoose(settingID, newValue);
                    }
                    // For swatches the compound flag is optional and is read only when the spec
                    // has a fourth part.
                    compoundChanges = vs.size() > 3 && "1".equals(vs.elementAt(3));
                }
            }

            if (compoundChanges) {
                FileUtil.showMessage(GameEngine.getLocalizedString(1120));
            }
        }
        // The confirmation is always reported as handled, whatever the control type.
        return true;
    }

}
