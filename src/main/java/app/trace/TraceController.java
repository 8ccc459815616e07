/*
 * Keeps the tracked devices, each a DeviceEntry keyed by id, consistent across three places: a
 * JSON device file named after the account, the TrackingManager targets and the UdpClient device
 * records. reload rebuilds the entries from the file, creates or drops targets and starts a fresh
 * PollingThread. The thread steps through phase 1 (config check), 2 (subscribe), 3 (batch poll)
 * and 4 (flush) every two seconds and stops at phase 0; the EventBus events "U4CG" and "UPK" move
 * it to phase 2 or 3. Reports arriving through onPollResult, updateItem and updateSignal update
 * the FirmwareVersion target and notify the TrackingManager listeners. Single-device edits read
 * the whole file, change one node and write it back.
 */
package app.trace;

import app.events.EventBus;
import app.GeoPoint;
import app.GameEngine;
import app.core.Listener;
import app.filecache.ResourceCache;
import app.filecache.ResourceCallback;
import app.json.JsonItem;
import app.map4.FirmwareVersion;
import protocol.DeviceStatus;
import app.protocol.UdpClient;
import app.tracking.TrackingManager;
import app.util.FileUtil;
import app.contact.ContactEntry;

import java.util.HashMap;
import java.util.Vector;

public class TraceController implements EventBus.EventListener {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    static volatile TraceController instance;

    /**
     * This field initializer runs before the constructor body, so traceStore is set before reload
     * uses it.
     */
    TrackingManager traceStore = (TrackingManager) GameEngine.getResourceCache().get(TrackingManager.class);
    UdpClient pollingManager;
    PollingThread pollingThread = null;

    /**
     * Puts, removes, clears and snapshotEntries all lock this map. The polling-phase methods
     * iterate over a snapshot copy, so they never iterate the live map while the UI thread changes
     * it.
     */
    HashMap<Integer, DeviceEntry> entries = new HashMap<Integer, DeviceEntry>();

    TraceController() {
        // pollingManager must be set before reload, which calls getOrCreateDevice for every loaded
        // device.
        pollingManager = UdpClient.getInstance();
        reload();
        // Events are subscribed after reload has started the first polling thread, which onNotify
        // then steers.
        EventBus.getInstance().register("U4CG", this);
        EventBus.getInstance().register("UPK", this);
    }
    public static TraceController getInstance() {
        if (instance == null) {
            synchronized (TraceController.class) {
                if (instance == null) {
                    instance = new TraceController();
                    GameEngine.logWarning("Create A TraceController ");
                }
            }
        }
        return instance;
    }

    /**
     * 设置设备的中继器ID并写入设备文件，无效值或与设备自身相同时记为0。
     */
    public void setRepeaterId(int baoAddress, int repeaterId) {
        // Example: setRepeaterId(500, 500) and setRepeaterId(500, -1) both store 0. The file is
        // written only when it has a node for the device, and the in-memory entry is updated even
        // if the file step fails.
        if (repeaterId <= 0 || repeaterId == baoAddress) {
            repeaterId = 0;
        }
        try {
            byte[] contents = FileUtil.readBytes("devices/" + getDataFile());
            JsonItem root = JsonItem.createArray();
            root.parseBytes(contents);
            JsonItem entryNode = root.findItem(String.valueOf(baoAddress));
            if (entryNode != null) {
                entryNode.putLong("repeaterID", repeaterId);
                FileUtil.writeBytes("devices/" + getDataFile(), root.toBytes());
            }
        } catch (Exception e) {
            GameEngine.logException(e);
        }
        if (entries.containsKey(baoAddress)) {
            entries.get(baoAddress).repeaterId = repeaterId;
        }
    }

    public void onInit() {
}

