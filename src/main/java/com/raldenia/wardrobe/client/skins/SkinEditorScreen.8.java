package com.raldenia.wardrobe.client.skins;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class SkinEditorScreen extends WardrobeBaseScreen {

	private enum Tool {
		PENCIL, ERASER, FILL, EYEDROPPER, RECT_SELECT, LASSO, MOVE, SELECT_COLOR, GRADIENT
	}
	private enum EditorMode { TWO_D, THREE_D }
	private enum Face { FRONT, RIGHT, BACK, LEFT, TOP, BOTTOM }
	private enum ModelPart { HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG }
	private enum ColorMatchMode { ALL_MATCHING, CONTIGUOUS }
	private enum SelectionScope { CURRENT_PART, VISIBLE_PARTS, WHOLE_SKIN }
	private enum SelectionLayerScope { BASE, OUTER, BOTH }
	/**
	 * Row-major 64x64 ARGB; the index is y * 64 + x, with alpha in the top byte.
	 */
	private final int[] pixels = new int[64 * 64];
	private final Deque<int[]> redo = new ArrayDeque<>();
	private Tool tool = Tool.PENCIL;
	private EditorMode editorMode = EditorMode.TWO_D;
	private int currentColor = rgba(255, 255, 255, 255);
	private int colorTolerance = 0; private ColorMatchMode colorMatchMode = ColorMatchMode.ALL_MATCHING;
	private SelectionScope selectionScope = SelectionScope.WHOLE_SKIN; private SelectionLayerScope selectionLayerScope = SelectionLayerScope.BOTH;
	private boolean showBase = true, showOuter = true;
	private int zoom = 6, panX, panY; private boolean painting; private int lastPaintX = -1, lastPaintY = -1;
	private int layerScroll; private boolean draggingLayerScrollbar; private double layerScrollbarGrabY;
	private boolean previewDirty = true; private final boolean[] selection = new boolean[64*64];
	private boolean selectingRect, lassoing; private int selectionStartX=-1, selectionStartY=-1, selectionEndX=-1, selectionEndY=-1; private final List<int[]> lassoPoints=new ArrayList<>();
	private ClipboardData clipboard;

	private boolean handleLayerClick(double mouseX, double mouseY, int button) {
		if (editorMode != EditorMode.THREE_D) return false;
		int x = rightX(), width = rightW(), y = layerListTop(), bottom = layerListBottom(), maxScroll = maxLayerScroll();
		// Scrollbar strip on the right edge of the layer list
		if (button == 0 && maxScroll > 0 && mouseX >= x + width - 7 && mouseX < x + width && mouseY >= y && mouseY < bottom) {
			int trackHeight = bottom - y, actualHeight = layerContentHeight();
			// The thumb is sized by the visible share of the list, at least 12 px: a 100 px track
			// over 400 px of rows gives 100 * 100 / 400 = 25. The long cast keeps the product from
			// overflowing.
			int thumbHeight = Math.max(12, (int)((long)trackHeight * trackHeight / Math.max(trackHeight, actualHeight)));
			// At least 1 so the scroll calculation never divides by zero.
			int travel = Math.max(1, trackHeight - thumbHeight);
			int thumbY = y + (int)((long)layerScroll * travel / maxScroll);
			if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) { draggingLayerScrollbar = true; layerScrollbarGrabY = mouseY - thumbY; }
			else { layerScrollbarGrabY = thumbHeight / 2.0; draggingLayerScrollbar = true; updateLayerScrollFromMouse(mouseY); }
			return true;
		}
		if (insideLayerList(mouseX, mouseY) && (button == 0 || button == 1)) {
			// Rows are listed top layer first
			int row = (int)((mouseY - layerListRawTop() + layerScroll) / layerRowHeight());
			int index = editorLayers.size() - 1 - row;
			if (index >= 0 && index < editorLayers.size()) {
				if (button == 1) {
					// Right click toggles the lock, makes the layer active and loads its data into
					// the working pixels.
					EditorLayer editorLayer = editorLayers.get(index); editorLayer.locked = !editorLayer.locked; activeLayer = index; System.arraycopy(editorLayer.data, 0, pixels, 0, pixels.length); previewDirty = true; init();
				} else if (mouseX >= x + width - 29) {
					editorLayers.get(index).visible = !editorLayers.get(index).visible; previewDirty = true; init();
				} else switchEditorLayer(index);
				return true;
			}
		}
		// Three buttons share the width with two 4 px gaps, each at least 34 px wide: a width of
		// 120 gives (120 - 8) / 3 = 37.
		int buttonY = layerListRawBottom() + 4, gap = 4, buttonWidth = Math.max(34, (width - gap * 2) / 3);
		if (button == 0 && mouseX >= x && mouseX < x + width && mouseY >= buttonY && mouseY < buttonY + 20) {
			if (mouseX < x + buttonWidth) addEditorLayer(); else if (mouseX < x + buttonWidth * 2 + gap) duplicateEditorLayer(); else deleteEditorLayer();
			// The layer count may have changed, so the scroll offset is pulled back into range.
			layerScroll = clamp(layerScroll, 0, maxLayerScroll());
			return true;
		}
		// The second button row sits 24 px lower: 20 px button plus a 4 px gap.
		buttonY += 24;
		if (button == 0 && mouseX >= x && mouseX < x + width && mouseY >= buttonY && mouseY < buttonY + 20) {
			if (mouseX < x + buttonWidth) moveActiveLayer(1); else if (mouseX < x + buttonWidth * 2 + gap) moveActiveLayer(-1); else mergeActiveLayerDown();
			layerScroll = clamp(layerScroll, 0, maxLayerScroll());
			return true;
		}
		return false;
	}

	private void updateLayerScrollFromMouse(double mouseY) {
		int y = layerListTop(), bottom = layerListBottom(), maxScroll = maxLayerScroll();
		if (maxScroll <= 0) { layerScroll = 0; return; }
		int trackHeight = bottom - y, actualHeight = layerContentHeight();
		int thumbHeight = Math.max(12, (int)((long)trackHeight * trackHeight / Math.max(trackHeight, actualHeight)));
		int travel = Math.max(1, trackHeight - thumbHeight);
		// Maps the thumb's top edge back to a scroll offset: with travel 75, maxScroll 300 and the
		// thumb top 15 px below the track, scroll becomes 15 * 300 / 75 = 60.
		layerScroll = clamp((int)Math.round((mouseY - layerScrollbarGrabY - y) * maxScroll / travel), 0, maxScroll);
	}

	/**
	 * Fully transparent pixels leave the current colour unchanged.
	 */
	private void pickColorAt(int x, int y) { if (x < 0 || x >= 64 || y < 0 || y >= 64) return; int c = pixels[y * 64 + x]; if (((c >>> 24) & 0xff) > 0) { setCurrentColor(c, true); rebuildColorControls(); } }

	private void applyToolAtUv(int x, int y, boolean forceDash) {
		if (x < 0 || x >= 64 || y < 0 || y >= 64) return;
		// Locked layers accept only the eyedropper. The message appears only on the initial press;
		// a drag onto a locked layer just ends the stroke.
		if (activeLayerLocked() && tool != Tool.EYEDROPPER) { if (forceDash) error("Unlock the active layer before editing it."); painting = false; return; }
		// While dragging, repeated events on the same pixel do nothing.
		if (!forceDash && x == lastPaintX && y == lastPaintY) return;
		lastPaintX = x; lastPaintY = y; if (forceDash) rememberRecentColor(currentColor);
		switch (tool) {
			case PENCIL -> applyBrush(x, y, false);
			case ERASER -> applyBrush(x, y, true);
			// Fill ends the stroke so one press fills only once.
			case FILL -> { if (!pixelEditable(x, y)) return; floodFillWithSymmetry(x, y, pixels[y * 64 + x], currentColor); painting = false; }
			case EYEDROPPER -> { if (!pixelVisible(x, y) || !paintLayerPixel(x, y)) return; pickColorAt(x, y); painting = false; }
			default -> { return; }
		}
		// Any edit invalidates the redo history.
		redo.clear(); previewDirty = true;
	}

	private boolean insideCanvas(double mouseX, double mouseY) { int s = canvasSide(); return mouseX >= canvasX() && mouseY >= canvasY() && mouseX < canvasX() + s && mouseY < canvasY() + s; }

	private void applyToolAt(double mouseX, double mouseY, boolean forceDash) {
        int x = panX + (int) ((mouseX - canvasX()) / zoom);
		int y = panY + (int) ((mouseY - canvasY()) / zoom);
		if (x < 0 || x >= 64 || y < 0 || y >= 64) {
			return;
		}
		if (activeLayerLocked() && tool != Tool.EYEDROPPER) {
			if (forceDash) error("Unlock the active layer before editing it.");
			painting = false;
			return;
		}

		int previousX = this.lastPaintX, previousY = this.lastPaintY;
		if (!forceDash && x == previousX && y == previousY) return;
		this.lastPaintX = x; this.lastPaintY = y;
		if (forceDash) rememberRecentColor(this.currentColor);
		// Pencil and eraser drags are joined to the previous pixel; a previous position of -1
		// means the stroke has just started.
		if (!forceDash && (this.tool == Tool.PENCIL || this.tool == Tool.ERASER) && previousX >= 0 && previousY >= 0) {
			// Bresenham line from the previous pixel so fast strokes leave no gaps
			int px = previousX;
			int py = previousY;
			int deltaX = Math.abs(x - px);
			int deltaY = Math.abs(y - py);
			int stepX = px < x ? 1 : -1;
			int stepY = py < y ? 1 : -1;
			// Both end pixels are painted: from (0,0) to (3,1) the line covers (0,0), (1,0),
			// (2,1), (3,1).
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
				case FILL -> { if (!pixelEditable(x, y)) return; floodFillWithSymmetry(x, y, this.pixels[y * 64 + x], this.currentColor); this.painting = false; }
				case EYEDROPPER -> { if (!pixelVisible(x, y) || !paintLayerPixel(x, y)) return; pickColorAt(x, y); this.painting = false; }
				default -> { }
			}
		}
		this.redo.clear();
		previewDirty = true;
	}

	private int[] pixelAt(double mouseX, double mouseY) {
		if (!insideCanvas(mouseX, mouseY)) return null;
		int x = panX + (int)((mouseX - canvasX()) / zoom), y = panY + (int)((mouseY - canvasY()) / zoom);
		return x < 0 || x >= 64 || y < 0 || y >= 64 ? null : new int[] { x, y };
	}

	private int[] pixelAtClamped(double mouseX, double mouseY) {
		int x = panX + (int)((mouseX - canvasX()) / zoom), y = panY + (int)((mouseY - canvasY()) / zoom);
		// Clamped so a selection drag that leaves the canvas still ends on an edge pixel.
		return new int[] { clamp(x, 0, 63), clamp(y, 0, 63) };
	}

	private void finishRectangleSelection() {
		clearSelectionMask();
		// Start and end may be in either order depending on drag direction.
		int minX = Math.min(selectionStartX, selectionEndX), maxX = Math.max(selectionStartX, selectionEndX);
		int minY = Math.min(selectionStartY, selectionEndY), maxY = Math.max(selectionStartY, selectionEndY);
		for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++) if (pixelVisible(x, y)) selection[y * 64 + x] = true;
	}

	private void finishLassoSelection() {
		List<int[]> points = new ArrayList<>(lassoPoints); clearSelectionMask();
		// Fewer than three points enclose no area, so only the visible points themselves are
		// selected.
		if (points.size() < 3) {
			for (int[] p : points) if (pixelVisible(p[0], p[1])) selection[p[1] * 64 + p[0]] = true;
			lassoPoints.clear(); return;
		}
		// Pixel centres are tested, and the lasso points are shifted by half a pixel too, so the
		// outline runs through pixel centres.
		for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) if (pixelVisible(x, y) && pointInPolygon(x + 0.5, y + 0.5, points)) selection[y * 64 + x] = true;
		lassoPoints.clear();
	}

	// Even-odd ray casting test against the lasso outline
	private static boolean pointInPolygon(double x, double y, List<int[]> points) {
		boolean inside = false;
		for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
			double xi = points.get(i)[0] + .5, yi = points.get(i)[1] + .5, xj = points.get(j)[0] + .5, yj = points.get(j)[1] + .5;
			// The crossing test only runs when the edge straddles the horizontal line through y,
			// so yj - yi is never zero in the division.
			if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) inside = !inside;
		}
		return inside;
	}

	private void clearSelectionMask() { for (int i = 0; i < selection.length; i++) selection[i] = false; }
	private void clearSelection() { clearSelectionMask(); selectingRect = false; lassoing = false; lassoPoints.clear(); }
	private boolean hasSelection() { for (boolean value : selection) if (value) return true; return false; }
	private void selectAllVisible() { clearSelection(); for (int y=0;y<64;y++) for (int x=0;x<64;x++) if (pixelVisible(x,y)) selection[y*64+x]=true; }

	private void selectByColor(int x, int y) {
		if (x < 0 || y < 0 || x >= 64 || y >= 64) return;
		int target = pixels[y * 64 + x];
		ModelPart startPart = modelPartAtUv(x, y);
		clearSelectionMask();
		if (colorMatchMode == ColorMatchMode.CONTIGUOUS) {
			// Four-neighbour flood; visited stops pixels from being queued again, and a rejected
			// pixel does not spread.
			boolean[] visited = new boolean[64 * 64];
			ArrayDeque<Integer> frontier = new ArrayDeque<>();
			frontier.add(y * 64 + x);
			while (!frontier.isEmpty()) {
				int index = frontier.removeFirst();
				if (index < 0 || index >= selection.length || visited[index]) continue;
				visited[index] = true;
				int pixelX = index % 64, pixelY = index / 64;
				if (!selectionCandidate(pixelX, pixelY, startPart) || !colorMatches(pixels[index], target)) continue;
				selection[index] = true;
				if (pixelX > 0) frontier.add(index - 1);
				if (pixelX < 63) frontier.add(index + 1);
				if (pixelY > 0) frontier.add(index - 64);
				if (pixelY < 63) frontier.add(index + 64);
			}
		} else {
			for (int py = 0; py < 64; py++) for (int px = 0; px < 64; px++) if (selectionCandidate(px, py, startPart) && colorMatches(pixels[py * 64 + px], target)) selection[py * 64 + px] = true;
		}
		// Picking a region by colour also makes that colour current, unless it is fully
		// transparent.
		if (((target >>> 24) & 0xff) > 0) { currentColor = target; rgbToHsv(); syncHex(); }
	}

	private boolean colorMatches(int first, int second) {
		int firstAlpha = (first >>> 24) & 0xff, secondAlpha = (second >>> 24) & 0xff;
		// A transparent target matches only transparent pixels, whatever the tolerance; a
		// transparent pixel never matches an opaque target.
		if (secondAlpha == 0) return firstAlpha == 0;
		if (firstAlpha == 0) return false;
		// Difference is the largest single-channel gap, alpha included: with tolerance 10, red 200
		// against red 208 matches if the other channels are within 10.
		int difference = Math.max(Math.max(Math.abs((first & 0xff) - (second & 0xff)), Math.abs(((first >>> 8) & 0xff) - ((second >>> 8) & 0xff))),
				Math.max(Math.abs(((first >>> 16) & 0xff) - ((second >>> 16) & 0xff)), Math.abs(firstAlpha - secondAlpha)));
		return difference <= colorTolerance;
	}

	private boolean selectionCandidate(int x, int y, ModelPart allowedPart) {
		ModelPart part = modelPartAtUv(x, y);
		// Pixels outside every part region are never selectable.
		if (part == null) return false;
		boolean outer = partAt(x, y).outer();
		if (selectionLayerScope == SelectionLayerScope.BASE && outer) return false;
		if (selectionLayerScope == SelectionLayerScope.OUTER && !outer) return false;
		return switch (selectionScope) {
			// With no part to match, this scope selects nothing.
			case CURRENT_PART -> allowedPart != null && part == allowedPart;
			case VISIBLE_PARTS -> selectionPixelVisible(x, y);
			case WHOLE_SKIN -> true;
		};
	}

	private boolean selectionPixelVisible(int x, int y) {
		Part part = partAt(x, y);
		if (part.outer() && !showOuter) return false;
		if (!part.outer() && !showBase) return false;
		ModelPart modelPart = modelPartAtUv(x, y);
		return modelPart != null && modelPartVisible(modelPart);
	}

	private ModelPart modelPartAtUv(int x, int y) {
		// Overlay regions count too; the first part in enum order that contains the pixel wins.
		for (ModelPart part : ModelPart.values()) for (Face face : Face.values()) for (boolean overlay : new boolean[] { false, true }) {
			int[] region = uvRegion(part, face, overlay);
			if (region != null && x >= region[0] && x < region[0] + region[2] && y >= region[1] && y < region[1] + region[3]) return part;
		}
		return null;
	}

	private String colorMatchLabel() { return colorMatchMode == ColorMatchMode.ALL_MATCHING ? "All" : "Contiguous"; }
	private String selectionScopeLabel() { return switch(selectionScope){case CURRENT_PART->"Current Part";case VISIBLE_PARTS->"Visible";case WHOLE_SKIN->"Whole Skin";}; }
	private String selectionLayerLabel() { return switch(selectionLayerScope){case BASE->"Inner";case OUTER->"Outer";case BOTH->"Both";}; }

	private void invertSelection() {
		boolean[] previous = selection.clone(); ModelPart part = null;
		// The current part is taken from the first selected pixel in row order; with nothing
		// selected, the selection is left unchanged.
		if (selectionScope == SelectionScope.CURRENT_PART) { for (int i=0;i<previous.length;i++) if (previous[i]) { part = modelPartAtUv(i % 64, i / 64); break; } if (part == null) return; }
		// Pixels outside the scope are deselected rather than kept.
		for (int y=0;y<64;y++) for (int x=0;x<64;x++) { int i=y*64+x; if (selectionCandidate(x,y,part)) selection[i]=!previous[i]; else selection[i]=false; }
	}

	private void selectAllInCurrentScope() {
		ModelPart part = null;
		if (selectionScope == SelectionScope.CURRENT_PART) {
			for (int i=0;i<selection.length;i++) if (selection[i]) { part = modelPartAtUv(i % 64, i / 64); break; }
			if (part == null) { error("Use By Color or another selection on a body part first."); return; }
		}
		clearSelectionMask();
		for (int y=0;y<64;y++) for (int x=0;x<64;x++) if (selectionCandidate(x,y,part)) selection[y*64+x]=true;
	}

	private void copySelection() {
		if (!hasSelection()) { error("Select pixels first."); return; }
		int minX=64,minY=64,maxX=-1,maxY=-1;
		for (int y=0;y<64;y++) for (int x=0;x<64;x++) if (selection[y*64+x]) { minX=Math.min(minX,x); minY=Math.min(minY,y); maxX=Math.max(maxX,x); maxY=Math.max(maxY,y); }
		int w=maxX-minX+1,h=maxY-minY+1, colors[]=new int[w*h]; boolean mask[]=new boolean[w*h];
		for (int y=minY;y<=maxY;y++) for (int x=minX;x<=maxX;x++) { int out=(y-minY)*w+(x-minX); if (selection[y*64+x]) { mask[out]=true; colors[out]=pixels[y*64+x]; } }
		// The origin is kept so a paste lands where the pixels were copied from.
		clipboard=new ClipboardData(minX,minY,w,h,colors,mask);
	}

	private void pasteSelection() {
		if (activeLayerLocked()) { error("Unlock the active layer before editing it."); return; }
		if (clipboard==null) { error("Nothing has been copied yet."); return; }
		// The undo snapshot is taken before any pixel changes; the pasted pixels become the new
		// selection.
		pushUndo(); clearSelection();
		for (int y=0;y<clipboard.height();y++) for (int x=0;x<clipboard.width();x++) {
			int index=y*clipboard.width()+x; if (!clipboard.mask()[index]) continue;
			int targetX=clipboard.x()+x,targetY=clipboard.y()+y;
			if(targetX>=0&&targetX<64&&targetY>=0&&targetY<64) { pixels[targetY*64+targetX]=clipboard.colors()[index]; selection[targetY*64+targetX]=true; }
		}
		// Switching to Move lets the pasted pixels be dragged straight away.
		redo.clear(); previewDirty=true; tool=Tool.MOVE;
	}
	/**
	 * The mask marks which cells of the bounding box were selected; unmasked cells are skipped on
	 * paste.
	 */
	private record ClipboardData(int x,int y,int width,int height,int[] colors,boolean[] mask) {}
	private static final class EditorLayer {
		String name; int[] data; boolean visible=true; boolean locked=false; float opacity=1f;
		EditorLayer(String name, int[] data) { this.name = name; this.data = data; }
	}
	private final List<EditorLayer> editorLayers = new ArrayList<>(); private int activeLayer;
	private record Part(Group group, boolean outer) {}
}
