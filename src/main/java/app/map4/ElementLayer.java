/*
 * Keeps the map's point widgets in two lists sorted by zOrder: pinned DeviceView items and other
 * free widgets. Each frame it turns them into draw lists. Any add, remove, selection or position
 * change sets the dirty flag, and the next active paint calls rebuildLists. That pass culls items
 * against the viewport and drops icons and labels that would collide with ones already placed,
 * filling backItems, frontItems and visibleElements. Painting and touch lookup both read those
 * draw lists. canMove records a grabbed widget in pressed, so isOver and isHit send later events
 * to it. Setting changes arrive through putValue until markFinished unregisters the layer.
 */
package app.map4;

import app.util.FileUtil;
import app.util.IntPoint;
import app.util.IntRect;

import app.GameEngine;
import app.GeoPoint;
import app.core.KeyValueListener;
import app.poi.PlayerMarker;
import app.poi.Widget;
import app.view.DeviceView;
import app.nav.PanelHost;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.ui2.Button2;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class ElementLayer extends BaseComponent implements KeyValueListener
{

    /**
     * Free (non-pinned) widgets, kept in ascending zOrder by sortElements after every insertion.
     */
    LinkedList<Widget> elements;
    /**
     * Free widgets that passed the viewport test in the last rebuildLists, plus the selection;
     * searched from the end for hits.
     */
    LinkedList<Widget> visibleElements = new LinkedList<Widget>();
    /**
     * Pinned items in ascending zOrder; rebuildLists walks them from the last (highest) down.
     */
    LinkedList<DeviceView> pinnedElements;
    /**
     * Icons accepted by addIconItem, painted with drawImage.
     */
    LinkedList<DeviceView> backItems;
    /**
     * Labels accepted by addLabelItem, painted with drawText.
     */
    LinkedList<DeviceView> frontItems;
    /**
     * Set by every change that invalidates the draw lists; only rebuildLists clears it.
     */
    boolean dirty;
    /**
     * Widget that gets the connector line and is forced into the draw lists even when culled or
     * displaced.
     */
    Widget selected;
    /**
     * Widget grabbed by canMove; while set, isOver and isHit consume events for it, and isHit
     * clears it.
     */
    Widget pressed;

    public ElementLayer()
    {
        elements = new LinkedList<Widget>();
        pinnedElements = new LinkedList<DeviceView>();
        backItems = new LinkedList<DeviceView>();
        frontItems = new LinkedList<DeviceView>();
        dirty = true;
        selected = null;
        pressed = null;
        // Registers for putValue callbacks; markFinished removes the registration, so that call is
        // needed to stop updates.
        GameEngine.addListener(this);
    }

    public void setCellSize(int cellw, int cellh)
    {
        // The cell dimensions are not used; only widget positions are recomputed.
        refreshElements();
    }

    public void setRepeat(int tiles)
    {
        // Positions are refreshed first; after that, the PlayerMarker widgets in the free list
        // refresh their marker. Pinned items are not scanned.
        refreshElements();
        Iterator<Widget> iterator = elements.iterator();
        Widget widget;
        do
        {
            if (!iterator.hasNext())
                break;
            widget = iterator.next();
            if (widget instanceof PlayerMarker)
                ((PlayerMarker) widget).refreshMarker();
        } while (true);
    }

    public void setPaint(CanvasPainter canvasRef, boolean isActive)
    {
        // Nothing is drawn when inactive, and the draw lists are not rebuilt either, so dirty
        // stays set until an active paint.
        if (isActive)
        {
            if (selected != null)
            {
                PanelHost panelhost = GameEngine.getStorage();
                int pivotX, pivotY;
                // The connector starts at the storage panel controller's origin when that panel is
                // open and can go back, and otherwise at the viewport centre.
                if (panelhost.isOpen() && panelhost.canGoBack())
                {
                    pivotX = panelhost.getController().originX;
                    pivotY = panelhost.getController().originY;
                } else
                {
                    IntPoint point = GameEngine.getNetworkManager().getViewport().getCenter();
                    pivotX = point.x;
                    pivotY = point.y;
                }
                // Thickness is 1 + lineHeight / 3 in integer maths; for example lineHeight 12
                // gives 5. The connector is drawn before any item, so items paint over it.
                canvasRef.setFillColor(GameEngine.renderState.isZero() ? 8388608 : 0xff8080);
                Button2 button = selected;
                FileUtil.drawConnector(canvasRef, pivotX, pivotY, button.originX, button.originY, 1 + GameEngine.lineHeight / 3, false);
            }
            // The rebuild comes before the draw lists are read, so this frame reflects changes
            // made since the last paint.
            if (dirty)
                rebuildLists();
            Iterator<DeviceView> iterator = backItems.iterator();
            Widget widget;
            do
            {
                if (!iterator.hasNext())
                    break;
                widget = iterator.next();
                widget.drawImage(canvasRef);
            } while (true);
            iterator = frontItems.iterator();
            do
            {
                if (!iterator.hasNext())
                    break;
                widget = iterator.next();
                widget.drawText(canvasRef);
            } while (true);
            // Free widgets are painted last, over icons and labels. An exception from one widget
            // stops the rest for this frame; it is only printed, so painting does not throw.
            try
            {
                for (Iterator<Widget> iterator1 = elements.iterator(); iterator1.hasNext(); iterator1.next().drawBackground(canvasRef)) ;
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    public void markFinished()
    {
        // Disposes free and pinned widgets, empties every list and unregisters the listener before
        // the base class finishes.
        Iterator<? extends Widget> iterator = elements.iterator();
        Widget widget;
        do
        {
            if (!iterator.hasNext())
                break;
            widget = iterator.next();
            widget.dispose2();
        } while (true);
        elements.clear();
        visibleElements.clear();
        iterator = pinnedElements.iterator();
        do
        {
            if (!iterator.hasNext())
                break;
            widget = iterator.next();
            widget.dispose2();
        } while (true);
        pinnedElements.clear();
        backItems.clear();
        frontItems.clear();
        GameEngine.removeListener((KeyValueListener) this);
        super.markFinished();
    }

    public void setPosition(int i, int j)
    {
        // The arguments are not used. Any widget reporting isSelected, in either list, moves to
        // the network manager's current position, and then all positions are refreshed.
        Iterator<? extends Widget> iterator = pinnedElements.iterator();
        Widget widget;
        do
        {
            if (!iterator.hasNext())
                break;
            widget = iterator.next();
            if (widget.isSelected())
                widget.setItem(GameEngine.getNetworkManager().getCurrentPosition());
        } while (true);
        iterator = elements.iterator();
        do
        {
            if (!iterator.hasNext())
                break;
            widget = (Widget) iterator.next();
            if (widget.isSelected())
                widget.setItem(GameEngine.getNetworkManager().getCurrentPosition());
        } while (true);
        refreshElements();
    }

    public void removeDeadElements()
    {
        boolean removed;
        removed = false;
        // Only widgets with a child panel are aged. Each call lowers their depth counter and
        // removes and disposes them at zero or below. Removal goes through the iterator, so the
        // walk continues.
        Iterator<? extends Widget> iterator = elements.iterator();
        Widget widget;
        do
        {
            if (!iterator.hasNext())
                break;
            widget = iterator.next();
            if (widget.hasChildPanel())
            {
                widget.decrementDepth();
                if (widget.getDepthCounter() <= 0)
                {
                    iterator.remove();
                    widget.dispose2();
                }
                // Set even when the counter stays positive. For example, a counter going from 2 to
                // 1 keeps the widget but still triggers requestGc.
                removed = true;
            }
        } while (true);
        iterator = pinnedElements.iterator();
        do
        {
            if (!iterator.hasNext())
                break;
            widget = (Widget) iterator.next();
            if (widget.hasChildPanel())
            {
                widget.decrementDepth();
                if (widget.getDepthCounter() <= 0)
                {
                    iterator.remove();
                    widget.dispose2();
                }
                removed = true;
            }
        } while (true);
        // The selection is always dropped and the draw lists are marked for a rebuild, whether or
        // not anything was removed.
        selected = null;
        dirty = true;
        if (removed)
            GameEngine.requestGc();
    }

    public Widget addElement2(long elementId, String label, GeoPoint location, boolean isOutsideBoundary, BitmapHolder iconImage)
    {
        // Uses constraint type 9 and zIndex 0.
        return addOrUpdateElement(elementId, label, location, isOutsideBoundary, iconImage, 9, 0);
    }

    public Widget addOrUpdateElement(long elementId, String label, GeoPoint location,
                                     boolean isOutsideBoundary, BitmapHolder iconImage, int constraintType, int zIndex)
    {
        Widget widget = null;
        // Only entries with mode3 0 match, pinned ones before free ones. A widget with this id in
        // another mode is not reused, and a new one is created instead.
        widget = findElementById(elementId, 0);
        if (widget != null)
        {
            // An existing match has its depth counter raised and every property overwritten, so
            // repeated adds of one id share a single widget.
            widget.incrementDepth();
            widget.setText(label);
            widget.setItem(location);
            widget.setImage(iconImage);
            widget.setCaptionEnabled(isOutsideBoundary);
            widget.setAlignment(constraintType);
            widget.zOrder = zIndex;
        } else
        {
            widget = new Widget(elementId);
            widget.setParentPanel(GameEngine.getNetworkManager().getParentView());
            // mode3 0 makes this widget findable by the lookup above on later calls.
            widget.mode3 = 0;
            widget.zOrder = zIndex;
            widget.setImage(iconImage);
            widget.setFont(GameEngine.fontSelectedLarge);
            widget.setAlignment(constraintType);
            widget.setTextAndColors(label, -1, -1, -1, iconImage == null ? 5 : 1);
            widget.setCaptionEnabled(isOutsideBoundary);
            widget.setItem(location);
            elements.add(widget);
            widget.incrementCount();
        }
        // The list is re-sorted on both paths because zIndex may have changed for an existing
        // widget.
        sortElements();
        dirty = true;
        return widget;
    }

    public boolean isOver(int localX, int localY)
    {
        // While a widget is pressed, moves go to its isBeyond and are always reported as handled.
        if (pressed != null)
        {
            pressed.isBeyond(localX, localY);
            return true;
        } else
        {
            return super.isOver(localX, localY);
        }
    }

    public void addToList(Widget widget)
    {
        // A widget already in either list is ignored, so the lists never hold duplicates through
        // this path. DeviceView instances are pinned; everything else is free.
        if (!pinnedElements.contains(widget) && !elements.contains(widget))
        {
            widget.setParentPanel(GameEngine.getNetworkManager().getParentView());
            if (widget instanceof DeviceView)
                pinnedElements.add((DeviceView) widget);
            else
                elements.add(widget);
            widget.incrementCount();
            widget.refreshPosition();
            sortElements();
            dirty = true;
        }
    }

    public boolean isHit(int localX, int localY)
    {
        // The release goes to the pressed widget's isWithin. pressed is cleared, so the next
        // gesture starts fresh, and the event counts as handled.
        if (pressed != null)
        {
            pressed.isWithin(localX, localY);
            pressed = null;
            return true;
        } else
        {
            return super.isHit(localX, localY);
        }
    }

    // Adds the item to frontItems unless its text rectangle collides with an item already placed.
    void addLabelItem(DeviceView deviceview)
    {
        // The label's text rectangle is tested against placed icons' image rectangles, then
        // against placed labels' text rectangles. The first item placed keeps the space, so the
        // order rebuildLists feeds items in decides which labels survive.
        boolean overlapping;
        Iterator<DeviceView> iterator;
        overlapping = false;
        iterator = backItems.iterator();
        DeviceView placed;
        do
        {
            if (!iterator.hasNext())
                break;
            placed = iterator.next();
            if (placed.intersectsImage(deviceview.getTextRect()))
            {
                overlapping = true;
                break;
            }
        } while (true);
        if (!overlapping)
        {
            iterator = frontItems.iterator();
            do
            {
                if (!iterator.hasNext())
                    break;
                if (iterator.next().intersectsText(deviceview.getTextRect()))
                {
                    overlapping = true;
                    break;
                }
            } while (true);
        }
        if (!overlapping)
            frontItems.add(deviceview);
    }

    /**
     * Search order is topmost first: free elements, then labels by text rectangle, then icons by
     * image rectangle. Each hit must also pass isOutside (the widget's click).
     */
    public boolean isInBounds(int x, int y)
    {
        // The lists are searched from the end because later entries are painted later and sit on
        // top. The selection, appended last by rebuildLists, is therefore tried first.
        boolean hit = false;
        for (int j = visibleElements.size() - 1; j >= 0; j--)
        {
            Widget widget = visibleElements.get(j);
            if (widget.containsTouch(x, y) && widget.isOutside(x, y))
            {
                hit = true;
                break;
            }
        }
        if (!hit)
        {
            for (int j = frontItems.size() - 1; j >= 0; j--)
            {
                DeviceView deviceview = frontItems.get(j);
                if (deviceview.getTextRect().containsPoint(x, y) && deviceview.isOutside(x, y))
                {
                    hit = true;
                    break;
                }
            }
        }
        if (!hit)
        {
            for (int j = backItems.size() - 1; j >= 0; j--)
            {
                DeviceView deviceview = backItems.get(j);
                if (deviceview.getImageRect().containsPoint(x, y) && deviceview.isOutside(x, y))
                    return true;
            }
        }
        return hit;
    }

    public void putValue(String key, String value)
    {
        // Keys starting "DAFSC" are excluded here so they reach the applyOffsets branch. Only this
        // branch marks the draw lists dirty.
        if (key.startsWith("DAFS") && !key.startsWith("DAFSC"))
        {
            Iterator<DeviceView> iterator = pinnedElements.iterator();
            do
            {
                if (!iterator.hasNext())
                    break;
                Widget widget = iterator.next();
                if (widget instanceof DeviceView)
                    ((DeviceView) widget).initSettings();
            } while (true);
            dirty = true;
            return;
        }
        // Reinitialises the pinned items without setting dirty, so the draw lists keep their
        // current contents until something else invalidates them.
        if (key.startsWith("DAFB"))
        {
            Iterator<DeviceView> iterator = pinnedElements.iterator();
            do
            {
                if (!iterator.hasNext())
                    break;
                Widget widget = iterator.next();
                if (widget instanceof DeviceView)
                    ((DeviceView) widget).initSettings();
            } while (true);
            return;
        }
        // Pinned items only re-apply their offsets; keys matching none of the prefixes are
        // ignored.
        if (key.startsWith("DAFC") || key.startsWith("DAFSC"))
        {
            Iterator<DeviceView> iterator = pinnedElements.iterator();
            Widget widget;
            do
            {
                if (!iterator.hasNext())
                    break;
                widget = iterator.next();
                if (widget instanceof DeviceView)
                    ((DeviceView) widget).applyOffsets();
            } while (true);
        }
    }

    // Adds the item to backItems unless its image rectangle collides with an item already placed.
    void addIconItem(DeviceView deviceview)
    {
        // The icon's image rectangle is tested against placed icons and placed labels, so an icon
        // can be dropped because a label was placed first.
        boolean overlapping;
        Iterator<DeviceView> iterator;
        overlapping = false;
        iterator = backItems.iterator();
        DeviceView placed;
        do
        {
            if (!iterator.hasNext())
                break;
            placed = iterator.next();
            if (placed.intersectsImage(deviceview.getImageRect()))
            {
                overlapping = true;
                break;
            }
        } while (true);
        if (!overlapping)
        {
            iterator = frontItems.iterator();
            do
            {
                if (!iterator.hasNext())
                    break;
                if (iterator.next().intersectsText(deviceview.getImageRect()))
                {
                    overlapping = true;
                    break;
                }
            } while (true);
        }
        if (!overlapping)
            backItems.add(deviceview);
    }

    /**
     * Uses the same order as isInBounds but skips the isOutside check, so it can return an item
     * that isInBounds rejects.
     */
    public Widget findElementAt(int x, int y)
    {
        Widget result = null;
        int j = visibleElements.size() - 1;
        do
        {
            if (j< 0)
                break;
            Widget widget = visibleElements.get(j);
            if (widget.containsTouch(x, y))
            {
                result = widget;
                break;
            }
            j--;
        } while (true);
        // Each later loop exits at once when an earlier loop found a result, so the first match in
        // topmost-first order wins.
        j= frontItems.size()-1;
        do
            {
                if (j< 0 || result !=null)
                    break;
                DeviceView deviceview = frontItems.get(j);
                if (deviceview.getTextRect().containsPoint(x, y))
                {
                    result = deviceview;
                    break;
                }
                j--;
            } while (true);
        j= backItems.size()-1;
        do
            {
                if (j< 0 || result !=null)
                    break;
                DeviceView deviceview = backItems.get(j);
                if (deviceview.getImageRect().containsPoint(x, y))
                {
                    result = deviceview;
                    break;
                }
                j--;
            } while (true);

        return result;
    }

    public boolean canMove(int localX, int localY)
    {
        // A widget grabs the gesture only if it is under the point, isActive2 holds and isRightOf
        // accepts the point. Otherwise the base class decides.
        Widget widget = findElementAt(localX, localY);
        if (widget != null && widget.isActive2() && widget.isRightOf(localX, localY))
        {
            pressed = widget;
            return true;
        } else
        {
            return super.canMove(localX, localY);
        }
    }

    Widget findElementById(long elementId, int mode)
    {
        // Pinned items are searched first; the first entry matching both id and mode is returned,
        // or null when none matches.
        for (Widget widget2 : pinnedElements)
        {
            if (widget2.getId() == elementId)
            {
                if (widget2.mode3 == mode)
                {
                    return widget2;
                }
            }

        }
        for (Widget widget : elements)
        {
            if (widget.getId() == elementId)
            {
                if (widget.mode3 == mode)
                {
                    return widget;
                }
            }

        }
        return null;
    }

    public boolean canSelect(int i, int j)
    {
        // Touch selection uses the click-checked search, not findElementAt.
        return isInBounds(i, j);
    }


    Vector getElementsInLayer(int layer)
    {
        // Collects pinned then free widgets whose mode3 equals layer, each group in ascending
        // zOrder.
        Vector vector = new Vector();
        Iterator iterator = pinnedElements.iterator();
        Button2 element;
        do
            {
                if (!iterator.hasNext())
                    break;
                element = (Widget) iterator.next();
                if (element.mode3 == layer)
                    vector.addElement(element);
            } while (true);
        iterator = elements.iterator();
        do
            {
                if (!iterator.hasNext())
                    break;
                element = (Widget) iterator.next();
                if (element.mode3 == layer)
                    vector.addElement(element);
            } while (true);
        return vector;
    }


    public Widget getSelected()
    {
        return selected;
    }

    public void requestRedraw(Widget widget)
    {
        // Only flags the widget; dirty is not set, so the draw lists are not rebuilt.
        widget.highlighted2 = true;
    }

    public void removeElement(Widget widget)
    {
        if (selected == widget)
            selected = null;
        // DeviceView instances are looked up only among pinned items and other widgets only among
        // free ones. A widget in neither list changes nothing except the selection and dirty.
        if (widget instanceof DeviceView)
        {
            if (pinnedElements.contains(widget))
            {
                widget.decrementDepth();
                // The depth counter decides disposal; for example, a counter of 2 drops to 1 and
                // dispose2 is skipped.
                if (widget.getDepthCounter() <= 0)
                {
                    pinnedElements.remove(widget);
                    widget.dispose2();
                }
                // Runs whether or not the counter reached zero, so the widget leaves the layer on
                // every call, and only dispose2 depends on the counter.
                pinnedElements.remove(widget);
            }
        } else if (elements.contains(widget))
        {
            widget.decrementDepth();
            if (widget.getDepthCounter() <= 0)
            {
                elements.remove(widget);
                widget.dispose2();
            }
            elements.remove(widget);
        }
        dirty = true;
    }

    public void setSelected(Widget widget)
    {
        selected = widget;
    }

    /**
     * Drops every element, pinned or free, and the selection.
     */
    public void clear()
    {
        // Widgets are disposed before the lists are emptied. backItems and frontItems keep their
        // entries until the dirty flag makes the next active paint rebuild them.
        for (Widget widget : elements)
            widget.dispose2();
        for (Widget widget : pinnedElements)
            widget.dispose2();
        elements.clear();
        pinnedElements.clear();
        visibleElements.clear();
        selected = null;
        dirty = true;
    }

    void sortElements()
    {
        // Collections.sort is stable, so widgets with equal zOrder keep their insertion order, and
        // ascending order puts the highest zOrder last.
        Collections.sort(pinnedElements, new Comparator<Widget>()
        {

            public int compare(Widget widget, Widget widget1)
            {
                return widget.zOrder - widget1.zOrder;
            }

        });
        Collections.sort(elements, new Comparator<Widget>()
        {
            public int compare(Widget widget, Widget widget1)
            {
                return widget.zOrder - widget1.zOrder;
            }
        });
    }

    // Rebuilds the lists of items to draw, walking pinned items from the top z-order down.
    void rebuildLists()
    {
        backItems.clear();
        frontItems.clear();
        if (pinnedElements.size() > 0)
        {
            // Culling uses a clone of the viewport rectangle.
            IntRect intrect = GameEngine.getNetworkManager().getViewport().clone();
            // i holds the zOrder level currently being placed, starting at the highest.
            int i = ((Widget) pinnedElements.getLast()).zOrder;
            Iterator<DeviceView> iterator = pinnedElements.descendingIterator();
            // labelIterator trails the main walk. A level's labels are placed only after every
            // icon at that level, and before icons of lower levels.
            Iterator<DeviceView> labelIterator = pinnedElements.descendingIterator();
            DeviceView lastVisible;
            for (DeviceView previousVisible = null; iterator.hasNext(); previousVisible = lastVisible)
            {
                DeviceView item = iterator.next();
                if (item.visible)
                {
                    // On reaching a new level, labels are placed for every item up to
                    // previousVisible, the last visible item of the level just finished. For
                    // example, with zOrders 3, 3, 1 walking down, both z3 icons are placed, then
                    // both z3 labels, then the z1 icon; the z1 label comes in the loop after this
                    // one.
                    if (item.zOrder != i && previousVisible != null)
                    {
                        do
                        {
                            if (!labelIterator.hasNext())
                                break;
                            DeviceView labelItem = labelIterator.next();
                            if (labelItem.visible)
                                if (labelItem.intersectsText(intrect))
                                    addLabelItem(labelItem);
                            if (labelItem == previousVisible)
                                break;
                        } while (true);
                        i = item.zOrder;
                    }
                    if (item.intersectsImage(intrect))
                        addIconItem(item);
                    lastVisible = item;
                } else
                {
                    lastVisible = previousVisible;
                }
            }

            // Places labels for items the main loop left behind, namely the lowest level.
            do
            {
                if (!labelIterator.hasNext())
                    break;
                DeviceView labelItem = labelIterator.next();
                if (labelItem.visible && labelItem.intersectsText(intrect))
                    addLabelItem(labelItem);
            } while (true);
        }
        // Free widgets are only culled against the viewport by their layout rectangle; no
        // collision test is applied to them.
        visibleElements.clear();
        if (elements.size() > 0)
        {
            IntRect intrect = GameEngine.getNetworkManager().getViewport().clone();
            Widget widget;
            for (Iterator<Widget> iterator = elements.iterator(); iterator.hasNext(); )
            {
                widget = iterator.next();
                if (widget.visible && intrect.overlaps(widget.getLayoutRect()))
                    visibleElements.add(widget);
            }

        }
        // The selection is appended even when culled or displaced, so it is painted last and
        // hit-tested first. A pinned selection goes to the labels list, any other to
        // visibleElements.
        if (selected != null)
            if (selected instanceof DeviceView)
            {
                if (!frontItems.contains(selected))
                    frontItems.add((DeviceView) selected);
            } else if (!visibleElements.contains(selected))
                visibleElements.add(selected);
        dirty = false;
    }

    public void refreshElements()
    {
        // Every widget recomputes its position, and dirty is set so the next active paint re-culls
        // against the current viewport.
        Iterator<? extends Widget> iterator = pinnedElements.iterator();
        GameEngine.getNetworkManager().getViewport();
        do
        {
            if (!iterator.hasNext())
                break;
            Widget widget = iterator.next();
            widget.refreshPosition();
        } while (true);
        iterator = elements.iterator();
        Widget widget;
        do
        {
            if (!iterator.hasNext())
                break;
            widget = iterator.next();
            widget.refreshPosition();
        } while (true);
        dirty = true;
    }

    public void setState(int i)
    {
        // The state value is not used; only positions are refreshed.
        refreshElements();
    }
}
