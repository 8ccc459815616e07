/*
 * Multi-select option dialog that, when its OK item is chosen, sends the checked state of every
 * option to selectionListener along with selectionId and selectionOwner, then closes. The OK item
 * joins the list only when triggerOk is called; all other items go to the base dialog.
 */
package ui.dialog;

import app.GameEngine;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.OptionDialog;

public class CheckListDialog extends OptionDialog {
    MenuItem okButton =  new MenuItem(GameEngine.getLocalizedString(115));
    public SelectionListener selectionListener = null;
   int selectionId = 0;
   Object selectionOwner = null;
    public CheckListDialog(String title){
        super(title,null);
        setRightText(GameEngine.getLocalizedString(10));
        setMultiSelect(true);
    }


    @Override
    public void onEvent(NamedItem item){
        // With no listener set, choosing OK does nothing and the dialog stays open.
        if ( item == okButton ){
            if ( selectionListener != null ){
                // collect the checked state of every option
                int n = getOptionCount();
                boolean[] flags = new boolean[n];
                for ( int j=0; j <  n; j++){
                    // flags[j] holds the state of getOption(j), so the listener can match flags to
                    // options by index.
                    flags[j] = getOption(j).checked;
                }
                selectionListener.onSelect(selectionId,flags, selectionOwner);

                close();
            }
        }else{
            super.onEvent(item);
        }
    }

    @Override
    public boolean canCancel(){
        return super.canCancel();
    }

    public void triggerOk(){
        addItem(okButton);
    }
}
