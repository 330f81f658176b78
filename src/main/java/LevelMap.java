/*
 * Loads one level from a resource stream and serves it two ways: drawing its tiles layer by layer,
 * and answering collision queries against a grid of two-bit cells. load reads tile records, layer
 * ranges and zones, then builds blockMap from the zones whose flag is clear. setZoneState drops
 * that map, and the next isSolid rebuilds it. collides walks the cells under a square box and, for
 * each solid cell it overlaps, asks canPass or canStep depending on collisionMode. The static
 * outRect, inRect, hit and cellMode fields are scratch state shared by those calls, so only one
 * query can run at a time.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class LevelMap {
	private static final byte MODE_EMPTY = 0;
	private static final byte MODE_BLOCK = 1;
	private static final byte MODE_HOLE = 3;
	private static final byte TYPE_BLOCK = 1;
	private static final byte TYPE_PLATFORM = 2;
	private static final byte HIDE_OFF = 0;

	private static final int LAYER_BACK = 0;
	private static final int LAYER_MID = 1;
	private static final int LAYER_FRONT = 2;
	private static final int LAYER_COUNT = 3;

	/**
	 * X, Y and Z index the three shorts of a tile record and the x, y, end-x slots of a platform
	 * rectangle, with Z+1 as its end-y slot; X also picks a zone's type byte in zoneFlags.
	 */
	private static final int X = 0;
	private static final int Y = 1;
	private static final int Z = 2;

	/**
	 * Cells take two bits each, so a cell index shifted right by 2 gives its byte, and the index
	 * masked with 3 gives its slot in that byte.
	 */
	private static final int CELL_SHIFT = 2;
	private static final int CELL_MASK = (1 << CELL_SHIFT)-1;

	/**
	 * Rectangles in outRect, inRect and hit are laid out as left, top, right, bottom under these
	 * indices.
	 */
	private static final int HIT_LEFT = 0;
	private static final int HIT_TOP = 1;
	private static final int HIT_RIGHT = 2;
	private static final int HIT_BOTTOM = 3;

	public short tileSetId;
	public short tileWidth;
	public short tileHeight;
	public short mapCols;
	public short mapRows;
	public int tileCount;
	public int cellWidth;
	public int cellHeight;
	public short[] tileData;
	// tile chunks
	public int[] layerStarts;
	/**
	 * One hide flag per layer; paint draws a layer only while its flag is HIDE_OFF.
	 */
	public byte[] layerStates;
	/**
	 * One bit per tile, set while the tile is hidden; see setTileState.
	 */
	public byte[] hiddenTiles;
	// blocks
	public byte[] zoneFlags;
	/**
	 * zoneFlags keeps two bytes per zone, its type and then its hide flag; zoneData holds either
	 * the packed cell bytes of a block zone or the four-short rectangle of a platform zone, in
	 * file order.
	 */
	public Vector zoneData;
	/**
	 * Packed two-bit cell modes built from the visible zones; null means it must be rebuilt before
	 * the next lookup.
	 */
	public byte[] blockMap;
	public LayerPainter layerPainter;
	public GameState gameState;
	/**
	 * One flag per tile, cleared and then marked by markTilesInView on each paint call.
	 */
	public boolean[] visited;
	/**
	 * Scratch rectangles shared by collides, canPass and canStep: the body's box, the current
	 * solid cell, and the array passed to rectsIntersect as its third argument.
	 */
	public static int[] outRect = new int[5];
	public static int[] inRect = new int[5];
	public static int[] hit = new int[5];
	// cell value found by the last isSolid call
	public static byte cellMode;
	// 0 checks hits with canPass, 1 with canStep
	public static int collisionMode;

	public LevelMap() {
		new Vector();
	}

	/**
	 * Reads level id from Levels.bin in this order: tile set id, three layer tile counts, three
	 * shorts per tile, map size in cells, cell size in pixels, then zones. Any read failure is
	 * caught, and setup continues with the fields filled so far. If the zone count is not
	 * positive, zoneData is not assigned.
	 */
	public final void load(int id) {
		gameState = GameState.instance;
		try {
			DataInputStream stream = GameUtil.openStream("/Levels.bin", id);
			tileSetId = stream.readShort();
			layerStarts = new int[LAYER_COUNT + 1];
			layerStates = new byte[LAYER_COUNT];
			for (int i = 0; i < LAYER_COUNT; i++) {
				// Each layer's tile count is added to the previous start, so layerStarts holds
				// running offsets. For counts 5, 3 and 2 it becomes 0, 5, 8, 10, and tileCount
				// ends at 10, the total over all layers.
				layerStarts[i + 1] = tileCount = layerStarts[i] + stream.readShort();
				layerStates[i] = HIDE_OFF;
			}
			tileData = new short[tileCount * 3];
			// One hidden bit per tile, rounded up: 10 tiles need (10+7)>>3 = 2 bytes.
			hiddenTiles = new byte[tileCount+7 >> 3];
			for (int i = 0; i < tileData.length; i++) {
				tileData[i] = stream.readShort();
			}
			mapCols = stream.readShort();
			mapRows = stream.readShort();
			cellWidth = stream.readInt();
			cellHeight = stream.readInt();
			byte count;
			// Zones are read only for a positive count and a non-empty map, since block zones size
			// their data from mapCols*mapRows.
			if ((count = stream.readByte()) > 0 && mapCols > 0
					&& mapRows > 0) {
				zoneFlags = new byte[2 * count];
				zoneData = new Vector(count);
				for (int i = 0; i < count; i++) {
					byte type;
					int index = 2 * i;
					zoneFlags[index] = type = stream.readByte();
					zoneFlags[index + 1] = HIDE_OFF;
					if (type == TYPE_BLOCK && mapCols > 0
							&& mapRows > 0) {
						// Four cells per byte, so a 16 by 8 map reads 128>>2 = 32 bytes.
						byte[] blocks = new byte[mapCols * mapRows
								>> CELL_SHIFT];
						stream.readFully(blocks);
						zoneData.addElement(blocks);
					}
					if (type == TYPE_PLATFORM) {
						short[] rows = new short[4];
						// The file stores x, y, width and height, and slots 2 and 3 become end-x
						// and end-y: 3, 4, 5, 2 is kept as 3, 4, 8, 6, the half-open cell range
						// that fillCells stamps.
						rows[X] = stream.readShort();
						rows[Y] = stream.readShort();
						rows[Z] = (short) (stream.readShort() + rows[X]);
						rows[Z+1] = (short) (stream.readShort() + rows[Y]);
						zoneData.addElement(rows);
					}
				}
			}
			stream.close();
		} catch (Exception e) {
		}
		System.gc();
		layerPainter = new LayerPainter();
		layerPainter.init(this, LAYER_COUNT, 80, 80);
		// Sized after loading so paint can clear and mark one flag per tile.
		visited = new boolean[tileCount];
		if (tileSetId != -1) {
			tileWidth = GameUtil.getImageWidth(tileSetId);
			tileHeight = GameUtil.getImageHeight(tileSetId);
		}
		gameState.mapWidth = mapCols;
		gameState.mapHeight = mapRows;
		buildCache();
	}

	public final void getTileRect(int i, int[] dst) {
		int id;
		id = i * 3;
		GameUtil.getImageRect(tileData[id + Z], tileData[id + X],
				tileData[id + Y], dst, 0);
	}

	public final void paint(PaintContext context, byte layer) {
		int layerId;
		int x1;
		int y1;
		int x2;
		int y2;
		int tileStart, tileEnd, offset;

		// Only layer values 0, 3 and 4 map to the back, middle and front layers; any other value
		// becomes LAYER_COUNT, and nothing is drawn.
		if (layer == 0) {
			layerId = LAYER_BACK;
		} else {
			if (layer == 3) {
				layerId = LAYER_MID;
			} else {
				if (layer == 4) {
					layerId = LAYER_FRONT;
				} else {
					layerId = LAYER_COUNT;
				}
			}
		}
		if (layerId != LAYER_COUNT && getLayerState(layerId) == HIDE_OFF) {
			x1 = context.getClipX();
			y1 = context.getClipY();
			x2 = x1 + context.clipWidth;
			y2 = y1 + context.clipHeight;
			if (layerId == LAYER_BACK && tileSetId != -1) {
				// The back layer first fills the clip with copies of the tile set image on a grid
				// the size of that image, starting from the grid cell that cellIndex gives for the
				// clip's left and top edges.
				for (int x = GameUtil.cellIndex(x1, tileWidth) * tileWidth; x < x2; x += tileWidth) {
					for (int y = GameUtil.cellIndex(y1, tileHeight) * tileHeight; y < y2; y += tileHeight) {
						GameState.queueImage(context, tileSetId, x, y);
					}
				}
			}
			tileStart = layerStarts[layerId];
			tileEnd = layerStarts[layerId + 1];

			int n = 0;
			// Clears every visited flag, eight per pass while at least nine remain and then the
			// rest one by one, so flags from an earlier call never leak into this one.
			while (n < tileCount - 8) {
				visited[n++] = false;
				visited[n++] = false;
				visited[n++] = false;
				visited[n++] = false;
				visited[n++] = false;
				visited[n++] = false;
				visited[n++] = false;
				visited[n++] = false;
			}

			for (; n < tileCount; n++) {
				visited[n] = false;
			}

			// Tiles are drawn only when markTilesInView flags them in view, they lie in this layer's
			// range, and their hidden bit is clear.
			layerPainter.markTilesInView(layerId, x1, y1, x2, y2, visited);
			for (int tile = tileStart; tile < tileEnd; tile++) {
				if (visited[tile] && getTileState(tile) == HIDE_OFF) {
					offset = tile * 3;

					GameState.queueImage(context, tileData[offset + Z],
							tileData[offset + X], tileData[offset + Y]);
				}
			}
		}
	}

	/**
	 * Returns true when an overlap with solid cell (tx, ty) counts as a collision. A cell whose
	 * mode, set by the isSolid call just before, is not MODE_HOLE always counts. A MODE_HOLE cell
	 * is treated as a diagonal half whose solid corner faces its two solid neighbours, and the
	 * overlap in hit must reach past that diagonal. Example: a 16-pixel cell at 0,0 with solid
	 * left and upper neighbours, and an overlap starting at left 4, top 8, gives 8 < 16-4+0 = 12,
	 * so it counts.
	 */
	public final boolean canPass(int tx, int ty) {
		if (cellMode != MODE_HOLE) {
			return true;
		}
		// cellMode is read before these neighbour checks because each isSolid call overwrites it.
		// The corner pairs are tried in turn (left-up, right-up, right-down, left-down), and the
		// first matching pair decides.
		if (isSolid(tx - 1, ty) && isSolid(tx, ty - 1)) {
			if (hit[HIT_TOP] < inRect[HIT_BOTTOM] - hit[HIT_LEFT]
					+ inRect[HIT_LEFT]) {
				return true;
			}
		} else if (isSolid(tx + 1, ty) && isSolid(tx, ty - 1)) {
			if (hit[HIT_TOP] - inRect[HIT_TOP] < hit[HIT_RIGHT]
					- inRect[HIT_LEFT]) {
				return true;
			}
		} else if (isSolid(tx + 1, ty) && isSolid(tx, ty + 1)) {
			if (hit[HIT_BOTTOM] > inRect[HIT_BOTTOM] - hit[HIT_RIGHT]
					+ inRect[HIT_LEFT]) {
				return true;
			}
		} else if (isSolid(tx - 1, ty) && isSolid(tx, ty + 1)) {
			if (hit[HIT_BOTTOM] - inRect[HIT_TOP] > hit[HIT_LEFT]
					- inRect[HIT_LEFT]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works like canPass, but judges from the centre of the body's box in outRect. For a MODE_HOLE
	 * cell, when the centre passes the chosen corner's range checks, the centre's side of the
	 * diagonal alone decides. Otherwise the overlap counts if it is tall enough, or if the centre
	 * lies within the overlap's columns or rows.
	 */
	public final boolean canStep(int tx, int ty) {
		int centerX;
		int centerY;
		centerX = (outRect[HIT_LEFT] + outRect[HIT_RIGHT]) / 2;
		centerY = (outRect[HIT_TOP] + outRect[HIT_BOTTOM]) / 2;
		if (cellMode == MODE_HOLE) {
			if (isSolid(tx - 1, ty) && isSolid(tx, ty - 1)) {
				if (centerX >= inRect[HIT_LEFT]
						&& centerY >= inRect[HIT_TOP]) {
					if (outRect[HIT_LEFT] + centerY < inRect[HIT_LEFT]
							+ inRect[HIT_BOTTOM]) {
						return true;
					}
					return false;
				}
			} else if (isSolid(tx + 1, ty) && isSolid(tx, ty - 1)) {
				if (centerX < inRect[HIT_RIGHT]) {
					if (centerY >= inRect[HIT_TOP]) {
						if (-centerX + outRect[HIT_TOP] < -inRect[HIT_LEFT]
								+ inRect[HIT_TOP]) {
							return true;
						}
						return false;
					}
				}
			} else if (isSolid(tx + 1, ty) && isSolid(tx, ty + 1)) {
				if (centerX < inRect[HIT_RIGHT]) {
					if (centerY < inRect[HIT_BOTTOM]) {
						if (centerX + outRect[HIT_BOTTOM] > inRect[HIT_LEFT]
								+ inRect[HIT_BOTTOM]) {
							return true;
						}
						return false;
					}
				}
			} else if (isSolid(tx - 1, ty) && isSolid(tx, ty + 1)) {
				if (centerX >= inRect[HIT_LEFT]
						&& centerY < inRect[HIT_BOTTOM]) {
					if (-outRect[HIT_LEFT] + centerY > -inRect[HIT_LEFT]
							+ inRect[HIT_TOP]) {
						return true;
					}
					return false;
				}
			}
		}
		// Box width 10 gives a half of 5; an overlap 2 wide and 3 tall gives 3 >= 5-2 = 3, so it
		// counts.
		if (hit[HIT_BOTTOM] - hit[HIT_TOP] >= (outRect[HIT_RIGHT]
				- outRect[HIT_LEFT])
				/ 2 - (hit[HIT_RIGHT] - hit[HIT_LEFT])) {
			return true;
		}
		if (centerX >= hit[HIT_LEFT] && centerX < hit[HIT_RIGHT]) {
			return true;
		}
		if (centerY >= hit[HIT_TOP] && centerY < hit[HIT_BOTTOM]) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether a square of side 2*radius centred on (x, y) touches a solid cell, stopping
	 * at the first cell that counts. cellMode is reset first so it keeps no value from an earlier
	 * query. Example: x 20, y 30 and radius 5 give a box from 15 to 25 across and 25 to 35 down.
	 */
	public final boolean collides(int x, int y, int radius) {
		int minCol;
		int maxCol;
		int minRow;
		int maxRow;
		cellMode = MODE_EMPTY;
		if (zoneData == null) {
			return false;
		}
		outRect[HIT_LEFT] = x - radius;
		outRect[HIT_RIGHT] = x + radius;
		outRect[HIT_TOP] = y - radius;
		outRect[HIT_BOTTOM] = y + radius;
		// The cell range is clamped to the map so the loops never index past its edges; a box
		// wholly outside the map gives an empty range.
		minCol = Math.max(GameUtil.cellIndex(outRect[HIT_LEFT], cellWidth), 0);
		maxCol = Math.min(GameUtil.cellIndex(outRect[HIT_RIGHT], cellWidth), mapCols-1);
		minRow = Math.max(GameUtil.cellIndex(outRect[HIT_TOP], cellHeight), 0);
		maxRow = Math.min(GameUtil.cellIndex(outRect[HIT_BOTTOM], cellHeight),
				mapRows-1);
		for (int col = minCol; col <= maxCol; col++) {
			for (int row = minRow; row <= maxRow; row++) {
				if (isSolid(col, row)) {
					// inRect is the pixel rectangle of cell (col, row): column 2 with 16-pixel
					// cells spans 32 to 48.
					inRect[HIT_LEFT] = col * cellWidth;
					inRect[HIT_RIGHT] = inRect[HIT_LEFT] + cellWidth;
					inRect[HIT_TOP] = row * cellHeight;
					inRect[HIT_BOTTOM] = inRect[HIT_TOP] + cellHeight;
					if (GameUtil.rectsIntersect(outRect, inRect, hit)) {
						// If collisionMode is neither 0 nor 1, an overlap never counts.
						if (0 == collisionMode
								&& canPass(col, row)) {
							return true;
						}
						if (1 == collisionMode
								&& canStep(col, row)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Any nonzero mode is solid, MODE_HOLE included, so callers read the exact value from
	 * cellMode. When getCell throws, cellMode keeps its earlier value.
	 */
	public final boolean isSolid(int tx, int ty) {
		try {
			// Builds blockMap only if setZoneState cleared it. An index outside the array throws
			// and counts as empty.
			buildCache();
			cellMode = getCell(tx, ty);
			if (MODE_EMPTY == cellMode) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Stores the flag beside the zone's type and drops blockMap, so the next isSolid rebuilds it
	 * with the zone shown or hidden.
	 */
	public final void setZoneState(int index, byte flag) {
		int id = 2 * index + 1;
		zoneFlags[id] = flag;
		clearCache();
	}
	
	public final byte getZoneState(int index) {
		return zoneFlags[2 * index + 1];
	}
	
	public final void setLayerState(int index, byte flags) {
		layerStates[index] = flags;
	}
	
	public final byte getLayerState(int i) {
		return layerStates[i];
	}

	/**
	 * Flag 1 hides tile i and flag 0 shows it; other values change nothing. Tile 10 is bit 2 of
	 * byte 1.
	 */
	public final void setTileState(int i, byte flag) {
		if (flag == 1) {
			hiddenTiles[i>>3] |= 1 << (i&7);
		}
		if (flag == 0) {
			hiddenTiles[i>>3] &= ~(1 << (i&7));
		}
	}

	public final byte getTileState(int i) {
		if (((hiddenTiles[i>>3] >> (i&7)) & 1) == 1) {
			return 1;
		}
		return 0;
	}

	public final void clearCache() {
		blockMap = null;
	}

	/**
	 * Starts from a zeroed map, copies in the cells of the first visible block zone, then stamps
	 * every visible platform rectangle over it as MODE_BLOCK. With no visible block zone, only the
	 * platforms are solid.
	 */
	private void buildCache() {
		if (blockMap != null) {
			return;
		}
		if (null == zoneData) {
			return;
		}
		int n;
		n = mapCols * mapRows >> CELL_SHIFT;
		if (null == blockMap) {
			blockMap = new byte[n];
		}
		for (int i = 0; i < zoneData.size(); i++) {
			if (getZoneState(i) == HIDE_OFF && zoneFlags[2*i+X] == TYPE_BLOCK) {

				System.arraycopy((byte[]) zoneData.elementAt(i), 0, blockMap, 0, n);

				break;
			}
		}
		for (int j = 0; j < zoneData.size(); j++) {
			if (getZoneState(j) == HIDE_OFF && zoneFlags[2*j+X] == TYPE_PLATFORM) {
				short[] rects = (short[]) zoneData.elementAt(j);
				fillCells(rects[0], rects[1], rects[2], rects[3],
						MODE_BLOCK);
			}
		}
	}

	// two bits per cell, four cells per byte, first cell in the high bits
	public final void fillCells(int x1, int y1, int x2, int y2, byte value) {
		int shift;
		for (int x = x1; x < x2; x++) {
			for (int y = y1; y < y2; y++) {
				// Cell index 5 sits in byte 1 with shift 6-2*1 = 4; its two bits are cleared and
				// then value is ORed in, so value must fit in two bits.
				shift = (6 - 2 * (((x + y * mapCols))&CELL_MASK));
				blockMap[((x + y * mapCols)) >> CELL_SHIFT] &= ~(3 << shift);

				blockMap[((x + y * mapCols)) >> CELL_SHIFT] |= value << shift;
			}
		}
	}

	private byte getCell(int tx, int ty) {
		if (null == blockMap) {
			return MODE_EMPTY;
		}
		// Shifting the byte left by two bits per slot and masking to eight bits brings the cell's
		// bits to the top, and >>6 keeps those two: slot 1 of 0x30 gives 0xC0, then 3.
		return (byte) (((blockMap[(tx + ty * mapCols) >> CELL_SHIFT] << 2 * (((tx
				+ ty * mapCols))&CELL_MASK)) & 0xff) >> 6);
	}

	public final void toCell(int[] dst, int[] src) {
		dst[X] = GameUtil.cellIndex(src[X], cellWidth);
		dst[Y] = GameUtil.cellIndex(src[Y], cellHeight);
	}

	/**
	 * Gives the pixel centre of a cell with z set to 0: cell 2, 1 with 16-pixel cells gives 40,
	 * 24.
	 */
	public final void toWorld(int[] dst, int[] src) {
		dst[X] = src[X] * cellWidth + cellWidth / 2;
		dst[Y] = src[Y] * cellHeight + cellHeight / 2;
		dst[Z] = 0;
	}

	// the same members under the other names that the game calls them by
}