    /**
     * 确保指定ID有对应的FirmwareVersion存在，若无则创建并添加到traceStore。
     */
    public FirmwareVersion getOrCreateItem(int baoAddress) {
        FirmwareVersion item = traceStore.getTarget(baoAddress);
        if (item == null) {
            ContactEntry ce = GameEngine.getProfile().findContact(baoAddress);
            if(ce == null){
                // A contact's name becomes the label, with the id as text when the name is empty;
                // refreshTarget runs on both new and existing targets.
                item = traceStore.addTarget(baoAddress, String.valueOf(baoAddress));
            }
            else{
                item = traceStore.addTarget(ce.id,
                        "".equals(ce.name) ? String.valueOf(ce.id) : ce.name);
            }

        }
        traceStore.refreshTarget(item);
        return item;
    }

    /**
     * 轮询状态响应处理。
     */
    public void onPollResult(boolean success, int baoAddress, long timestamp,
                             int latitude, int longitude, int altitude,
                             int repeater,
                             int subVersion, int patchVersion, int buildNumber) {
        FirmwareVersion item = traceStore.getTarget(baoAddress);
        // The poll-pending tag is cleared only when the report's timestamp is within 10 s of the
        // engine clock. Example: clock 50000 and timestamp 45000 clear it; timestamp 30000 leaves
        // it set.
        if (item != null && GameEngine.startTime - timestamp < 10000) {
            item.setTag(0);
        }
        updateItem(success, baoAddress, timestamp, new GeoPoint(latitude, longitude, altitude, (byte) 1), repeater,
                subVersion, patchVersion, buildNumber);
    }

    /**
     * 更新设备的最新上报数据并通知监听器。
     */
    public void updateItem(boolean success, int baoAddress, long timestamp,
                           GeoPoint location, int repeater,
                           int subVersion, int patchVersion, int buildNumber) {
        if (success) {
            // A successful report registers an unknown id through addDevice; for a known id that
            // call returns at once.
            addDevice(baoAddress);
        }
        FirmwareVersion item = traceStore.getTarget(baoAddress);
        if (item == null) {
            item = getOrCreateItem(baoAddress);
            // A target created here for a report about an unregistered device starts out offline.
            item.owner.setOnline(false);
        }
        item.setRelease(buildNumber, subVersion, patchVersion);
        if (repeater != 0) {
            // A zero value keeps the previous revision, which the list screen shows as voltage.
            item.revision = repeater;
        }
        if (traceStore.getActive()) {
            item.owner.setTracking(true);
        }
        item.owner.updatePosition(timestamp, location);
        GameEngine.requestRepaint();
        // The stored timestamp only moves forward, so an older, late report does not make the
        // device look staler.
        if (item.timestamp < timestamp) {
            item.timestamp = timestamp;
        }

        // Every TrackingManager listener gets onPoiRemoved; the list screen treats it as a redraw
        // of this device's row.
        for (int i = 0; i < traceStore.listeners.size(); i++) {
            traceStore.listeners.get(i).onPoiRemoved(item);
        }
    }

    /**
     * 应用设备名称和头像编号。
     */
    public void applyName(int baoAddress, String name, int face) {
        FirmwareVersion target = traceStore.getTarget(baoAddress);
        // Unknown ids are ignored, and a negative face keeps the current one.
        if (target != null) {
            target.label = name;
            target.owner.setName(name);
            if (face >= 0) {
                target.owner.setFace(face);
            }
        }
    }

    /**
     * 请求同步设备列表文件，并提示结果。
     */
    public void syncFromServer() {
        Listener l = new Listener() {
            @Override
            public void onComplete(boolean success) {
                // Only a success or failure message is shown here.
                GameEngine.showMessage(success ? GameEngine.inputState.successText() : GameEngine.inputState.failureText());
            }
        };
        ResourceCache.requestIfChanged(getDeviceDir(), "devices/", l, true, false);
    }

