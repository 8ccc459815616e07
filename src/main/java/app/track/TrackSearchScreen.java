/*
 * Each TrackSearchScreen pairs a search box with one active SearchListener source and shows that
 * source's PanelView beneath it. A show method sets sourceMode, fills the box text and hint,
 * creates its source on first use, makes it current and calls switchSource, which stores the mode
 * in the SMD setting, attaches or raises the source's view and lays out both. Searches from the
 * icon button or from confirm go through applySearch, which skips a repeat of lastQuery unless
 * forced. Static factories build a three-tab main menu, a four-tab menu for one MapEditor and
 * cached single screens; onDestroyed releases the file, online, history and sample sources.
 */
package app.track;

import app.editor.MapEditor;
import app.poi.TextCallback;
import app.catalog.SentenceBundle;
import app.ui.ListScreenHolder;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import app.ui2.ViewNode;
import app.ui3.AlertDialog2;
import app.ui3.ItemListView;
import app.ui3.TabPanel;
import app.ui3.TextField;
import app.util.FileUtil;
import app.util.IntPoint;
import ui.dialog.ConfirmListener;

import static app.GameEngine.applySetting;
import static app.GameEngine.getIntSetting;
import static app.GameEngine.getLocalizedString;
import static app.GameEngine.getNetworkManager;
import static app.GameEngine.lineHeight;

/**
 * A list view with a search box on top and one active SearchListener whose PanelView fills the
 * rest. sourceMode records which show method last configured the screen, and each of those methods
 * returns at once when called again for the same mode.
 */
public class TrackSearchScreen extends ItemListView implements TextCallback
{
    TextField searchBox;
    /**
     * Codes set here: 1 file, 4 saved, 5 sample, 8 online and 9 editor source; applySearch also
     * tests 3 and 6.
     */
    int sourceMode=0;
    SearchListener currentSource=null;
    PlaceForm fileSource=null;
    OnlineTrackSource onlineSource=null;
    SearchForm historySource=null;
    SearchResultsForm sampleSource=null;
    /**
     * Last text sent to the source; null makes the next applySearch search whatever the box holds.
     */
    String lastQuery=null;
    /**
     * mainMenu and searchScreen are rebuilt after being destroyed, while savedScreen and
     * fileScreen are rebuilt only when null and have autoDestroy turned off.
     */
    static AlertDialog2 mainMenu;
    static TrackSearchScreen searchScreen;
    static TrackSearchScreen fileScreen;
    static TrackSearchScreen savedScreen;

    public static AlertDialog2 getMainMenu()
    {
        // The menu is built once and rebuilt only after it is destroyed. The LSTI setting
        // remembers the chosen tab: the listener writes a new index only when it differs, and on
        // build cmode picks which tab starts selected, 0 online, 1 file or 2 saved.
        if((mainMenu==null)||mainMenu.isDestroyed())
        {
            mainMenu=new AlertDialog2(getLocalizedString(724));
            mainMenu.setSelectionListener(new TabPanel.SelectionListener() {
                @Override
                public void onSelectionChanged(int newMode,int oldMode)
                {
                    if(getIntSetting("LSTI",0)!=newMode)
                    {
                        applySetting("LSTI",newMode);
                    }
                }
            });
            // Turned off so that dismissing the menu neither destroys nor closes it and the cached
            // tabs survive.
            mainMenu.autoDestroy=false;
            mainMenu.closeOnDismiss = false;

            int cmode=getIntSetting("LSTI",0);
            {
                TrackSearchScreen onlineView=new TrackSearchScreen("");
                onlineView.showOnlineResults();
                mainMenu.addTitled(getLocalizedString(724),onlineView,cmode==0);
            }
            {
                TrackSearchScreen mapView=new TrackSearchScreen("");
                mapView.showFileTracks();
                mainMenu.addTitled(getLocalizedString(767),mapView,cmode==1);
            }
            {
                TrackSearchScreen historyView=new TrackSearchScreen("");
                historyView.showSavedTracks();
                mainMenu.addTitled(getLocalizedString(54),historyView,cmode==2);
            }
        }
        return mainMenu;
    }

