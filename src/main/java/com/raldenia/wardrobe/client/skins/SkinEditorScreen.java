/*
 * Runs a client-side pixel editor for 64x64 player skins, with a flat UV canvas and a rotatable 3D
 * model. Both views read and write one working array, pixels, which holds the active editor layer.
 * init rebuilds every widget from the screen's fields, so most toggles change a field and call
 * init again. Mouse handlers turn presses into texel coordinates, either straight from the canvas
 * or by projecting the model's box faces and hit testing them, and route them to brush, fill,
 * selection, move and gradient code that shares one undo/redo history. compositePixels blends the
 * visible layers for drawing, for the throttled live preview, for PNG export and for saving to the
 * server, while project files keep each layer separately as Base64 PNG inside JSON. A content
 * fingerprint decides whether there are unsaved changes; it drives the close prompt and a periodic
 * draft autosave, which a newly opened editor offers to recover.
 */
package com.raldenia.wardrobe.client.skins;

import com.raldenia.wardrobe.network.WardrobeNetwork;
import com.raldenia.wardrobe.network.WardrobePackets;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Editor for a 64x64 skin with a 2D canvas mode and a 3D model mode. Each mouse handler checks the
 * shared colour picker first, then splits on editorMode, because hit testing and gesture rules
 * differ between the two views.
 *
 * The canvas is a SIZE x SIZE grid of packed colors stored row by row, so pixel (x, y) is at index
 * y * SIZE + x. The selection mask uses the same layout.
 */
public final class SkinEditorScreen extends WardrobeBaseScreen {
    /**
     * Also bounds every coordinate check (0 <= x, y < SIZE), and the fixed UV rectangles in
     * uvRegion and partAt assume this 64x64 layout.
     */
    private static final int SIZE = 64;
    /**
     * Cap on undo snapshots. addUndoSnapshot drops the oldest once a 51st is pushed. Each snapshot
     * is a full 4096-int copy, so the history holds at most 50 x 16 KB of ints.
     */
    private static final int MAX_UNDO = 50;

    /**
     * Slider over 0..1 for one color channel. The DoubleSet callback writes the matching field,
     * and every move also refreshes the hex box so it stays in step with the slider.
     */
    private final class ColorSlider extends AbstractSliderButton {
        private final String label;
        private final DoubleSet setter;

        /**
         * The height is fixed at 20 so every slider fits the 23 or 24 px row steps that the panel
         * builders use.
         */
        ColorSlider(int x, int y, int width, String label, double value, DoubleSet setter) {
            super(x, y, width, 20, Component.empty(), value);
            this.label = label;
            this.setter = setter;
            // Called once at construction so the label is correct before the first drag.
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Opacity text is drawn by renderPersistentSliderLabels instead. H shows degrees (0.5
            // → 180), RGB shows 0..255, and HSV S/V shows percent.
            // The opacity slider shows no number on the bar.
            if (label.equals("Opacity")) {
                setMessage(Component.empty());
                return;
            }

            // colorMode is read when the label is built, so the same H/S/V slider shows percent in
            // HSV mode and 0..255 in RGB mode for S and V.
            int range = label.equals("H") ? 360 : colorMode == ColorMode.RGB ? 255 : 100;
            setMessage(Component.literal(label + ": " + Math.round(value * range)));
        }

        @Override
        protected void applyValue() {
            // The setter runs first so that currentColor is already updated when syncHex reads it
            // below.
            setter.set(value);
            updateMessage();
            syncHex();
        }
    }

    /**
     * Active tool. PENCIL through EYEDROPPER are stroke tools that push one undo snapshot on
     * press. The rest start a selection, move or gradient gesture, which the mouse handlers track
     * through their own flags.
     */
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

    /**
     * Chooses which sliders buildColorSliders creates and how slider labels scale S and V. init
     * sets HSV on every rebuild.
     */
    private enum ColorMode {
        RGB,
        HSV
    }

    /**
     * TWO_D draws the flat UV canvas; THREE_D draws the model and adds the layer list and layer
     * rows to the right panel.
     */
    private enum EditorMode {
        TWO_D,
        THREE_D
    }

    /**
     * Chooses which left-panel builder init calls and which of drawScroll, selectScroll and
     * effectsScroll shifts the left column. COLOR and VIEW use a scroll of 0.
     */
    private enum Panel {
        DRAW,
        SELECT,
        COLOR,
        EFFECTS,
        VIEW
    }

    /**
     * Box faces of a model part. RIGHT and LEFT are the sides at -x and +x in model space (see
     * faceVisible and projectFaceQuad), and left/right mirroring swaps them.
     */
    private enum Face {
        FRONT,
        RIGHT,
        BACK,
        LEFT,
        TOP,
        BOTTOM
    }

    /**
     * Right-hand parts sit at negative x in model space and left-hand parts at positive x, as set
     * out in bounds.
     */
    private enum ModelPart {
        HEAD,
        BODY,
        RIGHT_ARM,
        LEFT_ARM,
        RIGHT_LEG,
        LEFT_LEG
    }

    /**
     * ALL_MATCHING tests every texel on the skin; CONTIGUOUS grows a 4-connected region out from
     * the clicked texel.
     */
    private enum ColorMatchMode {
        ALL_MATCHING,
        CONTIGUOUS
    }

    /**
     * Limits By Color, Invert and Select All: to the part under the start texel, to parts whose
     * view toggles are on, or to any texel that maps to a model part face.
     */
    private enum SelectionScope {
        CURRENT_PART,
        VISIBLE_PARTS,
        WHOLE_SKIN
    }

    /**
     * Which skin shell the selection tools may pick, judged by the outer flag that partAt returns
     * for each texel.
     */
    private enum SelectionLayerScope {
        BASE,
        OUTER,
        BOTH
    }

    /**
     * Which shell paint may touch (targetAllowsOuter) and which shells pick3D tests in the 3D
     * view.
     */
    private enum EditLayerTarget {
        INNER,
        OUTER,
        BOTH
    }

    /**
     * CIRCLE drops brush cells farther than (size - 1) / 2 + 0.25 from the brush centre. Size 1 is
     * a single texel in both shapes.
     */
    private enum BrushShape {
        SQUARE,
        CIRCLE
    }

    /**
     * LEFT_RIGHT repeats each painted texel and each fill on the mirrored part and face found by
     * mirroredSkinPixel.
     */
    private enum SymmetryMode {
        OFF,
        LEFT_RIGHT
    }

    private static final Gson GSON = new Gson();
    /**
     * Minimum gap between draft writes. tick checks it, and a draft is written only while the
     * fingerprint differs from the clean one.
     */
    private static final long AUTOSAVE_INTERVAL_MS = 3000L;
    /**
     * Written as both formatVersion and version in project files; loadProjectBytes accepts any
     * version from 1 up to this value.
     */
    private static final int LAYER_FORMAT_VERSION = 2;
    /**
     * Largest layer count loadProjectBytes accepts; a bigger list is rejected before any layer is
     * decoded.
     */
    private static final int MAX_LAYERS = 128;
    /**
     * 16 MiB cap on a project file, checked before the JSON is parsed.
     */
    private static final int MAX_PROJECT_BYTES = 16 * 1024 * 1024;
    /**
     * Screen shown again after closing or saving.
     */
    private final Screen parent;
    /**
     * Wardrobe id of the skin being edited. null means a new skin: saving then uploads under a
     * fresh random id, and init shows only the upload button.
     */
    private final String existingId;
    /**
     * All entries start at 0, so any pixel that is never written stays fully transparent.
     *
     * One 64x64 image flattened to 4096 entries. It always holds the active layer's working copy;
     * the layer's own array is refreshed only by syncActiveLayer.
     */
    private final int[] pixels = new int[SIZE * SIZE];
    /**
     * Snapshots refer to the active layer's pixels only, so every layer change below clears both
     * stacks.
     *
     * Whole-image snapshots. One press-to-release gesture pushes at most one entry, so one undo
     * reverts a whole stroke, move or gradient.
     */
    private final Deque<int[]> undo = new ArrayDeque<>();
    /**
     * undo fills it with the state it replaced. Every new edit clears it, so redo only replays
     * states on the current line of edits.
     */
    private final Deque<int[]> redo = new ArrayDeque<>();
    /**
     * Recreated by every init; init reads the old box's text first so typing survives rebuilds.
     */
    private EditBox nameBox;
    /**
     * Shows currentColor as #RRGGBB. applyHex parses it back, and syncHex rewrites it after color
     * changes.
     */
    private EditBox hexBox;
    // Text field for renaming the active layer
    private EditBox layerNameBox;
    /**
     * Arm width flag: arms are 3 texels wide when true and 4 when false. It changes uvRegion, the
     * 3D arm boxes, the preview and the saved model type, but moves no pixels.
     */
    private boolean slim;
    private Tool tool = Tool.PENCIL;
    private ColorMode colorMode = ColorMode.RGB;
    private EditorMode editorMode = EditorMode.TWO_D;
    private Panel panel = Panel.DRAW;
    private EditLayerTarget editLayerTarget = EditLayerTarget.INNER;
    /**
     * Brush edge in texels, 1..8. The panel button wraps 8 back to 1, while the bracket keys
     * clamp.
     */
    private int brushSize = 1;
    private BrushShape brushShape = BrushShape.SQUARE;
    private SymmetryMode symmetryMode = SymmetryMode.OFF;
    /**
     * Most recent first, at most 8 entries, no duplicates and no fully transparent colors (see
     * rememberRecentColor).
     */
    private final Deque<Integer> recentColors = new ArrayDeque<>();
    /**
     * Newest first, at most 8. It is also written to and read from project files.
     */
    private final List<Integer> favoriteColors = new ArrayList<>();
    /**
     * Model size in screen pixels per 16 model units. modelPixelScale caps it at maxModelScale,
     * and 92 is the reset value.
     */
    private int modelScale = 92;
    /**
     * Pixels as they were before the first HSV adjustment move. Non-null means an adjustment is
     * pending; commit or cancel sets it back to null.
     */
    private int[] adjustBaseline;
    /**
     * Hue shift in turns, -0.5..0.5, taken from the adjustment slider minus 0.5.
     */
    private float adjustHueShift;
    /**
     * Saturation and value deltas in -1..1, added to each texel's S and V before clamping.
     */
    private float adjustSatDelta;
    private float adjustValDelta;
    /**
     * Primary paint color, packed by rgba with red in the low byte. It is also the gradient's
     * start color and the even squares of Dither.
     */
    private int currentColor = rgba(255, 255, 255, 255);
    /**
     * Secondary color: gradient end and the odd squares of Dither.
     */
    private int gradientColor = rgba(0, 0, 0, 255);
    /**
     * Largest per-channel difference, 0..255, that colorMatches still treats as equal.
     */
    private int colorTolerance = 0;
    private ColorMatchMode colorMatchMode = ColorMatchMode.ALL_MATCHING;
    private SelectionScope selectionScope = SelectionScope.WHOLE_SKIN;
    private SelectionLayerScope selectionLayerScope = SelectionLayerScope.BOTH;
    /**
     * hue, saturation and value mirror currentColor in 0..1. rgbToHsv and hsvToRgb keep the two
     * forms in step, and the color picker draws from these fields.
     */
    private float hue;
    private float saturation;
    private float value = 1.0F;
    /**
     * Per-part view toggles. A hidden part is left out of the 3D view, and pixelVisible makes its
     * texels uneditable in both views.
     */
    private boolean showHead = true;
    private boolean showTorso = true;
    private boolean showRightArm = true;
    private boolean showLeftArm = true;
    private boolean showRightLeg = true;
    private boolean showLeftLeg = true;
    /**
     * Hide the base or overlay shell in both views; hidden texels cannot be edited or selected.
     */
    private boolean showBase = true;
    private boolean showOuter = true;
    /**
     * Screen pixels per texel on the 2D canvas, 2..8.
     */
    private int zoom = 6;
    /**
     * Top-left texel shown on the canvas. It is clamped so the visible window stays inside the 64
     * texels.
     */
    private int panX;
    private int panY;
    /**
     * True while a stroke tool holds the left button; drags apply the tool only while it is set.
     */
    private boolean painting;
    private boolean panning;
    /**
     * Last texel painted in this stroke, -1 before the first. It is used to skip repeats and as
     * the start of the gap-filling line.
     */
    private int lastPaintX = -1;
    private int lastPaintY = -1;
    /**
     * Pan anchor in screen pixels. It moves only by whole texels, so sub-texel mouse motion
     * carries over to the next drag event.
     */
    private double lastMouseX;
    private double lastMouseY;
    /**
     * Model rotation in degrees. Pitch is kept within ±85 by clampPitch; yaw is not limited.
     */
    private float previewYaw;
    private float previewPitch;
    /**
     * Draws cell outlines over overlay texels in the 3D view.
     */
    private boolean showGrid = true;
    private boolean draggingPreview;
    private double previewLastX;
    private double previewLastY;
    /**
     * Previous hit of the current 3D stroke. A new hit on the same part, face and shell gets a
     * line drawn from it.
     */
    private SkinHit last3DHit;
    /**
     * Part, face and shell under the mouse when a 3D gesture began. applyBrush clips strokes to
     * that face's UV rectangle, and selection drags only continue on that face.
     */
    private ModelPart gesture3DPart;
    private Face gesture3DFace;
    private boolean gesture3DOuter;
    /**
     * Pixel offset into the layer list, kept within 0..maxLayerScroll.
     */
    private int layerScroll;
    /**
     * Left-panel scroll offsets, one per panel; init moves that panel's widgets up by the value.
     */
    private int effectsScroll;
    private int drawScroll;
    private int selectScroll;
    /**
     * Pixel offset of the right panel; rightY subtracts it from every fixed layout y.
     */
    private int rightPanelScroll;
    /**
     * Set by a press on the layer list scrollbar; mouseDragged then moves layerScroll and
     * mouseReleased clears it.
     */
    private boolean draggingLayerScrollbar;
    private double layerScrollbarGrabY;
    /**
     * Set whenever pixels or display settings change. refreshPreviewIfDue then rebuilds the live
     * preview, at most once per 50 ms.
     */
    private boolean previewDirty = true;
    private long lastPreviewMillis;
    /**
     * Fingerprint of the last saved or opened state; hasUnsavedChanges compares the current
     * fingerprint with it.
     */
    private long cleanFingerprint;
    private boolean cleanFingerprintInitialized;
    /**
     * Time of the last draft write; autosaveDraftIfNeeded waits AUTOSAVE_INTERVAL_MS after it.
     */
    private long lastAutosaveMillis;
    /**
     * Set on the first init, so the draft prompt is offered at most once per editor instance.
     */
    private boolean draftPromptShown;
    /**
     * Skips the unsaved-changes prompt in onClose after a save or a confirmed discard.
     */
    private boolean forceClose;
    /**
     * Selection mask. All false means no selection, and then edits may touch every editable texel.
     */
    private final boolean[] selection = new boolean[SIZE * SIZE];
    private boolean selectingRect;
    private boolean lassoing;
    private boolean movingSelection;
    /**
     * Corners of the rectangle being dragged, as inclusive texel coordinates; -1 until a drag
     * starts.
     */
    private int selectionStartX = -1;
    private int selectionStartY = -1;
    private int selectionEndX = -1;
    private int selectionEndY = -1;
    /**
     * Texel path of the lasso in drag order, without consecutive duplicates during drags.
     */
    private final List<int[]> lassoPoints = new ArrayList<>();
    /**
     * Pixels and mask captured at the press that started a move; every drag frame rebuilds from
     * these with the current offset.
     */
    private int[] moveBasePixels;
    private boolean[] moveBaseSelection;
    private int moveStartX;
    private int moveStartY;
    /**
     * Offset in texels from the texel where the move started.
     */
    private int moveDx;
    private int moveDy;
    /**
     * Bounding box of the last copy, with its colors and a mask; null until Copy is used.
     */
    private ClipboardData clipboard;

    /**
     * One stacked paint layer. data is a full 64x64 array. For the active layer it can lag behind
     * pixels until syncActiveLayer copies the working copy back.
     */
    private static final class EditorLayer {
        String name;
        int[] data;
        boolean visible = true;
        boolean locked = false;
        /**
         * Multiplier, 0..1, on each texel's alpha when layers are composited.
         */
        float opacity = 1.0F;

        EditorLayer(String name, int[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Bottom layer first. compositePixels blends in list order, and the layer list draws it
     * reversed so the top layer is at the top.
     */
    private final List<EditorLayer> editorLayers = new ArrayList<>();
    /**
     * Index into editorLayers of the layer whose working copy is in pixels.
     */
    private int activeLayer;
    private boolean gradientDragging;
    /**
     * Gradient end points in texels, -1 until a drag starts.
     */
    private int gradientStartX = -1;
    private int gradientStartY = -1;
    private int gradientEndX = -1;
    private int gradientEndY = -1;
    /**
     * Pixels at the start of a gradient drag; every preview repaints from this copy.
     */
    private int[] gradientBasePixels;

    private final String initialName;

    /**
     * x, y is the top-left of the copied box in canvas coordinates. colors and mask hold width *
     * height cells row by row, and paste writes them back at that same x, y.
     */
    private record ClipboardData(int x, int y, int width, int height, int[] colors, boolean[] mask) {}

    /**
     * x and y are canvas texel coordinates. depth is the interpolated view depth at the mouse,
     * where a larger value is nearer the viewer.
     */
    private record SkinHit(ModelPart part, Face face, boolean outer, int x, int y, double depth) {}

    /**
     * Screen position plus depth of one model-space point, as produced by projectPoint.
     */
    record Projected(double x, double y, double depth) {}

    private record RenderFace(ModelPart part, Face face, boolean outer, double depth) {}

    /**
     * Four screen corners in face order, a color in the packed layer format, and a depth used to
     * sort quads back to front.
     */
    record RenderQuad(Projected[] points, int color, double depth) {}

    /**
     * Starts with a gray base: every texel that partAt marks as base gets opaque rgba(190, 190,
     * 190, 255), and overlay texels stay transparent.
     */
    public static SkinEditorScreen blank(Screen parent, boolean slim) {
        SkinEditorScreen screen = new SkinEditorScreen(parent, null, "New Skin", slim);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (isBaseLayerPixel(x, y)) {
                    // Writes straight into pixels. The first init wraps them as layer Skin through
                    // ensureLayers.
                    screen.pixels[y * SIZE + x] = rgba(190, 190, 190, 255);
                }
            }
        }
        return screen;
    }

    /**
     * Opens an existing wardrobe entry. Passing its id makes Save update the entry in place.
     */
    public static SkinEditorScreen fromEntry(Screen parent, WardrobePackets.Entry entry) {
        SkinEditorScreen screen = new SkinEditorScreen(parent, entry.id(), entry.name(), entry.slim());
        screen.readPng(entry.png());
        return screen;
    }

    /**
     * Opens an image as a new skin with no id, so saving uploads it. A null or blank name becomes
     * New Outfit.
     */
    public static SkinEditorScreen fromComposed(Screen parent, String name, boolean slim, byte[] png) {
        SkinEditorScreen screen = new SkinEditorScreen(parent, null,
                name == null || name.isBlank() ? "New Outfit" : name, slim);
        screen.readPng(png);
        return screen;
    }

    /**
     * Private so that screens are only created by the three factory methods above, which fill
     * pixels before the first init.
     */
    private SkinEditorScreen(Screen parent, String existingId, String initialName, boolean slim) {
        super(Component.literal("Skin Editor"));
        this.parent = parent;
        this.existingId = existingId;
        this.initialName = initialName;
        this.slim = slim;
    }

    /**
     * Decodes into pixels before any layer exists, so ensureLayers in init wraps the result as the
     * first layer. Empty or null input leaves the canvas as it was, and any decoding failure is
     * swallowed, keeping whatever rows were already copied.
     */
    private void readPng(byte[] png) {
        if (png == null || png.length == 0) {
            return;
        }

        try (NativeImage image = NativeImage.read(new ByteArrayInputStream(png))) {
            // Only rows that exist are copied, so a 64x32 image fills rows 0..31 and leaves the
            // lower half transparent for mirrorLegacyLimbs to fill.
            int height = Math.min(SIZE, image.getHeight());
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < SIZE; x++) {
                    pixels[y * SIZE + x] = ImagePixels.getABGR(image, x, y);
                }
            }

            // A height of exactly 32 marks the older layout, which has no left limbs.
            if (image.getHeight() == 32) {
                mirrorLegacyLimbs();
            }
        } catch (Exception ignored) {
        }
    }

