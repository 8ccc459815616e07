/*
 * Loads colours, image paths and icon sizes for the UI theme from an INI file, reading them by
 * section and key, each with a default. Field initializers run before the constructor body, so if
 * the file has no sections, loaded becomes false. In that case, the button and menu-background
 * fields keep their initial values, and all fields declared below the constructor stay null or 0.
 * When the file has sections, every button field is overwritten, with 0 used for any missing key.
 */
package app.ui2;

import app.GameEngine;
import app.util.IniFile;

public class ThemeConfig {
	public boolean loaded;
	public int buttonFontColor = GameEngine.defaultColor;
	public int buttonBackground1 = GameEngine.textOffset;
	public int buttonBackground0 = GameEngine.defaultColor;
	public int buttonBoldColor = 0;
	public int buttonDisabledFontColor = 0;
	public int listMenuBackground = 0;
	public int mainMenuBackground = 0;

	public ThemeConfig(String file) {
		loaded = true;
		IniFile iniFile = new IniFile(file);
		// An empty or unreadable file is treated as "no theme", and the constructor returns before
		// any field is read.
		if (!iniFile.hasSections()) {
			loaded = false;
			return;
		}
		imagePath = iniFile.getString("system", "image_path", iniFile.basePath);
		// "." means the INI file's own directory, so relative image paths resolve beside the theme
		// file.
		if (imagePath.equals("."))
			imagePath = iniFile.basePath;
		flashBgColor = iniFile.getNumber("flash_form", "bg_color", 0xffffff);
		flashFontColor = iniFile.getNumber("flash_form", "font_color", 0xffffff);
		flashProgressBgColor = iniFile.getNumber("flash_form",
				"progress_bg_color", 0xffffff);
		// Paths are joined by plain concatenation, so imagePath must end with its own separator.
		// For example, "img/" + "logo.png" gives "img/logo.png", while a missing key leaves just
		// imagePath.
		flashLogoImage = imagePath
				+ iniFile.getString("flash_form", "logo_image", "");
		listBgColor = iniFile.getNumber("list_form", "bg_color", 0xffffff);
		listBg1Color = iniFile.getNumber("list_form", "bg1_color", 0xffffff);
		listBg2Color = iniFile.getNumber("list_form", "bg2_color", 0xffffff);
		listFontColor = iniFile.getNumber("list_form", "font_color", 0);
		listFocusBgColor = iniFile.getNumber("list_form", "focus_bg_color",
				0x00b400);
		listFocusFontColor = iniFile.getNumber("list_form", "focus_font_color",
				0xffffff);
		listBorderColor = iniFile.getNumber("list_form", "border_color",
				0xdedfde);
		buttonBackground0 = iniFile.getNumber("button", "background0", 0);
		buttonBackground1 = iniFile.getNumber("button", "background1", 0);
		buttonFontColor = iniFile.getNumber("button", "font_color", 0);
		buttonBoldColor = iniFile.getNumber("button", "bold_color", 0);
		buttonDisabledFontColor = iniFile.getNumber("button",
				"disable_font_color", 0);
		listMenuBackground = iniFile.getNumber("list_menu", "background", 0);
		listMenuTitleBgColor = iniFile.getNumber("list_menu", "title_bg_color",
				0);
		listMenuFontColor = iniFile.getNumber("list_menu", "font_color", 0);
		listMenuFocusBgColor = iniFile.getNumber("list_menu",
				"focus_bg_color", 0);
		listMenuFocusFontColor = iniFile.getNumber("list_menu",
				"focus_font_color", 0);
		mainMenuBackground = iniFile.getNumber("main_menu", "background", 0);
		mainMenuIconWidth = iniFile.getNumber("main_menu", "icon_width", 60);
		mainMenuIconHeight = iniFile.getNumber("main_menu", "icon_height", 60);
		mainMenuFocusImage = imagePath
				+ iniFile.getString("main_menu", "focus_image", "");
		// Everything needed has been copied into fields by this point, so the theme does not
		// depend on iniFile afterwards.
		iniFile.clear();
	}

	public String imagePath;
	public int flashBgColor;
	public int flashFontColor;
	public int flashProgressBgColor;
	public String flashLogoImage;
	public int listBgColor;
	public int listBg1Color;
	public int listBg2Color;
	public int listFontColor;
	public int listFocusBgColor;
	public int listFocusFontColor;
	public int listBorderColor;
	public int listMenuTitleBgColor;
	public int listMenuFontColor;
	public int listMenuFocusBgColor;
	public int listMenuFocusFontColor;
	public int mainMenuIconWidth;
	public int mainMenuIconHeight;
	public String mainMenuFocusImage;
}
