package app.filecache;

import app.GameEngine;

class QueueWorker implements Runnable {
    @Override
    public void run() {
        try {
            while (!GameEngine.shutdownStarted && !ResourceCache.stopped) {
                if (ResourceCache.current == null || ResourceCache.current.done) {
                    if (ResourceCache.current != null && ResourceCache.current.done && !ResourceCache.current.succeeded) {
                        GameEngine.showMessage(GameEngine.getLocalizedString(1076));
                    }
                    ResourceCache.current = null;
                    PendingTask task = null;
                    synchronized(ResourceCache.queue) {
                        if (ResourceCache.queue.size() > 0) {
                            task = ResourceCache.queue.firstElement();
                            ResourceCache.queue.remove(0);
                        } else {
                            ResourceCache.queue.wait();
                        }
                    }
                    if (task != null) {
                        ResourceCache.upload(task);
                    }
                } else {
                    synchronized(ResourceCache.current) {
                        if (!ResourceCache.current.done) {
                            ResourceCache.current.wait();
                        }
                    }
                }
            }
            ResourceCache.worker = null;
        } catch(Exception e) {
            ResourceCache.worker = null;
            e.printStackTrace();
        } catch (Throwable t) {
            ResourceCache.worker = null;
            ResourceCache.startWorker();
        }
    }
}
