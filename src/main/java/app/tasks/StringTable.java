/*
 * Answers each of the engine's text requests with a fixed string. Most getters return the empty
 * string. The source getters return their own id, and the four current-track getters share one
 * constant. The image getters return one resource path. The option-list getters build
 * '|'-separated strings through parts() or pairs(). The getters hold no state, so they answer the
 * same on every instance; only the three public sign fields can be changed by callers.
 */
package app.tasks;

/**
 * The engine's table of fixed texts (GameEngine.inputState, GameEngine.texts): labels, messages,
 * option lists and source addresses. The program keeps these texts hidden; they are not restored
 * here, so each text that is only shown reads as an empty text. The entries the program works
 * with read as placeholders made of their own ids, as the i18n tables' texts do: the current
 * track's name (the track that records; it can't be closed, and the callers ask for it under four
 * names), the map sources' names (a list leaves out a row without a name), the image paths (one
 * plain placeholder image), and the option lists, split at '|', with as many parts as their
 * callers read (or, for the point types, "code|name" pairs for the codes the callers use).
 */
public class StringTable {
    /**
     * Returned by every getter that has no text of its own, so a caller that shows it displays
     * nothing.
     */
    private static final String HIDDEN = "";
    /**
     * Shared by getActiveName, getCurrentName, getCurrentTrackName and getUserName, so all four
     * always return the same string.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * One resource path used by getDefaultImagePath, getSettingIconPath, getSettingsIconName and
     * lookup122.
     */
    private static final String IMAGE = "/res/placeholder.png";

    /** n parts, id_0|id_1|...: an option list whose options are their indexes. */
    private static String parts(String id, int n) {
        // Builds n entries named id_0 to id_{n-1}, with a separator only before each entry after
        // the first. For example, parts("x", 3) gives "x_0|x_1|x_2", and splitting that at '|'
        // yields exactly 3 entries. With n of 0 it returns "".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(i == 0 ? "" : "|").append(id).append('_').append(i);
        return b.toString();
    }

    /** code|name pairs: point types by their codes. */
    private static String pairs(String id, int... codes) {
        // For each code it appends the code and then id_code. The separator is decided by whether
        // the builder is still empty, so there is no leading '|'. For example, pairs("t", 0, 7)
        // gives "0|t_0|7|t_7", which splits into 4 fields, read two at a time as code and name.
        StringBuilder b = new StringBuilder();
        for (int c : codes) b.append(b.length() == 0 ? "" : "|").append(c).append('|').append(id).append('_').append(c);
        return b.toString();
    }

