/*
 * Tracks the screen currently shown and switches to a new one when setParent is given a screen or
 * a panel view. On each switch the outgoing screen gets onResume and the incoming one gets onHide.
 * The incoming screen's Displayable is handed to the snapshot codec's setMainView. Panel views
 * switch to their root view, or fall back to GameEngine.displayView when that root is null, and
 * are then sized into the display's bounds. getHost and findParent resolve a screen root (type 1)
 * to its panel view.
 */
package app.core;

import app.GameEngine;
import app.drawing2.Displayable;
import app.ui2.PanelView;
import app.ui2.Screen;
import app.ui2.ScreenRoot;
import app.ui2.ViewHost;
import app.ui3.Dismissable;
import app.util.IntRect;

public class ScreenNavigator implements ViewHost {
    public Screen current = null;

    @Override
    public void setParent(Dismissable source) {

        // Records how far the switch got (0, 2, 4 or 5), so the error log shows which step failed.
        int stage = 0;
        try {

            if (current == source) {
                return;
            }

            // type 2 is a panel view, anything else is a screen
            if (source.getType() == 2) {
                PanelView panel = (PanelView) source;
                Screen next = panel.getRootView();

                if (next != current) {
                    // A panel without a root view falls back to the display view, unless that view
                    // is already current.
                    if (next == null) {
                        if (current != GameEngine.displayView) {
                            current.onResume();
                            current = GameEngine.displayView;
                            Displayable displ = current.getDisplayable();

                            GameEngine.createSnapshotCodec().setMainView(displ);
                            current.onHide();
                        }
                    } else {
                        stage = 2;
                        if (current != null) {
                            current.onResume();
                        }
                        current = next;
                        Displayable displ = current.getDisplayable();
                        GameEngine.createSnapshotCodec().setMainView(displ);
                        current.onHide();
                    }
                }


                stage = 4;
                // Placement runs even when the current screen did not change.
                transitionTo(panel);


            } else {
                stage = 5;


                // Any source that is not type 2 is treated as a Screen.
                Screen currentScreen = (Screen) source;

                if (current != null) {
                    current.onResume();
                }

                current = currentScreen;

                Displayable displ = currentScreen.getDisplayable();

                GameEngine.createSnapshotCodec().setMainView(displ);

                currentScreen.onHide();


            }
        } catch (Exception e) {
            GameEngine.logErrorStage(-2035, e, stage);
        }


    }


    @Override
    public Screen getModel() {
        return current;
    }

    @Override
    public Displayable getPalette() {

        if (current != null) {
            return current.getDisplayable();
        }


        return null;

    }

    @Override
    public Dismissable getHost() {

        if (current != null) {
            // type 1 is a screen root holding panel views
            if (current.getType() == 1) {
                // If the active panel has no root view yet, it is added to the root and the active
                // panel is fetched again.
                PanelView parent = (PanelView) ((ScreenRoot) current).getActivePrimaryView();
                if (parent.getRootView() == null) {
                    ((ScreenRoot) current).addListener(parent);
                    parent = (PanelView) ((ScreenRoot) current).getActivePrimaryView();
                }
                return (Dismissable) parent;
            } else {
                return current;
            }
        }


        return null;


    }

    @Override
    public Dismissable findParent(Class cls) {

        if (current != null) {
            if (current.getType() == 1) {
                PanelView parent = null;


                // Adds each matching panel that lacks a root view until the lookup finds none or
                // finds one that has a root. The loop ends only if addListener leads to one of
                // those results. A type-1 screen with no match yields null.
                while ((parent = ((ScreenRoot) current).findPrimaryView(cls)) != null && parent.getRootView() == null) {

                    ((ScreenRoot) current).addListener(parent);


                }


                return (Dismissable) parent;


            } else {
                return current;
            }
        }


        return null;
    }

    /**
     * No-op without a current screen. MainLoop calls resumeCurrent and then this method on every
     * unpaused tick.
     */
    public void pauseCurrent() {


        if (current != null) {
            current.onShow2();
        }


    }

    /**
     * Forwards to the current screen's onDispose; does nothing when there is no current screen.
     */
    public void resumeCurrent() {

        if (current != null) {
            current.onDispose();
        }

    }

    void transitionTo(PanelView view) {

        ScreenRoot cur = GameEngine.displayView;

        // The topmost panel is the one placed, not the panel that was passed in.
        view = (PanelView) view.getTopPanel();

        // Panels are sized to the display view's bounds.
        IntRect bounds = cur.bounds;

        placeView(view, bounds.x, bounds.y, bounds.width, bounds.height);


    }

    /**
     * Requires the current screen to be a ScreenRoot. A destroyed view is not added, and a
     * localized trace message is logged instead.
     */
    void placeView(PanelView view, int x, int y, int width, int height) {
        if (!view.destroyed) {

            view.setBounds(x, y, width, height);


            ((ScreenRoot) current).addView(view);
        } else {
            GameEngine.logTrace(GameEngine.getLocalizedString(1080));


        }

    }


}