    public static TrackSearchScreen getSavedScreen()
    {
        if(savedScreen==null)
        {
            savedScreen=new TrackSearchScreen(getLocalizedString(769));
            savedScreen.showSavedTracks();
            savedScreen.autoDestroy=false;
        }
        return savedScreen;
    }

    public static TrackSearchScreen getFileScreen()
    {
        if(fileScreen==null)
        {
            fileScreen=new TrackSearchScreen(getLocalizedString(767));
            fileScreen.showFileTracks();
            fileScreen.autoDestroy=false;
        }
        return fileScreen;
    }

    public static TrackSearchScreen getSearchScreen()
    {
        if((searchScreen==null)||searchScreen.isDestroyed())
        {
            searchScreen=new TrackSearchScreen("");
            searchScreen.showSampleStats();
        }
        return searchScreen;
    }

    public static AlertDialog2 createTrackMenu(MapEditor editor)
    {
        // Builds a new dialog on each call with four tabs over the same editor, source types 0 to
        // 3, with the second tab selected; each tab searches at once through showTrackSource.
        AlertDialog2 dlg=new AlertDialog2(getLocalizedString(91));

        {
            TrackSearchScreen tab=new TrackSearchScreen("");
            tab.showTrackSource(editor,0);
            dlg.addTitled(getLocalizedString(90),tab,false);
        }

        {
            TrackSearchScreen tab=new TrackSearchScreen("");
            tab.showTrackSource(editor,1);
            dlg.addTitled(getLocalizedString(91),tab,true);
        }

        {
            TrackSearchScreen tab=new TrackSearchScreen("");
            tab.showTrackSource(editor,2);
            dlg.addTitled(getLocalizedString(92),tab,false);
        }

        {
            TrackSearchScreen tab=new TrackSearchScreen("");
            tab.showTrackSource(editor,3);
            dlg.addTitled(getLocalizedString(519),tab,false);
        }

        return dlg;
    }

    private TrackSearchScreen(String title)
    {
        // Private, so screens come only from the static factories. The search icon and confirm
        // both force a search, but only the icon saves the text to the SWH history.
        super(title,null);
        searchBox=new TextField(getLocalizedString(743),"",20,8);
        addItem(searchBox);

        searchBox.setHistoryKey("SWH");
        searchBox.addIconButton("/res/images/search.png", new Runnable() {
            @Override
            public void run() {
                applySearch(true);
                searchBox.saveHistory();
            }
        });

        searchBox.setConfirmListener(new ConfirmListener() {
            @Override
            public boolean onConfirm(int i, String s, Object o) {
                applySearch(true);
                return true;
            }
        });

        setExpanded(false);
    }

    @Override
    public void onDestroyed()
    {
        // The sample source is reset rather than disposed; the text callback is then removed
        // whatever source is current, which also undoes the registration made in showSourceMenu.
        if(fileSource!=null)
        {
            fileSource.dispose();
            fileSource=null;
        }
        if(onlineSource!=null)
        {
            onlineSource.dispose();
            onlineSource=null;
        }
        if(historySource!=null)
        {
            historySource.dispose();
            historySource=null;
        }
        if(sampleSource!=null)
        {
            sampleSource.reset();
            sampleSource=null;
        }
        getNetworkManager().removeTextCallback(this);
        super.onDestroyed();
    }

    @Override
    public void onShow()
    {
        super.onShow();
        // A screen that is not the top panel clears its own title.
        if(getTopPanel()!=this)
        {
            setTitle("");
        }
        // Focus goes to the search box each time the screen is shown.
        setFocusTo(searchBox);
    }

