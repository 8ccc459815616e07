/*
 * Schedule parameters as public fields, plus a setter for range, repeat count and start/end hours.
 */
package app.protocol;

// 时间段控制参数类
public class ScheduleConfig extends ConfigBase {
    /**
     * Instance fields read these statics when each object is created, so later changes affect only
     * new objects.
     */
    public static int defaultMin, defaultStep, defaultMax = 1, defaultCount = 1;
    public int speed = 0, brightness = 0, red = 0, green = 0, blue = 0, white = 0, warm = 0, mode = 0;
    public int duration = 0;
    public int delay = 0;
    public int minValue = defaultMin;
    public int maxValue = defaultMax;
    public int stepValue = defaultCount;
    public int repeatCount = 3;

    public int startHour = 0;
    public int endHour = 0;

    public ScheduleConfig() {
    }

    public void setRangeAndHours(int first, int second, int third, int fourth, int seventh, int eighth) {
        this.minValue = first;
        this.maxValue = second;
        this.stepValue = third;
        this.repeatCount = fourth;
        // Hours above 23 become 0; lower values are stored as given.
        this.startHour = seventh > 23 ? 0 : seventh;
        this.endHour = eighth > 23 ? 0 : eighth;
    }

}