    /**
     * 通过事件总线监听外部通知，控制轮询流程推进。
     */
    @Override
    public void onNotify(String event, Object arg) {
        // 切换轮询阶段并唤醒等待中的轮询线程
        if (event.equals("U4CG"))
        {
           // pollingThread is read once into a local so that a concurrent reset to null between
           // the check and the use does no harm. The monitor is held because Object.notify throws
           // IllegalMonitorStateException without it. With no thread running, the event is
           // dropped.
           PollingThread thread = pollingThread;
           if(thread != null){
               synchronized (thread) {
                   thread.setPhase(2);
                   thread.notify();
                   GameEngine.logWarning("TraceController Recieve Notify UDP_4G_CONFIG");
               }
           }
        }
        else if (event.equals("UPK"))
        {
            PollingThread thread = pollingThread;
            if(thread != null){
                synchronized (thread) {
                    thread.setPhase(3);
                    thread.notify();
                    GameEngine.logWarning("TraceController Recieve Notify UDP_PEEK");
                }
            }
        }
    }

    void unsubscribe(int id) {
        // 发送查询设备是否存在的请求
        UdpClient.getInstance().sendQueryExist(id);
    }

    /**
     * 将新设备添加到本地设备列表、持久化存储并通知TrackingManager创建目标。
     */
    void addDevice(int id) {
        if (entries.containsKey(id)) {
            return;
        }
        DeviceEntry entry = new DeviceEntry();
        entry.id = id;
        entry.name = String.valueOf(id);
        // The default name is the last three digits of the id, so 123456 becomes "456"; face 78
        // and 4G off are the defaults.
        entry.name = entry.name.substring(entry.name.length() - 3);
        entry.face = 78;
        entry.enabled = false;

        synchronized (entries) {
            entries.put(entry.id, entry);
        }

        traceStore.createTarget(id, entry.name, entry.face);
        try {
            byte[] contents = FileUtil.readBytes("devices/" + getDataFile());
            JsonItem root = JsonItem.createArray();
            root.parseBytes(contents);
            JsonItem entryNode = root.findItem(String.valueOf(id));
            if (entryNode == null) {
                entryNode = root.addArray(String.valueOf(id));
            }
            entryNode.putString("id", String.valueOf(id));
            // repeaterID is written as the device's own id, which reload reads back as 0, meaning
            // no repeater.
            entryNode.putString("repeaterID", String.valueOf(id));
            entryNode.putString("name", entry.name);
            entryNode.putLong("face", entry.face);
            entryNode.putLong("4g", 0);

            FileUtil.writeBytes("devices/" + getDataFile(), root.toBytes());

            pollingManager.getOrCreateDevice(id);

        } catch (Exception e) {
            GameEngine.logException(e);
        }
        pollingManager.getOrCreateDevice(id);
    }

    public void importDevices() {
        ResourceCallback cb = new ResourceCallback() {
            @Override
            public void onLoaded(String result) {
                // The downloaded file overwrites the local one. reload then rebuilds the entries
                // and restarts polling before success is shown.
                FileUtil.saveBytes("devices/" + getDataFile(), ResourceCache.loadBytes(result, null), false);
                reload();
                GameEngine.showMessage(GameEngine.inputState.successText());
            }

            @Override
            public void onFailed(String reason) {
                GameEngine.showMessage(GameEngine.inputState.failureText());
            }
        };

        ResourceCache.download(getDeviceDir(), cb);

    }

    public DeviceEntry getDevice(int baoAddress) {
        // Unknown ids return null.
        return entries.containsKey(baoAddress) ? entries.get(baoAddress) : null;
    }

    public Vector<Integer> getEnabledIds() {
        Vector<Integer> result = new Vector<Integer>();
        for (DeviceEntry entry : entries.values()) {
            if (entry.enabled) {
                result.add(entry.id);
            }
        }
        return result;
    }

    String getDeviceDir() {
        // Example: account "abc" gives "abc.devices", and getDataFile gives "abc.devices.dat",
        // read and written under "devices/".
        return GameEngine.settings.account + ".devices";
    }