    @Override
    public void onHide()
    {
        // search box on top, the current source's view fills the rest
        int gap=0;
        // This performs the layout, and switchSource calls it directly for that purpose. The view
        // gets the height left under the box: with a contentRect height of 500 and a box of 40,
        // the view is 460 high at y+40, one pixel in from the left and six narrower than the
        // content.
        int x=contentRect.x+1;
        int w=contentRect.width-5-1;
        searchBox.setBounds(x,contentRect.y,w,searchBox.getPreferredHeight());
        gap+=searchBox.getPreferredHeight();

        if(currentSource!=null)
        {
            PanelView pv=currentSource.getScreen();
            if(pv!=null) {
                pv.setBounds(x,contentRect.y+gap,w,contentRect.height-gap);
            }
        }
    }

    void syncResults()
    {
        // Copies the source view's dock mode and menu items onto this screen, hides the view's own
        // action button and shows this one only when items exist, then asks a parent AlertDialog2
        // to rebuild its menu. It requires currentSource to be set and to return a view.
        PanelView pv=currentSource.getScreen();
        dockMode=pv.dockMode;
        menuItems.clear();
        menuItems.addAll(pv.menuItems);

        pv.setActionButtonShown(false);

        setActionButtonShown(menuItems.size()>0);

        ViewNode pn=getParentView();
        if(pn instanceof AlertDialog2)
        {
            ((AlertDialog2)pn).refreshMenu();
        }
    }

    @Override
    public void refresh()
    {
        // Modes 1 and 4 search first when their source has not started yet; every other mode syncs
        // without searching.
        boolean sync=true;
        switch(sourceMode)
        {
            case 1:
                sync=fileSource.started;
                break;
            case 4:
                sync=historySource.searchStarted;
                break;
        }
        if(!sync)
        {
            applySearch(true);
        }
        syncResults();
        super.refresh();
    }

    void applySearch(boolean refresh)
    {
        // Modes 3, 5 and 6 reject an empty box with an alert and send nothing.
        if(searchBox.getText().equals("")
                &&((sourceMode==3)
                ||(sourceMode==5)
                ||(sourceMode==6)
                ))
        {
            FileUtil.showAlert(getLocalizedString(1569));
            return;
        }

        String query=searchBox.getText();
        // refresh true clears lastQuery so the same text is sent again; with false only changed
        // text is sent, so confirming "a" twice sends it once.
        if(refresh)
        {
            lastQuery=null;
        }
        if(!query.equals(lastQuery))
        {
            // The second argument is always an empty string here.
            currentSource.search(query, "");
            lastQuery = query;
        }
    }

    void switchSource()
    {
        // The mode is saved under SMD on every switch.
        applySetting("SMD",sourceMode);
        PanelView pv=currentSource.getScreen();
        // A source's view is added once, with this screen subscribed and dragging off; later
        // switches only bring it to the front, so earlier views stay in the item list behind it.
        if(items.contains(pv))
        {
            bringToFront(pv);
        }
        else
        {
            pv.addSubscriber(this);
            pv.draggable=false;
            addItem(pv);
        }
        onHide();
    }

    public void showSavedTracks()
    {
        // Returns at once if the saved tracks are already shown; otherwise it makes the history
        // SearchForm current.
        if(sourceMode==4)
        {
            return;
        }
        sourceMode=4;
        searchBox.setText(getLocalizedString(54));
        searchBox.setHint(getLocalizedString(778));
        if(historySource==null)
        {
            historySource = new SearchForm();
        }
        currentSource = historySource;
        switchSource();
    }

    public void showFileTracks()
    {
        if(sourceMode==1)
        {
            return;
        }

        // Attaches the sort menu to the box; the saved, editor and sample modes set no menu of
        // their own here.
        searchBox.setMenu(new Listener()
        {
            @Override
            public void onEvent(NamedItem sender)
            {
                showFileSortDialog();
            }
        });
        sourceMode=1;
        searchBox.setText(getLocalizedString(1565));
        searchBox.setHint(getLocalizedString(772));
        if(fileSource==null)
        {
            fileSource = new PlaceForm();
        }
        // stop is called before the switch, the same call the first sort entry makes.
        fileSource.stop();
        currentSource = fileSource;
        switchSource();
        if(fileSource.started)//run immediately
        {
            applySearch(true);
        }
    }

