/*
 * Lists online tracks as rows and opens or closes each track on the map when the header command
 * fires. addTrackRow builds a row from one JSON track, with an eye icon, the name, an optional
 * category icon and a description, and stores the JSON in the row's userData. The header handler
 * reads that userData: a track the network manager already holds is closed, any other is
 * downloaded with request id 0, and onComplete wraps the returned bytes in a MapEditor and opens
 * it. The eye icon's image mode tracks whether each track is open.
 */
package app.track;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.editor.MapEditor;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.route.submit.TrackIcons;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.OptionDialog;
import app.util.ApiService;
import app.util.DateUtil;
import app.util.FileUtil;
import java.util.Vector;

import static app.GameEngine.getLocalizedString;
import static app.GameEngine.getNetworkManager;
import static app.GameEngine.registerUiManager;
import static app.GameEngine.showMessage;

public class TrackListPanel extends OptionDialog implements Listener,ResponseListener
{
    /**
     * Command added in buildLayout; onEvent treats an event from it as the open/close action and
     * passes every other sender to OptionDialog.
     */
    MenuItem header=new MenuItem(getLocalizedString(3));
    BitmapHolder[] thumbnails=null;
    /**
     * Eye image scaled to four line heights square in buildLayout; addTrackRow reads its size, so
     * both constructors load it before any row can be added.
     */
    BitmapHolder eyeIcon=null;

    /**
     * Copied into allowDrag of every MapEditor that onComplete opens.
     */
    public boolean saveTracks=true;

    public TrackListPanel()
    {
        super("");
        buildLayout();
    }

    public TrackListPanel(String title)
    {
        super(title);
        buildLayout();
    }

    @Override
    public void onEvent(NamedItem sender)
    {
        if(sender == header)
        {
            // In multi-select mode each checked row is toggled separately, so one action can close
            // some tracks and start downloads for others.
            if(isMultiSelect())
            {
                Vector<TreeNode> items=getCheckedNodes();
                // With no checked rows the method returns before registerUiManager.
                if (items.size() > 0)
                {
                    for(int i=0;i<items.size();i++)
                    {
                        TreeNode tn = items.get(i);
                        JsonItem track=(JsonItem)tn.userData;
                        String fileName=track.getStringByKey("track_name");
                        // Whether a track is open is decided by its track_name, the same name
                        // addTrackRow shows and uses for the eye icon.
                        if(getNetworkManager().hasTrack(fileName))
                        {
                            // already open: close it again
                            setRowSelected(tn,false);
                            getNetworkManager().closeTrack(fileName);

                        }
                        else
                        {
                            setRowSelected(tn,true);
                            // Request id 0; each download answers through onComplete, and the eye
                            // is switched on before the reply arrives.
                            ApiService.downloadTrack(0,track.getIntByKey("id"),this);
                            showMessage(getLocalizedString(793));
                        }
                    }
                }
                else
                {
                    return;
                }
            }
            else
            {
                // Single-select mode acts only on the JSON stored in the currently selected row.
                JsonItem track=(JsonItem)getSelected().userData;
                String fileName=track.getStringByKey("track_name");
                if(getNetworkManager().hasTrack(fileName))
                {
                    // already open: close it again
                    setRowSelected(getSelected(),false);
                    getNetworkManager().closeTrack(fileName);
                    // Closing returns at once, so registerUiManager runs only after a download
                    // starts here or after the multi-select loop.
                    return;
                }
                else
                {
                    setRowSelected(getSelected(),true);
                    ApiService.downloadTrack(0,track.getIntByKey("id"),this);
                    showMessage(getLocalizedString(793));
                }
            }
            registerUiManager();
            return;
        }
        // Every sender other than the header keeps OptionDialog's handling.
        super.onEvent(sender);

    }

    /**
     * Image mode 1 shows the eye of an open track and 2 hides it for a closed one, the same convention addTrackRow uses.
     */
    void setRowSelected(TreeNode row,boolean yes)
    {
        // Widget 0 is the eye icon, because addTrackRow adds it first.
        row.getWidgetAt(0).style.imageMode=yes?1:2;
    }

