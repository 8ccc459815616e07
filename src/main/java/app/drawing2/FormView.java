/*
 * Builds an Android text-entry screen as a vertical LinearLayout: a title TextView on top, an
 * EditText that takes the spare height, and a horizontal row with one button per added command.
 * Each button click hands its command and this view to the listener set with setCommandListener,
 * and getView returns the view itself for whoever shows it.
 */
package app.drawing2;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltevan.android.MainActivity;

import java.util.Vector;

/**
 * A text-entry screen in the manner of a TextBox: a title, one edit field and a row of command
 * buttons. DeviceHelper.setMainView shows it in place of the drawn surface; each button hands its
 * command to the command listener.
 */
public class FormView extends LinearLayout implements Displayable, CommandListener {
	TextView titleView;
	EditText textView;
	LinearLayout buttonRow;
	Vector<NamedEntry> commands = new Vector<NamedEntry>();
	CommandListener commandListener = null;

	public FormView(String title, String text, int maxSize, int constraints) {
		// The Android context comes from MainActivity.instance.
		this(MainActivity.instance, title, text, maxSize);
	}

	FormView(Context context, String title, String text, int maxSize) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		titleView = new TextView(context);
		textView = new EditText(context);
		buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		// A maxSize of zero or less leaves the text length unlimited. The filter is installed
		// before setString below, so the initial text is also cut to maxSize characters.
		if (maxSize > 0) {
			textView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize) });
		}
		addView(titleView);
		// Height 0 with weight 1 makes the edit field take all the height left after the title and
		// the button row.
		addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		addView(buttonRow);
		setTitle(title);
		setString(text);
	}

	public void setTitle(String title) {
		// A null title shows as empty, so getTitle then returns an empty string.
		titleView.setText(title == null ? "" : title);
	}

	public String getTitle() {
		return titleView.getText().toString();
	}

	public void setString(String text) {
		textView.setText(text == null ? "" : text);
	}

	public String getString() {
		return textView.getText().toString();
	}

	public void addButton(final NamedEntry command) {
		// A command that is already present (by equals) adds no second button.
		if (commands.contains(command)) {
			return;
		}
		commands.addElement(command);
		Button button = new Button(getContext());
		button.setText(command.getName());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read when the button is clicked, so a later setCommandListener
				// also applies to existing buttons. Clicks made before any listener is set are
				// dropped.
				if (commandListener != null) {
					commandListener.onCommandSelected(command, FormView.this);
				}
			}
		});
		buttonRow.addView(button);
	}

	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	@Override
	public void onCommandSelected(NamedEntry command, Displayable source) {
	}

	public void dispose() {
	}

	@Override
	public View getView() {
		return this;
	}
}
