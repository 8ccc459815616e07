/*
 * Turns a string into a boxed value picked by a kind code: 1 Integer, 2 Long, 3 the string itself,
 * 4 Boolean, 5 Float, 6 Double.
 */
package app.util.convert;

import app.log.Log2;

public final class ValueParser {
   public static Object parseValue(int kind, String raw) {
      try {
         switch(kind) {
         case 1:
            return Integer.valueOf(raw);
         case 2:
            return Long.valueOf(raw);
         case 3:
            return raw;
         case 4:
            return Boolean.valueOf(raw);
         case 5:
            return Float.valueOf(raw);
         case 6:
            return Double.valueOf(raw);
         default:
            // An unknown kind is only logged and falls through to return null.
            Log2.b("MicroMsg.SDK.PluginProvider.Resolver", "unknown type");
         }
      } catch (Exception e) {
         // A parse failure, such as "12x" for kind 1, prints a stack trace and also yields null.
         e.printStackTrace();
      }

      return null;
   }
}
