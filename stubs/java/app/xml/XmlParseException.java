// Stand-in for the parse error of AndroidX core's FontResourcesParserCompat (Google's Maven only).
package app.xml;

public class XmlParseException extends Exception {
    public XmlParseException(String message) {
        super(message);
    }
}
