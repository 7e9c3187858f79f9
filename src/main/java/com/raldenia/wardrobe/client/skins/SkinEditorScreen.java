package com.raldenia.wardrobe.client.skins;
import com.raldenia.wardrobe.network.WardrobePackets;
import com.google.gson.Gson;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The canvas is a SIZE x SIZE grid of packed colors stored row by row, so pixel (x, y) is at index
 * y * SIZE + x. The selection mask uses the same layout.
 */
public final class SkinEditorScreen extends WardrobeBaseScreen {
    private static final int SIZE = 64;
    private static final int HISTORY_LIMIT = 50;

    /**
     * This is an inner class, not a static one. The label reads the outer colorMode, so changing
     * the mode changes how later slider labels are scaled.
     */
    private final class ColorSlider extends AbstractSliderButton {
        private final String label;
        private final DoubleSet setter;

        ColorSlider(int x, int y, int width, String label, double value, DoubleSet setter) {
            super(x, y, width, 20, Component.empty(), value);
            this.label = label;
            this.setter = setter;
            // Called only after label and setter are assigned, because updateMessage reads label.
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The opacity slider shows no number on the bar.
            if (label.equals("Opacity")) {
                setMessage(Component.empty());
                return;
            }

            // The label scales the 0..1 slider value to the mode's range. For example, 0.5 on "H"
            // shows 180. In RGB mode other labels show 0..255, and otherwise they show 0..100.
            int range = label.equals("H") ? 360 : colorMode == ColorMode.RGB ? 255 : 100;
            setMessage(Component.literal(label + ": " + Math.round(value * range)));
        }

        @Override
        protected void applyValue() {
            // The setter runs first so the color fields are updated before the label and hex box
            // are refreshed from them.
            setter.set(value);
            updateMessage();
            syncHex();
        }
    }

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

    private enum ColorMode {
        RGB,
        HSV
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

    private enum Face {
        FRONT,
        RIGHT,
        BACK,
        LEFT,
        TOP,
        BOTTOM
    }

    private enum ModelPart {
        HEAD,
        BODY,
        RIGHT_ARM,
        LEFT_ARM,
        RIGHT_LEG,
        LEFT_LEG
    }

    private enum ColorMatchMode {
        ALL_MATCHING,
        CONTIGUOUS
    }

    private enum SelectionScope {
        CURRENT_PART,
        VISIBLE_PARTS,
        WHOLE_SKIN
    }

    private enum SelectionLayerScope {
        BASE,
        OUTER,
        BOTH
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

    private static final Gson GSON = new Gson();
    private static final int PROJECT_VERSION = 2;
    private static final long AUTOSAVE_INTERVAL_MS = 3000L;
    private final Screen parent;
    private final String existingId;
    /**
     * All entries start at 0, so any pixel that is never written stays fully transparent.
     */
    private final int[] pixels = new int[SIZE * SIZE];
    private final java.util.Deque<int[]> undo = new java.util.ArrayDeque<>();
    private final java.util.Deque<int[]> redo = new java.util.ArrayDeque<>();
    private EditBox nameBox;
    private EditBox hexBox;
    private EditBox layerNameBox;
    private boolean slim;
    private Tool tool = Tool.PENCIL;
    private ColorMode colorMode = ColorMode.RGB;
    private EditorMode editorMode = EditorMode.TWO_D;
    private Panel panel = Panel.DRAW;
    private EditLayerTarget editLayerTarget = EditLayerTarget.INNER;
    private int brushSize = 1;
    private BrushShape brushShape = BrushShape.SQUARE;
    private SymmetryMode symmetryMode = SymmetryMode.OFF;
    private final java.util.Deque<Integer> recentColors = new java.util.ArrayDeque<>();
    private final java.util.List<Integer> favoriteColors = new java.util.ArrayList<>();
    private int modelScale = 92;
    private int[] adjustBaseline;
    private float adjustHueShift;
    private float adjustSatDelta;
    private float adjustValDelta;
    private int currentColor = rgba(255, 255, 255, 255);
    private int gradientColor = rgba(0, 0, 0, 255);
    private int colorTolerance = 0;
    private ColorMatchMode colorMatchMode = ColorMatchMode.ALL_MATCHING;
    private SelectionScope selectionScope = SelectionScope.WHOLE_SKIN;
    private SelectionLayerScope selectionLayerScope = SelectionLayerScope.BOTH;
    private float hue;
    private float saturation;
    private float value = 1.0F;
    private boolean showHead = true;
    private boolean showTorso = true;
    private boolean showRightArm = true;
    private boolean showLeftArm = true;
    private boolean showRightLeg = true;
    private boolean showLeftLeg = true;
    private boolean showBase = true;
    private boolean showOuter = true;
    private int zoom = 6;
    private int panX;
    private int panY;
    private boolean painting;
    private boolean panning;
    private int lastPaintX = -1;
    private int lastPaintY = -1;
    private double lastMouseX;
    private double lastMouseY;
    private float previewYaw;
    private float previewPitch;
    private boolean showGrid = true;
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
    private double layerScrollbarGrabY;
    private boolean previewDirty = true;
    private long lastPreviewMillis;
    private long cleanFingerprint;
    private boolean cleanFingerprintInitialized;
    private long lastAutosaveMillis;
    private boolean draftPromptShown;
    private boolean forceClose;
    private final boolean[] selection = new boolean[SIZE * SIZE];
    private boolean selectingRect;
    private boolean lassoing;
    private boolean movingSelection;
    private int selectionStartX = -1;
    private int selectionStartY = -1;
    private int selectionEndX = -1;
    private int selectionEndY = -1;
    private final java.util.List<int[]> lassoPoints = new java.util.ArrayList<>();
    private int[] moveBasePixels;
    private boolean[] moveBaseSelection;
    private int moveStartX;
    private int moveStartY;
    private int moveDx;
    private int moveDy;
    private ClipboardData clipboard;

