package com.raldenia.wardrobe.client.skins;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The skin editor — direct pixel painting on the classic 64x64 Minecraft player skin layout,
 * with undo/redo, layer targets, brushes, symmetry and colour effects.
 */
public final class SkinEditorScreen extends WardrobeBaseScreen {
    private static final int GRID = 64;
    private static final int MAX_UNDO = 50;

    private enum EditorMode { TWO_D, THREE_D }
    private enum Face { FRONT, RIGHT, BACK, LEFT, TOP, BOTTOM }
    private enum ModelPart { HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG }
    private enum EditLayerTarget { INNER, OUTER, BOTH }
    private enum BrushShape { SQUARE, CIRCLE }
    private enum SymmetryMode { OFF, LEFT_RIGHT }

    /**
     * Indexed y * GRID + x.
     */
    private final int[] pixels = new int[GRID * GRID];
    private final Deque<int[]> undo = new ArrayDeque<>();
    private final Deque<int[]> redo = new ArrayDeque<>();
    private EditorMode editorMode = EditorMode.TWO_D;
    private EditLayerTarget editLayerTarget = EditLayerTarget.INNER;
    private int brushSize = 1;
    private BrushShape brushShape = BrushShape.SQUARE;
    private SymmetryMode symmetryMode = SymmetryMode.OFF;
    private final Deque<Integer> recentColors = new ArrayDeque<>();
    private final List<Integer> favoriteColors = new ArrayList<>();
    private int currentColor = rgba(255, 255, 255, 255);
    private int gradientColor = rgba(0, 0, 0, 255);
    private boolean showBase = true;
    private boolean showOuter = true;
    private ModelPart gesture3DPart;
    private Face gesture3DFace;
    private boolean gesture3DOuter;
    private boolean previewDirty = true;
    /**
     * Same indexing as pixels.
     */
    private final boolean[] selection = new boolean[GRID * GRID];
    private int[] moveBasePixels;
    private boolean[] moveBaseSelection;
    private int moveDx;
    private int moveDy;

    private final List<EditorLayer> editorLayers = new ArrayList<>();
    private int activeLayer;
    /**
     * -1 until a gradient is started.
     */
    private int gradientStartX = -1;
    private int gradientStartY = -1;
    private int gradientEndX = -1;
    private int gradientEndY = -1;
    private int[] gradientBasePixels;