    public String canceledMessage() { return HIDDEN; }
    public String describe() { return HIDDEN; }
    public String failureText() { return HIDDEN; }
    public String getAccountTitle() { return HIDDEN; }
    public String getActiveName() { return CURRENT_TRACK; }
    public String getBackgroundColorLabel() { return HIDDEN; }
    public String getBordersLabel() { return HIDDEN; }
    /**
     * Six entries, bordersOptions_0 through bordersOptions_5.
     */
    public String getBordersOptions() { return parts("bordersOptions", 6); }
    /**
     * Like the other source getters, it returns its own id and never the empty string.
     */
    public String getBoundarySource() { return "boundarySource"; }
    public String getCancelledText() { return HIDDEN; }
    public String getColorLabel() { return HIDDEN; }
    public String getColorSchemeLabel() { return HIDDEN; }
    /**
     * Three entries, indexed 0 to 2.
     */
    public String getColorSchemeOptions() { return parts("colorSchemeOptions", 3); }
    public String getConfirmText() { return HIDDEN; }
    public String getConfirmTitle() { return HIDDEN; }
    public String getConnectionErrorMessage() { return HIDDEN; }
    public String getCurrencyUnit() { return HIDDEN; }
    public String getCurrentName() { return CURRENT_TRACK; }
    public String getCurrentTitle() { return HIDDEN; }
    public String getCurrentTrackName() { return CURRENT_TRACK; }
    public String getCurrentView() { return HIDDEN; }
    public String getDaysTitle() { return HIDDEN; }
    public String getDefaultImagePath() { return IMAGE; }
    public String getDeleteFailedText() { return HIDDEN; }
    public String getDeleteOkText() { return HIDDEN; }
    public String getDisabledMessage() { return HIDDEN; }
    public String getDisplay() { return HIDDEN; }
    public String getDownloadDoneText() { return HIDDEN; }
    /**
     * The value is ignored; the result is empty whatever progress is passed.
     */
    public String getDownloadProgressText(int value) { return HIDDEN; }
    public String getDurationError() { return HIDDEN; }
    public String getErrorMessage() { return HIDDEN; }
    public String getErrorText() { return HIDDEN; }
    public String getExpiryLabel() { return HIDDEN; }
    public String getFileSuffix() { return HIDDEN; }
    public String getFirstColorLabel() { return HIDDEN; }
    public String getFontBackgroundLabel() { return HIDDEN; }
    public String getFontColorLabel() { return HIDDEN; }
    public String getFootprintsSource() { return "footprintsSource"; }
    public String getHeightOffLabel() { return HIDDEN; }
    public String getHillshadeHSource() { return "hillshadeHSource"; }
    public String getHillshadeSource() { return "hillshadeSource"; }
    public String getHillshadeTSource() { return "hillshadeTSource"; }
    public String getInitialStatus() { return HIDDEN; }
    public String getInputHint() { return HIDDEN; }
    /**
     * Nine codes give eighteen '|'-separated fields. The list ends with code 255, which
     * getTypeNames does not include.
     */
    public String getInputMode() { return pairs("inputMode", 0, 1, 2, 3, 7, 8, 21, 22, 255); }
    public String getInvalidSuffix() { return HIDDEN; }
    public String getLabel() { return HIDDEN; }
    public String getLabelBackgroundLabel() { return HIDDEN; }
    public String getLabelColorLabel() { return HIDDEN; }
    public String getLayersInfo() { return HIDDEN; }
    public String getLayersTitle() { return HIDDEN; }
    public String getLevelLabel() { return HIDDEN; }
    public String getLicenseLabel() { return HIDDEN; }
    public String getLicenseMessage() { return HIDDEN; }
    public String getLineColorLabel() { return HIDDEN; }
    public String getLineWidthLabel() { return HIDDEN; }
    public String getLoggedOutText() { return HIDDEN; }
    public String getLoginHint() { return HIDDEN; }
    public String getLoginRequiredMessage() { return HIDDEN; }
    public String getLoginText() { return HIDDEN; }
    public String getLogoutText() { return HIDDEN; }
    public String getMessage() { return HIDDEN; }
    public String getMonthOption() { return HIDDEN; }
    public String getMyFootprintSource() { return "myFootprintSource"; }
    public String getNoLicenseText() { return HIDDEN; }
    public String getNotLoggedInText() { return HIDDEN; }
    public String getOfflineMessage() { return HIDDEN; }
    public String getOfflineText() { return HIDDEN; }
    /**
     * Two entries, onOffOptions_0 and onOffOptions_1, so a caller reading index 0 or 1 always
     * finds one.
     */
    public String getOnOffOptions() { return parts("onOffOptions", 2); }
    public String getOrderFailedMessage() { return HIDDEN; }
    public String getOrderTitle() { return HIDDEN; }
    public String getPayButtonText() { return HIDDEN; }
    public String getPayFailedMessage() { return HIDDEN; }
    public String getPaySuccessMessage() { return HIDDEN; }
    public String getPayingText() { return HIDDEN; }
    public String getPeriodTitle() { return HIDDEN; }
    public String getPlanTitle() { return HIDDEN; }
    public String getPoiSource() { return "poiSource"; }
    public String getRenewSubmittedText() { return HIDDEN; }
    public String getRenewText() { return HIDDEN; }
    public String getRequestFailedMessage() { return HIDDEN; }
    public String getRequestFailedText() { return HIDDEN; }
    public String getRouteReadyText() { return HIDDEN; }
    public String getSameUserMessage() { return HIDDEN; }
    public String getSatelliteChSource() { return "satelliteChSource"; }
    public String getSatelliteHSource() { return "satelliteHSource"; }
    public String getScreenTitle() { return HIDDEN; }
    public String getSecondColorLabel() { return HIDDEN; }
    public String getSession() { return HIDDEN; }
    public String getSettingIconPath() { return IMAGE; }
    public String getSettingsIconName() { return IMAGE; }
    public String getSettingsTitle() { return HIDDEN; }
    public String getShadingLabel() { return HIDDEN; }
    /**
     * Six entries, like the borders list.
     */
    public String getShadingOptions() { return parts("shadingOptions", 6); }
    public String getSharedPoiSource() { return "sharedPoiSource"; }
    public String getStatusMessage() { return HIDDEN; }
    public String getStatusText() { return HIDDEN; }
    public String getStorage() { return HIDDEN; }
    public String getSuccessText() { return HIDDEN; }
    public String getTerrainSource() { return "terrainSource"; }
    public String getText() { return HIDDEN; }
    /**
     * Eight entries, themeNames_0 to themeNames_7.
     */
    public String getThemeNames() { return parts("themeNames", 8); }
    public String getTiandituImagerySource() { return "tiandituImagerySource"; }
    public String getTiandituOverlaySource() { return "tiandituOverlaySource"; }
    public String getTiandituSource() { return "tiandituSource"; }
    public String getTitle() { return HIDDEN; }
    /**
     * Two entries, like the on/off list.
     */
    public String getToggleOptions() { return parts("toggleOptions", 2); }
    public String getTopUpText() { return HIDDEN; }
    public String getTrackColorLabel() { return HIDDEN; }
    public String getTrackMaskLabel() { return HIDDEN; }
    /**
     * Twelve entries, the longest list here, indexed 0 to 11.
     */
    public String getTrackMaskOptions() { return parts("trackMaskOptions", 12); }
    public String getTrackScaleLabel() { return HIDDEN; }
    public String getTrackTitleLabel() { return HIDDEN; }
    /**
     * Seven entries, indexed 0 to 6.
     */
    public String getTrackTitleOptions() { return parts("trackTitleOptions", 7); }
    public String getTrackWaySource() { return "trackWaySource"; }
    /**
     * Eight codes give sixteen fields. The codes match the input-mode list up to 22, without 255.
     */
    public String getTypeNames() { return pairs("typeNames", 0, 1, 2, 3, 7, 8, 21, 22); }
    public String getUnavailableText() { return HIDDEN; }
    public String getUnbindText() { return HIDDEN; }
    public String getUnknownErrorText() { return HIDDEN; }
    public String getUserIdLabel() { return HIDDEN; }
    public String getUserName() { return CURRENT_TRACK; }
    public String getVisibilityLabel() { return HIDDEN; }
    /**
     * Two entries, indexed 0 and 1.
     */
    public String getVisibilityOptions() { return parts("visibilityOptions", 2); }
    /**
     * Returns a new empty array on each call rather than null, so a caller can loop over it
     * without a check.
     */
    public String[] getWaypointNames() { return new String[0]; }
    public String getYearOption() { return HIDDEN; }
    public String licenseChangedMessage() { return HIDDEN; }
    public String lookup10() { return HIDDEN; }
    public String lookup100() { return HIDDEN; }
    public String lookup101() { return HIDDEN; }
    public String lookup104() { return HIDDEN; }
    /**
     * Six entries, lookup11_0 to lookup11_5.
     */
    public String lookup11() { return parts("lookup11", 6); }
    public String lookup12() { return HIDDEN; }
    /**
     * The only numbered lookup that returns the image path instead of a text or list.
     */
    public String lookup122() { return IMAGE; }
    /**
     * Six entries, like lookup11.
     */
    public String lookup13() { return parts("lookup13", 6); }
    public String lookup134() { return HIDDEN; }
    public String lookup139() { return HIDDEN; }
    /**
     * Three entries, indexed 0 to 2.
     */
    public String lookup14() { return parts("lookup14", 3); }
    public String lookup15() { return HIDDEN; }
    public String lookup16() { return HIDDEN; }
    public String lookup18() { return HIDDEN; }
    public String lookup26() { return HIDDEN; }
    public String lookup27() { return HIDDEN; }
    public String lookup29() { return HIDDEN; }
    public String lookup31() { return HIDDEN; }
    public String lookup32() { return HIDDEN; }
    public String lookup38() { return HIDDEN; }
    public String lookup53() { return HIDDEN; }
    public String lookup54() { return HIDDEN; }
    public String lookup60() { return HIDDEN; }
    public String lookup61() { return HIDDEN; }
    public String lookup7() { return HIDDEN; }
    public String lookup77() { return HIDDEN; }
    /**
     * Eight entries, the longest numbered lookup list.
     */
    public String lookup8() { return parts("lookup8", 8); }
    public String lookup80() { return HIDDEN; }
    public String lookup9() { return HIDDEN; }
    public String lookup92() { return HIDDEN; }
    public String lookup93() { return HIDDEN; }
    public String lookup94() { return HIDDEN; }
    public String lookup95() { return HIDDEN; }
    public String lookup96() { return HIDDEN; }
    public String lookup97() { return HIDDEN; }
    public String lookup98() { return HIDDEN; }
    public String lookup99() { return HIDDEN; }
    public String odmLicenseName() { return HIDDEN; }
    /**
     * A public, non-final field, unlike the getters, so any holder of the instance can replace it;
     * it starts as its own name.
     */
    public String signKey = "signKey";
    /**
     * Starts empty, as does signSuffix. Both are plain public fields that callers may reassign.
     */
    public String signPrefix = HIDDEN;
    public String signSuffix = HIDDEN;
    public String successText() { return HIDDEN; }
    public String unbindDoneMessage() { return HIDDEN; }
}
