package app.route.model;

import app.model.KeyValue;
import app.model.LatLng;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;

import java.util.List;
import java.util.Locale;

/**
 * Base for route sources (the map data store of the tile renderer; the bounds and tile key are
 * Mapsforge's own BoundingBox and Tile). language feeds localize, and with the no-argument constructor it is
 * null, so localize returns the default entry.
 */
public abstract class RouteProvider {
    protected String language;

    public RouteProvider() {
        this(null);
    }

    public RouteProvider(String language) {
        this.language = language;
    }

    public abstract Byte getTravelMode();

    public abstract LatLng getOrigin();

    public abstract BoundingBox getOptions();

    public abstract RouteResult getRoute(Tile request);

    public abstract long getDistance(Tile request);

    public abstract void reset();

    public abstract boolean isSupported(Tile request);

    public boolean acceptsSteps(List<KeyValue> steps) {
        return false;
    }

    protected String localize(String src) {
        return pickLocalized(src, language);
    }

    //entries separated by \r: the first is the default, the rest are {locale}\b{text}
    public static String pickLocalized(String source, String locale) {

        // A null or blank source yields null, not an empty string.
        if (source == null || source.trim().isEmpty()) {
            return null;
        }
        String[] variants = source.split("\r");
        if (locale == null || locale.trim().isEmpty()) {
            return variants[0];
        }

        String closest = null;
        // Starts at 1 because entry 0 is the default. Entries without exactly one \b are skipped.
        for (int ii = 1; ii < variants.length; ++ii) {
            String[] pair = variants[ii].split("\b");
            if (pair.length != 2) {
                continue;
            }
            // An exact locale match, ignoring case, wins at once, even over a fallback found
            // earlier.
            if (pair[0].equalsIgnoreCase(locale)) {
                return pair[1];
            }

            //fallback
            if (closest == null && !pair[0].contains("-") && (locale.contains("-") || locale.contains("_"))) {
                if (locale.toLowerCase(Locale.ENGLISH).startsWith(pair[0].toLowerCase(Locale.ENGLISH))) {
                    closest = pair[1];
                    //prefix of the whole language - unless full language is found
                }
            }
        }
        return (closest == null) ? variants[0] : closest;
    }
}
