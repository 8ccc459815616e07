package app.login;

import app.events.EventBus;
import app.GameEngine;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.layers.LoginPage;
import app.log.UploadQueue;
import app.map4.MapView2;
import app.mqtt.VoiceSession;
import app.presence.UserTracker;
import app.recents.RecentsFragment;
import app.tiles.TileSourceRegistry;
import app.trace.TraceController;
import app.ui3.Dismissable;
import app.ui3.MenuEventListener;
import app.util.ApiService;
import app.util.ConfigStore;

import java.io.File;
import java.util.Vector;

public class LoginHandler implements ResponseListener {

    public static void clearSavedCredentials() {
        ConfigStore.remove("account_id");
        ConfigStore.remove("account_pass");
    }

    public static void pushLoginScene(Dismissable page, Request request, boolean autoLogin) {
        if (GameEngine.getMainTemplate() instanceof LoginPage) {
            return;
        }
        LoginPage login = new LoginPage(page);
        login.pendingRequest = request;
        login.autoLoginPending = autoLogin;
        GameEngine.registerScene(login);
    }



    final int mode = 0;
    MenuEventListener listener = null;
    int serverIndex = 0;
    @Override
    public void onComplete(Request request) {
        try {
            if (0L == request.id) {
                handleLoginResponse(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameEngine.logTrace("onLogin Error!");
        }
    }

    public String savedAccountId() {
        return ConfigStore.get("account_id");
    }

    public String savedPassword() {
        return ConfigStore.get("account_pass");
    }

    public boolean hasAutoLogin() {
        if (ConfigStore.getInt("autoLogin", 0) == 1) {
            String myAccountId = ConfigStore.get("account_id");
            String password = ConfigStore.get("account_pass");
            if (myAccountId != null && !"".equals(myAccountId) && password != null && !"".equals(password)) {
                return true;
            }
        }
        return false;
    }

    public void saveAccountId(String accountId) {
        ConfigStore.put("account_id", accountId);
    }

    public void savePassword(String password) {
        ConfigStore.put("account_pass", password);
    }

    public void login(String accountId, String password, int type, MenuEventListener listener, int serverIndex) {
        this.saveAccountId(accountId);
        this.savePassword(password);
        ConfigStore.putInt("account_type", type);
        GameEngine.settings.loggedIn = false;
        ApiService.login(0L, accountId, password, type, this);
        this.listener = listener;
    }

    void handleLoginResponse(Request request) {
        if (request.sent) {
            JsonItem rt = request.parseResponse();
            int err_code = rt.getIntAt(0);
            if (err_code == 0) {
                GameEngine.sendText(rt.getStringAt(1));
                if (rt.size2() > 2) {
                    GameEngine.settings.userId = rt.getIntAt(2);
                }
                GameEngine.settings.loggedIn = true;
                GameEngine.settings.account = savedAccountId(); // names the account's tracker list (TraceController)
                // 记住CUID
                ConfigStore.putInt("CUID", GameEngine.settings.userId);
                ConfigStore.putInt("autoLogin", 1);
                ConfigStore.save();
                if (rt.size2() > 3) {
                    GameEngine.settings.setStatus(rt.getIntAt(3));
                }
                if (rt.size2() > 4) {
                    rt.getStringAt(4);
                }

                // 进一步从ext_info里读出信息
                JsonItem ext_info = rt.findItem("ext_info");
                if (ext_info != null) {
                    try {
                        JsonItem right = ext_info.findItem("right");
                        if (right != null) {
                            GameEngine.settings.hasRights = true;
                            JsonItem anchor_check = right.findItem("anchor_check");
                            if (anchor_check != null && anchor_check.getInt() == 1) {
                                GameEngine.settings.setAnchorChecked(true);
                            }
                        }
                        JsonItem leader_level = ext_info.findItem("leader_level");
                        if (leader_level != null) {
                            GameEngine.settings.leaderLevel = leader_level.getInt();
                        }
                        JsonItem vip_level = ext_info.findItem("vip_level");
                        if (vip_level != null) {
                            GameEngine.settings.vipLevel = vip_level.getInt();
                            GameEngine.getNetworkManager().layout();
                            GameEngine.getNetworkManager().isSelectable();
                        }
                        JsonItem show_vip = ext_info.findItem("show_vip_menu");
                        if (show_vip != null) {
                            GameEngine.settings.showVipMenu  = (show_vip.getInt() == 1);
                        }
                        JsonItem trial = ext_info.findItem("trial");
                        if (trial != null)
                            GameEngine.settings.trial  = trial.getString();
                    }
                    catch(Exception e) {

                    }
                }
                GameEngine.startTimeSeconds = System.currentTimeMillis() / 1000;

                // 从里面读出服务器IP来
                JsonItem pocServer = rt.findItem("poc_server");
                if (pocServer != null) {
                    try {
                        ApiService.serverIp = pocServer.getString();
                    }
                    catch(Exception e) {

                    }
                }
                TileSourceRegistry.getInstance().reload();
                if (GameEngine.isSupportedPlatform()) {
                    GameEngine.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            ((MapView2)GameEngine.getNetworkManager()).applyDisplayMode();
                        }
                    }, 30000);
                }
                GameEngine.getProfile().refresh();
                GameEngine.getSessionManager().sync();
                listener.onEvent(serverIndex, 0, null, null);
                GameEngine.postRunnable(new Runnable(){
                    @Override
                    public void run() {
                        UserTracker.getInstance().fetchAllUsers();
                    }
                }, 1000);
                TraceController.getInstance().onInit();
                VoiceSession.getInstance().refreshConnection();
                GameEngine.postRunnable(new Runnable(){
                    @Override
                    public void run() {
                        RecentsFragment.getInstance().showLastRecent();
                    }
                }, 1000);
                EventBus.getInstance().post("LOGIN", "succeed");

                File uploadFiles = new File(GameEngine.getImageCacheDir() + "crash/");
                String[] logFiles = uploadFiles.list();
                if (logFiles != null) {
                    Vector<String> files = new Vector<String>();
                    for (String fileName : logFiles) {
                        files.add(GameEngine.getImageCacheDir() + "crash/" + fileName);
                    }
                    if (files.size() > 0) {
                        UploadQueue queue = new UploadQueue();
                        queue.enqueue(files, "crash");
                    }
                }
            }
            else {
                listener.onEvent(serverIndex, -2, rt.getStringAt(1), null);
            }
        }
        else {
            listener.onEvent(serverIndex, -1, GameEngine.getLocalizedString(1545), null);
        }
    }
}
