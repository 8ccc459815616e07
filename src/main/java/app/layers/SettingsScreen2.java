/*
 * Builds the settings menu as an OptionDialog in which each entry carries an Integer id as user
 * data, and dispatches the chosen entry in onSelect. Some entries appear only under conditions:
 * the tasks entry when the SSLB setting is 0, the license entry when the VIP flag is set or a
 * license file exists, and several entries only while the engine is enabled. onSelect either runs
 * an action and returns, or builds a panel that it registers as a new scene at the end.
 * showSecuritySettings and showAdvancedSettings build FormPanel scenes from pipe-separated setting
 * descriptors.
 */
package app.layers;

import app.GameEngine;
import app.gps.TuneScreen;
import app.debug.SignalGraphScreen;
import app.login.LoginHandler;
import app.map.BluetoothListActivity;
import app.map.TrackListPage;
import app.map2.MapSettingsScreen;
import app.map4.FormPanel;
import app.map4.LayerRegistry;
import app.map4.SelectionListener;
import app.track3.SettingsPanel;
import app.ui3.AlertDialog2;
import app.ui3.Dismissable;
import app.ui3.OptionDialog;
import app.util.ApiService;
import app.util.ConfigStore;
import app.util.FileUtil;
import app.util.KeyMapConfig;
import app.weather.WeatherWidget;
import license.LicenseManager;
import ui.dialog.ProgressDialog;
import ui.dialog.SplashScene;

import java.util.Vector;

public class SettingsScreen2 extends OptionDialog {
	/**
	 * These ids must stay final with constant initializers, because onSelect uses them as case
	 * labels. Each one must also match the Integer stored by addOption.
	 */
	final int menuItemId0 = 0;
	final int menuItemId14 = 14;
	final int menuItemId1 = 1;
	final int menuItemId2 = 2;
	final int menuItemId4 = 4;
	final int menuItemId5 = 5;
	final int menuItemId8 = 8;
	final int menuItemId9 = 9;
	final int menuItemId10 = 10;
	final int menuItemId11 = 11;
	final int menuItemId12 = 12;
	final int menuItemId13 = 13;
	final int menuItemId15 = 15;
    final int menuItemId100 = 100;
    final int menuItemId16 = 16;
    final int menuItemId17 = 17;
    final int menuItemId18 = 18;
    final int menuItemId19 = 19;
    final int menuItemId20 = 20;
    final int menuItemId21 = 21;
    final int menuItemId22 = 22;
    final int menuItemId23 = 23;
    final int menuItemId24 = 24;
    final int menuItemId25 = 25;
    final int menuItemId26 = 26;
    final int menuItemId27 = 27;
    final int menuItemId28 = 28;
	public SettingsScreen2(){
		super(GameEngine.getLocalizedString(274));
		// The tasks entry is shown while the SSLB setting is still at its default of 0.
		if(GameEngine.getIntSetting("SSLB",0)==0){
    		 addOption(" "+GameEngine.getLocalizedString(1099), Integer.valueOf(menuItemId28));
    	}
		addOption(" "+GameEngine.getLocalizedString(1353), Integer.valueOf(menuItemId24));
		addOption(" "+GameEngine.getLocalizedString(143), Integer.valueOf(menuItemId0));
		// The Bluetooth scan (its own title "List") and the signal graph (no title: its id), which
		// onSelect handles.
		addOption(" List", Integer.valueOf(menuItemId18));
		addOption(" "+menuItemId13, Integer.valueOf(menuItemId13));
		addOption(" "+GameEngine.getLocalizedString(493), Integer.valueOf(menuItemId16));
		addOption(" "+GameEngine.getLocalizedString(1141), Integer.valueOf(menuItemId14));
		addOption(" "+GameEngine.getLocalizedString(494), Integer.valueOf(menuItemId2));
		addOption(" "+GameEngine.getLocalizedString(1354), Integer.valueOf(menuItemId20));
		String[][] filelist = LicenseManager.getLicenseList();
		// The license entry appears if the server's login answer shows the VIP menu
		// (show_vip_menu) or if at least one license file exists. A null list is tolerated.
		if(GameEngine.settings.showVipMenu||(filelist!=null&&filelist.length>0)){
			addOption(" "+GameEngine.inputState.getLicenseLabel()+" ", Integer.valueOf(menuItemId5));
		}
		// Each enabled-only entry is tested separately, so the order of entries stays fixed
		// whichever way the flag is set.
		if(GameEngine.isEnabled()){
			addOption(" "+GameEngine.getLocalizedString(507), Integer.valueOf(menuItemId15));
		}
		addOption(" "+GameEngine.getLocalizedString(1645), Integer.valueOf(menuItemId27));
		addOption(" "+GameEngine.getLocalizedString(431), Integer.valueOf(menuItemId1));
		// The tile cache screen (its title text, 40) has no other entry.
		addOption(" "+GameEngine.getLocalizedString(40), Integer.valueOf(menuItemId17));
		addOption(" "+GameEngine.inputState.lookup26(), Integer.valueOf(menuItemId11));
		addOption(" "+GameEngine.getLocalizedString(802), Integer.valueOf(menuItemId26));
		if(GameEngine.isEnabled()){
			addOption(" "+GameEngine.getLocalizedString(490), Integer.valueOf(menuItemId19));
		}
		if(GameEngine.isEnabled()){
			addOption(" "+GameEngine.getLocalizedString(489), Integer.valueOf(menuItemId10));
		}
		if(GameEngine.isEnabled()){
			// This entry is added without the leading space that the other labels use.
			addOption(GameEngine.getLocalizedString(506), Integer.valueOf(menuItemId9));
		}
	}
	
