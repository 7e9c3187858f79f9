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

    private final int[] pixels = new int[4096];
    private final Deque<int[]> redo = new ArrayDeque<>();
    private EditBox nameBox;
    private EditBox hexBox;
    private boolean slim;
    private Tool tool = Tool.PENCIL;
    private ColorMode colorMode = ColorMode.RGB;
    private EditorMode editorMode = EditorMode.TWO_D;
    private Panel panel = Panel.DRAW;
    private int modelScale = 92;
    private int[] adjustBaseline;
    private float adjustHueShift;
    private float adjustSatDelta;
    private float adjustValDelta;
    private int currentColor = rgba(255, 255, 255, 255);
    private int gradientColor = rgba(0, 0, 0, 255);
    private int colorTolerance = 0;
    private float hue;
    private float saturation;
    private float value = 1;
    private boolean showHead = true;
    private boolean showTorso = true;
    private boolean showRightArm = true;
    private boolean showLeftArm = true;
    private boolean showRightLeg = true;
    private boolean showLeftLeg = true;
    private boolean showOuter = true;
    private float previewYaw;
    private float previewPitch;
    private int effectsScroll;
    private int drawScroll;
    private int selectScroll;
    private int rightPanelScroll;
    private boolean previewDirty = true;

    private final List<EditorLayer> editorLayers = new ArrayList<>();
    private int activeLayer;
    private final String initialName;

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
        addRenderableWidget(new AdjustmentSlider(x, y, 166, "Hue", 0.5D, value -> {
            // Slider 0..1 centred at 0.5 maps to a hue shift of -0.5..0.5, which is ±180°.
            adjustHueShift = (float) (value - 0.5D);
            applyInlineAdjustment();
        }));
        addRenderableWidget(new AdjustmentSlider(x, y + 23, 166, "Sat", 0.5D, value -> {
            // Maps 0..1 to a delta of -1..1; slider 0.75 gives +0.5.
            adjustSatDelta = (float) ((value - 0.5D) * 2.0D);
            applyInlineAdjustment();
        }));
        addRenderableWidget(new AdjustmentSlider(x, y + 46, 166, "Value", 0.5D, value -> {
            adjustValDelta = (float) ((value - 0.5D) * 2.0D);
            applyInlineAdjustment();
        }));
        y += 72;
        addRenderableWidget(Button.builder(Component.literal("Apply HSV"), b -> commitInlineAdjustment()).bounds(x, y, 80, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset"), b -> cancelInlineAdjustment()).bounds(x + 84, y, 82, 20).build());
    }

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

    private final class ToleranceSlider extends AbstractSliderButton {
        ToleranceSlider(int x, int y, int w) {
            // Tolerance 0..255 maps linearly to slider 0..1; applyValue rounds back, so 0.5 gives
            // 128.
            super(x, y, w, 20, Component.empty(), colorTolerance / 255.0D);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Color tolerance: " + colorTolerance));
        }

        @Override
        protected void applyValue() {
            colorTolerance = (int) Math.round(value * 255.0D);
            updateMessage();
        }
    }

    private final class LayerOpacitySlider extends AbstractSliderButton {
        LayerOpacitySlider(int x, int y, int w, float opacity) {
            super(x, y, w, 20, Component.empty(), opacity);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Layer Opacity: " + Math.round(value * 100.0D) + "%"));
        }

        @Override
        protected void applyValue() {
            // With no layers there is nothing to set. Otherwise activeLayer is expected to index
            // editorLayers.
            if (editorLayers.isEmpty()) return;
            editorLayers.get(activeLayer).opacity = (float) value;
            previewDirty = true;
            updateMessage();
        }
    }

    private final class AdjustmentSlider extends AbstractSliderButton {
        private final String label;
        private final DoubleSet setter;

        AdjustmentSlider(int x, int y, int w, String label, double initial, DoubleSet setter) {
            super(x, y, w, 20, Component.empty(), initial);
            this.label = label;
            this.setter = setter;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The slider carries no text; the signed shift values are drawn by renderEffectLabels.
            setMessage(Component.empty());
        }

        @Override
        protected void applyValue() {
            setter.set(value);
            updateMessage();
        }
    }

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
        // The first call captures the pre-adjustment pixels. Later calls keep that capture until a
        // commit or cancel clears it.
        if (adjustBaseline == null) adjustBaseline = pixels.clone();
    }

    // Recomputes from the untouched baseline so repeated slider moves do not accumulate.
    private void applyInlineAdjustment() {
        beginInlineAdjustment();
        // The baseline is copied back first so skipped pixels end up unchanged even after earlier
        // slider moves.
        System.arraycopy(adjustBaseline, 0, pixels, 0, pixels.length);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int idx = y * 64 + x;
                int c = adjustBaseline[idx];
                int a = (c >>> 24) & 255;
                if (a == 0 || !effectPixelEditable(x, y)) continue;
                float[] hsv = toHsv(c);
                // The hue shift is within -0.5..0.5, so hue lands in -0.5..1.5 and the loops wrap
                // it into 0..1; 0.8 + 0.3 = 1.1 becomes 0.1.
                hsv[0] += adjustHueShift;
                while (hsv[0] < 0) hsv[0] += 1;
                while (hsv[0] >= 1) hsv[0] -= 1;
                hsv[1] = Math.max(0, Math.min(1, hsv[1] + adjustSatDelta));
                hsv[2] = Math.max(0, Math.min(1, hsv[2] + adjustValDelta));
                pixels[idx] = fromHsv(hsv[0], hsv[1], hsv[2], a);
            }
        }
        previewDirty = true;
    }

    /**
     * Does nothing when no adjustment is in progress. The undo entry is the baseline, so one undo
     * returns to the state before any slider moved.
     */
    private void commitInlineAdjustment() {
        if (adjustBaseline == null) return;
        addUndoSnapshot(adjustBaseline);
        // A committed adjustment is a new edit, so the redo history no longer applies.
        redo.clear();
        adjustBaseline = null;
        adjustValDelta = adjustSatDelta = adjustHueShift = 0;
        previewDirty = true;
        // Rebuilding recreates the adjustment sliders at their 0.5 centre, matching the zeroed
        // deltas.
        rebuildColorControls();
    }

    /**
     * Restores the pixels to the baseline and records no undo step.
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

    private Button toolButton(String label, Tool target, int x, int y, int width) {
        // The "● " marker is only refreshed because switching tools rebuilds every widget through
        // init().
        return Button.builder(Component.literal((tool == target ? "● " : "") + label), b -> switchTool(target))
                .bounds(x, y, width, 20).build();
    }

    private void switchTool(Tool target) {
        // The name must be read before init(), which rebuilds the widgets and would otherwise lose
        // typed text. Before the first build there is no box yet, so initialName is used.
        String name = nameBox == null ? initialName : nameBox.getValue();
        tool = target;
        init();
        if (nameBox != null) nameBox.setValue(name);
    }

    private void activateShortcut(Tool target, Panel targetPanel) {
        String name = nameBox == null ? initialName : nameBox.getValue();
        tool = target;
        panel = targetPanel;
        init();
        if (nameBox != null) nameBox.setValue(name);
    }

    private Button toggleButton(String label, int x, int y, BoolGet getter, BoolSet setter) {
        // The button reads the current value at click time, so its state does not depend on the
        // label it was built with.
        return Button.builder(Component.literal(label + ": " + (getter.get() ? "On" : "Off")), b -> {
            boolean next = !getter.get();
            setter.set(next);
            b.setMessage(Component.literal(label + ": " + (next ? "On" : "Off")));
            previewDirty = true;
        }).bounds(x, y, 80, 20).build();
    }

    private void buildColorSliders(int x, int y) {
        if (colorMode == ColorMode.RGB) {
            // The channels are read with red in the low byte, green in bits 8-15, blue in bits
            // 16-23 and alpha in the top byte.
            int r = currentColor & 255;
            int g = (currentColor >>> 8) & 255;
            int b = (currentColor >>> 16) & 255;
            // -1 tells setRgb to keep that channel. (int) truncates, so only a slider at exactly
            // 1.0 yields 255.
            addRenderableWidget(new ColorSlider(x, y, 148, "R", r / 255.0D, v -> setRgb((int) (v * 255), -1, -1)));
            addRenderableWidget(new ColorSlider(x, y + 23, 148, "G", g / 255.0D, v -> setRgb(-1, (int) (v * 255), -1)));
            addRenderableWidget(new ColorSlider(x, y + 46, 148, "B", b / 255.0D, v -> setRgb(-1, -1, (int) (v * 255))));
        } else {
            // Refreshes hue, saturation and value from currentColor so the HSV sliders open at the
            // current colour.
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

    private void rebuildColorControls() {
        String name = nameBox == null ? initialName : nameBox.getValue();
        init();
        if (nameBox != null) nameBox.setValue(name);
    }

    private final class ColorSlider extends AbstractSliderButton {
        private final String label;
        private final DoubleSet setter;

        ColorSlider(int x, int y, int w, String label, double initial, DoubleSet setter) {
            super(x, y, w, 20, Component.empty(), initial);
            this.label = label;
            this.setter = setter;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Opacity text is drawn by renderPersistentSliderLabels instead. H shows degrees (0.5
            // → 180), RGB shows 0..255, and HSV S/V shows percent.
            if (label.equals("Opacity")) setMessage(Component.empty());
            else
                setMessage(Component.literal(label + ": " + Math.round(value * (label.equals("H") ? 360 : colorMode == ColorMode.RGB ? 255 : 100))));
        }

        @Override
        protected void applyValue() {
            setter.set(value);
            updateMessage();
            syncHex();
        }
    }

    /**
     * A negative argument keeps the old channel. Alpha is always carried over from currentColor.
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
     * Produces hue, saturation and value in 0..1. Grey gives hue 0, and black also gives
     * saturation 0.
     */
    private void rgbToHsv() {
        float r = (currentColor & 255) / 255f;
        float g = ((currentColor >>> 8) & 255) / 255f;
        float b = ((currentColor >>> 16) & 255) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float delta = max - Math.min(r, Math.min(g, b));
        value = max;
        saturation = max == 0 ? 0 : delta / max;
        if (delta == 0) hue = 0;
        else if (max == r) hue = ((g - b) / delta) % 6f / 6f;
        else if (max == g) hue = (((b - r) / delta) + 2) / 6f;
        else hue = (((r - g) / delta) + 4) / 6f;
        // In the red-max branch % keeps the sign, so hue can be negative. With r=1, g=0, b=0.5,
        // hue = -0.5/6 = -0.083, which becomes 0.917 (330°).
        if (hue < 0) hue += 1;
    }

    private void hsvToRgb() {
        float h = hue * 6f;
        // A hue of exactly 1.0 gives i = 6, and i % 6 sends it to the red case, the same as hue 0.
        int i = (int) Math.floor(h);
        float f = h - i;
        float p = value * (1 - saturation);
        float q = value * (1 - f * saturation);
        float t = value * (1 - (1 - f) * saturation);
        float r, g, b;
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
        // Alpha is kept from the existing colour; only RGB comes from the HSV fields.
        currentColor = rgba(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255), currentAlpha());
        syncHex();
    }

    private int currentAlpha() {
        return (currentColor >>> 24) & 255;
    }

    private void setCurrentAlpha(int alpha) {
        // The alpha is clamped to 0..255 and placed in the top byte while the RGB bits are left
        // untouched.
        currentColor = (currentColor & 0x00FFFFFF) | ((clamp(alpha, 0, 255) & 255) << 24);
        syncHex();
    }

    private void syncHex() {
        if (hexBox != null) hexBox.setValue(toHex(currentColor));
    }

    /**
     * Accepts an optional '#' followed by six hex digits in RRGGBB order, which are then reordered
     * into the internal channel layout. Alpha is unchanged. Any failure only shows the error text
     * and leaves currentColor as it was.
     */
    private void applyHex() {
        try {
            String s = hexBox.getValue().trim();
            if (s.startsWith("#")) s = s.substring(1);
            if (s.length() != 6) throw new IllegalArgumentException();
            int rgb = Integer.parseInt(s, 16);
            currentColor = rgba((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, currentAlpha());
            rgbToHsv();
            // Rebuilding moves the colour sliders to the new value.
            rebuildColorControls();
        } catch (Exception e) {
            error("Use a six-digit hex color such as #80EF80.");
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The order is: preview refresh, then canvas or model, then panel backgrounds, then
        // widgets last so they sit on top.
        refreshPreviewIfDue();
        if (editorMode == EditorMode.TWO_D) renderCanvas(graphics);
        else render3DEditor(graphics);
        renderPanelChrome(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void renderPanelChrome(GuiGraphicsExtractor graphics) {
        int lx = leftX();
        int rx = rightX();
        graphics.fill(lx - 4, 6, lx + leftW() + 4, height - 4, 0xAA111111);
        graphics.fill(rx - 4, 6, rx + rightW() + 4, height - 4, 0xAA111111);
        graphics.text(font, "Skin Editor • Tools", lx, 10, 0xFF55CCFF);
        renderColorPicker(graphics);
        renderPersistentSliderLabels(graphics);
        int rightTitleY = rightY(39);
        // The title is drawn only when all 9 pixels of its height fit inside the scrolled
        // viewport.
        if (rightTitleY >= rightPanelViewportTop() && rightTitleY + 9 <= rightPanelViewportBottom())
            graphics.text(font, editorMode == EditorMode.THREE_D ? "Model / Layers" : "Model", rx, rightTitleY, 0xFFCCCCCC);
        renderRightPanelScrollbar(graphics);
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

    private void renderRightPanelScrollbar(GuiGraphicsExtractor graphics) {
        int max = maxRightPanelScroll();
        // The guard also prevents the division by max below.
        if (max <= 0) return;
        int viewTop = rightPanelViewportTop();
        int viewBottom = rightPanelViewportBottom();
        int x = rightX() + rightW() + 2;
        int viewH = viewBottom - viewTop;
        int total = Math.max(viewH, rightPanelContentBottom() - viewTop);
        // The thumb is proportional to the visible share with a minimum of 18 px. With viewH 200
        // and total 400, thumb is 100 and track 100, so at full scroll the thumb sits at viewTop +
        // 100.
        int thumb = Math.max(18, (int) ((long) viewH * viewH / total));
        // The track stays at least 1 px even when the thumb fills the whole view.
        int track = Math.max(1, viewH - thumb);
        int y = viewTop + (int) ((long) rightPanelScroll * track / max);
        graphics.fill(x, viewTop, x + 2, viewBottom, 0x55333333);
        graphics.fill(x, y, x + 2, y + thumb, 0xFFAAAAAA);
    }

    private void renderPersistentSliderLabels(GuiGraphicsExtractor graphics) {
        int x = leftX();
        // Labels sit at fixed rows 23 px apart and scroll with the active panel. A row is hidden
        // once it moves above y 26.
        int scroll = panel == Panel.EFFECTS ? effectsScroll : (panel == Panel.SELECT ? selectScroll : (panel == Panel.DRAW ? drawScroll : 0));
        if (208 - scroll >= 26) graphics.text(font, "H " + Math.round(hue * 360f) + "°", x, 208 - scroll, 0xFFDDDDDD);
        if (231 - scroll >= 26) graphics.text(font, "S " + Math.round(saturation * 100f) + "%", x, 231 - scroll, 0xFFDDDDDD);
        if (254 - scroll >= 26) graphics.text(font, "V " + Math.round(value * 100f) + "%", x, 254 - scroll, 0xFFDDDDDD);
        if (277 - scroll >= 26) graphics.text(font, "Opacity " + Math.round((currentAlpha() * 100f / 255f)) + "%", x, 277 - scroll, 0xFFDDDDDD);
    }

    private void renderEffectLabels(GuiGraphicsExtractor graphics) {
        int top = 26;
        // The clip area is at least 80 px tall even on very short screens.
        int bottom = Math.max(top + 80, height - 16);
        int s = 325 - effectsScroll;
        graphics.enableScissor(leftX(), top, leftX() + leftW(), bottom);
        int hueDeg = Math.round(adjustHueShift * 360f);
        int satPct = Math.round(adjustSatDelta * 100f);
        int valPct = Math.round(adjustValDelta * 100f);
        // A label is drawn only when its whole row lies within the clip. A hue shift of 0.25 shows
        // as "+90°".
        if (s + 120 >= top && s + 140 <= bottom)
            graphics.text(font, "Hue " + signed(hueDeg) + "°", leftX(), s + 126, 0xFFDDDDDD);
        if (s + 143 >= top && s + 163 <= bottom)
            graphics.text(font, "Sat " + signed(satPct) + "%", leftX(), s + 149, 0xFFDDDDDD);
        if (s + 166 >= top && s + 186 <= bottom)
            graphics.text(font, "Value " + signed(valPct) + "%", leftX(), s + 172, 0xFFDDDDDD);
        graphics.disableScissor();
    }
}
