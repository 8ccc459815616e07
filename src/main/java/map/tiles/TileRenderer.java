/*
 * Renders one tile request into a TileImage. It fills the background, draws route features
 * selected by layer bits, draws ways, and merges this tile's labels with those cached for
 * neighbouring tiles so labels across tile borders agree. collectLabels holds the shared
 * LabelStore's lock. With no callback it rewrites neighbour entries every time; with one it
 * rewrites and reports only neighbours whose labels changed. The render context is released in a
 * finally block whether rendering succeeds or fails.
 */
package map.tiles;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import app.GameEngine;
import app.model.Tile;
import app.model.RouteRequest;
import app.render.TextBatch;
import app.route.model.RouteLeg;
import app.route.model.RouteProvider;
import app.route.model.RouteResult;
import app.route.model.RouteSection;
import app.geo.GeoMath;
import app.lists.ListUtils;

import map.elevation.ElevationProvider;
import map.graphics.RenderContext;
import map.graphics.TileImage;
import map.graphics.TransparencyMode;
import map.label.OverlayItem;
import map.render.RenderedWay;
import map.render.TileCanvas;
import map.render.TileCompleteListener;
import map.render.TileRenderRequest;
import map.render.TileRendererBase;
import map.render.LabelStore;
import map.theme.TileContext;

class TileRenderer extends TileRendererBase {
    private final static Logger LOGGER = Logger.getLogger(TileRenderer.class.getName());

    /**
     * Shared with other renderers, which is why collectLabels synchronizes on it.
     */
    private final LabelStore labelCache;
    private final TileCompleteListener callback;
    private final boolean storeResults;
    /**
     * Bit 1 selects closed ways and the background, bit 2 open ways and bit 4 route legs.
     */
    private final int layerFlags;

    public TileRenderer(RouteProvider routeProvider, RenderContext renderContext,
                        TileCompleteListener callback, LabelStore labelCache, boolean store, ElevationProvider elevationProvider, int layerFlags) {
        super(routeProvider, renderContext, store, elevationProvider);

        this.callback = callback;
        this.storeResults = store;
        this.layerFlags = layerFlags;
        this.labelCache = labelCache;
    }

    /**
     * Binds a new bitmap of the tile's size to the canvas. Opaque requests are filled with the
     * theme's outside background if it has one, else its background; transparent requests stay
     * unfilled.
     */
    private TileImage loadTileData(TileContext ctx) {
        TileImage result = renderContext.createTileBitmap(ctx.request.tile.tileSize, ctx.request.hasAlpha);
        ctx.canvas.setBitmap(result);

        if (!ctx.request.hasAlpha) {
            if (ctx.theme.hasOutsideBackground()) {
                ctx.canvas.fill(ctx.theme.getOutsideBackground());
            } else {
                ctx.canvas.fill(ctx.theme.getBackground());
            }
        }
        return result;
    }

    private Set<OverlayItem> collectLabels(TileContext ctx) {
        synchronized (labelCache) {
            Set<OverlayItem> labels = new HashSet<>();
            Set<RouteRequest> links = ctx.request.tile.getNeighbours();

            for (RouteRequest id : links) {
                Set<OverlayItem> entries = labelCache.getLabels(id, ctx.request.tile);
                if (entries != null) {
                    labels.addAll(entries);
                }
            }

            // add labels from canvas that do not collide
            List<OverlayItem> canvasLabels = ListUtils.sortedCopy(ctx.labels);
            // Iterates a sorted copy, so ctx.labels is not changed and removal through the
            // iterator is allowed. A canvas label is dropped on its first collision with a
            // neighbour's label, so cached labels win; canvas labels are not tested against each
            // other.
            Iterator<OverlayItem> iter = canvasLabels.iterator();
            while(iter.hasNext()) {
                OverlayItem curLabel = iter.next();

                for (OverlayItem existing : labels) {
                    if (existing.collidesWith(curLabel)) {
                        iter.remove();
                        break;
                    }
                }
            }
            // labels is a set, so an item already taken from a neighbour is not added twice.
            labels.addAll(canvasLabels);

            if (callback == null) {
                // always overwrite all cached items
                for(RouteRequest id : links) {
                    // A label is stored under every neighbour whose boundary it intersects, so one
                    // label can appear in several entries.
                    for (OverlayItem it : labels) {
                        // check if label belongs to the tile
                        if (it.intersects(id.getBoundary())) {
                            labelCache.addLabel( ctx.request.tile, id, it);
                        }
                    }
                }
            } else {
                for(RouteRequest link : links) {
                    // store the labels of the link again if they differ from the cached ones
                    // entries which belongs to the link
                    Set<OverlayItem> cachedItems = labelCache.getLabels( ctx.request.tile, link);
                    Set<OverlayItem> currentItems = new HashSet<>();

                    for (OverlayItem it : labels) {
                        // check if label belongs to the link
                        if (it.intersects(link.getBoundary())) {
                            currentItems.add(it);
                        }
                    }

                    // With a callback, a neighbour's cache entries are rewritten and the neighbour
                    // is reported as changed only when the labels found now differ from the cached
                    // set, none cached counting as an empty set. Matching labels leave the cache
                    // untouched.
                    if (cachedItems == null ? !currentItems.isEmpty() : !currentItems.equals(cachedItems)) {
                        // Entries are removed before the new set is added, so labels that moved
                        // away do not linger.
                        labelCache.removeLabels( ctx.request.tile, link);
                        for (OverlayItem it : currentItems) {
                            labelCache.addLabel( ctx.request.tile, link, it);
                        }

                        if (callback != null) {
                            callback.onTileChanged(link);
                        }
                    }
                }
            }
            return labels;
        }
    }

