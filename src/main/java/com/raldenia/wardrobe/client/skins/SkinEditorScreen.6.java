package com.raldenia.wardrobe.client.skins;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Editor for a 64x64 skin with a 2D canvas mode and a 3D model mode. Each mouse handler checks the
 * shared colour picker first, then splits on editorMode, because hit testing and gesture rules
 * differ between the two views.
 */
public final class SkinEditorScreen extends WardrobeBaseScreen {

    private enum Tool {
        PENCIL,
        ERASER,
        FILL,
        EYEDROPPER,
        RECT_SELECT,
        LASSO,
        MOVE,
        SELECT_COLOR,
        GRADIENT
    }

    private enum EditorMode {
        TWO_D,
        THREE_D
    }

    private enum Panel {
        DRAW,
        SELECT,
        COLOR,
        EFFECTS,
        VIEW
    }

    private enum EditLayerTarget {
        INNER,
        OUTER,
        BOTH
    }

    private enum BrushShape {
        SQUARE,
        CIRCLE
    }

    private enum SymmetryMode {
        OFF,
        LEFT_RIGHT
    }

    private final String existingId;
    /**
     * One ARGB-style int per skin texel, indexed y * 64 + x, so 4096 entries cover 64 rows of 64.
     */
    private final int[] pixels = new int[4096];
    /**
     * Whole-image snapshots. One press-to-release gesture pushes at most one entry, so one undo
     * reverts a whole stroke, move or gradient.
     */
    private final Deque<int[]> undo = new ArrayDeque<>();
    private final Deque<int[]> redo = new ArrayDeque<>();
    private EditBox nameBox;
    private EditBox hexBox;
    private EditBox layerNameBox;
    private Tool tool = Tool.PENCIL;
    private EditorMode editorMode = EditorMode.TWO_D;
    private Panel panel = Panel.DRAW;
    private EditLayerTarget editLayerTarget = EditLayerTarget.INNER;
    private int brushSize = 1;
    private BrushShape brushShape = BrushShape.SQUARE;
    private SymmetryMode symmetryMode = SymmetryMode.OFF;
    private int modelScale = 92;
    /**
     * Screen pixels per skin texel on the 2D canvas. Pan deltas are divided by this value, and
     * scrolling keeps it within 2..8.
     */
    private int zoom = 6;
    private int panX;
    private int panY;
    private boolean painting;
    private boolean panning;
    /**
     * -1 marks "no previous point in this stroke". Every new press and every release resets it, so
     * a stroke never continues from an earlier one.
     */
    private int lastPaintX = -1;
    private int lastPaintY = -1;
    private double lastMouseX;
    private double lastMouseY;
    private float previewYaw;
    private float previewPitch;
    private boolean draggingPreview;
    private double previewLastX;
    private double previewLastY;
    private SkinHit last3DHit;
    private ModelPart gesture3DPart;
    private Face gesture3DFace;
    private boolean gesture3DOuter;
    private int layerScroll;
    private int effectsScroll;
    private int drawScroll;
    private int selectScroll;
    private int rightPanelScroll;
    private boolean draggingLayerScrollbar;
    private boolean previewDirty = true;
    /**
     * Parallel to pixels: selection[y * 64 + x] marks texel (x, y) as selected.
     */
    private final boolean[] selection = new boolean[4096];
    private boolean selectingRect;
    private boolean lassoing;
    private boolean movingSelection;
    private int selectionStartX = -1;
    private int selectionStartY = -1;
    private int selectionEndX = -1;
    private int selectionEndY = -1;
    private final List<int[]> lassoPoints = new ArrayList<>();
    /**
     * Copies of pixels and selection taken when a move starts. They are null outside a move, and
     * the pixel copy becomes the undo snapshot if the move ends with a nonzero offset.
     */
    private int[] moveBasePixels;
    private boolean[] moveBaseSelection;
    private int moveStartX;
    private int moveStartY;
    private int moveDx;
    private int moveDy;
    private boolean gradientDragging;
    private int gradientStartX = -1;
    private int gradientStartY = -1;
    private int gradientEndX = -1;
    private int gradientEndY = -1;
    /**
     * Image as it was before the gradient drag. It is null when no gradient drag is active, and it
     * is pushed as the undo entry on release.
     */
    private int[] gradientBasePixels;

