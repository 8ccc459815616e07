/*
 * Turns an elevation grid into ARGB pixels. Each interior cell gets a base color from the
 * elevation color map, a fixed default or the pixel already there. It is then shaded by a Sobel
 * slope estimate lit from a diagonal, and may be recolored where a contour level crosses it.
 * computeHillshade drives the pass: it calls contourLevels once for the levels and keeps one label
 * position per major level it marks. applyParameter, setOption and the two light methods change
 * the fields that the next pass reads.
 */
package app.hillshade;

import app.GameEngine;
import app.util.FileUtil;

import colormap.ColorMap;
import colormap.GradientColorMap;
import colormap.Palette;

/**
 * Class to allow computing of Hillshade. Users can adjust brightness, provide a color map for
 * coloring based on elevation (or none), and draw contour lines.
 */

public class HillshadeRenderer {
    /**
     * Brightness of hillshade map. Default is 0.0 (unchanged). Values less than 0 make hillshade
     * darker, and greater than 0 make it brighter.
     */
    public volatile double brightness = 0.0;

    /**
     * Color map based on elevation.
     */
    public ColorMap colorScale = Palette.DEM_6000.createColorMap();

    /** Render options that MapTileLayer chooses per map type. */
    public volatile int renderMode = 2;
    public volatile double opacity = 0.0;
    public volatile boolean customShading = false;
    public volatile int shadeColor;
    public volatile int lightColor;

    /** Base color used when no color map is set. */
    volatile int defaultColor = 0xf1ffd4;

    /**
     * When false the contour pass is skipped even if levels were found; applyParameter clears it
     * for option 0.
     */
    volatile boolean contoursEnabled = true;
    /**
     * True paints contour cells with the configured contour colors, blended by their alpha, and
     * gives labels that color; false darkens bright cells and lightens dark ones instead.
     */
    public volatile boolean alphaBlend = false;
    /**
     * ARGB; in alpha-blend mode its top byte is the blend weight out of 255, so 0xa0 gives 160/255
     * of the line color.
     */
    public volatile int majorContourColor = 0xa0ffffff;
    public volatile int minorContourColor = 0x60ffffff;
    public volatile boolean multiDirectional = false;
    /**
     * Divides the vertical term g1 = 16 * scale / cellSize, so a larger cellSize makes the same
     * height differences look steeper; applyParameter stores 1 << (c - 1), for example setting 3
     * gives 4.
     */
    public volatile int cellSize = 3; // 0 disables shading

    /**
     * Weight on the row gradient e in the light direction; useLeftLight and useRightLight switch
     * it between the two signs of the same magnitude.
     */
    volatile double lightAngle = -0.707106781186595;
    final double diagonalWeight = 0.707106781186595;
    /**
     * Weight on the column gradient d inside the light term; with diagonalScale it scales the
     * slope part of the shade factor.
     */
    final double diagonalOffset = -0.707106781186595;
    final double diagonalScale = 0.707106781186595;


    /**
     * Computes the contour levels that lie within the elevation range of the dem.
     *
     * @return null if dem has no valid elevation or no level falls within its range; else contour levels
     */
    private int[] contourLevels(double[][] dem, int contourInterval) {
        double minAltitude = 0.0;
        double maxAltitude = 0.0;
        boolean startSearch = true;
        boolean minMaxFound = false;
        // Every row is read with the length of row 0, so the grid must be rectangular; NaN cells
        // are skipped.
        for (int r = 0; r < dem.length; r++) {
            for (int c = 0; c < dem[0].length; c++) {
                double altitude = dem[r][c];
                if (Double.isNaN(altitude)) continue;
                minMaxFound = true;
                // The first valid value seeds both bounds, so min never exceeds max and a later
                // value can only extend one of them, which is why the else-if is enough.
                if (startSearch) {
                    minAltitude = altitude;
                    maxAltitude = altitude;
                    startSearch = false;
                    continue;
                }
                if (altitude < minAltitude) minAltitude = altitude;
                else if (altitude > maxAltitude) maxAltitude = altitude;
            }
        }
        if (!minMaxFound) return null;
        // Levels are the multiples of the interval inside [min, max]; for example min 130, max 410
        // and interval 100 give 2 to 4, so the levels are 200, 300 and 400.
        int startLevel = (int) Math.ceil(minAltitude / contourInterval);
        int endLevel = (int) Math.floor(maxAltitude / contourInterval);
        // A range between two multiples, such as 120 to 180 with interval 100, gives start 2 and
        // end 1, so no level exists.
        if (endLevel < startLevel) return null;
        int[] levels = new int[endLevel - startLevel + 1];
        int index = 0;

        for (int currentLevel = startLevel; currentLevel <= endLevel; ++currentLevel) {
            levels[index++] = currentLevel * contourInterval;
        }
        return levels;
    }

