/*
 * Modal dialog that shows a message, optional OK, cancel and extra buttons, a countdown in its
 * title and the outcome of a network request. Factories build it and register it with the engine,
 * and the show-and-wait variants block in waitUntilClosed until finished is set, then return
 * resultCode. Button events, cancellation and closing report to alertCallback, which is cleared
 * after its first use so it fires at most once. setBounds only stores requestedBounds; onHide
 * derives the real bounds and the button positions from it, and onComplete rewrites the title and
 * content from the request response.
 */
package ui.dialog;

import app.GameEngine;
import app.chat2.AlertCallback;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.speech.Speaker;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.ScreenRoot;
import app.ui3.ChoiceDialog;
import app.ui3.Dismissable;
import app.ui3.TextBlockView;
import app.ui3.TextButton;
import app.util.IntRect;
import app.util.RetryTimeout;

import java.util.Vector;

public class ProgressDialog extends ChoiceDialog implements ResponseListener {	
	/**
	 * Volatile because waitUntilClosed may poll it on a thread other than the one that sets it.
	 */
	volatile  boolean finished = false;
	boolean  dismissed = false;
	public Request pendingRequest = null;
	MenuItem defaultButton = new MenuItem(GameEngine.getLocalizedString(115));
	FontCache bodyFont = GameEngine.bodyFont;
	/**
	 * 1 for OK, 0 for cancel, 2 for the extra button; returned by the show-and-wait factories.
	 */
	int resultCode =  0;
	int requestedMode;
	int timeoutSeconds = -1;
	RetryTimeout pollTimer =  new RetryTimeout(1000,1000);
	long remainingMillis = Long.MAX_VALUE;
	long startTime = 0;
	String	originalTitle = null;
	String pendingSound =  null;
	RetryTimeout soundTimer =  new RetryTimeout();
	AlertCallback alertCallback = null;
	/**
	 * Chooses how onComplete reads the response: true for a positional array, false for an object
	 * with result or error keys.
	 */
	boolean rawResult =  true;
	boolean confirmed  = false;

	public boolean compactLayout = false;
	TextButton okButton2 = new TextButton(GameEngine.getLocalizedString(115),false);
	TextButton cancelButton2 = new TextButton(GameEngine.getLocalizedString(10),false);
	TextButton extraButton = null;
	String baseTitle = null;
    /**
     * Last time the request progress was written to the title; updates are spaced more than 1000
     * apart.
     */
    public long lastUpdate = GameEngine.startTime;

    /**
     * Area asked for through setBounds; onHide centers the real dialog inside it.
     */
    IntRect requestedBounds = new IntRect();

	public ProgressDialog(
		Dismissable owner,
		String title,
		String body,
		int mode)
	{					
		this(owner,title,body,mode,null,null,null,null);
	}
	
	public ProgressDialog(
		Dismissable owner,
		String title,
		String body,
		int mode,
		String okButtonLabel,
		String cancelButtonLabel,
		String extraLabel)
	{
		// A null or empty title is replaced by a localized default.
		super(
				((title==null)||"".equals(title))?GameEngine.getLocalizedString(43):title,
				body);
		baseTitle = label;
		closeable = false;
		// The base mode is always set to 1; the caller's mode is kept in requestedMode and decides
		// whether the buttons are built.
		this.mode = 1;
		callback = owner;
		// Only mode 0 adds the OK, cancel and optional extra buttons and switches to the compact
		// layout.
		if (mode == 0)
		{
			this.compactLayout = true;
			addChild(okButton2,false,100);
			addChild(cancelButton2,false,100);
			okButton2.highlighted5 = true;
			cancelButton2.highlighted5 = true;
			okButton2.enableSpacing();
			cancelButton2.enableSpacing();
			if (extraLabel != null && !extraLabel.equals(""))
			{
				extraButton = new TextButton(extraLabel,false);
				extraButton.enableSpacing();
				addChild(extraButton,false,100);
				extraButton.highlighted5 = true;
			}
			draggable = false;
		}
		requestedMode = mode;
		if (okButtonLabel != null)
			okButton2.setLabel(okButtonLabel);
		if (cancelButtonLabel != null)
			cancelButton2.setLabel(cancelButtonLabel);
	}
	
