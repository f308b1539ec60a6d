/*
 * Lets the user resize an undecorated stage by dragging within EDGE_ZONE pixels of a scene edge.
 * install registers four scene event filters. A press on an edge stores the edge code and the
 * starting screen and stage geometry. Each drag recomputes the bounds from that stored state, and
 * release clears it. While maximized, presses, drags and moves are ignored. detectResizeEdge and
 * updateResizeCursor share the same edge codes, so the cursor matches the edge that a drag would
 * resize.
 */
package org.cyrafen.controller;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/** Own-chrome window resize: detects which edge the cursor is over and drags the stage. */
final class WindowResizeHandler {

    private static final double EDGE_ZONE = 6;

    private final Node sceneAnchor;
    private final Supplier<Stage> stageRef;
    private final BooleanSupplier maximized;
    private final Runnable onUserResize;

    /**
     * Null when no resize is in progress; otherwise one of n, s, e, w, ne, nw, se or sw.
     */
    private String resizeEdge;
    private double resizeScreenX, resizeScreenY;
    private double resizeStartX, resizeStartY, resizeStartW, resizeStartH;

    WindowResizeHandler(Node sceneAnchor, Supplier<Stage> stageRef,
                        BooleanSupplier maximized, Runnable onUserResize) {
        this.sceneAnchor = sceneAnchor;
        this.stageRef = stageRef;
        this.maximized = maximized;
        this.onUserResize = onUserResize;
    }

    /**
     * Must be called once the anchor is in a scene; otherwise it returns without installing
     * anything.
     */
    void install() {
        Scene scene = sceneAnchor.getScene();
        if (scene == null) return;

        // Filters run before the controls under the cursor, so consuming the press on an edge
        // keeps it from reaching them.
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() != MouseButton.PRIMARY || maximized.getAsBoolean()) return;
            String edge = detectResizeEdge(e.getSceneX(), e.getSceneY());
            if (edge == null) return;
            Stage stage = stageRef.get();
            if (stage == null) return;
            resizeEdge = edge;
            resizeScreenX = e.getScreenX();
            resizeScreenY = e.getScreenY();
            resizeStartX = stage.getX();
            resizeStartY = stage.getY();
            resizeStartW = stage.getWidth();
            resizeStartH = stage.getHeight();
            e.consume();
        });
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (resizeEdge == null || maximized.getAsBoolean()) return;
            Stage stage = stageRef.get();
            if (stage == null) return;
            // Deltas are measured from the press point, not the last drag event, so rounding does
            // not build up over many events.
            double dx = e.getScreenX() - resizeScreenX;
            double dy = e.getScreenY() - resizeScreenY;
            double newX = resizeStartX, newY = resizeStartY;
            double newW = resizeStartW, newH = resizeStartH;
            // Falls back to 600 x 400 when the stage has no positive minimum size.
            double minW = stage.getMinWidth() > 0 ? stage.getMinWidth() : 600;
            double minH = stage.getMinHeight() > 0 ? stage.getMinHeight() : 400;

            if (resizeEdge.contains("e"))  { newW = Math.max(minW, resizeStartW + dx); }
            // Example: startX 100, startW 800, dx +300 and minW 600 give newW 600 and newX 300, so
            // the right edge stays at 900.
            if (resizeEdge.contains("w"))  { newW = Math.max(minW, resizeStartW - dx); newX = resizeStartX + (resizeStartW - newW); }
            if (resizeEdge.contains("s"))  { newH = Math.max(minH, resizeStartH + dy); }
            if (resizeEdge.contains("n"))  { newH = Math.max(minH, resizeStartH - dy); newY = resizeStartY + (resizeStartH - newH); }

            stage.setX(newX);
            stage.setY(newY);
            stage.setWidth(newW);
            stage.setHeight(newH);
            if (onUserResize != null) onUserResize.run();
            e.consume();
        });
        scene.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            // Clears the edge on every release, even one that did not start a resize.
            resizeEdge = null;
            updateResizeCursor(e.getSceneX(), e.getSceneY());
        });
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            if (maximized.getAsBoolean()) return;
            updateResizeCursor(e.getSceneX(), e.getSceneY());
        });
    }

    private String detectResizeEdge(double sceneX, double sceneY) {
        Scene scene = sceneAnchor.getScene();
        if (scene == null) return null;
        double w = scene.getWidth();
        double h = scene.getHeight();
        boolean left = sceneX < EDGE_ZONE, right = sceneX > w - EDGE_ZONE;
        boolean top = sceneY < EDGE_ZONE, bottom = sceneY > h - EDGE_ZONE;
        // Corners are tested first, so a point inside both zones yields a diagonal code rather
        // than a single side.
        if (top && left)    return "nw";
        if (top && right)   return "ne";
        if (bottom && left) return "sw";
        if (bottom && right) return "se";
        if (left)   return "w";
        if (right)  return "e";
        if (top)    return "n";
        if (bottom) return "s";
        return null;
    }

    private void updateResizeCursor(double sceneX, double sceneY) {
        Scene scene = sceneAnchor.getScene();
        if (scene == null) return;
        // During a drag the stored edge keeps the resize cursor even after the pointer leaves the
        // edge zone.
        String edge = resizeEdge != null ? resizeEdge : detectResizeEdge(sceneX, sceneY);
        Cursor cursor = null;
        if (edge != null) {
            cursor = switch (edge) {
                case "n", "s" -> Cursor.V_RESIZE;
                case "e", "w" -> Cursor.H_RESIZE;
                // Both ends of each diagonal share one cursor shape.
                case "ne", "sw" -> Cursor.NE_RESIZE;
                case "nw", "se" -> Cursor.NW_RESIZE;
                default -> null;
            };
        }
        scene.setCursor(cursor != null ? cursor : Cursor.DEFAULT);
    }
}
