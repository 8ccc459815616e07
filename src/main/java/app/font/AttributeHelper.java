/*
 * Reads typed values from a TypedArray only when the XML element actually carries the attribute in
 * the Android namespace. When it does not, each getter returns the caller's default, or null for
 * strings. hasAttribute does the presence test through the parser, and the TypedArray is consulted
 * only after that test passes.
 */
package app.font;

import android.content.res.TypedArray;

import org.xmlpull.v1.XmlPullParser;

public class AttributeHelper {

    /**
     * Any value counts as present, even an empty string. An attribute with the same local name in
     * another namespace counts as absent.
     */
    public static boolean hasAttribute(XmlPullParser parser, String attributeName) {
        String value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", attributeName);
        return value != null;
    }

    public static int getIntAttribute(TypedArray typedArray, XmlPullParser parser, String attributeName, int resourceId, int defaultValue) {
        if (!hasAttribute(parser, attributeName)) {
            return defaultValue;
        }
        return typedArray.getInt(resourceId, defaultValue);
    }

    public static float getFloatAttribute(TypedArray typedArray, XmlPullParser parser, String attributeName, int resourceId, float defaultValue) {
        if (!hasAttribute(parser, attributeName)) {
            return defaultValue;
        }
        return typedArray.getFloat(resourceId, defaultValue);
    }

    public static boolean getBooleanAttribute(TypedArray typedArray, XmlPullParser parser, String attributeName, int resourceId, boolean defaultValue) {
        if (!hasAttribute(parser, attributeName)) {
            return defaultValue;
        }
        return typedArray.getBoolean(resourceId, defaultValue);
    }

    /**
     * There is no default parameter: absence yields null, and a present attribute yields whatever
     * getString returns for that index.
     */
    public static String getStringAttribute(TypedArray typedArray, XmlPullParser parser, String attributeName, int resourceId) {
        if (!hasAttribute(parser, attributeName)) {
            return null;
        }
        return typedArray.getString(resourceId);
    }

    public static int getResourceIdAttribute(TypedArray typedArray, XmlPullParser parser, String attributeName, int resourceId, int defaultValue) {
        if (!hasAttribute(parser, attributeName)) {
            return defaultValue;
        }
        return typedArray.getResourceId(resourceId, defaultValue);
    }
}
