/*
 * Turns a font-family XML resource into one of two results: a ProviderFontResult when the family
 * names a provider authority, package and query, or a FontFamilyFiles listing its <font> children.
 * parse moves to the first start tag and hands off through readFamily to readFamilyBody. That
 * method either skips every child or reads each <font> through readFont, while skipElement
 * consumes unwanted subtrees. loadCertificates and decodeCertificates turn the provider
 * certificate resource into Base64-decoded byte arrays.
 */
package app.font;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.Xml;

import app.provider.FontProviderRequest;
import app.res.FontStyleable;
import app.xml.XmlParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FontResourceParser {
    private static int getTypeAt(TypedArray typedArray, int index) {
        return typedArray.getType(index);
    }

    public static FontResult parse(XmlPullParser parser, Resources resources) throws IOException, XmlParseException, XmlPullParserException {
        // In XmlPullParser, event 2 is START_TAG and 1 is END_DOCUMENT, so text and comments are
        // passed over. A document with no element ends the loop at END_DOCUMENT and raises
        // XmlParseException.
        int next;
        do {
            next = parser.next();
        } while (next != 2 && next != 1);
        if (next != 2) {
            throw new XmlParseException("No start tag found");
        }
        return readFamily(parser, resources);
    }

    /**
     * Returns one list of decoded certificates per set, and a zero id or an empty array gives an
     * empty list. When the first entry is a reference (TypedValue type 1), each entry is the id of
     * a string array holding one set, and zero ids are skipped. Otherwise certsId itself is read
     * as one string array, giving exactly one set.
     */
    public static List<List<byte[]>> loadCertificates(Resources resources, int certsId) {
        if (certsId == 0) {
            return Collections.emptyList();
        }
        TypedArray typedArray = resources.obtainTypedArray(certsId);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }
            List<List<byte[]>> certificates = new ArrayList<>();
            if (getTypeAt(typedArray, 0) == 1) {
                for (int i = 0; i < typedArray.length(); i++) {
                    int resourceId = typedArray.getResourceId(i, 0);
                    if (resourceId != 0) {
                        certificates.add(decodeCertificates(resources.getStringArray(resourceId)));
                    }
                }
            } else {
                certificates.add(decodeCertificates(resources.getStringArray(certsId)));
            }
            return certificates;
        } finally {
            // Runs on every exit from the try, including the early empty-list return and any
            // exception thrown while decoding.
            typedArray.recycle();
        }
    }

    private static FontResult readFamily(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        parser.require(2, null, "font-family");
        if (parser.getName().equals("font-family")) {
            return readFamilyBody(parser, resources);
        }
        skipElement(parser);
        return null;
    }

    /**
     * The provider attributes are read and the array is recycled before any child event is pulled.
     * When absent, style defaults to 1, timeoutMs to 500 and certsId to 0, which loadCertificates
     * maps to an empty list.
     */
    private static FontResult readFamilyBody(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        TypedArray attributes = resources.obtainAttributes(Xml.asAttributeSet(parser), FontStyleable.FontFamily);
        String authority = attributes.getString(FontStyleable.FontFamily_providerAuthority);
        String providerPackage = attributes.getString(FontStyleable.FontFamily_providerPackage);
        String query = attributes.getString(FontStyleable.FontFamily_providerQuery);
        int certsId = attributes.getResourceId(FontStyleable.FontFamily_providerCerts, 0);
        int style = attributes.getInteger(FontStyleable.FontFamily_providerStyle, 1);
        int timeoutMs = attributes.getInteger(FontStyleable.FontFamily_providerTimeout, 500);
        attributes.recycle();
        // All three strings must be present for the provider form. If any is missing, the family
        // is read as local fonts and the other provider attributes are ignored.
        if (authority != null && providerPackage != null && query != null) {
            while (parser.next() != 3) {
                skipElement(parser);
            }
            return new ProviderFontResult(new FontProviderRequest(authority, providerPackage, query, loadCertificates(resources, certsId)), style, timeoutMs);
        }
        List fonts = new ArrayList();
        // Event 3 is END_TAG. The loop stops at the family's own end tag because readFont and
        // skipElement each consume their element through its matching end tag. Only start tags are
        // acted on, and a family without <font> children yields null.
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                if (parser.getName().equals("font")) {
                    fonts.add(readFont(parser, resources));
                } else {
                    skipElement(parser);
                }
            }
        }
        if (fonts.isEmpty()) {
            return null;
        }
        return new FontFamilyFiles((FontFile[]) fonts.toArray(new FontFile[fonts.size()]));
    }

    /**
     * Each value has a primary and a fallback index, and the fallback is used only when the
     * primary has no value. Defaults are weight 400, ttcIndex 0 and resourceId 0. italic is true
     * only for the integer 1, so 0 or 2 read as upright. The file attribute is read twice, as a
     * resource id and as a string, and any children are skipped so the parser ends on the font's
     * end tag.
     */
    private static FontFile readFont(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        TypedArray attributes = resources.obtainAttributes(Xml.asAttributeSet(parser), FontStyleable.FontFamilyFont);
        int weightAttr = FontStyleable.FontFamilyFont_weight;
        if (!attributes.hasValue(weightAttr)) {
            // Fall back to the secondary 'weight' attribute
            weightAttr = FontStyleable.FontFamilyFont_weightFallback;
        }
        int weight = attributes.getInt(weightAttr, 400);
        int italicAttr = FontStyleable.FontFamilyFont_italic;
        if (!attributes.hasValue(italicAttr)) {
            // Fall back to the secondary 'italic' attribute
            italicAttr = FontStyleable.FontFamilyFont_italicFallback;
        }
        boolean italic = 1 == attributes.getInt(italicAttr, 0);
        int ttcIndexAttr = FontStyleable.FontFamilyFont_ttcIndex;
        if (!attributes.hasValue(ttcIndexAttr)) {
            // Fall back to the secondary 'ttcIndex' attribute
            ttcIndexAttr = FontStyleable.FontFamilyFont_ttcIndexFallback;
        }
        int variationAttr = FontStyleable.FontFamilyFont_variationSettings;
        if (!attributes.hasValue(variationAttr)) {
            // Fall back to the secondary 'variationSettings' attribute
            variationAttr = FontStyleable.FontFamilyFont_variationSettingsFallback;
        }
        String variationSettings = attributes.getString(variationAttr);
        int ttcIndex = attributes.getInt(ttcIndexAttr, 0);
        int fileAttr = FontStyleable.FontFamilyFont_file;
        if (!attributes.hasValue(fileAttr)) {
            // Fall back to the secondary 'file' attribute
            fileAttr = FontStyleable.FontFamilyFont_fileFallback;
        }
        int resourceId = attributes.getResourceId(fileAttr, 0);
        String fileName = attributes.getString(fileAttr);
        attributes.recycle();
        while (parser.next() != 3) {
            skipElement(parser);
        }
        return new FontFile(fileName, weight, italic, variationSettings, ttcIndex, resourceId);
    }

    /**
     * Expects the parser to be on a start tag and counts depth from 1: each start tag adds one and
     * each end tag subtracts one. It returns once the matching end tag is consumed. For
     * <a><b/></a> entered at a, b's start makes 2, b's end makes 1 and a's end makes 0.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int next = parser.next();
            if (next != 2) {
                if (next != 3) {
                    continue;
                } else {
                    depth--;
                    continue;
                }
            } else {
                depth++;
                continue;
            }
        }
    }

    /**
     * Flag 0 is Base64.DEFAULT. An invalid string makes decode throw IllegalArgumentException,
     * which leaves loadCertificates after its finally block has recycled the array.
     */
    private static List<byte[]> decodeCertificates(String[] encoded) {
        List<byte[]> certificates = new ArrayList<>();
        for (String certificate : encoded) {
            certificates.add(Base64.decode(certificate, 0));
        }
        return certificates;
    }

    public interface FontResult {
    }

    public static final class FontFamilyFiles implements FontResult {
        private final FontFile[] fonts;

        public FontFamilyFiles(FontFile[] fonts) {
            this.fonts = fonts;
        }

        public FontFile[] getFonts() {
            return this.fonts;
        }
    }

    /**
     * name is the string form of the file attribute and may be null. resourceId is 0 when that
     * attribute held no resource reference.
     */
    public static final class FontFile {
        private final String name;
        private int weight;
        private boolean italic;
        private String variationSettings;
        private int ttcIndex;
        private int resourceId;

        public FontFile(String name, int weight, boolean italic, String variationSettings, int ttcIndex, int resourceId) {
            this.name = name;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = resourceId;
        }

        public String getName() {
            return this.name;
        }

        public int getResourceId() {
            return this.resourceId;
        }

        public int getTtcIndex() {
            return this.ttcIndex;
        }

        public String getVariationSettings() {
            return this.variationSettings;
        }

        public int getWeight() {
            return this.weight;
        }

        public boolean isItalic() {
            return this.italic;
        }
    }

    /**
     * Built only when authority, package and query were all present. style and timeoutMs hold the
     * parsed values or their defaults of 1 and 500.
     */
    public static final class ProviderFontResult implements FontResult {
        private final FontProviderRequest request;
        private final int style;
        private final int timeoutMs;

        public ProviderFontResult(FontProviderRequest request, int style, int timeoutMs) {
            this.request = request;
            this.style = style;
            this.timeoutMs = timeoutMs;
        }

        public int getStyle() {
            return this.style;
        }

        public FontProviderRequest getRequest() {
            return this.request;
        }

        public int getTimeoutMs() {
            return this.timeoutMs;
        }
    }
}
