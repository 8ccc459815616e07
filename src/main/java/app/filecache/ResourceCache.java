package app.filecache;

import app.GameEngine;
import app.core.Listener;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.RecordStore;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class ResourceCache {

    static Thread worker = null;
    static boolean stopped = false;
    static PendingTask current = null;

    public static String resolvePath(String resourceName, String sourcePath) {
        String cacheDir = GameEngine.getImageCacheDir();
        if (sourcePath != null) {
            String resolved = cacheDir + sourcePath + resourceName + ".dat";
            if (new File(resolved).exists()) {
                return resolved;
            }
        }
        String tempPath = cacheDir + "temp/" + resourceName + ".dat";
        if (new File(tempPath).exists()) {
            return tempPath;
        }
        return null;
    }

    public static byte[] loadBytes(String resourceName, String sourcePath) {
        String resolved = resolvePath(resourceName, sourcePath);
        if (resolved != null) {
            return readFile(resolved);
        } else {
            return null;
        }
    }

    static Vector<PendingTask> queue = new Vector<>();
    static byte[] readFile(String filePath) {
        byte[] data = null;
        File file = new File(filePath);
        long size = file.length();
        if (size < 16777216) {
            data = new byte[(int)size];
            try {
                FileInputStream fis = new FileInputStream(file);
                try {
                    if (FileUtil.readFully(fis, data) < data.length) data = null;
                } finally {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                data = null;
            }
        }
        return data;
    }
    public static String findCachedFile(String resourceName, String sourcePath) {
        String path = GameEngine.getImageCacheDir();
        if (sourcePath != null) {
            String fullPath = path + sourcePath + resourceName + ".dat";
            if (new File(fullPath).exists()) {
                return fullPath;
            }
        }
        return null;
    }
    static void upload(PendingTask task) {
        if (current == null) {
            String localPath = findCachedFile(task.name, task.subdir);
            if (localPath != null) {
                RecordStore file = GameEngine.getLocalStorage();
                file.openWritable(localPath);
                final int size = (int)file.getFilePointer();
                if (size != 0) {
                    System.gc();
                    final byte[] data = new byte[size];
                    file.read(data, 0, size);
                    file.close();
                    GameEngine.logWarning("数据上传中..." + localPath + " " + size );
                    current = task;
                    // ApiService 上传
                    app.util.ApiService.putStorageData(3L, task.name, data, 0, 100, 0, new ResponseListener() {
                        @Override
                        public void onComplete(Request request) {
                            if (request.sent) {
                                JsonItem response = request.parseResponse();
                                if (response.findItem("error") == null) {
                                    if (current.shouldSync) {
                                        GameEngine.getLocalStorage().removeFile(localPath);
                                    }
                                    current.succeeded = true;
                                }
                                GameEngine.logWarning("数据上传结果 " + response.toString() );
                            }
                            PendingTask finished = current;
                            finished.done = true;
                            if (finished.callback != null) {
                                finished.callback.onResult(finished.succeeded);
                            }
                            synchronized(current) {
                                current.notifyAll();
                            }
                        }
                    });
                } else {
                    file.close();
                }
            }
        } else {
            GameEngine.logTrace("Program Error");
        }
    }

    private static void enqueue(String name, String sourcePath, Listener callback, boolean shouldSync) {
        startWorker();
        synchronized(queue) {
            queue.add(new PendingTask(name, sourcePath, callback, shouldSync));
            queue.notifyAll();
        }
    }

    static Vector<String> inFlight = new Vector<>();

    /**
     * 从服务器下载资源到临时缓存目录。
     * 下载成功时回调 onLoaded(name)；失败时回调 onFailed(name)。
     */
    public static void download(final String name, final ResourceCallback callback) {
        if (inFlight.contains(name)) return;
        if (!GameEngine.isEnabled() && callback != null) { callback.onFailed(name); return; }
        inFlight.add(name);
        app.util.ApiService.getStorageData(0L, name, -1, new ResponseListener() {
            @Override
            public void onComplete(Request request) {
                inFlight.remove(name);
                if (request.sent) {
                    try {
                        byte[] data = request.getResponseBytes();
                        if (data != null && data.length != 0) {
                            String tempPath = GameEngine.getImageCacheDir() + "temp/" + name + ".dat";
                            RecordStore f = GameEngine.getLocalStorage();
                            try {
                                f.openWritable(tempPath);
                                f.write(data, 0, data.length);
                            } finally {
                                f.close();
                            }
                            if (callback != null) callback.onLoaded(name);
                            return;
                        }
                        if (callback != null) callback.onFailed(name);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) callback.onFailed(name);
            }
        });
    }

    /**
     * 加载资源——优先读本地缓存，缓存不存在或过期时调用 download()。
     * callback 非 null 且缓存未过期时返回字节数组；否则触发下载并返回 null。
     */
    public static byte[] loadCached(String name, ResourceCallback callback, long maxAgeMs) {
        String cached = resolvePath(name, null);
        if (cached != null) {
            File f = new File(cached);
            if (System.currentTimeMillis() - f.lastModified() < maxAgeMs) {
                if (callback != null) {
                    return loadBytes(name, null);
                }
            } else {
                f.delete();
            }
        }
        download(name, callback);
        return null;
    }

    public static void request(String resourceName, String sourcePath, final Listener listener) {
        requestIfChanged(resourceName, sourcePath, listener, false, true);
    }

    public static void requestIfChanged(final String name, final String subdir, final Listener callback, boolean skipCheck, boolean shouldSync) {
        if (findCachedFile(name, subdir) != null)
        {
            if (skipCheck) {
                enqueue(name, subdir, callback, shouldSync);
            } else {
                app.util.ApiService.checkStorageData(0L, name, new ResponseListener() {
                    @Override
                    public void onComplete(Request request) {
                        if (request.sent) {
                            JsonItem response = request.parseResponse();
                            if (!name.equals(response.getStringByKey("result"))) {
                                enqueue(name, subdir, callback, shouldSync);
                            }
                        }
                    }
                });
            }
        }
    }

    static void startWorker(){
        if (worker == null) {
            worker = new Thread(new QueueWorker());
            worker.start();
        }
    }
}
