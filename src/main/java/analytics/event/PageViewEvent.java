/*
 * Represents a page view event that writes the page id under "pi", the referrer under "rf" and,
 * when supplied, the stay duration under "du". All three values are fixed at construction.
 */
package analytics.event;

import android.content.Context;

import app.receiver.EventOptions;

import app.common.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面跳转事件类。
 */
public class PageViewEvent extends BaseEvent {

    String referrer;
    String pageId;
    /**
     * Boxed, so null means "do not record". Unlike CustomEvent, zero and negative values are
     * written.
     */
    Long duration;

    /**
     * 页面跳转事件的构造函数
     *
     * @param context      上下文句柄
     * @param referrer     前一页面的源ID
     * @param pageId       页面标识ID
     * @param sessionIndex 会话序号
     * @param duration     页面停留时间，为 null 时不记录
     * @param option       事件选项
     */
    public PageViewEvent(Context context, String referrer, String pageId, int sessionIndex, Long duration, EventOptions option) {
        super(context, sessionIndex, option);
        this.referrer = referrer;
        this.pageId = pageId;
        this.duration = duration;
    }

    @Override
    public EventType getType() {
        return EventType.PAGE_VIEW;
    }

    @Override
    public boolean populate(JSONObject root) throws JSONException {
        JsonUtil.putString(root, "pi", this.pageId);
        JsonUtil.putString(root, "rf", this.referrer);
        if (duration != null)
            root.put("du", this.duration);
        return true;
    }
}