    public void showTrackSource(MapEditor contents,int type)
    {
        if(sourceMode==9)
        {
            return;
        }
        sourceMode=9;
        searchBox.setText(getLocalizedString(27));
        searchBox.setHint(getLocalizedString(384));
        // The ListScreenHolder is created only when no source exists yet, so a screen keeps the
        // editor and type from its first call.
        if(currentSource==null)
        {
            currentSource=new ListScreenHolder("",contents,type);
        }
        switchSource();
        // Forced search, so the editor's list fills as soon as the tab is built.
        applySearch(true);
    }

    public void showOnlineResults()
    {
        if(sourceMode==8)
        {
            return;
        }
        sourceMode=8;
        searchBox.setText(getLocalizedString(776));
        searchBox.setHint(getLocalizedString(777));
        searchBox.setMenu(new Listener() {
            @Override
            public void onEvent(NamedItem i)
            {
                showSourceMenu();
            }
        });
        if(onlineSource==null)
        {
            onlineSource = new OnlineTrackSource();
        }
        currentSource = onlineSource;
        switchSource();
        // The box now holds the label just set, a non-blank text, so this first search sends it as
        // the name of a track search.
        currentSource.search(searchBox.getText(),null);
    }

    void showFileSortDialog()
    {
        // Three entries each set the box text, call stop, resume or pause on the file source, and
        // force a search.
        app.ui2.ItemListView menu=new app.ui2.ItemListView();
        MenuItem root=menu.getRootItem();
        root.addItemWithAction(-1, getLocalizedString(783), new Listener() {
            @Override
            public void onEvent(NamedItem i) {
                searchBox.setText(getLocalizedString(1565));
                fileSource.stop();
                applySearch(true);
            }
        });
        root.addItemWithAction(-1, getLocalizedString(784), new Listener() {
            @Override
            public void onEvent(NamedItem i) {
                searchBox.setText(getLocalizedString(773));
                fileSource.resume();
                applySearch(true);
            }
        });
        root.addItemWithAction(-1, getLocalizedString(785), new Listener() {
            @Override
            public void onEvent(NamedItem i) {
                searchBox.setText(getLocalizedString(1568));
                fileSource.pause();
                applySearch(true);
            }
        });
        // Opens as a popup just below the search box, indented by one line height.
        menu.setViewMode(1);
        menu.setPositionFrom(new IntPoint(searchBox.bounds.x+lineHeight,searchBox.bounds.y+searchBox.bounds.height));
        menu.setAlignFlags(0);
        menu.openInWindow(this);
    }

    public void showSampleStats()
    {
        if(sourceMode==5)
        {
            return;
        }
        // Only this mode sets a title of its own.
        setTitle(getLocalizedString(673));
        sourceMode=5;
        searchBox.setText(getLocalizedString(675));
        searchBox.setHint(getLocalizedString(780));
        searchBox.setMenu(new Listener() {
            @Override
            public void onEvent(NamedItem i)
            {
                showSampleOptionsDialog();
            }
        });
        if(sampleSource==null)
        {
            sampleSource = new SearchResultsForm();
        }
        currentSource = sampleSource;
        switchSource();
    }

    void showSampleOptionsDialog()
    {
        // Switches the sample source's enabled state off or on; unlike the sort menu it does not
        // start a search.
        app.ui2.ItemListView menu=new app.ui2.ItemListView();
        MenuItem root=menu.getRootItem();
        root.addItemWithAction(-1, getLocalizedString(787), new Listener() {
            @Override
            public void onEvent(NamedItem i) {
                searchBox.setText(getLocalizedString(675));
                sampleSource.setEnabledState(false);
            }
        });
        root.addItemWithAction(-1, getLocalizedString(790), new Listener() {
            @Override
            public void onEvent(NamedItem i) {
                searchBox.setText(getLocalizedString(674));
                sampleSource.setEnabledState(true);
            }
        });
        menu.setViewMode(1);
        menu.setPositionFrom(new IntPoint(searchBox.bounds.x+lineHeight,searchBox.bounds.y+searchBox.bounds.height));
        menu.setAlignFlags(0);
        menu.openInWindow(this);
    }