    String getDataFile() {
        return getDeviceDir() + ".dat";
    }

    public int getRepeaterId(int baoAddress) {
        // Unknown ids, and devices without a repeater, both return 0.
        return entries.containsKey(baoAddress) ? entries.get(baoAddress).repeaterId : 0;
    }

    public boolean isEnabled(int baoAddress) {
        return entries.containsKey(baoAddress) ? entries.get(baoAddress).enabled : false;
    }

    void reload() {
        try {
            // The targets of the current entries are collected before clearing, so targets whose
            // ids are gone from the file can be removed afterwards.
            Vector<FirmwareVersion> remove = new Vector<FirmwareVersion>();
            for (Integer key : entries.keySet()) {
                remove.add(traceStore.getTarget(key));
            }
            synchronized (entries) {
                entries.clear();
            }
            // A read or parse failure jumps to the catch. By then the entries are already cleared,
            // and the polling thread is not restarted.
            byte[] contents = FileUtil.readBytes("devices/" + getDataFile());
            JsonItem root = JsonItem.createArray();
            root.parseBytes(contents);
            for (int i = 0; i < root.size2(); i++) {
                JsonItem entryNode = root.getItem(i);
                DeviceEntry entry = new DeviceEntry();
                entry.id = entryNode.getIntByKey("id");
                entry.name = entryNode.getStringByKey("name");
                entry.face = entryNode.getIntByKey("face");

                int fourG = entryNode.getIntByKey("4g");
                // Only a "4g" value of exactly 1 enables the device.
                entry.enabled = (fourG == 1);

                int repeaterID = entryNode.getIntByKey("repeaterID");

                entry.repeaterId = repeaterID;

                // Example: an entry with id 300 and repeaterID 300 gets 0, the same as a missing
                // or negative value.
                if(entry.repeaterId <= 0 || entry.repeaterId == entry.id){
                    entry.repeaterId = 0;
                }

                synchronized (entries) {
                    entries.put(entry.id, entry);
                }
                // Existing targets are kept as they are; only missing ones are created.
                if (traceStore.getTarget(entry.id) == null) {
                    traceStore.createTarget(entry.id, entry.name, entry.face);
                }

                pollingManager.getOrCreateDevice(entry.id);
                
            }

            for (FirmwareVersion version : remove) {
                if (!entries.containsKey(version.major)) {
                    traceStore.removeTarget(version.major);
                }
            }

            // The old thread is only flagged stopped and exits at its next loop check. The lock on
            // this object matches the one the thread takes when it clears pollingThread, so the
            // two cannot overwrite each other's reference.
            synchronized (this) {
                if (pollingThread != null) {
                    pollingThread.stopped = true;
                }
                pollingThread = new PollingThread();
                pollingThread.start();
            }

        } catch (Exception e) {
            GameEngine.logException(e);
        }
    }

    /**
     * 注册新设备（或更新已有设备的4G状态），持久化并触发轮询。
     */
    public void registerDevice(int baoAddress, int fourG) {
        //fourG 0 = false, 1 = true
        if (!entries.containsKey(baoAddress)) {
            try {
                DeviceEntry entry = new DeviceEntry();
                entry.id = baoAddress;
                entry.name = String.valueOf(baoAddress);
                entry.name = entry.name.substring(entry.name.length() - 3);
                entry.face = 78;
                // A new device with fourG 1 also gets a config check and a subscribe right away.
                // For a known device, only fourG 1 does anything, through setFourG; fourG 0 leaves
                // it unchanged.
                entry.enabled = (fourG == 1);

                synchronized (entries) {
                    entries.put(entry.id, entry);
                }

                traceStore.createTarget(baoAddress, entry.name, entry.face);

                byte[] contents = FileUtil.readBytes("devices/" + getDataFile());
                JsonItem root = JsonItem.createArray();
                root.parseBytes(contents);
                JsonItem entryNode = root.findItem(String.valueOf(baoAddress));
                if (entryNode == null) {
                    entryNode = root.addArray(String.valueOf(baoAddress));
                }
                entryNode.putString("id", String.valueOf(baoAddress));
                entryNode.putString("repeaterID", String.valueOf(baoAddress));
                entryNode.putString("name", entry.name);
                entryNode.putLong("face", entry.face);
                entryNode.putLong("4g", fourG);

                FileUtil.writeBytes("devices/" + getDataFile(), root.toBytes());

                pollingManager.getOrCreateDevice(baoAddress);

                if(fourG == 1)
                {
                    UdpClient.getInstance().sendConfigCheck(baoAddress);
                    Vector<Integer> traceIds = new Vector<Integer>();
                    traceIds.add(baoAddress);

                    UdpClient.getInstance().sendSubscribe(traceIds);
                }

            } catch (Exception e) {
                GameEngine.logException(e);
            }
        } else if (fourG == 1) {
            setFourG(baoAddress,true);
        }
    }

