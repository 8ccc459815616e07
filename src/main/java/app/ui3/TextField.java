/*
 * Implements a labelled text entry row that draws a label or icon, the text or a hint, and an
 * underline, while the CommandBar base draws commands on the right. ENTER or isOutside opens an
 * InlineEditor on supported platforms or a ConfirmDialog elsewhere. Text returns through
 * onTextEntered or onConfirm, and commitEdit runs the first command, closes the editor and
 * notifies confirmListener. Inside a ParentPanel, relayout wraps the text into lineBreaks and
 * grows the height, and the parent hears of it as event (0, 2). A historyKey keeps recent entries
 * in ConfigStore and offers them in a popup while the field is empty.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.input.InlineEditor;
import app.ui2.Listener;
import app.ui2.PanelView;
import app.util.ConfigStore;
import app.util.FileUtil;
import app.util.KeyMapConfig;
import java.util.Vector;
import ui.dialog.SelectionListener2;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;
import ui.dialog.OptionList;

public class TextField extends CommandBar implements ConfirmListener
{
    String label;
    FontCache font;
    /**
     * leftPad is the width reserved left of the text for the label, icon or menu arrow. setText,
     * setMenu and setIcon recompute it, and the text, editor, popup and hit-test positions are all
     * offset by it.
     */
    int leftPad;
    String text;
    BitmapHolder icon;
    int fillColor;
    int styleFlags;
    int alignment;
    InlineEditor editor;
    ConfirmListener confirmListener;
    public boolean submitOnEdit;
    int verticalInset;
    /**
     * lineBreaks holds the exclusive end index of each wrapped line, as Integers. relayout
     * rebuilds it and drawBackground reads it in order.
     */
    Vector lineBreaks;
    String hint;
    public int alignMode;
    String historyKey;
    OptionList historyPopup;
    Object tag;
    Listener menu;
    /**
     * While dirty is false, drawBackground skips the text and the underline. It is cleared when a
     * new inline editor is created and set again when editing is committed, closed or confirmed.
     */
    boolean dirty;
    boolean singleLine;

    public TextField() {
        this.font = GameEngine.bodyFont;
        this.leftPad = 0;
        this.fillColor = 64;
        this.text = "";
        this.icon = null;
        this.label = "";
        this.tag = null;
        this.singleLine = false;
        this.styleFlags = 0;
        this.alignment = 0;
        this.editor = null;
        this.confirmListener = null;
        this.submitOnEdit = true;
        this.verticalInset = 0;
        this.lineBreaks = new Vector();

        this.hint = "";
        this.alignMode = 1;

        this.historyKey = null;

        this.historyPopup = null;
        this.menu = null;
        this.dirty = true;

        super.bounds.height = GameEngine.fontHeight + GameEngine.lineHeight * 4;
    }

    public TextField(final String label, final String text) {
        // Style 32 is flag 0x20, so fields made with this constructor are read-only and grey.
        this(label, text, 0, 32);
    }

    public TextField(final String s, final String text, final int alignment, final int styleFlags) {
        this.font = GameEngine.bodyFont;
        this.leftPad = 0;
        this.fillColor = 64;
        this.text = "";
        this.icon = null;
        this.label = "";
        this.tag = null;
        this.singleLine = false;
        this.styleFlags = 0;
        this.alignment = 0;
        this.editor = null;
        this.confirmListener = null;
        this.submitOnEdit = true;
        this.verticalInset = 0;
        this.lineBreaks = new Vector();

        this.hint = "";
        this.alignMode = 1;

        this.historyKey = null;

        this.historyPopup = null;
        this.menu = null;
        this.dirty = true;

        this.text = text;
        // setText stores its argument as the label, not the text, and computes leftPad; the text
        // was assigned on the line before.
        this.setText(s);
        this.styleFlags = styleFlags;
        this.alignment = alignment;
        super.bounds.height = GameEngine.fontHeight + GameEngine.lineHeight * 4;
        // 0x20: read-only field, not selectable and drawn grey
        if ((styleFlags & 0x20) != 0x0) {
            this.selectable = false;
            this.fillColor = 6316128;
        }
    }

    void relayout(final int width) {
        super.bounds.width = width;
        final int lineHeight = this.font.getLineHeight();
        if (this.text == null || this.text.equals("")) {
            super.bounds.height = lineHeight + GameEngine.lineHeight * 4;
        }
        else {
            // Wrap the text into lines that fit the available width
            final int availableWidth = super.bounds.width - (GameEngine.lineHeight * 2 + this.leftPad) - this.getCommandsWidth();
            this.lineBreaks.removeAllElements();
            int lineWidth = 0;
            for (int i = 0; i < this.text.length(); ++i) {
                final char ch = this.text.charAt(i);
                // '\r' is skipped entirely. A break is recorded at the index of a character that
                // overflows or of a '\n', so that character starts the next line and the running
                // width restarts at its own width. With an available width of 20 and 6-pixel
                // characters, "abcd" breaks at 3 and then ends at 4, giving "abc" and "d".
                if (ch != '\r') {
                    final int charWidth = this.font.charWidth(ch);
                    lineWidth += charWidth;
                    if (lineWidth > availableWidth || ch == '\n') {
                        this.lineBreaks.addElement(i);
                        lineWidth = charWidth;
                    }
                }
            }
            // The last partial line is closed at the text's length.
            if (lineWidth != 0) {
                this.lineBreaks.addElement(this.text.length());
            }
            // Each line after the first adds one font line plus one line height of spacing. With a
            // font line of 10, lineHeight 4 and three lines, the height is 10 + 16 + 2 * 14 = 54.
            super.bounds.height = lineHeight + GameEngine.lineHeight * 4 + (this.lineBreaks.size() - 1) * (lineHeight + GameEngine.lineHeight);
        }
        this.invalidate();
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public boolean onConfirm(final int n, final String text, final Object o) {
        // A null text from the dialog leaves the current text unchanged, and true is always
        // returned.
        if (text != null) {
            this.dirty = true;
            this.text = text;
        }
        return true;
    }

    public String getText() {
        if (this.text == null) {
            return "";
        }
        return this.text;
    }

    public void dismissPopup() {
        if (this.historyPopup != null) {
            this.historyPopup.close();
            this.historyPopup = null;
            // The parent is invalidated because the popup was drawn in the parent's area below
            // this field.
            this.getParentView().invalidate();
        }
    }

    public void commitEdit() {
        // The order matters: the first command runs, then the editor closes if submitOnEdit is
        // set, then confirmListener sees the final text. Setting dirty and invalidating bring the
        // text and underline back.
        if (super.hasCommands && super.commands.size() > 0) {
            ((CommandBar.Command) super.commands.firstElement()).action.run();
        }
        if (this.submitOnEdit && this.editor != null) {
            this.editor.close(false);
            this.dirty = true;
        }
        if (this.confirmListener != null) {
            this.confirmListener.onConfirm(0, this.text, this);
        }
        this.dirty = true;
        super.invalidate();
    }

    void openEditor() {
        if (GameEngine.isSupportedPlatform()) {
            try {
                final int commandsWidth = this.getCommandsWidth();
                // A new editor is created only when none exists or the editor belongs to another
                // field; otherwise the existing one is just moved to the current bounds. Clearing
                // dirty hides the drawn text while the editor sits over it.
                if (this.editor == null || this.editor.owner != this) {
                    this.dirty = false;
                    // The editor box starts one line height past leftPad and is inset vertically
                    // by half of (two line heights minus verticalInset). Masking (flag 0x2) and
                    // singleLine each add their own editor flag.
                    this.editor = InlineEditor.create(this, super.bounds.x + this.leftPad + GameEngine.lineHeight, super.bounds.y + (GameEngine.lineHeight * 2 - this.verticalInset) / 2, super.bounds.width - this.leftPad - GameEngine.lineHeight * 2 - commandsWidth, super.bounds.height - (GameEngine.lineHeight * 2 - this.verticalInset), (((this.styleFlags & 0x2) != 0x0) ? 65536 : 0) | (this.singleLine ? 4194304 : 0));
                }
                else {
                    this.layoutEditor(commandsWidth);
                }
                // Opening on an empty field also shows the stored history.
                if (this.getText().equals("")) {
                    this.showHistory();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            final String label = this.label;
            // Without inline editing, a dialog shows a localized prompt followed by the label and
            // the current text. This field is the dialog's ConfirmListener, so the result arrives
            // in onConfirm.
            GameEngine.registerScene(new ConfirmDialog(String.valueOf(GameEngine.getLocalizedString(931)) + ((label != null) ? label : ""), this.text, null, this, 0, GameEngine.getLocalizedString(115)));
        }
    }

    public void setAlignMode(final int alignMode) {
        this.alignMode = alignMode;
    }

    public void setHint(final String hint) {
        this.hint = hint;
    }

    public void setFillColor(final int fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public void drawBackground(final CanvasPainter canvasPainter) {
        final int lineHeight = this.font.getLineHeight();
        if (this.hasRootView() && !GameEngine.isTouchScreen()) {
            canvasPainter.setFillColor(GameEngine.skin.listFocusBgColor);
            canvasPainter.fillRect(super.bounds.x + 4, super.bounds.y, super.bounds.width - 4, super.bounds.height);
        }
        canvasPainter.setTextStyle(this.font);
        // An icon takes the place of the label; the label is drawn only when there is no icon.
        if (this.icon != null) {
            canvasPainter.drawBitmap(this.icon, super.bounds.x + GameEngine.lineHeight, super.bounds.y + super.bounds.height / 2, 6);
        }
        else if (this.label != null && !"".equals(this.label)) {
            if (this.menu != null) {
                canvasPainter.setFillColor(255);
                final int arrowX = super.bounds.x + this.leftPad - GameEngine.lineHeight;
                final int centerY = super.bounds.y + super.bounds.height / 2;
                // With a menu, a downward triangle sits one line height left of the text start.
                // With lineHeight 6 the size is 4, and for centre y 50 the base runs at y 47 from
                // x-4 to x+4, with the tip at y 54. The label then takes the triangle's fill
                // color.
                final int arrowSize = GameEngine.lineHeight * 2 / 3;
                final int arrowTop = (int)(centerY - arrowSize * 0.73);
                canvasPainter.fillTriangle(arrowX - arrowSize, arrowTop, arrowX + arrowSize, arrowTop, arrowX, centerY + arrowSize);
            }
            else {
                canvasPainter.setFillColor(8421504);
            }
            canvasPainter.drawTextAligned(this.label, super.bounds.x + GameEngine.lineHeight * 2, super.bounds.y + super.bounds.height / 2 - lineHeight / 2, 20);
        }
        canvasPainter.setFillColor(this.fillColor);
        final int commandsWidth = this.getCommandsWidth();
        // textRight is the right edge of the text area, just left of the commands.
        final int textRight = super.bounds.x + super.bounds.width - commandsWidth;
        if (this.dirty) {
            String substring;
            int showingHint;
            // An empty text falls back to the hint in a different fill color. showingHint is 1 in
            // that case, so the hint is never masked.
            if (this.text != null && !"".equals(this.text)) {
                substring = this.text;
                showingHint = 0;
            }
            else {
                substring = this.hint;
                canvasPainter.setFillColor(12632256);
                showingHint = 1;
            }
            if (substring != null && !"".equals(substring)) {
                if ((this.styleFlags & 0x2) != 0x0) {
                    // Masked text becomes one asterisk per character. Masked text and the hint are
                    // both placed at the horizontal midpoint between leftPad and textRight.
                    if (showingHint == 0) {
                        final StringBuffer sb = new StringBuffer(substring.length());
                        for (int i = 0; i < substring.length(); ++i) {
                            sb.append('*');
                        }
                        substring = sb.toString();
                    }
                    canvasPainter.drawTextAligned(substring, (super.bounds.x + this.leftPad + textRight) / 2, super.bounds.y + super.bounds.height / 2 - lineHeight / 2, 17);
                }
                else if (showingHint != 0) {
                    canvasPainter.drawTextAligned(substring, (super.bounds.x + this.leftPad + textRight) / 2, super.bounds.y + super.bounds.height / 2 - lineHeight / 2, 17);
                }
                else {
                    int lineY = super.bounds.y + GameEngine.lineHeight * 2;
                    final FontCache textStyle = canvasPainter.getTextStyle();
                    // The text is drawn as wrapped lines only inside a ParentPanel. Each substring
                    // runs from the previous break to the next, and lines step down by fontHeight
                    // plus one line height. alignMode 1 centres each line by its measured width;
                    // other values left-align it past leftPad.
                    if (this.getParentView() instanceof ParentPanel) {
                        int i = 0;
                        for (int j = 0; j < this.lineBreaks.size(); ++j) {
                            final int lineEnd = (Integer) this.lineBreaks.elementAt(j);
                            final String line = this.text.substring(i, lineEnd);
                            int lineX;
                            if (this.alignMode == 1) {
                                lineX = (super.bounds.x + this.leftPad + textRight - textStyle.measureString(line)) / 2;
                            }
                            else {
                                lineX = super.bounds.x + GameEngine.lineHeight + this.leftPad;
                            }
                            canvasPainter.drawTextAligned(line, lineX, lineY, 20);
                            lineY += GameEngine.fontHeight + GameEngine.lineHeight;
                            i = lineEnd;
                        }
                    }
                    else {
                        // Outside a ParentPanel, the whole text is drawn as one vertically centred
                        // line.
                        int textX;
                        if (this.alignMode == 1) {
                            textX = (super.bounds.x + this.leftPad + textRight - textStyle.measureString(this.text)) / 2;
                        }
                        else {
                            textX = super.bounds.x + GameEngine.lineHeight + this.leftPad;
                        }
                        canvasPainter.drawTextAligned(this.text, textX, super.bounds.y + super.bounds.height / 2 - lineHeight / 2, 20);
                    }
                }
            }
        }
        // The underline is drawn only on editable fields, never while an editor covers them, and
        // sits one line height above the bottom.
        if ((this.styleFlags & 0x20) == 0x0 && this.dirty) {
            canvasPainter.setFillColor(10526880);
            canvasPainter.drawLine(super.bounds.x + this.leftPad + GameEngine.lineHeight, super.bounds.y + super.bounds.height - GameEngine.lineHeight, textRight - GameEngine.lineHeight, super.bounds.y + super.bounds.height - GameEngine.lineHeight);
        }
        super.drawBackground(canvasPainter);
    }

    public void setListener(final ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setConfirmListener(final ConfirmListener confirmListener) {
        this.setListener(confirmListener);
    }

    public int getPreferredHeight() {
        return super.bounds.height;
    }

    public void setText(String label) {
        if (this.icon == null) {
            if (label == null || label.equals("")) {
                this.leftPad = 0;
            }
            else {
                label = label + " ";
                // The label is stored with a trailing space and measured with it. If "Name "
                // measures 30 and lineHeight is 4, leftPad is 34, or 46 with a menu.
                this.leftPad = GameEngine.getNormalFont().measureString(label) + GameEngine.lineHeight;
                if (this.menu != null) {
                    this.leftPad += GameEngine.lineHeight * 3;
                }
            }
            this.label = label;
            // The parent must implement MenuEventListener; event (0, 2) tells it the field
            // changed.
            if (this.getParentView() != null) {
                ((MenuEventListener)this.getParentView()).onEvent(0, 2, null, this);
            }
        }
        else {
            // With an icon set, leftPad stays as setIcon left it and only the label changes.
            this.label = label;
        }
    }

    public void setMenu(final Listener menu) {
        this.menu = menu;
        if (this.icon != null) {
            this.leftPad = this.icon.getWidth() + GameEngine.lineHeight;
        }
        else if (this.label == null || this.label.equals("")) {
            this.leftPad = 0;
        }
        else {
            // The label already carries the space setText added, so this gives the same leftPad as
            // setText would.
            this.leftPad = GameEngine.getNormalFont().measureString(this.label) + GameEngine.lineHeight;
            if (this.menu != null) {
                this.leftPad += GameEngine.lineHeight * 3;
            }
        }
    }

    @Override
    public void onLayoutChanged(final int layoutWidth, final int layoutHeight) {
        // Inside a ParentPanel, this rewraps the text for the new layout.
        this.layoutCommands();
    }

    public void setSingleLine(final boolean singleLine) {
        this.singleLine = singleLine;
    }

    public void setNonFocusable(final boolean b) {
        if (b) {
            this.styleFlags |= 0x20;
        }
        else {
            // Only bit 0x20 is cleared. selectable and fillColor keep the values the constructor
            // set.
            this.styleFlags &= 0xFFFFFFDF;
        }
    }

    public void setHistoryKey(final String historyKey) {
        this.historyKey = historyKey;
    }

    public void applyText(final String text) {
        this.text = text;
        if (this.editor != null) {
            this.editor.setText(text);
        }
        // The parent is told only when wrapping changed the height; layoutCommands then wraps once
        // more.
        if (this.getParentView() instanceof ParentPanel) {
            final int height = super.bounds.height;
            this.relayout(super.bounds.width);
            if (height != super.bounds.height) {
                ((MenuEventListener)this.getParentView()).onEvent(0, 2, null, this);
            }
        }
        this.layoutCommands();
    }

    public void onTextEntered(String s) {
        if (s == null) {
            s = "";
        }
        // The stored text is trimmed, but the raw string decides submission. "abc\n" stores "abc"
        // and, on a field that is not singleLine and has an editor, counts as a submit.
        this.text = s.trim();
        if (this.getParentView() instanceof ParentPanel) {
            final int height = super.bounds.height;
            this.relayout(super.bounds.width);
            if (height != super.bounds.height) {
                ((MenuEventListener)this.getParentView()).onEvent(0, 2, null, this);
            }
        }
        if (this.editor != null && !this.singleLine && (s.endsWith("\n") || s.endsWith("\r"))) {
            // A blank submit always closes the editor but is never passed to confirmListener. A
            // non-blank submit closes the editor only when submitOnEdit is set.
            final boolean equals = s.trim().equals("");
            if (this.submitOnEdit || equals) {
                this.editor.close(false);
                this.dirty = true;
            }
            if (this.confirmListener != null && !equals) {
                this.confirmListener.onConfirm(0, this.text, this);
            }
        }
        // History is offered while the raw input is empty and hidden once anything is typed.
        if (s.equals("")) {
            this.showHistory();
        }
        else {
            this.dismissPopup();
        }
        this.layoutCommands();
    }

    public void setIcon(final BitmapHolder icon) {
        this.icon = icon;
        // icon must not be null; leftPad becomes its width plus one line height.
        this.leftPad = GameEngine.lineHeight + icon.getWidth();
    }

    void showHistory() {
        if (this.historyKey != null) {
            this.dismissPopup();
            // The stored value is the '|'-joined list that saveHistory writes under the same key.
            final String value = ConfigStore.get(this.historyKey);
            if (value != null && !value.equals("")) {
                (this.historyPopup = new OptionList(null, value, 0, new SelectionListener2() {
                    @Override
                    public void onClosed(final int n) {
                    }

                    @Override
                    public boolean onConfirmed(final int n, final int n2, final Object o) {
                        // A picked entry becomes the text through applyText, which also updates
                        // any open editor.
                        TextField.this.applyText((String)o);
                        return true;
                    }
                })).maxHeight = Integer.MAX_VALUE;
                // The popup sits directly under the field, aligned with the text start, and is one
                // field height tall per row plus two line heights.
                this.historyPopup.setBounds(super.bounds.x + GameEngine.lineHeight * 2 + this.leftPad, super.bounds.y + super.bounds.height, super.bounds.width - (GameEngine.lineHeight * 2 + this.leftPad), super.bounds.height * this.historyPopup.getRowCount() + GameEngine.lineHeight * 2);
                ((PanelView) this.getParentView()).attachView(this.historyPopup, false);
            }
        }
    }

    void layoutEditor(final int commandsWidth) {
        if (this.editor != null) {
            int editorWidth = super.bounds.width - this.leftPad - GameEngine.lineHeight * 2;
            if (this.hasCommands) {
                // The commands' width plus two more line heights is taken off only when the bar
                // has commands.
                editorWidth = editorWidth - commandsWidth - GameEngine.lineHeight * 2;
            }
            this.editor.setBounds(super.bounds.x + GameEngine.lineHeight * 2 + this.leftPad, super.bounds.y + (GameEngine.lineHeight * 2 - this.verticalInset) / 2, editorWidth, super.bounds.height - (GameEngine.lineHeight * 2 - this.verticalInset));
        }
    }

    @Override
    public boolean isBelow(final int x, final int y) {
        // A call left of the text area while the editor is active commits and then closes the
        // editor before the base class handles it.
        if ((this.styleFlags & 0x20) == 0x0 && x < super.bounds.x + this.leftPad && this.editor != null && this.editor.active) {
            this.commitEdit();
            this.editor.close(true);
        }
        return super.isBelow(x, y);
    }

    @Override
    public void setBounds(final int x, final int y, final int width, final int height) {
        super.setBounds(x, y, width, height);
        this.layoutCommands();
    }

    @Override
    public boolean isEnabledIndex(final int keyCode) {
        if ((this.styleFlags & 0x20) != 0x0) {
            return super.isEnabledIndex(keyCode);
        }
        // ENTER always closes the history popup and is consumed. A singleLine field opens nothing,
        // and with a listener the field is handed to it and committed at once.
        if (keyCode == KeyMapConfig.ENTER_KEY_CODE) {
            this.dismissPopup();
            if (!this.singleLine) {
                if (this.listener == null) {
                    this.openEditor();
                }
                else {
                    this.listener.onEvent(this);
                    this.commitEdit();
                }
            }
            return true;
        }
        // The clear key is consumed with no other effect.
        if (keyCode == KeyMapConfig.CLEAR_KEY) {
            return true;
        }
        return super.isEnabledIndex(keyCode);
    }

    @Override
    public void dispose() {
        if (this.editor != null) {
            // The editor is closed only if it still belongs to this field, but the reference is
            // dropped either way.
            if (this.editor.owner == this) {
                this.dirty = true;
                this.editor.close(false);
            }
            this.editor = null;
        }
        // The popup is closed later, through a runnable posted with delay 200, rather than during
        // disposal.
        GameEngine.postRunnable(new Runnable() {
            @Override
            public void run() {
                TextField.this.dismissPopup();
            }
        }, 200);
        super.dispose();
    }

    @Override
    public void layoutCommands() {
        // Rewrapping first means the base lays out its commands against the updated height.
        if (this.getParentView() instanceof ParentPanel) {
            this.relayout(super.bounds.width);
        }
        super.layoutCommands();
    }

    @Override
    public void moveBy(final int dx, final int dy) {
        super.moveBy(dx, dy);
        this.layoutCommands();
    }

    @Override
    public boolean isOutside(final int x, final int y) {
        if ((this.styleFlags & 0x20) == 0x0) {
            // Calls fall into three zones. Left of leftPad fires the menu and ends editing.
            // Between leftPad and the commands, the editor opens or the listener is notified. In
            // the commands area the popup closes and the base class handles the call.
            if (x < super.bounds.x + this.leftPad) {
                if (this.menu != null) {
                    this.menu.onEvent(this);
                }
                this.dismissPopup();
                if (this.editor != null) {
                    this.commitEdit();
                    this.editor.close(true);
                }
                return true;
            }
            if (x < super.bounds.x + super.bounds.width - this.getCommandsWidth()) {
                if (this.listener == null) {
                    this.openEditor();
                }
                else {
                    this.listener.onEvent(this);
                }
                return true;
            }
            this.dismissPopup();
        }
        return super.isOutside(x, y);
    }

    public void saveHistory() {
        if (this.historyKey == null) {
            return;
        }
        final String trim = this.getText().trim();
        final String value = ConfigStore.get(this.historyKey);
        Vector split;
        if (value == null || value.equals("")) {
            split = new Vector();
        }
        else {
            split = FileUtil.split('|', value);
        }
        int i = -1;
        for (int j = 0; j < split.size(); ++j) {
            // An existing equal entry is removed so it is not listed twice: saving "a" over "b|a"
            // stores "a|b".
            if (split.elementAt(j).equals(trim)) {
                i = j;
                break;
            }
        }
        if (i >= 0) {
            split.removeElementAt(i);
        }
        // Most recent entry first, at most 8 entries kept
        split.insertElementAt(trim, 0);
        ConfigStore.put(this.historyKey, FileUtil.join('|', split, 0, (split.size() <= 8) ? split.size() : 8));
    }
}