	/**
	 * Builds three FormPanels and shows them as titled tabs of one AlertDialog2. Each descriptor
	 * joins a label, a setting key, two numbers and trailing text with '|', and FormPanel parses
	 * that string. The SCP entry is appended after the group C lines, but it goes into groupAItems
	 * and so lands in the first tab.
	 */
	public void showSecuritySettings(){
		Vector<String> groupAItems = new Vector<String>();
		Vector<String> groupBItems = new Vector<String>();
		Vector<String> groupCItems = new Vector<String>();
		groupBItems.addElement(GameEngine.getLocalizedString(1381)+"|SMCI|1|0|"+GameEngine.getLocalizedString(1382));
		groupBItems.addElement(GameEngine.getLocalizedString(59)+"|SMDA|1|0|"+GameEngine.getLocalizedString(1359));
		groupBItems.addElement(GameEngine.getLocalizedString(1407)+"|SPF|1|0|"+GameEngine.getLocalizedString(1359));
		groupBItems.addElement(GameEngine.getLocalizedString(483)+"|OFMR|1|0|"+GameEngine.getLocalizedString(1359));
		groupBItems.addElement(GameEngine.getLocalizedString(1371)+"|DBLZF|0|0|"+GameEngine.getLocalizedString(1372));
		groupBItems.addElement(GameEngine.getLocalizedString(1416)+"|GUCC|1|1|"+GameEngine.getLocalizedString(1359));
		groupAItems.addElement(GameEngine.getLocalizedString(1379)+"|MBHM2|2|0|"+GameEngine.getLocalizedString(1380));
		groupAItems.addElement(GameEngine.getLocalizedString(1385)+"|SSB|1|1|"+GameEngine.getLocalizedString(1382));
		groupAItems.addElement(GameEngine.getLocalizedString(1388)+"|SSLWB|1|0|"+GameEngine.getLocalizedString(1382));
		groupAItems.addElement(GameEngine.getLocalizedString(1389)+"|SSLPB|1|0|"+GameEngine.getLocalizedString(1382));
		groupAItems.addElement(GameEngine.getLocalizedString(1390)+"|SSZB|1|0|"+GameEngine.getLocalizedString(1382));
		groupAItems.addElement(GameEngine.getLocalizedString(1391)+"|SSCB|0|0|"+GameEngine.getLocalizedString(1382));
		groupAItems.addElement(GameEngine.getLocalizedString(1392)+"|SSCBT|1|0|"+GameEngine.getLocalizedString(1382));
		groupAItems.addElement(GameEngine.getLocalizedString(821)+"|SSWB|0|1|"+GameEngine.getLocalizedString(1382));
		groupAItems.addElement(GameEngine.getLocalizedString(1395)+"|DSP|1|0|"+GameEngine.getLocalizedString(1396));
		groupAItems.addElement(GameEngine.getLocalizedString(1375)+"|SCD|1|0|"+GameEngine.getLocalizedString(1376));
		groupAItems.addElement(GameEngine.getLocalizedString(1377)+"|SGCD|1|0|"+GameEngine.getLocalizedString(1359));
		
		groupAItems.addElement(GameEngine.getLocalizedString(1378)+"|TGD|0|0|"+GameEngine.getLocalizedString(1359));
		groupAItems.addElement(GameEngine.getLocalizedString(58)+"|MTOM|1|0|"+GameEngine.getLocalizedString(1382));
		groupAItems.addElement(GameEngine.getLocalizedString(1402)+"|DCAM|1|1|"+GameEngine.getLocalizedString(1359));
		groupAItems.addElement(GameEngine.getLocalizedString(1397)+"|MCPAI|0|0|"+GameEngine.getLocalizedString(1398));
		groupAItems.addElement(GameEngine.getLocalizedString(1399)+"|MCPA|5|0|"+GameEngine.getLocalizedString(1398));
		groupAItems.addElement(GameEngine.getLocalizedString(1400)+"|MTPA|5|0|"+GameEngine.getLocalizedString(1398));
		groupCItems.addElement(GameEngine.getLocalizedString(1373)+"|SAL|0|0|"+GameEngine.getLocalizedString(1359));
		groupCItems.addElement(GameEngine.getLocalizedString(1374)+"|BACK_LIGHT_BRIGHT|1|0|"+GameEngine.getLocalizedString(1359));
		groupCItems.addElement(GameEngine.getLocalizedString(1403)+"|SCS|0|0|"+GameEngine.getLocalizedString(1404));
		groupCItems.addElement(GameEngine.getLocalizedString(1409)+"|DAPD|0|0|"+GameEngine.getLocalizedString(1359));
		groupCItems.addElement(GameEngine.getLocalizedString(1410)+"|DFS|0|1|"+GameEngine.getLocalizedString(1359));
		groupCItems.addElement(GameEngine.getLocalizedString(1401)+"|TDUPF|1|0|"+GameEngine.getLocalizedString(1359));
		groupCItems.addElement(GameEngine.getLocalizedString(1411)+"|DAAS|0|0|"+GameEngine.getLocalizedString(1359));
		groupCItems.addElement(GameEngine.getLocalizedString(1710)+"|SRTM|0|0|"+GameEngine.getLocalizedString(1359));
		groupCItems.addElement(GameEngine.getLocalizedString(1412)+"|STAM|0|0|"+GameEngine.getLocalizedString(1359));
		groupCItems.addElement(GameEngine.getLocalizedString(1413)+"|SSE|0|0|"+GameEngine.getLocalizedString(1359));
		groupAItems.addElement(GameEngine.getLocalizedString(62)+"|SCP|0|0|"+GameEngine.getLocalizedString(1359));
		// One listener is shared by all three panels. Each chosen value is applied through
		// GameEngine.applySetting under its key, and dismissing any panel lays out the engine
		// buttons again.
		SelectionListener listener = new SelectionListener(){
			@Override
			public void onDismiss() {
				GameEngine.uiManager.layoutButtons();
			}

			@Override
			public void onChoose(String id, int value) {
				GameEngine.applySetting(id, value);
				// footprint display settings changed: rebuild that layer if it is shown
				if(id.startsWith("MS_BG")||id.startsWith("DAFS")||id.startsWith("DAFC")||id.startsWith("DAFSC")||id.startsWith("DAFB")){
					LayerRegistry.Layer vt = LayerRegistry.getLayerById("FOOTPRINTS");
					if(vt.isAdded()){
						vt.applyLayerAndReset();
						vt.createLayer();
					}
				}
			}
		};
		// Groups A and C are copied into arrays, while group B is passed as a Vector, so both
		// FormPanel constructor forms are used here.
		String[] arr = new String[groupAItems.size()];
		groupAItems.copyInto(arr);
		FormPanel panel1 = new FormPanel(GameEngine.getLocalizedString(494), arr, this, listener);
		FormPanel panel2 = new FormPanel(GameEngine.getLocalizedString(494), groupBItems, this, listener);
		arr = new String[groupCItems.size()];
		groupCItems.copyInto(arr);
		FormPanel panel3 = new FormPanel(GameEngine.getLocalizedString(494), arr, this, listener);
		AlertDialog2 formGroup = new AlertDialog2("");
		// Only the second tab, holding group B, is given the true flag.
		formGroup.addTitled(GameEngine.getLocalizedString(63), panel1, false);
		formGroup.addTitled(GameEngine.getLocalizedString(85), panel2, true);
		formGroup.addTitled(GameEngine.getLocalizedString(79), panel3, false);
		GameEngine.registerScene(formGroup);
	}
	