    /**
     * 信号上报处理：更新版本号或阶段轮次，标记轮询状态并通知监听器。
     */
    public void updateSignal(int baoAddress, int version, int stage,int type, int subVersion, int patchVersion, int buildNumber) {
        FirmwareVersion device = traceStore.getTarget(baoAddress);
        if (device != null) {
            // type is set on the device only while the listeners run and is reset to 0 afterwards.
            // Type 0 updates the version fields, but only with nonzero values; any other type
            // stores the stage and stage number.
            device.type = type;
            if (type == 0) {
                if (version != 0) {
                    device.minor = version;
                }
                if (subVersion != 0) {
                device.patch = subVersion;
                }
                if (patchVersion != 0) {
                    device.build = patchVersion;
                }
                if (buildNumber != 0) {
                    device.buildSuffix = buildNumber;
                }
            }else
            {
                device.stage = version;
                device.stageNumber = stage;
            }

            // Tag 2 makes the list screen show the arrows icon for this device.
            device.setTag(2);
            for (int i = 0; i < traceStore.listeners.size(); i++) {
                traceStore.listeners.get(i).onLayoutChanged(device, version, stage, type, subVersion, patchVersion, buildNumber);
            }
            device.type = 0;
            GameEngine.showMessage(device.label+" ⇌ " + GameEngine.getLocalizedString(1054));

        }
    }

    /**
     * 从设备列表和持久化文件中删除指定设备。
     */
    public void removeDevices(Vector<Integer> ids) {
        try {
            // Each id is removed from memory, the file and the polling manager in turn, then one
            // unsubscribe covers the whole list. A failure stops the loop, leaving later ids in
            // place and sending no unsubscribe.
            for (int i = 0; i < ids.size(); i++) {
                int baoAddress = ids.get(i).intValue();

                synchronized (entries) {
                    entries.remove(baoAddress);
                }

                byte[] contents = FileUtil.readBytes("devices/" + getDataFile());
                JsonItem root = JsonItem.createArray();
                root.parseBytes(contents);
                JsonItem entryNode = root.findItem(String.valueOf(baoAddress));
                root.removeItem(entryNode);

                FileUtil.writeBytes("devices/" + getDataFile(), root.toBytes());

                pollingManager.removeDevice(baoAddress);
            }

            pollingManager.sendUnSubscribe(ids);

        } catch (Exception e2) {
            GameEngine.logException(e2);
        }

    }

    public void renameDevice(int id, String name, int face) {
        if (entries.containsKey(id)) {
            // The in-memory name changes first. The target is renamed through applyName only after
            // the file write succeeds, so a file without this device's node logs an exception and
            // leaves the target unchanged.
            entries.get(id).name = name;
        }

        try {
            byte[] contents = FileUtil.readBytes("devices/" + getDataFile());

            JsonItem root = JsonItem.createArray();
            root.parseBytes(contents);

            JsonItem entryNode = root.findItem(String.valueOf(id));
            entryNode.findItem("name").setString(name);
            entryNode.findItem("face").setLong(face);

            FileUtil.writeBytes("devices/" + getDataFile(), root.toBytes());

            applyName(id, name, face);

        } catch (Exception e) {
            GameEngine.logException(e);
        }

    }

