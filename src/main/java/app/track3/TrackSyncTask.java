/*
 * Answers the timed upload prompt: showing it sets 0 for TAU, the setting syncTrackList checks
 * before prompting, and confirming lists the pending tracks in a check list whose answer
 * BatchConfirmListener applies.
 */
package app.track3;

import app.GameEngine;
import app.chat2.AlertCallback;
import ui.dialog.CheckListDialog;

import java.util.Vector;

class TrackSyncTask implements AlertCallback {
	final TrackManager manager;
	final Vector tracks;

	TrackSyncTask(TrackManager manager, Vector localTracks) {
		this.manager = manager;
		this.tracks = localTracks;
	}

	@Override
	public void onShow() {
		GameEngine.applySetting("TAU", 0);
	}

	@Override
	public void onConfirm() {
		CheckListDialog clDialog = new CheckListDialog(GameEngine.getLocalizedString(408));
		// Each node starts ticked, so the user unticks the tracks to skip.
		for (int i = 0; i < tracks.size(); i++) clDialog.addCheckedNode((String) tracks.get(i), null, true);
		BatchConfirmListener listener = new BatchConfirmListener(this);
		clDialog.triggerOk();
		clDialog.selectionListener = listener;
		GameEngine.registerScene(clDialog);
	}

	@Override
	public void onCancel() {
	}
}