    /**
     * When canRender is false, the result is only the background bitmap. In the other branch, a
     * labelsOnly request leaves result null, so the call returns null after any label cache
     * update.
     */
    public TileImage render(TileRenderRequest request, TextBatch bc) {
        TileImage result = null;

        TileContext ctx = null;
        try {
            ctx = new TileContext(request, new TileCanvas(renderContext));
            if (!canRender(ctx)) {
                result = loadTileData(ctx);
            } else {
                if (routeProvider != null) {
                    processFeatures(ctx, routeProvider.getRoute(request.tile));
                }
                if (!request.labelsOnly) {
                    ctx.theme.prepare(this, ctx);
                    result = loadTileData(ctx);

                    // The tile's data timestamp is stamped on the image.
                    result.setTimestamp(request.dataStore.getTimestamp(request.tile));

                    // Refills when the display model's background differs from the theme's, with
                    // the alpha byte forced to 0xff.
                    if (!request.hasAlpha && request.displayModel.getBackgroundColor() != ctx.theme.getBackground()) {
                        ctx.canvas.fill(ctx.theme.getBackground() | 0xff000000);
                    }

                    ctx.canvas.drawWays(ctx);
                }

                if (storeResults) {
                    Set<OverlayItem> labels = collectLabels(ctx);
                    ctx.canvas.drawLabels(labels, request.tile);
                }

                // Outside background is applied only with a route provider and a theme that
                // defines one. Opaque tiles are filled and transparent ones are cleared to
                // transparent.
                if ((!request.labelsOnly) && routeProvider != null && ctx.theme.hasOutsideBackground()) {
                    // add some background
                    Tile tile = routeProvider.getOptions().relativeTo(request.tile);
                    if (!request.hasAlpha) {
                        ctx.canvas.fillOutside(ctx.theme.getOutsideBackground(), tile);
                    } else {
                        ctx.canvas.fillOutsideWith(TransparencyMode.TRANSPARENT, tile);
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged and null returned, and the finally block still releases the
            // context.
            GameEngine.logException(e);
            return null;
        } finally {
            if (ctx != null) {
                ctx.release();
            }
        }
        return result;
    }

    /**
     * Draws route legs when bit 4 is set. With bits 1 and 2 both set, every section is drawn.
     * Otherwise a section whose first coordinate array is closed needs bit 1 and any other section
     * needs bit 2, so flags 2 draws open sections only. The background is drawn only for a valid
     * route with bit 1 set.
     */
    protected void processFeatures(TileContext ctx, RouteResult route) {
        if (route == null) {
            return;
        }

        if ((layerFlags & 4) != 0) {
            for (RouteLeg polyline : route.routes) {
                renderLeg(ctx, polyline);
            }
        }

        for (RouteSection way : route.segments) {
            RenderedWay wayStyled;

            if ((layerFlags & 3) == 3) {
                wayStyled = new RenderedWay(way, ctx.request.tile, ctx.request.tile);
            } else if (GeoMath.isClosed(way.matrix[0])) {
                if ((layerFlags & 1) == 0) {
                    continue;
                }
                wayStyled = new RenderedWay(way, ctx.request.tile, ctx.request.tile);
            } else {
                if ((layerFlags & 2) == 0) {
                    continue;
                }
                wayStyled = new RenderedWay(way, ctx.request.tile, ctx.request.tile);
            }
            renderWay(ctx, wayStyled);
        }

        if (route.valid) {
            if ((layerFlags & 1) != 0) {
                renderBackground(ctx);
            }
        }
    }

}