    /**
     * 阶段1：收集所有启用4G的设备ID，发送配置确认请求。
     */
    public void queueFirstPoll() {
        Vector<Integer> confirmedIds = new Vector<Integer>();
        snapshotEntries().forEach((id, entry) -> {
            if (entry.enabled) {
                confirmedIds.add(entry.id);
            }
        });
        // Nothing is sent when no device has 4G enabled.
        if (confirmedIds.size() > 0) {
            UdpClient.getInstance().sendConfigCheckList(confirmedIds);
        }
    }

    /**
     * 阶段4：刷新待执行的轨迹请求队列。
     */
    public void flushPending() {
        UdpClient.getInstance().scheduleTrackRequests();
    }

    private HashMap<Integer, DeviceEntry> snapshotEntries() {
        synchronized (entries) {
            return new HashMap<Integer, DeviceEntry>(entries);
        }
    }

    /**
     * 阶段3：向可用设备（或其中继器）发送批量轮询请求，并标记为轮询中。
     */
    public void sendUpdates() {
        Vector<Integer> auxIds = new Vector<Integer>();
        Vector<Integer> trackIds = new Vector<Integer>();
        snapshotEntries().forEach((id, entry) -> {
            DeviceStatus status = UdpClient.getInstance().getDevice(id);
            // An entry is skipped only when it is disabled or idle and also has no usable
            // repeater. The two lists stay aligned by index. Example: entry 200, disabled,
            // repeater 300 gives trackIds [200] and auxIds [300]; an enabled, non-idle entry with
            // no repeater uses its own id in both lists.
            if (!entry.enabled || status.state == DeviceStatus.STATE_IDLE) {
                if (entry.repeaterId <= 0 || entry.repeaterId == entry.id) {
                    return;
                }
            }
            trackIds.add(entry.id);
            auxIds.add(entry.repeaterId <= 0 ? id : entry.repeaterId);
            FirmwareVersion item = traceStore.getTarget(entry.id);
            if (item != null) {
                // Tag 1 marks a poll as outstanding; onPollResult clears it, and listeners get
                // onPoiAdded so the row shows the question icon.
                item.setTag(1);
                for (int i = 0; i < traceStore.listeners.size(); i++) {
                    traceStore.listeners.get(i).onPoiAdded(item);
                }
            }
        });
        if (trackIds.size() > 0) {
            UdpClient.getInstance().sendBatchPolling(auxIds, trackIds);
        }
    }

    /**
     * 阶段2：收集启用4G或设有中继器的设备ID，发送订阅请求。
     */
    public void resumeSome() {
        Vector<Integer> trackIds = new Vector<Integer>();
        snapshotEntries().forEach((id, entry) -> {
            // An entry is included when 4G is enabled or it has a repeater other than itself.
            if (!entry.enabled) {
                if(entry.repeaterId <= 0 || entry.repeaterId == entry.id){
                    return;
                }
            }
            trackIds.add(entry.id);
        });
        if (trackIds.size() > 0) {
            UdpClient.getInstance().sendSubscribe(trackIds);
        }
    }