    private void mirrorLegacyLimbs() {
        // A 64x32 skin has no left limbs. Each face of the right arm and leg is copied to the left
        // one flipped left-to-right, with the outer side faces swapped (RIGHT to LEFT and LEFT to
        // RIGHT), as a 64x64 skin lays them out. uvRegion follows slim, so slim arms copy 3 wide.
        for (ModelPart part : new ModelPart[]{ModelPart.RIGHT_ARM, ModelPart.RIGHT_LEG}) {
            ModelPart target = part == ModelPart.RIGHT_ARM ? ModelPart.LEFT_ARM : ModelPart.LEFT_LEG;
            for (Face face : Face.values()) {
                int[] from = uvRegion(part, face, false);
                int[] to = uvRegion(target, face == Face.RIGHT ? Face.LEFT : face == Face.LEFT ? Face.RIGHT : face, false);
                for (int y = 0; y < from[3]; y++) {
                    for (int x = 0; x < from[2]; x++) {
                        // Example: the right arm FRONT of a wide skin is x 44..47, y 20..31, and
                        // maps to the left arm FRONT at x 36..39, y 52..63, so source column 44
                        // lands in column 39.
                        pixels[(to[1] + y) * SIZE + to[0] + from[2] - 1 - x] = pixels[(from[1] + y) * SIZE + from[0] + x];
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every widget from the screen's fields. It runs when the screen opens, on resize,
     * and after most toggles, so it must keep typed text and clamp scroll values to the current
     * layout.
     */
    @Override
    protected void init() {
        // The name is read before clearWidgets so text typed into the old box survives the
        // rebuild. On the first init there is no box yet, so initialName is used.
        String name = nameBox == null ? initialName : nameBox.getValue();
        clearWidgets();
        // Cleared because only the 3D layout creates a layer name box; otherwise a box from the
        // previous layout would stay referenced.
        layerNameBox = null;
        // Must run before buildLayerControls, which reads editorLayers.get(activeLayer).
        ensureLayers();
        // Clamped again because a resize can shrink maxRightPanelScroll below the stored offset.
        rightPanelScroll = clamp(rightPanelScroll, 0, maxRightPanelScroll());
        final int leftX = leftX();
        final int leftW = leftW();
        final int rightX = rightX();
        final int rightW = rightW();
        // The color picker, sliders, tabs and panel rows in the left column all move up together
        // by the active panel's scroll.
        final int panelScroll = panel == Panel.EFFECTS ? effectsScroll
                : panel == Panel.SELECT ? selectScroll : panel == Panel.DRAW ? drawScroll : 0;

        int nameY = rightY(12);
        nameBox = new EditBox(font, rightX, nameY, rightW, 20, Component.literal("Skin name"));
        nameBox.setValue(name);
        addRightWidget(nameBox, nameY, 20);

        int barX = centerX();
        // The top bar spans the center column and is at least 120 px wide. Four buttons share it
        // with 3 px gaps; for example 400 px gives (400 - 9) / 4 = 97 px each, and Redo takes the
        // remaining 100.
        int barWidth = Math.max(120, centerRight() - barX);
        int gap = 3;
        int modeW = Math.max(28, (barWidth - gap * 3) / 4);
        addRenderableWidget(Button.builder(Component.literal(editorMode == EditorMode.TWO_D ? "● 2D" : "2D"),
                button -> setEditorMode(EditorMode.TWO_D)).bounds(barX, 12, modeW, 20).build());
        addRenderableWidget(Button.builder(Component.literal(editorMode == EditorMode.THREE_D ? "● 3D" : "3D"),
                button -> setEditorMode(EditorMode.THREE_D)).bounds(barX + modeW + gap, 12, modeW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Undo"), button -> undo())
                .bounds(barX + (modeW + gap) * 2, 12, modeW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Redo"), button -> redo())
                .bounds(barX + (modeW + gap) * 3, 12, Math.max(28, barWidth - (modeW + gap) * 3), 20).build());

        // The hex box sits at 178, under the color map (34..130), the hue bar (136..146) and the
        // swatch (152..172), and all of them move by the same scroll.
        int hexY = 178 - panelScroll;
        hexBox = new EditBox(font, leftX, hexY, Math.max(60, leftW - 40), 20, Component.literal("#RRGGBB"));
        hexBox.setValue(toHex(currentColor));
        // Added only while its whole 20 px row lies between the panel top at 26 and 16 px above
        // the screen bottom, which hides it once it is scrolled away.
        if (hexY >= 26 && hexY + 20 <= height - 16) {
            addRenderableWidget(hexBox);
            addRenderableWidget(Button.builder(Component.literal("Set"), button -> applyHex())
                    .bounds(leftX + leftW - 36, hexY, 36, 20).build());
        }

        // With HSV set, ColorSlider labels show S and V as percent.
        colorMode = ColorMode.HSV;

        // The H/S/V sliders start 48 px in, leaving room for the labels that
        // renderPersistentSliderLabels draws at their left.
        int hsvX = leftX + 48;
        int hsvW = Math.max(42, leftW - 48);
        // Each slider row is tested against the same top limit of 26, so rows scrolled above the
        // panel are not added.
        if (202 - panelScroll >= 26) {
            addRenderableWidget(new ColorSlider(hsvX, 202 - panelScroll, hsvW, "H", hue, sliderValue -> {
                hue = (float) sliderValue;
                hsvToRgb();
            }));
        }
        if (225 - panelScroll >= 26) {
            addRenderableWidget(new ColorSlider(hsvX, 225 - panelScroll, hsvW, "S", saturation, sliderValue -> {
                saturation = (float) sliderValue;
                hsvToRgb();
            }));
        }
        if (248 - panelScroll >= 26) {
            addRenderableWidget(new ColorSlider(hsvX, 248 - panelScroll, hsvW, "V", value, sliderValue -> {
                value = (float) sliderValue;
                hsvToRgb();
            }));
        }

        int alphaY = 271 - panelScroll;
        // The opacity slider starts 78 px in because its text label is wider than the
        // single-letter H/S/V labels.
        int alphaX = leftX + 78;
        int alphaW = Math.max(42, leftW - 78);
        if (alphaY >= 26) {
            // The slider maps 0..1 to alpha 0..255; for example 0.5 gives round(127.5) = 128.
            addRenderableWidget(new ColorSlider(alphaX, alphaY, alphaW, "Opacity",
                    currentAlpha() / 255.0, sliderValue -> setCurrentAlpha((int) Math.round(sliderValue * 255.0))));
        }

        // Tabs follow the opacity slider, and panel rows start 26 px below them, at 325 before
        // scrolling.
        int tabsY = 299 - panelScroll;
        // Three tab buttons with 4 px gaps. Effects takes what is left so the row ends flush with
        // the column.
        int tabsW = Math.max(38, (leftW - 8) / 3);
        addRenderableWidget(Button.builder(Component.literal(panel == Panel.DRAW ? "● Draw" : "Draw"),
                button -> setPanel(Panel.DRAW)).bounds(leftX, tabsY, tabsW, 20).build());
        addRenderableWidget(Button.builder(Component.literal(panel == Panel.SELECT ? "● Select" : "Select"),
                button -> setPanel(Panel.SELECT)).bounds(leftX + tabsW + 4, tabsY, tabsW, 20).build());
        addRenderableWidget(Button.builder(Component.literal(panel == Panel.EFFECTS ? "● Effects" : "Effects"),
                button -> setPanel(Panel.EFFECTS)).bounds(leftX + (tabsW + 4) * 2, tabsY, leftW - (tabsW + 4) * 2, 20).build());

        int panelFirstY = tabsY + 26;
        if (panel == Panel.SELECT) {
            // 26 and height - 16 bound the visible left column; rowVisible skips rows that would
            // cross either edge.
            buildCompactSelectPanel(leftX, panelFirstY, leftW, 26, Math.max(27, height - 16));
        } else if (panel == Panel.EFFECTS) {
            buildCompactEffectsPanel(leftX, panelFirstY, leftW);
        } else {
            buildCompactDrawPanel(leftX, panelFirstY, leftW, 26, Math.max(27, height - 16));
        }

        // Layer controls start at base y 52, under the name box at 12 and the title at 39.
        buildLayerControls(rightX, 52);

        // Import/export, Shortcuts, Back and Save rows sit at fixed base heights 556 to 628 and
        // move with rightY.
        int rightMidY = rightY(556);
        // Three buttons with 4 px gaps, the last taking the remainder so the row fills rightW
        // exactly.
        int split = Math.max(34, (rightW - 8) / 3);
        addRightWidget(Button.builder(Component.literal("Import"), button -> importProjectOrPng())
                .bounds(rightX, rightMidY, split, 20).build(), rightMidY, 20);
        addRightWidget(Button.builder(Component.literal("PNG Export"), button -> exportPng())
                .bounds(rightX + split + 4, rightMidY, split, 20).build(), rightMidY, 20);
        addRightWidget(Button.builder(Component.literal("Project"), button -> exportProject())
                .bounds(rightX + (split + 4) * 2, rightMidY, rightW - (split + 4) * 2, 20).build(), rightMidY, 20);

        int shortcutsY = rightY(580);
        addRightWidget(Button.builder(Component.literal("Shortcuts"),
                button -> minecraft.gui.setScreen(new ShortcutsScreen(this))).bounds(rightX, shortcutsY, rightW, 20).build(), shortcutsY, 20);

        int backY = rightY(604);
        addRightWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(rightX, backY, rightW, 20).build(), backY, 20);

        int saveY = rightY(628);
        // An existing skin gets Save (update in place) and Save As (upload a copy); a new skin
        // only gets the upload button.
        if (existingId != null) {
            addRightWidget(Button.builder(Component.literal("Save"), button -> save(false))
                    .bounds(rightX, saveY, (rightW - 4) / 2, 20).build(), saveY, 20);
            addRightWidget(Button.builder(Component.literal("Save As"), button -> save(true))
                    .bounds(rightX + (rightW + 4) / 2, saveY, (rightW - 4) / 2, 20).build(), saveY, 20);
        } else {
            addRightWidget(Button.builder(Component.literal("Save to Wardrobe"), button -> save(true))
                    .bounds(rightX, saveY, rightW, 20).build(), saveY, 20);
        }

        // Refreshes the live preview at once so it matches the state the rebuilt widgets show.
        forcePreview();
        // The clean fingerprint is taken only on the first init, after the factory method filled
        // pixels, so later rebuilds cannot mark edits as saved.
        if (!cleanFingerprintInitialized) {
            cleanFingerprint = contentFingerprint();
            cleanFingerprintInitialized = true;
        }
        // Runs after the fingerprint is set, so a recovered draft can overwrite it.
        maybePromptDraftRecovery();
    }

    /** Tool, brush, mirror and palette rows of the Draw panel, two controls per row where they fit. */
    private void buildCompactDrawPanel(int x, int y, int w, int minY, int maxY) {
        // Two controls per row: the left one gets (w - 4) / 2 and the right one the rest; for
        // example w 156 gives 76 and 76.
        int half = (w - 4) / 2;
        if (rowVisible(y, minY, maxY)) {
            addRenderableWidget(toolButton("Pencil", Tool.PENCIL, x, y, half));
            addRenderableWidget(toolButton("Erase", Tool.ERASER, x + half + 4, y, w - half - 4));
        }
        // Each row is 20 px tall plus a 4 px gap, so row n starts 24 * n below the first.
        y += 24;
        if (rowVisible(y, minY, maxY)) {
            addRenderableWidget(toolButton("Fill", Tool.FILL, x, y, half));
            addRenderableWidget(toolButton("Pick", Tool.EYEDROPPER, x + half + 4, y, w - half - 4));
        }
        y += 24;
        if (rowVisible(y, minY, maxY)) {
            addRenderableWidget(Button.builder(Component.literal("Brush: " + brushSize + "x" + brushSize), button -> {
                // Cycles 1..8 and wraps to 1; init runs again so the button label shows the new
                // size.
                brushSize = brushSize >= 8 ? 1 : brushSize + 1;
                init();
            }).bounds(x, y, half, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Shape: " + (brushShape == BrushShape.SQUARE ? "Square" : "Circle")), button -> {
                // Rebuilt rather than relabelled, since the label text is fixed when the button is
                // built.
                brushShape = brushShape == BrushShape.SQUARE ? BrushShape.CIRCLE : BrushShape.SQUARE;
                init();
            }).bounds(x + half + 4, y, w - half - 4, 20).build());
        }
        y += 24;
        if (rowVisible(y, minY, maxY)) {
            addRenderableWidget(Button.builder(Component.literal("Mirror: " + (symmetryMode == SymmetryMode.OFF ? "Off" : "Left/Right")), button -> {
                symmetryMode = symmetryMode == SymmetryMode.OFF ? SymmetryMode.LEFT_RIGHT : SymmetryMode.OFF;
                init();
            }).bounds(x, y, w, 20).build());
        }
        y += 24;
        if (rowVisible(y, minY, maxY)) {
            addRenderableWidget(Button.builder(Component.literal("Save Color"), button -> saveFavoriteColor())
                    .bounds(x, y, half, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Skin Palette"), button -> extractSkinPalette())
                    .bounds(x + half + 4, y, w - half - 4, 20).build());
        }
        y += 24;
        // Palette rows only take space when they have colors, so Saved moves up a row when Recent
        // is empty.
        y = buildPaletteButtons(x, y, w, minY, maxY, "Recent", recentColors);
        buildPaletteButtons(x, y, w, minY, maxY, "Saved", favoriteColors);
    }

    /**
     * Color adjustment slider that passes its value to a setter.
     */
    private final class AdjustmentSlider extends AbstractSliderButton
    {
        private final String label;
        private final DoubleSet setter;

        AdjustmentSlider(final int x, final int y, final int width,
                         final String label, final double initial, final DoubleSet setter)
        {
            super(x, y, width, 20, Component.empty(), initial);
            this.label = label;
            this.setter = setter;
            updateMessage();
        }

        @Override
        protected void updateMessage()
        {
            // The number is drawn beside the slider by renderEffectLabels, so the bar itself stays
            // blank.
            setMessage(Component.empty());
        }

        @Override
        protected void applyValue()
        {
            // value is the slider position in 0..1; the setter turns it into a delta around the
            // 0.5 centre.
            setter.set(value);
            updateMessage();
        }
    }

    // ----------------------------------------------------------------
    // Slider
    // ----------------------------------------------------------------

    private final class ToleranceSlider extends AbstractSliderButton {
        ToleranceSlider(int x, int y, int width) {
            // Starts at the current tolerance scaled to 0..1; for example 51 gives 0.2.
            super(x, y, width, 20, Component.empty(), SkinEditorScreen.this.colorTolerance / 255.0D);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal("Color tolerance: " + SkinEditorScreen.this.colorTolerance));
        }

        @Override
        protected void applyValue() {
            // Writes straight into colorTolerance. selectByColor reads it on the next click, so
            // the current selection does not change.
            SkinEditorScreen.this.colorTolerance = (int)Math.round(this.value * 255.0D);
            this.updateMessage();
        }
    }

    // ----------------------------------------------------------------
    // Panel builders
    // ----------------------------------------------------------------

    private void buildCompactSelectPanel(final int x, final int startY, final int w, final int viewportTop, final int viewportBottom)
    {
        int y = startY;
        // The right-hand button takes w - half - 4 so an odd width loses no pixel: w 121
        // gives 58 and 59.
        final int half = (w - 4) / 2;
        // The right-hand button takes w - half - 4 for the same reason as in the Draw panel, so
        // both edges line up.
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(toolButton("Rect", Tool.RECT_SELECT, x, y, half));
            addRenderableWidget(toolButton("Lasso", Tool.LASSO, x + half + 4, y, w - half - 4));
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(toolButton("Move", Tool.MOVE, x, y, half));
            addRenderableWidget(toolButton("By Color", Tool.SELECT_COLOR, x + half + 4, y, w - half - 4));
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            // The tolerance slider takes the full row width.
            addRenderableWidget(new ToleranceSlider(x, y, w));
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            // Toggled without init: only this button's text changes, so a full rebuild is not
            // needed.
            addRenderableWidget(Button.builder(Component.literal("Match: " + colorMatchLabel()), b ->
            {
                colorMatchMode = colorMatchMode == ColorMatchMode.ALL_MATCHING
                                 ? ColorMatchMode.CONTIGUOUS
                                 : ColorMatchMode.ALL_MATCHING;
                b.setMessage(Component.literal("Match: " + colorMatchLabel()));
            }).bounds(x, y, w, 20).build());
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(Button.builder(Component.literal("Scope: " + selectionScopeLabel()), b ->
            {
                // Cycles Current Part, Visible, Whole Skin, and back to Current Part.
                selectionScope = switch (selectionScope)
                {
                    case CURRENT_PART -> SelectionScope.VISIBLE_PARTS;
                    case VISIBLE_PARTS -> SelectionScope.WHOLE_SKIN;
                    case WHOLE_SKIN -> SelectionScope.CURRENT_PART;
                };
                b.setMessage(Component.literal("Scope: " + selectionScopeLabel()));
            }).bounds(x, y, w, 20).build());
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(Button.builder(Component.literal("Skin Layer: " + selectionLayerLabel()), b ->
            {
                // Cycles Inner, Outer, Both, and back to Inner.
                selectionLayerScope = switch (selectionLayerScope)
                {
                    case BASE -> SelectionLayerScope.OUTER;
                    case OUTER -> SelectionLayerScope.BOTH;
                    case BOTH -> SelectionLayerScope.BASE;
                };
                b.setMessage(Component.literal("Skin Layer: " + selectionLayerLabel()));
            }).bounds(x, y, w, 20).build());
        }
        y += 24;
        // Three buttons at least 38 px wide; Clear takes the rest, so w 156 gives 49, 49 and 50.
        final int buttonW = Math.max(38, (w - 8) / 3);
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(Button.builder(Component.literal("Copy"), b -> copySelection()).bounds(x, y, buttonW, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Paste"), b -> pasteSelection()).bounds(x + buttonW + 4, y, buttonW, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Clear"), b -> clearSelection()).bounds(x + (buttonW + 4) * 2, y, w - (buttonW + 4) * 2, 20).build());
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(Button.builder(Component.literal("Invert"), b -> invertSelection()).bounds(x, y, half, 20).build());
            // Select All follows the scope settings, unlike Ctrl+A, which selects every shown
            // texel.
            addRenderableWidget(Button.builder(Component.literal("Select All"), b -> selectAllInCurrentScope()).bounds(x + half + 4, y, w - half - 4, 20).build());
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(Button.builder(Component.literal("Mirror H"), b -> mirrorSelection(true)).bounds(x, y, half, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Mirror V"), b -> mirrorSelection(false)).bounds(x + half + 4, y, w - half - 4, 20).build());
        }
    }

    /**
     * A 20 px row counts as visible only when it lies fully inside top..bottom, never when it is
     * only partly inside.
     */
    private static boolean rowVisible(final int y, final int top, final int bottom)
    {
        return y >= top && y + 20 <= bottom;
    }

    /**
     * Builds the Effects panel rows in order: gradient controls, noise and dither, auto shade,
     * three HSV adjustment sliders, then apply and reset. Every row is tested against the same
     * visible band, so rows scrolled out of view are skipped but still take their space.
     */
    private void buildCompactEffectsPanel(final int x, final int startY, final int w)
    {
        final int top = 26;
        // Kept at least 80 px tall even on a very short screen.
        final int bottom = Math.max(top + 80, height - 16);
        int y = startY;
        y = addEffectButton(x, y, w, "Gradient", () -> switchTool(Tool.GRADIENT), top, bottom);
        // Copies the current color as gradient end and dither color.
        y = addEffectButton(x, y, w, "Set Gradient B", () -> gradientColor = currentColor, top, bottom);
        y = addEffectButton(x, y, w, "Swap A / B", () ->
        {
            final int tmp = currentColor;
            currentColor = gradientColor;
            gradientColor = tmp;
            // After the swap, the HSV fields and hex box must follow the new current color, or the
            // picker would still show the old one.
            rgbToHsv();
            syncHex();
        }, top, bottom);
        final int half = (w - 4) / 2;
        if (y >= top && y + 20 <= bottom)
        {
            // Noise and Dither share one row, split like the Draw panel rows.
            addRenderableWidget(Button.builder(Component.literal("Noise"), b -> applyNoise()).bounds(x, y, half, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Dither"), b -> applyDither()).bounds(x + half + 4, y, w - half - 4, 20).build());
        }
        y += 24;
        y = addEffectButton(x, y, w, "Auto Shade", this::applyAutoShade, top, bottom);
        // Sliders start 58 px in so their signed labels fit to the left.
        final int sliderX = x + 58;
        final int sliderW = Math.max(38, w - 58);
        if (y >= top && y + 20 <= bottom)
        {
            // Adjustment sliders start centred at 0.5, which means no change; for example 0.75
            // shifts hue by +0.25 turn (90 degrees) or saturation by +0.5.
            addRenderableWidget(new AdjustmentSlider(sliderX, y, sliderW, "Hue", 0.5, v ->
            {
                adjustHueShift = (float) (v - 0.5);
                applyInlineAdjustment();
            }));
        }
        // Slider rows step by 23 rather than 24, matching the label offsets 126, 149 and 172 in
        // renderEffectLabels.
        y += 23;
        if (y >= top && y + 20 <= bottom)
        {
            addRenderableWidget(new AdjustmentSlider(sliderX, y, sliderW, "Sat", 0.5, v ->
            {
                adjustSatDelta = (float) ((v - 0.5) * 2.0);
                applyInlineAdjustment();
            }));
        }
        y += 23;
        if (y >= top && y + 20 <= bottom)
        {
            addRenderableWidget(new AdjustmentSlider(sliderX, y, sliderW, "Value", 0.5, v ->
            {
                adjustValDelta = (float) ((v - 0.5) * 2.0);
                applyInlineAdjustment();
            }));
        }
        y += 24;
        if (y >= top && y + 20 <= bottom)
        {
            // Apply records one undo step for the whole adjustment; Reset restores the baseline.
            addRenderableWidget(Button.builder(Component.literal("Apply HSV"), b -> commitInlineAdjustment()).bounds(x, y, half, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Reset"), b -> cancelInlineAdjustment()).bounds(x + half + 4, y, w - half - 4, 20).build());
        }
    }

    /**
     * Adds a full-width button if its row fits, and always returns the next row's y, so a hidden
     * row still takes its space.
     */
    private int addEffectButton(final int x, final int y, final int w, final String text, final Runnable action, final int top, final int bottom)
    {
        if (y >= top && y + 20 <= bottom)
        {
            addRenderableWidget(Button.builder(Component.literal(text), b -> action.run()).bounds(x, y, w, 20).build());
        }
        return y + 24;
    }

    private int leftX() { return 8; }
    /**
     * Side columns take a quarter of the screen width, clamped to 118..164 px on the left and
     * 122..166 px on the right.
     */
    private int leftW() { return Math.max(118, Math.min(164, width / 4)); }
    private int rightW() { return Math.max(122, Math.min(166, width / 4)); }
    private int rightX() { return width - rightW() - 8; }
    /**
     * The center area starts 8 px after the left column and ends 8 px before the right one.
     */
    private int centerX() { return leftX() + leftW() + 8; }
    private int centerRight() { return rightX() - 8; }

    // ----------------------------------------------------------------
    // Multi-layer paint system
    // ----------------------------------------------------------------

    private void ensureLayers()
    {
        // Wraps the current pixels as layer Skin only when no layer exists yet, so pixels filled
        // by a factory method become the first layer.
        if (editorLayers.isEmpty())
        {
            editorLayers.add(new EditorLayer("Skin", pixels.clone()));
            activeLayer = 0;
        }
    }

    /**
     * Stores a copy of the working pixels into the active layer. It must run before any code reads
     * layer data or changes activeLayer, or recent strokes would be lost.
     */
    private void syncActiveLayer()
    {
        ensureLayers();
        // A copy, so later edits to pixels do not change the stored layer until the next sync.
        editorLayers.get(activeLayer).data = pixels.clone();
    }

    /**
     * Saves the current layer, loads the target into pixels, and clears undo, redo and the
     * selection, because snapshots only fit the layer they were taken from. An out-of-range or
     * already active index does nothing.
     */
    private void switchEditorLayer(final int index)
    {
        if (index < 0 || index >= editorLayers.size() || index == activeLayer)
        {
            return;
        }
        syncActiveLayer();
        activeLayer = index;
        // Copied into the existing array, since pixels is final and other code holds no reference
        // to a replacement.
        System.arraycopy(editorLayers.get(activeLayer).data, 0, pixels, 0, pixels.length);
        undo.clear();
        redo.clear();
        clearSelection();
        previewDirty = true;
        // Rebuilt so the layer name, opacity and lock rows show the new layer.
        init();
    }

    private void addEditorLayer()
    {
        syncActiveLayer();
        // The new layer goes on top, transparent, named after its 1-based position at creation;
        // for example a third layer is called Layer 3.
        editorLayers.add(new EditorLayer("Layer " + (editorLayers.size() + 1), new int[pixels.length]));
        activeLayer = editorLayers.size() - 1;
        // Clears the working copy to match the new transparent layer.
        Arrays.fill(pixels, 0);
        undo.clear();
        redo.clear();
        clearSelection();
        previewDirty = true;
        init();
    }

    private void duplicateEditorLayer()
    {
        syncActiveLayer();
        final EditorLayer source = editorLayers.get(activeLayer);
        final EditorLayer copy = new EditorLayer(source.name + " Copy", source.data.clone());
        copy.visible = source.visible;
        copy.opacity = source.opacity;
        // The copy always starts unlocked, even when the source is locked, so it can be edited at
        // once.
        copy.locked = false;
        editorLayers.add(copy);
        activeLayer = editorLayers.size() - 1;
        System.arraycopy(editorLayers.get(activeLayer).data, 0, pixels, 0, pixels.length);
        undo.clear();
        redo.clear();
        clearSelection();
        previewDirty = true;
        init();
    }

    /**
     * Removes the active layer; at least one must remain. The same index then points at the layer
     * that was above it, or at the new top if the top layer was removed.
     */
    private void deleteEditorLayer()
    {
        ensureLayers();
        if (editorLayers.size() <= 1)
        {
            error("The skin must have at least one editor layer.");
            return;
        }
        editorLayers.remove(activeLayer);
        // Example: removing index 2 of 3 leaves 2 layers and clamps the active index to 1.
        activeLayer = Math.max(0, Math.min(activeLayer, editorLayers.size() - 1));
        System.arraycopy(editorLayers.get(activeLayer).data, 0, pixels, 0, pixels.length);
        undo.clear();
        redo.clear();
        clearSelection();
        previewDirty = true;
        init();
    }

    /**
     * Syncs first, then blends every visible layer from bottom to top over a transparent start,
     * using alphaOver and each layer's opacity. Hidden layers add nothing.
     */
    private int[] compositePixels()
    {
        syncActiveLayer();
        final int[] out = new int[pixels.length];
        for (final EditorLayer layer : editorLayers)
        {
            if (!layer.visible)
            {
                continue;
            }
            for (int i = 0; i < out.length; i++)
            {
                // Each texel is blended independently, so the result at index i depends only on
                // index i of each layer.
                out[i] = alphaOver(out[i], applyOpacity(layer.data[i], layer.opacity));
            }
        }
        return out;
    }

    /**
     * Source-over blend of two packed colors with straight alpha. A fully transparent top returns
     * the bottom and a fully opaque top returns the top unchanged, skipping the float math.
     */
    private static int alphaOver(final int below, final int above)
    {
        final int aa = above >>> 24 & 0xFF;
        if (aa == 0)
        {
            return below;
        }
        if (aa == 255)
        {
            return above;
        }
        final int ab = below >>> 24 & 0xFF;
        final float alpha = aa / 255.0f;
        // The lower color's remaining coverage: its alpha times what the upper color lets through.
        final float belowAlpha = ab / 255.0f * (1.0f - alpha);
        final float out = alpha + belowAlpha;
        // Only two transparent inputs reach zero total coverage; they give fully transparent
        // black.
        if (out <= 0f)
        {
            return 0;
        }
        // Channels are weighted by coverage and divided by the total alpha. Example: red at alpha
        // 128 over opaque black gives a total of 1.0 and r = round(255 * 0.502) = 128, with alpha
        // 255.
        final int r = Math.round(((above & 255) * alpha + (below & 255) * belowAlpha) / out);
        final int g = Math.round(((above >>> 8 & 255) * alpha + (below >>> 8 & 255) * belowAlpha) / out);
        final int b = Math.round(((above >>> 16 & 255) * alpha + (below >>> 16 & 255) * belowAlpha) / out);
        final int a = Math.round(out * 255.0f);
        return rgba(r, g, b, a);
    }

    /**
     * Scales only the alpha byte and keeps the color channels. For example alpha 200 at opacity
     * 0.5 becomes 100. Opacity of 0.999 or more counts as 1, and 0 or less clears alpha.
     */
    private static int applyOpacity(final int argb, final float opacity)
    {
        if (opacity >= 0.999f)
        {
            return argb;
        }
        if (opacity <= 0f)
        {
            return argb & 0x00FFFFFF;
        }
        final int alpha = Math.round((argb >>> 24 & 255) * opacity);
        return argb & 0x00FFFFFF | alpha << 24;
    }

    /**
     * Takes the text from layerNameBox, trims it, rejects blank names and keeps at most 40
     * characters. It does nothing when no box exists, as in the 2D layout.
     */
    private void renameActiveLayer()
    {
        if (layerNameBox == null)
        {
            return;
        }
        final String name = layerNameBox.getValue().trim();
        if (name.isBlank())
        {
            error("Layer name cannot be blank.");
            return;
        }
        editorLayers.get(activeLayer).name = name.length() > 40 ? name.substring(0, 40) : name;
        init();
    }

    /**
     * Swaps the active layer with its neighbour: +1 moves it up the stack (toward the top row of
     * the list), -1 down. At either end nothing changes. Undo history is kept because pixels still
     * hold the same layer.
     */
    private void moveActiveLayer(final int direction)
    {
        syncActiveLayer();
        final int target = activeLayer + direction;
        if (target < 0 || target >= editorLayers.size())
        {
            return;
        }
        Collections.swap(editorLayers, activeLayer, target);
        activeLayer = target;
        previewDirty = true;
        init();
    }

    /**
     * Merges the active layer into the one below it. Each layer's opacity and visibility are baked
     * into the result, which becomes the lower layer at full opacity, visible, named below + top.
     * It stops with an error when there is no lower layer or either layer is locked.
     */
    private void mergeActiveLayerDown()
    {
        syncActiveLayer();
        if (activeLayer <= 0)
        {
            error("There is no layer below this one.");
            return;
        }
        final EditorLayer top = editorLayers.get(activeLayer);
        final EditorLayer below = editorLayers.get(activeLayer - 1);
        if (top.locked || below.locked)
        {
            error("Unlock both layers before merging them.");
            return;
        }
        final int[] merged = new int[pixels.length];
        for (int i = 0; i < merged.length; i++)
        {
            // A hidden layer contributes transparent texels, so merging with a hidden layer keeps
            // only the other one's content.
            final int bottom = below.visible ? applyOpacity(below.data[i], below.opacity) : 0;
            final int source = top.visible ? applyOpacity(top.data[i], top.opacity) : 0;
            merged[i] = alphaOver(bottom, source);
        }
        below.data = merged;
        below.opacity = 1f;
        below.visible = true;
        below.name = below.name + " + " + top.name;
        editorLayers.remove(activeLayer);
        // The merged layer sits at the old index minus one, which becomes active.
        activeLayer--;
        System.arraycopy(below.data, 0, pixels, 0, pixels.length);
        undo.clear();
        redo.clear();
        clearSelection();
        previewDirty = true;
        init();
    }

    /**
     * Converts a fixed layout y to a screen y for the right panel; for example base 556 with
     * scroll 100 is drawn at 456.
     */
    private int rightY(final int baseY) { return baseY - rightPanelScroll; }
    private int rightPanelViewportTop() { return 8; }
    /**
     * The viewport ends 8 px above the screen bottom and stays at least 1 px below its top.
     */
    private int rightPanelViewportBottom() { return Math.max(rightPanelViewportTop() + 1, height - 8); }
    private int rightPanelContentBottom() { return 704; }
    /**
     * Right content is treated as 704 px tall; for example screen height 480 gives a scroll range
     * of 704 - 472 = 232.
     */
    private int maxRightPanelScroll() { return Math.max(0, rightPanelContentBottom() - rightPanelViewportBottom()); }
    private boolean rightWidgetVisible(final int baseY, final int widgetHeight)
    {
        return baseY >= rightPanelViewportTop() && baseY + widgetHeight <= rightPanelViewportBottom();
    }

    /**
     * Adds the widget only if it is fully inside the viewport, yet always returns it, so callers
     * such as the layer name box keep a reference either way.
     */
    private <T extends AbstractWidget> T addRightWidget(final T widget, final int baseY, final int widgetHeight)
    {
        if (rightWidgetVisible(baseY, widgetHeight))
        {
            addRenderableWidget(widget);
        }
        return widget;
    }

    /**
     * Edits the active layer's opacity live. The list and preview follow on the next frame because
     * previewDirty is set.
     */
    private final class LayerOpacitySlider extends AbstractSliderButton {
        LayerOpacitySlider(int x, int y, int width, float value) {
            super(x, y, width, 20, Component.empty(), value);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shown as a whole percent; for example 0.375 reads 38%.
            this.setMessage(Component.literal("Layer Opacity: " + Math.round(this.value * 100.0D) + "%"));
        }

        @Override
        protected void applyValue() {
            // Guards against an empty layer list, where get(activeLayer) would throw.
            if (editorLayers.isEmpty()) {
                return;
            }

            editorLayers.get(activeLayer).opacity = (float) this.value;
            previewDirty = true;
            this.updateMessage();
        }
    }

    /**
     * Builds right-panel rows from base y in steps of 24. Every layout shows the part, shell and
     * arm toggles and the edit target; only the 3D layout adds the grid toggle and the active
     * layer's name, opacity and lock rows.
     */
    private void buildLayerControls(final int x, int y) {
        final int width = this.rightW();
        final int half = (width - 4) / 2;

        int rowY = rightY(y);
        this.addRightWidget(Button.builder(Component.literal(this.showHead ? "Head ✓" : "Head"), button -> {
            this.showHead = !this.showHead;
            this.previewDirty = true;
            // init rebuilds so the check mark in the label follows the new state.
            this.init();
        }).bounds(x, rowY, half, 20).build(), rowY, 20);

        this.addRightWidget(Button.builder(Component.literal(this.showTorso ? "Body ✓" : "Body"), button -> {
            this.showTorso = !this.showTorso;
            this.previewDirty = true;
            this.init();
        }).bounds(x + half + 4, rowY, width - half - 4, 20).build(), rowY, 20);
        y += 24;

        rowY = rightY(y);
        this.addRightWidget(Button.builder(Component.literal(this.showRightArm ? "R Arm ✓" : "R Arm"), button -> {
            this.showRightArm = !this.showRightArm;
            this.previewDirty = true;
            this.init();
        }).bounds(x, rowY, half, 20).build(), rowY, 20);

        this.addRightWidget(Button.builder(Component.literal(this.showLeftArm ? "L Arm ✓" : "L Arm"), button -> {
            this.showLeftArm = !this.showLeftArm;
            this.previewDirty = true;
            this.init();
        }).bounds(x + half + 4, rowY, width - half - 4, 20).build(), rowY, 20);
        y += 24;

        rowY = rightY(y);
        this.addRightWidget(Button.builder(Component.literal(this.showRightLeg ? "R Leg ✓" : "R Leg"), button -> {
            this.showRightLeg = !this.showRightLeg;
            this.previewDirty = true;
            this.init();
        }).bounds(x, rowY, half, 20).build(), rowY, 20);

        this.addRightWidget(Button.builder(Component.literal(this.showLeftLeg ? "L Leg ✓" : "L Leg"), button -> {
            this.showLeftLeg = !this.showLeftLeg;
            this.previewDirty = true;
            this.init();
        }).bounds(x + half + 4, rowY, width - half - 4, 20).build(), rowY, 20);
        y += 24;

        rowY = rightY(y);
        this.addRightWidget(Button.builder(Component.literal(this.showBase ? "Inner ✓" : "Inner"), button -> {
            this.showBase = !this.showBase;
            this.previewDirty = true;
            this.init();
        }).bounds(x, rowY, half, 20).build(), rowY, 20);

        this.addRightWidget(Button.builder(Component.literal(this.showOuter ? "Outer ✓" : "Outer"), button -> {
            this.showOuter = !this.showOuter;
            this.previewDirty = true;
            this.init();
        }).bounds(x + half + 4, rowY, width - half - 4, 20).build(), rowY, 20);
        y += 24;

        rowY = rightY(y);
        // Flipping slim changes uvRegion and bounds at once, so both views and editing use the new
        // arm width immediately; pixel data is not moved.
        this.addRightWidget(Button.builder(Component.literal(this.slim ? "Slim" : "Wide"), button -> {
            this.slim = !this.slim;
            this.previewDirty = true;
            this.init();
        }).bounds(x, rowY, half, 20).build(), rowY, 20);

        this.addRightWidget(Button.builder(Component.literal("Reset View"), button -> {
            // Unlike resetEditorView, this leaves 2D zoom and pan alone and does not mark the
            // preview dirty.
            this.previewYaw = 0.0F;
            this.previewPitch = 0.0F;
            this.modelScale = 92;
        }).bounds(x + half + 4, rowY, width - half - 4, 20).build(), rowY, 20);
        y += 24;

        final int editLayerY = y;
        rowY = rightY(editLayerY);
        // Cycles Inner, Outer, Both; the rebuild updates the label, and pick3D reads the new
        // target on the next press.
        this.addRightWidget(Button.builder(Component.literal("Edit: " + this.editLayerLabel()), button -> {
            this.editLayerTarget = switch (this.editLayerTarget) {
                case INNER -> EditLayerTarget.OUTER;
                case OUTER -> EditLayerTarget.BOTH;
                case BOTH -> EditLayerTarget.INNER;
            };
            this.init();
        }).bounds(x, rowY, width, 20).build(), rowY, 20);
        y = editLayerY + 24;

        if (this.editorMode == EditorMode.THREE_D) {
            rowY = rightY(y);
            this.addRightWidget(Button.builder(Component.literal("Outer Grid: " + (this.showGrid ? "On" : "Off")), button -> {
                this.showGrid = !this.showGrid;
                // Relabelled in place, since the grid only affects drawing and no other widget
                // depends on it.
                button.setMessage(Component.literal("Outer Grid: " + (this.showGrid ? "On" : "Off")));
            }).bounds(x, rowY, width, 20).build(), rowY, 20);
            y += 24;

            rowY = rightY(y);
            // init calls ensureLayers before this, so activeLayer indexes an existing layer.
            EditorLayer activeLayerData = this.editorLayers.get(this.activeLayer);
            // The box leaves 54 px on the right for the Rename button and its gap.
            this.layerNameBox = new EditBox(this.font, x, rowY, Math.max(58, width - 54), 20, Component.literal("Layer name"));
            this.layerNameBox.setValue(activeLayerData.name);
            this.addRightWidget(this.layerNameBox, rowY, 20);

            this.addRightWidget(Button.builder(Component.literal("Rename"), button -> this.renameActiveLayer()).bounds(x + width - 50, rowY, 50, 20).build(), rowY, 20);
            y += 24;

            rowY = rightY(y);
            this.addRightWidget(new LayerOpacitySlider(x, rowY, width, activeLayerData.opacity), rowY, 20);
            y += 24;

            rowY = rightY(y);
            // The lambda holds this layer object, so the toggle still applies to it even if
            // activeLayer changes before the next rebuild.
            this.addRightWidget(Button.builder(Component.literal(activeLayerData.locked ? "Unlock Layer" : "Lock Layer"), button -> {
                activeLayerData.locked = !activeLayerData.locked;
                button.setMessage(Component.literal(activeLayerData.locked ? "Unlock Layer" : "Lock Layer"));
            }).bounds(x, rowY, width, 20).build(), rowY, 20);
        }
    }

    // ------------------------------------------------------------------
    // Layer UI rendering.
    // ------------------------------------------------------------------

    private int layerListRawTop() { return rightY(292); }

    /**
     * The list spans base y 292..492, 200 px, which shows five 40 px rows before scrolling.
     */
    private int layerListRawBottom() { return rightY(492); }

    /**
     * The visible list bounds are the raw bounds clipped to the right viewport.
     */
    private int layerListTop() { return Math.max(rightPanelViewportTop(), layerListRawTop()); }

    private int layerListBottom() { return Math.min(rightPanelViewportBottom(), layerListRawBottom()); }

    private int layerRowHeight() {
        // Rows with a skin thumbnail and two lines of layer info.
        return 40;
    }

    private int layerContentHeight() {
        // Every layer takes one fixed-height row, so content height grows linearly with the layer
        // count.
        return this.editorLayers.size() * layerRowHeight();
    }

    /**
     * Content height minus visible height, never negative; for example 7 layers (280 px) in 200 px
     * allow 80.
     */
    private int maxLayerScroll() {
        return Math.max(0, layerContentHeight() - Math.max(1, layerListBottom() - layerListTop()));
    }

    /**
     * Draws the rows, top layer first, inside a scissor, then the scrollbar and the six action
     * button faces. The faces are plain fills, and handleLayerClick hit tests the same rectangles.
     */
    private void renderLayerList(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int x = rightX();
        int width = rightW();
        int top = layerListTop();
        int bottom = layerListBottom();
        // Nothing is drawn when the list is scrolled entirely out of the panel.
        if (bottom <= top) {
            return;
        }

        context.fill(x, top, x + width, bottom, 0x66000000);
        context.enableScissor(x, top, x + width, bottom);
        // Raw top minus the list's own scroll, so rows move with both the panel scroll and the
        // list scroll.
        int y = layerListRawTop() - this.layerScroll;
        for (int layerIdx = this.editorLayers.size() - 1; layerIdx >= 0; layerIdx--) {
            EditorLayer layer = this.editorLayers.get(layerIdx);
            boolean selected = layerIdx == this.activeLayer;
            // Row 0 holds the last list entry, so the top of the stack is drawn first. For
            // example, with 3 layers index 2 is at y + 0 and index 0 at y + 80.
            int rowY = y + (this.editorLayers.size() - 1 - layerIdx) * layerRowHeight();
            // Rows entirely outside top..bottom are skipped; partly visible ones are cut by the
            // scissor.
            if (rowY + 38 < top || rowY >= bottom) {
                continue;
            }
            // Rows stop 7 px short of the right edge to leave room for the scrollbar.
            context.fill(x + 1, rowY + 1, x + width - 7, rowY + 37, selected ? 0xaa4a4a4a : 0x88404040);
            this.renderLayerThumbnail(context, layer, x + 4, rowY + 3, 32, 32);
            // Names over 15 characters show the first 14 plus an ellipsis.
            String title = layer.name.length() > 15 ? layer.name.substring(0, 14) + "…" : layer.name;
            context.text(this.font, title, x + 40, rowY + 8, layer.visible ? 0xffffffff : 0xff888888);
            // L in the stats line marks a locked layer.
            String stats = (layer.visible ? "Visible" : "Hidden") + "  " + Math.round(layer.opacity * 100.0F) + "%" + (layer.locked ? "  L" : "");
            context.text(this.font, stats, x + 40, rowY + 22, layer.visible ? 0xff99cc99 : 0xffcc8888);

            // The visibility box is 14 px wide at width - 23; the click zone in handleLayerClick
            // starts at width - 29, so it is a little wider than the box.
            int toggleX = x + width - 23;
            context.fill(toggleX, rowY + 10, toggleX + 14, rowY + 24, layer.visible ? 0x8855aa55 : 0x88444444);
            context.centeredText(this.font, layer.visible ? "✓" : "×", toggleX + 7, rowY + 13, 0xffffffff);
        }
        context.disableScissor();

        if (this.maxLayerScroll() > 0) {
            int barX = x + width - 5;
            context.fill(barX, top, barX + 4, bottom, 0x66333333);
            int barH = bottom - top;
            // Thumb height is track squared over content, at least 12 px; for example a 200 px
            // track and 280 px of content give 142, leaving 58 px of travel.
            int thumbH = Math.max(12, (int) ((long) barH * barH / Math.max(barH, this.layerContentHeight())));
            // Scroll 0..max maps linearly onto that travel.
            int thumbY = top + (int) ((long) this.layerScroll * (barH - thumbH) / this.maxLayerScroll());
            context.fill(barX, thumbY, barX + 4, thumbY + thumbH, 0xffaaaaaa);
        }

        // Labels for the layer action buttons below the list.
        int actionY = this.layerListRawBottom() + 4;
        // Three columns with 4 px gaps, the last taking the rest; handleLayerClick uses the same
        // split.
        int buttonW = Math.max(34, (width - 8) / 3);
        if (this.rightWidgetVisible(actionY, 20)) {
            context.fill(x, actionY, x + buttonW, actionY + 20, 0xff555555);
            context.centeredText(this.font, "+ Layer", x + buttonW / 2, actionY + 6, 0xffffffff);
            context.fill(x + buttonW + 4, actionY, x + buttonW * 2 + 4, actionY + 20, 0xff555555);
            context.centeredText(this.font, "Copy", x + buttonW + 4 + buttonW / 2, actionY + 6, 0xffffffff);
            context.fill(x + (buttonW + 4) * 2, actionY, x + width, actionY + 20, 0xff555555);
            context.centeredText(this.font, "Delete", x + (buttonW + 4) * 2 + (width - (buttonW + 4) * 2) / 2, actionY + 6, 0xffffffff);
        }

        // The second action row holds Up, Down and Merge.
        actionY += 24;
        if (this.rightWidgetVisible(actionY, 20)) {
            context.fill(x, actionY, x + buttonW, actionY + 20, 0xff555555);
            context.centeredText(this.font, "Up", x + buttonW / 2, actionY + 6, 0xffffffff);
            context.fill(x + buttonW + 4, actionY, x + buttonW * 2 + 4, actionY + 20, 0xff555555);
            context.centeredText(this.font, "Down", x + buttonW + 4 + buttonW / 2, actionY + 6, 0xffffffff);
            context.fill(x + (buttonW + 4) * 2, actionY, x + width, actionY + 20, 0xff555555);
            context.centeredText(this.font, "Merge", x + (buttonW + 4) * 2 + (width - (buttonW + 4) * 2) / 2, actionY + 6, 0xffffffff);
        }
    }

    /**
     * Draws small front and back figures of one layer side by side,
     * clipped to the visible part of the layer list.
     */
    private void renderLayerThumbnail(GuiGraphicsExtractor context, EditorLayer layer, int x, int y, int w, int h) {
        // Both figures go into one batch so they are submitted with a single clip rectangle.
        EditorGuiBatch thumb = new EditorGuiBatch();
        thumb.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xff777777);
        thumb.fill(x, y, x + w, y + h, 0xff242424);

        int figureH = Math.max(18, h - 4);
        // Figures are half as wide as they are tall; a 32 px box gives 28 x 14 figures with a 2 px
        // gap, 1 px in from the left.
        int figureW = Math.max(9, figureH * 8 / 16);
        int gap = 2;
        int startX = x + Math.max(1, (w - (figureW * 2 + gap)) / 2);
        int startY = y + Math.max(1, (h - figureH) / 2);

        this.renderMiniFigure(thumb, layer, false, startX, startY, figureW, figureH);
        this.renderMiniFigure(thumb, layer, true, startX + figureW + gap, startY, figureW, figureH);
        // The clip is limited to the list bounds so a half-scrolled row's thumbnail does not spill
        // outside the list.
        int minScissor = Math.max(y - 1, this.layerListTop());
        int maxScissor = Math.min(y + h + 1, this.layerListBottom());
        thumb.submit(context, x - 1, minScissor, w + 2, maxScissor - minScissor);
    }

    /**
     * Lays out the head, body, arms and legs as flat front or back faces. Seen from behind, a
     * figure's left and right swap on screen, so the back view puts LEFT_ARM and LEFT_LEG on the
     * screen's left.
     */
    private void renderMiniFigure(EditorGuiBatch batch, EditorLayer layer, boolean backViewThisHalf, int x, int y, int w, int h) {
        // Height splits into about 1/4 head, 3/8 body and the rest legs; for example h 28 gives 7,
        // 10 and 11.
        int headH = Math.max(4, h / 4);
        int bodyH = Math.max(6, h * 3 / 8);
        int legH = Math.max(6, h - headH - bodyH);
        int headW = Math.max(4, w / 2);
        int torsoW = Math.max(4, w / 2);
        // Arms take the width left beside the torso, split evenly; for example w 14 and torso 7
        // give arms of 3.
        int armW = Math.max(2, (w - torsoW) / 2);
        int legW = Math.max(2, torsoW / 2);
        int centerX = x + w / 2;

        Face face = backViewThisHalf ? Face.BACK : Face.FRONT;
        this.drawMiniFace(batch, layer, ModelPart.HEAD, face, centerX - headW / 2, y, headW, headH);
        int bodyY = y + headH;
        this.drawMiniFace(batch, layer, ModelPart.BODY, face, centerX - torsoW / 2, bodyY, torsoW, bodyH);
        this.drawMiniFace(batch, layer, backViewThisHalf ? ModelPart.LEFT_ARM : ModelPart.RIGHT_ARM, face, centerX - torsoW / 2 - armW, bodyY, armW, bodyH);
        this.drawMiniFace(batch, layer, backViewThisHalf ? ModelPart.RIGHT_ARM : ModelPart.LEFT_ARM, face, centerX + torsoW / 2, bodyY, armW, bodyH);
        int legY = bodyY + bodyH;
        this.drawMiniFace(batch, layer, backViewThisHalf ? ModelPart.LEFT_LEG : ModelPart.RIGHT_LEG, face, centerX - legW, legY, legW, legH);
        this.drawMiniFace(batch, layer, backViewThisHalf ? ModelPart.RIGHT_LEG : ModelPart.LEFT_LEG, face, centerX, legY, legW, legH);
    }

    /**
     * Scales one face's UV rectangle to w x h by nearest sampling, composites the overlay texel
     * over the base texel, applies layer opacity and emits one 1x1 fill per non-transparent
     * result.
     */
    private void drawMiniFace(EditorGuiBatch batch, EditorLayer layer, ModelPart part, Face face, int x, int y, int w, int h) {
        int[] base = this.uvRegion(part, face, false);
        int[] outer = this.uvRegion(part, face, true);
        if (base == null) {
            return;
        }
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                // u = px * regionWidth / w, capped at the last column; for example an 8-wide head
                // face drawn 7 px wide samples columns 0 through 6.
                int u = Math.min(base[2] - 1, px * base[2] / Math.max(1, w));
                int v = Math.min(base[3] - 1, py * base[3] / Math.max(1, h));
                int bx = this.uvPixelX(part, face, false, u, v);
                int by = this.uvPixelY(part, face, false, u, v);
                int color = bx >= 0 && by >= 0 && bx < SIZE && by < SIZE ? layer.data[by * SIZE + bx] : 0;

                // The overlay is sampled with its own region size, which matches the base for
                // every face uvRegion defines.
                if (outer != null) {
                    int ou = Math.min(outer[2] - 1, px * outer[2] / Math.max(1, w));
                    int ov = Math.min(outer[3] - 1, py * outer[3] / Math.max(1, h));
                    int ox = this.uvPixelX(part, face, true, ou, ov);
                    int oy = this.uvPixelY(part, face, true, ou, ov);
                    if (ox >= 0 && oy >= 0 && ox < SIZE && oy < SIZE) {
                        color = alphaOver(color, layer.data[oy * SIZE + ox]);
                    }
                }

                // Opacity is applied after the two shells are combined, as compositePixels does
                // for whole layers.
                color = applyOpacity(color, layer.opacity);
                if ((color >>> 24 & 255) != 0) {
                    // Colors are stored with red in the low byte and are swapped to ARGB for
                    // drawing here.
                    batch.fill(x + px, y + py, x + px + 1, y + py + 1, abgrToArgb(color));
                }
            }
        }
    }

    private int panelX() { return rightX(); }

    /**
     * Switches 2D/3D and rebuilds, because the right panel differs between modes. Choosing the
     * current mode does nothing.
     */
    private void setEditorMode(EditorMode mode) {
        if (this.editorMode == mode) return;
        this.editorMode = mode;
        String name = this.nameBox == null ? this.initialName : this.nameBox.getValue();
        this.init();
        if (this.nameBox != null) this.nameBox.setValue(name);
    }

    /**
     * Changes the left panel and rebuilds; each panel keeps its own scroll offset.
     */
    private void setPanel(Panel next) {
        this.panel = next;
        String name = this.nameBox == null ? this.initialName : this.nameBox.getValue();
        this.init();
        if (this.nameBox != null) this.nameBox.setValue(name);
    }

    /**
     * Fixed-width layout in which 80 and 82 px buttons with a 4 px gap make 166 px rows.
     */
    private void buildDrawPanel(int x, int y) {
        this.addRenderableWidget(this.toolButton("Pencil", Tool.PENCIL, x, y, 80));
        this.addRenderableWidget(this.toolButton("Erase", Tool.ERASER, x + 84, y, 82));
        y += 24;
        this.addRenderableWidget(this.toolButton("Fill", Tool.FILL, x, y, 80));
        this.addRenderableWidget(this.toolButton("Pick", Tool.EYEDROPPER, x + 84, y, 82));
        y += 30;
        this.addRenderableWidget(Button.builder(Component.literal("Undo"), button -> this.undo()).bounds(x, y, 80, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Redo"), button -> this.redo()).bounds(x + 84, y, 82, 20).build());
        y += 28;
        this.addRenderableWidget(Button.builder(Component.literal("Edit: " + this.editLayerLabel()), button -> {
            this.editLayerTarget = switch (this.editLayerTarget) {
                case INNER -> EditLayerTarget.OUTER;
                case OUTER -> EditLayerTarget.BOTH;
                case BOTH -> EditLayerTarget.INNER;
            };
            button.setMessage(Component.literal("Edit: " + this.editLayerLabel()));
        }).bounds(x, y, 166, 20).build());
    }

    /**
     * Fixed-width selection layout using the same 80/82 px button pairs.
     */
    private void buildSelectPanel(int x, int y) {
        this.addRenderableWidget(this.toolButton("Rect", Tool.RECT_SELECT, x, y, 80));
        this.addRenderableWidget(this.toolButton("Lasso", Tool.LASSO, x + 84, y, 82));
        y += 24;
        this.addRenderableWidget(this.toolButton("Move", Tool.MOVE, x, y, 80));
        this.addRenderableWidget(this.toolButton("By Color", Tool.SELECT_COLOR, x + 84, y, 82));
        y += 27;
        this.addRenderableWidget(new ToleranceSlider(x, y, 166));
        y += 27;
        this.addRenderableWidget(Button.builder(Component.literal("Copy"), button -> this.copySelection()).bounds(x, y, 80, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Paste"), button -> this.pasteSelection()).bounds(x + 84, y, 82, 20).build());
        y += 24;
        this.addRenderableWidget(Button.builder(Component.literal("Mirror H"), button -> this.mirrorSelection(true)).bounds(x, y, 80, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Mirror V"), button -> this.mirrorSelection(false)).bounds(x + 84, y, 82, 20).build());
        y += 24;
        this.addRenderableWidget(Button.builder(Component.literal("Deselect"), button -> this.clearSelection()).bounds(x, y, 166, 20).build());
    }

    /**
     * The mode button flips RGB and HSV and rebuilds so the matching slider set appears.
     */
    private void buildColorPanel(int x, int y) {
        addRenderableWidget(Button.builder(Component.literal("Mode: " + colorMode.name()), b -> {
            colorMode = colorMode == ColorMode.RGB ? ColorMode.HSV : ColorMode.RGB;
            rebuildColorControls();
        }).bounds(x, y, 166, 20).build());
        y += 24;
        buildColorSliders(x, y);
        y += 72;
        hexBox = new EditBox(font, x, y, 108, 20, Component.literal("#RRGGBB"));
        hexBox.setValue(toHex(currentColor));
        addRenderableWidget(hexBox);
        addRenderableWidget(Button.builder(Component.literal("Set"), b -> applyHex()).bounds(x + 112, y, 54, 20).build());
        y += 28;
        addRenderableWidget(new AdjustmentSlider(x, y, 166, "Hue", 0.5D, sliderValue -> {
            adjustHueShift = (float) (sliderValue - 0.5D);
            applyInlineAdjustment();
        }));
        addRenderableWidget(new AdjustmentSlider(x, y + 23, 166, "Sat", 0.5D, sliderValue -> {
            adjustSatDelta = (float) ((sliderValue - 0.5D) * 2.0D);
            applyInlineAdjustment();
        }));
        addRenderableWidget(new AdjustmentSlider(x, y + 46, 166, "Value", 0.5D, sliderValue -> {
            adjustValDelta = (float) ((sliderValue - 0.5D) * 2.0D);
            applyInlineAdjustment();
        }));
        y += 72;
        addRenderableWidget(Button.builder(Component.literal("Apply HSV"), b -> commitInlineAdjustment()).bounds(x, y, 80, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset"), b -> cancelInlineAdjustment()).bounds(x + 84, y, 82, 20).build());
    }

    /**
     * Fixed-width effects layout; each action is the same one the compact Effects panel calls.
     */
    private void buildEffectsPanel(int x, int y) {
        addRenderableWidget(toolButton("Gradient", Tool.GRADIENT, x, y, 166));
        y += 24;
        addRenderableWidget(Button.builder(Component.literal("Set Gradient B"), b -> gradientColor = currentColor).bounds(x, y, 166, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.literal("Swap A / B"), b -> {
            int old = currentColor;
            currentColor = gradientColor;
            gradientColor = old;
            rgbToHsv();
            syncHex();
        }).bounds(x, y, 166, 20).build());
        y += 30;
        addRenderableWidget(Button.builder(Component.literal("Noise"), b -> applyNoise()).bounds(x, y, 80, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Dither"), b -> applyDither()).bounds(x + 84, y, 82, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.literal("Auto Shade"), b -> applyAutoShade()).bounds(x, y, 166, 20).build());
    }

    /**
     * Toggle buttons write the view flags directly and mark the preview dirty, without a rebuild.
     */
    private void buildViewPanel(int x, int y) {
        addRenderableWidget(toggleButton("Head", x, y, () -> showHead, value -> showHead = value));
        addRenderableWidget(toggleButton("Body", x + 84, y, () -> showTorso, value -> showTorso = value));
        y += 24;
        addRenderableWidget(toggleButton("R Arm", x, y, () -> showRightArm, value -> showRightArm = value));
        addRenderableWidget(toggleButton("L Arm", x + 84, y, () -> showLeftArm, value -> showLeftArm = value));
        y += 24;
        addRenderableWidget(toggleButton("R Leg", x, y, () -> showRightLeg, value -> showRightLeg = value));
        addRenderableWidget(toggleButton("L Leg", x + 84, y, () -> showLeftLeg, value -> showLeftLeg = value));
        y += 24;
        addRenderableWidget(toggleButton("Outer", x, y, () -> showOuter, value -> showOuter = value));
        addRenderableWidget(Button.builder(Component.literal(slim ? "Slim" : "Wide"), b -> {
            slim = !slim;
            b.setMessage(Component.literal(slim ? "Slim" : "Wide"));
            previewDirty = true;
        }).bounds(x + 84, y, 82, 20).build());
        y += 30;
        addRenderableWidget(Button.builder(Component.literal("Reset 3D View"), b -> {
            previewYaw = 0;
            previewPitch = 0;
            modelScale = 92;
        }).bounds(x, y, 166, 20).build());
    }

    /**
     * Small callbacks for boolean toggles and slider setters. DoubleSet receives the slider
     * position in 0..1.
     */
    private interface BoolGet {
        boolean get();
    }

    private interface BoolSet {
        void set(boolean value);
    }

    private interface DoubleSet {
        void set(double value);
    }

    private void beginInlineAdjustment() {
        // Captures the baseline once per adjustment session; later slider moves reuse it.
        if (adjustBaseline == null) adjustBaseline = pixels.clone();
    }

    // Recomputes from the untouched baseline so repeated slider moves do not accumulate.
    private void applyInlineAdjustment() {
        beginInlineAdjustment();
        // The image is reset to the baseline before every pass, so only the current slider deltas
        // apply.
        System.arraycopy(adjustBaseline, 0, pixels, 0, pixels.length);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int idx = y * SIZE + x;
                int c = adjustBaseline[idx];
                int a = (c >>> 24) & 255;
                // Transparent texels and texels that effects may not touch keep their baseline
                // value.
                if (a == 0 || !effectPixelEditable(x, y)) continue;
                float[] hsv = toHsv(c);
                hsv[0] += adjustHueShift;
                while (hsv[0] < 0) hsv[0] += 1;
                while (hsv[0] >= 1) hsv[0] -= 1;
                // Saturation and value are clamped to 0..1 after adding the delta; for example 0.8
                // + 0.5 becomes 1.
                hsv[1] = Math.max(0, Math.min(1, hsv[1] + adjustSatDelta));
                hsv[2] = Math.max(0, Math.min(1, hsv[2] + adjustValDelta));
                // Alpha comes from the baseline texel, so adjustments never change transparency.
                pixels[idx] = fromHsv(hsv[0], hsv[1], hsv[2], a);
            }
        }
        previewDirty = true;
    }

    /**
     * Keeps the adjusted pixels and records the pre-adjustment baseline as one undo step, then
     * resets all three deltas and rebuilds so the sliders return to centre. Without a pending
     * adjustment it does nothing.
     */
    private void commitInlineAdjustment() {
        if (adjustBaseline == null) return;
        addUndoSnapshot(adjustBaseline);
        redo.clear();
        // Dropping the baseline means the next slider move starts a new session from the committed
        // pixels.
        adjustBaseline = null;
        adjustValDelta = adjustSatDelta = adjustHueShift = 0;
        previewDirty = true;
        rebuildColorControls();
    }

    /**
     * Restores the baseline if one exists, drops it and re-centres the sliders.
     */
    private void cancelInlineAdjustment() {
        if (adjustBaseline != null) System.arraycopy(adjustBaseline, 0, pixels, 0, pixels.length);
        adjustBaseline = null;
        adjustValDelta = adjustSatDelta = adjustHueShift = 0;
        previewDirty = true;
        rebuildColorControls();
    }

    private Button toolButton(String label, Tool target, int x, int y) {
        return toolButton(label, target, x, y, 72);
    }

    /**
     * The active tool's button is marked with a dot.
     */
    private Button toolButton(String label, Tool target, int x, int y, int width) {
        return Button.builder(Component.literal((tool == target ? "● " : "") + label), b -> switchTool(target))
                .bounds(x, y, width, 20).build();
    }

    /**
     * Changes the tool and rebuilds so the buttons show the new choice, keeping the typed name.
     */
    private void switchTool(Tool target) {
        String name = nameBox == null ? initialName : nameBox.getValue();
        tool = target;
        init();
        if (nameBox != null) nameBox.setValue(name);
    }

    /**
     * Keyboard form of switchTool that also opens the panel holding the tool.
     */
    private void activateShortcut(Tool target, Panel targetPanel) {
        String name = nameBox == null ? initialName : nameBox.getValue();
        tool = target;
        panel = targetPanel;
        init();
        if (nameBox != null) nameBox.setValue(name);
    }

    /**
     * Labels read On or Off and are updated in place after each toggle.
     */
    private Button toggleButton(String label, int x, int y, BoolGet getter, BoolSet setter) {
        return Button.builder(Component.literal(label + ": " + (getter.get() ? "On" : "Off")), b -> {
            boolean next = !getter.get();
            setter.set(next);
            b.setMessage(Component.literal(label + ": " + (next ? "On" : "Off")));
            previewDirty = true;
        }).bounds(x, y, 80, 20).build();
    }

    /**
     * RGB mode builds R, G and B sliders from the current color's channels. HSV mode first
     * refreshes hue, saturation and value from currentColor so the sliders start at the right
     * place.
     */
    private void buildColorSliders(int x, int y) {
        if (colorMode == ColorMode.RGB) {
            int r = currentColor & 255;
            int g = (currentColor >>> 8) & 255;
            int b = (currentColor >>> 16) & 255;
            // (int)(v * 255) truncates, so 0.999 gives 254 and only 1.0 gives 255.
            addRenderableWidget(new ColorSlider(x, y, 148, "R", r / 255.0D, v -> setRgb((int) (v * 255), -1, -1)));
            addRenderableWidget(new ColorSlider(x, y + 23, 148, "G", g / 255.0D, v -> setRgb(-1, (int) (v * 255), -1)));
            addRenderableWidget(new ColorSlider(x, y + 46, 148, "B", b / 255.0D, v -> setRgb(-1, -1, (int) (v * 255))));
        } else {
            rgbToHsv();
            addRenderableWidget(new ColorSlider(x, y, 148, "H", hue, v -> {
                hue = (float) v;
                hsvToRgb();
            }));
            addRenderableWidget(new ColorSlider(x, y + 23, 148, "S", saturation, v -> {
                saturation = (float) v;
                hsvToRgb();
            }));
            addRenderableWidget(new ColorSlider(x, y + 46, 148, "V", value, v -> {
                value = (float) v;
                hsvToRgb();
            }));
        }
    }

    /**
     * Rebuilds all widgets so every color control reads the new currentColor, keeping the typed
     * name.
     */
    private void rebuildColorControls() {
        String name = nameBox == null ? initialName : nameBox.getValue();
        init();
        if (nameBox != null) nameBox.setValue(name);
    }

    /**
     * Passing -1 for a channel keeps its current value; alpha is kept too.
     */
    private void setRgb(int r, int g, int b) {
        int oldR = currentColor & 255;
        int oldG = (currentColor >>> 8) & 255;
        int oldB = (currentColor >>> 16) & 255;
        currentColor = rgba(r < 0 ? oldR : r, g < 0 ? oldG : g, b < 0 ? oldB : b, currentAlpha());
        rgbToHsv();
        syncHex();
    }

    /**
     * Hexcone conversion of currentColor into the 0..1 fields. Example: (255, 128, 0) gives max 1
     * and delta 1, hue (0.502 % 6) / 6, about 0.084 (30 degrees), saturation 1 and value 1.
     */
    private void rgbToHsv() {
        float r = (currentColor & 255) / 255f;
        float g = ((currentColor >>> 8) & 255) / 255f;
        float b = ((currentColor >>> 16) & 255) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float delta = max - Math.min(r, Math.min(g, b));
        value = max;
        // Black has no saturation; 0 avoids dividing by zero.
        saturation = max == 0 ? 0 : delta / max;
        // Gray has no hue; 0 is used.
        if (delta == 0) hue = 0;
        else if (max == r) hue = ((g - b) / delta) % 6f / 6f;
        else if (max == g) hue = (((b - r) / delta) + 2) / 6f;
        else hue = (((r - g) / delta) + 4) / 6f;
        // The red sector gives a negative hue when blue exceeds green; adding 1 wraps it, so -0.1
        // becomes 0.9.
        if (hue < 0) hue += 1;
    }

    /**
     * Inverse of rgbToHsv. hue * 6 picks one of six sectors, and f is the position inside it.
     * Example: hue 0.5, s 1, v 1 gives sector 3 and f 0, so r = p = 0, g = q = 1 and b = 1, which
     * is (0, 255, 255).
     */
    private void hsvToRgb() {
        float h = hue * 6f;
        int i = (int) Math.floor(h);
        float f = h - i;
        float p = value * (1 - saturation);
        float q = value * (1 - f * saturation);
        float t = value * (1 - (1 - f) * saturation);
        float r, g, b;
        // i % 6 maps hue 1.0 (sector 6) back to sector 0, the same red as hue 0.
        switch (i % 6) {
            case 0 -> {
                r = value;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = value;
                b = p;
            }
            case 2 -> {
                r = p;
                g = value;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = value;
            }
            case 4 -> {
                r = t;
                g = p;
                b = value;
            }
            default -> {
                r = value;
                g = p;
                b = q;
            }
        }
        // Alpha is kept from the previous color, so hue, saturation and value never change
        // opacity.
        currentColor = rgba(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255), currentAlpha());
        syncHex();
    }

    private int currentAlpha() {
        return (currentColor >>> 24) & 255;
    }

    /**
     * Clamps to 0..255 and replaces only the top byte.
     */
    private void setCurrentAlpha(int alpha) {
        currentColor = (currentColor & 0x00FFFFFF) | ((clamp(alpha, 0, 255) & 255) << 24);
        syncHex();
    }

    private void syncHex() {
        if (hexBox != null) hexBox.setValue(toHex(currentColor));
    }

    /**
     * Accepts six hex digits with an optional leading #, keeps the current alpha and rebuilds so
     * the sliders follow. Anything else reports an error and leaves the color unchanged.
     */
    private void applyHex() {
        try {
            String s = hexBox.getValue().trim();
            if (s.startsWith("#")) s = s.substring(1);
            // Length is checked before parsing, so only six-digit input reaches parseInt.
            if (s.length() != 6) throw new IllegalArgumentException();
            int rgb = Integer.parseInt(s, 16);
            // The text is in RRGGBB order, so red is shifted down 16 bits here before rgba packs
            // it into the low byte.
            currentColor = rgba((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, currentAlpha());
            rgbToHsv();
            rebuildColorControls();
        } catch (Exception e) {
            error("Use a six-digit hex color such as #80EF80.");
        }
    }

    /**
     * Refreshes the preview if due, draws the active view, then the side panels, and finally the
     * widgets on top through super.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        refreshPreviewIfDue();
        if (editorMode == EditorMode.TWO_D) renderCanvas(graphics);
        else render3DEditor(graphics);
        renderPanelChrome(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws both side panel backgrounds, the picker, the slider labels, the right title and
     * scrollbars, and the layer list in 3D. Panel-specific labels and scrollbars follow the active
     * panel.
     */
    private void renderPanelChrome(GuiGraphicsExtractor graphics) {
        int lx = leftX();
        int rx = rightX();
        graphics.fill(lx - 4, 6, lx + leftW() + 4, height - 4, 0xAA111111);
        graphics.fill(rx - 4, 6, rx + rightW() + 4, height - 4, 0xAA111111);
        graphics.text(font, "Skin Editor • Tools", lx, 10, 0xFF55CCFF);
        renderColorPicker(graphics);
        renderPersistentSliderLabels(graphics);
        int rightTitleY = rightY(39);
        // The title is only drawn while its 9 px line fits inside the right viewport.
        if (rightTitleY >= rightPanelViewportTop() && rightTitleY + 9 <= rightPanelViewportBottom())
            graphics.text(font, editorMode == EditorMode.THREE_D ? "Model / Layers" : "Model", rx, rightTitleY, 0xFFCCCCCC);
        renderRightPanelScrollbar(graphics);
        // renderLayerList does not use the mouse position, so zeros are passed.
        if (editorMode == EditorMode.THREE_D) renderLayerList(graphics, 0, 0);
        if (panel == Panel.EFFECTS) {
            renderEffectLabels(graphics);
            renderEffectsScrollbar(graphics);
        } else if (panel == Panel.SELECT) {
            renderToolScrollbar(graphics, selectScroll, maxSelectScroll());
        } else if (panel == Panel.DRAW) {
            renderToolScrollbar(graphics, drawScroll, maxDrawScroll());
        }
    }

    /**
     * Thumb height is view squared over content, at least 18 px; for example screen height 480
     * gives a 464 px track, 696 px of content and a 309 px thumb.
     */
    private void renderRightPanelScrollbar(GuiGraphicsExtractor graphics) {
        int max = maxRightPanelScroll();
        if (max <= 0) return;
        int viewTop = rightPanelViewportTop();
        int viewBottom = rightPanelViewportBottom();
        int x = rightX() + rightW() + 2;
        int viewH = viewBottom - viewTop;
        int total = Math.max(viewH, rightPanelContentBottom() - viewTop);
        int thumb = Math.max(18, (int) ((long) viewH * viewH / total));
        int track = Math.max(1, viewH - thumb);
        // Scroll 0..max maps linearly onto the track below the thumb.
        int y = viewTop + (int) ((long) rightPanelScroll * track / max);
        graphics.fill(x, viewTop, x + 2, viewBottom, 0x55333333);
        graphics.fill(x, y, x + 2, y + thumb, 0xFFAAAAAA);
    }

    /**
     * Labels sit 6 px below the top of each slider row (202, 225, 248, 271), to the left of the
     * sliders, and move with the same scroll.
     */
    private void renderPersistentSliderLabels(GuiGraphicsExtractor graphics) {
        int x = leftX();
        int scroll = panel == Panel.EFFECTS ? effectsScroll : (panel == Panel.SELECT ? selectScroll : (panel == Panel.DRAW ? drawScroll : 0));
        if (208 - scroll >= 26) graphics.text(font, "H " + Math.round(hue * 360f) + "°", x, 208 - scroll, 0xFFDDDDDD);
        if (231 - scroll >= 26) graphics.text(font, "S " + Math.round(saturation * 100f) + "%", x, 231 - scroll, 0xFFDDDDDD);
        if (254 - scroll >= 26) graphics.text(font, "V " + Math.round(value * 100f) + "%", x, 254 - scroll, 0xFFDDDDDD);
        if (277 - scroll >= 26) graphics.text(font, "Opacity " + Math.round((currentAlpha() * 100f / 255f)) + "%", x, 277 - scroll, 0xFFDDDDDD);
    }

    /**
     * 325 is where the effects rows start before scrolling. The adjustment sliders sit at s + 120,
     * 143 and 166, and each label is drawn 6 px into its row.
     */
    private void renderEffectLabels(GuiGraphicsExtractor graphics) {
        int top = 26;
        int bottom = Math.max(top + 80, height - 16);
        int s = 325 - effectsScroll;
        graphics.enableScissor(leftX(), top, leftX() + leftW(), bottom);
        // Deltas are shown in the units a user expects: hue in degrees (0.25 turn is 90) and the
        // other two in percent (0.5 is 50).
        int hueDeg = Math.round(adjustHueShift * 360f);
        int satPct = Math.round(adjustSatDelta * 100f);
        int valPct = Math.round(adjustValDelta * 100f);
        if (s + 120 >= top && s + 140 <= bottom)
            graphics.text(font, "Hue " + signed(hueDeg) + "°", leftX(), s + 126, 0xFFDDDDDD);
        if (s + 143 >= top && s + 163 <= bottom)
            graphics.text(font, "Sat " + signed(satPct) + "%", leftX(), s + 149, 0xFFDDDDDD);
        if (s + 166 >= top && s + 186 <= bottom)
            graphics.text(font, "Value " + signed(valPct) + "%", leftX(), s + 172, 0xFFDDDDDD);
        graphics.disableScissor();
    }

   /**
    * Prefixes + for zero and positive values, so 0 becomes +0.
    */
   private static String signed(final int value) {
      return (value >= 0 ? "+" : "") + value;
   }

   private int colorMapX() {
      return this.leftX();
   }

   /**
    * The same scroll init uses, so the picker's hit areas match where it is drawn.
    */
   private int sidebarScroll() {
      return this.panel == SkinEditorScreen.Panel.EFFECTS
         ? this.effectsScroll
         : (this.panel == SkinEditorScreen.Panel.SELECT ? this.selectScroll : (this.panel == SkinEditorScreen.Panel.DRAW ? this.drawScroll : 0));
   }

   /**
    * The color map starts at 34 in the left column, moving up with the panel scroll.
    */
   private int colorMapY() {
      return 34 - this.sidebarScroll();
   }

   private int colorMapW() {
      return this.leftW();
   }

   private int colorMapH() {
      return 96;
   }

   private int hueBarY() {
      return 136 - this.sidebarScroll();
   }

   /**
    * Draws a 32 x 24 grid of saturation (left to right) and value (top to bottom) at the current
    * hue, a marker at the current s and v, a 40-step hue bar with its marker, and a swatch of the
    * current color, all clipped to the left column.
    */
   private void renderColorPicker(final GuiGraphicsExtractor graphics) {
      EditorGuiBatch fill = new EditorGuiBatch();
      int mapX = this.colorMapX();
      int mapY = this.colorMapY();
      int mapW = this.colorMapW();
      int mapH = this.colorMapH();
      graphics.enableScissor(this.leftX(), 26, this.leftX() + this.leftW(), Math.max(27, this.height - 16));

      for (int row = 0; row < 24; row++) {
         for (int col = 0; col < 32; col++) {
            // Cell colors are sampled at the grid positions, so the first column has saturation 0
            // and the last 1, and the top row has value 1.
            int color = fromHsv(this.hue, col / 31.0F, 1.0F - row / 23.0F, 255);
            // Cell edges come from integer division of the column index, so cells differ by at
            // most 1 px and the last one ends exactly at mapX + mapW.
            int x0 = mapX + col * mapW / 32;
            int x1 = mapX + (col + 1) * mapW / 32;
            int y0 = mapY + row * mapH / 24;
            int y1 = mapY + (row + 1) * mapH / 24;
            fill.fill(x0, y0, x1, y1, abgrToArgb(color));
         }
      }

      // The marker is the inverse of pickFromColorMap: saturation 0..1 maps to x 0..mapW - 1.
      int markerX = mapX + Math.round(this.saturation * (mapW - 1));
      int markerY = mapY + Math.round((1.0F - this.value) * (mapH - 1));
      fill.fill(markerX - 2, markerY - 2, markerX + 3, markerY + 3, -1);
      // A smaller inner square sits on the outer one, giving the marker a contrasting outline.
      fill.fill(markerX - 1, markerY - 1, markerX + 2, markerY + 2, -16777216);

      for (int hueIndex = 0; hueIndex < 40; hueIndex++) {
         int color = fromHsv(hueIndex / 40.0F, 1.0F, 1.0F, 255);
         int x0 = mapX + hueIndex * mapW / 40;
         int x1 = mapX + (hueIndex + 1) * mapW / 40;
         fill.fill(x0, this.hueBarY(), x1, this.hueBarY() + 10, abgrToArgb(color));
      }

      // Hue 0..1 maps to x 0..mapW - 1, the same scale pickHue reads back.
      int hueMarker = mapX + Math.round(this.hue * (mapW - 1));
      fill.fill(hueMarker - 1, this.hueBarY() - 2, hueMarker + 2, this.hueBarY() + 12, -1);
      int previewY = 152 - this.sidebarScroll();
      fill.fill(mapX, previewY, mapX + 30, previewY + 20, abgrToArgb(this.currentColor));
      fill.submit(graphics, this.leftX(), 26, this.leftW(), Math.max(1, this.height - 42));
      graphics.text(this.font, "Color", mapX + 36, previewY + 6, -4473925);
      graphics.disableScissor();
   }

   private int canvasX() {
      return this.centerX();
   }

   private int canvasY() {
      return 40;
   }

   /**
    * The largest square that fits both the center width and the height under y 40, kept between 96
    * and 512 px.
    */
   private int canvasSide() {
      int maxWidth = Math.max(96, this.centerRight() - this.centerX());
      int maxHeight = Math.max(96, this.height - this.canvasY() - 18);
      return Math.max(96, Math.min(512, Math.min(maxWidth, maxHeight)));
   }

   /**
    * Draws each composite texel as a zoom x zoom block at its panned position, a checkerboard
    * block for transparent texels, then shades texels that are hidden or outside the edit target
    * and overlays the selection.
    */
   private void renderCanvas(final GuiGraphicsExtractor graphics) {
      int x = this.canvasX();
      int y = this.canvasY();
      int size = this.canvasSide();
      int[] composite = this.compositePixels();
      graphics.fill(x - 2, y - 2, x + size + 2, y + size + 2, -11184811);
      EditorGuiBatch fill = new EditorGuiBatch();

      for (int row = 0; row < SIZE; row++) {
         for (int col = 0; col < SIZE; col++) {
            // A texel's block starts at x + (col - panX) * zoom; for example zoom 6, panX 10 and
            // col 12 give x + 12.
            int px = x + (col - this.panX) * this.zoom;
            int py = y + (row - this.panY) * this.zoom;
            // Only blocks whose top-left corner lies inside the canvas square are drawn.
            if (px >= x && py >= y && px < x + size && py < y + size) {
               int pixel = composite[row * SIZE + col];
               int alpha = pixel >>> 24 & 0xFF;
               // The checker alternates per texel by the parity of col + row.
               int checker = (col + row & 1) == 0 ? -8947849 : -6710887;
               fill.fill(px, py, px + this.zoom, py + this.zoom, alpha == 0 ? checker : abgrToArgb(pixel));
               // Hidden texels get one overlay fill and visible texels outside the edit target
               // another, showing what a stroke will skip.
               if (!this.pixelVisible(col, row)) {
                  fill.fill(px, py, px + this.zoom, py + this.zoom, -1441722095);
               } else if (!this.paintLayerPixel(col, row)) {
                  fill.fill(px, py, px + this.zoom, py + this.zoom, 1141969169);
               }
            }
         }
      }

      // The selection is drawn into the same batch, after the texels, so its outlines sit on top.
      this.renderSelectionOverlay(fill, x, y);
      fill.submit(graphics, x, y, size, size);
      graphics.text(this.font, "2D UV", x, y + size + 6, -5592406);
   }

   private int threeDX() {
      return this.centerX();
   }

   private int threeDY() {
      return this.canvasY();
   }

   private int threeDW() {
      return Math.max(96, this.centerRight() - this.centerX());
   }

   /**
    * At least 140 px tall, with 18 px left at the bottom for the help line.
    */
   private int threeDH() {
      return Math.max(140, this.height - this.threeDY() - 18);
   }

   private int threeDCenterX() {
      return this.threeDX() + this.threeDW() / 2;
   }

   private int threeDBottom() {
      return this.threeDY() + this.threeDH() / 2 + Math.round(16.0F * this.modelPixelScale());
   }

   private void render3DEditor(final GuiGraphicsExtractor graphics) {
      int x = this.threeDX();
      int y = this.threeDY();
      int w = this.threeDW();
      int h = this.threeDH();
      // A border 2 px wide goes behind the view area.
      graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, -11184811);
      graphics.fill(x, y, x + w, y + h, -15395563);
      // Drawn from the composite, so every visible layer appears on the model.
      this.renderEditorMannequin(graphics, this.compositePixels());
      graphics.text(this.font, "3D Paint", x + 6, y + 6, -1);
      graphics.text(this.font, "Empty-space drag: orbit  \u2022  Wheel: zoom", x + 6, y + h - 13, -5592406);
   }

   /**
    * The largest scale at which the model's 34 units of height (plus a 42 px margin) and 20 units
    * of width (plus 24 px) still fit, kept in 48..150. For example a 400 x 300 view gives min(168,
    * 220), then the cap of 150.
    */
   private int maxModelScale() {
      int byHeight = (int)Math.floor(Math.max(1, this.threeDH() - 42) * 16.0 / 34.0);
      int byWidth = (int)Math.floor(Math.max(1, this.threeDW() - 24) * 16.0 / 20.0);
      return Math.max(48, Math.min(150, Math.min(byHeight, byWidth)));
   }

   /**
    * Pixels per model unit; modelScale 92 gives 5.75.
    */
   private float modelPixelScale() {
      return Math.min(this.modelScale, this.maxModelScale()) / 16.0F;
   }

   /**
    * Rotates a model-space point by yaw about the vertical axis, then by pitch, and scales it into
    * the 3D view. y is first shifted down by 16 so the model's middle (feet at 0, head top at 32)
    * lands at the view centre. Depth grows toward the viewer.
    */
   private Projected projectPoint(final double localX, final double localY, final double localZ) {
      double y = localY - 16.0;
      double yaw = Math.toRadians(this.previewYaw);
      double pitch = Math.toRadians(this.previewPitch);
      double cosYaw = Math.cos(yaw);
      double sinYaw = Math.sin(yaw);
      double cosPitch = Math.cos(pitch);
      double sinPitch = Math.sin(pitch);
      // Yaw rotation about the vertical axis; at yaw 0 the point is unchanged.
      double x1 = localX * cosYaw + localZ * sinYaw;
      double z1 = -localX * sinYaw + localZ * cosYaw;
      // Pitch then tilts the yawed point; the rotated z becomes depth.
      double y1 = y * cosPitch - z1 * sinPitch;
      double depth = y * sinPitch + z1 * cosPitch;
      double scale = this.modelPixelScale();
      // Screen y grows downward, so the rotated y is subtracted.
      return new SkinEditorScreen.Projected(this.threeDCenterX() + x1 * scale, this.threeDY() + this.threeDH() / 2.0 - y1 * scale, depth);
   }

   /**
    * Collects one quad per opaque texel of every visible part and front-facing face, sorts by
    * depth ascending and draws them, so nearer quads are painted last, over farther ones.
    */
   private void renderEditorMannequin(final GuiGraphicsExtractor graphics, final int[] composite) {
      List<SkinEditorScreen.RenderQuad> quads = new ArrayList<>();

      for (SkinEditorScreen.ModelPart part : SkinEditorScreen.ModelPart.values()) {
         if (this.modelPartVisible(part)) {
            for (SkinEditorScreen.Face face : SkinEditorScreen.Face.values()) {
               // Back faces are skipped before any texel work, roughly halving the quads.
               if (this.faceVisible(face)) {
                  if (this.showBase) {
                     this.addTexturedFaceQuads(quads, part, face, false, composite);
                  }

                  if (this.showOuter) {
                     this.addTexturedFaceQuads(quads, part, face, true, composite);
                  }
               }
            }
         }
      }

      if (!quads.isEmpty()) {
         // Ascending depth: the farthest quads come first and the nearest last.
         quads.sort(Comparator.comparingDouble(SkinEditorScreen.RenderQuad::depth));
         EditorGuiBatch fill = new EditorGuiBatch();

         for (SkinEditorScreen.RenderQuad quad : quads) {
            SkinEditorScreen.Projected[] points = quad.points();
            fill.quad(
               (float)points[0].x(),
               (float)points[0].y(),
               (float)points[1].x(),
               (float)points[1].y(),
               (float)points[2].x(),
               (float)points[2].y(),
               (float)points[3].x(),
               (float)points[3].y(),
               abgrToArgb(quad.color())
            );
         }

         fill.submit(graphics, this.threeDX(), this.threeDY(), this.threeDW(), this.threeDH());
      }
   }

   /**
    * Adds a quad for every opaque texel of one face, tinted when selected. Transparent texels add
    * no quad, but with the grid on, their overlay cell outline is still added, so empty overlay
    * cells stay visible as outlines.
    */
   private void addTexturedFaceQuads(
      final List<SkinEditorScreen.RenderQuad> quads, final SkinEditorScreen.ModelPart part, final SkinEditorScreen.Face face, final boolean outer, final int[] composite
   ) {
      int[] region = this.uvRegion(part, face, outer);
      if (region != null) {
         for (int v = 0; v < region[3]; v++) {
            for (int u = 0; u < region[2]; u++) {
               int imageX = this.uvPixelX(part, face, outer, u, v);
               int imageY = this.uvPixelY(part, face, outer, u, v);
               // Guards the canvas index in case a region reaches past the 64x64 texture.
               if (imageX >= 0 && imageY >= 0 && imageX < SIZE && imageY < SIZE) {
                  int color = composite[imageY * SIZE + imageX];
                  int alpha = color >>> 24 & 0xFF;
                  boolean transparent = alpha == 0;
                  SkinEditorScreen.Projected[] p = this.projectPixelQuad(part, face, outer, u, v, region[2], region[3]);
                  if (p != null) {
                     if (!transparent) {
                        int displayColor = color;
                        // The selection mask uses canvas indexes, so the same mask drives both
                        // views.
                        if (this.selection[imageY * SIZE + imageX]) {
                           displayColor = selectionTint(color);
                        }

                        quads.add(new SkinEditorScreen.RenderQuad(p, displayColor, this.quadDepth(p)));
                     }

                     if (outer && this.showGrid) {
                        this.addOuterCellGrid(quads, p);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * The average of the four corner depths, used as the sort key.
    */
   private double quadDepth(final SkinEditorScreen.Projected[] p) {
      return (p[0].depth() + p[1].depth() + p[2].depth() + p[3].depth()) / 4.0;
   }

   /**
    * Adds four thin strips along a cell's borders, each 0.055 of a cell wide.
    */
   private void addOuterCellGrid(final List<SkinEditorScreen.RenderQuad> quads, final SkinEditorScreen.Projected[] p) {
      double line = 0.055;
      int color = -266066908;
      this.addGridEdge(quads, p, 0.0, 0.0, 1.0, 0.0, line, color);
      this.addGridEdge(quads, p, 1.0, 0.0, 1.0, 1.0, line, color);
      this.addGridEdge(quads, p, 1.0, 1.0, 0.0, 1.0, line, color);
      this.addGridEdge(quads, p, 0.0, 1.0, 0.0, 0.0, line, color);
   }

   private void addGridEdge(
      final List<SkinEditorScreen.RenderQuad> quads,
      final SkinEditorScreen.Projected[] p,
      final double u0,
      final double v0,
      final double u1,
      final double v1,
      final double width,
      final int color
   ) {
      double minU = Math.min(u0, u1);
      double maxU = Math.max(u0, u1);
      double minV = Math.min(v0, v1);
      double maxV = Math.max(v0, v1);
      SkinEditorScreen.Projected[] edge;
      // Edges with equal v are horizontal: the strip spans min..max u and is thickened in v. The
      // others are vertical and thickened in u.
      if (Math.abs(v1 - v0) < 1.0E-8) {
         double v = v0;
         double vMin = Math.max(0.0, v - width / 2.0);
         // Clamping to 0..1 keeps the strip inside its cell, so a border strip is only half as
         // thick; for example v 0 gives 0..0.0275.
         double vMax = Math.min(1.0, v + width / 2.0);
         edge = new SkinEditorScreen.Projected[]{
            this.bilinear(p, minU, vMin), this.bilinear(p, maxU, vMin), this.bilinear(p, maxU, vMax), this.bilinear(p, minU, vMax)
         };
      } else {
         double u = u0;
         double uMin = Math.max(0.0, u - width / 2.0);
         double uMax = Math.min(1.0, u + width / 2.0);
         edge = new SkinEditorScreen.Projected[]{
            this.bilinear(p, uMin, minV), this.bilinear(p, uMax, minV), this.bilinear(p, uMax, maxV), this.bilinear(p, uMin, maxV)
         };
      }

      // Adds 1e-5 to the depth so that, on equal depth, the strip sorts after other quads and is
      // drawn over them.
      quads.add(new SkinEditorScreen.RenderQuad(edge, color, this.quadDepth(edge) + 1.0E-5));
   }

   /**
    * Effects rows end at 535, the last row at 515 plus its 20 px.
    */
   private int effectsContentBottom() {
      return 535;
   }

   /**
    * For example screen height 400 gives 535 - 384 = 151 px of scroll.
    */
   private int maxEffectsScroll() {
      return Math.max(0, this.effectsContentBottom() - (this.height - 16));
   }

   /**
    * Same thumb rule as the right panel, with a 12 px minimum, drawn 2 px right of the left
    * column.
    */
   private void renderEffectsScrollbar(final GuiGraphicsExtractor graphics) {
      int top = 26;
      int bottom = Math.max(top + 80, this.height - 16);
      int maxScroll = this.maxEffectsScroll();
      if (maxScroll > 0) {
         int x = this.leftX() + this.leftW() + 2;
         int trackH = bottom - top;
         int contentH = this.effectsContentBottom() - top;
         int thumbH = Math.max(12, (int)((long)trackH * trackH / Math.max(trackH, contentH)));
         int range = Math.max(1, trackH - thumbH);
         int thumbY = top + (int)((long)this.effectsScroll * range / maxScroll);
         graphics.fill(x, top, x + 2, bottom, 1429418803);
         graphics.fill(x, thumbY, x + 2, thumbY + thumbH, -5592406);
      }
   }

   private int toolContentTop() {
      return 26;
   }

   private int toolContentBottom() {
      return Math.max(this.toolContentTop() + 24, this.height - 16);
   }

   /**
    * The Saved palette row, when both palettes have colors, ends at 469 + 20 = 489; 493 leaves 4
    * px below it.
    */
   private int drawContentBottom() {
      return 493;
   }

   /**
    * Nine select rows from 325 at 24 px each end at 517 + 20 = 537.
    */
   private int selectContentBottom() {
      return 537;
   }

   /**
    * For example screen height 400 gives 493 - 384 = 109.
    */
   private int maxDrawScroll() {
      return Math.max(0, this.drawContentBottom() - (this.height - 16));
   }

   private int maxSelectScroll() {
      return Math.max(0, this.selectContentBottom() - (this.height - 16));
   }

   /**
    * Thumb height is track squared over track plus max scroll, at least 10 px; for example a 358
    * px track and 109 px of scroll give 274.
    */
   private void renderToolScrollbar(final GuiGraphicsExtractor graphics, final int scroll, final int maxScroll) {
      if (maxScroll > 0) {
         int top = this.toolContentTop();
         int bottom = this.toolContentBottom();
         int x = this.leftX() + this.leftW() + 2;
         int trackH = bottom - top;
         int thumbH = Math.max(10, (int)((long)trackH * trackH / (trackH + maxScroll)));
         int thumbY = top + (int)((long)scroll * Math.max(1, trackH - thumbH) / maxScroll);
         graphics.fill(x, top, x + 2, bottom, 1429418803);
         graphics.fill(x, thumbY, x + 2, thumbY + thumbH, -5592406);
      }
   }

   /**
    * Outlines the selection: for each selected texel, each side that borders an unselected texel
    * or the canvas edge gets a 2 px band and a 1 px line inside the texel block. It then draws the
    * rectangle being dragged and the lasso points.
    */
   private void renderSelectionOverlay(final EditorGuiBatch batch, final int originX, final int originY) {
      for (int row = 0; row < SIZE; row++) {
         for (int col = 0; col < SIZE; col++) {
            int index = row * SIZE + col;
            if (this.selection[index]) {
               int px = originX + (col - this.panX) * this.zoom;
               int py = originY + (row - this.panY) * this.zoom;
               if (px >= originX && py >= originY && px < originX + this.canvasSide() && py < originY + this.canvasSide()) {
                  // col == 0 is tested first so index - 1 never reads the last texel of the
                  // previous row.
                  if (col == 0 || !this.selection[index - 1]) {
                     batch.fill(px, py, px + 2, py + this.zoom, -871296751);
                     batch.fill(px, py, px + 1, py + this.zoom, -10929);
                  }

                  // Likewise col == SIZE - 1 stops index + 1 from reaching the next row.
                  if (col == SIZE - 1 || !this.selection[index + 1]) {
                     batch.fill(px + this.zoom - 2, py, px + this.zoom, py + this.zoom, -871296751);
                     batch.fill(px + this.zoom - 1, py, px + this.zoom, py + this.zoom, -10929);
                  }

                  if (row == 0 || !this.selection[index - SIZE]) {
                     batch.fill(px, py, px + this.zoom, py + 2, -871296751);
                     batch.fill(px, py, px + this.zoom, py + 1, -10929);
                  }

                  if (row == SIZE - 1 || !this.selection[index + SIZE]) {
                     batch.fill(px, py + this.zoom - 2, px + this.zoom, py + this.zoom, -871296751);
                     batch.fill(px, py + this.zoom - 1, px + this.zoom, py + this.zoom, -10929);
                  }
               }
            }
         }
      }

      // The rectangle is inclusive, so its right and bottom edges sit at max + 1.
      if (this.selectingRect && this.selectionStartX >= 0 && this.selectionEndX >= 0) {
         int minX = Math.min(this.selectionStartX, this.selectionEndX);
         int maxX = Math.max(this.selectionStartX, this.selectionEndX);
         int minY = Math.min(this.selectionStartY, this.selectionEndY);
         int maxY = Math.max(this.selectionStartY, this.selectionEndY);
         int left = originX + (minX - this.panX) * this.zoom;
         int top = originY + (minY - this.panY) * this.zoom;
         int right = originX + (maxX + 1 - this.panX) * this.zoom;
         int bottom = originY + (maxY + 1 - this.panY) * this.zoom;
         batch.fill(left, top, right, top + 1, -10929);
         batch.fill(left, bottom - 1, right, bottom, -10929);
         batch.fill(left, top, left + 1, bottom, -10929);
         batch.fill(right - 1, top, right, bottom, -10929);
      }

      if (this.lassoing && this.lassoPoints.size() > 1) {
         for (int[] point : this.lassoPoints) {
            // Each lasso point is marked at the centre of its texel block.
            int cx = originX + (point[0] - this.panX) * this.zoom + this.zoom / 2;
            int cy = originY + (point[1] - this.panY) * this.zoom + this.zoom / 2;
            batch.fill(cx, cy, cx + 2, cy + 2, -10929);
         }
      }
   }

   /**
    * Draws a preview box near the canvas, moved left whenever its right edge would reach into the
    * right panel.
    */
   private void renderPreview(final GuiGraphicsExtractor graphics) {
      int previewX = this.canvasX() + 330;
      int previewY = Math.max(165, this.height / 2 + 55);
      int maxPreviewX = this.panelX() - 8;
      if (previewX + 68 > maxPreviewX) {
         previewX = maxPreviewX - 68;
      }

      graphics.fill(previewX - 68, 42, previewX + 68, previewY + 18, 1426063360);
      graphics.centeredText(this.font, "Live Preview", previewX, 49, -1);
      SkinPreviewRenderer.render(graphics, previewX, previewY, 62, this.previewYaw);
      graphics.centeredText(this.font, "Drag to rotate", previewX, previewY + 5, -5592406);
   }

   private boolean insideColorMap(final double mouseX, final double mouseY) {
      return mouseX >= this.colorMapX()
         && mouseX < this.colorMapX() + this.colorMapW()
         && mouseY >= this.colorMapY()
         && mouseY < this.colorMapY() + this.colorMapH();
   }

   /**
    * The hit area reaches 2 px above and below the 10 px bar, matching the marker's height.
    */
   private boolean insideHueBar(final double mouseX, final double mouseY) {
      return mouseX >= this.colorMapX()
         && mouseX < this.colorMapX() + this.colorMapW()
         && mouseY >= this.hueBarY() - 2
         && mouseY < this.hueBarY() + 12;
   }

   /**
    * x maps to saturation and y to value, both clamped to 0..1; the top-right corner gives s 1 and
    * v 1.
    */
   private void pickFromColorMap(final double mouseX, final double mouseY) {
      // Dividing by width - 1 makes the last pixel column exactly 1.
      this.saturation = (float)Math.max(0.0, Math.min(1.0, (mouseX - this.colorMapX()) / (this.colorMapW() - 1)));
      this.value = (float)Math.max(0.0, Math.min(1.0, 1.0 - (mouseY - this.colorMapY()) / (this.colorMapH() - 1)));
      this.hsvToRgb();
      this.syncHex();
   }

   private void pickHue(final double mouseX) {
      // Hue uses the same x mapping as saturation on the map above.
      this.hue = (float)Math.max(0.0, Math.min(1.0, (mouseX - this.colorMapX()) / (this.colorMapW() - 1)));
      this.hsvToRgb();
      this.syncHex();
   }

    /**
     * Order matters: the color picker wins wherever it is drawn, then in 3D the layer list, then
     * the model. In 2D, middle pans, right clears the selection and left runs the tool. Anything
     * not handled goes to the widgets through super.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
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

        // Layer list clicks come before model picks, since the list lies in the right panel,
        // outside the 3D area.
        if (editorMode == EditorMode.THREE_D && handleLayerClick(mouseX, mouseY, button)) {
            return true;
        }

        if (editorMode == EditorMode.THREE_D) {
            if (button == 0 && inside3D(mouseX, mouseY)) {
                SkinHit hit = pick3D(mouseX, mouseY);
                if (hit != null) {
                    // Alt turns any tool into a one-off eyedropper on the hit texel.
                    if (minecraft.hasAltDown()) {
                        pickColorAt(hit.x(), hit.y());
                    } else if (handle3DToolPress(hit)) {
                        return true;
                    }
                    return true;
                }
                // A left press that misses the model starts orbiting instead.
                draggingPreview = true;
                previewLastX = mouseX;
                previewLastY = mouseY;
                return true;
            }
            // Middle drag orbits in 3D even over the model.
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
        // Right click on the canvas always drops the selection.
        if (button == 1 && insideCanvas(mouseX, mouseY)) {
            clearSelection();
            return true;
        }
        if (button == 0 && insideCanvas(mouseX, mouseY)) {
            int[] p = pixelAt(mouseX, mouseY);
            // pixelAt gives null only when the texel falls outside 0..63, so the press is
            // swallowed.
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
                    // A move only starts on a selected texel; pressing anywhere else is consumed
                    // without effect.
                    if (selection[p[1] * SIZE + p[0]]) {
                        movingSelection = true;
                        // Both copies are taken at press time, and applyMovePreview rebuilds from
                        // them on every drag.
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
                    // The gradient repaints from this copy, so dragging back and forth leaves no
                    // trace of earlier previews.
                    gradientBasePixels = pixels.clone();
                    return true;
                }
                default -> {
                }
            }

            // Painting tools (pencil, eraser, fill, eyedropper)
            painting = true;
            lastPaintX = -1;
            lastPaintY = -1;
            // One snapshot before the first dab makes the whole stroke a single undo step.
            pushUndo();
            applyToolAt(mouseX, mouseY, true);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Records the part, face and shell under the press so later drags and brush clipping stay on
     * them, then starts the gesture the active tool calls for at the hit's canvas texel.
     */
    private boolean handle3DToolPress(SkinHit hit) {
        gesture3DPart = hit.part();
        gesture3DFace = hit.face();
        gesture3DOuter = hit.outer();

        switch (tool) {
            case PENCIL, ERASER, FILL, EYEDROPPER -> {
                painting = true;
                // Clears orbiting so the drag paints instead of rotating the model.
                draggingPreview = false;
                // A null last hit makes the first dab a single point rather than a line from a
                // stale position.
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
                if (selection[hit.y() * SIZE + hit.x()]) {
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
        return false;
    }

    /**
     * Continues gestures started in mouseClicked. The color picker keeps tracking while the button
     * is held inside it; other drags are routed by mode and by which gesture flag is set.
     */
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
            // Scrollbar dragging is checked first so it keeps working even when the cursor leaves
            // the list.
            if (draggingLayerScrollbar && button == 0) {
                updateLayerScrollFromMouse(mouseY);
                return true;
            }
            if (draggingPreview && (button == 0 || button == 2)) {
                // 0.75 degrees per dragged pixel, so a 40 px drag turns the model 30 degrees.
                // Dragging up raises pitch, within ±85.
                previewYaw += (float) dragX * 0.75F;
                previewPitch = clampPitch(previewPitch - (float) dragY * 0.75F);
                previewLastX = mouseX;
                previewLastY = mouseY;
                return true;
            }
            if (button == 0) {
                SkinHit hit = pick3D(mouseX, mouseY);
                // Paint is applied for any hit, but applyBrush only writes inside the face where
                // the stroke began.
                if (painting) {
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
                        // Consecutive duplicate points are dropped so a mouse held still does not
                        // grow the lasso.
                        if (lassoPoints.isEmpty()
                                || lassoPoints.get(lassoPoints.size() - 1)[0] != p[0]
                                || lassoPoints.get(lassoPoints.size() - 1)[1] != p[1]) {
                            lassoPoints.add(p);
                        }
                        return true;
                    }
                    if (movingSelection) {
                        // The offset is in canvas texels, so it only makes sense while the cursor
                        // stays on the start face.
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
            // 5. The part of the delta not yet a whole texel is kept for the next event. Each axis
            // is clamped as after a zoom change, so the visible window stays inside 64 texels.
            int stepX = (int) Math.round((mouseX - lastMouseX) / zoom);
            int stepY = (int) Math.round((mouseY - lastMouseY) / zoom);
            panX = clamp(panX - stepX, 0, SIZE - Math.max(1, canvasSide() / zoom));
            panY = clamp(panY - stepY, 0, SIZE - Math.max(1, canvasSide() / zoom));
            lastMouseX += stepX * zoom;
            lastMouseY += stepY * zoom;
            return true;
        }
        if (button == 0 && selectingRect) {
            // Clamped, so dragging past the canvas edge keeps the corner on the border texel.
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
            // Clamped the same way, so a move cannot push the anchor past the edge.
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
        if (painting && button == 0) {
            // Painting continues even when the cursor leaves the canvas; applyToolAt drops texels
            // outside 0..63.
            applyToolAt(mouseX, mouseY, false);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Finishes any gesture in progress and clears all drag state. The 3D path uses the last hit
     * seen while dragging; the 2D path reads the release position once more.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (editorMode == EditorMode.THREE_D) {
            if (button == 0 && selectingRect) {
                finishRectangleSelection();
                selectingRect = false;
            }
            if (button == 0 && lassoing) {
                finishLassoSelection();
                lassoing = false;
            }
            if (button == 0 && movingSelection) {
                // A move with zero offset leaves pixels unchanged and adds no undo step.
                if (moveDx != 0 || moveDy != 0) {
                    // The pre-move pixels are the undo target, so undo restores the image before
                    // the move.
                    addUndoSnapshot(moveBasePixels);
                    redo.clear();
                    previewDirty = true;
                }
                movingSelection = false;
                moveBasePixels = null;
                moveBaseSelection = null;
            }
            if (button == 0 && gradientDragging) {
                // One final preview so the committed gradient matches the last end point.
                applyGradientPreview();
                if (gradientBasePixels != null) {
                    addUndoSnapshot(gradientBasePixels);
                    redo.clear();
                }
                gradientDragging = false;
                gradientBasePixels = null;
                previewDirty = true;
            }
            // Cleared unconditionally so no gesture flag outlives the release, whatever button
            // ended it.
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
            // The release point closes the lasso path before it is filled.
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
        // The layer list lies inside the right panel, so it is checked first.
        if (editorMode == EditorMode.THREE_D && insideLayerList(mouseX, mouseY)) {
            // One wheel notch scrolls the list by one 40 px row.
            layerScroll = clamp(layerScroll + (scrollY > 0 ? -layerRowHeight() : layerRowHeight()), 0, maxLayerScroll());
            return true;
        }
        // The right panel's hit area reaches 4 px past each side of its width. It is checked
        // before the views, so scrolling there never zooms the view behind it.
        if (mouseX >= rightX() - 4 && mouseX < rightX() + rightW() + 4
                && mouseY >= rightPanelViewportTop() && mouseY < rightPanelViewportBottom()) {
            // The right panel scrolls 18 px per notch and rebuilds, because its widgets are placed
            // at scrolled positions.
            rightPanelScroll = clamp(rightPanelScroll + (scrollY > 0 ? -18 : 18), 0, maxRightPanelScroll());
            init();
            return true;
        }
        if (panel == Panel.EFFECTS && mouseX >= leftX() && mouseX < leftX() + leftW() && mouseY >= 26) {
            // Left panels scroll 12 px per notch and rebuild for the same reason.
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
            // In 3D the wheel changes modelScale by 6, between 48 and the largest size that still
            // fits.
            modelScale = clamp(modelScale + (scrollY > 0 ? 6 : -6), 48, maxModelScale());
            return true;
        }
        if (editorMode == EditorMode.TWO_D && insideCanvas(mouseX, mouseY)) {
            // Canvas zoom steps by 1 between 2 and 8. Pan is re-clamped because fewer texels fit
            // at higher zoom; a 384 px canvas at zoom 8 shows 48 texels, so pan may reach 16.
            zoom = clamp(zoom + (scrollY > 0 ? 1 : -1), 2, 8);
            panX = clamp(panX, 0, SIZE - Math.max(1, canvasSide() / zoom));
            panY = clamp(panY, 0, SIZE - Math.max(1, canvasSide() / zoom));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Keys go to any focused text field first, so typed letters never trigger tool shortcuts.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if ((nameBox != null && nameBox.isFocused()) || (hexBox != null && hexBox.isFocused()) || (layerNameBox != null && layerNameBox.isFocused())) return super.keyPressed(event);
        if (minecraft.hasControlDown()) {
            if (key == GLFW.GLFW_KEY_Z) { undo(); return true; }
            if (key == GLFW.GLFW_KEY_Y) { redo(); return true; }
            if (key == GLFW.GLFW_KEY_C) { copySelection(); return true; }
            if (key == GLFW.GLFW_KEY_V) { pasteSelection(); return true; }
            // Ctrl+S saves as a new skin when there is no id or Shift is held; otherwise it
            // updates the existing skin.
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
            // These toggles rebuild so button labels show the new state.
            if (key == GLFW.GLFW_KEY_X) { symmetryMode = symmetryMode == SymmetryMode.OFF ? SymmetryMode.LEFT_RIGHT : SymmetryMode.OFF; init(); return true; }
            if (key == GLFW.GLFW_KEY_B) { brushShape = brushShape == BrushShape.SQUARE ? BrushShape.CIRCLE : BrushShape.SQUARE; init(); return true; }
            // Bracket keys clamp at 1 and 8 instead of wrapping like the Brush button.
            if (key == GLFW.GLFW_KEY_LEFT_BRACKET) { brushSize = clamp(brushSize - 1, 1, 8); init(); return true; }
            if (key == GLFW.GLFW_KEY_RIGHT_BRACKET) { brushSize = clamp(brushSize + 1, 1, 8); init(); return true; }
            if (key == GLFW.GLFW_KEY_1) { brushSize = 1; init(); return true; }
            if (key == GLFW.GLFW_KEY_2) { brushSize = 2; init(); return true; }
            if (key == GLFW.GLFW_KEY_3) { brushSize = 3; init(); return true; }
            if (key == GLFW.GLFW_KEY_4) { brushSize = 4; init(); return true; }
            if (key == GLFW.GLFW_KEY_T) { setEditorMode(editorMode == EditorMode.TWO_D ? EditorMode.THREE_D : EditorMode.TWO_D); return true; }
            // Same Inner, Outer, Both cycle as the Edit button.
            if (key == GLFW.GLFW_KEY_Q) { editLayerTarget = switch (editLayerTarget) { case INNER -> EditLayerTarget.OUTER; case OUTER -> EditLayerTarget.BOTH; case BOTH -> EditLayerTarget.INNER; }; init(); return true; }
            if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_0) { resetEditorView(); return true; }
            if (key == GLFW.GLFW_KEY_F1) { minecraft.gui.setScreen(new ShortcutsScreen(this)); return true; }
        }
        return super.keyPressed(event);
    }

    private boolean inside3D(double mouseX, double mouseY) { return mouseX >= threeDX() && mouseY >= threeDY() && mouseX < threeDX() + threeDW() && mouseY < threeDY() + threeDH(); }

    /**
     * Tests the projected quad of every visible, front-facing face of every visible part in the
     * allowed shells, turns the mouse position into u/v inside the face, and keeps the hit with
     * the greatest depth, which is the one nearest the viewer.
     */
    private SkinHit pick3D(double mouseX, double mouseY) {
        SkinHit best = null;
        // Passes follow the edit target. For BOTH the shown shell is tried first, but the deepest
        // hit wins, so the order only decides exact ties because the comparison below is strict.
        boolean[] passes = switch (editLayerTarget) {
            case INNER -> new boolean[]{false};
            case OUTER -> new boolean[]{true};
            case BOTH -> showOuter ? new boolean[]{true, false} : new boolean[]{false, true};
        };
        for (boolean outer : passes) {
            if (outer && !showOuter) continue;
            if (!outer && !showBase) continue;
            for (ModelPart part : ModelPart.values()) {
                if (!modelPartVisible(part)) continue;
                for (Face face : Face.values()) {
                    if (!faceVisible(face)) continue;
                    Projected[] quad = projectFaceQuad(part, face, outer);
                    if (quad == null) continue;
                    double[] uvFactor = pointInQuad(mouseX, mouseY, quad);
                    if (uvFactor == null) continue;
                    // Depth at the mouse, blended bilinearly from the quad's corner depths with
                    // the same u/v.
                    double depth = quad[0].depth() * (1.0D - uvFactor[0]) * (1.0D - uvFactor[1])
                            + quad[1].depth() * uvFactor[0] * (1.0D - uvFactor[1])
                            + quad[2].depth() * uvFactor[0] * uvFactor[1]
                            + quad[3].depth() * (1.0D - uvFactor[0]) * uvFactor[1];
                    int[] region = uvRegion(part, face, outer);
                    if (region == null) continue;
                    // u/v in 0..1 become texel columns and rows, clamped so u = 1.0 lands on the
                    // last one; u 0.5 on an 8-wide face gives column 4.
                    int localU = Math.min(region[2] - 1, Math.max(0, (int) Math.floor(uvFactor[0] * region[2])));
                    int localV = Math.min(region[3] - 1, Math.max(0, (int) Math.floor(uvFactor[1] * region[3])));
                    int x = uvPixelX(part, face, outer, localU, localV);
                    int y = uvPixelY(part, face, outer, localU, localV);
                    if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) continue;
                    SkinHit hit = new SkinHit(part, face, outer, x, y, depth);
                    if (best == null || hit.depth() > best.depth()) best = hit;
                }
            }
        }
        return best;
    }

    // Back-face test: the face normal, rotated by yaw and pitch, must point towards the viewer.
    private boolean faceVisible(Face face) {
        // Each face's outward normal in model space, before rotation.
        double nx = 0.0D, ny = 0.0D, nz = 0.0D;
        switch (face) {
            case FRONT -> nz = 1.0D;
            case BACK -> nz = -1.0D;
            case RIGHT -> nx = -1.0D;
            case LEFT -> nx = 1.0D;
            case TOP -> ny = 1.0D;
            case BOTTOM -> ny = -1.0D;
        }
        double yaw = Math.toRadians(previewYaw);
        double pitch = Math.toRadians(previewPitch);
        double z1 = -nx * Math.sin(yaw) + nz * Math.cos(yaw);
        // The small positive threshold drops faces seen exactly edge-on; at yaw 90 the FRONT
        // normal gives 0 and is culled.
        return z1 * Math.cos(pitch) + Math.sin(pitch) * ny > 0.0001D;
    }

    private boolean modelPartVisible(ModelPart part) {
        return switch (part) {
            case HEAD -> showHead;
            case BODY -> showTorso;
            case RIGHT_ARM -> showRightArm;
            case LEFT_ARM -> showLeftArm;
            case RIGHT_LEG -> showRightLeg;
            case LEFT_LEG -> showLeftLeg;
        };
    }

    /**
     * Box extents of one part in model units, base or overlay. Overlay boxes grow by 0.5 for the
     * head and 0.25 for other parts on every side.
     */
    private double[] bounds(ModelPart part, boolean outer) {
        double grow = outer ? (part == ModelPart.HEAD ? 0.5D : 0.25D) : 0.0D;
        // Arms are 3 units wide when slim and 4 otherwise.
        double arm = slim ? 3.0D : 4.0D;
        return switch (part) {
            // x pair, z front/back pair, then y bottom/top
            case HEAD -> new double[]{-4.0D - grow, 4.0D + grow, 4.0D + grow, -4.0D - grow, 24.0D - grow, 32.0D + grow};
            case BODY -> new double[]{-4.0D - grow, 4.0D + grow, 2.0D + grow, -2.0D - grow, 12.0D - grow, 24.0D + grow};
            case RIGHT_ARM -> new double[]{-4.0D + grow, -4.0D - arm - grow, 2.0D + grow, -2.0D - grow, 12.0D - grow, 24.0D + grow};
            case LEFT_ARM -> new double[]{4.0D - grow, 4.0D + arm + grow, 2.0D + grow, -2.0D - grow, 12.0D - grow, 24.0D + grow};
            case RIGHT_LEG -> new double[]{0.0D + grow, -4.0D - grow, 2.0D + grow, -2.0D - grow, 0.0D - grow, 12.0D + grow};
            case LEFT_LEG -> new double[]{0.0D - grow, 4.0D + grow, 2.0D + grow, -2.0D - grow, 0.0D - grow, 12.0D + grow};
        };
    }

    /**
     * Corners are listed so corner 0 takes u 0, v 0, corner 1 u 1, v 0, corner 2 u 1, v 1 and
     * corner 3 u 0, v 1; the texel grid from uvRegion is laid onto the quad in that order.
     */
    private Projected[] projectFaceQuad(ModelPart part, Face face, boolean outer) {
        double[] v = bounds(part, outer);
        double minX = Math.min(v[0], v[1]), maxX = Math.max(v[0], v[1]);
        double minZ = Math.min(v[2], v[3]), maxZ = Math.max(v[2], v[3]);
        double minY = v[4], maxY = v[5];
        return switch (face) {
            // FRONT starts at the top-left seen from the front. BACK starts at maxX so its texels
            // also read left to right when seen from behind.
            case FRONT -> new Projected[]{
                    projectPoint(minX, maxY, maxZ), projectPoint(maxX, maxY, maxZ), projectPoint(maxX, minY, maxZ), projectPoint(minX, minY, maxZ)
            };
            case BACK -> new Projected[]{
                    projectPoint(maxX, maxY, minZ), projectPoint(minX, maxY, minZ), projectPoint(minX, minY, minZ), projectPoint(maxX, minY, minZ)
            };
            // RIGHT is the -x side, running from back (minZ) to front; LEFT runs front to back at
            // +x.
            case RIGHT -> new Projected[]{
                    projectPoint(minX, maxY, minZ), projectPoint(minX, maxY, maxZ), projectPoint(minX, minY, maxZ), projectPoint(minX, minY, minZ)
            };
            case LEFT -> new Projected[]{
                    projectPoint(maxX, maxY, maxZ), projectPoint(maxX, maxY, minZ), projectPoint(maxX, minY, minZ), projectPoint(maxX, minY, maxZ)
            };
            // The top face's first texture row is its back edge; its last meets the front face.
            case TOP -> new Projected[]{
                    projectPoint(minX, maxY, minZ), projectPoint(maxX, maxY, minZ), projectPoint(maxX, maxY, maxZ), projectPoint(minX, maxY, maxZ)
            };
            case BOTTOM -> new Projected[]{
                    projectPoint(minX, minY, minZ), projectPoint(maxX, minY, minZ), projectPoint(maxX, minY, maxZ), projectPoint(minX, minY, maxZ)
            };
        };
    }

    /**
     * Corners of one texel: the face quad sampled at the texel's u/v bounds; texel 2 of 8 spans u
     * 0.25..0.375.
     */
    private Projected[] projectPixelQuad(ModelPart part, Face face, boolean outer, int localU, int localV, int uSize, int vSize) {
        Projected[] q = projectFaceQuad(part, face, outer);
        if (q == null) return null;
        double u0 = localU / (double) uSize;
        double u1 = (localU + 1) / (double) uSize;
        double v0 = localV / (double) vSize;
        double v1 = (localV + 1) / (double) vSize;
        return new Projected[]{bilinear(q, u0, v0), bilinear(q, u1, v0), bilinear(q, u1, v1), bilinear(q, u0, v1)};
    }

    /**
     * Blends the four corners with u/v weights that sum to 1, interpolating depth the same way.
     */
    private Projected bilinear(Projected[] q, double u, double v) {
        double w00 = (1.0D - u) * (1.0D - v);
        double w10 = u * (1.0D - v);
        double w11 = u * v;
        double w01 = (1.0D - u) * v;
        return new Projected(
                q[0].x()*w00 + q[1].x()*w10 + q[2].x()*w11 + q[3].x()*w01,
                q[0].y()*w00 + q[1].y()*w10 + q[2].y()*w11 + q[3].y()*w01,
                q[0].depth()*w00 + q[1].depth()*w10 + q[2].depth()*w11 + q[3].depth()*w01);
    }

    // Splits the quad into two triangles and turns the barycentric weights into u/v factors.
    private double[] pointInQuad(double px, double py, Projected[] q) {
        double[] b0 = pointInTriangle(px, py, q[0], q[1], q[2]);
        // In triangle 0-1-2 (uv corners (0,0), (1,0), (1,1)) the point's uv is w1 * (1,0) + w2 *
        // (1,1), so u = w1 + w2 and v = w2.
        if (b0 != null) return new double[]{b0[1] + b0[2], b0[2]};
        double[] b1 = pointInTriangle(px, py, q[0], q[2], q[3]);
        // Triangle 0-2-3 has uv (0,0), (1,1), (0,1), so u = w1 and v = w1 + w2.
        if (b1 != null) return new double[]{b1[1], b1[1] + b1[2]};
        return null;
    }

    /**
     * Barycentric weights of (px, py) in triangle a, b, c. Returns null when the triangle is
     * degenerate or the point lies outside, with 0.0001 slack so points on the shared diagonal are
     * not missed.
     */
    private double[] pointInTriangle(double px, double py, Projected a, Projected b, Projected c) {
        double den = (b.y() - c.y()) * (a.x() - c.x()) + (c.x() - b.x()) * (a.y() - c.y());
        if (Math.abs(den) < 0.0000001D) return null;
        double w0 = ((b.y() - c.y()) * (px - c.x()) + (c.x() - b.x()) * (py - c.y())) / den;
        double w1 = ((c.y() - a.y()) * (px - c.x()) + (a.x() - c.x()) * (py - c.y())) / den;
        double w2 = 1.0D - w0 - w1;
        if (!(w0 >= -0.0001D && w1 >= -0.0001D && w2 >= -0.0001D)) return null;
        return new double[]{w0, w1, w2};
    }

    /**
     * Returns x, y, width and height of a face's rectangle in the 64x64 skin, for the base or
     * overlay shell. The head overlay sits 32 columns right of the base; body and right-limb
     * overlays sit 16 rows below their base; left-limb overlays sit beside their base in rows
     * 48..63.
     */
    private int[] uvRegion(ModelPart part, Face face, boolean outer) {
        int armWidth = slim ? 3 : 4;
        return switch (part) {
            case HEAD -> switch (face) {
                case RIGHT -> new int[]{outer ? 32 : 0, 8, 8, 8};
                case FRONT -> new int[]{outer ? 40 : 8, 8, 8, 8};
                case LEFT -> new int[]{outer ? 48 : 16, 8, 8, 8};
                case BACK -> new int[]{outer ? 56 : 24, 8, 8, 8};
                case TOP -> new int[]{outer ? 40 : 8, 0, 8, 8};
                case BOTTOM -> new int[]{outer ? 48 : 16, 0, 8, 8};
            };
            case BODY -> switch (face) {
                case RIGHT -> new int[]{16, outer ? 36 : 20, 4, 12};
                case FRONT -> new int[]{20, outer ? 36 : 20, 8, 12};
                case LEFT -> new int[]{28, outer ? 36 : 20, 4, 12};
                case BACK -> new int[]{32, outer ? 36 : 20, 8, 12};
                case TOP -> new int[]{20, outer ? 32 : 16, 8, 4};
                case BOTTOM -> new int[]{28, outer ? 32 : 16, 8, 4};
            };
            case RIGHT_ARM -> armRegion(false, face, outer, armWidth);
            case LEFT_ARM -> armRegion(true, face, outer, armWidth);
            case RIGHT_LEG -> legRegion(false, face, outer);
            case LEFT_LEG -> legRegion(true, face, outer);
        };
    }

    /**
     * The side strip runs RIGHT, FRONT, LEFT, BACK from sideU, 4 rows below the top and bottom
     * caps. Wide right arm: RIGHT 40, FRONT 44, LEFT 48, BACK 52 in rows 20..31, with caps at 44
     * and 48 in rows 16..19. Slim narrows FRONT, BACK and the caps to 3 and moves LEFT, BACK and
     * the bottom cap 1 column left.
     */
    private int[] armRegion(boolean left, Face face, boolean outer, int armWidth) {
        int topU = left ? (outer ? 52 : 36) : 44;
        int topV = left ? 48 : (outer ? 32 : 16);
        int sideU = left ? (outer ? 48 : 32) : 40;
        int sideV = left ? 48 : (outer ? 32 : 16);
        return switch (face) {
            case RIGHT -> new int[]{sideU, sideV + 4, 4, 12};
            case FRONT -> new int[]{sideU + 4, sideV + 4, armWidth, 12};
            case LEFT -> new int[]{sideU + 4 + armWidth, sideV + 4, 4, 12};
            case BACK -> new int[]{sideU + 8 + armWidth, sideV + 4, armWidth, 12};
            case TOP -> new int[]{topU, topV, armWidth, 4};
            case BOTTOM -> new int[]{topU + armWidth, topV, armWidth, 4};
        };
    }

    /**
     * Legs are always 4 wide; for example the right leg base FRONT is x 4..7, y 20..31.
     */
    private int[] legRegion(boolean left, Face face, boolean outer) {
        int topU = left ? (outer ? 4 : 20) : 4;
        int topV = left ? 48 : (outer ? 32 : 16);
        int sideU = left ? (outer ? 0 : 16) : 0;
        int sideV = left ? 48 : (outer ? 32 : 16);
        return switch (face) {
            case RIGHT -> new int[]{sideU, sideV + 4, 4, 12};
            case FRONT -> new int[]{sideU + 4, sideV + 4, 4, 12};
            case LEFT -> new int[]{sideU + 8, sideV + 4, 4, 12};
            case BACK -> new int[]{sideU + 12, sideV + 4, 4, 12};
            case TOP -> new int[]{topU, topV, 4, 4};
            case BOTTOM -> new int[]{topU + 4, topV, 4, 4};
        };
    }

    /**
     * Canvas column of texel localU on the face; -1 only when uvRegion returns null.
     */
    private int uvPixelX(ModelPart part, Face face, boolean outer, int localU, int localV) {
        int[] region = uvRegion(part, face, outer);
        return region == null ? -1 : region[0] + localU;
    }

    private int uvPixelY(ModelPart part, Face face, boolean outer, int localU, int localV) {
        int[] region = uvRegion(part, face, outer);
        return region == null ? -1 : region[1] + localV;
    }

    private boolean is3DDrawTool() {
        return tool == Tool.PENCIL || tool == Tool.ERASER || tool == Tool.FILL || tool == Tool.EYEDROPPER;
    }

    /**
     * Applies the active tool at a 3D hit. Consecutive hits on one face are joined with a line in
     * canvas texel space so fast strokes leave no gaps.
     */
    private void applyToolAtHit(SkinHit hit, boolean first) {
        if (hit == null) return;
        // A new stroke, or a jump to another part, face or shell, applies at the hit alone, since
        // a line between different UV rectangles would cross unrelated texels.
        if (first || last3DHit == null || last3DHit.part() != hit.part()
                || last3DHit.face() != hit.face() || last3DHit.outer() != hit.outer()) {
            applyToolAtUv(hit.x(), hit.y(), first);
        } else {
            // Same face as the previous hit: draw a line so fast strokes leave no gaps.
            int x0 = last3DHit.x();
            int y0 = last3DHit.y();
            int x1 = hit.x();
            int y1 = hit.y();
            int dx = Math.abs(x1 - x0);
            int dy = Math.abs(y1 - y0);
            int sx = x0 < x1 ? 1 : -1;
            int sy = y0 < y1 ? 1 : -1;
            // Integer Bresenham: err tracks the distance from the ideal line, and each step moves
            // in x, y or both until the end texel is reached. For example (0,0) to (3,1) visits
            // (0,0), (1,0), (2,1), (3,1).
            int err = dx - dy;
            while (true) {
                applyToolAtUv(x0, y0, false);
                if (x0 == x1 && y0 == y1) break;
                int e2 = err * 2;
                if (e2 > -dy) { err -= dy; x0 += sx; }
                if (e2 < dx) { err += dx; y0 += sy; }
            }
        }
        // Stored after drawing so the next hit continues from here.
        last3DHit = hit;
    }

    private boolean insideLayerList(double mouseX, double mouseY) {
        return mouseX >= rightX() && mouseX < rightX() + rightW() && mouseY >= layerListTop() && mouseY < layerListBottom();
    }

    /**
     * Read-only key reference drawn in two scrolled columns. The Back button and onClose both
     * return to the screen it was opened from.
     */
    private final class ShortcutsScreen extends WardrobeBaseScreen {
        private final Screen returnTo;
        private int scroll;

        ShortcutsScreen(Screen returnTo) {
            super(Component.literal("Skin Creator Shortcuts"));
            this.returnTo = returnTo;
        }

        @Override
        protected void init() {
            addRenderableWidget(Button.builder(Component.literal("Back"), button -> minecraft.gui.setScreen(returnTo))
                    .bounds(width / 2 - 70, height - 30, 140, 20)
                    .build());
        }
        @Override
        public void onClose() {
            minecraft.gui.setScreen(returnTo);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            int left = 18;
            int right = width - 18;
            int top = 16;
            int bottom = height - 38;
            int gap = 18;
            // Two columns share the width, each at least 150 px.
            int columnWidth = Math.max(150, (right - left - 18 - gap) / 2);
            int col1X = left + 9;
            int col2X = col1X + columnWidth + gap;
            int viewportTop = top + 26;
            int viewportBottom = bottom - 2;
            extractor.fill(left, top, right, bottom, 0xD9141414);
            extractor.centeredText(font, title, width / 2, top + 8, 0xFF55CCFF);

            extractor.enableScissor(left, viewportTop, right, viewportBottom);
            // Both columns start at the same scrolled y and advance on their own.
            int y1 = viewportTop + 3 - scroll;
            drawShortcutHeading(extractor, col1X, y1, "Drawing / Editing");
            y1 += 14;
            y1 = drawShortcut(extractor, col1X, y1, "P", "Pencil");
            y1 = drawShortcut(extractor, col1X, y1, "E", "Eraser");
            y1 = drawShortcut(extractor, col1X, y1, "F", "Fill");
            y1 = drawShortcut(extractor, col1X, y1, "I", "Eyedropper");
            y1 = drawShortcut(extractor, col1X, y1, "Alt + Click", "Temporary eyedropper");
            y1 = drawShortcut(extractor, col1X, y1, "B", "Square / Circle brush");
            y1 = drawShortcut(extractor, col1X, y1, "[ / ]", "Decrease / increase brush size");
            y1 = drawShortcut(extractor, col1X, y1, "1 / 2 / 3 / 4", "Set brush size directly");
            y1 = drawShortcut(extractor, col1X, y1, "X", "Toggle left/right symmetry");
            y1 = drawShortcut(extractor, col1X, y1, "Q", "Inner / Outer / Both edit target");
            y1 = drawShortcut(extractor, col1X, y1, "T", "Switch 2D / 3D editor");
            drawShortcut(extractor, col1X, y1, "Home / 0", "Reset editor view");

            int y2 = viewportTop + 3 - scroll;
            drawShortcutHeading(extractor, col2X, y2, "Selection / Files");
            y2 += 14;
            y2 = drawShortcut(extractor, col2X, y2, "R", "Rectangle select");
            y2 = drawShortcut(extractor, col2X, y2, "L", "Lasso select");
            y2 = drawShortcut(extractor, col2X, y2, "M", "Move selection");
            y2 = drawShortcut(extractor, col2X, y2, "G", "Gradient tool");
            y2 = drawShortcut(extractor, col2X, y2, "Ctrl + A", "Select all visible pixels");
            y2 = drawShortcut(extractor, col2X, y2, "Ctrl + C", "Copy selection");
            y2 = drawShortcut(extractor, col2X, y2, "Ctrl + V", "Paste selection");
            y2 = drawShortcut(extractor, col2X, y2, "Ctrl + Z", "Undo");
            y2 = drawShortcut(extractor, col2X, y2, "Ctrl + Y", "Redo");
            y2 = drawShortcut(extractor, col2X, y2, "Ctrl + S", "Save");
            y2 = drawShortcut(extractor, col2X, y2, "Ctrl + Shift + S", "Save As");
            y2 = drawShortcut(extractor, col2X, y2, "Ctrl + O", "Import PNG / .anikoskin");
            y2 = drawShortcut(extractor, col2X, y2, "Ctrl + E", "Export flattened PNG");
            y2 = drawShortcut(extractor, col2X, y2, "Ctrl + P", "Export .anikoskin project");
            drawShortcut(extractor, col2X, y2, "F1", "Open this shortcuts screen");
            extractor.disableScissor();

            // The scrollbar only appears when the text is taller than the viewport.
            if (maxScroll() > 0) {
                int barX = right - 5;
                int barTop = viewportTop + 3;
                int barBottom = viewportBottom - 3;
                int barHeight = Math.max(1, barBottom - barTop);
                int thumbHeight = Math.max(18, (int) ((long) barHeight * barHeight / (barHeight + maxScroll())));
                int thumbSpace = Math.max(1, barHeight - thumbHeight);
                int thumbY = barTop + (int) ((long) scroll * thumbSpace / maxScroll());
                extractor.fill(barX, barTop, barX + 2, barBottom, 0x55333333);
                extractor.fill(barX, thumbY, barX + 2, thumbY + thumbHeight, 0xFFAAAAAA);
            }

            super.extractRenderState(extractor, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrolledX, double scrolledY) {
            // 18 px per wheel notch, clamped to the content.
            scroll = SkinEditorScreen.clamp(scroll + (scrolledY > 0.0 ? -18 : 18), 0, maxScroll());
            return true;
        }

        // Content ends at y 239; the viewport ends at height - 40.
        private int maxScroll() {
            // Column 2 starts at 45 (viewport top 42 + 3); its 14 px heading and fifteen 12 px
            // rows end at 45 + 14 + 180 = 239.
            return Math.max(0, 239 - (height - 40));
        }

        private void drawShortcutHeading(GuiGraphicsExtractor extractor, int x, int y, String text) {
            extractor.text(font, text, x, y, 0xFFFFFFFF);
        }

        private int drawShortcut(GuiGraphicsExtractor extractor, int x, int y, String key, String text) {
            extractor.text(font, key, x, y, 0xFFFFD166);
            // The description starts 10 px after the key text, kept 54 to 100 px from the key.
            int labelX = x + Math.min(100, Math.max(54, font.width(key) + 10));
            extractor.text(font, text, labelX, y, 0xFFCCCCCC);
            return y + 12;
        }
    }

	/**
	 * Hit tests, in order, the scrollbar strip, the layer rows and the two action rows that
	 * renderLayerList draws, and runs the matching layer operation. Returns false when nothing was
	 * hit so other handlers can run.
	 */
	private boolean handleLayerClick(double mouseX, double mouseY, int button) {
		if (editorMode != EditorMode.THREE_D) return false;
		int x = rightX(), width = rightW(), y = layerListTop(), bottom = layerListBottom(), maxScroll = maxLayerScroll();
		// Scrollbar strip on the right edge of the layer list
		if (button == 0 && maxScroll > 0 && mouseX >= x + width - 7 && mouseX < x + width && mouseY >= y && mouseY < bottom) {
			int trackHeight = bottom - y, actualHeight = layerContentHeight();
			int thumbHeight = Math.max(12, (int)((long)trackHeight * trackHeight / Math.max(trackHeight, actualHeight)));
			int travel = Math.max(1, trackHeight - thumbHeight);
			int thumbY = y + (int)((long)layerScroll * travel / maxScroll);
			// Grabbing the thumb keeps the grab offset so the thumb does not jump; clicking the
			// track centres the thumb on the cursor at once.
			if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) { draggingLayerScrollbar = true; layerScrollbarGrabY = mouseY - thumbY; }
			else { layerScrollbarGrabY = thumbHeight / 2.0; draggingLayerScrollbar = true; updateLayerScrollFromMouse(mouseY); }
			return true;
		}
		if (insideLayerList(mouseX, mouseY) && (button == 0 || button == 1)) {
			// Rows are listed top layer first
			int row = (int)((mouseY - layerListRawTop() + layerScroll) / layerRowHeight());
			// For example with 3 layers and no scroll, a click 50 px below the raw top is row 1,
			// index 1.
			int index = editorLayers.size() - 1 - row;
			if (index >= 0 && index < editorLayers.size()) {
				if (button == 1) {
					// Right click toggles the lock and makes the layer active as a left click does.
					EditorLayer editorLayer = editorLayers.get(index); editorLayer.locked = !editorLayer.locked; if (index == activeLayer) init(); else switchEditorLayer(index);
				} else if (mouseX >= x + width - 29) {
					// The rightmost 29 px of a row toggle visibility without changing the active
					// layer.
					editorLayers.get(index).visible = !editorLayers.get(index).visible; previewDirty = true; init();
				} else switchEditorLayer(index);
				return true;
			}
		}
		int buttonY = layerListRawBottom() + 4, gap = 4, buttonWidth = Math.max(34, (width - gap * 2) / 3);
		if (button == 0 && mouseX >= x && mouseX < x + width && mouseY >= buttonY && mouseY < buttonY + 20) {
			// Columns are + Layer, Copy and Delete; scroll is clamped again because the layer
			// count changed.
			if (mouseX < x + buttonWidth) addEditorLayer(); else if (mouseX < x + buttonWidth * 2 + gap) duplicateEditorLayer(); else deleteEditorLayer();
			layerScroll = clamp(layerScroll, 0, maxLayerScroll());
			return true;
		}
		buttonY += 24;
		if (button == 0 && mouseX >= x && mouseX < x + width && mouseY >= buttonY && mouseY < buttonY + 20) {
			// Up is +1 (higher in the stack, nearer the top row) and Down is -1.
			if (mouseX < x + buttonWidth) moveActiveLayer(1); else if (mouseX < x + buttonWidth * 2 + gap) moveActiveLayer(-1); else mergeActiveLayerDown();
			layerScroll = clamp(layerScroll, 0, maxLayerScroll());
			return true;
		}
		return false;
	}

	/**
	 * Inverse of the thumb placement: thumb top equals mouse y minus the grab offset, mapped from
	 * 0..travel onto 0..maxScroll. For example travel 58, max 80 and a thumb 29 px down give 40.
	 */
	private void updateLayerScrollFromMouse(double mouseY) {
		int y = layerListTop(), bottom = layerListBottom(), maxScroll = maxLayerScroll();
		if (maxScroll <= 0) { layerScroll = 0; return; }
		int trackHeight = bottom - y, actualHeight = layerContentHeight();
		int thumbHeight = Math.max(12, (int)((long)trackHeight * trackHeight / Math.max(trackHeight, actualHeight)));
		int travel = Math.max(1, trackHeight - thumbHeight);
		layerScroll = clamp((int)Math.round((mouseY - layerScrollbarGrabY - y) * maxScroll / travel), 0, maxScroll);
	}

	/**
	 * Takes the active layer's texel, not the composite. Transparent texels are ignored so the
	 * color never becomes invisible, and a picked color also joins the recent colors.
	 */
	private void pickColorAt(int x, int y) { if (x < 0 || x >= SIZE || y < 0 || y >= SIZE) return; int c = pixels[y * SIZE + x]; if (((c >>> 24) & 0xff) > 0) { setCurrentColor(c, true); rebuildColorControls(); } }

	/**
	 * 3D form of applyToolAt for one texel. A locked layer stops the stroke, though the eyedropper
	 * still works; repeats of the last texel are skipped; fill and eyedropper act once and end the
	 * stroke.
	 */
	private void applyToolAtUv(int x, int y, boolean strokeStart) {
		if (x < 0 || x >= SIZE || y < 0 || y >= SIZE) return;
		// The error is shown only on the press, and clearing painting stops the rest of the drag
		// from retrying.
		if (activeLayerLocked() && tool != Tool.EYEDROPPER) { if (strokeStart) error("Unlock the active layer before editing it."); painting = false; return; }
		if (!strokeStart && x == lastPaintX && y == lastPaintY) return;
		lastPaintX = x; lastPaintY = y; if (strokeStart) rememberRecentColor(currentColor);
		switch (tool) {
			case PENCIL -> applyBrush(x, y, false);
			case ERASER -> applyBrush(x, y, true);
			case FILL -> { if (!pixelEditable(x, y)) return; floodFillWithSymmetry(x, y, pixels[y * SIZE + x], currentColor); painting = false; }
			// The eyedropper reads only texels that are shown and inside the edit target.
			case EYEDROPPER -> { if (!pixelVisible(x, y) || !paintLayerPixel(x, y)) return; pickColorAt(x, y); painting = false; }
			default -> { return; }
		}
		// Any change invalidates redo and marks the preview for a refresh.
		redo.clear(); previewDirty = true;
	}

	private boolean insideCanvas(double mouseX, double mouseY) { int s = canvasSide(); return mouseX >= canvasX() && mouseY >= canvasY() && mouseX < canvasX() + s && mouseY < canvasY() + s; }

	/**
	 * Converts the mouse to a texel using zoom and pan, then applies the tool. For pencil and
	 * eraser drags it fills the gap from the previous texel with a Bresenham line; other tools act
	 * at the texel alone.
	 */
	private void applyToolAt(double mouseX, double mouseY, boolean strokeStart) {
        // For example canvasX 180, zoom 6, panX 0 and mouse x 213 give texel (213 - 180) / 6 = 5.
        int x = panX + (int) ((mouseX - canvasX()) / zoom);
		int y = panY + (int) ((mouseY - canvasY()) / zoom);
		if (x < 0 || x >= SIZE || y < 0 || y >= SIZE) {
			return;
		}
		if (activeLayerLocked() && tool != Tool.EYEDROPPER) {
			if (strokeStart) error("Unlock the active layer before editing it.");
			painting = false;
			return;
		}

		int previousX = this.lastPaintX, previousY = this.lastPaintY;
		// A drag event within the same texel does nothing, which also keeps the line code below
		// from drawing zero-length lines.
		if (!strokeStart && x == previousX && y == previousY) return;
		this.lastPaintX = x; this.lastPaintY = y;
		if (strokeStart) rememberRecentColor(this.currentColor);
		if (!strokeStart && (this.tool == Tool.PENCIL || this.tool == Tool.ERASER) && previousX >= 0 && previousY >= 0) {
			// Bresenham line from the previous pixel so fast strokes leave no gaps
			int px = previousX;
			int py = previousY;
			int deltaX = Math.abs(x - px);
			int deltaY = Math.abs(y - py);
			int stepX = px < x ? 1 : -1;
			int stepY = py < y ? 1 : -1;
			int error = deltaX - deltaY;
			while (true) {
				applyBrush(px, py, this.tool == Tool.ERASER);
				if (px == x && py == y) break;
				int doubled = error * 2;
				if (doubled > -deltaY) { error -= deltaY; px += stepX; }
				if (doubled < deltaX) { error += deltaX; py += stepY; }
			}
		} else {
			switch (this.tool) {
				case PENCIL -> applyBrush(x, y, false);
				case ERASER -> applyBrush(x, y, true);
				// Fill replaces the connected area of the clicked texel's exact color, then stops
				// the stroke so dragging does not fill again.
				case FILL -> { if (!pixelEditable(x, y)) return; floodFillWithSymmetry(x, y, this.pixels[y * SIZE + x], this.currentColor); this.painting = false; }
				case EYEDROPPER -> { if (!pixelVisible(x, y) || !paintLayerPixel(x, y)) return; pickColorAt(x, y); this.painting = false; }
				default -> { }
			}
		}
		this.redo.clear();
		previewDirty = true;
	}

	/**
	 * Texel under the mouse, or null outside the canvas square or the texture.
	 */
	private int[] pixelAt(double mouseX, double mouseY) {
		if (!insideCanvas(mouseX, mouseY)) return null;
		int x = panX + (int)((mouseX - canvasX()) / zoom), y = panY + (int)((mouseY - canvasY()) / zoom);
		return x < 0 || x >= SIZE || y < 0 || y >= SIZE ? null : new int[] { x, y };
	}

	/**
	 * Texel under the mouse, clamped into 0..63 on each axis even when the cursor is off the
	 * canvas.
	 */
	private int[] pixelAtClamped(double mouseX, double mouseY) {
		int x = panX + (int)((mouseX - canvasX()) / zoom), y = panY + (int)((mouseY - canvasY()) / zoom);
		return new int[] { clamp(x, 0, SIZE - 1), clamp(y, 0, SIZE - 1) };
	}

	/**
	 * Replaces the selection with every shown texel in the inclusive rectangle; hidden texels are
	 * left out.
	 */
	private void finishRectangleSelection() {
		clearSelectionMask();
		int minX = Math.min(selectionStartX, selectionEndX), maxX = Math.max(selectionStartX, selectionEndX);
		int minY = Math.min(selectionStartY, selectionEndY), maxY = Math.max(selectionStartY, selectionEndY);
		for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++) if (pixelVisible(x, y)) selection[y * SIZE + x] = true;
	}

	/**
	 * Fewer than 3 points cannot enclose an area, so those points alone are selected. Otherwise
	 * each shown texel whose centre lies inside the polygon is selected.
	 */
	private void finishLassoSelection() {
		List<int[]> points = new ArrayList<>(lassoPoints); clearSelectionMask();
		if (points.size() < 3) {
			for (int[] p : points) if (pixelVisible(p[0], p[1])) selection[p[1] * SIZE + p[0]] = true;
			lassoPoints.clear(); return;
		}
		for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) if (pixelVisible(x, y) && pointInPolygon(x + 0.5, y + 0.5, points)) selection[y * SIZE + x] = true;
		lassoPoints.clear();
	}

	// Even-odd ray casting test against the lasso outline
	private static boolean pointInPolygon(double x, double y, List<int[]> points) {
		boolean inside = false;
		for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
			double xi = points.get(i)[0] + .5, yi = points.get(i)[1] + .5, xj = points.get(j)[0] + .5, yj = points.get(j)[1] + .5;
			// Edges whose ends are both above or both below y are skipped, which also avoids
			// dividing by a zero height. Otherwise the crossing x is compared with the point.
			// Vertices are shifted to texel centres like the test points.
			if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) inside = !inside;
		}
		return inside;
	}

	private void clearSelectionMask() { for (int i = 0; i < selection.length; i++) selection[i] = false; }
	/**
	 * Also cancels rectangle and lasso gestures in progress.
	 */
	private void clearSelection() { clearSelectionMask(); selectingRect = false; lassoing = false; lassoPoints.clear(); }
	/**
	 * Scans up to 4096 entries per call, and pixelEditable calls it for each texel it tests.
	 */
	private boolean hasSelection() { for (boolean value : selection) if (value) return true; return false; }
	/**
	 * Ctrl+A: every shown texel, ignoring the selection scope and shell settings.
	 */
	private void selectAllVisible() { clearSelection(); for (int y=0;y<SIZE;y++) for (int x=0;x<SIZE;x++) if (pixelVisible(x,y)) selection[y*SIZE+x]=true; }

	/**
	 * Selects texels matching the clicked color within colorTolerance, either anywhere or as a
	 * 4-connected region, limited by scope and skin shell. It also makes the clicked color current
	 * when it is not transparent.
	 */
	private void selectByColor(int x, int y) {
		if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) return;
		int target = pixels[y * SIZE + x];
		// Used by the Current Part scope; null when the clicked texel lies outside every face.
		ModelPart startPart = modelPartAtUv(x, y);
		clearSelectionMask();
		if (colorMatchMode == ColorMatchMode.CONTIGUOUS) {
			boolean[] visited = new boolean[SIZE * SIZE];
			ArrayDeque<Integer> frontier = new ArrayDeque<>();
			frontier.add(y * SIZE + x);
			while (!frontier.isEmpty()) {
				int index = frontier.removeFirst();
				// Each index is visited once; neighbours that fail the test stop the growth there.
				if (index < 0 || index >= selection.length || visited[index]) continue;
				visited[index] = true;
				int pixelX = index % SIZE, pixelY = index / SIZE;
				if (!selectionCandidate(pixelX, pixelY, startPart) || !colorMatches(pixels[index], target)) continue;
				selection[index] = true;
				if (pixelX > 0) frontier.add(index - 1);
				if (pixelX < SIZE - 1) frontier.add(index + 1);
				if (pixelY > 0) frontier.add(index - SIZE);
				if (pixelY < SIZE - 1) frontier.add(index + SIZE);
			}
		} else {
			for (int py = 0; py < SIZE; py++) for (int px = 0; px < SIZE; px++) if (selectionCandidate(px, py, startPart) && colorMatches(pixels[py * SIZE + px], target)) selection[py * SIZE + px] = true;
		}
		if (((target >>> 24) & 0xff) > 0) { currentColor = target; rgbToHsv(); syncHex(); }
	}

	/**
	 * Transparent matches only transparent. Otherwise the largest difference over red, green, blue
	 * and alpha must be within tolerance; tolerance 10 matches (100, 50, 50, 255) with (108, 45,
	 * 50, 255), whose largest difference is 8.
	 */
	private boolean colorMatches(int first, int second) {
		int firstAlpha = (first >>> 24) & 0xff, secondAlpha = (second >>> 24) & 0xff;
		if (secondAlpha == 0) return firstAlpha == 0;
		if (firstAlpha == 0) return false;
		int difference = Math.max(Math.max(Math.abs((first & 0xff) - (second & 0xff)), Math.abs(((first >>> 8) & 0xff) - ((second >>> 8) & 0xff))),
				Math.max(Math.abs(((first >>> 16) & 0xff) - ((second >>> 16) & 0xff)), Math.abs(firstAlpha - secondAlpha)));
		return difference <= colorTolerance;
	}

	/**
	 * A texel outside every UV face is never selectable, whatever the scope.
	 */
	private boolean selectionCandidate(int x, int y, ModelPart allowedPart) {
		ModelPart part = modelPartAtUv(x, y);
		if (part == null) return false;
		boolean outer = partAt(x, y).outer();
		if (selectionLayerScope == SelectionLayerScope.BASE && outer) return false;
		if (selectionLayerScope == SelectionLayerScope.OUTER && !outer) return false;
		return switch (selectionScope) {
			case CURRENT_PART -> allowedPart != null && part == allowedPart;
			case VISIBLE_PARTS -> selectionPixelVisible(x, y);
			case WHOLE_SKIN -> true;
		};
	}

	/**
	 * Like pixelVisible, except texels outside every face count as hidden.
	 */
	private boolean selectionPixelVisible(int x, int y) {
		Part part = partAt(x, y);
		if (part.outer() && !showOuter) return false;
		if (!part.outer() && !showBase) return false;
		ModelPart modelPart = modelPartAtUv(x, y);
		return modelPart != null && modelPartVisible(modelPart);
	}

	/**
	 * First part whose base or overlay face rectangle contains the texel; null for unused areas of
	 * the texture.
	 */
	private ModelPart modelPartAtUv(int x, int y) {
		for (ModelPart part : ModelPart.values()) for (Face face : Face.values()) for (boolean overlay : new boolean[] { false, true }) {
			int[] region = uvRegion(part, face, overlay);
			if (region != null && x >= region[0] && x < region[0] + region[2] && y >= region[1] && y < region[1] + region[3]) return part;
		}
		return null;
	}

	private String colorMatchLabel() { return colorMatchMode == ColorMatchMode.ALL_MATCHING ? "All" : "Contiguous"; }
	private String selectionScopeLabel() { return switch(selectionScope){case CURRENT_PART->"Current Part";case VISIBLE_PARTS->"Visible";case WHOLE_SKIN->"Whole Skin";}; }
	private String selectionLayerLabel() { return switch(selectionLayerScope){case BASE->"Inner";case OUTER->"Outer";case BOTH->"Both";}; }

	/**
	 * Flips the selection inside the scope and clears everything outside it. With Current Part,
	 * the part comes from the first selected texel in row order, and an empty selection then does
	 * nothing.
	 */
	private void invertSelection() {
		boolean[] previous = selection.clone(); ModelPart part = null;
		if (selectionScope == SelectionScope.CURRENT_PART) { for (int i=0;i<previous.length;i++) if (previous[i]) { part = modelPartAtUv(i % SIZE, i / SIZE); break; } if (part == null) return; }
		for (int y=0;y<SIZE;y++) for (int x=0;x<SIZE;x++) { int i=y*SIZE+x; if (selectionCandidate(x,y,part)) selection[i]=!previous[i]; else selection[i]=false; }
	}

	/**
	 * Selects every candidate texel in scope. Current Part needs an existing selection to find its
	 * part, and reports an error otherwise.
	 */
	private void selectAllInCurrentScope() {
		ModelPart part = null;
		if (selectionScope == SelectionScope.CURRENT_PART) {
			for (int i=0;i<selection.length;i++) if (selection[i]) { part = modelPartAtUv(i % SIZE, i / SIZE); break; }
			if (part == null) { error("Use By Color or another selection on a body part first."); return; }
		}
		clearSelectionMask();
		for (int y=0;y<SIZE;y++) for (int x=0;x<SIZE;x++) if (selectionCandidate(x,y,part)) selection[y*SIZE+x]=true;
	}

	/**
	 * Copies the selection's bounding box from the active layer. The mask marks which cells were
	 * selected, so unselected texels inside the box are not pasted.
	 */
	private void copySelection() {
		if (!hasSelection()) { error("Select pixels first."); return; }
		int minX=SIZE,minY=SIZE,maxX=-1,maxY=-1;
		for (int y=0;y<SIZE;y++) for (int x=0;x<SIZE;x++) if (selection[y*SIZE+x]) { minX=Math.min(minX,x); minY=Math.min(minY,y); maxX=Math.max(maxX,x); maxY=Math.max(maxY,y); }
		int w=maxX-minX+1,h=maxY-minY+1, colors[]=new int[w*h]; boolean mask[]=new boolean[w*h];
		for (int y=minY;y<=maxY;y++) for (int x=minX;x<=maxX;x++) { int out=(y-minY)*w+(x-minX); if (selection[y*SIZE+x]) { mask[out]=true; colors[out]=pixels[y*SIZE+x]; } }
		clipboard=new ClipboardData(minX,minY,w,h,colors,mask);
	}

	/**
	 * Writes the clipboard back at its original position, selects the pasted texels and switches
	 * to Move so they can be dragged. It ignores edit target and visibility; only a lock stops it.
	 */
	private void pasteSelection() {
		if (activeLayerLocked()) { error("Unlock the active layer before editing it."); return; }
		if (clipboard==null) { error("Nothing has been copied yet."); return; }
		// The snapshot comes before any write, so one undo removes the whole paste.
		pushUndo(); clearSelection();
		for (int y=0;y<clipboard.height();y++) for (int x=0;x<clipboard.width();x++) {
			int index=y*clipboard.width()+x; if (!clipboard.mask()[index]) continue;
			int targetX=clipboard.x()+x,targetY=clipboard.y()+y;
			if(targetX>=0&&targetX<SIZE&&targetY>=0&&targetY<SIZE) { pixels[targetY*SIZE+targetX]=clipboard.colors()[index]; selection[targetY*SIZE+targetX]=true; }
		}
		redo.clear(); previewDirty=true; tool=Tool.MOVE;
	}

    /**
     * Flips the selected texels inside their bounding box, horizontally or vertically, clearing
     * their old positions first.
     */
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
        int minX = SIZE;
        int minY = SIZE;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (selection[y * SIZE + x]) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        pushUndo();
        // Reads come from this copy, so texels already written cannot feed later reads.
        int[] before = pixels.clone();
        boolean[] selected = selection.clone();
        clearSelection();
        for (int i = 0; i < SIZE * SIZE; i++) {
            if (selected[i]) {
                pixels[i] = 0;
            }
        }
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int index = y * SIZE + x;
                if (selected[index]) {
                    // Inside box minX..maxX, x maps to minX + maxX - x; box 10..13 sends 10 to 13
                    // and 11 to 12.
                    int targetX = horizontal ? minX + maxX - x : x;
                    int targetY = horizontal ? y : minY + maxY - y;
                    pixels[targetY * SIZE + targetX] = before[index];
                    selection[targetY * SIZE + targetX] = true;
                }
            }
        }
        redo.clear();
        previewDirty = true;
    }

    /**
     * Rebuilds pixels and the selection from the press-time copies with the current offset: it
     * clears the source texels, then writes each selected texel at its offset. Texels pushed past
     * the canvas edge are dropped.
     */
    private void applyMovePreview() {
        if (activeLayerLocked()) {
            // A locked layer shows no movement at all.
            return;
        }
        if (moveBasePixels == null || moveBaseSelection == null) {
            return;
        }
        System.arraycopy(moveBasePixels, 0, pixels, 0, SIZE * SIZE);
        for (int i = 0; i < SIZE * SIZE; i++) {
            selection[i] = false;
        }
        for (int i = 0; i < SIZE * SIZE; i++) {
            if (moveBaseSelection[i]) {
                pixels[i] = 0;
            }
        }
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int index = y * SIZE + x;
                if (moveBaseSelection[index]) {
                    int targetX = x + moveDx;
                    int targetY = y + moveDy;
                    if (targetX >= 0 && targetX < SIZE && targetY >= 0 && targetY < SIZE) {
                        pixels[targetY * SIZE + targetX] = moveBasePixels[index];
                        selection[targetY * SIZE + targetX] = true;
                    }
                }
            }
        }
        previewDirty = true;
    }

    /**
     * Paints a linear blend from currentColor to gradientColor over the rectangle spanned by the
     * two end points, starting again from the press-time pixels on each call.
     */
    private void applyGradientPreview() {
        if (gradientBasePixels == null) {
            return;
        }
        System.arraycopy(gradientBasePixels, 0, pixels, 0, SIZE * SIZE);
        int dx = gradientEndX - gradientStartX;
        int dy = gradientEndY - gradientStartY;
        // Zero when start and end coincide, which gives t 0 below, the current color.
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
                    // For example start (0,0) and end (4,0): texel (2,0) gets t = 8 / 16 = 0.5,
                    // the midpoint color.
                    pixels[y * SIZE + x] = lerpColor(currentColor, gradientColor, t);
                }
            }
        }
        previewDirty = true;
    }

    /**
     * Interpolates each byte, alpha included; t 0 gives from and t 1 gives to. For example red 200
     * to 100 at t 0.25 gives 175.
     */
    private static int lerpColor(int from, int to, double t) {
        int r = from & 0xFF;
        int g = from >>> 8 & 0xFF;
        int b = from >>> 16 & 0xFF;
        int a = from >>> 24 & 0xFF;
        return rgba((int) Math.round(r + ((to & 0xFF) - r) * t), (int) Math.round(g + ((to >>> 8 & 0xFF) - g) * t),
                (int) Math.round(b + ((to >>> 16 & 0xFF) - b) * t),
                (int) Math.round(a + ((to >>> 24 & 0xFF) - a) * t));
    }

    /**
     * Adds one random offset, -16..16, to all three channels of each opaque editable texel, so
     * brightness varies while the channel ratios stay close; alpha is kept. The whole effect is
     * one undo step.
     */
    private void applyNoise() {
        pushUndo();
        Random random = new Random();
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (effectPixelEditable(x, y)) {
                    int index = y * SIZE + x;
                    int color = pixels[index];
                    int alpha = color >>> 24 & 0xFF;
                    if (alpha != 0) {
                        // nextInt(33) gives 0..32, shifted to -16..16.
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

    /**
     * Replaces every opaque editable texel with a checkerboard of the two colors; transparent
     * texels stay empty.
     */
    private void applyDither() {
        pushUndo();
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (effectPixelEditable(x, y)) {
                    int index = y * SIZE + x;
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

    /**
     * Darkens texels at the edge of opaque shapes and slightly brightens interiors. Neighbours are
     * read from an untouched copy, so earlier changes in the same pass do not affect later ones.
     */
    private void applyAutoShade() {
        pushUndo();
        int[] source = pixels.clone();
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int index = y * SIZE + x;
                int color = source[index];
                int alpha = color >>> 24 & 0xFF;
                if (alpha != 0 && effectPixelEditable(x, y)) {
                    // Count opaque neighbours: edges get darker, interiors slightly lighter.
                    int neighbours = 0;
                    if (x > 0 && (source[index - 1] >>> 24 & 0xFF) > 0) {
                        neighbours++;
                    }
                    if (x < SIZE - 1 && (source[index + 1] >>> 24 & 0xFF) > 0) {
                        neighbours++;
                    }
                    if (y > 0 && (source[index - SIZE] >>> 24 & 0xFF) > 0) {
                        neighbours++;
                    }
                    if (y < SIZE - 1 && (source[index + SIZE] >>> 24 & 0xFF) > 0) {
                        neighbours++;
                    }
                    // Two or fewer opaque neighbours (corners, thin lines) darken to 84%, three
                    // (edges) to 94%, four (interior) brighten to 105%; a channel of 200 becomes
                    // 168, 188 or 210.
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

    /**
     * Static form of rgbToHsv that returns {hue, saturation, value}, each in 0..1, for any packed
     * color.
     */
    private static float[] toHsv(int color) {
        float r = (color & 0xFF) / 255.0F;
        float g = (color >>> 8 & 0xFF) / 255.0F;
        float b = (color >>> 16 & 0xFF) / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float delta = max - Math.min(r, Math.min(g, b));
        float hue = 0.0F;
        if (delta != 0.0F) {
            if (max == r) {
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

    /**
     * Static form of hsvToRgb with an explicit alpha, used by the adjustments and the picker.
     */
    private static int fromHsv(float hue, float saturation, float value, int alpha) {
        float scaled = hue * 6.0F;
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

    /**
     * Stores a copy, so later changes to the caller's array do not alter history. null is ignored.
     */
    private void addUndoSnapshot(int[] snapshot) {
        if (snapshot == null) {
            return;
        }
        undo.addLast(snapshot.clone());
        while (undo.size() > MAX_UNDO) {
            undo.removeFirst();
        }
    }

    /**
     * Breadth-first, 4-connected flood fill of texels exactly equal to target, stopping at texels
     * pixelEditable rejects. It returns at once when nothing would change.
     */
    private void floodFill(int x, int y, int target, int replacement) {
        if (target == replacement) {
            return;
        }
        boolean[] visited = new boolean[SIZE * SIZE];
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(y * SIZE + x);
        while (!queue.isEmpty()) {
            int index = queue.removeFirst();
            if (index >= 0 && index < SIZE * SIZE && !visited[index]) {
                visited[index] = true;
                int px = index % SIZE;
                int py = index / SIZE;
                // The editability test keeps fills inside the selection, the shown parts and the
                // edit target.
                if (pixels[index] == target && pixelEditable(px, py)) {
                    pixels[index] = replacement;
                    if (px > 0) {
                        queue.add(index - 1);
                    }
                    if (px < SIZE - 1) {
                        queue.add(index + 1);
                    }
                    if (py > 0) {
                        queue.add(index - SIZE);
                    }
                    if (py < SIZE - 1) {
                        queue.add(index + SIZE);
                    }
                }
            }
        }
    }

    /**
     * True when the texel lies in a mapped group and its shell is allowed by the edit target.
     */
    private boolean paintLayerPixel(int x, int y) {
        Part part = partAt(x, y);
        return part.group != Group.OTHER && targetAllowsOuter(part.outer);
    }

    private String editLayerLabel() {
        return switch (editLayerTarget) {
            case INNER -> "Inner";
            case OUTER -> "Outer";
            case BOTH -> "Both";
        };
    }

    /**
     * BOTH allows either shell; otherwise the shell must match.
     */
    private boolean targetAllowsOuter(boolean outer) {
        return editLayerTarget == EditLayerTarget.BOTH
                || (outer ? editLayerTarget == EditLayerTarget.OUTER : editLayerTarget == EditLayerTarget.INNER);
    }

    /**
     * Stamps a brushSize square or circle around x, y with currentColor, or with transparent when
     * erasing. Every texel goes through the symmetry and editability checks.
     */
    private void applyBrush(int x, int y, boolean erase) {
        // The offset centres odd sizes, and even sizes lean right and down; size 3 covers x - 1..x
        // + 1 and size 4 covers x - 1..x + 2.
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
                    double radius = Math.max(0.5, (brushSize - 1) / 2.0 + 0.25);
                    // For size 3 the centre is 1 and the radius 1.25, so the corners (distance
                    // squared 2 > 1.5625) drop out and a plus shape remains.
                    if (dx * dx + dy * dy > radius * radius) {
                        continue;
                    }
                }
                if (region == null || px >= region[0] && px < region[0] + region[2] && py >= region[1] && py < region[1] + region[3]) {
                    applyPaintPixelWithSymmetry(px, py, erase ? 0 : currentColor);
                }
            }
        }
    }

    /**
     * Out-of-range or non-editable texels are skipped, and the mirror texel is checked on its own.
     */
    private void applyPaintPixelWithSymmetry(int x, int y, int color) {
        if (x < 0 || x >= SIZE || y < 0 || y >= SIZE || !pixelEditable(x, y)) {
            return;
        }
        pixels[y * SIZE + x] = color;
        if (symmetryMode == SymmetryMode.LEFT_RIGHT) {
            int[] mirror = mirroredSkinPixel(x, y);
            if (mirror != null && pixelEditable(mirror[0], mirror[1])) {
                pixels[mirror[1] * SIZE + mirror[0]] = color;
            }
        }
    }

    /**
     * The mirror fill takes its target at the mirror texel after the first fill, so if the first
     * fill already reached it, target equals replacement and nothing more happens.
     */
    private void floodFillWithSymmetry(int x, int y, int target, int replacement) {
        floodFill(x, y, target, replacement);
        if (symmetryMode != SymmetryMode.LEFT_RIGHT) {
            return;
        }
        int[] mirror = mirroredSkinPixel(x, y);
        if (mirror == null || !pixelEditable(mirror[0], mirror[1])) {
            return;
        }
        floodFill(mirror[0], mirror[1], pixels[mirror[1] * SIZE + mirror[0]], replacement);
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
                    // The column is flipped inside the face and the row kept; the min calls keep
                    // both inside the target rectangle. For example the wide right arm FRONT texel
                    // (44, 20) maps to the left arm FRONT texel (39, 52).
                    rx = other[0] + (other[2] - 1 - Math.min(rx, other[2] - 1));
                    ry = other[1] + Math.min(ry, other[3] - 1);
                    return new int[]{rx, ry};
                }
            }
        }
        return null;
    }

    /**
     * Sets the color and updates the HSV fields and hex text; remember also adds it to the recent
     * colors.
     */
    private void setCurrentColor(int argb, boolean remember) {
        currentColor = argb;
        rgbToHsv();
        syncHex();
        if (remember) {
            rememberRecentColor(currentColor);
        }
    }

    /**
     * Move-to-front list: a repeated color moves to the front instead of appearing twice, and the
     * list is cut to 8.
     */
    private void rememberRecentColor(int color) {
        if (((color >>> 24) & 0xFF) == 0) {
            return;
        }
        // remove takes the boxed value here, so it removes by value.
        recentColors.remove(color);
        recentColors.addFirst(color);
        while (recentColors.size() > 8) {
            recentColors.removeLast();
        }
    }

    private void saveFavoriteColor() {
        int color = currentColor;
        // Integer.valueOf selects remove(Object); a plain int would remove by index.
        favoriteColors.remove(Integer.valueOf(color));
        favoriteColors.add(0, color);
        while (favoriteColors.size() > 8) {
            favoriteColors.remove(favoriteColors.size() - 1);
        }
        init();
    }

    /**
     * Replaces the saved colors with the 8 most frequent opaque composite colors, most frequent
     * first. Order among equal counts follows map iteration.
     */
    private void extractSkinPalette() {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int color : compositePixels()) {
            if (((color >>> 24) & 0xFF) == 0) {
                continue;
            }
            counts.merge(color, 1, Integer::sum);
        }
        favoriteColors.clear();
        counts.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(8)
                .forEach(entry -> favoriteColors.add(entry.getKey()));
        init();
    }

    /**
     * One row of up to 8 swatch buttons. Returns the y of the next row, or the same y when there
     * are no colors.
     */
    private int buildPaletteButtons(int left, int y, int width, int screenTop, int screenBottom, String label, java.util.Collection<Integer> colors) {
        if (colors.isEmpty()) {
            return y;
        }
        if (rowVisible(y, screenTop, screenBottom)) {
            int shown = Math.min(8, colors.size());
            int gap = 2;
            // For example width 156 with 8 colors gives (156 - 14) / 8 = 17 px per swatch.
            int buttonWidth = Math.max(16, (width - gap * (shown - 1)) / shown);
            int i = 0;
            for (int color : colors) {
                if (i >= shown) {
                    break;
                }
                final int picked = color;
                // The swatch text takes the color's RGB; clicking makes the color current and
                // moves it to the front of recent colors.
                Button swatch = Button.builder(Component.literal("\u25A0").withStyle(style -> style.withColor(abgrToArgb(color) & 0xFFFFFF)), b -> setCurrentColor(color, true))
                        .bounds(left + i * (buttonWidth + gap), y, buttonWidth, 20)
                        .build();
                addRenderableWidget(swatch);
                i++;
            }
        }
        return y + 24;
    }

    /**
     * An empty layer list counts as unlocked.
     */
    private boolean activeLayerLocked() {
        return !editorLayers.isEmpty() && editorLayers.get(activeLayer).locked;
    }

    /**
     * A texel may be painted when the active layer is unlocked, the texel is shown, it lies inside
     * the edit target, and there is either no selection or it is selected.
     */
    private boolean pixelEditable(int x, int y) {
        return !activeLayerLocked()
    && pixelVisible(x, y)
                && paintLayerPixel(x, y)
                && (!hasSelection() || selection[y * SIZE + x]);
    }

    private boolean effectPixelEditable(int x, int y) {
        if (activeLayerLocked()) {
            return false;
        }
        // With a selection, effects touch only selected pixels. Hidden pixels and those outside
        // the edit layer target are skipped either way, as in pixelEditable.
        if (hasSelection() && !selection[y * SIZE + x]) {
            return false;
        }
        return pixelVisible(x, y) && paintLayerPixel(x, y);
    }

    /**
     * Snapshots the working pixels as they are now.
     */
    private void pushUndo() {
        addUndoSnapshot(pixels);
    }

    /**
     * Swaps pixels with the last snapshot, keeping the current state for redo. The selection is
     * cleared since it may not fit the restored image.
     */
    private void undo() {
        if (undo.isEmpty()) {
            return;
        }
        redo.addLast(pixels.clone());
        System.arraycopy(undo.removeLast(), 0, pixels, 0, pixels.length);
        clearSelection();
        previewDirty = true;
    }

    /**
     * Mirror of undo: the current state goes back on the undo stack.
     */
    private void redo() {
        if (redo.isEmpty()) {
            return;
        }
        undo.addLast(pixels.clone());
        System.arraycopy(redo.removeLast(), 0, pixels, 0, pixels.length);
        clearSelection();
        previewDirty = true;
    }

    /**
     * Pixels outside any UV face still count as visible when their shell is shown.
     */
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
        return modelPart == null || modelPartVisible(modelPart);
    }

    private enum Group { HEAD, TORSO, ARMS, LEGS, OTHER }

    private record Part(Group group, boolean outer) { }

    /**
     * Coarse region map of the 64x64 layout. Rows 0..15 are head, overlay from column 32. Rows
     * 16..31 are base and 32..47 overlay, split into legs (0..15), body (16..39), arms (40..55)
     * and an unmapped rest. Rows 48..63 go by column: 0..15 legs marked overlay, 16..31 base legs,
     * 32..47 base arms, 48..63 overlay arms.
     */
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
        if (x < 16) return new Part(Group.LEGS, y >= 48);
        if (x < 32) return new Part(Group.LEGS, false);
        if (x < 48) return new Part(Group.ARMS, false);
        return new Part(Group.ARMS, true);
    }

    /**
     * Used by blank to decide which texels get the starting gray.
     */
    private static boolean isBaseLayerPixel(int x, int y) {
        return !partAt(x, y).outer;
    }

    /**
     * Rebuilds at most once per 50 ms while changes are pending, so a fast stroke does not encode
     * a PNG every frame.
     */
    private void refreshPreviewIfDue() {
        if (!previewDirty) return;
        if (System.currentTimeMillis() - lastPreviewMillis < 50L) return;
        forcePreview();
    }

    /**
     * Encodes the composite into an image and hands it, with slim, to
     * ClientSkinManager.setComposerPreview. On failure previewDirty stays set, so the next due
     * frame tries again.
     */
    private void forcePreview() {
        try {
            int[] composite = compositePixels();
            // The composite is already in ABGR order, so it is written to the image without conversion.
            NativeImage image = new NativeImage(SIZE, SIZE, true);
            try {
                for (int y = 0; y < SIZE; y++)
                    for (int x = 0; x < SIZE; x++)
                        image.setPixelABGR(x, y, pixelVisible(x, y) ? composite[y * SIZE + x] : 0);
                ClientSkinManager.setComposerPreview(ImagePixels.png(image), slim);
            } finally { image.close(); }
            previewDirty = false;
            lastPreviewMillis = System.currentTimeMillis();
        } catch (Exception ignored) {}
    }

    /**
     * Encodes one layer as PNG and returns an empty array on failure, which projectBytes treats as
     * an error.
     */
    private byte[] layerPng(int[] layerPixels) {
        try {
            NativeImage image = new NativeImage(SIZE, SIZE, true);
            try {
                // Layers are stored in their ABGR order as-is.
                for (int y = 0; y < SIZE; y++)
                    for (int x = 0; x < SIZE; x++)
                        image.setPixelABGR(x, y, layerPixels[y * SIZE + x]);
                return ImagePixels.png(image);
            } finally { image.close(); }
        } catch (Exception e) { return new byte[0]; }
    }

    /**
     * Decodes one project layer; anything other than 64x64 is rejected.
     */
    private int[] decodeLayerPng(byte[] data) throws Exception {
        try (NativeImage image = NativeImage.read(new ByteArrayInputStream(data))) {
            if (image.getWidth() != SIZE || image.getHeight() != SIZE)
                throw new IllegalArgumentException("Layer PNG must be 64x64.");
            int[] result = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) result[y*SIZE+x] = ImagePixels.getABGR(image,x,y);
            return result;
        }
    }

    /**
     * Writes the project as JSON: metadata, editor settings, favourite colors, and each layer with
     * its flags and a Base64 PNG. The active layer is synced first so unsynced strokes are
     * included. Returns an empty array on any failure.
     */
    private byte[] projectBytes() {
        try {
            syncActiveLayer();
            JsonObject root = new JsonObject();
            root.addProperty("format", "anikoskin");
            root.addProperty("formatVersion", LAYER_FORMAT_VERSION);
            // version repeats formatVersion; the loader reads formatVersion first and falls back
            // to version.
            root.addProperty("version", LAYER_FORMAT_VERSION);
            root.addProperty("app", "Raldenia's Wardrobe");
            root.addProperty("canvasWidth", SIZE);
            root.addProperty("canvasHeight", SIZE);
            root.addProperty("model", slim ? "slim" : "wide");
            root.addProperty("exportedAt", System.currentTimeMillis());
            root.addProperty("name", nameBox == null ? initialName : nameBox.getValue());
            root.addProperty("slim", slim);
            root.addProperty("activeLayer", activeLayer);
            root.addProperty("brushSize", brushSize);
            root.addProperty("brushShape", brushShape.name());
            root.addProperty("symmetry", symmetryMode.name());
            root.addProperty("editTarget", editLayerTarget.name());
            JsonArray favorites = new JsonArray();
            for (Integer color : favoriteColors) favorites.add(color);
            root.add("favoriteColors", favorites);
            JsonArray layers = new JsonArray();
            for (EditorLayer layer : editorLayers) {
                JsonObject object = new JsonObject();
                object.addProperty("name", layer.name); object.addProperty("visible", layer.visible);
                object.addProperty("locked", layer.locked); object.addProperty("opacity", layer.opacity);
                byte[] png = layerPng(layer.data);
                // One failed layer fails the whole export rather than writing a project with a
                // missing layer.
                if (png.length == 0) throw new IllegalStateException("Could not encode layer");
                object.addProperty("png", Base64.getEncoder().encodeToString(png));
                layers.add(object);
            }
            root.add("layers", layers);
            return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) { return new byte[0]; }
    }

    private Path skinProjectFolder() {
        return FabricLoader.getInstance().getConfigDir().resolve("raldenia-wardrobe-skin-projects");
    }

    /**
     * The file dialog and the read run on their own thread because the dialog blocks until the
     * user chooses. Loading then runs on the client thread through minecraft.execute, since it
     * changes screen state and widgets.
     */
    private void importProjectOrPng() {
        new Thread(() -> {
            try {
                Path folder = skinProjectFolder();
                Files.createDirectories(folder);
                String selected;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(2);
                    filters.put(stack.UTF8("*.png")).put(stack.UTF8("*.anikoskin")).flip();
                    selected = TinyFileDialogs.tinyfd_openFileDialog(
                            "Import skin or Raldenia skin project", folder.toString(), filters,
                            "Minecraft skin / Raldenia project", false);
                }
                // Cancelling the dialog gives null or blank and ends the import silently.
                if (selected == null || selected.isBlank()) return;
                Path input = Path.of(selected);
                byte[] data = Files.readAllBytes(input);
                // The extension is compared in lower case, so an upper-case project extension also
                // loads as a project.
                String lower = input.getFileName().toString().toLowerCase(Locale.ROOT);
                minecraft.execute(() -> {
                    try { if (lower.endsWith(".anikoskin")) loadProjectBytes(data); else loadPngIntoProject(data, input.getFileName().toString()); }
                    catch (Exception e) { error("Could not import that file: " + safeMessage(e)); }
                });
            } catch (Throwable t) {
                // Keep the editor usable when the picker or the file read fails.
                if (minecraft != null) minecraft.execute(() -> error("Could not open or read that file."));
            }
        }, "Raldenia-Skin-Editor-Import").start();
    }

    /**
     * Only exact 64x64 images are accepted here. The name box takes the file name without a .png
     * ending, in any case.
     */
    private void loadPngIntoProject(byte[] data, String fileName) throws Exception {
        int[] imported;
        try (NativeImage image = NativeImage.read(new ByteArrayInputStream(data))) {
            if (image.getWidth() != SIZE || image.getHeight() != SIZE)
                throw new IllegalArgumentException("PNG must be a 64x64 Minecraft skin.");
            imported = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++)
                for (int x = 0; x < SIZE; x++) imported[y * SIZE + x] = ImagePixels.getABGR(image, x, y);
        }
        // Importing a normal skin starts a fresh single-layer project and drops the history.
        editorLayers.clear(); editorLayers.add(new EditorLayer("Skin", imported));
        activeLayer = 0; System.arraycopy(imported, 0, pixels, 0, pixels.length);
        undo.clear(); redo.clear(); clearSelection(); layerScroll = 0; previewDirty = true;
        init();
        if (nameBox != null) {
            String name = fileName.replaceFirst("(?i)\\.png$", "");
            if (!name.isBlank()) nameBox.setValue(name);
        }
        forcePreview();
    }

    /**
     * Checks size, format tag, version, canvas size and layer count, decodes every layer into a
     * new list, and only then replaces the editor's layers, so a bad layer leaves the current
     * project as it was. Unknown brush shape, symmetry or edit target names are ignored.
     */
    private void loadProjectBytes(byte[] data) throws Exception {
        if (data.length > MAX_PROJECT_BYTES) throw new IllegalArgumentException("Project file is too large.");
        JsonObject root = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        String format = root.has("format") ? root.get("format").getAsString() : "";
        if (!"anikoskin".equals(format)) throw new IllegalArgumentException("Not an .anikoskin project.");
        int version = root.has("formatVersion") ? root.get("formatVersion").getAsInt() :
                root.has("version") ? root.get("version").getAsInt() : 0;
        // Versions 1 and 2 are accepted; fields other than the layers are optional.
        if (version < 1 || version > LAYER_FORMAT_VERSION) throw new IllegalArgumentException("Unsupported project version.");
        if (root.has("canvasWidth") && root.get("canvasWidth").getAsInt() != SIZE)
            throw new IllegalArgumentException("Unsupported canvas width.");
        if (root.has("canvasHeight") && root.get("canvasHeight").getAsInt() != SIZE)
            throw new IllegalArgumentException("Unsupported canvas height.");
        JsonArray array = root.getAsJsonArray("layers");
        if (array == null || array.size() == 0 || array.size() > MAX_LAYERS)
            throw new IllegalArgumentException("Project has an invalid layer list.");
        List<EditorLayer> loaded = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            byte[] png = Base64.getDecoder().decode(object.get("png").getAsString());
            EditorLayer layer = new EditorLayer(object.has("name") ? object.get("name").getAsString() : "Layer " + (i+1), decodeLayerPng(png));
            layer.visible = !object.has("visible") || object.get("visible").getAsBoolean();
            layer.locked = object.has("locked") && object.get("locked").getAsBoolean();
            // Opacity is clamped to 0..1; missing flags default to visible, unlocked and fully
            // opaque.
            layer.opacity = object.has("opacity") ? Math.max(0f, Math.min(1f, object.get("opacity").getAsFloat())) : 1f;
            loaded.add(layer);
        }
        editorLayers.clear(); editorLayers.addAll(loaded);
        // The arm model comes only from the saved flag, never from the pixel content.
        slim = root.has("slim") && root.get("slim").getAsBoolean();
        // A missing active index defaults to the top layer, and any index is clamped into range.
        activeLayer = clamp(root.has("activeLayer") ? root.get("activeLayer").getAsInt() : loaded.size()-1, 0, loaded.size()-1);
        if (root.has("brushSize")) brushSize = clamp(root.get("brushSize").getAsInt(), 1, 8);
        try { if (root.has("brushShape")) brushShape = BrushShape.valueOf(root.get("brushShape").getAsString()); } catch (Exception ignored) {}
        try { if (root.has("symmetry")) symmetryMode = SymmetryMode.valueOf(root.get("symmetry").getAsString()); } catch (Exception ignored) {}
        try { if (root.has("editTarget")) editLayerTarget = EditLayerTarget.valueOf(root.get("editTarget").getAsString()); } catch (Exception ignored) {}
        favoriteColors.clear();
        if (root.has("favoriteColors")) {
            JsonArray favorites = root.getAsJsonArray("favoriteColors");
            // At most 8 favourites are read.
            for (int i = 0; i < Math.min(8, favorites.size()); i++) favoriteColors.add(favorites.get(i).getAsInt());
        }
        // pixels must be loaded before init, whose ensureLayers and fingerprint code read the
        // layers.
        System.arraycopy(editorLayers.get(activeLayer).data, 0, pixels, 0, pixels.length);
        undo.clear(); redo.clear(); clearSelection(); layerScroll = 0; previewDirty = true;
        init();
        if (nameBox != null && root.has("name")) nameBox.setValue(root.get("name").getAsString());
        forcePreview();
    }

    private void exportPng() {
        byte[] data = png();
        if (data.length == 0) { error("Could not encode this skin."); return; }
        // The PNG default is a bare file name, so the dialog decides the folder.
        chooseExportPath("Export flattened Minecraft skin", safeBaseName() + ".png", "*.png", "PNG skin files", data, ".png");
    }

    private void exportProject() {
        byte[] data = projectBytes();
        if (data.length == 0) { error("Could not encode this project."); return; }
        // The project default path lies inside the projects folder.
        chooseExportPath("Export Raldenia skin project", skinProjectFolder().resolve(safeBaseName() + ".anikoskin").toString(), "*.anikoskin", "Raldenia skin projects", data, ".anikoskin");
    }

    /**
     * Shows a save dialog on its own thread, appends the extension when the chosen name lacks it
     * (checked case-insensitively) and writes the bytes. Failures report an error on the client
     * thread; cancelling does nothing.
     */
    private void chooseExportPath(String title, String defaultName, String pattern, String description, byte[] data, String extension) {
        new Thread(() -> {
            try {
                String output;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(1); filters.put(stack.UTF8(pattern)).flip();
                    output = TinyFileDialogs.tinyfd_saveFileDialog(title, defaultName, filters, description);
                }
                if (output == null || output.isBlank()) return;
                // For example skin.PNG is kept as it is, while skin becomes skin.png.
                if (!output.toLowerCase(Locale.ROOT).endsWith(extension)) output += extension;
                Files.write(Path.of(output), data);
            } catch (Throwable t) { if (minecraft != null) minecraft.execute(() -> error("Could not export that file.")); }
        }, "Raldenia-Skin-Editor-Export").start();
    }

    /**
     * The trimmed name, or skin when blank, with each of the characters \ / : * ? " < > | replaced
     * by _; a/b becomes a_b.
     */
    private String safeBaseName() {
        String name = nameBox == null ? initialName : nameBox.getValue().trim();
        if (name.isBlank()) name = "skin";
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
    /**
     * Falls back to a fixed phrase when the exception has no message.
     */
    private static String safeMessage(Exception e) { String m = e.getMessage(); return m == null || m.isBlank() ? "invalid file" : m; }

    /**
     * Flattened composite of all visible layers as PNG bytes, or an empty array on failure.
     */
    private byte[] png() { try { int[] composite = compositePixels(); NativeImage image = new NativeImage(SIZE, SIZE, true);
            try { for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) image.setPixelABGR(x, y, composite[y * SIZE + x]); return ImagePixels.png(image);
            } finally { image.close(); } } catch (Exception e) { return new byte[0]; } }

    /**
     * Sends the flattened PNG to the server as an upload with a new random id, or as an update of
     * existingId, then marks the state clean, deletes the draft and returns to the parent. A blank
     * name or a failed encoding stops with an error.
     */
    private void save(boolean asNewSkin) {
        String name = nameBox.getValue().trim();
        if (name.isBlank()) { error("Enter a skin name."); return; }
        byte[] data = png();
        if (data.length == 0) { error("Could not encode this skin."); return; }
        if (existingId == null || asNewSkin) WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Upload(UUID.randomUUID().toString(), name, slim, data));
        else WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.Update(existingId, name, slim, data));
        // forceClose and the fresh fingerprint keep onClose from prompting.
        cleanFingerprint = contentFingerprint(); cleanFingerprintInitialized = true; deleteDraft(); forceClose = true;
        ClientSkinManager.clearComposerPreview(); minecraft.gui.setScreen(parent);
    }

    /**
     * Shows a red chat message; nothing appears when no player is present.
     */
    private void error(String message) { if (minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED)); }

    /**
     * With unsaved changes, asks before discarding. Declining reopens this screen, whose init
     * keeps the fingerprint and does not prompt for drafts again.
     */
    @Override public void onClose() {
        if (!forceClose && hasUnsavedChanges()) {
            minecraft.gui.setScreen(new ConfirmScreen(discard -> {
                if (discard) { forceClose = true; deleteDraft(); closeToParent(false); }
                else minecraft.gui.setScreen(this);
            }, Component.literal("Discard unsaved skin changes?"),
                    Component.literal("Your unsaved pixel, layer, and project changes will be lost.")));
            return;
        }
        closeToParent(false);
    }

    /**
     * With preserveDraft false the draft file is deleted too; the live preview is always cleared.
     */
    private void closeToParent(boolean preserveDraft) { if (!preserveDraft) deleteDraft(); ClientSkinManager.clearComposerPreview(); minecraft.gui.setScreen(parent); }
    /**
     * Resets both views, unlike Reset View, which only resets the model.
     */
    private void resetEditorView() { previewYaw = 0f; previewPitch = 0f; modelScale = 92; zoom = 6; panX = 0; panY = 0; previewDirty = true; }
    /**
     * One fixed draft file in the game directory, shared by every editor instance.
     */
    private Path draftPath() { return minecraft.gameDirectory.toPath().resolve("raldenia-skin-editor-autosave.anikoskin"); }
    /**
     * Empty files do not count, and errors count as no draft.
     */
    private boolean hasDraft() { try { return Files.isRegularFile(draftPath()) && Files.size(draftPath()) > 0; } catch (Exception e) { return false; } }
    private void deleteDraft() { try { Files.deleteIfExists(draftPath()); } catch (Exception ignored) {} }
    private boolean hasUnsavedChanges() { return cleanFingerprintInitialized && contentFingerprint() != cleanFingerprint; }
    /**
     * 64-bit xor-multiply hash over slim, the name, the layer count, the active index and each
     * layer's name, flags, opacity bits and texels. The active layer is read from pixels, so
     * unsynced strokes count. Selection, tool and view settings are not included.
     */
    private long contentFingerprint() {
        long h = 0xcbf29ce484222325L; h = mix(h, slim ? 1 : 0); String name = nameBox == null ? initialName : nameBox.getValue();
        for (int i = 0; i < name.length(); i++) h = mix(h, name.charAt(i));
        h = mix(h, editorLayers.size()); h = mix(h, activeLayer);
        for (int layer = 0; layer < editorLayers.size(); layer++) {
            EditorLayer editorLayer = editorLayers.get(layer);
            for (int i = 0; i < editorLayer.name.length(); i++) h = mix(h, editorLayer.name.charAt(i));
            h = mix(h, editorLayer.visible ? 1 : 0); h = mix(h, editorLayer.locked ? 1 : 0);
            h = mix(h, Float.floatToIntBits(editorLayer.opacity));
            int[] source = layer == activeLayer ? pixels : editorLayer.data;
            for (int color : source) h = mix(h, color);
        }
        return h;
    }
    /**
     * Each value is xored in, then multiplied by the odd constant, so order matters: swapping two
     * layers changes the result.
     */
    private static long mix(long h, long v) { return (h ^ v) * 0x100000001b3L; }
    /**
     * Called every tick; writes the project as a draft at most every 3 s while there are unsaved
     * changes. Write failures are ignored.
     */
    private void autosaveDraftIfNeeded() {
        if (!hasUnsavedChanges()) return; long now = System.currentTimeMillis();
        if (now - lastAutosaveMillis < AUTOSAVE_INTERVAL_MS) return; lastAutosaveMillis = now;
        byte[] data = projectBytes(); if (data.length == 0) return;
        try { Files.write(draftPath(), data); } catch (Exception ignored) {}
    }
    private void maybePromptDraftRecovery() {
        // Offers recovery at most once per screen instance, and only for a draft found when it
        // opens: this editor's own autosave must not be offered back by a later rebuild.
        if (draftPromptShown || minecraft == null) return;
        draftPromptShown = true;
        if (!hasDraft()) return;
        // Deferred to the client thread queue so the prompt opens after the current init finishes,
        // and skipped if another screen has taken over by then.
        minecraft.execute(() -> {
            if (minecraft.gui.screen() != this) return;
            minecraft.gui.setScreen(new ConfirmScreen(recover -> {
                if (recover) {
                    // A clean fingerprint of 0 makes the recovered project count as unsaved,
                    // unless it happens to hash to 0, so closing will prompt.
                    try { loadProjectBytes(Files.readAllBytes(draftPath())); cleanFingerprint = 0L; cleanFingerprintInitialized = true; }
                    catch (Exception e) { error("Could not recover the autosaved skin draft."); deleteDraft(); }
                } else deleteDraft();
                // Runs for recover, discard and failure alike, so the editor always reappears.
                minecraft.gui.setScreen(this);
            }, Component.literal("Recover skin editor draft?"),
                    Component.literal("An autosaved .anikoskin draft from an interrupted edit was found.")));
        });
    }
    /**
     * Autosave is polled from tick so it runs even when nothing is being drawn or clicked.
     */
    @Override public void tick() { super.tick(); autosaveDraftIfNeeded(); }
    /**
     * Clears the live preview whenever the screen is removed.
     */
    @Override public void removed() { ClientSkinManager.clearComposerPreview(); super.removed(); }
    /**
     * The game keeps running while the editor is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    private static float clampPitch(float pitch) { return Math.max(-85f, Math.min(85f, pitch)); }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Averages each color channel with a fixed tint and keeps alpha, so selected texels stand out
     * in the 3D view.
     */
    private static int selectionTint(int color) { return rgba(((color & 0xff) + 255) / 2, ((color >>> 8 & 0xff) + 213) / 2, ((color >>> 16 & 0xff)) / 2, color >>> 24); }

    /**
     * Packs with red in the low byte and alpha on top; rgba(255, 0, 0, 255) is 0xFF0000FF.
     */
    private static int rgba(int red, int green, int blue, int alpha) {
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    /**
     * Swaps the red and blue bytes; 0xFF0000FF becomes 0xFFFF0000.
     */
    private static int abgrToArgb(int color) {
        return ((color >>> 24) & 0xff) << 24 | (color & 0xff) << 16 | ((color >>> 8) & 0xff) << 8 | ((color >>> 16) & 0xff);
    }

    /**
     * Reads red from the low byte, so 0xFF0000FF gives #FF0000. Alpha is not shown.
     */
    private static String toHex(int color) {
        return String.format(Locale.ROOT, "#%02X%02X%02X", color & 0xff, (color >>> 8) & 0xff, (color >>> 16) & 0xff);
    }
}