    /**
     * Label anchor for one contour level: the grid cell where its text goes, the elevation it
     * shows and the ARGB color to draw it in.
     */
    public static class ContourLabel {
        public int column;
        public int row;
        public int level;
        public int color;
    }

    /**
     * @param dem                 elevation values
     * @param scale               z-factor
     * @param width               row stride of pixels; also used to find the tile center
     * @param contourInterval     0 for hillshade only; else contour interval, for example, 32
     * @param pixels              ARGB output; also the input colors when mode is neither 0 nor 2
     * @param mode                (0): colors come from the color map; (2): no shading, pixels are 0 except
     *                            contour lines; other: colors are read from pixels
     * @param overlayTranslucence 0: no overlay; 128: half; 255: color map only.
     * @return 构建的等高线坐标
     */
    public ContourLabel[] computeHillshade(double[][] dem, double scale,
                              boolean smooth, int width, int contourInterval, int[] pixels, int mode, int overlayTranslucence) {
        try {
            System.currentTimeMillis();
            double d = 0.0;
            double e = 0.0;
            double den;
            int v = 0;
            int r = 0, g = 0, b = 0;

            // Both stay null when the interval is 0 or no level lies in range; labels is indexed
            // in parallel with levels.
            int[] levels = null;
            ContourLabel[] labels = null;
            if (0 != contourInterval) {
                levels = contourLevels(dem, contourInterval);
                if (null != levels) {
                    labels = new ContourLabel[levels.length];
                }

            }
            // The center uses width for both axes, so the label search assumes a square tile.
            int tileCenter = width / 2;
            for (int row = 1; row < dem.length - 1; ++row) {
                // row 0, width - 1 has bound problem, so we just ignore it in favor of display
                for (int column = 1; column < dem[row].length - 1; ++column) {
                    // The output is one cell smaller than the grid on each side, so grid cell (1,
                    // 1) maps to pixel 0; for example row 2, column 1 with width 256 gives index
                    // 256.
                    int element = column - 1 + (row - 1) * width;
                    double hsv = 0;
                    int color = 0;
                    // In mode 2 color stays 0 and the factor is 1, so the pixel is written as 0
                    // unless a contour sets a color.
                    if (2 == mode) {
                        hsv = 1;
                    } else {
                        if (0 == mode) {
                            if (colorScale != null) {
                                // Elevation is rounded to the nearest integer before lookup;
                                // Math.round maps NaN to 0.
                                color = colorScale.getColor((int) Math.round(dem[row][column]));
                            } else {
                                color = defaultColor;
                            }
                        } else {
                            color = pixels[element];
                        }
                        // Alpha is dropped here; every write path except mode 2 with factor 1
                        // forces it opaque again.
                        r = (color >> 16) & 0xff;
                        g = (color >> 8) & 0xff;
                        b = color & 0xff;

                        // overlay management
                        if (0 != overlayTranslucence && null != colorScale && 0xffaac6ee != color) {
                            int colorOverlay = colorScale.getColor((int) Math.round(dem[row][column]));
                            int r2 = (colorOverlay >> 16) & 0xff;
                            int g2 = (colorOverlay >> 8) & 0xff;
                            int b2 = colorOverlay & 0xff;
                            r = (r * (255 - overlayTranslucence) + r2 * overlayTranslucence) / 255;
                            g = (g * (255 - overlayTranslucence) + g2 * overlayTranslucence) / 255;
                            b = (b * (255 - overlayTranslucence) + b2 * overlayTranslucence) / 255;
                        }

                        // v is the channel sum, from 0 to 765; the contour code uses it to decide
                        // whether a line should darken or lighten the cell.
                        v = r + g + b;

                        if (cellSize > 0) {
                            // Sobel gradients across columns (d) and across rows (e)
                            d = dem[row - 1][column + 1] + dem[row][column + 1] * 2.0 + dem[row + 1][column + 1]
                                    - (dem[row - 1][column - 1] + dem[row][column - 1] * 2.0 + dem[row + 1][column - 1]);
                            e = dem[row - 1][column - 1] + dem[row - 1][column] * 2.0 + dem[row - 1][column + 1]
                                    - (dem[row + 1][column - 1] + dem[row + 1][column] * 2.0 + dem[row + 1][column + 1]);

                            // g1 is the vertical part of the surface normal (d, e, g1), and den is
                            // its length; on flat ground d = e = 0, so den = g1.
                            double g1 = 16.0 * scale / cellSize;
                            den = Math.sqrt(d * d + e * e + g1 * g1);

                            // diagonal light: lightAngle sets its north or south part, its east part is fixed
                            hsv = (((lightAngle * e + diagonalOffset * d) * diagonalScale + g1 * 0.707106781186595) / den + g1 / den + 0.677205964021713)
                                    / 2.524894672040933;
                        } else {
                            hsv = 1;
                        }
                    }

                    // Levels are tried from the highest down; edge counts how many of the cell and
                    // its four neighbors lie above the level, so 1 to 4 means the level crosses
                    // here.
                    if (contoursEnabled && null != levels) {
                        for (int cl = levels.length - 1; cl >= 0; --cl) {
                            int cLevel = levels[cl];
                            // Level 0 never gets a line.
                            if (0 == cLevel) continue;
                            int edge = 0;
                            if (dem[row][column] > cLevel) ++edge;
                            if (dem[row][column - 1] > cLevel) ++edge;
                            if (dem[row - 1][column] > cLevel) ++edge;
                            if (dem[row][column + 1] > cLevel) ++edge;
                            if (dem[row + 1][column] > cLevel) ++edge;
                            // All five above this level means they are above every lower level
                            // too, so the search stops; 0 above moves on to the next lower level.
                            if (5 == edge) break;
                            else if (edge > 0) {
                                // add contour lines

                                if (cLevel % (contourInterval * 5) == 0 || contourInterval >= 100) {
                                    // In mode 2 the raw contour color, alpha included, becomes the
                                    // pixel. Otherwise the shaded base color is mixed with the
                                    // line RGB by the line alpha, or the raw color is used when
                                    // alpha is 0 or 255. Setting the factor to 1 then writes that
                                    // color unchanged.
                                    if (alphaBlend) {
                                        if (2 == mode) {
                                            color = majorContourColor;
                                        } else {
                                            int alpha = (majorContourColor >> 24) & 0xff;
                                            if (alpha > 0 && alpha < 255) {
                                                int nr = (int) ((r * hsv));
                                                int ng = (int) ((g * hsv));
                                                int nb = (int) ((b * hsv));

                                                if (nr > 255) nr = 255;
                                                if (ng > 255) ng = 255;
                                                if (nb > 255) nb = 255;
                                                int dr = (majorContourColor >> 16) & 0xff;
                                                int dg = (majorContourColor >> 8) & 0xff;
                                                int db = (majorContourColor) & 0xff;

                                                color = (((nr * (255 - alpha) + dr * alpha) / 255) << 16)
                                                        | (((ng * (255 - alpha) + dg * alpha) / 255) << 8)
                                                        | ((nb * (255 - alpha) + db * alpha) / 255);
                                            } else {
                                                color = majorContourColor;
                                            }
                                        }
                                        hsv = 1;
                                    } else if (v >= 640) {
                                        // A bright cell is darkened by 256/v; for example v = 700
                                        // lowers the factor by about 0.366.
                                        hsv -= 256.0 / v;
                                        // 灰色和白色较少
                                    } else {
                                        // A near-black cell is first forced to gray 16,16,16 so
                                        // that raising the factor by 256/48, about 5.33, gives a
                                        // visible line of about 16 times the new factor.
                                        if (v < 16 + 32) {
                                            v = 16 + 32;
                                            r = 16;
                                            g = 16;
                                            b = 16;
                                        }
                                        hsv += 256.0 / v;
                                        // 黑色变成灰色，较浅
                                    }
                                } else {
                                    if (alphaBlend) {
                                        if (2 == mode) {
                                            color = minorContourColor;
                                        } else {
                                            int alpha = (minorContourColor >> 24) & 0xff;
                                            if (alpha > 0 && alpha < 255) {
                                                int nr = (int) ((r * hsv));
                                                int ng = (int) ((g * hsv));
                                                int nb = (int) ((b * hsv));

                                                if (nr > 255) nr = 255;
                                                if (ng > 255) ng = 255;
                                                if (nb > 255) nb = 255;
                                                int dr = (minorContourColor >> 16) & 0xff;
                                                int dg = (minorContourColor >> 8) & 0xff;
                                                int db = minorContourColor & 0xff;

                                                color = (((nr * (255 - alpha) + dr * alpha) / 255) << 16)
                                                        | (((ng * (255 - alpha) + dg * alpha) / 255) << 8)
                                                        | ((nb * (255 - alpha) + db * alpha) / 255);
                                            } else {
                                                color = minorContourColor;
                                            }
                                        }
                                        hsv = 1;
                                    } else if (v >= 640) {
                                        // Minor lines use half the major step, 128/v, so they show
                                        // less than major lines.
                                        hsv -= 128.0 / v;
                                        // 灰色和白色较少
                                    } else {
                                        if (v < 16 + 32) {
                                            v = 16 + 32;
                                            r = 16;
                                            g = 16;
                                            b = 16;
                                        }
                                        hsv += 128.0 / v;
                                        // 黑色变成灰色，较浅
                                    }
                                    // minor lines get no label
                                    break;
                                }

                                // keep the label point nearest to the tile center, inside the middle half of the tile
                                if (column > width / 4 && column < width * 3 / 4 && row > width / 4 && row < width * 3 / 4) {
                                    // The closer of two candidates is chosen by squared distance
                                    // to the center; only the position moves, and the color set at
                                    // creation stays.
                                    ContourLabel label = labels[cl];
                                    if (label != null) {
                                        int distance1 = (column - tileCenter) * (column - tileCenter) + (row - tileCenter) * (row - tileCenter);
                                        int distance2 = (label.column - tileCenter) * (label.column - tileCenter) + (label.row - tileCenter) * (label.row - tileCenter);
                                        if (distance1 < distance2) {
                                            // 距离中心更近的一个
                                            label.column = column;
                                            label.row = row;
                                        }
                                    } else {
                                        // The first cell found for a level creates its label. Its
                                        // color is the opaque major color in alpha-blend mode.
                                        // Otherwise it is the cell color scaled by the factor plus
                                        // c1: -0.2 when bright, 0.9 with 16 added to each channel
                                        // when v is under 128, else 0.6. For example factor 0.9
                                        // and channels 100 (v 300) give 150.
                                        labels[cl] = label = new ContourLabel();
                                        label.column = column;
                                        label.row = row;
                                        label.level = cLevel;
                                        int maskColor = 0;
                                        if (alphaBlend) {
                                            maskColor = majorContourColor | 0xff000000;
                                        } else {
                                            double c1;
                                            int offset;
                                            if (v >= 640) {
                                                c1 = -0.2;
                                                offset = 0;
                                            } else if (v < 16 * 8) {
                                                c1 = 0.9;
                                                offset = 16;
                                            } else {
                                                c1 = 0.6;
                                                offset = 0;
                                            }

                                            c1 += hsv;
                                            int nr = (int) (((r + offset) * c1));
                                            int ng = (int) (((g + offset) * c1));
                                            int nb = (int) (((b + offset) * c1));

                                            if (nr > 255) {
                                                nr = 255;
                                            }
                                            if (ng > 255) {
                                                ng = 255;
                                            }
                                            if (nb > 255) {
                                                nb = 255;
                                            }

                                            maskColor = (nr << 16) | (ng << 8) | nb | 0xff000000;
                                        }
                                        label.color = maskColor;
                                    }
                                }
                                // Only one contour level is applied per cell.
                                break;
                            }
                        }
                    }

                    // set HSV (v) like final in RGB
                    if (hsv == 1) {
                        if (2 == mode) pixels[element] = color;
                        else pixels[element] = color | 0xff000000;
                    } else if (hsv <= 0) {
                        // A factor at or below 0 gives opaque black before brightness is applied.
                        pixels[element] = 0xff000000;
                    } else {
                        // Brightness can push the factor below 0, so it is clamped to 0; for
                        // example factor 0.944 with brightness 0.1 turns channel 200 into 208.
                        hsv += brightness;
                        if (hsv < 0) hsv = 0;
                        int nr = (int) ((r * hsv));
                        int ng = (int) ((g * hsv));
                        int nb = (int) ((b * hsv));

                        if (nr > 255) nr = 255;
                        if (ng > 255) ng = 255;
                        if (nb > 255) nb = 255;

                        pixels[element] = 0xff000000 | (nr << 16) | (ng << 8) | nb;
                    }
                }
            }
            return labels;
        } catch (Exception e) {
            // Any exception is printed and the method returns null; pixels written before the
            // failure stay written.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies a configuration value. For the color map, param '0' selects the default palette,
     * '1' no color map, any other single character a palette read from a file, and anything else
     * a palette loaded from HILLSHADE/cpts/.
     */
    public void applyParameter(String xpath, String param) {
        if ("".equals(xpath)) {
            // "0" selects the built-in palette and "1" removes the color map, so mode 0 falls back
            // to defaultColor.
            if (param.equals("0")) {
                colorScale = Palette.DEM_6000.createColorMap();
            } else if (param.equals("1")) {
                colorScale = null;
            } else if (param.length() == 1) {
                String palette = FileUtil.readText("" + param + "");
                try {
                    // A palette text that fails to parse is logged and replaced by the built-in
                    // palette, so colorScale is never left unchanged by a bad file.
                    colorScale = GradientColorMap.parse(palette);
                } catch (Exception e) {
                    GameEngine.logException(e);
                    colorScale = Palette.DEM_6000.createColorMap();
                }
            } else {
                String palette = FileUtil.readText("HILLSHADE/cpts/" + param);
                // A null result from reading the file is taken as a missing palette: a warning is
                // logged and the built-in palette is used.
                if (null == palette) {
                    GameEngine.logWarning("Load HILLSHADE/cpts/" + param + " failed.");
                    colorScale = Palette.DEM_6000.createColorMap();
                } else {
                    try {
                        colorScale = GradientColorMap.parse(palette);
                    } catch (Exception e) {
                        GameEngine.logException(e);
                        colorScale = Palette.DEM_6000.createColorMap();
                    }
                }
            }
        }
        if ("".equals(xpath)) {
            defaultColor = FileUtil.parseIntOrDefault(param, 0);
        } else if ("".equals(xpath)) {
            int c = FileUtil.parseIntOrDefault(param, 0);
            // A value of 0 or below is stored as given, so 0 turns shading off; 1, 2 and 3 become
            // 1, 2 and 4.
            cellSize = c;
            if (c > 0) {
                cellSize = 1 << (c - 1);
            }
        } else if ("".equals(xpath)) {
            brightness = FileUtil.parseIntOrDefault(param, 0);
            if (brightness != 0) brightness *= 0.1;
        } else if ("".equals(xpath)) {
            // 0: no contours; 1: shaded contours; other: alpha-blended contours
            int option = FileUtil.parseIntOrDefault(param, 0);
            // Option 0 only clears contoursEnabled, leaving alphaBlend as it was.
            if (option == 0) contoursEnabled = false;
            else {
                if (option == 1) {
                    alphaBlend = false;
                } else {
                    alphaBlend = true;
                }
                contoursEnabled = true;
            }
        } else if ("".equals(xpath)) {
            majorContourColor = FileUtil.parseIntOrDefault(param, 0);
        } else if ("".equals(xpath)) {
            minorContourColor = FileUtil.parseIntOrDefault(param, 0);
        } else if ("".equals(xpath)) {
            // Only an exact value of 1 enables it; anything else, including text that does not
            // parse, turns it off.
            multiDirectional = 1 == FileUtil.parseIntOrDefault(param, 0);
        }
    }

    /** Sets one renderer option by its settings key; see applyParameter. */
    public void setOption(String key, String value) {
        applyParameter(key, value);
    }

    public void useLeftLight() {
        // Restores the default light weight.
        this.lightAngle = -0.707106781186595;
    }

    public void useRightLight() {
        // Flips the sign of the row-gradient weight, mirroring the light across the east-west
        // axis.
        this.lightAngle = 0.707106781186595;
    }

}