	/**
	 * Builds one FormPanel from eleven descriptors in the same label|key|number|number|text
	 * format, with no change listener, and registers it as a scene.
	 */
	public void showAdvancedSettings(){
		Vector<String> items = new Vector<String>();
		items.addElement(GameEngine.getLocalizedString(1358)+"|sound_enable|1|0|"+GameEngine.getLocalizedString(1359));
		items.addElement(GameEngine.getLocalizedString(1360)+"|APL|1|0|"+GameEngine.getLocalizedString(1359));
		items.addElement(GameEngine.getLocalizedString(1361)+"|AGB|1|0|"+GameEngine.getLocalizedString(1359));
		items.addElement(GameEngine.getLocalizedString(1362)+"|NATA2|0|0|"+GameEngine.getLocalizedString(1363));
		items.addElement(GameEngine.getLocalizedString(791)+"|NBM|1|0|"+GameEngine.getLocalizedString(1359));
		items.addElement(GameEngine.getLocalizedString(798)+"|ATH|0|0|"+GameEngine.getLocalizedString(1359));
		items.addElement(GameEngine.getLocalizedString(799)+"|ATPA|0|0|"+GameEngine.getLocalizedString(1359));
		items.addElement(GameEngine.getLocalizedString(277)+"|NADA|1|0|"+GameEngine.getLocalizedString(1366));
		items.addElement(GameEngine.getLocalizedString(1367)+"|NLA|6|0|"+GameEngine.getLocalizedString(1368));
		items.addElement(GameEngine.getLocalizedString(1369)+"|NILT|4|0|"+GameEngine.getLocalizedString(1370));
		items.addElement(GameEngine.getLocalizedString(1364)+"|AST|0|0|"+GameEngine.getLocalizedString(1365));
		String[] arr = new String[items.size()];
		items.copyInto(arr);
		FormPanel panel1 = new FormPanel(GameEngine.getLocalizedString(493), arr, this, null);
		GameEngine.registerScene(panel1);
	}

