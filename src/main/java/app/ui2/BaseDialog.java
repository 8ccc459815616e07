/*
 * A scroll panel dialog that lists menu items in an ItemListView and has an OK and a cancel
 * button. The left and right menu keys reach these buttons through isEnabledIndex, which hands
 * them to onEvent. The title follows the root item count through updateSelection. Cancel destroys
 * the dialog only when it is the top panel, then re-registers the owner as the scene.
 */
package app.ui2;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.ui3.Dismissable;
import app.ui3.ScrollPanel;
import app.ui3.TextButton;
import app.util.KeyMapConfig;

/**
 * 多级菜单(或目录）的面板，支持向下递归后再返回
 */
public abstract class BaseDialog extends ScrollPanel implements Listener, Dismissable {
    TextButton okButton;
    protected TextButton cancelButton;
    protected ItemListView content;
    protected int color;
    protected boolean closed;
    /**
     * Re-registered as the scene after cancel destroys this dialog; a null owner or
     * GameEngine.uiManager skips that step.
     */
    protected Dismissable owner;

    public BaseDialog(String paramString, Dismissable paramDismissable) {
        super(paramString);
        this.okButton = new TextButton(GameEngine.getLocalizedString(115), false);
        this.cancelButton = new TextButton(GameEngine.getLocalizedString(131), false);
        this.content = new ItemListView();
        this.color = 16777215;
        this.closed = false;
        this.owner = paramDismissable;
        // Makes selections in the list come back through this dialog's onEvent.
        this.content.setListener(this);
    }

    /**
     * Reads the root item count on every call, so it has to run again whenever the root items
     * change, as setItem and setBounds do.
     */
    public void updateSelection() {
        String itemDisplayText;

        if (this.content.getRootItem().getItemCount() == 1) {
            // 如果只有一个选项，设置title为选项文本
            itemDisplayText = this.content.getRootItem().getItem(0).getDisplayText();
            showTitle(itemDisplayText);
        } else {
            if (this.content.getRootItem().getItemCount() > 1) {
                // 多个选项，取消对话框标题
                showTitle(null);
            } else {
                // 无选项
                hideTitle();
            }
        }
    }

    /**
     * Returning false makes cancel do nothing, including the forwarding to the top panel.
     */
    public abstract boolean canCancel();

    public boolean canCloseDialog() {
        return true;
    }

    /**
     * 当前panel是否可快速关闭
     */
    @Override
    public boolean isDismissable() {
        return true;
    }

    @Override
    public void drawBackground(CanvasPainter paramCanvasPainter) {
        super.drawBackground(paramCanvasPainter);
    }

    @Override
    public void recordTouchTime() {
        super.recordTouchTime();
    }

    // 取消菜单
    @Override
    public final void cancel() {
        if (canCancel()) {
            // When another panel is on top, cancel is passed to that panel instead of destroying
            // this one.
            if (getTopPanel() == this) {
                // 销毁当前panel，并显示上一个界面
                destroy();
                if (this.owner != null && this.owner != GameEngine.uiManager)
                    GameEngine.registerScene(this.owner);
                return;
            }
            // 继续向上查找可销毁的panel进行销毁
            getTopPanel().cancel();
        }
    }

    // 取消当前ui层
    @Override
    public final void close() {
        if (!canCloseDialog())
            return;
        super.close();
    }

    @Override
    public void destroy() {
        // close runs only while the dialog is attached to a root view, and always before the base
        // teardown.
        if (getRootView() != null)
            close();
        super.destroy();
    }

    // 不会进入空闲
    @Override
    public int getIdleTime() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void onEvent(NamedItem paramNamedItem) {
        if (paramNamedItem == this.okButton) {
            this.content.setViewMode(0);
            this.content.browseMode = 0;
            // With more than one item the list opens in a window. With exactly one, that item goes
            // straight back into onEvent as if it had been picked. With none, nothing happens.
            if (this.content.getRootItem().getItemCount() > 1)
                this.content.openInWindow(this);
            if (this.content.getRootItem().getItemCount() == 1) {
                onEvent(this.content.getRootItem().getItem(0));
                return;
            }
        } else if (paramNamedItem == this.cancelButton) {
            cancel();
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        updateSelection();
        this.content.setBounds(x, y, width, height);
    }

    @Override
    public boolean isEnabledIndex(int index) {
        // Handled menu keys redraw the dialog and report true; any other index is left to the base
        // class.
        TextButton item;
        // 左菜单键取okButton，右菜单键取cancelButton
        if (index == KeyMapConfig.LEFT_MENU_KEY) {
            item = this.okButton;
        } else if (index == KeyMapConfig.RIGHT_MENU_KEY) {
            item = this.cancelButton;
        } else {
            return super.isEnabledIndex(index);
        }
        onEvent(item);
        invalidate();
        return true;
    }

    public void setItem(MenuItem menuItem) {
        // Appends rather than replaces, so adding a second item clears the title that the first
        // item set.
        this.content.getRootItem().appendItem(menuItem);
        updateSelection();
    }
}
