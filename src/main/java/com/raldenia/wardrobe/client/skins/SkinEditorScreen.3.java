package com.raldenia.wardrobe.client.skins;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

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

    private final Deque<int[]> undo = new ArrayDeque<>();
    private final Deque<int[]> redo = new ArrayDeque<>();

    private EditBox nameBox;
    private EditBox layerNameBox;
    private boolean slim;
    private EditorMode editorMode = EditorMode.TWO_D;
    private Panel panel = Panel.DRAW;
    private EditLayerTarget editLayerTarget = EditLayerTarget.INNER;

    private int modelScale = 92;
    private boolean showHead = true;
    private boolean showTorso = true;
    private boolean showRightArm = true;
    private boolean showLeftArm = true;
    private boolean showRightLeg = true;
    private boolean showLeftLeg = true;
    private boolean showBase = true;
    private boolean showOuter = true;

    private float previewYaw;
    private float previewPitch;

    private boolean showGrid = true;
    private int layerScroll;
    private boolean previewDirty = true;

    /**
     * Holds one layer's 64 x 64 pixels, indexed y * 64 + x. Opacity runs from 0 to 1 and is
     * applied when drawing.
     */
    private static final class EditorLayer {
        String name;
        int[] data;
        boolean visible = true;
        boolean locked = false;
        float opacity = 1.0f;

        EditorLayer(String name, int[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Layer order runs bottom to top. The last index is listed first, and activeLayer indexes this
     * list.
     */
    private final List<EditorLayer> editorLayers = new ArrayList<>();
    private int activeLayer;

    private final String initialName;

    private final class ToleranceSlider extends AbstractSliderButton {
        ToleranceSlider(int x, int y, int width) {
            // The slider position is the tolerance scaled into 0..1, so tolerance is expected to
            // stay within 0..255.
            super(x, y, width, 20, Component.empty(), SkinEditorScreen.this.colorTolerance / 255.0D);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal("Color tolerance: " + SkinEditorScreen.this.colorTolerance));
        }

        @Override
        protected void applyValue() {
            // Writes straight back to the screen's tolerance, e.g. a slider value of 0.5 gives
            // Math.round(127.5) = 128.
            SkinEditorScreen.this.colorTolerance = (int)Math.round(this.value * 255.0D);
            this.updateMessage();
        }
    }

    private final class LayerOpacitySlider extends AbstractSliderButton {
        LayerOpacitySlider(int x, int y, int width, float value) {
            super(x, y, width, 20, Component.empty(), value);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal("Layer Opacity: " + Math.round(this.value * 100.0D) + "%"));
        }

        @Override
        protected void applyValue() {
            // With no layers there is nothing to apply the opacity to.
            if (editorLayers.isEmpty()) {
                return;
            }

            // Applies to whichever layer is active when the slider moves, so activeLayer must be a
            // valid index here.
            editorLayers.get(activeLayer).opacity = (float) this.value;
            previewDirty = true;
            this.updateMessage();
        }
    }

    /**
     * Builds the right-panel view toggles and, in 3D mode only, the controls for the active layer.
     * Each row is 24 px tall: a 20 px widget plus a 4 px gap. Paired buttons split the width
     * around a 4 px gap.
     */
    private void buildLayerControls(final int x, int y) {
        final int width = this.rightW();
        final int half = (width - 4) / 2;

        int rowY = rightY(y);
        this.addRightWidget(Button.builder(Component.literal(this.showHead ? "Head ✓" : "Head"), button -> {
            this.showHead = !this.showHead;
            this.previewDirty = true;
            // Rebuilding the widgets is what refreshes the ✓ in this button's label.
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
        this.addRightWidget(Button.builder(Component.literal(this.slim ? "Slim" : "Wide"), button -> {
            this.slim = !this.slim;
            this.previewDirty = true;
            this.init();
        }).bounds(x, rowY, half, 20).build(), rowY, 20);

        // Restores the starting yaw, pitch and scale. 92 is also the field's initial value.
        this.addRightWidget(Button.builder(Component.literal("Reset View"), button -> {
            this.previewYaw = 0.0F;
            this.previewPitch = 0.0F;
            this.modelScale = 92;
        }).bounds(x + half + 4, rowY, width - half - 4, 20).build(), rowY, 20);
        y += 24;

        final int editLayerY = y;
        rowY = rightY(editLayerY);
        this.addRightWidget(Button.builder(Component.literal("Edit: " + this.editLayerLabel()), button -> {
            // The target cycles INNER → OUTER → BOTH → INNER. Here the label is refreshed by
            // rebuilding the panel.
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
                button.setMessage(Component.literal("Outer Grid: " + (this.showGrid ? "On" : "Off")));
            }).bounds(x, rowY, width, 20).build(), rowY, 20);
            y += 24;

            rowY = rightY(y);
            // 3D mode assumes at least one layer and a valid activeLayer index.
            EditorLayer activeLayerData = this.editorLayers.get(this.activeLayer);
            // Leaves 54 px for the 50 px Rename button and its gap, but is never narrower than 58.
            // E.g. width 166 gives 112.
            this.layerNameBox = new EditBox(this.font, x, rowY, Math.max(58, width - 54), 20, Component.literal("Layer name"));
            this.layerNameBox.setValue(activeLayerData.name);
            this.addRightWidget(this.layerNameBox, rowY, 20);

            this.addRightWidget(Button.builder(Component.literal("Rename"), button -> this.renameActiveLayer()).bounds(x + width - 50, rowY, 50, 20).build(), rowY, 20);
            y += 24;

            rowY = rightY(y);
            this.addRightWidget(new LayerOpacitySlider(x, rowY, width, activeLayerData.opacity), rowY, 20);
            y += 24;

            rowY = rightY(y);
            // Toggles the layer object captured when the panel was built.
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

    private int layerListRawBottom() { return rightY(492); }

    /**
     * The visible band is the raw list cut down to the right panel's viewport.
     */
    private int layerListTop() { return Math.max(rightPanelViewportTop(), layerListRawTop()); }

    private int layerListBottom() { return Math.min(rightPanelViewportBottom(), layerListRawBottom()); }

    private int layerRowHeight() {
        // Rows with a skin thumbnail and two lines of layer info.
        return 40;
    }

    private int layerContentHeight() {
        return this.editorLayers.size() * layerRowHeight();
    }

    private int maxLayerScroll() {
        // Content height minus visible height, never negative, e.g. 6 layers (240 px) in a 200 px
        // band gives 40. The visible height is at least 1 even when the band collapses.
        return Math.max(0, layerContentHeight() - Math.max(1, layerListBottom() - layerListTop()));
    }

    private void renderLayerList(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int x = rightX();
        int width = rightW();
        int top = layerListTop();
        int bottom = layerListBottom();
        if (bottom <= top) {
            return;
        }

        context.fill(x, top, x + width, bottom, 0x66000000);
        context.enableScissor(x, top, x + width, bottom);
        // Rows are placed from the unclamped list top, so scrolling stays consistent when the
        // viewport cuts off the top of the list.
        int y = layerListRawTop() - this.layerScroll;
        // Walks from the last layer to the first, so the highest index takes the top row of the
        // list.
        for (int layerIdx = this.editorLayers.size() - 1; layerIdx >= 0; layerIdx--) {
            EditorLayer layer = this.editorLayers.get(layerIdx);
            boolean selected = layerIdx == this.activeLayer;
            // Row 0 belongs to index size - 1, e.g. with 3 layers, index 0 sits two rows (80 px)
            // below the top.
            int rowY = y + (this.editorLayers.size() - 1 - layerIdx) * layerRowHeight();
            // Skips rows lying wholly outside the visible band; 38 px covers the row's background,
            // which ends at rowY + 37.
            if (rowY + 38 < top || rowY >= bottom) {
                continue;
            }
            context.fill(x + 1, rowY + 1, x + width - 7, rowY + 37, selected ? 0xaa4a4a4a : 0x88404040);
            this.renderLayerThumbnail(context, layer, x + 4, rowY + 3, 32, 32);
            // Names over 15 characters are cut to 14 plus an ellipsis, so a title never runs past
            // 15 characters.
            String title = layer.name.length() > 15 ? layer.name.substring(0, 14) + "…" : layer.name;
            context.text(this.font, title, x + 40, rowY + 8, layer.visible ? 0xffffffff : 0xff888888);
            String stats = (layer.visible ? "Visible" : "Hidden") + "  " + Math.round(layer.opacity * 100.0F) + "%" + (layer.locked ? "  L" : "");
            context.text(this.font, stats, x + 40, rowY + 22, layer.visible ? 0xff99cc99 : 0xffcc8888);

            // The visibility box is 14 px square and sits left of the 4 px scrollbar at the right
            // edge.
            int toggleX = x + width - 23;
            context.fill(toggleX, rowY + 10, toggleX + 14, rowY + 24, layer.visible ? 0x8855aa55 : 0x88444444);
            context.centeredText(this.font, layer.visible ? "✓" : "×", toggleX + 7, rowY + 13, 0xffffffff);
        }
        context.disableScissor();

        if (this.maxLayerScroll() > 0) {
            int barX = x + width - 5;
            context.fill(barX, top, barX + 4, bottom, 0x66333333);
            int barH = bottom - top;
            // Thumb height is proportional to how much of the list fits, and never under 12 px.
            // E.g. barH 200 with 400 px of content gives 100. The long cast keeps barH * barH from
            // overflowing.
            int thumbH = Math.max(12, (int) ((long) barH * barH / Math.max(barH, this.layerContentHeight())));
            // Maps scroll 0..max onto top..bottom - thumbH. Dividing here is valid because this
            // block only runs when maxLayerScroll() > 0.
            int thumbY = top + (int) ((long) this.layerScroll * (barH - thumbH) / this.maxLayerScroll());
            context.fill(barX, thumbY, barX + 4, thumbY + thumbH, 0xffaaaaaa);
        }

        // Labels for the layer action buttons below the list.
        int actionY = this.layerListRawBottom() + 4;
        // Three buttons with two 4 px gaps, and the third takes what is left. E.g. width 166 gives
        // 52, 52 and 54.
        int buttonW = Math.max(34, (width - 8) / 3);
        if (this.rightWidgetVisible(actionY, 20)) {
            context.fill(x, actionY, x + buttonW, actionY + 20, 0xff555555);
            context.centeredText(this.font, "+ Layer", x + buttonW / 2, actionY + 6, 0xffffffff);
            context.fill(x + buttonW + 4, actionY, x + buttonW * 2 + 4, actionY + 20, 0xff555555);
            context.centeredText(this.font, "Copy", x + buttonW + 4 + buttonW / 2, actionY + 6, 0xffffffff);
            context.fill(x + (buttonW + 4) * 2, actionY, x + width, actionY + 20, 0xff555555);
            context.centeredText(this.font, "Delete", x + (buttonW + 4) * 2 + (width - (buttonW + 4) * 2) / 2, actionY + 6, 0xffffffff);
        }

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
        EditorGuiBatch thumb = new EditorGuiBatch();
        thumb.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xff777777);
        thumb.fill(x, y, x + w, y + h, 0xff242424);

        // Figures are half as wide as tall. E.g. a 32 px box gives 28 x 14 figures, and the pair
        // with its gap spans 30 px, leaving a 1 px inset.
        int figureH = Math.max(18, h - 4);
        int figureW = Math.max(9, figureH * 8 / 16);
        int gap = 2;
        int startX = x + Math.max(1, (w - (figureW * 2 + gap)) / 2);
        int startY = y + Math.max(1, (h - figureH) / 2);

        this.renderMiniFigure(thumb, layer, false, startX, startY, figureW, figureH);
        this.renderMiniFigure(thumb, layer, true, startX + figureW + gap, startY, figureW, figureH);
        // Clamps the batch's clip to the list bounds so a thumbnail in a partly scrolled row does
        // not draw past the list.
        int minScissor = Math.max(y - 1, this.layerListTop());
        int maxScissor = Math.min(y + h + 1, this.layerListBottom());
        thumb.submit(context, x - 1, minScissor, w + 2, maxScissor - minScissor);
    }

    private void renderMiniFigure(EditorGuiBatch batch, EditorLayer layer, boolean backViewThisHalf, int x, int y, int w, int h) {
        // Head takes a quarter of the height, the body three eighths and the legs the rest. E.g. h
        // 28 gives 7, 10 and 11; w 14 gives head and torso 7, arms and legs 3.
        int headH = Math.max(4, h / 4);
        int bodyH = Math.max(6, h * 3 / 8);
        int legH = Math.max(6, h - headH - bodyH);
        int headW = Math.max(4, w / 2);
        int torsoW = Math.max(4, w / 2);
        int armW = Math.max(2, (w - torsoW) / 2);
        int legW = Math.max(2, torsoW / 2);
        int centerX = x + w / 2;

        // The back view swaps left and right parts so each limb stays on the side the viewer would
        // see it.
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

    private void drawMiniFace(EditorGuiBatch batch, EditorLayer layer, ModelPart part, Face face, int x, int y, int w, int h) {
        int[] base = this.uvRegion(part, face, false);
        int[] outer = this.uvRegion(part, face, true);
        // A face needs a base region. The outer region is optional and only drawn over it.
        if (base == null) {
            return;
        }
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                // Nearest-neighbour sampling, with indices 2 and 3 of the region used as its width
                // and height. The sample is clamped to the last texel, e.g. width 8 drawn into 7
                // px maps px 6 to u 6.
                int u = Math.min(base[2] - 1, px * base[2] / Math.max(1, w));
                int v = Math.min(base[3] - 1, py * base[3] / Math.max(1, h));
                int bx = this.uvPixelX(part, face, false, u, v);
                int by = this.uvPixelY(part, face, false, u, v);
                // Layer data is 64 x 64, row-major. Lookups outside it give 0, whose alpha byte is
                // zero.
                int color = bx >= 0 && by >= 0 && bx < 64 && by < 64 ? layer.data[by * 64 + bx] : 0;

                if (outer != null) {
                    int ou = Math.min(outer[2] - 1, px * outer[2] / Math.max(1, w));
                    int ov = Math.min(outer[3] - 1, py * outer[3] / Math.max(1, h));
                    int ox = this.uvPixelX(part, face, true, ou, ov);
                    int oy = this.uvPixelY(part, face, true, ou, ov);
                    if (ox >= 0 && oy >= 0 && ox < 64 && oy < 64) {
                        // The outer texel is composited over the base texel before the layer
                        // opacity is applied.
                        color = alphaOver(color, layer.data[oy * 64 + ox]);
                    }
                }

                color = applyOpacity(color, layer.opacity);
                // Pixels left with zero alpha after opacity are not drawn at all.
                if ((color >>> 24 & 255) != 0) {
                    batch.fill(x + px, y + py, x + px + 1, y + py + 1, abgrToArgb(color));
                }
            }
        }
    }


    private int panelX() { return rightX(); }

    private void setEditorMode(EditorMode mode) {
        // Asking for the current mode does nothing and skips the rebuild.
        if (this.editorMode == mode) return;
        this.editorMode = mode;
        // init() rebuilds the widgets, so the typed name is read first and put back after. Before
        // the box exists, the initial name is used.
        String name = this.nameBox == null ? this.initialName : this.nameBox.getValue();
        this.init();
        if (this.nameBox != null) this.nameBox.setValue(name);
    }

    private void setPanel(Panel next) {
        // Unlike setEditorMode, this rebuilds even when the panel is unchanged.
        this.panel = next;
        String name = this.nameBox == null ? this.initialName : this.nameBox.getValue();
        this.init();
        if (this.nameBox != null) this.nameBox.setValue(name);
    }

    private void buildDrawPanel(int x, int y) {
        // Paired tool buttons are 80 and 82 px with a 4 px gap, matching the 166 px full-width
        // rows.
        this.addRenderableWidget(this.toolButton("Pencil", Tool.PENCIL, x, y, 80));
        this.addRenderableWidget(this.toolButton("Erase", Tool.ERASER, x + 84, y, 82));
        y += 24;
        this.addRenderableWidget(this.toolButton("Fill", Tool.FILL, x, y, 80));
        this.addRenderableWidget(this.toolButton("Pick", Tool.EYEDROPPER, x + 84, y, 82));
        y += 30;
        this.addRenderableWidget(Button.builder(Component.literal("Undo"), button -> this.undo()).bounds(x, y, 80, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Redo"), button -> this.redo()).bounds(x + 84, y, 82, 20).build());
        y += 28;
        // This button shares editLayerTarget with the right-panel one, but updates its own label
        // instead of rebuilding.
        this.addRenderableWidget(Button.builder(Component.literal("Edit: " + this.editLayerLabel()), button -> {
            this.editLayerTarget = switch (this.editLayerTarget) {
                case INNER -> EditLayerTarget.OUTER;
                case OUTER -> EditLayerTarget.BOTH;
                case BOTH -> EditLayerTarget.INNER;
            };
            button.setMessage(Component.literal("Edit: " + this.editLayerLabel()));
        }).bounds(x, y, 166, 20).build());
    }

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

    private enum EditLayerTarget {
        INNER,
        OUTER,
        BOTH
    }
}
