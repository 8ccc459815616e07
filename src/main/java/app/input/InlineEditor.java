package app.input;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.drawing2.Displayable;
import app.ui3.TextField;

import com.seltevan.android.MainActivity;

/**
 * The Android text box that a TextField edits through: an EditText placed over the drawn surface
 * at the field's text area (MainActivity.addOverlayView). Each change of the text goes to
 * TextField.onTextEntered; the Done key of a single-line field commits the edit.
 */
public class InlineEditor implements Displayable {
	/** Flag bit: hide the characters. */
	public static final int PASSWORD = 65536;
	/** Flag bit: one line, Enter commits. */
	public static final int SINGLE_LINE = 4194304;

	public TextField owner;
	public boolean active = false;
	final EditText view;
	boolean settingText = false;

	InlineEditor(TextField owner, int flags) {
		this.owner = owner;
		this.view = new EditText(MainActivity.instance);
		int type = InputType.TYPE_CLASS_TEXT;
		if ((flags & PASSWORD) != 0) {
			type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		if ((flags & SINGLE_LINE) != 0) {
			view.setSingleLine(true);
			view.setImeOptions(EditorInfo.IME_ACTION_DONE);
		} else {
			type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		view.setInputType(type);
		view.setText(owner.getText());
		view.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!settingText && active) {
					InlineEditor.this.owner.onTextEntered(s.toString());
				}
			}
		});
		view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (active) {
					InlineEditor.this.owner.commitEdit();
				}
				return true;
			}
		});
	}

	/** Opens an editor for the field over the rectangle x, y, w, h of the surface. */
	public static InlineEditor create(TextField owner, int x, int y, int w, int h, int flags) {
		InlineEditor editor = new InlineEditor(owner, flags);
		editor.active = true;
		MainActivity.instance.addOverlayView(editor, x, y, w, h);
		return editor;
	}

	public void setText(final String text) {
		MainActivity.instance.postToUi(new Runnable() {
			@Override
			public void run() {
				settingText = true;
				view.setText(text == null ? "" : text);
				view.setSelection(view.getText().length());
				settingText = false;
			}
		});
	}

	public String getText() {
		return view.getText().toString();
	}

	public void setBounds(int x, int y, int w, int h) {
		if (active) {
			MainActivity.instance.addOverlayView(this, x, y, w, h);
		}
	}

	/** Takes the editor off the surface. */
	public void close(boolean clearScreenOn) {
		if (active) {
			active = false;
			MainActivity.instance.removeOverlayView(this, clearScreenOn);
		}
	}

	@Override
	public int getWidth() {
		return view.getWidth();
	}

	@Override
	public int getHeight() {
		return view.getHeight();
	}

	@Override
	public View getView() {
		return view;
	}
}
