/*
 * Dialog listing today's and tomorrow's sunrise and sunset plus a day and night forecast per date.
 * The constructor draws at once from the cached weather.dat; applyDocks then requests fresh data
 * for the current location, and onComplete saves a usable response to that file and redraws
 * through showWeather. showWeather clears the tree and adds one node for sun times and one per
 * remaining forecast entry.
 */
package app.weather;

import app.GameEngine;
import app.GeoPoint;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.ui3.OptionDialog;
import app.util.ApiService;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.SunriseCalculator;

import java.util.Date;

/**
 * 天气控件，显示日出日落时间与白天/夜晚天气预报<br>
 * 数据从服务器请求，保存到本地 weather.dat
 */
public class WeatherWidget extends OptionDialog implements ResponseListener {

	public WeatherWidget() {
		super(GameEngine.getLocalizedString(802), null);
		setEmptyText(GameEngine.getLocalizedString(803));

		showWeather();
	}

	@Override
	public void applyDocks() {
		super.applyDocks();
		// 请求网络天气数据
		ApiService.getWeather(0, GameEngine.getNetworkManager().getLocation(), this);
		
	}

	@Override
	public void onComplete(Request request) {
		// Unsent requests are ignored and the display stays as it is.
		if (request.sent) {
			JsonItem root = request.parseResponse();
 
			// Saved only when the root has an item and that first item is non-empty; otherwise the
			// empty text becomes string 804.
			if (root.size2() > 0 ) {
				JsonItem item = root.getItem(0);
				if(item.size2() > 0){
					// The whole root is saved; showWeather later reads its first item as the entry
					// list.
					String json = root.toString();
					// 获取天气信息保存到 weather.dat 文件，解析数据返回显示
					FileUtil.writeFile("weather.dat", json);

					// 显示从网络上获取到的数据
					showWeather();
					return;
				}
			}
			
			setEmptyText(GameEngine.getLocalizedString(804));
		}
	}

	// 显示天气情况
	void showWeather() {
		resetTree();
		GeoPoint point = GameEngine.getNetworkManager().getLocation();
		point.convertTo((byte) 1);
		// Coordinates are scaled by 100000 after convertTo; e.g. y 3990000 gives latitude 39.9.
		double lat = point.y / 100000.0, lon = point.x / 100000.0;
		SunriseCalculator srToday  = new SunriseCalculator(lat, lon, new Date(System.currentTimeMillis()), 0);
		// Tomorrow is now plus 86400 * 1000 ms, one day later.
		SunriseCalculator srTomorrow  = new SunriseCalculator(lat, lon, new Date(System.currentTimeMillis() + 86400 * 1000), 0);
		// 日出日落计算

		String sunTime = GameEngine.getLocalizedString(1590) + "\n";
		sunTime += "\u3000\u3000" + GameEngine.getLocalizedString(1586) + "：" + DateUtil.formatWithPattern(srToday.getSunrise().getTime(), "H:i")+ "\n";
		sunTime += "\u3000\u3000" + GameEngine.getLocalizedString(1587) + "：" + DateUtil.formatWithPattern(srToday.getSunset().getTime(), "H:i")+ "\n";
		sunTime += GameEngine.getLocalizedString(1588) + "\n";
		sunTime += "\u3000\u3000" + GameEngine.getLocalizedString(1586) + "：" + DateUtil.formatWithPattern(srTomorrow.getSunrise().getTime(), "H:i")+ "\n";
		sunTime += "\u3000\u3000" + GameEngine.getLocalizedString(1587) + "：" + DateUtil.formatWithPattern(srTomorrow.getSunset().getTime(), "H:i")+ "\n";

		addRootNode(sunTime, null);

		// 天气: 今天 明天 后天 ...
		final String CONFIG = "weather.dat";
		String weathers = FileUtil.readText(CONFIG);
		// Without a cache file only the sun node is shown.
		if (weathers != null) {
			JsonItem items = JsonItem.createArray() ;
			try {
				items.parse(weathers);
				JsonItem root = items.getItem(0);
				root.getKey();
				// 当前日期
				String dateTime = DateUtil.formatWithPattern(System.currentTimeMillis(),
								GameEngine.getLocalizedString(1589));
				
				for (int i = 0; i < root.size2(); i++) {
					JsonItem item = root.getItem(i);
					// time is in seconds and is multiplied to ms below.
					long time = item.getIntByKey("time");
					// 日期预报
					long millis = time * 1000;
					// Entries already past are skipped unless they format to today's date, so
					// today's entry stays after its timestamp; the pattern is localized string
					// 1589.
					String date = DateUtil.formatWithPattern(millis,
							GameEngine.getLocalizedString(1589));
					// 跳过今天之前的日期
					if (System.currentTimeMillis() - millis > 0
							&& !date.equals(dateTime)) {
						continue;
					}
				 
					
					// Today's entry carries string 1590 in brackets.
					String itemText = date + ((dateTime.equals(date))?"("+ GameEngine.getLocalizedString(1590) +")":"")+"\n";
					itemText +="    "+GameEngine.getLocalizedString(1591)+"\n";
					itemText += "        " + item.getStringByKey("day_type")
							+ " " + item.getStringByKey("day_temp")+"\n";
					itemText += "        " + item.getStringByKey("day_wind")+"\n";
					itemText +="    "+GameEngine.getLocalizedString(1592)+"\n";
					itemText += "        " + item.getStringByKey("night_type")
							+ " " + item.getStringByKey("night_temp")+"\n";
					itemText += "        " + item.getStringByKey("night_wind")+"\n";
					addRootNode(itemText, null);
				}
			} catch (Exception ex) {
				// A parse failure ends the loop; nodes already added remain.
				ex.printStackTrace();
			}
		}
	}
}