	public ProgressDialog(
		Dismissable owner,
		String title,
		String body,
		int mode,
		String okButtonLabel,
		String cancelButtonLabel,
		String extraLabel,
		Vector actions)
	{
		this(owner, title, body, mode, okButtonLabel, cancelButtonLabel, extraLabel);
		// actions holds pairs of block name and the item to attach to that block
		if (actions != null && actions.size() > 0)
		{
			// Pairs are read by halving the size, so an odd trailing element is ignored: a size of
			// 5 gives 2 pairs and skips index 4. A block name that is not found is skipped.
			for (int j = 0; j < actions.size() / 2; j++)
			{
				TextBlockView.Block block = findBlock((String)actions.get(j * 2));
				if (block != null)
					block.setAction((NamedItem)actions.get(j * 2 + 1));
			}
		}
	}
	
	public static ProgressDialog createDialog(String title, String msg, int mode, int timeout, AlertCallback listener, String okButtonLabel)
	{
		ProgressDialog dialog = new ProgressDialog(null, title, msg, mode, okButtonLabel, null, null);
		dialog.alertCallback = listener;
		dialog.startCountdown(timeout);
		return dialog;
	}
	
	public static ProgressDialog createCompactDialog(String title, String msg, int mode, int timeout, AlertCallback listener, String okButtonLabel, boolean compact)
	{
		ProgressDialog dialog = new ProgressDialog(null, title, msg, mode, okButtonLabel, null, null);
		dialog.alertCallback = listener;
		dialog.compactLayout = compact;
		dialog.startCountdown(timeout);
		return dialog;
	}
	
	public static ProgressDialog createProgress(Dismissable owner, String title, String msg, int mode, int timeout)
	{
		ProgressDialog dialog = new ProgressDialog(owner, title, msg, mode);
		dialog.startCountdown(timeout);
		return dialog;
	}

	public static ProgressDialog createProgressWithListener(Dismissable owner, String title, String msg, int mode, int timeout, AlertCallback listener)
	{
		ProgressDialog dialog = createProgress(owner, title, msg, mode, timeout);
		dialog.alertCallback = listener;
		return dialog;
	}
	
	public static ProgressDialog createFullDialog(Dismissable owner, String title, String msg, int mode, int timeout, AlertCallback listener, String pendingSound, boolean confirmed, String okText, String cancelText, Vector items, boolean closeable)
	{
		ProgressDialog dialog = new ProgressDialog(owner, title, msg, mode, okText, cancelText, null, items);
		dialog.closeable = closeable;
		dialog.alertCallback = listener;
		dialog.confirmed = confirmed;
		if (pendingSound != null)
			dialog.setPendingSound(pendingSound);
		dialog.startCountdown(timeout);
		return dialog;
	}
	
	public static ProgressDialog createTimedDialog(Dismissable owner, String title, String msg, int timeout, String okText, String cancelText, String extraText, AlertCallback listener)
	{
		ProgressDialog dialog = new ProgressDialog(owner, title, msg, 0, okText, cancelText, extraText, null);
		dialog.compactLayout = true;
		dialog.alertCallback = listener;
		dialog.timeoutSeconds = timeout;
		dialog.startTime = GameEngine.startTime;
		dialog.startCountdown(timeout);
		return dialog;
	}
	
	/**
	 * Blocks until the dialog finishes and returns resultCode; the dialog is always built with
	 * mode 0 so it has buttons.
	 */
	public static int showTimedDialog(Dismissable owner, String title, String msg, int mode, int timeout)
	{
		ProgressDialog dialog = new ProgressDialog(owner, title, msg, 0);
		dialog.compactLayout = true;
		dialog.timeoutSeconds = timeout;
		dialog.startTime = GameEngine.startTime;
		GameEngine.registerScene(dialog);
		dialog.waitUntilClosed();
		return dialog.resultCode;
	}
	