    /**
     * x and y are skin texture coordinates. They index pixels and selection the same way the 2D
     * canvas coordinates do.
     */
    private record SkinHit(ModelPart part, Face face, boolean outer, int x, int y, double depth) { }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // The colour map and hue bar are tested before the mode split, so picking colours works
        // the same in 2D and 3D.
        if (button == 0 && insideColorMap(mouseX, mouseY)) {
            pickFromColorMap(mouseX, mouseY);
            return true;
        }
        if (button == 0 && insideHueBar(mouseX, mouseY)) {
            pickHue(mouseX);
            return true;
        }

        if (editorMode == EditorMode.THREE_D && handleLayerClick(mouseX, mouseY, button)) {
            return true;
        }

        if (editorMode == EditorMode.THREE_D) {
            if (button == 0 && inside3D(mouseX, mouseY)) {
                SkinHit hit = pick3D(mouseX, mouseY);
                // Any left click that lands on the model is consumed, even when the tool press
                // does nothing, so it never starts a rotation by mistake.
                if (hit != null) {
                    if (minecraft.hasAltDown()) {
                        pickColorAt(hit.x(), hit.y());
                    } else if (handle3DToolPress(hit)) {
                        return true;
                    }
                    return true;
                }
                // A left click that misses the model rotates the preview instead, the same as a
                // middle-button drag.
                draggingPreview = true;
                previewLastX = mouseX;
                previewLastY = mouseY;
                return true;
            }
            if (button == 2 && inside3D(mouseX, mouseY)) {
                draggingPreview = true;
                previewLastX = mouseX;
                previewLastY = mouseY;
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }

        if (button == 2 && insideCanvas(mouseX, mouseY)) {
            panning = true;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        if (button == 1 && insideCanvas(mouseX, mouseY)) {
            clearSelection();
            return true;
        }
        if (button == 0 && insideCanvas(mouseX, mouseY)) {
            int[] p = pixelAt(mouseX, mouseY);
            // A click inside the canvas bounds that maps to no texel is still consumed, so it
            // doesn't reach widgets underneath.
            if (p == null) return true;
            if (minecraft.hasAltDown()) {
                pickColorAt(p[0], p[1]);
                return true;
            }

            switch (tool) {
                case RECT_SELECT -> {
                    selectingRect = true;
                    selectionStartX = selectionEndX = p[0];
                    selectionStartY = selectionEndY = p[1];
                    return true;
                }
                case LASSO -> {
                    lassoing = true;
                    lassoPoints.clear();
                    lassoPoints.add(p);
                    return true;
                }
                case MOVE -> {
                    // A move can only start on a selected texel. Pressing elsewhere with MOVE does
                    // nothing but still consumes the click.
                    if (selection[p[1] * 64 + p[0]]) {
                        movingSelection = true;
                        moveBasePixels = pixels.clone();
                        moveBaseSelection = selection.clone();
                        moveStartX = p[0];
                        moveStartY = p[1];
                        moveDx = 0;
                        moveDy = 0;
                    }
                    return true;
                }
                case SELECT_COLOR -> {
                    selectByColor(p[0], p[1]);
                    return true;
                }
                case GRADIENT -> {
                    gradientDragging = true;
                    gradientStartX = gradientEndX = p[0];
                    gradientStartY = gradientEndY = p[1];
                    gradientBasePixels = pixels.clone();
                    return true;
                }
                // PENCIL, ERASER, FILL and EYEDROPPER fall through to the painting code below.
                // Every other tool has already returned.
                default -> {
                }
            }

            // Painting tools (pencil, eraser, fill, eyedropper)
            painting = true;
            lastPaintX = -1;
            lastPaintY = -1;
            // The snapshot is taken before the first dab, so the undo entry holds the image from
            // before the stroke.
            pushUndo();
            applyToolAt(mouseX, mouseY, true);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Starts a 3D gesture on the clicked face. The part, face and layer are recorded so later
     * drags can be limited to that face.
     */
    private boolean handle3DToolPress(SkinHit hit) {
        gesture3DPart = hit.part();
        gesture3DFace = hit.face();
        gesture3DOuter = hit.outer();

        switch (tool) {
            case PENCIL, ERASER, FILL, EYEDROPPER -> {
                painting = true;
                // Painting takes over the left button, so the drag must not also rotate the
                // preview.
                draggingPreview = false;
                last3DHit = null;
                lastPaintY = -1;
                lastPaintX = -1;
                pushUndo();
                applyToolAtHit(hit, true);
                return true;
            }
            case RECT_SELECT -> {
                selectingRect = true;
                selectionStartX = selectionEndX = hit.x();
                selectionStartY = selectionEndY = hit.y();
                return true;
            }
            case LASSO -> {
                lassoing = true;
                lassoPoints.clear();
                lassoPoints.add(new int[] {hit.x(), hit.y()});
                return true;
            }
            case MOVE -> {
                if (selection[hit.y() * 64 + hit.x()]) {
                    movingSelection = true;
                    moveBasePixels = pixels.clone();
                    moveBaseSelection = selection.clone();
                    moveStartX = hit.x();
                    moveStartY = hit.y();
                    moveDx = 0;
                    moveDy = 0;
                }
                return true;
            }
            case SELECT_COLOR -> {
                selectByColor(hit.x(), hit.y());
                return true;
            }
            case GRADIENT -> {
                gradientDragging = true;
                gradientStartX = gradientEndX = hit.x();
                gradientStartY = gradientEndY = hit.y();
                gradientBasePixels = pixels.clone();
                return true;
            }
        }
        // Every Tool value returns above. This line is only here to satisfy the compiler for a
        // switch statement.
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (button == 0 && insideColorMap(mouseX, mouseY)) {
            pickFromColorMap(mouseX, mouseY);
            return true;
        }
        if (button == 0 && insideHueBar(mouseX, mouseY)) {
            pickHue(mouseX);
            return true;
        }
        if (editorMode == EditorMode.THREE_D) {
            if (draggingLayerScrollbar && button == 0) {
                updateLayerScrollFromMouse(mouseY);
                return true;
            }
            if (draggingPreview && (button == 0 || button == 2)) {
                // Rotation is 0.75 per screen pixel: a 40 px horizontal drag adds 30 to yaw. Pitch
                // goes through clampPitch so the model can't flip over.
                previewYaw += (float) dragX * 0.75F;
                previewPitch = clampPitch(previewPitch - (float) dragY * 0.75F);
                previewLastX = mouseX;
                previewLastY = mouseY;
                return true;
            }
            if (button == 0) {
                SkinHit hit = pick3D(mouseX, mouseY);
                if (painting) {
                    // Painting follows the cursor onto any part or face. Only the selection-style
                    // gestures below are held to their starting face.
                    if (hit != null) applyToolAtHit(hit, false);
                    return true;
                }
                // Selection gestures only continue on the part and face where they started
                if (hit != null && hit.part() == gesture3DPart && hit.face() == gesture3DFace) {
                    if (selectingRect) {
                        selectionEndX = hit.x();
                        selectionEndY = hit.y();
                        return true;
                    }
                    if (lassoing) {
                        int[] p = new int[] {hit.x(), hit.y()};
                        // Repeated hits on the same texel are dropped, so the lasso path holds
                        // only distinct consecutive points.
                        if (lassoPoints.isEmpty()
                                || lassoPoints.get(lassoPoints.size() - 1)[0] != p[0]
                                || lassoPoints.get(lassoPoints.size() - 1)[1] != p[1]) {
                            lassoPoints.add(p);
                        }
                        return true;
                    }
                    if (movingSelection) {
                        moveDx = hit.x() - moveStartX;
                        moveDy = hit.y() - moveStartY;
                        applyMovePreview();
                        return true;
                    }
                    if (gradientDragging) {
                        gradientEndX = hit.x();
                        gradientEndY = hit.y();
                        applyGradientPreview();
                        return true;
                    }
                }
            }
            return super.mouseDragged(event, dragX, dragY);
        }
        if (panning && button == 2) {
            // The mouse delta is converted to texels: at zoom 6, a 30 px drag shifts the view by
            // 5. Each axis is clamped to 0..63.
            panX = clamp(panX - (int) Math.round((mouseX - lastMouseX) / zoom), 0, 63);
            panY = clamp(panY - (int) Math.round((mouseY - lastMouseY) / zoom), 0, 63);
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        if (button == 0 && selectingRect) {
            // The clamped lookup keeps selection endpoints on the edge texel when the cursor
            // leaves the canvas.
            int[] p = pixelAtClamped(mouseX, mouseY);
            selectionEndX = p[0];
            selectionEndY = p[1];
            return true;
        }
        if (button == 0 && lassoing) {
            int[] p = pixelAtClamped(mouseX, mouseY);
            if (lassoPoints.isEmpty() || lassoPoints.get(lassoPoints.size() - 1)[0] != p[0] || lassoPoints.get(lassoPoints.size() - 1)[1] != p[1]) {
                lassoPoints.add(p);
            }
            return true;
        }
        if (button == 0 && movingSelection) {
            int[] p = pixelAtClamped(mouseX, mouseY);
            moveDx = p[0] - moveStartX;
            moveDy = p[1] - moveStartY;
            applyMovePreview();
            return true;
        }
        if (button == 0 && gradientDragging) {
            int[] p = pixelAtClamped(mouseX, mouseY);
            gradientEndX = p[0];
            gradientEndY = p[1];
            applyGradientPreview();
            return true;
        }
        // Checked after the selection and gradient gestures, so only one of them handles a given
        // drag.
        if (painting && button == 0) {
            applyToolAt(mouseX, mouseY, false);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (editorMode == EditorMode.THREE_D) {
            // In 3D the release position isn't hit-tested again. Selections end at the last point
            // seen during the drag.
            if (button == 0 && selectingRect) {
                finishRectangleSelection();
                selectingRect = false;
            }
            if (button == 0 && lassoing) {
                finishLassoSelection();
                lassoing = false;
            }
            if (button == 0 && movingSelection) {
                // A move that ends where it started adds no undo entry and leaves redo intact.
                if (moveDx != 0 || moveDy != 0) {
                    addUndoSnapshot(moveBasePixels);
                    redo.clear();
                    previewDirty = true;
                }
                movingSelection = false;
                moveBasePixels = null;
                moveBaseSelection = null;
            }
            if (button == 0 && gradientDragging) {
                // Reapplied once more so the committed image matches the final endpoint before the
                // base snapshot goes on the undo stack.
                applyGradientPreview();
                if (gradientBasePixels != null) {
                    addUndoSnapshot(gradientBasePixels);
                    redo.clear();
                }
                gradientDragging = false;
                gradientBasePixels = null;
                previewDirty = true;
            }
            // Cleared on every release in 3D, whatever the button, so no gesture state carries
            // into the next press.
            painting = false;
            draggingPreview = false;
            draggingLayerScrollbar = false;
            lastPaintY = -1;
            lastPaintX = -1;
            last3DHit = null;
            gesture3DPart = null;
            gesture3DFace = null;
            return super.mouseReleased(event);
        }
        if (button == 0 && selectingRect) {
            int[] p = pixelAtClamped(mouseX, mouseY);
            selectionEndX = p[0];
            selectionEndY = p[1];
            finishRectangleSelection();
            selectingRect = false;
        }
        if (button == 0 && lassoing) {
            int[] p = pixelAtClamped(mouseX, mouseY);
            // The release point is added without the duplicate check used during drags, so the
            // path may end with a repeated point.
            lassoPoints.add(p);
            finishLassoSelection();
            lassoing = false;
        }
        if (button == 0 && movingSelection) {
            if (moveDx != 0 || moveDy != 0) {
                addUndoSnapshot(moveBasePixels);
                redo.clear();
                previewDirty = true;
            }
            movingSelection = false;
            moveBasePixels = null;
            moveBaseSelection = null;
        }
        if (button == 0 && gradientDragging) {
            int[] p = pixelAtClamped(mouseX, mouseY);
            gradientEndX = p[0];
            gradientEndY = p[1];
            applyGradientPreview();
            if (gradientBasePixels != null) {
                addUndoSnapshot(gradientBasePixels);
                redo.clear();
            }
            gradientDragging = false;
            gradientBasePixels = null;
            previewDirty = true;
        }
        painting = false;
        panning = false;
        draggingPreview = false;
        lastPaintY = -1;
        lastPaintX = -1;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The right panel's hit area reaches 4 px past each side of its width. It is checked
        // first, so scrolling there never zooms the view behind it.
        if (mouseX >= rightX() - 4 && mouseX < rightX() + rightW() + 4
                && mouseY >= rightPanelViewportTop() && mouseY < rightPanelViewportBottom()) {
            rightPanelScroll = clamp(rightPanelScroll + (scrollY > 0 ? -18 : 18), 0, maxRightPanelScroll());
            // Widgets are rebuilt so their positions reflect the new scroll offset.
            init();
            return true;
        }
        if (editorMode == EditorMode.THREE_D && insideLayerList(mouseX, mouseY)) {
            layerScroll = clamp(layerScroll + (scrollY > 0 ? -layerRowHeight() : layerRowHeight()), 0, maxLayerScroll());
            return true;
        }
        if (panel == Panel.EFFECTS && mouseX >= leftX() && mouseX < leftX() + leftW() && mouseY >= 26) {
            effectsScroll = clamp(effectsScroll + (scrollY > 0 ? -12 : 12), 0, maxEffectsScroll());
            init();
            return true;
        }
        if (panel == Panel.SELECT && mouseX >= leftX() && mouseX < leftX() + leftW() + 5 && mouseY >= 26 && mouseY < height - 16) {
            selectScroll = clamp(selectScroll + (scrollY > 0 ? -12 : 12), 0, maxSelectScroll());
            init();
            return true;
        }
        if (panel == Panel.DRAW && mouseX >= leftX() && mouseX < leftX() + leftW() + 5 && mouseY >= 26 && mouseY < height - 16) {
            drawScroll = clamp(drawScroll + (scrollY > 0 ? -12 : 12), 0, maxDrawScroll());
            init();
            return true;
        }
        if (editorMode == EditorMode.THREE_D && inside3D(mouseX, mouseY)) {
            // Each wheel notch changes the model scale by 6, between 48 and maxModelScale().
            modelScale = clamp(modelScale + (scrollY > 0 ? 6 : -6), 48, maxModelScale());
            return true;
        }
        if (editorMode == EditorMode.TWO_D && insideCanvas(mouseX, mouseY)) {
            zoom = clamp(zoom + (scrollY > 0 ? 1 : -1), 2, 8);
            // After a zoom change, the pan is re-clamped so the visible window stays inside 64
            // texels. For example, canvasSide 384 at zoom 6 shows 64 texels, so the pan becomes 0.
            // Math.max stops the width reaching 0 when the canvas is narrower than one zoomed
            // texel.
            panX = clamp(panX, 0, 64 - Math.max(1, canvasSide() / zoom));
            panY = clamp(panY, 0, 64 - Math.max(1, canvasSide() / zoom));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // While any text box has focus, every key goes to the default handling, so typed letters
        // never trigger editor shortcuts.
        if ((nameBox != null && nameBox.isFocused()) || (hexBox != null && hexBox.isFocused()) || (layerNameBox != null && layerNameBox.isFocused())) return super.keyPressed(event);
        if (minecraft.hasControlDown()) {
            if (key == GLFW.GLFW_KEY_Z) { undo(); return true; }
            if (key == GLFW.GLFW_KEY_Y) { redo(); return true; }
            if (key == GLFW.GLFW_KEY_C) { copySelection(); return true; }
            if (key == GLFW.GLFW_KEY_V) { pasteSelection(); return true; }
            // Ctrl+S saves as a new skin when there is no existing id, or when Shift is held.
            // Otherwise it saves over the existing one.
            if (key == GLFW.GLFW_KEY_S) { save(existingId == null || minecraft.hasShiftDown()); return true; }
            if (key == GLFW.GLFW_KEY_A) { selectAllVisible(); return true; }
            if (key == GLFW.GLFW_KEY_P) { exportProject(); return true; }
            if (key == GLFW.GLFW_KEY_O) { importProjectOrPng(); return true; }
            if (key == GLFW.GLFW_KEY_E) { exportPng(); return true; }
        } else {
            if (key == GLFW.GLFW_KEY_P) { activateShortcut(Tool.PENCIL, Panel.DRAW); return true; }
            if (key == GLFW.GLFW_KEY_E) { activateShortcut(Tool.ERASER, Panel.DRAW); return true; }
            if (key == GLFW.GLFW_KEY_F) { activateShortcut(Tool.FILL, Panel.DRAW); return true; }
            if (key == GLFW.GLFW_KEY_I) { activateShortcut(Tool.EYEDROPPER, Panel.DRAW); return true; }
            if (key == GLFW.GLFW_KEY_R) { activateShortcut(Tool.RECT_SELECT, Panel.SELECT); return true; }
            if (key == GLFW.GLFW_KEY_L) { activateShortcut(Tool.LASSO, Panel.SELECT); return true; }
            if (key == GLFW.GLFW_KEY_M) { activateShortcut(Tool.MOVE, Panel.SELECT); return true; }
            if (key == GLFW.GLFW_KEY_G) { activateShortcut(Tool.GRADIENT, Panel.EFFECTS); return true; }
            // Settings shown by widgets are followed by init() so the controls update to the new
            // value.
            if (key == GLFW.GLFW_KEY_X) { symmetryMode = symmetryMode == SymmetryMode.OFF ? SymmetryMode.LEFT_RIGHT : SymmetryMode.OFF; init(); return true; }
            if (key == GLFW.GLFW_KEY_B) { brushShape = brushShape == BrushShape.SQUARE ? BrushShape.CIRCLE : BrushShape.SQUARE; init(); return true; }
            // The bracket keys step the brush size within 1..8. The number keys jump straight to
            // sizes 1 to 4.
            if (key == GLFW.GLFW_KEY_LEFT_BRACKET) { brushSize = clamp(brushSize - 1, 1, 8); init(); return true; }
            if (key == GLFW.GLFW_KEY_RIGHT_BRACKET) { brushSize = clamp(brushSize + 1, 1, 8); init(); return true; }
            if (key == GLFW.GLFW_KEY_1) { brushSize = 1; init(); return true; }
            if (key == GLFW.GLFW_KEY_2) { brushSize = 2; init(); return true; }
            if (key == GLFW.GLFW_KEY_3) { brushSize = 3; init(); return true; }
            if (key == GLFW.GLFW_KEY_4) { brushSize = 4; init(); return true; }
            if (key == GLFW.GLFW_KEY_T) { setEditorMode(editorMode == EditorMode.TWO_D ? EditorMode.THREE_D : EditorMode.TWO_D); return true; }
            // Q cycles the edited layer: INNER, then OUTER, then BOTH, then back to INNER.
            if (key == GLFW.GLFW_KEY_Q) { editLayerTarget = switch (editLayerTarget) { case INNER -> EditLayerTarget.OUTER; case OUTER -> EditLayerTarget.BOTH; case BOTH -> EditLayerTarget.INNER; }; init(); return true; }
            if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_0) { resetEditorView(); return true; }
            if (key == GLFW.GLFW_KEY_F1) { minecraft.gui.setScreen(new ShortcutsScreen(this)); return true; }
        }
        return super.keyPressed(event);
    }

}