    private static final class EditorLayer {
        String name;
        int[] data;
        boolean visible = true;
        boolean locked = false;
        float opacity = 1.0F;

        EditorLayer(String name, int[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private final java.util.List<EditorLayer> editorLayers = new java.util.ArrayList<>();
    private int activeLayer;
    private boolean gradientDragging;
    private int gradientStartX = -1;
    private int gradientStartY = -1;
    private int gradientEndX = -1;
    private int gradientEndY = -1;
    private int[] gradientBasePixels;

    private final String initialName;

    private record ClipboardData(int x, int y, int width, int height, int[] colors, boolean[] mask) {}

    private record SkinHit(ModelPart part, Face face, boolean outer, int x, int y, double depth) {}

    record Projected(double x, double y, double depth) {}

    private record RenderFace(ModelPart part, Face face, boolean outer, double depth) {}

    record RenderQuad(Projected[] points, int color, double depth) {}

    /**
     * Only base-layer pixels are filled with opaque gray. Every other pixel, including the outer
     * layer, stays transparent.
     */
    public static SkinEditorScreen blank(Screen parent, boolean slim) {
        SkinEditorScreen screen = new SkinEditorScreen(parent, null, "New Skin", slim);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (isBaseLayerPixel(x, y)) {
                    screen.pixels[y * SIZE + x] = rgba(190, 190, 190, 255);
                }
            }
        }
        return screen;
    }

    public static SkinEditorScreen fromEntry(Screen parent, WardrobePackets.Entry entry) {
        SkinEditorScreen screen = new SkinEditorScreen(parent, entry.id(), entry.name(), entry.slim());
        screen.readPng(entry.png());
        return screen;
    }

    public static SkinEditorScreen fromComposed(Screen parent, String name, boolean slim, byte[] png) {
        SkinEditorScreen screen = new SkinEditorScreen(parent, null,
                name == null || name.isBlank() ? "New Outfit" : name, slim);
        screen.readPng(png);
        return screen;
    }

    private SkinEditorScreen(Screen parent, String existingId, String initialName, boolean slim) {
        super(Component.literal("Skin Editor"));
        this.parent = parent;
        this.existingId = existingId;
        this.initialName = initialName;
        this.slim = slim;
    }

    /**
     * A null or empty array leaves the pixels unchanged.
     */
    private void readPng(byte[] png) {
        if (png == null || png.length == 0) {
            return;
        }

        try (NativeImage image = NativeImage.read(new ByteArrayInputStream(png))) {
            // At most SIZE rows are read. For a 32-row image, rows 32..63 keep their current
            // values.
            int height = Math.min(SIZE, image.getHeight());
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Every row reads a full SIZE columns.
                    pixels[y * SIZE + x] = ImagePixels.getABGR(image, x, y);
                }
            }