    // 4G状态改变时更新设备文件，开启时重新订阅
    public void setFourG(int baoAddress, boolean fourG) {
        try {
            byte[] contents = FileUtil.readBytes("devices/" + getDataFile());
            JsonItem root = JsonItem.createArray();
            root.parseBytes(contents);
            JsonItem entryNode = root.findItem(String.valueOf(baoAddress));
            if(entryNode != null){
                // 仅在文件中的4g值与目标不同时写入
                JsonItem item4G = entryNode.findItem("4g");
                if(fourG == true) {
                    if(item4G == null || item4G.getInt() != 1) {
                        entryNode.putLong("4g", 1);
                        FileUtil.writeBytes("devices/" + getDataFile(), root.toBytes());
                    }
                }
                else{
                        if(item4G != null && item4G.getInt() == 1) {
                            entryNode.putLong("4g", 0);
                            FileUtil.writeBytes("devices/" + getDataFile(), root.toBytes());
                        }
                }
            }

            // The in-memory flag is set even when the file has no node for the device. Only
            // enabling sends the config check and the subscribe; disabling sends nothing.
            if(entries.containsKey(baoAddress)) {
                entries.get(baoAddress).enabled = fourG;
            }

            if(fourG == true)
            {
                pollingManager.getOrCreateDevice(baoAddress);
                UdpClient.getInstance().sendConfigCheck(baoAddress);
                Vector<Integer> trackIds = new Vector<Integer>();
                trackIds.add(baoAddress);
                UdpClient.getInstance().sendSubscribe(trackIds);
            }
        } catch (Exception ex) {
            GameEngine.logException(ex);
        }
    }

    /**
     * Phase 1 is the config check, 2 subscribe, 3 batch poll, 4 flush and 0 the end. idleCount
     * counts passes in the current phase and is reset whenever the phase changes.
     */
    class PollingThread extends Thread {
        volatile boolean stopped = false;
        volatile int phase = 1;
        volatile int idleCount = 0;

        /**
         * 设置轮询阶段并重置阶段计数器。
         */
        void setPhase(int phase) {
            this.phase = phase;
            this.idleCount = 0;
        }

        /**
         * 轮询线程主循环：按阶段执行查询，超时后推进阶段。
         */
        @Override
        public void run() {
            try {
                // Timeline without events: after a 2 s delay, phase 1 runs three passes and phase
                // 2 runs three; phase 3 and phase 4 run once each, and the thread ends after the
                // phase-4 wait.
                Thread.sleep(2000);
                while (!this.stopped) {
                    int current = this.phase;
                    if (current != 1) {
                        if (current != 2) {
                            if (current != 3) {
                                if (current == 4) {
                                    TraceController.this.flushPending();
                                    this.phase = 0;
                                }
                            } else {
                                TraceController.this.sendUpdates();
                                // Setting 10 makes the check after the wait advance to phase 4
                                // after a single poll.
                                this.idleCount = 10;
                            }
                        } else {
                            TraceController.this.resumeSome();
                            int count = this.idleCount;
                            this.idleCount = count + 1;
                        }
                    } else {
                        TraceController.this.queueFirstPoll();
                        int count = this.idleCount;
                        this.idleCount = count + 1;
                    }
                    synchronized (this) {
                        // Waiting on this thread's own monitor lets onNotify's notify end the 2 s
                        // wait early after a phase change.
                        wait(2000);
                    }
                    // Example: the third pass of phase 2 brings idleCount to 3, which is greater
                    // than 2, so the phase becomes 3 and the count returns to 0.
                    if (this.idleCount > 2 && this.phase != 0) {
                        int next = this.phase + 1;
                        this.phase = next;
                        this.idleCount = 0;
                    }
                    if (this.phase == 0) {
                        this.stopped = true;
                        synchronized (TraceController.this) {
                            // The shared reference is cleared only if it still points to this
                            // thread, so a newer thread started by reload is not dropped.
                            if (TraceController.this.pollingThread == this) {
                                TraceController.this.pollingThread = null;
                            }
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                GameEngine.logException(e);
            }
        }
    }

    /**
     * enabled mirrors a "4g" value of 1 in the file, and a repeaterId of 0 means no repeater.
     */
    public class DeviceEntry {
        boolean enabled;
        int id;
        String name;
        int face;
        int repeaterId;
        DeviceEntry() {
            enabled = false;
            repeaterId = 0;
        }
    }
}