	public static int showTimedDialogWithItems(Dismissable owner, String title, String msg, int mode, int timeout, String okText, String cancelText, String extraText, Vector items)
	{
		ProgressDialog dialog = new ProgressDialog(owner, title, msg, 0, okText, cancelText, extraText, items);
		dialog.compactLayout = true;
		dialog.timeoutSeconds = timeout;
		dialog.startTime = GameEngine.startTime;
		GameEngine.registerScene(dialog);
		dialog.waitUntilClosed();
		return dialog.resultCode;
	}
	
	public static int showTimedDialogWithOptions(Dismissable owner, String title, String msg, int mode, int timeout, String okText, String cancelText, Vector actions)
	{
		return showTimedDialogWithItems(owner, title, msg, mode, timeout, okText, cancelText, null, actions);
	}
	
	public static ProgressDialog createCountdownDialog(Dismissable owner, String title, int mode, int timeout)
	{
		ProgressDialog dialog = new ProgressDialog(owner, title, "\n " + GameEngine.getLocalizedString(1299), mode);
		// Without a title the response is read as a positional array; with one it is read by key
		// and the dialog can be closed by the user.
		if (title == null)
			dialog.rawResult = true;
		else
		{
			dialog.rawResult = false;
			dialog.closeable = true;
		}
		dialog.timeoutSeconds = timeout;
		dialog.startTime = GameEngine.startTime;
		GameEngine.registerScene(dialog);
		return dialog;
	}


	/**
	 * Shows the dialog on the engine's screen.
	 */
	public void show()
	{
		GameEngine.registerScene(this);
	}

    @Override
    public void applyDocks(){
        getRootView().setModal(true);
        active=true;
        super.applyDocks();
    }

	@Override
	public void drawBackground(CanvasPainter g){
		if ( finished || destroyed ){
			return;
		}
        // The translucent fill dims everything behind the dialog before the dialog itself is
        // drawn.
        IntRect rootBounds = getRootView().screenBounds;

        // dim the whole screen behind the dialog
        g.setFillColor(0x80000000);
		g.tintRect(rootBounds.x, rootBounds.y, rootBounds.width, rootBounds.height);

		super.drawBackground(g);
        g.saveCanvas();
        g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
        // A positive timeout cancels the dialog once remainingMillis reaches zero; until then the
        // title shows baseTitle plus remainingMillis divided by 1000 in brackets.
        if ( this.timeoutSeconds > 0){
            remainingMillis =
                    timeoutSeconds-
                            System.currentTimeMillis()+startTime;

            if ( remainingMillis <= 0 ){
                cancel();
            }else if ( this.baseTitle != null ){
                this.label = this.baseTitle+"  ("+String.valueOf(remainingMillis/1000)+")";
            }
        }
        g.restoreCanvas();
	}

    @Override
    public boolean isCancelable()
    {
        // Reports the outcome to alertCallback before the base class decides; repeated calls
        // report nothing more because fireListener clears the callback.
        fireListener();
        return super.isCancelable();
    }

	@Override
	public boolean isCloseable()
	{
        // Releases the modal lock and sets finished, which ends any waitUntilClosed loop and makes
        // refresh close the dialog.
        getRootView().setModal(false);
		active=false;
		fireListener();
		finished = true;
		return super.isCloseable();
	}
	
	void fireListener()
	{
		if (alertCallback != null)
		{
			// confirmed chooses which callback is reported when the dialog is dismissed without a
			// button.
			if (confirmed)
				alertCallback.onConfirm();
			else
				alertCallback.onCancel();
			alertCallback = null;
		}
	}
	
