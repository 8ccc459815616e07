/*
 * Runs track searches against the online API and shows the results in one TrackListPanel that
 * callers get from getScreen. search chooses between a track search tagged id 1, used when a name
 * is given or searchAll is set, and a recommended-users request tagged id 2, and passes this
 * object as the listener for both. onComplete routes each reply by its request id, reads the count
 * and data items from the parsed JSON and passes the data rows to addTracks, which rebuilds the
 * panel. dispose destroys the panel.
 */
package app.track;

import app.GameEngine;
import app.GeoPoint;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.PanelView;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.IntRect;

import static app.GameEngine.getLocalizedString;
import static app.GameEngine.getNetworkManager;
import static app.GameEngine.showMessage;

public class OnlineTrackSource implements SearchListener,ResponseListener
{

    /**
     * When true, search sends the bounds of the current map view and always takes the track-search
     * branch, even with an empty name.
     */
    public boolean searchAll=false;
    /**
     * Result list created once in the constructor; it is cleared, refilled or destroyed by the
     * methods below, and getScreen hands out this same instance.
     */
    TrackListPanel results=null;


    public OnlineTrackSource()
    {
        // The null title goes straight to TrackListPanel and is then replaced by an empty one;
        // this empty text stays until search sets its own.
        results=new TrackListPanel(null);
        results.setTitle("");
        results.setEmptyText(getLocalizedString(777));
    }

    @Override
    public void onComplete(Request request)
    {
        // A request that was not sent shows the generic failure alert; otherwise the id chosen
        // when the request was issued selects how the body is read, 1 for a track search and 2 for
        // a recommended-users lookup.
        if(request.sent)
        {
            if(request.id==0)
            {
                // Id 0 only parses the body and reads its first integer; nothing in the panel
                // changes.
                request.parseResponse().getIntAt(0);
            }
            else if(request.id==1)
            {
                if(!request.sent)
                {
                    return;
                }
                try
                {
                    JsonItem resp=request.parseResponse();
                    // A track-search reply carries count and data at its top level; a count of
                    // zero or less leaves the list empty and swaps in the no-results text.
                    int count=resp.getIntByKey("count");
                    if(count>0)
                    {
                        JsonItem track=resp.findItem("data");
                        addTracks(track);
                    }
                    else
                    {
                        results.setEmptyText(getLocalizedString(792));
                    }
                }
                catch(Exception ex)
                {
                    // Any exception while reading the reply is logged with code -1202 and leaves
                    // the panel as it was.
                    GameEngine.logError(-1202, ex);
                }
            }
            else if(request.id==2)
            {
                if(!request.sent)
                {
                    return;
                }
                try
                {
                    JsonItem resp=request.parseResponse();
                    // The recommended reply nests count and data under a tracks item, unlike the
                    // id 1 reply; a zero count shows nothing and keeps the empty text set by
                    // search.
                    JsonItem creators=resp.findItem("tracks");
                    int count=creators.getIntByKey("count");
                    if(count>0)
                    {
                        JsonItem track=creators.findItem("data");
                        addTracks(track);
                    }
                }
                catch(Exception ex)
                {
                    GameEngine.logError(-1202, ex);
                }
            }
        }
        else
        {
            FileUtil.showAlert(GameEngine.texts.getRequestFailedText());
        }
    }

    @Override
    public void search(String name,String source)
    {
        // When offline, nothing is cleared or sent and only the offline alert appears.
        if(GameEngine.isOnline())
        {
            results.clear();
            IntRect viewRect;
            GeoPoint bl=null,tr=null;
            // bounds of the current view, only used when searching the visible area
            if(searchAll)
            {
                // The view rectangle is in the network manager's projection; both corners become
                // GeoPoints converted with convertTo((byte)2) before their coordinates go into the
                // request.
                viewRect=getNetworkManager().getViewRect();
                bl=new GeoPoint(viewRect.x,viewRect.y,getNetworkManager().getProjection());
                bl.convertTo((byte)2);
                tr=new GeoPoint(viewRect.x+viewRect.width,
                        viewRect.y+viewRect.height,getNetworkManager().getProjection());
                tr.convertTo((byte)2);
            }
            // Without searchAll these stay 0 and scale stays -1, so the request carries zero
            // bounds.
            int startX=0,startY=0,endX=0,endY=0;
            int scale=-1;
            if(searchAll)
            {
                startX=bl.x;
                startY=bl.y;
                // endX and endY hold the width and height of the area, not the far corner: for
                // bl.x 100 and tr.x 160, endX is 60.
                endX=tr.x-bl.x;
                endY=tr.y-bl.y;
            }
            // && binds tighter than ||, so this reads as a non-blank name or searchAll; a null or
            // blank name with searchAll false falls through to the recommended-users call.
            if((name!=null)&&!name.trim().equals("")||searchAll)
            {
                // Tagged id 1 so onComplete reads the reply as a track search; the current map
                // level is sent along with the bounds.
                ApiService.searchTrack(1,name,scale,startX,startY,endX,endY,getNetworkManager().getMapLevel(),0,50,this);
            }
            else
            {
                // Tagged id 2; only startX and startY are passed, and both are 0 here because this
                // branch runs only with searchAll false.
                ApiService.getRecommendedUsers(2,startX,startY,0,50,this);
            }
            // Set right after sending, so the panel shows this text while the reply is pending;
            // rows from a reply replace it, and a zero count from id 1 replaces the text.
            results.setEmptyText(getLocalizedString(1540));
        }
        else
        {
            FileUtil.showAlert(GameEngine.texts.getOfflineText());
        }
    }

    @Override
    public PanelView getScreen()
    {
        return results;
    }

    /**
     * Clears the list, appends every row for i below track.size2() in response order, refreshes
     * the nodes once and then clears the status message with showMessage(null).
     */
    void addTracks(JsonItem track)
    {
        results.clear();

        for(int i=0;i<track.size2();i++)
        {
            JsonItem row=track.getItem(i);
            results.addTrackRow(row);
        }
        results.refreshNodes();
        showMessage(null);
    }

    /**
     * Destroys the shared result panel; TrackSearchScreen drops its reference right after calling
     * this.
     */
    public void dispose()
    {
        results.destroy();
    }
}
