package com.raldenia.wardrobe.client.skins;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class SkinEditorScreen extends WardrobeBaseScreen {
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

   private SkinEditorScreen.Panel panel = SkinEditorScreen.Panel.DRAW;
   private int modelScale = 92;
   private int currentColor = rgba(255, 255, 255, 255);
   private float hue;
   private float saturation;
   private float value = 1.0F;
   private boolean showBase = true;
   private boolean showOuter = true;
   private int zoom = 6;
   private int panX;
   private int panY;
   private float previewYaw;
   private float previewPitch;
   private boolean showGrid = true;
   private int effectsScroll;
   private int drawScroll;
   private int selectScroll;
   // One flag per pixel of the 64x64 skin texture.
   private final boolean[] selection = new boolean[64 * 64];
   private boolean selectingRect;
   private boolean lassoing;
   private int selectionStartX = -1;
   private int selectionStartY = -1;
   private int selectionEndX = -1;
   private int selectionEndY = -1;
   private final List<int[]> lassoPoints = new ArrayList<>();

   /**
    * Screen position plus the rotated depth used for sorting.
    */
   record Projected(double x, double y, double depth) {}

   /**
    * Four projected corners, filled with one colour and sorted by depth.
    */
   record RenderQuad(SkinEditorScreen.Projected[] points, int color, double depth) {}

   /**
    * Zero and positive values get a leading "+": 3 → "+3", 0 → "+0", -2 → "-2".
    */
   private static String signed(final int value) {
      return (value >= 0 ? "+" : "") + value;
   }

   private int colorMapX() {
      return this.leftX();
   }

   private int sidebarScroll() {
      // Each scrolling panel keeps its own offset. COLOR and VIEW never scroll.
      return this.panel == SkinEditorScreen.Panel.EFFECTS
         ? this.effectsScroll
         : (this.panel == SkinEditorScreen.Panel.SELECT ? this.selectScroll : (this.panel == SkinEditorScreen.Panel.DRAW ? this.drawScroll : 0));
   }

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

   private void renderColorPicker(final GuiGraphicsExtractor graphics) {
      EditorGuiBatch fill = new EditorGuiBatch();
      int mapX = this.colorMapX();
      int mapY = this.colorMapY();
      int mapW = this.colorMapW();
      int mapH = this.colorMapH();
      // The lower bound of 27 keeps the scissor at least one row tall on very small windows.
      graphics.enableScissor(this.leftX(), 26, this.leftX() + this.leftW(), Math.max(27, this.height - 16));

      for (int row = 0; row < 24; row++) {
         for (int col = 0; col < 32; col++) {
            // Columns run saturation 0 to 1 and rows run value 1 to 0. Dividing by 31 and 23 makes
            // the last column and row reach exactly 1 and 0.
            int color = fromHsv(this.hue, col / 31.0F, 1.0F - row / 23.0F, 255);
            // Integer division spreads the remainder so cells abut without gaps. With mapW 100:
            // column 0 covers 0..3 and column 1 covers 3..6.
            int x0 = mapX + col * mapW / 32;
            int x1 = mapX + (col + 1) * mapW / 32;
            int y0 = mapY + row * mapH / 24;
            int y1 = mapY + (row + 1) * mapH / 24;
            fill.fill(x0, y0, x1, y1, abgrToArgb(color));
         }
      }

      // The marker maps into [0, w-1], the same range pickFromColorMap divides by, so picking and
      // drawing round-trip to the same pixel.
      int markerX = mapX + Math.round(this.saturation * (mapW - 1));
      int markerY = mapY + Math.round((1.0F - this.value) * (mapH - 1));
      // White 5x5 square with a black 3x3 inside, visible on both light and dark colours.
      fill.fill(markerX - 2, markerY - 2, markerX + 3, markerY + 3, -1);
      fill.fill(markerX - 1, markerY - 1, markerX + 2, markerY + 2, -16777216);

      for (int hueIndex = 0; hueIndex < 40; hueIndex++) {
         // Dividing by 40 stops at hue 39/40. Hue 1.0 is reachable by clicking and shows the same
         // colour as 0.
         int color = fromHsv(hueIndex / 40.0F, 1.0F, 1.0F, 255);
         int x0 = mapX + hueIndex * mapW / 40;
         int x1 = mapX + (hueIndex + 1) * mapW / 40;
         fill.fill(x0, this.hueBarY(), x1, this.hueBarY() + 10, abgrToArgb(color));
      }

      int hueMarker = mapX + Math.round(this.hue * (mapW - 1));
      fill.fill(hueMarker - 1, this.hueBarY() - 2, hueMarker + 2, this.hueBarY() + 12, -1);
      int previewY = 152 - this.sidebarScroll();
      fill.fill(mapX, previewY, mapX + 30, previewY + 20, abgrToArgb(this.currentColor));
      // The batch is submitted before the label so the text draws over it. The scissor is disabled
      // only after the text, so the text is clipped too.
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

   private int canvasSide() {
      int maxWidth = Math.max(96, this.centerRight() - this.centerX());
      int maxHeight = Math.max(96, this.height - this.canvasY() - 18);
      // The canvas side stays between 96 and 512 pixels whatever the window size.
      return Math.max(96, Math.min(512, Math.min(maxWidth, maxHeight)));
   }

   private void renderCanvas(final GuiGraphicsExtractor graphics) {
      int x = this.canvasX();
      int y = this.canvasY();
      int size = this.canvasSide();
      int[] pixels = this.compositePixels();
      graphics.fill(x - 2, y - 2, x + size + 2, y + size + 2, -11184811);
      EditorGuiBatch fill = new EditorGuiBatch();

      for (int row = 0; row < 64; row++) {
         for (int col = 0; col < 64; col++) {
            // Pan is counted in texels and zoom in screen pixels per texel. Only texels whose
            // top-left corner lies inside the canvas are drawn.
            int px = x + (col - this.panX) * this.zoom;
            int py = y + (row - this.panY) * this.zoom;
            if (px >= x && py >= y && px < x + size && py < y + size) {
               int pixel = pixels[row * 64 + col];
               int alpha = pixel >>> 24 & 0xFF;
               // `+` binds tighter than `&`, so this is (col + row) & 1: alternating checker
               // squares shown under fully transparent texels.
               int checker = (col + row & 1) == 0 ? -8947849 : -6710887;
               fill.fill(px, py, px + this.zoom, py + this.zoom, alpha == 0 ? checker : abgrToArgb(pixel));
               // Hidden texels get the dark veil. Texels outside the paint layer get the lighter
               // one. The else-if means a texel never gets both.
               if (!this.pixelVisible(col, row)) {
                  fill.fill(px, py, px + this.zoom, py + this.zoom, -1441722095);
               } else if (!this.paintLayerPixel(col, row)) {
                  fill.fill(px, py, px + this.zoom, py + this.zoom, 1141969169);
               }
            }
         }
      }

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
      graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, -11184811);
      graphics.fill(x, y, x + w, y + h, -15395563);
      this.renderEditorMannequin(graphics, this.compositePixels());
      graphics.text(this.font, "3D Paint", x + 6, y + 6, -1);
      graphics.text(this.font, "Empty-space drag: orbit  \u2022  Wheel: zoom", x + 6, y + h - 13, -5592406);
   }

   private int maxModelScale() {
      // Caps the model scale so the figure fits the viewport. modelScale is screen pixels per 16
      // texels. Example: threeDH 300 and threeDW 400 give byHeight 258*16/34 = 121 and byWidth
      // 376*16/20 = 300, so the cap is 121, clamped to [48, 150].
      int byHeight = (int)Math.floor(Math.max(1, this.threeDH() - 42) * 16.0 / 34.0);
      int byWidth = (int)Math.floor(Math.max(1, this.threeDW() - 24) * 16.0 / 20.0);
      return Math.max(48, Math.min(150, Math.min(byHeight, byWidth)));
   }

   private float modelPixelScale() {
      // The cap is applied on read only, so modelScale itself keeps the user's value when the
      // window grows again.
      return Math.min(this.modelScale, this.maxModelScale()) / 16.0F;
   }

   private Projected projectPoint(final double localX, final double localY, final double localZ) {
      // Shifting y by 16 texels makes rotation pivot around local height 16, which is also where
      // the screen centre lands. With pitch 0, localY = 0 projects to threeDBottom().
      double y = localY - 16.0;
      double yaw = Math.toRadians(this.previewYaw);
      double pitch = Math.toRadians(this.previewPitch);
      double cosYaw = Math.cos(yaw);
      double sinYaw = Math.sin(yaw);
      double cosPitch = Math.cos(pitch);
      double sinPitch = Math.sin(pitch);
      // Yaw rotates around the vertical axis first, then pitch tilts around the horizontal axis.
      // The rotated z becomes the depth used for sorting. Screen y is subtracted because screen
      // coordinates grow downward.
      double x1 = localX * cosYaw + localZ * sinYaw;
      double z1 = -localX * sinYaw + localZ * cosYaw;
      double y1 = y * cosPitch - z1 * sinPitch;
      double depth = y * sinPitch + z1 * cosPitch;
      double scale = this.modelPixelScale();
      return new SkinEditorScreen.Projected(this.threeDCenterX() + x1 * scale, this.threeDY() + this.threeDH() / 2.0 - y1 * scale, depth);
   }

   private void renderEditorMannequin(final GuiGraphicsExtractor graphics, final int[] pixels) {
      List<SkinEditorScreen.RenderQuad> quads = new ArrayList<>();

      for (SkinEditorScreen.ModelPart part : SkinEditorScreen.ModelPart.values()) {
         if (this.modelPartVisible(part)) {
            for (SkinEditorScreen.Face face : SkinEditorScreen.Face.values()) {
               if (this.faceVisible(face)) {
                  if (this.showBase) {
                     this.addTexturedFaceQuads(quads, part, face, false, pixels);
                  }

                  if (this.showOuter) {
                     this.addTexturedFaceQuads(quads, part, face, true, pixels);
                  }
               }
            }
         }
      }

      if (!quads.isEmpty()) {
         // Painter's ordering: quads are drawn in ascending depth, so a larger depth is treated as
         // nearer the viewer and ends up on top. Nothing else hides back faces or occluded cells.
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

   private void addTexturedFaceQuads(
      final List<SkinEditorScreen.RenderQuad> quads, final SkinEditorScreen.ModelPart part, final SkinEditorScreen.Face face, final boolean outer, final int[] pixels
   ) {
      int[] region = this.uvRegion(part, face, outer);
      if (region != null) {
         for (int v = 0; v < region[3]; v++) {
            for (int u = 0; u < region[2]; u++) {
               int imageX = this.uvPixelX(part, face, outer, u, v);
               int imageY = this.uvPixelY(part, face, outer, u, v);
               // UV lookups that fall outside the 64x64 texture are skipped rather than indexed.
               if (imageX >= 0 && imageY >= 0 && imageX < 64 && imageY < 64) {
                  int color = pixels[imageY * 64 + imageX];
                  int alpha = color >>> 24 & 0xFF;
                  boolean transparent = alpha == 0;
                  SkinEditorScreen.Projected[] p = this.projectPixelQuad(part, face, outer, u, v, region[2], region[3]);
                  if (p != null) {
                     // Transparent texels add no colour quad but still get the outer-layer grid,
                     // so empty overlay cells stay visible and paintable.
                     if (!transparent) {
                        int displayColor = color;
                        if (this.selection[imageY * 64 + imageX]) {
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

   private double quadDepth(final SkinEditorScreen.Projected[] p) {
      // Average corner depth. A quad's order is decided by its centre, not its nearest corner.
      return (p[0].depth() + p[1].depth() + p[2].depth() + p[3].depth()) / 4.0;
   }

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
      // A horizontal edge (v unchanged) becomes a thin strip across u. Its thickness is centred on
      // v and clamped to [0, 1], so a border edge keeps only half its width inside the cell. With
      // width 0.055, the edge at v = 0 covers v 0..0.0275.
      if (Math.abs(v1 - v0) < 1.0E-8) {
         double v = v0;
         double vMin = Math.max(0.0, v - width / 2.0);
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

      // The tiny depth bias makes a grid edge sort just after any quad at the same average depth,
      // so it draws over its own cell instead of being covered by it.
      quads.add(new SkinEditorScreen.RenderQuad(edge, color, this.quadDepth(edge) + 1.0E-5));
   }

   private int effectsContentBottom() {
      return 535;
   }

   private int maxEffectsScroll() {
      // Content heights are fixed pixel bottoms. Scrolling is 0 once the window is tall enough to
      // show everything above the 16-pixel footer.
      return Math.max(0, this.effectsContentBottom() - (this.height - 16));
   }

   private void renderEffectsScrollbar(final GuiGraphicsExtractor graphics) {
      int top = 26;
      int bottom = Math.max(top + 80, this.height - 16);
      int maxScroll = this.maxEffectsScroll();
      if (maxScroll > 0) {
         int x = this.leftX() + this.leftW() + 2;
         int trackH = bottom - top;
         int contentH = this.effectsContentBottom() - top;
         // The thumb takes the visible share of the content, with a minimum of 12. Example: height
         // 300 gives track 258, content 509, thumb 130 and maxScroll 251. At full scroll, thumbY =
         // 26 + 128 = 154, so the thumb ends at the track bottom 284. The long arithmetic keeps
         // the products from overflowing int.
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

   private int drawContentBottom() {
      return 493;
   }

   private int selectContentBottom() {
      return 537;
   }

   private int maxDrawScroll() {
      return Math.max(0, this.drawContentBottom() - (this.height - 16));
   }

   private int maxSelectScroll() {
      return Math.max(0, this.selectContentBottom() - (this.height - 16));
   }

   private void renderToolScrollbar(final GuiGraphicsExtractor graphics, final int scroll, final int maxScroll) {
      if (maxScroll > 0) {
         int top = this.toolContentTop();
         int bottom = this.toolContentBottom();
         int x = this.leftX() + this.leftW() + 2;
         int trackH = bottom - top;
         // This thumb treats track + maxScroll as the content height and has a minimum of 10
         // pixels.
         int thumbH = Math.max(10, (int)((long)trackH * trackH / (trackH + maxScroll)));
         int thumbY = top + (int)((long)scroll * Math.max(1, trackH - thumbH) / maxScroll);
         graphics.fill(x, top, x + 2, bottom, 1429418803);
         graphics.fill(x, thumbY, x + 2, thumbY + thumbH, -5592406);
      }
   }

   private void renderSelectionOverlay(final EditorGuiBatch graphics, final int originX, final int originY) {
      for (int row = 0; row < 64; row++) {
         for (int col = 0; col < 64; col++) {
            int index = row * 64 + col;
            if (this.selection[index]) {
               int px = originX + (col - this.panX) * this.zoom;
               int py = originY + (row - this.panY) * this.zoom;
               if (px >= originX && py >= originY && px < originX + this.canvasSide() && py < originY + this.canvasSide()) {
                  // Outline edges are drawn only where the neighbour is unselected or the texture
                  // ends. The col/row border tests short-circuit first, so index ± 1 never wraps
                  // into another row and index ± 64 never leaves the array.
                  if (col == 0 || !this.selection[index - 1]) {
                     graphics.fill(px, py, px + 2, py + this.zoom, -871296751);
                     graphics.fill(px, py, px + 1, py + this.zoom, -10929);
                  }

                  if (col == 63 || !this.selection[index + 1]) {
                     graphics.fill(px + this.zoom - 2, py, px + this.zoom, py + this.zoom, -871296751);
                     graphics.fill(px + this.zoom - 1, py, px + this.zoom, py + this.zoom, -10929);
                  }

                  if (row == 0 || !this.selection[index - 64]) {
                     graphics.fill(px, py, px + this.zoom, py + 2, -871296751);
                     graphics.fill(px, py, px + this.zoom, py + 1, -10929);
                  }

                  if (row == 63 || !this.selection[index + 64]) {
                     graphics.fill(px, py + this.zoom - 2, px + this.zoom, py + this.zoom, -871296751);
                     graphics.fill(px, py + this.zoom - 1, px + this.zoom, py + this.zoom, -10929);
                  }
               }
            }
         }
      }

      if (this.selectingRect && this.selectionStartX >= 0 && this.selectionEndX >= 0) {
         int minX = Math.min(this.selectionStartX, this.selectionEndX);
         int maxX = Math.max(this.selectionStartX, this.selectionEndX);
         int minY = Math.min(this.selectionStartY, this.selectionEndY);
         int maxY = Math.max(this.selectionStartY, this.selectionEndY);
         int left = originX + (minX - this.panX) * this.zoom;
         int top = originY + (minY - this.panY) * this.zoom;
         // The +1 makes the rectangle include the last texel on both axes.
         int right = originX + (maxX + 1 - this.panX) * this.zoom;
         int bottom = originY + (maxY + 1 - this.panY) * this.zoom;
         graphics.fill(left, top, right, top + 1, -10929);
         graphics.fill(left, bottom - 1, right, bottom, -10929);
         graphics.fill(left, top, left + 1, bottom, -10929);
         graphics.fill(right - 1, top, right, bottom, -10929);
      }

      // The lasso is drawn as 2-pixel dots at texel centres, and only once it has at least two
      // points.
      if (this.lassoing && this.lassoPoints.size() > 1) {
         for (int[] point : this.lassoPoints) {
            int cx = originX + (point[0] - this.panX) * this.zoom + this.zoom / 2;
            int cy = originY + (point[1] - this.panY) * this.zoom + this.zoom / 2;
            graphics.fill(cx, cy, cx + 2, cy + 2, -10929);
         }
      }
   }

   private void renderPreview(final GuiGraphicsExtractor graphics) {
      int panelCenterX = this.canvasX() + 330;
      int previewX = panelCenterX;
      int previewY = Math.max(165, this.height / 2 + 55);
      int maxPreviewX = this.panelX() - 8;
      // Keeps the preview box's right edge at least 8 pixels left of panelX().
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

   private boolean insideHueBar(final double mouseX, final double mouseY) {
      return mouseX >= this.colorMapX()
         && mouseX < this.colorMapX() + this.colorMapW()
         && mouseY >= this.hueBarY() - 2
         && mouseY < this.hueBarY() + 12;
   }

   private void pickFromColorMap(final double mouseX, final double mouseY) {
      // Saturation and value are clamped so drags past the map edge pin to 0 or 1.
      this.saturation = (float)Math.max(0.0, Math.min(1.0, (mouseX - this.colorMapX()) / (this.colorMapW() - 1)));
      this.value = (float)Math.max(0.0, Math.min(1.0, 1.0 - (mouseY - this.colorMapY()) / (this.colorMapH() - 1)));
      this.hsvToRgb();
      this.syncHex();
   }

   private void pickHue(final double mouseX) {
      this.hue = (float)Math.max(0.0, Math.min(1.0, (mouseX - this.colorMapX()) / (this.colorMapW() - 1)));
      this.hsvToRgb();
      this.syncHex();
   }
}
