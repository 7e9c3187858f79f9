package com.raldenia.wardrobe.client.skins;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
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

    private boolean slim;
    private Tool tool = Tool.PENCIL;
    private EditLayerTarget editLayerTarget = EditLayerTarget.INNER;
    private boolean showHead = true;
    private boolean showTorso = true;
    private boolean showRightArm = true;
    private boolean showLeftArm = true;
    private boolean showRightLeg = true;
    private boolean showLeftLeg = true;
    private boolean showBase = true;
    private boolean showOuter = true;
    /**
     * Preview rotation in degrees.
     */
    private float previewYaw;
    private float previewPitch;
    /**
     * Last painted 3D hit, used to join consecutive hits into a line.
     */
    private SkinHit last3DHit;

    /**
     * x and y are pixel coordinates in the 64x64 skin texture, and depth decides which hit is
     * nearest.
     */
    private record SkinHit(ModelPart part, Face face, boolean outer, int x, int y, double depth) {}
    record Projected(double x, double y, double depth) {}



    /**
     * Half-open bounds, so the right and bottom edges count as outside.
     */
    private boolean inside3D(double mouseX, double mouseY) { return mouseX >= threeDX() && mouseY >= threeDY() && mouseX < threeDX() + threeDW() && mouseY < threeDY() + threeDH(); }

    private SkinHit pick3D(double mouseX, double mouseY) {
        SkinHit best = null;
        // With BOTH, the outer layer is tested first when it is shown. When it is hidden, the
        // outer pass is skipped below and only the inner layer remains.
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
                    // Depth at the cursor, using the same corner weights as bilinear(): q0 at uv
                    // (0,0), q1 at (1,0), q2 at (1,1), q3 at (0,1).
                    double depth = quad[0].depth() * (1.0D - uvFactor[0]) * (1.0D - uvFactor[1])
                            + quad[1].depth() * uvFactor[0] * (1.0D - uvFactor[1])
                            + quad[2].depth() * uvFactor[0] * uvFactor[1]
                            + quad[3].depth() * (1.0D - uvFactor[0]) * uvFactor[1];
                    int[] region = uvRegion(part, face, outer);
                    if (region == null) continue;
                    // The triangle test accepts points up to 0.0001 outside, so a factor can land
                    // at or just past 1.0. With an 8-pixel region, 1.0 * 8 floors to 8 and is
                    // clamped back to 7, and slightly negative factors clamp to 0.
                    int localU = Math.min(region[2] - 1, Math.max(0, (int) Math.floor(uvFactor[0] * region[2])));
                    int localV = Math.min(region[3] - 1, Math.max(0, (int) Math.floor(uvFactor[1] * region[3])));
                    int x = uvPixelX(part, face, outer, localU, localV);
                    int y = uvPixelY(part, face, outer, localU, localV);
                    // Only pixels inside the 64x64 skin texture are kept.
                    if (x < 0 || y < 0 || x >= 64 || y >= 64) continue;
                    SkinHit hit = new SkinHit(part, face, outer, x, y, depth);
                    // The hit with the greatest depth wins. The comparison is strict, so on equal
                    // depth the earlier pass and part keep the hit.
                    if (best == null || hit.depth() > best.depth()) best = hit;
                }
            }
        }
        return best;
    }

    // Back-face test: the face normal, rotated by yaw and pitch, must point towards the viewer.
    private boolean faceVisible(Face face) {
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
        // Example: at yaw 0 and pitch 0, FRONT gives 1 and is kept, BACK gives -1, and LEFT and
        // RIGHT give 0 and are dropped as edge-on by the 0.0001 threshold. The rotation is the
        // same for every part, so only the face matters.
        double x1 = -nx * Math.sin(yaw) + nz * Math.cos(yaw);
        return x1 * Math.cos(pitch) + Math.sin(pitch) * ny > 0.0001D;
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

    private double[] bounds(ModelPart part, boolean outer) {
        // The outer layer box grows on every side, by 0.5 for the head and 0.25 for the other
        // parts, so it sits in front of the base layer.
        double grow = outer ? (part == ModelPart.HEAD ? 0.5D : 0.25D) : 0.0D;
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

    private Projected[] projectFaceQuad(ModelPart part, Face face, boolean outer) {
        double[] v = bounds(part, outer);
        // The x and z pairs are not always ordered (the right arm runs from -4 towards -8), so
        // they are sorted here. The y pair is always bottom then top.
        double minX = Math.min(v[0], v[1]), maxX = Math.max(v[0], v[1]);
        double minZ = Math.min(v[2], v[3]), maxZ = Math.max(v[2], v[3]);
        double minY = v[4], maxY = v[5];
        return switch (face) {
            // Corners run top-left, top-right, bottom-right, bottom-left of the texture region. So
            // u grows from q0 to q1 and v from q0 to q3, which pointInQuad and bilinear rely on.
            case FRONT -> new Projected[]{
                    projectPoint(minX, maxY, maxZ), projectPoint(maxX, maxY, maxZ), projectPoint(maxX, minY, maxZ), projectPoint(minX, minY, maxZ)
            };
            case BACK -> new Projected[]{
                    projectPoint(maxX, maxY, minZ), projectPoint(minX, maxY, minZ), projectPoint(minX, minY, minZ), projectPoint(maxX, minY, minZ)
            };
            case RIGHT -> new Projected[]{
                    projectPoint(minX, maxY, minZ), projectPoint(minX, maxY, maxZ), projectPoint(minX, minY, maxZ), projectPoint(minX, minY, minZ)
            };
            case LEFT -> new Projected[]{
                    projectPoint(maxX, maxY, maxZ), projectPoint(maxX, maxY, minZ), projectPoint(maxX, minY, minZ), projectPoint(maxX, minY, maxZ)
            };
            case TOP -> new Projected[]{
                    projectPoint(minX, maxY, maxZ), projectPoint(maxX, maxY, maxZ), projectPoint(maxX, maxY, minZ), projectPoint(minX, maxY, minZ)
            };
            case BOTTOM -> new Projected[]{
                    projectPoint(minX, minY, minZ), projectPoint(maxX, minY, minZ), projectPoint(maxX, minY, maxZ), projectPoint(minX, minY, maxZ)
            };
        };
    }



    private Projected[] projectPixelQuad(ModelPart part, Face face, boolean outer, int localU, int localV, int uSize, int vSize) {
        Projected[] q = projectFaceQuad(part, face, outer);
        if (q == null) return null;
        // Example: pixel 2 of 8 spans u 0.25 to 0.375 of the face.
        double u0 = localU / (double) uSize;
        double u1 = (localU + 1) / (double) uSize;
        double v0 = localV / (double) vSize;
        double v1 = (localV + 1) / (double) vSize;
        return new Projected[]{bilinear(q, u0, v0), bilinear(q, u1, v0), bilinear(q, u1, v1), bilinear(q, u0, v1)};
    }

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
        // Triangle (q0, q1, q2) covers uv corners (0,0), (1,0), (1,1), so u = b1 + b2 and v = b2.
        // Triangle (q0, q2, q3) covers (0,0), (1,1), (0,1), so u = b1 and v = b1 + b2.
        if (b0 != null) return new double[]{b0[1] + b0[2], b0[2]};
        double[] b1 = pointInTriangle(px, py, q[0], q[2], q[3]);
        if (b1 != null) return new double[]{b1[1], b1[1] + b1[2]};
        return null;
    }

    private double[] pointInTriangle(double px, double py, Projected a, Projected b, Projected c) {
        double den = (b.y() - c.y()) * (a.x() - c.x()) + (c.x() - b.x()) * (a.y() - c.y());
        // A near-zero area means the triangle is seen edge-on and cannot be hit.
        if (Math.abs(den) < 0.0000001D) return null;
        double w0 = ((b.y() - c.y()) * (px - c.x()) + (c.x() - b.x()) * (py - c.y())) / den;
        double w1 = ((c.y() - a.y()) * (px - c.x()) + (a.x() - c.x()) * (py - c.y())) / den;
        double w2 = 1.0D - w0 - w1;
        // The small negative tolerance stops points on the shared diagonal or on face edges from
        // falling through both triangles.
        if (!(w0 >= -0.0001D && w1 >= -0.0001D && w2 >= -0.0001D)) return null;
        return new double[]{w0, w1, w2};
    }

    /**
     * Returns {u, v, width, height} of a face in the 64x64 skin texture.
     */
    private int[] uvRegion(ModelPart part, Face face, boolean outer) {
        int arm = slim ? 3 : 4;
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
            case RIGHT_ARM -> armRegion(false, face, outer, arm);
            case LEFT_ARM -> armRegion(true, face, outer, arm);
            case RIGHT_LEG -> legRegion(false, face, outer);
            case LEFT_LEG -> legRegion(true, face, outer);
        };
    }

    private int[] armRegion(boolean left, Face face, boolean outer, int arm) {
        // The right arm uses the same U on both layers and moves the outer layer down to row 32.
        // The left arm stays on row 48 and moves the outer layer right by 16.
        int topU = left ? (outer ? 52 : 36) : 44;
        int topV = left ? 48 : (outer ? 32 : 16);
        int sideU = left ? (outer ? 48 : 32) : 40;
        int sideV = left ? 48 : (outer ? 32 : 16);
        return switch (face) {
            // Sides run right, front, left, back, and a slim arm narrows front and back to 3,
            // shifting the later faces. Example: a wide left inner arm puts them at u 32, 36, 40,
            // 44, and a slim one at 32, 36, 39, 43.
            case RIGHT -> new int[]{sideU, sideV + 4, 4, 12};
            case FRONT -> new int[]{sideU + 4, sideV + 4, arm, 12};
            case LEFT -> new int[]{sideU + 4 + arm, sideV + 4, 4, 12};
            case BACK -> new int[]{sideU + 8 + arm, sideV + 4, arm, 12};
            case TOP -> new int[]{topU, topV, arm, 4};
            case BOTTOM -> new int[]{topU + arm, topV, arm, 4};
        };
    }

    private int[] legRegion(boolean left, Face face, boolean outer) {
        // Same layout as the arms with a fixed width of 4. The left leg's inner layer starts at u
        // 16 and its outer layer at u 0.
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

    private int uvPixelX(ModelPart part, Face face, boolean outer, int localU, int localV) {
        int[] region = uvRegion(part, face, outer);
        // A null region yields -1, which the 0..63 check in pick3D rejects.
        return region == null ? -1 : region[0] + localU;
    }

    private int uvPixelY(ModelPart part, Face face, boolean outer, int localU, int localV) {
        int[] region = uvRegion(part, face, outer);
        return region == null ? -1 : region[1] + localV;
    }

    private boolean is3DDrawTool() {
        // Only these tools act on the 3D preview.
        return tool == Tool.PENCIL || tool == Tool.ERASER || tool == Tool.FILL || tool == Tool.EYEDROPPER;
    }

    private void applyToolAtHit(SkinHit hit, boolean first) {
        // A miss leaves last3DHit unchanged. If the cursor leaves the model and comes back on the
        // same face, the next hit draws a line from the last painted pixel.
        if (hit == null) return;
        // A new stroke, or a hit on another part, face or layer, paints only one pixel. Texture
        // coordinates of different faces are not adjacent, so a line between them would cross
        // unrelated skin areas.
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
            int err = dx - dy;
            // Bresenham walk that includes both ends. The start pixel was painted by the previous
            // hit and is painted again here.
            while (true) {
                applyToolAtUv(x0, y0, false);
                if (x0 == x1 && y0 == y1) break;
                int e2 = err * 2;
                if (e2 > -dy) { err -= dy; x0 += sx; }
                if (e2 < dx) { err += dx; y0 += sy; }
            }
        }
        last3DHit = hit;
    }

    private boolean insideLayerList(double mouseX, double mouseY) {
        return mouseX >= rightX() && mouseX < rightX() + rightW() && mouseY >= layerListTop() && mouseY < layerListBottom();
    }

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
            // Closing returns to the screen this was opened from.
            minecraft.gui.setScreen(returnTo);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            int left = 18;
            int right = width - 18;
            int top = 16;
            int bottom = height - 38;
            int gap = 18;
            // Each column is at least 150 wide, even when two columns then exceed the panel.
            int columnWidth = Math.max(150, (right - left - 18 - gap) / 2);
            int col1X = left + 9;
            int col2X = col1X + columnWidth + gap;
            int viewportTop = top + 26;
            int viewportBottom = bottom - 2;
            extractor.fill(left, top, right, bottom, 0xD9141414);
            extractor.centeredText(font, title, width / 2, top + 8, 0xFF55CCFF);

            // Clips the scrolled rows to the area below the title.
            extractor.enableScissor(left, viewportTop, right, viewportBottom);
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

            // This check also keeps the division by maxScroll below from dividing by zero.
            if (maxScroll() > 0) {
                int barX = right - 5;
                int barTop = viewportTop + 3;
                int barBottom = viewportBottom - 3;
                int barHeight = Math.max(1, barBottom - barTop);
                // Thumb length is the visible share of the content, at least 18 pixels, computed
                // in long so the square cannot overflow int. Example: a 200-pixel bar with
                // maxScroll 50 gives 200 * 200 / 250 = 160.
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
            // Each notch moves 18 pixels. Positive scrolledY moves toward the top, and any other
            // value, including a purely horizontal scroll with scrolledY 0, moves down. The result
            // stays within 0..maxScroll.
            scroll = SkinEditorScreen.clamp(scroll + (scrolledY > 0.0 ? -18 : 18), 0, maxScroll());
            return true;
        }

        // Content ends at y 239; the viewport ends at height - 40.
        private int maxScroll() {
            // Rows start at 45, the heading takes 14, and the second column's 15 rows take 12
            // each: 45 + 14 + 180 = 239. Each row added to the longer column must raise 239 by 12,
            // or it cannot be scrolled into view.
            return Math.max(0, 239 - (height - 40));
        }

        private void drawShortcutHeading(GuiGraphicsExtractor extractor, int x, int y, String text) {
            extractor.text(font, text, x, y, 0xFFFFFFFF);
        }

        private int drawShortcut(GuiGraphicsExtractor extractor, int x, int y, String key, String text) {
            extractor.text(font, key, x, y, 0xFFFFD166);
            // The label starts 10 pixels after the key, but never closer than 54 or farther than
            // 100 from x.
            int labelX = x + Math.min(100, Math.max(54, font.width(key) + 10));
            extractor.text(font, text, labelX, y, 0xFFCCCCCC);
            return y + 12;
        }
    }
}