	@Override
	public void onSelect(int id, int itemIndex) {
		// The base handler runs first. The switch then reads the Integer stored as user data on
		// the selected option, not the id or itemIndex arguments.
		super.onSelect(id, itemIndex);
		Dismissable newPanel = null;
		// Cases that break leave a panel in newPanel for registration below. Cases that return
		// handle everything themselves, and the default returns, so a null panel is never
		// registered.
		switch (((Integer)getSelectedItem().userData).intValue()) {
		case menuItemId0:
			newPanel = new TrackListPage();
			break;
		case menuItemId14:
			newPanel = new SettingsPanel();
			break;
		case menuItemId28:
			GameEngine.uiManager.showTasksDialog();
			return;
		case menuItemId2:
			showSecuritySettings();
			return;
		case menuItemId16:
			showAdvancedSettings();
			return;
		case menuItemId4:
			SplashScene sc = new SplashScene(false);
			sc.retryVersionCheck();
			return;
		case menuItemId5:
			// AccountPage, ProfileScreen, CacheScreen and TuneScreen receive this dialog as their
			// parent.
			newPanel = new AccountPage(this);
			break;
		case menuItemId8:
			GameEngine.getNetworkManager().disconnect();
			GameEngine.showMessage(GameEngine.getLocalizedString(488));
			// After the network is disconnected, the dialog closes unless the engine is quitting.
			if(!GameEngine.quitting){
				dismiss();
			}
			return;
		case menuItemId9:
			// The dialog is dismissed before the saved credentials are cleared and the login scene
			// is pushed, so the login scene is not left behind it.
			dismiss();
			LoginHandler.clearSavedCredentials();
			LoginHandler.pushLoginScene(null, null,false);
			return;
		case menuItemId10:
			ApiService.getAbout(0, GameEngine.getLocalizedString(98)+" V"+"7.16"+"("+"20260819"+")", FileUtil.loadPage(GameEngine.getLocalizedString(489), -1));
			return;
		case menuItemId15:
			newPanel = new ProfileScreen(this);
			break;
		case menuItemId100:
			// Goes on only when the timed dialog returns 1. Any other result leaves the stored
			// configuration and key map untouched.
			if(ProgressDialog.showTimedDialog(this, GameEngine.getLocalizedString(491), GameEngine.getLocalizedString(1357), 1, -1)!=1){
				return;
			}
			ConfigStore.clearAndSave();
			KeyMapConfig.clearKeyMapData();
			GameEngine.showMessage(GameEngine.getLocalizedString(492));
			return;
		case menuItemId18:
			newPanel = new BluetoothListActivity();
			break;
		case menuItemId13:
			newPanel = new SignalGraphScreen();
			break;
		case menuItemId23:
			GameEngine.getStorage().clearData();
			GameEngine.showMessage(GameEngine.getLocalizedString(1356));
			return;
		case menuItemId27:
			Vector<String> langItems = new Vector<String>();
			// The two language descriptors end with two choice texts rather than one. The panel is
			// registered as a scene like the other break cases.
			langItems.addElement(GameEngine.getLocalizedString(1646)+"|LANG|0|0|中文|English");
			GameEngine.gameView.refresh();
			langItems.addElement(GameEngine.getLocalizedString(1647)+"|TTLA|0|0|中文|English");
			langItems.addElement(GameEngine.getLocalizedString(1659)+"|UD|0|0|"+GameEngine.getLocalizedString(1660));
			langItems.addElement(GameEngine.getLocalizedString(1209)+"|UT|0|0|"+GameEngine.getLocalizedString(1661));
			String[] alert2Items = new String[langItems.size()];
			langItems.copyInto(alert2Items);
			FormPanel panel2 = new FormPanel(GameEngine.getLocalizedString(1645), alert2Items, this, null);
			newPanel = panel2;
			break;
		case menuItemId24:
			GameEngine.gameView.reload();
			return;
		case menuItemId17:
			newPanel = new CacheScreen(this);
			break;
		case menuItemId1:
			newPanel = new MapSettingsScreen();
			break;
		case menuItemId11:
			// The layer list is shown as a popup through the UI manager rather than registered as
			// a scene.
			GameEngine.uiManager.showPopup(new LayerListScreen2(), true);
			return;
		case menuItemId26:
			newPanel = new WeatherWidget();
			break;
		case menuItemId19:
			// The FAQ, agreement and privacy cases each pass a page built by FileUtil.loadPage
			// from a localized title to the matching ApiService call.
			ApiService.getFaq(0, FileUtil.loadPage(GameEngine.getLocalizedString(490), -1));
			return;
		case menuItemId20:
			newPanel =new TuneScreen(this);
			break;
		case menuItemId21:
			ApiService.getAgreement(0, FileUtil.loadPage(GameEngine.getLocalizedString(127), -1));
			return;
		case menuItemId22:
			ApiService.getPrivacy(0, FileUtil.loadPage(GameEngine.getLocalizedString(128), -1));
			return;
		case menuItemId25:
			GameEngine.stopEngine(1);
			return;
		case menuItemId12:
			ApiService.getAbout(0, GameEngine.getLocalizedString(98)+"V"+"7.16"+"("+"20260819"+")", FileUtil.loadPage(GameEngine.getLocalizedString(489), -1));
			return;
		default:
			return;
		}
		// Reached only from the break cases, each of which has set newPanel.
		GameEngine.registerScene(newPanel);
	}
}