	public void waitUntilClosed()
	{
		// on the event thread keep the screen running while waiting
		if (Thread.currentThread() == GameEngine.eventQueue.thread)
		{
			while (!finished)
			{
				if (GameEngine.screenManager != null)
				{
					GameEngine.screenManager.updateAll();
				}
				ScreenRoot root = getRootView();
				if (root == null)
					return;
				root.layout();
				root.tick();
				root.paint();
				try
				{
					Thread.sleep(100);
					invalidate();
					if (pendingSound != null && soundTimer.isExpired())
						Speaker.sayWords(pendingSound);
				}
				catch (Exception e)
					{GameEngine.logError(-1077,e);}
			}
		}
		else
		{
			// Off the event thread, finished is just polled every 500 ms.
			while (!finished)
			{
				try
					{Thread.sleep(500);}
				catch (Exception e)
					{GameEngine.logError(-1077,e);}
			}
		}
	}
	
	@Override
	public void recordTouchTime()
	{
		if (pendingSound != null && soundTimer.isExpired())
			Speaker.sayWords(pendingSound);
		// While a request is pending, the title shows the original title plus bytesSent, at most
		// about once every 1000 of GameEngine.startTime. originalTitle is captured only on the
		// first update so suffixes do not pile up: a title "Upload" becomes "Upload-2048", then
		// "Upload-4096".
		if (pendingRequest != null)
			if (GameEngine.startTime - lastUpdate > 1000)
			{
				int count = pendingRequest.bytesSent;
				if (originalTitle == null)
				{
					originalTitle = label;
					label = originalTitle + "-" + count;
				}
				else
					label = originalTitle + "-" + count;
				invalidate();
				lastUpdate = GameEngine.startTime;
			}
		// Asks for a repaint when the poll timer expires and a timeout is set, so the countdown in
		// the title keeps changing.
		if (pollTimer.isExpired() && timeoutSeconds >= 0)
			GameEngine.requestRepaint();
		super.recordTouchTime();
	}
	
	public Dismissable getOwner()
	{
		return callback;
	}
	
	public void setPendingSound(String sounds)
	{
		int duration = Speaker.estimateDuration(sounds);
		// Text with a non-positive estimated duration is not queued. For a duration of 3 the timer
		// restarts with a second argument of 3*2+1000 = 1006.
		if (duration > 0)
		{
			soundTimer.restart(1000, duration * 2 + 1000);
			pendingSound = sounds;
		}
	}

	@Override
	public void onHide()
	{
		// requestedBounds holds the requested area; the real bounds are derived here.
		int x = requestedBounds.x;
		int y = requestedBounds.y;
		int wdt = requestedBounds.width;
		int hgt = requestedBounds.height;
		// In compact layout the width is capped at lineHeight*48, and the height is the laid-out
		// content plus one line plus 14 lines with a title or 8 lines without one.
		if (compactLayout)
		{
			if (wdt > GameEngine.lineHeight * 12 * 4)
				wdt = GameEngine.lineHeight * 12 * 4;
			layoutBlocks(wdt);
			hgt = contentHeight + GameEngine.lineHeight + GameEngine.lineHeight * (label != null && !label.equals("") ? 14 : 8);
		}
		// center the dialog inside the requested area
		super.setBounds(x + (requestedBounds.width - wdt) / 2, y + (requestedBounds.height - hgt) / 2, wdt, hgt);
		super.onHide();
		if (extraButton != null)
		{
			// The spare width is split into four equal gaps, placing extra, cancel and OK from
			// left to right on a row lineHeight*7 above the bottom edge.
			int gap = (bounds.width - (okButton2.bounds.width + extraButton.bounds.width + cancelButton2.bounds.width)) / 4;
			int ypos = bounds.y + bounds.height - GameEngine.lineHeight * 7;
			extraButton.setPosition(bounds.x + gap, ypos);
			cancelButton2.setPosition(bounds.x + gap * 2 + extraButton.bounds.width, ypos);
			okButton2.setPosition(bounds.x + gap * 3 + cancelButton2.bounds.width + extraButton.bounds.width, ypos);
		}
		else
		{
			// OK sits lineHeight*2 from the right edge, and cancel sits lineHeight*2 to the left
			// of OK.
			cancelButton2.setPosition(bounds.x + bounds.width - okButton2.bounds.width - cancelButton2.bounds.width - GameEngine.lineHeight * 4, bounds.y + bounds.height - GameEngine.lineHeight * 7);
			okButton2.setPosition(bounds.x + bounds.width - okButton2.bounds.width - GameEngine.lineHeight * 2, bounds.y + bounds.height - GameEngine.lineHeight * 7);
		}
	}
	
