// Stand-in for Material Components' MaterialAttributes/MaterialColors lookups (Google's Maven only):
// resolves theme attributes through the platform theme.
package app.text.style;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public class StyleResolver {
    /** The attribute's value in the context's theme, or null when the theme lacks it. */
    public static TypedValue resolveAttr(Context context, int attrId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value;
        }
        return null;
    }

    /** The colour the attribute names; an error naming the missing attribute when there is none. */
    public static int resolveNamedColor(Context context, int attrId, String name) {
        TypedValue value = resolveAttr(context, attrId);
        if (value == null) {
            throw new IllegalArgumentException(name + " requires a value for the attribute " + context.getResources().getResourceName(attrId));
        }
        if (value.resourceId != 0) {
            return context.getColor(value.resourceId);
        }
        return value.data;
    }

    public static int resolveViewAttr(View view, int attrId) {
        return resolveNamedColor(view.getContext(), attrId, view.getClass().getCanonicalName());
    }
}
