/*
 * Base type with one public integer, baseValue, inherited by ScheduleConfig.
 */
package app.protocol;

public class ConfigBase {
    public int baseValue;
}
