package com.raldenia.wardrobe.client.skins;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * 64x64 skin editor.
 */
public final class SkinEditorScreen extends WardrobeBaseScreen
{
    private enum Tool
    {
        PENCIL, ERASER, FILL, EYEDROPPER,
        RECT_SELECT, LASSO, MOVE, SELECT_COLOR, GRADIENT
    }

    private enum ColorMatchMode
    {
        ALL_MATCHING,
        CONTIGUOUS
    }

    private enum SelectionScope
    {
        CURRENT_PART,
        VISIBLE_PARTS,
        WHOLE_SKIN
    }

    private enum SelectionLayerScope
    {
        BASE,
        OUTER,
        BOTH
    }

    /**
     * One 64x64 image flattened to 4096 entries. It always holds the active layer's working copy;
     * the layer's own array is refreshed only by syncActiveLayer.
     */
    private final int[] pixels = new int[4096];
    /**
     * Snapshots refer to the active layer's pixels only, so every layer change below clears both
     * stacks.
     */
    private final Deque<int[]> undo = new ArrayDeque<>();
    private final Deque<int[]> redo = new ArrayDeque<>();

    private int currentColor = rgba(255, 255, 255, 255);
    private int gradientColor = rgba(0, 0, 0, 255);
    private float adjustHueShift;
    private float adjustSatDelta;
    private float adjustValDelta;
    private ColorMatchMode colorMatchMode = ColorMatchMode.ALL_MATCHING;
    private SelectionScope selectionScope = SelectionScope.WHOLE_SKIN;
    private SelectionLayerScope selectionLayerScope = SelectionLayerScope.BOTH;
    private int rightPanelScroll;

    private boolean previewDirty = true;

    // Text field for renaming the active layer
    private EditBox layerNameBox;

    /**
     * Color adjustment slider that passes its value to a setter.
     */
    private final class AdjustmentSlider extends AbstractSliderButton
    {
        private final String label;
        private final DoubleSet setter;

        /**
         * The initial value is the slider's 0..1 position; the effect sliders start at 0.5, which
         * is their neutral point.
         */
        AdjustmentSlider(final int addX, final int addY, final int addW,
                         final String lbl, final double initial, final DoubleSet setter)
        {
            super(addX, addY, addW, 20, Component.empty(), initial);
            this.label = lbl;
            this.setter = setter;
            updateMessage();
        }

        @Override
        protected void updateMessage()
        {
            setMessage(Component.empty());
        }

        @Override
        protected void applyValue()
        {
            setter.set(value);
            updateMessage();
        }
    }

    // ----------------------------------------------------------------
    // Slider
    // ----------------------------------------------------------------

    private final class ToleranceSlider extends AbstractSliderButton
    {
        ToleranceSlider(final int addX, final int addY, final int addW)
        {
            super(addX, addY, addW, 20, Component.empty(), colorTolerance / 255.0);
            updateMessage();
        }

        @Override
        protected void updateMessage()
        {
            setMessage(Component.literal("Color tolerance: " + colorTolerance));
        }

        @Override
        protected void applyValue()
        {
            // Maps the 0..1 slider position to 0..255, e.g. 0.5 gives round(127.5) = 128.
            colorTolerance = (int) Math.round(value * 255.0);
            updateMessage();
        }
    }

    // ----------------------------------------------------------------
    // Panel builders
    // ----------------------------------------------------------------

