package app.filecache;

/*
 *  缓存的事件处理接口
 *  */
public interface ResourceCallback {

    void onLoaded(String key);

    void onFailed(String key);
}