    @Override
    public void onComplete(Request request)
    {
        // Reply to downloadTrack: a positive id means the body holds the track bytes under data;
        // msg ends as an empty string on success and the failure text otherwise, and showMessage
        // receives it in every case.
        String msg=null;
        if(request.sent)
        {
            JsonItem resp=request.parseResponse();
            int trackID=resp.getIntByKey("id");
            if(trackID>0)
            {
                byte[] data=resp.getBytesByKey("data");
                String oldName=resp.getStringByKey("track_name");
                String title=oldName;
                // The track name becomes the editor title; the id is kept in pageIndex and
                // recording is set before openTrack hands the editor to the network manager.
                MapEditor task = new MapEditor(title,data);
                task.allowDrag=this.saveTracks;
                task.pageIndex=trackID;
                task.recording=true;
                getNetworkManager().openTrack(task);
                msg="";
            }
            else
            {
                // An id of 0 or below is reported the same way as a request that was never sent.
                msg=getLocalizedString(407);
            }
        }
        else
        {
            msg=getLocalizedString(407);
        }
        showMessage(msg);

    }
    /**
     * Builds one row with columns 0 to 3: eye icon, name, optional category icon and description.
     * Numeric fields equal to 0, and a start_city that is empty or "0", are left out of the
     * description.
     */
    public void addTrackRow(JsonItem track)
    {
        TreeNode row = new TreeNode();
        // The eye widget starts in image mode 1, padded by one line height across and two line
        // heights down.
        TreeNode.IconItem icon=row.addIconItem(0,"EYE",1,
                2,
                eyeIcon,1,false,eyeIcon.getWidth()+GameEngine.lineHeight,eyeIcon.getHeight()+GameEngine.lineHeight*2);
        String fileName=track.getStringByKey("track_name");
        // Only tracks the network manager already holds keep the visible eye; every other row gets
        // mode 2.
        if(!getNetworkManager().hasTrack(fileName))
        {
            icon.style.imageMode=2;
        }
        row.addEntryWithFlags(1,"NAME",1,0,fileName,0,0x31659C,-1,
                true,1,0);
        // The category icon is added only when the JSON has a catalog key.
        if(track.findItem("catalog")!=null)
        {
            BitmapHolder catBitmap= TrackIcons.getIcon(track.getIntByKey("catalog"));
            row.addIconItem(2, "catalog", 0x010101, 0, catBitmap, 4, false, catBitmap.getWidth() + GameEngine.lineHeight * 2, catBitmap.getHeight());
        }
        StringBuffer desc=new StringBuffer();
        if(track.getIntByKey("start_time")!=0)
        {
            // start_time is in seconds and is cast to long before multiplying, so the product
            // cannot overflow int: 5000000 gives 5000000000 ms.
            desc.append(DateUtil.formatWithPattern(((long)track.getIntByKey("start_time"))*1000, "Y-m-d"));
            desc.append(" ");
        }
        if(track.getIntByKey("length")!=0)
        {
            desc.append(" "+ getLocalizedString(1581));
            // length is in metres; 12345 becomes 12.345, formatted with one fraction digit and
            // followed by km.
            desc.append(FileUtil.formatNumber((double)track.getIntByKey("length")/1000,1));
            desc.append(" km");
        }
        if(track.getIntByKey("spend_time")!=0)
        {
            desc.append(" "+ getLocalizedString(998));
            // spend_time is in seconds; 5400 divided by 3600 gives 1.5, followed by localized
            // string 794.
            desc.append(FileUtil.formatNumber((double)track.getIntByKey("spend_time")/3600,1));
            desc.append(getLocalizedString(794));
        }
        // The newline splits the stats line from the category, city and creator line, and it also
        // makes desc at least one character long.
        desc.append("\n");
        if(track.findItem("catalog")!=null)
        {
            // Sixteen labels indexed by the catalog value 0 to 15; any other value throws
            // ArrayIndexOutOfBoundsException.
            String[] catlist = {getLocalizedString(979), getLocalizedString(980), getLocalizedString(981), getLocalizedString(982),
                    getLocalizedString(983), getLocalizedString(984), getLocalizedString(985), getLocalizedString(986), getLocalizedString(987),
                    getLocalizedString(988), getLocalizedString(989), getLocalizedString(990), getLocalizedString(991), getLocalizedString(992),
                    getLocalizedString(1582), getLocalizedString(393)};
            desc.append(catlist[track.getIntByKey("catalog")]);
            desc.append(" ");
        }
        // Both an empty string and "0" mean no start city.
        if(!"".equals(track.getStringByKey("start_city"))&&!"0".equals(track.getStringByKey("start_city")))
        {
            desc.append(getLocalizedString(1583)+track.getStringByKey("start_city"));
            desc.append(" ");
        }
        if(track.findItem("creator_name")!=null)
        {
            // The creator name is wrapped in full-width brackets after the other parts.
            desc.append("【"+track.getStringByKey("creator_name")+"】");
        }

        if(desc.length()>0)
        {
            row.addEntryWithFlags(3, "desc", 0, 0, desc.toString(),
                    0, 0x808080, -1,
                    true, 0, 0);

        }
        row.deselect();
        // The JSON is stored in userData, where onEvent reads track_name and id from it.
        row.userData=track;
        appendNode(row);
    }
    /**
     * Adds the header command and loads the eye icon; both constructors call this before any row
     * is added.
     */
    void buildLayout()
    {
        addCommand(header);
        BitmapHolder eye = GameEngine.loadImage("/res/eye.png");
        eyeIcon = FileUtil.scaleImage(eye, GameEngine.lineHeight*4, GameEngine.lineHeight*4);
    }
}
