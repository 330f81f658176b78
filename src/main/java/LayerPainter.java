/*
 * Spatial index of a LevelMap's tiles: for each layer, a grid of cellWidth x cellHeight pixel
 * buckets over the layer's tile rectangles; each bucket lists the tiles that meet it.
 */
public final class LayerPainter {
	private LevelMap map;
	private int cellWidth;
	private int cellHeight;
	// per layer: grid origin, columns, rows and buckets (row-major)
	private int[] originX;
	private int[] originY;
	private int[] cols;
	private int[] rows;
	private DrawQueue[][] buckets;
	private int[] rect = new int[4];

	public LayerPainter() {
	}

	public void init(LevelMap map, int layers, int cellWidth, int cellHeight) {
		this.map = map;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		originX = new int[layers];
		originY = new int[layers];
		cols = new int[layers];
		rows = new int[layers];
		buckets = new DrawQueue[layers][];
		for (int l = 0; l < layers; l++) {
			int start = map.layerStarts == null ? 0 : map.layerStarts[l];
			int end = map.layerStarts == null ? 0 : map.layerStarts[l + 1];
			int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
			for (int t = start; t < end; t++) {
				map.getTileRect(t, rect);
				minX = Math.min(minX, rect[0]);
				minY = Math.min(minY, rect[1]);
				maxX = Math.max(maxX, rect[2]);
				maxY = Math.max(maxY, rect[3]);
			}
			if (start >= end) {
				buckets[l] = new DrawQueue[0];
				continue;
			}
			originX[l] = minX;
			originY[l] = minY;
			cols[l] = (maxX - minX) / cellWidth + 1;
			rows[l] = (maxY - minY) / cellHeight + 1;
			buckets[l] = new DrawQueue[cols[l] * rows[l]];
			for (int t = start; t < end; t++) {
				map.getTileRect(t, rect);
				for (int c = (rect[0] - minX) / cellWidth; c <= (rect[2] - 1 - minX) / cellWidth; c++) {
					for (int r = (rect[1] - minY) / cellHeight; r <= (rect[3] - 1 - minY) / cellHeight; r++) {
						int b = c + r * cols[l];
						if (buckets[l][b] == null) {
							buckets[l][b] = new DrawQueue();
						}
						buckets[l][b].add(t);
					}
				}
			}
		}
	}

	// Sets visited[t] for every tile t of layer whose rectangle meets [x1, x2) x [y1, y2).
	public void markTilesInView(int layer, int x1, int y1, int x2, int y2, boolean[] visited) {
		int c1 = Math.max(0, GameUtil.cellIndex(x1 - originX[layer], cellWidth));
		int c2 = Math.min(cols[layer] - 1, GameUtil.cellIndex(x2 - 1 - originX[layer], cellWidth));
		int r1 = Math.max(0, GameUtil.cellIndex(y1 - originY[layer], cellHeight));
		int r2 = Math.min(rows[layer] - 1, GameUtil.cellIndex(y2 - 1 - originY[layer], cellHeight));
		for (int c = c1; c <= c2; c++) {
			for (int r = r1; r <= r2; r++) {
				DrawQueue q = buckets[layer][c + r * cols[layer]];
				for (int i = 0; q != null && i < q.size; i++) {
					int t = q.data[i];
					if (!visited[t]) {
						map.getTileRect(t, rect);
						visited[t] = rect[0] < x2 && rect[2] > x1 && rect[1] < y2 && rect[3] > y1;
					}
				}
			}
		}
	}
}
