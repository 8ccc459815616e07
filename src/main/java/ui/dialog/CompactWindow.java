package ui.dialog;

import app.GameEngine;

/**
 * The compact wait dialog that FileUtil.openStreamFull shows while a request runs: the text as
 * its body, closed by the response or after the timeout (-1: none).
 */
public class CompactWindow extends ProgressDialog
{
	public CompactWindow(String title, String text, int timeout, boolean networking)
	{
		super(null, title, text, 1);
		compactLayout = true;
		closeable = !networking;
		timeoutSeconds = timeout;
		startTime = GameEngine.startTime;
	}
}