    void showSourceMenu()
    {
        // Switches between the online source and the sample source. Choosing the sample source
        // disposes the online one, and choosing online resets the sample one, so only one of the
        // two is kept. Only the third entry registers this screen as a text callback; the other
        // two remove it.
        app.ui2.ItemListView menu=new app.ui2.ItemListView();
        MenuItem root=menu.getRootItem();
        root.addItemWithAction(-1, getLocalizedString(776), new Listener() {
            @Override
            public void onEvent(NamedItem i) {
                searchBox.setText(getLocalizedString(776));
                searchBox.setHint(getLocalizedString(777));
                getNetworkManager().removeTextCallback(TrackSearchScreen.this);
                if(sampleSource!=null)
                {
                    sampleSource.reset();
                    sampleSource=null;
                }
                if(onlineSource==null)
                {
                    onlineSource = new OnlineTrackSource();
                }
                // The online source is made current and switched in only if it is not current
                // already.
                if(!(currentSource instanceof OnlineTrackSource))
                {
                    currentSource=onlineSource;
                    switchSource();
                }
            }
        });
        root.addItemWithAction(-1, getLocalizedString(787), new Listener() {
            @Override
            public void onEvent(NamedItem i) {
                searchBox.setText(getLocalizedString(768));
                searchBox.setHint(getLocalizedString(780));
                getNetworkManager().removeTextCallback(TrackSearchScreen.this);
                if(onlineSource!=null)
                {
                    onlineSource.dispose();
                    onlineSource=null;
                }
                if(sampleSource==null)
                {
                    sampleSource=new SearchResultsForm();
                }
                // A sample source that is already current only changes its state, with no switch.
                if(currentSource instanceof SearchResultsForm)
                {
                    sampleSource.setEnabledState(false);
                }
                else
                {
                    currentSource=sampleSource;
                    sampleSource.setEnabledState(false);
                    switchSource();
                }
            }
        });
        // The third entry's label is built from the network manager's current name.
        root.addItemWithAction(-1, SentenceBundle.formatById(31, getNetworkManager().getCurrentName()), new Listener() {
            @Override
            public void onEvent(NamedItem i) {
                searchBox.setText(getNetworkManager().getCurrentName());
                searchBox.setHint(getLocalizedString(780));
                getNetworkManager().addTextCallback(TrackSearchScreen.this);
                if(onlineSource!=null)
                {
                    onlineSource.dispose();
                    onlineSource=null;
                }
                if(sampleSource==null)
                {
                    sampleSource=new SearchResultsForm();
                }
                if(currentSource instanceof SearchResultsForm)
                {
                    sampleSource.setEnabledState(true);
                }
                else
                {
                    currentSource=sampleSource;
                    sampleSource.setEnabledState(true);
                    switchSource();
                }
            }
        });
        menu.setViewMode(1);
        menu.setPositionFrom(new IntPoint(searchBox.bounds.x+lineHeight,searchBox.bounds.y+searchBox.bounds.height));
        menu.setAlignFlags(0);
        menu.openInWindow(this);
    }

    @Override
    public void onTitleChanged(String title)
    {
        // Title changes arriving through TextCallback go to accept, which rewrites the box only
        // while the sample source is current.
        accept(title);
    }

    @Override
    public void onInfo(String info) {}

    @Override
    public void onStatusChanged(String status) {}

    @Override
    public void onMessage(String message) {}

    public void accept(String val)
    {
        if(currentSource==sampleSource)
        {
            // Appends the string the constructor uses for the search box to the value.
            searchBox.setText(val + getLocalizedString(743));
        }
    }

}