    private void buildCompactSelectPanel(final int addX, final int addY, final int addW, final int viewportTop, final int viewportBottom)
    {
        int y = addY;
        // The right-hand button takes addW - half - 4 so an odd width loses no pixel: addW 121
        // gives 58 and 59.
        final int half = (addW - 4) / 2;
        // A row gets its widgets only when all 20 pixels fit inside the viewport. y still advances
        // 24 per row so rows keep fixed positions while scrolling.
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(toolButton("Rect", Tool.RECT_SELECT, addX, y, half));
            addRenderableWidget(toolButton("Lasso", Tool.LASSO, addX + half + 4, y, addW - half - 4));
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(toolButton("Move", Tool.MOVE, addX, y, half));
            addRenderableWidget(toolButton("By Color", Tool.SELECT_COLOR, addX + half + 4, y, addW - half - 4));
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(new ToleranceSlider(addX, y, addW));
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(Button.builder(Component.literal("Match: " + colorMatchLabel()), b ->
            {
                colorMatchMode = colorMatchMode == ColorMatchMode.ALL_MATCHING
                                 ? ColorMatchMode.CONTIGUOUS
                                 : ColorMatchMode.ALL_MATCHING;
                b.setMessage(Component.literal("Match: " + colorMatchLabel()));
            }).bounds(addX, y, addW, 20).build());
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(Button.builder(Component.literal("Scope: " + selectionScopeLabel()), b ->
            {
                selectionScope = switch (selectionScope)
                {
                    case CURRENT_PART -> SelectionScope.VISIBLE_PARTS;
                    case VISIBLE_PARTS -> SelectionScope.WHOLE_SKIN;
                    case WHOLE_SKIN -> SelectionScope.CURRENT_PART;
                };
                b.setMessage(Component.literal("Scope: " + selectionScopeLabel()));
            }).bounds(addX, y, addW, 20).build());
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(Button.builder(Component.literal("Skin Layer: " + selectionLayerLabel()), b ->
            {
                selectionLayerScope = switch (selectionLayerScope)
                {
                    case BASE -> SelectionLayerScope.OUTER;
                    case OUTER -> SelectionLayerScope.BOTH;
                    case BOTH -> SelectionLayerScope.BASE;
                };
                b.setMessage(Component.literal("Skin Layer: " + selectionLayerLabel()));
            }).bounds(addX, y, addW, 20).build());
        }
        y += 24;
        // Each button is at least 38 wide, and Clear takes whatever width is left after two
        // buttons and their gaps.
        final int btn3 = Math.max(38, (addW - 8) / 3);
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(Button.builder(Component.literal("Copy"), b -> copySelection()).bounds(addX, y, btn3, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Paste"), b -> pasteSelection()).bounds(addX + btn3 + 4, y, btn3, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Clear"), b -> clearSelection()).bounds(addX + (btn3 + 4) * 2, y, addW - (btn3 + 4) * 2, 20).build());
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(Button.builder(Component.literal("Invert"), b -> invertSelection()).bounds(addX, y, half, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Select All"), b -> selectAllInCurrentScope()).bounds(addX + half + 4, y, addW - half - 4, 20).build());
        }
        y += 24;
        if (rowVisible(y, viewportTop, viewportBottom))
        {
            addRenderableWidget(Button.builder(Component.literal("Mirror H"), b -> mirrorSelection(true)).bounds(addX, y, half, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Mirror V"), b -> mirrorSelection(false)).bounds(addX + half + 4, y, addW - half - 4, 20).build());
        }
    }

    private static boolean rowVisible(final int addY, final int top, final int bottom)
    {
        return addY >= top && addY + 20 <= bottom;
    }

    private void buildCompactEffectsPanel(final int addX, final int addY, final int addW)
    {
        final int top = 26;
        // Keeps at least 80 pixels of rows visible even when the screen is very short.
        final int bottom = Math.max(top + 80, height - 16);
        int y = addY;
        y = addEffectButton(addX, y, addW, "Gradient", () -> switchTool(Tool.GRADIENT), top, bottom);
        y = addEffectButton(addX, y, addW, "Set Gradient B", () -> gradientColor = currentColor, top, bottom);
        y = addEffectButton(addX, y, addW, "Swap A / B", () ->
        {
            final int tmp = currentColor;
            currentColor = gradientColor;
            gradientColor = tmp;
            // Refreshes the picker state so it follows the swapped-in current color.
            rgbToHsv();
            syncHex();
        }, top, bottom);
        final int half = (addW - 4) / 2;
        if (y >= top && y + 20 <= bottom)
        {
            addRenderableWidget(Button.builder(Component.literal("Noise"), b -> applyNoise()).bounds(addX, y, half, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Dither"), b -> applyDither()).bounds(addX + half + 4, y, addW - half - 4, 20).build());
        }
        y += 24;
        y = addEffectButton(addX, y, addW, "Auto Shade", this::applyAutoShade, top, bottom);
        // Buttons span the full width, but sliders start 58 pixels in, leaving room for a label on
        // their left.
        final int sliderX = addX + 58;
        final int sliderW = Math.max(38, addW - 58);
        if (y >= top && y + 20 <= bottom)
        {
            addRenderableWidget(new AdjustmentSlider(sliderX, y, sliderW, "Hue", 0.5, v ->
            {
                // The hue shift ranges from -0.5 to 0.5; the saturation and value deltas below
                // range from -1 to 1. A centred slider leaves the color unchanged.
                adjustHueShift = (float) (v - 0.5);
                applyInlineAdjustment();
            }));
        }
        // The slider rows use a 23 pixel step, slightly tighter than the 24 used elsewhere.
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
            addRenderableWidget(Button.builder(Component.literal("Apply HSV"), b -> commitInlineAdjustment()).bounds(addX, y, half, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Reset"), b -> cancelInlineAdjustment()).bounds(addX + half + 4, y, addW - half - 4, 20).build());
        }
    }

    private int addEffectButton(final int addX, final int addY, final int addW, final String text, final Runnable action, final int top, final int bottom)
    {
        if (addY >= top && addY + 20 <= bottom)
        {
            addRenderableWidget(Button.builder(Component.literal(text), b -> action.run()).bounds(addX, addY, addW, 20).build());
        }
        return addY + 24;
    }

    private int leftX() { return 8; }
    /**
     * Width/4, clamped to 118..164: width 854 gives 164, and width 400 gives 118.
     */
    private int leftW() { return Math.max(118, Math.min(164, width / 4)); }
    private int rightW() { return Math.max(122, Math.min(166, width / 4)); }
    private int rightX() { return width - rightW() - 8; }
    private int centerX() { return leftX() + leftW() + 8; }
    private int centerRight() { return rightX() - 8; }

    // ----------------------------------------------------------------
    // Multi-layer paint system
    // ----------------------------------------------------------------

    private static final class EditorLayer
    {
        String name;
        int[] data;
        boolean visible = true;
        boolean locked = false;
        float opacity = 1f;

        EditorLayer(final String n, final int[] d)
        {
            this.name = n;
            this.data = d;
        }
    }

    private final List<EditorLayer> editorLayers = new ArrayList<>();
    private int activeLayer;

    /**
     * Lazily creates the bottom layer from the current pixels, so the first edits made before any
     * layer exists are kept.
     */
    private void ensureLayers()
    {
        if (editorLayers.isEmpty())
        {
            editorLayers.add(new EditorLayer("Skin", pixels.clone()));
            activeLayer = 0;
        }
    }

    private void syncActiveLayer()
    {
        ensureLayers();
        // Must run before activeLayer changes or the layer list is read. Otherwise unsynced edits
        // in pixels are lost or left out of the composite.
        editorLayers.get(activeLayer).data = pixels.clone();
    }

    private void switchEditorLayer(final int index)
    {
        // Reselecting the current layer returns early, so undo history survives the click.
        if (index < 0 || index >= editorLayers.size() || index == activeLayer)
        {
            return;
        }
        syncActiveLayer();
        activeLayer = index;
        System.arraycopy(editorLayers.get(activeLayer).data, 0, pixels, 0, pixels.length);
        undo.clear();
        redo.clear();
        clearSelection();
        previewDirty = true;
        init();
    }

    private void addEditorLayer()
    {
        syncActiveLayer();
        editorLayers.add(new EditorLayer("Layer " + (editorLayers.size() + 1), new int[pixels.length]));
        activeLayer = editorLayers.size() - 1;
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
        // A copy always starts unlocked, whatever the source's lock state.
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

    private void deleteEditorLayer()
    {
        ensureLayers();
        if (editorLayers.size() <= 1)
        {
            error("The skin must have at least one editor layer.");
            return;
        }
        // The removed layer is discarded, so it is not synced first. The layer that slides into
        // the same index becomes active, or the new top one if the last was removed.
        editorLayers.remove(activeLayer);
        activeLayer = Math.max(0, Math.min(activeLayer, editorLayers.size() - 1));
        System.arraycopy(editorLayers.get(activeLayer).data, 0, pixels, 0, pixels.length);
        undo.clear();
        redo.clear();
        clearSelection();
        previewDirty = true;
        init();
    }

    /**
     * Layer 0 is the bottom. Compositing starts from fully transparent pixels and stacks visible
     * layers upward.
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
                out[i] = alphaOver(out[i], applyOpacity(layer.data[i], layer.opacity));
            }
        }
        return out;
    }

    /**
     * Standard source-over blend on packed pixels with alpha in the top byte. Example: above with
     * alpha 128 and red 200 over opaque red 0 gives alpha ~0.502, belowAlpha ~0.498 and out 1.0.
     * The result has red 100 and alpha 255.
     */
    private static int alphaOver(final int below, final int above)
    {
        final int aa = above >>> 24 & 0xFF;
        // Fully transparent and fully opaque tops skip the float math and avoid rounding drift.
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
        final float belowAlpha = ab / 255.0f * (1.0f - alpha);
        final float out = alpha + belowAlpha;
        if (out <= 0f)
        {
            return 0;
        }
        // Dividing by the output alpha un-premultiplies, so the channels stay straight
        // (non-premultiplied) color.
        final int r = Math.round(((above & 255) * alpha + (below & 255) * belowAlpha) / out);
        final int g = Math.round(((above >>> 8 & 255) * alpha + (below >>> 8 & 255) * belowAlpha) / out);
        final int b = Math.round(((above >>> 16 & 255) * alpha + (below >>> 16 & 255) * belowAlpha) / out);
        final int a = Math.round(out * 255.0f);
        return rgba(r, g, b, a);
    }

    /**
     * Scales only the alpha byte; e.g. alpha 200 at opacity 0.5 becomes 100. Opacity of 0.999 or
     * more counts as full and returns the pixel unchanged.
     */
    private static int applyOpacity(final int argb, final float opacity)
    {
        if (opacity >= 0.999f)
        {
            return argb;
        }
        if (opacity <= 0f)
        {
            // Zero opacity keeps the RGB bits but clears alpha.
            return argb & 0x00FFFFFF;
        }
        final int alpha = Math.round((argb >>> 24 & 255) * opacity);
        return argb & 0x00FFFFFF | alpha << 24;
    }

    private void renameActiveLayer()
    {
        if (layerNameBox == null)
        {
            return;
        }
        // The name is trimmed, rejected when empty, and cut to 40 characters.
        final String value = layerNameBox.getValue().trim();
        if (value.isBlank())
        {
            error("Layer name cannot be blank.");
            return;
        }
        editorLayers.get(activeLayer).name = value.length() > 40 ? value.substring(0, 40) : value;
        init();
    }

    private void moveActiveLayer(final int direction)
    {
        syncActiveLayer();
        final int target = activeLayer + direction;
        if (target < 0 || target >= editorLayers.size())
        {
            return;
        }
        // The active layer moves with its pixels, so the working copy and undo history remain
        // valid.
        Collections.swap(editorLayers, activeLayer, target);
        activeLayer = target;
        previewDirty = true;
        init();
    }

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
        // Merging is refused if either layer is locked, so locked content is never altered.
        if (top.locked || below.locked)
        {
            error("Unlock both layers before merging them.");
            return;
        }
        final int[] merged = new int[pixels.length];
        for (int i = 0; i < merged.length; i++)
        {
            // A hidden layer contributes nothing to the merge. Opacity is baked in here, which is
            // why the result is then set to full opacity and made visible.
            final int bottom = below.visible ? applyOpacity(below.data[i], below.opacity) : 0;
            final int source = top.visible ? applyOpacity(top.data[i], top.opacity) : 0;
            merged[i] = alphaOver(bottom, source);
        }
        below.data = merged;
        below.opacity = 1f;
        below.visible = true;
        below.name = below.name + " + " + top.name;
        editorLayers.remove(activeLayer);
        // The top layer was above the target, so the target's index is one lower.
        activeLayer--;
        System.arraycopy(below.data, 0, pixels, 0, pixels.length);
        undo.clear();
        redo.clear();
        clearSelection();
        previewDirty = true;
        init();
    }

    private int rightY(final int baseY) { return baseY - rightPanelScroll; }
    private int rightPanelViewportTop() { return 8; }
    /**
     * Kept at least one pixel below the top so the viewport never becomes empty on very short
     * screens.
     */
    private int rightPanelViewportBottom() { return Math.max(rightPanelViewportTop() + 1, height - 8); }
    private int rightPanelContentBottom() { return 704; }
    /**
     * Content is 704 pixels tall; at height 480 the viewport ends at 472, allowing 232 pixels of
     * scroll.
     */
    private int maxRightPanelScroll() { return Math.max(0, rightPanelContentBottom() - rightPanelViewportBottom()); }
    private boolean rightWidgetVisible(final int baseY, final int widgetHeight)
    {
        return baseY >= rightPanelViewportTop() && baseY + widgetHeight <= rightPanelViewportBottom();
    }

    /**
     * The widget is returned even when it is not added, so the caller can still configure it.
     */
    private <T extends AbstractWidget> T addRightWidget(final T widget, final int baseY, final int widgetHeight)
    {
        if (rightWidgetVisible(baseY, widgetHeight))
        {
            addRenderableWidget(widget);
        }
        return widget;
    }

}
