/*
 * Represents an error event that stores a throwable's printed stack trace and an error code,
 * written as "er" and "ea". The two constructors differ only in whether the thread is recorded;
 * without one, thread stays null. For error codes 2 and 3, populate also passes the root and that
 * thread to NetworkReporter.report.
 */
package analytics.event;

import android.content.Context;

import app.receiver.EventOptions;

import app.common.JsonUtil;
import app.common.NetworkReporter;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exception或Error事件类。
 */
public class ErrorEvent extends BaseEvent {

    private String stackTrace;
    private int errorCode;
    
    private int maxTraceLength = 100;
    
    private Thread thread = null;

    /**
     * Exception或Error事件类构造函数
     *
     * @param context      上下文句柄
     * @param sessionIndex 会话序号
     * @param errorCode    错误代码
     * @param t            异常类型
     * @param th           当前发生异常类型的线程
     * @param option       事件选项
     */
    public ErrorEvent(Context context, int sessionIndex, int errorCode, Throwable t, Thread th, EventOptions option) {
        super(context, sessionIndex, option);
        captureStack(errorCode, t);
        thread = th;
    }
    
    /**
     * Exception或Error事件类构造函数
     *
     * @param context      上下文句柄
     * @param sessionIndex 会话序号
     * @param errorCode    错误代码
     * @param t            异常类型
     * @param option       事件选项
     */
    public ErrorEvent(Context context, int sessionIndex, int errorCode, Throwable t, EventOptions option) {
        super(context, sessionIndex, option);
        captureStack(errorCode, t);
    }

    /**
     * Prints the full trace into a StringWriter through a PrintWriter. When t is null, neither
     * field is set: stackTrace stays null and errorCode stays 0 whatever code was passed.
     */
    private void captureStack(int errorCode, Throwable t) {

        if (t != null) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);

            this.stackTrace = sw.toString();
            this.errorCode = errorCode;
            pw.close();
        }
    }

    @Override
    public EventType getType() {
        return EventType.ERROR;
    }

    @Override
    public boolean populate(JSONObject root) throws JSONException {

        JsonUtil.putString(root, "er", this.stackTrace);
        root.put("ea", this.errorCode);
        
        
        // Only codes 2 and 3 trigger the report. The thread argument is null for events built with
        // the five-argument constructor.
        if(errorCode == 2 || errorCode == 3 )
        {
        
            (new NetworkReporter(context)).report(root, thread);
        }
        
        return true;
    }
}