	public void startCountdown(int timeout)
	{
		// Every factory that calls this registers the dialog with the engine, so the dialog is
		// shown as soon as it is built.
		timeoutSeconds = timeout;
		startTime = GameEngine.startTime;
		GameEngine.registerScene(this);
	}

	@Override
	public void onComplete(Request request){
		// Clearing the request stops recordTouchTime from writing progress into the title.
		pendingRequest = null;
		String message;
		if ( request.sent ){
			if( rawResult )
			{
				if ( originalTitle != null )
				{
					label = originalTitle;
				}
				JsonItem root=request.parseResponse();
				// Element 0 equal to 0 means the title gets element 1 as a suffix and element 2
				// becomes the content; any other value shows element 1 as the content.
				if ( root.getIntAt(0)==0 ){
					label += "-" + root.getStringAt(1);
					message = root.getStringAt(2);
				}else{
					message = root.getStringAt(1);
				}
				setContent(message);
			}
			else
			{
				if ( originalTitle != null )
				{
					label = originalTitle;
				}
				JsonItem root=request.parseResponse();
				if (root.findItem("error") == null)
				{
					message = root.getStringByKey("result");
					setContent(message);
					// A successful keyed response resets startTime to the wall clock, restarting
					// the countdown from the moment the result arrives.
					startTime = System.currentTimeMillis();
				}
				else
				{
					// An error response is shown as its code and message joined by a colon.
					String msg = root.findItem("error").getStringByKey("code") + ":" + root.findItem("error").getStringByKey("msg");
					setContent(msg);
				}
			}
		}else{
			message = GameEngine.getLocalizedString(1040);
			setContent(message);
		}
		// The content has changed, so the layout and button positions are worked out again.
		onHide();
		invalidate();
	}	

    @Override
    public void refresh(){
        if ( finished ){
            close();
        }else{
            super.refresh();
        }
    }
	@Override
	public void onEvent(NamedItem item){
		// An event that arrives while the dialog is not visible only marks it finished.
		if ( isVisible2() ){
			if ( item == defaultButton || item == okButton2){
				if ( alertCallback != null ){
					alertCallback.onConfirm();
					alertCallback=null;
				}
				resultCode = 1;
				cancel();
			}else if ( item == cancelButton2 )
			{
				resultCode = 0;
				if ( alertCallback != null ){
					alertCallback.onCancel();
					alertCallback = null;
				}
				// Cancel is passed on to the base class as its own cancelButton, so the base
				// cancel handling runs.
				super.onEvent(cancelButton);
			}
			else if (item == extraButton)
			{
				resultCode = 2;
				if (alertCallback != null)
				{
					alertCallback.onShow();
					alertCallback = null;
				}
				cancel();
			}
			else{
				super.onEvent(item);
			}
		}else{
			finished = true;
		}
	}
    @Override
    public void setBounds(int x,int y,int w,int h){
        // Only the requested area is stored; onHide turns it into the real bounds.
        requestedBounds.setBounds(x,y,w,h);
		onHide();
    }
    @Override
    public void dispose(){
        super.dispose();
    }

	@Override
	public boolean isOutside(int x, int y)
	{
		// Touches are hit-tested against the buttons and sent to onEvent; the method always
		// returns true.
		if (cancelButton2.containsTouch(x, y))
			onEvent(cancelButton2);
		else if (okButton2.containsTouch(x, y))
			onEvent(okButton2);
		else if (extraButton != null && extraButton.containsTouch(x, y))
			onEvent(extraButton);
		super.isOutside(x, y);
		if (closeButton != null && closeButton.containsTouch(x, y))
			closeButton.isOutside(x, y);
		return true;
	}
}
