/*
 * Plain holder of a string key, a string value and an integer type code.
 */
package app.wxapi.extras;

public final class ExtraFields {
    public String key;
    public String value;
    public int type;
}