    private void mirrorSelection(boolean horizontal) {
        if (activeLayerLocked()) {
            error("Unlock the active layer before editing it.");
            return;
        }
        if (!hasSelection()) {
            error("Select pixels to mirror first.");
            return;
        }
        // Bounding box of the selection; the mirror happens inside it.
        int minX = GRID;
        int minY = GRID;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                if (selection[y * GRID + x]) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        pushUndo();
        // Snapshots are taken before clearSelection, and selected pixels are made transparent
        // first. The mirrored copy then overwrites only its targets, so vacated cells are left
        // empty.
        int[] before = pixels.clone();
        boolean[] selected = selection.clone();
        clearSelection();
        for (int i = 0; i < GRID * GRID; i++) {
            if (selected[i]) {
                pixels[i] = 0;
            }
        }
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int index = y * GRID + x;
                if (selected[index]) {
                    // Mirror inside the selection's bounding box. Example: minX=10, maxX=13 moves
                    // x=11 to 12 and x=10 to 13.
                    int targetX = horizontal ? minX + maxX - x : x;
                    int targetY = horizontal ? y : minY + maxY - y;
                    pixels[targetY * GRID + targetX] = before[index];
                    selection[targetY * GRID + targetX] = true;
                }
            }
        }
        redo.clear();
        previewDirty = true;
    }

    private void applyMovePreview() {
        if (activeLayerLocked()) {
            return;
        }
        if (moveBasePixels == null || moveBaseSelection == null) {
            return;
        }
        // Start from the snapshot taken when the move began, so repeated previews with a changing
        // offset never stack. Pixels moved off the grid are dropped, along with their selection.
        System.arraycopy(moveBasePixels, 0, pixels, 0, GRID * GRID);
        for (int i = 0; i < GRID * GRID; i++) {
            selection[i] = false;
        }
        for (int i = 0; i < GRID * GRID; i++) {
            if (moveBaseSelection[i]) {
                pixels[i] = 0;
            }
        }
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                int index = y * GRID + x;
                if (moveBaseSelection[index]) {
                    int targetX = x + moveDx;
                    int targetY = y + moveDy;
                    if (targetX >= 0 && targetX < GRID && targetY >= 0 && targetY < GRID) {
                        pixels[targetY * GRID + targetX] = moveBasePixels[index];
                        selection[targetY * GRID + targetX] = true;
                    }
                }
            }
        }
        previewDirty = true;
    }

    private void applyGradientPreview() {
        if (gradientBasePixels == null) {
            return;
        }
        // Restore the base first so each drag update replaces the previous preview. Only the
        // rectangle between the two endpoints is painted.
        System.arraycopy(gradientBasePixels, 0, pixels, 0, GRID * GRID);
        int dx = gradientEndX - gradientStartX;
        int dy = gradientEndY - gradientStartY;
        double lengthSquared = (double) dx * dx + (double) dy * dy;
        int minX = Math.min(gradientStartX, gradientEndX);
        int maxX = Math.max(gradientStartX, gradientEndX);
        int minY = Math.min(gradientStartY, gradientEndY);
        int maxY = Math.max(gradientStartY, gradientEndY);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                if (effectPixelEditable(x, y)) {
                    // Projection of the pixel onto the gradient line, clamped to 0..1.
                    double t = Math.max(0.0,
                            Math.min(1.0,
                            lengthSquared <= 0.0 ? 0.0
                            : ((double) (x - gradientStartX) * dx + (double) (y - gradientStartY) * dy) / lengthSquared));
                    pixels[y * GRID + x] = lerpColor(currentColor, gradientColor, t);
                }
            }
        }
        previewDirty = true;
    }

    private static int lerpColor(int from, int to, double t) {
        // Colours are read with red in the low byte and alpha in the top byte. All four channels
        // are blended, and rounding makes 0 to 255 at t=0.5 give 128.
        int r = from & 0xFF;
        int g = from >>> 8 & 0xFF;
        int b = from >>> 16 & 0xFF;
        int a = from >>> 24 & 0xFF;
        return rgba((int) Math.round(r + ((to & 0xFF) - r) * t), (int) Math.round(g + ((to >>> 8 & 0xFF) - g) * t),
                (int) Math.round(b + ((to >>> 16 & 0xFF) - b) * t),
                (int) Math.round(a + ((to >>> 24 & 0xFF) - a) * t));
    }

    private void applyNoise() {
        pushUndo();
        Random random = new Random();
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                if (effectPixelEditable(x, y)) {
                    int index = y * GRID + x;
                    int color = pixels[index];
                    int alpha = color >>> 24 & 0xFF;
                    if (alpha != 0) {
                        // nextInt(33) - 16 gives -16..16 inclusive. The same offset goes to all
                        // three channels, and alpha is kept. Fully transparent pixels are left
                        // alone.
                        int offset = random.nextInt(33) - 16;
                        pixels[index] = rgba(clamp((color & 0xFF) + offset, 0, 255), clamp((color >>> 8 & 0xFF) + offset, 0, 255),
                                clamp((color >>> 16 & 0xFF) + offset, 0, 255), alpha);
                    }
                }
            }
        }
        redo.clear();
        previewDirty = true;
    }

    private void applyDither() {
        pushUndo();
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                if (effectPixelEditable(x, y)) {
                    int index = y * GRID + x;
                    if ((pixels[index] >>> 24 & 0xFF) != 0) {
                        // Checkerboard of the current and gradient colours.
                        pixels[index] = ((x + y) & 1) == 0 ? currentColor : gradientColor;
                    }
                }
            }
        }
        redo.clear();
        previewDirty = true;
    }

    private void applyAutoShade() {
        pushUndo();
        // Neighbours are counted from the unshaded copy, so darkening one pixel does not change
        // the count for the next. Counts are in texture space, and the grid edge counts as an
        // empty neighbour.
        int[] source = pixels.clone();
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                int index = y * GRID + x;
                int color = source[index];
                int alpha = color >>> 24 & 0xFF;
                if (alpha != 0 && effectPixelEditable(x, y)) {
                    // Count opaque neighbours: edges get darker, interiors slightly lighter.
                    int neighbours = 0;
                    if (x > 0 && (source[index - 1] >>> 24 & 0xFF) > 0) {
                        neighbours++;
                    }
                    if (x < GRID - 1 && (source[index + 1] >>> 24 & 0xFF) > 0) {
                        neighbours++;
                    }
                    if (y > 0 && (source[index - GRID] >>> 24 & 0xFF) > 0) {
                        neighbours++;
                    }
                    if (y < GRID - 1 && (source[index + GRID] >>> 24 & 0xFF) > 0) {
                        neighbours++;
                    }
                    // Example for a channel of 200: two or fewer neighbours give 168, three give
                    // 188, four give 210 (clamped at 255).
                    double factor = neighbours <= 2 ? 0.84 : neighbours == 3 ? 0.94 : 1.05;
                    pixels[index] = rgba(clamp((int) Math.round((color & 0xFF) * factor), 0, 255),
                            clamp((int) Math.round((color >>> 8 & 0xFF) * factor), 0, 255),
                            clamp((int) Math.round((color >>> 16 & 0xFF) * factor), 0, 255), alpha);
                }
            }
        }
        redo.clear();
        previewDirty = true;
    }

    private static float[] toHsv(int color) {
        float r = (color & 0xFF) / 255.0F;
        float g = (color >>> 8 & 0xFF) / 255.0F;
        float b = (color >>> 16 & 0xFF) / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float delta = max - Math.min(r, Math.min(g, b));
        float hue = 0.0F;
        if (delta != 0.0F) {
            if (max == r) {
                // Java's % keeps the dividend's sign, so a negative result is wrapped into 0..1
                // below. Example: pure red gives hue 0 and pure green gives 1/3.
                hue = (g - b) / delta % 6.0F / 6.0F;
            } else if (max == g) {
                hue = ((b - r) / delta + 2.0F) / 6.0F;
            } else {
                hue = ((r - g) / delta + 4.0F) / 6.0F;
            }
            if (hue < 0.0F) {
                hue += 1.0F;
            }
        }
        return new float[]{hue, max == 0.0F ? 0.0F : delta / max, max};
    }

    private static int fromHsv(float hue, float saturation, float value, int alpha) {
        float scaled = hue * 6.0F;
        // A hue of exactly 1.0 gives sector 6, and % 6 folds it back to sector 0, the same as hue
        // 0.
        int sector = (int) Math.floor(scaled);
        float fraction = scaled - sector;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - fraction * saturation);
        float t = value * (1.0F - (1.0F - fraction) * saturation);
        float r;
        float g;
        float b;
        switch (sector % 6) {
            case 0:
                r = value;
                g = t;
                b = p;
                break;
            case 1:
                r = q;
                g = value;
                b = p;
                break;
            case 2:
                r = p;
                g = value;
                b = t;
                break;
            case 3:
                r = p;
                g = q;
                b = value;
                break;
            case 4:
                r = t;
                g = p;
                b = value;
                break;
            default:
                r = value;
                g = p;
                b = q;
                break;
        }
        return rgba(Math.round(r * 255.0F), Math.round(g * 255.0F), Math.round(b * 255.0F), alpha);
    }

    private void addUndoSnapshot(int[] snapshot) {
        if (snapshot == null) {
            return;
        }
        // A clone is stored so later edits to pixels cannot change the snapshot. Beyond MAX_UNDO,
        // the oldest entry is dropped.
        undo.addLast(snapshot.clone());
        while (undo.size() > MAX_UNDO) {
            undo.removeFirst();
        }
    }

    private void floodFill(int x, int y, int target, int replacement) {
        // Filling a colour with itself would change nothing.
        if (target == replacement) {
            return;
        }
        boolean[] visited = new boolean[GRID * GRID];
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(y * GRID + x);
        while (!queue.isEmpty()) {
            int index = queue.removeFirst();
            // visited ensures each index is handled once. Matching is on the exact packed value,
            // alpha included, and non-editable pixels stop the fill.
            if (index >= 0 && index < GRID * GRID && !visited[index]) {
                visited[index] = true;
                int px = index % GRID;
                int py = index / GRID;
                if (pixels[index] == target && pixelEditable(px, py)) {
                    pixels[index] = replacement;
                    // Edge checks stop a step from wrapping onto the neighbouring row.
                    if (px > 0) {
                        queue.add(index - 1);
                    }
                    if (px < GRID - 1) {
                        queue.add(index + 1);
                    }
                    if (py > 0) {
                        queue.add(index - GRID);
                    }
                    if (py < GRID - 1) {
                        queue.add(index + GRID);
                    }
                }
            }
        }
    }

    private boolean paintLayerPixel(int x, int y) {
        Part part = partAt(x, y);
        // OTHER areas are never painted, whatever the target.
        return part.group != Group.OTHER && targetAllowsOuter(part.outer);
    }

    private String editLayerLabel() {
        return switch (editLayerTarget) {
            case INNER -> "Inner";
            case OUTER -> "Outer";
            case BOTH -> "Both";
        };
    }

    private boolean targetAllowsOuter(boolean outer) {
        return editLayerTarget == EditLayerTarget.BOTH
                || (outer ? editLayerTarget == EditLayerTarget.OUTER : editLayerTarget == EditLayerTarget.INNER);
    }

    private void applyBrush(int x, int y, boolean erase) {
        // Integer division rounds toward zero, so size 3 gives offset -1 (x-1..x+1). Size 4 also
        // gives -1 (x-1..x+2), so even brushes reach one pixel further right and down.
        int offset = -(brushSize - 1) / 2;
        // In 3D mode the stroke stays on the face it started on.
        int[] region = editorMode == EditorMode.THREE_D && gesture3DPart != null && gesture3DFace != null
                ? uvRegion(gesture3DPart, gesture3DFace, gesture3DOuter) : null;
        for (int row = 0; row < brushSize; row++) {
            for (int col = 0; col < brushSize; col++) {
                int px = x + offset + col;
                int py = y + offset + row;
                if (brushShape == BrushShape.CIRCLE && brushSize > 1) {
                    double center = (brushSize - 1) / 2.0;
                    double dx = col - center;
                    double dy = row - center;
                    // The extra 0.25 trims only the corners. Size 3 has centre 1 and radius 1.25,
                    // so corner cells at distance squared 2 exceed 1.5625 and a plus shape is
                    // painted.
                    double radius = Math.max(0.5, (brushSize - 1) / 2.0 + 0.25);
                    if (dx * dx + dy * dy > radius * radius) {
                        continue;
                    }
                }
                // The region is {u, v, width, height}; brush cells outside the starting face are
                // dropped.
                if (region == null || px >= region[0] && px < region[0] + region[2] && py >= region[1] && py < region[1] + region[3]) {
                    applyPaintPixelWithSymmetry(px, py, erase ? 0 : currentColor);
                }
            }
        }
    }

    private void applyPaintPixelWithSymmetry(int x, int y, int color) {
        // The bounds check comes first so brush cells that spill off the grid are ignored. The
        // mirror is written only if it is editable too.
        if (x < 0 || x >= GRID || y < 0 || y >= GRID || !pixelEditable(x, y)) {
            return;
        }
        pixels[y * GRID + x] = color;
        if (symmetryMode == SymmetryMode.LEFT_RIGHT) {
            int[] mirror = mirroredSkinPixel(x, y);
            if (mirror != null && pixelEditable(mirror[0], mirror[1])) {
                pixels[mirror[1] * GRID + mirror[0]] = color;
            }
        }
    }

    private void floodFillWithSymmetry(int x, int y, int target, int replacement) {
        floodFill(x, y, target, replacement);
        if (symmetryMode != SymmetryMode.LEFT_RIGHT) {
            return;
        }
        int[] mirror = mirroredSkinPixel(x, y);
        if (mirror == null || !pixelEditable(mirror[0], mirror[1])) {
            return;
        }
        // The mirrored fill uses the colour now at the mirrored pixel as its target, because the
        // other side may be a different colour. If the first fill already reached that pixel, it
        // now holds the replacement and the second fill does nothing.
        floodFill(mirror[0], mirror[1], pixels[mirror[1] * GRID + mirror[0]], replacement);
    }

    private int[] mirroredSkinPixel(int x, int y) {
        // Skin UVs are unwrapped boxes, not a straight left/right image. Convert based on the
        // exact body-part face, otherwise arms/legs jump between unrelated rectangles.
        for (boolean outer : new boolean[]{false, true}) {
            for (ModelPart part : ModelPart.values()) {
                for (Face face : Face.values()) {
                    int[] uv = uvRegion(part, face, outer);
                    if (uv == null || x < uv[0] || x >= uv[0] + uv[2] || y < uv[1] || y >= uv[1] + uv[3]) {
                        continue;
                    }
                    int rx = x - uv[0];
                    int ry = y - uv[1];
                    ModelPart mirrorPart = switch (part) {
                        case RIGHT_ARM -> ModelPart.LEFT_ARM;
                        case LEFT_ARM -> ModelPart.RIGHT_ARM;
                        case RIGHT_LEG -> ModelPart.LEFT_LEG;
                        case LEFT_LEG -> ModelPart.RIGHT_LEG;
                        default -> part;
                    };
                    Face mirrorFace = switch (face) {
                        case RIGHT -> Face.LEFT;
                        case LEFT -> Face.RIGHT;
                        default -> face;
                    };
                    int[] other = uvRegion(mirrorPart, mirrorFace, outer);
                    if (other == null) {
                        return null;
                    }
                    // Flip the column inside the matching face but keep the row. Offsets are
                    // clamped to the mirror face's size. Example: a face at u=40, 4 wide, rx=0
                    // maps to u=43.
                    rx = other[0] + (other[2] - 1 - Math.min(rx, other[2] - 1));
                    ry = other[1] + Math.min(ry, other[3] - 1);
                    return new int[]{rx, ry};
                }
            }
        }
        return null;
    }

    private void setCurrentColor(int argb, boolean remember) {
        currentColor = argb;
        rgbToHsv();
        syncHex();
        if (remember) {
            rememberRecentColor(currentColor);
        }
    }

    private void rememberRecentColor(int color) {
        // Transparent colours are not remembered. A repeated colour moves to the front, and the
        // list keeps at most 8.
        if (((color >>> 24) & 0xFF) == 0) {
            return;
        }
        recentColors.remove(color);
        recentColors.addFirst(color);
        while (recentColors.size() > 8) {
            recentColors.removeLast();
        }
    }

    private void saveFavoriteColor() {
        int color = currentColor;
        // Remove by value, not index: favoriteColors is a List, so remove(int) would drop the
        // entry at that position instead of the colour.
        favoriteColors.remove(Integer.valueOf(color));
        favoriteColors.add(0, color);
        while (favoriteColors.size() > 8) {
            favoriteColors.remove(favoriteColors.size() - 1);
        }
        init();
    }

    private void extractSkinPalette() {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int color : compositePixels()) {
            if (((color >>> 24) & 0xFF) == 0) {
                continue;
            }
            counts.merge(color, 1, Integer::sum);
        }
        favoriteColors.clear();
        // The eight most frequent opaque colours of the composite replace the favourites. The
        // order among equal counts follows HashMap iteration.
        counts.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(8)
                .forEach(entry -> favoriteColors.add(entry.getKey()));
        init();
    }

    private int buildPaletteButtons(int left, int y, int width, int screenTop, int screenBottom, String label, java.util.Collection<Integer> colors) {
        if (colors.isEmpty()) {
            return y;
        }
        // The row's height is reserved even when it is off screen, so the rows below keep their
        // position while scrolling. An empty list takes no row.
        if (rowVisible(y, screenTop, screenBottom)) {
            int shown = Math.min(8, colors.size());
            int gap = 2;
            // Example: width 200 with 8 swatches gives (200 - 14) / 8 = 23. The 16 minimum can
            // exceed the width.
            int buttonWidth = Math.max(16, (width - gap * (shown - 1)) / shown);
            int i = 0;
            for (int color : colors) {
                if (i >= shown) {
                    break;
                }
                final int picked = color;
                // Text colour is RGB only, so the alpha byte is masked off.
                Button swatch = Button.builder(Component.literal("\u25A0").withStyle(style -> style.withColor(abgrToArgb(picked) & 0xFFFFFF)), b -> setCurrentColor(picked, true))
                        .bounds(left + i * (buttonWidth + gap), y, buttonWidth, 20)
                        .build();
                addRenderableWidget(swatch);
                i++;
            }
        }
        return y + 24;
    }

    private boolean activeLayerLocked() {
        // With no layers nothing is locked; activeLayer must be a valid index otherwise.
        return !editorLayers.isEmpty() && editorLayers.get(activeLayer).locked;
    }

    private boolean pixelEditable(int x, int y) {
        return !activeLayerLocked()
    && pixelVisible(x, y)
                && paintLayerPixel(x, y)
                && (!hasSelection() || selection[y * GRID + x]);
    }

    private boolean effectPixelEditable(int x, int y) {
        if (activeLayerLocked()) {
            return false;
        }
        // With a selection, effects touch every selected pixel, even if it is hidden or outside
        // the edit layer target. pixelEditable requires both checks as well.
        if (hasSelection()) {
            return selection[y * GRID + x];
        }
        return pixelVisible(x, y) && paintLayerPixel(x, y);
    }

    private void pushUndo() {
        addUndoSnapshot(pixels);
    }

    private void undo() {
        if (undo.isEmpty()) {
            return;
        }
        // The current image goes onto the opposite stack so the step can be reversed. The
        // selection is cleared because it may not fit the restored pixels.
        redo.addLast(pixels.clone());
        System.arraycopy(undo.removeLast(), 0, pixels, 0, pixels.length);
        clearSelection();
        previewDirty = true;
    }

    private void redo() {
        if (redo.isEmpty()) {
            return;
        }
        undo.addLast(pixels.clone());
        System.arraycopy(redo.removeLast(), 0, pixels, 0, pixels.length);
        clearSelection();
        previewDirty = true;
    }

    private boolean pixelVisible(int x, int y) {
        Part part = partAt(x, y);
        if (part.outer && !showOuter) {
            return false;
        }
        if (!part.outer && !showBase) {
            return false;
        }
        // Pixels of a hidden model part are not visible either.
        ModelPart modelPart = modelPartAtUv(x, y);
        // UV areas that belong to no model part are treated as visible.
        return modelPart == null || modelPartVisible(modelPart);
    }

    private enum Group { HEAD, TORSO, ARMS, LEGS, OTHER }

    private record Part(Group group, boolean outer) { }

    private static Part partAt(int x, int y) {
        if (y < 16) {
            return new Part(Group.HEAD, x >= 32);
        }
        if (y < 32) {
            if (x < 16) return new Part(Group.LEGS, false);
            if (x < 40) return new Part(Group.TORSO, false);
            if (x < 56) return new Part(Group.ARMS, false);
            return new Part(Group.OTHER, false);
        }
        if (y < 48) {
            if (x < 16) return new Part(Group.LEGS, true);
            if (x < 40) return new Part(Group.TORSO, true);
            if (x < 56) return new Part(Group.ARMS, true);
            return new Part(Group.OTHER, true);
        }
        // y is at least 48 here, so this band's first 16 columns are always outer.
        if (x < 16) return new Part(Group.LEGS, y >= 48);
        if (x < 32) return new Part(Group.LEGS, false);
        if (x < 48) return new Part(Group.ARMS, false);
        return new Part(Group.ARMS, true);
    }

    /**
     * The opposite of partAt's outer flag.
     */
    private static boolean isBaseLayerPixel(int x, int y) {
        return !partAt(x, y).outer;
    }

}