            if (image.getHeight() == 32) {
                mirrorLegacyLimbs();
            }
        } catch (Exception ignored) {
        }
    }

    private void mirrorLegacyLimbs() {
    }

    @Override
    protected void init() {
        // init runs again on every resize and toggle. Reading the name before clearWidgets keeps
        // the typed text. Only the first call uses initialName.
        String name = nameBox == null ? initialName : nameBox.getValue();
        clearWidgets();
        // The layer controls rebuild this box, so the old reference is dropped first.
        layerNameBox = null;
        ensureLayers();
        // Content height can change between builds, so the saved scroll is clamped into the new
        // range.
        rightPanelScroll = clamp(rightPanelScroll, 0, maxRightPanelScroll());
        final int leftX = leftX();
        final int leftW = leftW();
        final int rightX = rightX();
        final int rightW = rightW();
        // Each panel keeps its own scroll offset. Panels without one use 0.
        final int panelScroll = panel == Panel.EFFECTS ? effectsScroll
                : panel == Panel.SELECT ? selectScroll : panel == Panel.DRAW ? drawScroll : 0;

        int nameY = rightY(12);
        nameBox = new EditBox(font, rightX, nameY, rightW, 20, Component.literal("Skin name"));
        nameBox.setValue(name);
        addRightWidget(nameBox, nameY, 20);

        int barX = centerX();
        int barWidth = Math.max(120, centerRight() - barX);
        int gap = 3;
        // The bar is split into four buttons with three 3-pixel gaps. For a 200-pixel bar each
        // button is (200 - 9) / 4 = 47. The Redo button takes whatever width is left.
        int modeW = Math.max(28, (barWidth - gap * 3) / 4);
        addRenderableWidget(Button.builder(Component.literal(editorMode == EditorMode.TWO_D ? "● 2D" : "2D"),
                button -> setEditorMode(EditorMode.TWO_D)).bounds(barX, 12, modeW, 20).build());
        addRenderableWidget(Button.builder(Component.literal(editorMode == EditorMode.THREE_D ? "● 3D" : "3D"),
                button -> setEditorMode(EditorMode.THREE_D)).bounds(barX + modeW + gap, 12, modeW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Undo"), button -> undo())
                .bounds(barX + (modeW + gap) * 2, 12, modeW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Redo"), button -> redo())
                .bounds(barX + (modeW + gap) * 3, 12, Math.max(28, barWidth - (modeW + gap) * 3), 20).build());

        int hexY = 178 - panelScroll;
        // The hex box is always created and filled from currentColor. It is added to the screen
        // only when its whole row fits between y 26 and height - 16.
        hexBox = new EditBox(font, leftX, hexY, Math.max(60, leftW - 40), 20, Component.literal("#RRGGBB"));
        hexBox.setValue(toHex(currentColor));
        if (hexY >= 26 && hexY + 20 <= height - 16) {
            addRenderableWidget(hexBox);
            addRenderableWidget(Button.builder(Component.literal("Set"), button -> applyHex())
                    .bounds(leftX + leftW - 36, hexY, 36, 20).build());
        }

        // This is forced on every build, so the S and V sliders always show 0..100 and H shows
        // 0..360.
        colorMode = ColorMode.HSV;

        int hsvX = leftX + 48;
        int hsvW = Math.max(42, leftW - 48);
        // Each slider row is skipped once scrolling moves its top above y 26. Only the top edge is
        // checked here.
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
        int alphaX = leftX + 78;
        int alphaW = Math.max(42, leftW - 78);
        if (alphaY >= 26) {
            addRenderableWidget(new ColorSlider(alphaX, alphaY, alphaW, "Opacity",
                    currentAlpha() / 255.0, value -> setCurrentAlpha((int) Math.round(value * 255.0))));
        }

        int tabsY = 299 - panelScroll;
        // Three tabs with 4-pixel gaps. For leftW 140 each tab is 44 wide, and Effects takes leftW
        // minus the first two tabs and gaps.
        int tabsW = Math.max(38, (leftW - 8) / 3);
        addRenderableWidget(Button.builder(Component.literal(panel == Panel.DRAW ? "● Draw" : "Draw"),
                button -> setPanel(Panel.DRAW)).bounds(leftX, tabsY, tabsW, 20).build());
        addRenderableWidget(Button.builder(Component.literal(panel == Panel.SELECT ? "● Select" : "Select"),
                button -> setPanel(Panel.SELECT)).bounds(leftX + tabsW + 4, tabsY, tabsW, 20).build());
        addRenderableWidget(Button.builder(Component.literal(panel == Panel.EFFECTS ? "● Effects" : "Effects"),
                button -> setPanel(Panel.EFFECTS)).bounds(leftX + (tabsW + 4) * 2, tabsY, leftW - (tabsW + 4) * 2, 20).build());

        int panelFirstY = tabsY + 26;
        if (panel == Panel.SELECT) {
            // The upper bound is kept at 27 or more, so it never falls below the minimum row y of
            // 26 on short windows.
            buildCompactSelectPanel(leftX, panelFirstY, leftW, 26, Math.max(27, height - 16));
        } else if (panel == Panel.EFFECTS) {
            buildCompactEffectsPanel(leftX, panelFirstY, leftW);
        } else {
            buildCompactDrawPanel(leftX, panelFirstY, leftW, 26, Math.max(27, height - 16));
        }

        buildLayerControls(rightX, 52);

        int rightMidY = rightY(556);
        // Three buttons share the width with 4-pixel gaps. The last one takes the remainder so the
        // row always ends at rightX + rightW.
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
        // An entry that already exists gets both an overwrite button (save(false)) and a Save As
        // button. A new skin can only be saved with save(true).
        if (existingId != null) {
            addRightWidget(Button.builder(Component.literal("Save"), button -> save(false))
                    .bounds(rightX, saveY, (rightW - 4) / 2, 20).build(), saveY, 20);
            addRightWidget(Button.builder(Component.literal("Save As"), button -> save(true))
                    .bounds(rightX + (rightW + 4) / 2, saveY, (rightW - 4) / 2, 20).build(), saveY, 20);
        } else {
            addRightWidget(Button.builder(Component.literal("Save to Wardrobe"), button -> save(true))
                    .bounds(rightX, saveY, rightW, 20).build(), saveY, 20);
        }

        forcePreview();
        // The clean baseline is taken only on the first build. Later rebuilds keep comparing
        // against the original content, so unsaved edits still count as changes.
        if (!cleanFingerprintInitialized) {
            cleanFingerprint = contentFingerprint();
            cleanFingerprintInitialized = true;
        }
        maybePromptDraftRecovery();
    }

    /** Tool, brush, mirror and palette rows of the Draw panel, two controls per row where they fit. */
    private void buildCompactDrawPanel(int x, int y, int w, int minY, int maxY) {
        int half = (w - 4) / 2;
        if (rowVisible(y, minY, maxY)) {
            addRenderableWidget(toolButton("Pencil", Tool.PENCIL, x, y, half));
            addRenderableWidget(toolButton("Erase", Tool.ERASER, x + half + 4, y, w - half - 4));
        }
        y += 24;
        if (rowVisible(y, minY, maxY)) {
            addRenderableWidget(toolButton("Fill", Tool.FILL, x, y, half));
            addRenderableWidget(toolButton("Pick", Tool.EYEDROPPER, x + half + 4, y, w - half - 4));
        }
        y += 24;
        if (rowVisible(y, minY, maxY)) {
            addRenderableWidget(Button.builder(Component.literal("Brush: " + brushSize + "x" + brushSize), button -> {
                // Brush size cycles 1..8 and then wraps back to 1.
                brushSize = brushSize >= 8 ? 1 : brushSize + 1;
                // The widgets are rebuilt so the button labels show the new state.
                init();
            }).bounds(x, y, half, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Shape: " + (brushShape == BrushShape.SQUARE ? "Square" : "Circle")), button -> {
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
        // Each palette block returns the y where the next block should start, so Saved is placed
        // directly below Recent.
        y = buildPaletteButtons(x, y, w, minY, maxY, "Recent", recentColors);
        buildPaletteButtons(x, y, w, minY, maxY, "Saved", favoriteColors);
    }
}
