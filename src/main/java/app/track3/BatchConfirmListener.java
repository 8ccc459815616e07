/*
 * Drops unticked names from the task's track list, then silently exports the remaining ones with
 * type 2.
 */
package app.track3;

import ui.dialog.SelectionListener;

class BatchConfirmListener implements SelectionListener {
	final TrackSyncTask task;

	BatchConfirmListener(TrackSyncTask task) {
		this.task = task;
	}

	@Override
	public boolean onSelect(int index, boolean[] selected, Object data) {
		// Runs backwards so that each removal leaves the lower indexes still to check unchanged.
		for (int i = selected.length - 1; i >= 0; i--) if (!selected[i]) task.tracks.remove(i);
		if (task.tracks.size() > 0) task.manager.exportTracks(task.tracks, 2, true);
		return true;
	}
}
