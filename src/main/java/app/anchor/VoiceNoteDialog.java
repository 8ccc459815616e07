/*
 * A list dialog that records voice notes at a location and saves them as one new anchor. A
 * microphone button sits at the centre of the dialog, sized to a third of the shorter screen side.
 * applyDocks starts a recording as soon as the dialog is laid out, and a tap on the button toggles
 * recording and closes the dialog. Each stop saves one file under the image cache's voices folder,
 * named with a fresh id, and keeps that name. On close, the anchor gets the joined names, a
 * timestamped name and the location. It then goes to the waypoint picker as a Waypoint copy, or is
 * saved and put on the map.
 */
package app.anchor;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.CanvasPainter;
import app.map.VoiceRecorder;
import app.ui2.Button2;
import app.ui2.NamedItem;
import app.ui3.ItemListView;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.GeoFormat;
import app.waypoint.Waypoint;

import java.util.Vector;

public class VoiceNoteDialog extends ItemListView {
    GeoPoint event;
    Button2 micButton = null;
    int buttonSize = 0;
    Vector voiceFiles = new Vector();
    VoiceRecorder recorder = null;
    boolean recording = false;
    // One point per dialog: a second close stores the same point again, which store skips or updates.
    Anchor anchor = new Anchor();

    public VoiceNoteDialog(GeoPoint event) {
        super(GameEngine.getLocalizedString(723));
        this.event = event;
        micButton = new Button2(-1L);
        int screenWidth = GameEngine.getScreenWidth();
        int screenHeight = GameEngine.getScreenHeight();
        // On a 1080 by 1920 screen the shorter side is 1080, so the button is 360 pixels square.
        buttonSize = screenWidth > screenHeight ? screenHeight : screenWidth;
        buttonSize /= 3;
        micButton.setImage(FileUtil.scaleImage(GameEngine.loadImage("/res/images/buttons/microphone.png"), buttonSize, buttonSize));
        micButton.setAlignment(5);
        micButton.setActive(true);
        micButton.modal = false;
        attachView(micButton, false);
    }

    public void applyDocks() {
        super.applyDocks();
        toggleRecording();
    }

    public void drawBackground(CanvasPainter g) {
        super.drawBackground(g);
    }

    public boolean canClose2() {
        // The running recording is stopped first, so its file name is in voiceFiles before they
        // are joined.
        if (recording) {
            toggleRecording();
        }
        anchor.catalogId = 0;
        // a new point: marked changed, as the point editor marks its new entries, so that store uploads it
        anchor.dirty = 1;
        anchor.voices = FileUtil.join(',', voiceFiles);
        anchor.name = GameEngine.getLocalizedString(1584) + "(" + DateUtil.formatWithPattern(System.currentTimeMillis(), "m.d H:i:s") + ")";
        anchor.location = event;
        if (GameEngine.getAudioManager().isPickingWaypoint()) {
            Waypoint waypoint = new Waypoint();
            waypoint.copyFrom(anchor);
            GameEngine.getAudioManager().submitWaypoint(waypoint);
        } else {
            anchor.location = event;
            ShareTree.saveEntry(anchor);
            AnchorManager.getInstance().addToMap(anchor);
        }
        return super.canClose2();
    }

    /**
     * If VoiceRecorder.create returns null, it returns before the flag flips, so the dialog stays
     * in the not-recording state.
     */
    void toggleRecording() {
        if (recording) {
            micButton.setImage(FileUtil.scaleImage(GameEngine.loadImage("/res/images/buttons/microphone.png"), buttonSize, buttonSize));
            if (recorder != null) {
                recorder.stop();
                String dir = GameEngine.getImageCacheDir() + "/voices/";
                GameEngine.getLocalStorage().deleteFile(dir);
                // The file is written with ".dat" added, but the name kept for the anchor has no
                // extension.
                String filename = GeoFormat.nextIdText();
                voiceFiles.addElement(filename);
                recorder.saveTo(dir + filename + ".dat");
            }
        } else {
            micButton.setImage(FileUtil.scaleImage(GameEngine.loadImage("/res/images/buttons/microphone_recording.png"), buttonSize, buttonSize));
            recorder = VoiceRecorder.create(8000, 16, 1);
            if (recorder == null) {
                return;
            }
            recorder.start();
        }
        recording = !recording;
    }

    public void onEvent(NamedItem item) {
        if (item == micButton) {
            toggleRecording();
            close();
        } else {
            super.onEvent(item);
        }
    }

    public void setBounds(int x, int y, int w, int h) {
        // The button's origin is put at the centre of the new bounds before the list lays itself
        // out.
        micButton.setOrigin(x + (w / 2), y + (h / 2));
        super.setBounds(x, y, w, h);
    }
}
