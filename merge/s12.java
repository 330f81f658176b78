	// ==== piece 12 (GameState.12.java) ====
	/**
	 * Central game controller: it owns the state machine (the current state id is kept in maxSlots),
	 * the camera and viewport, the visible sprite list and the layered draw queue.
	 */
	public int ambientColor;

	// viewport position when the sprite list was last rebuilt
	public int lastRow;

	public int[][] transformMatrix = new int[8][3];

	// view clip
	public int clipY;
	public int budget;

	public short selectedId;
	public boolean loaded = false;
	public short[] textIds;
	private static final int[] defaultKeys = {12, 11};
	private int[][] paths;
	private int[][] routes;
	private int[] queue;
	private int queueSize;
	private int queueHead;
	public int amount;
	public int stage;
	public int round;
	public int turn;
	public int day;
	public int posX;
	public int posY;
	public int[] stats = new int[19];
	private int[][][] tables;
	public int[] statLimits = new int[19];
	public int pendingIndex = -1;
	public Vector tasks;
	public int taskCount;
	public int scrollLimit;
	public int dialogArg;
	public int choice;
	public int choiceCount;
	public int option;
	public int pendingEvent = -1;
	public int eventArg;
	public int lockCount;
	public int lockTimer;
	public boolean paused2;
	public int pauseIndex;
	public int weather;
	public int season;
	public long lastTime;
	public static short[][][] frameData;
	public int inputLength;
	public int goal;
	public int progress;
	public int penalty;
	public boolean updated = false;
	public int originX;
	public int originY;
	public int rowStart = 0;
	public int colStart = 0;
	public static int moreGamesMode = 0;

	/**
	 * Reads how the "more games" link is configured in the application properties.
	 */
	public final void readMoreGamesSettings() {
		final String impl = GameUtil.midlet.getAppProperty("MoreGames_Impl");
		final String wapUri = GameUtil.midlet.getAppProperty("MoreGames_WAP_URI");
		if (impl == null) {
			return;
		}
		String mode;
		if (!(mode = impl.toLowerCase().trim()).equals("static") && !mode.equals("wap") && !mode.equals("wapstatic")) {
			moreGamesMode = 0;
			moreGamesUrl = null;
			return;
		}
		if (mode.equals("wap")) {
			if (wapUri != null && !wapUri.trim().equals("")) {
				moreGamesMode = 2;
				moreGamesUrl = wapUri.trim();
				return;
			}
			moreGamesMode = 0;
			moreGamesUrl = null;
			return;
		}
		if (mode.equals("wapstatic")) {
			if (wapUri != null && !wapUri.trim().equals("")) {
				moreGamesMode = 2;
				moreGamesUrl = wapUri.trim();
				return;
			}
			moreGamesMode = 1;
			moreGamesUrl = null;
			return;
		}
		if (mode.equals("static")) {
			moreGamesMode = 1;
			moreGamesUrl = null;
		}
	}

	public GameState(final MIDlet dlet) {
		super(dlet);
	}

	public final void initialize() throws IOException {
		super.initialize();
		instance = this;
		GameUtil.initGraphics();
		loadResources();
		initScreen();
		GameUtil.initKeys();
		GameUtil.loadIndex(getClass().getResourceAsStream("/idx.all"));

		// read the packed game data
		DataInputStream stream;
		GameUtil.readImageTable(stream = new DataInputStream(getClass().getResourceAsStream("/bin.all")));
		GameUtil.readStringTable(stream);
		readUnitTemplates(stream);
		readShapes(stream);
		readEffects(stream);
		loadEnemies(stream);
		readMaps(stream);
		loadObjectTypes(stream);
		readStats2(stream);
		readStats(stream);
		loadTables(stream);
		readScenes(stream);
		readQuests(stream);
		readUpgrades(stream);
		readActions(stream);
		readEvents(stream);
		readRefs(stream);
		readActionTable(stream);
		readTriggers(stream);
		readLocations(stream);
		stream.close();

		initSavedSlots();
		resetState();
		loadSavedState();
		readMoreGamesSettings();
		GameUtil.loadImageGroup(37);
		GameUtil.loadImageGroup(2);
		GameUtil.loadImageGroup(0);
		GameUtil.loadImageGroup(21);
		GameUtil.updateLoader(false, 80, 100);
		GameUtil.startTime = currentTime();
		setState(24, null);
	}

	public final void shutdown() {
		setState(30, null);
		releaseResources();
		GameUtil.stopSounds(true);
		super.shutdown();
	}

	public final synchronized void onHide() {
		super.onHide();
		if (instance != null && !paused2) {
			pauseGame();
		}
	}

	/**
	 * A record whose leading byte is not the version written by saveState is ignored and the
	 * current state kept. A read that throws may already have applied part of the record, so the
	 * whole state is reset.
	 */
	public final void loadSavedState() {
		final DataInputStream in = GameUtil.openRecord("simscastaway");
		if (null == in) {
			return;
		}

		try {
			if (21 == in.readByte()) {
				loadState(in);
			}
			in.close();
		} catch (Exception ignored) {
			resetState();
		}
	}

	/**
	 * Writes the version byte first, then the state, under the same record name loadSavedState
	 * opens; both sides must change together. A failed save is dropped silently.
	 */
	public final void saveState() {
		try {
			final ByteArrayOutputStream out_stream = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(out_stream);
			out.writeByte(21);
			saveState(out);
			GameUtil.writeRecord("simscastaway", out_stream);
		} catch (Exception ignored) {
			// ignore save errors
		}
	}

	/**
	 * The pending event fires before saving so that its result is part of the written state.
	 */
	public final void openInventory() {
		if (-1 != pendingEvent) {
			triggerEvent(pendingEvent);
		}
		saveState();
		queueText(getString(5));
	}

	public final void ensureOverlay() {
		if (null == overlay) {
			overlay = new LevelMap();
		}
	}

	public final void prepareLoad() {
		System.gc();
		GameUtil.loadImageGroup(5);
		GameUtil.updateLoader(true, 50, 900);
		loaded = true;
	}

	/**
	 * Compares the argument arrays by reference, so a request with a new array holding equal
	 * values still counts as a change.
	 */
	public final boolean isStateChanged() {
		if (maxSlots2 == maxSlots && currentArgs == requestedArgs) {
			return false;
		}
		return true;
	}

	/**
	 * While lockCount is positive the request is dropped, not deferred. States with bit 0x10 clear
	 * load scene assets from cargs[0], so they need a non-null cargs. For example, 47 & 0x10 is 0,
	 * so it loads assets, while 24 & 0x10 is 0x10, so it skips them.
	 */
	public final void setState(final int dest, final int[] cargs) {
		if (0 < lockCount) {
			return;
		}

		// leave the current state
		exitState();
		// During the switch the state reads as 16, which paintState draws as the loading screen.
		// It stays 16 until enterState returns.
		maxSlots = 0x10;

		if (0 == (dest & 0x10)) {
			loadSceneAssets(sceneImages(cargs[0]), sceneSounds(cargs[0]));
			if (!loaded) {
				prepareLoad();
			}
		}

		// set state
		resetFields();
		maxSlots2 = dest;
		currentArgs = cargs;
		requestedArgs = cargs;
		enterState(dest);
		maxSlots = dest;

		if (0 == (dest & 0x10)) {
			beginTransition(true);
		}
	}

	public final void requestState(final int dest, final int[] params) {
		maxSlots2 = dest;
		requestedArgs = params;
	}

	public final void resetFields() {
		super.resetFields();

		closePopup();

		// reset UI defaults
		flags = 0;
		clipX = 0;
		clipY = 0;
		focusX = 0;
		focusY = 0;
		lastRow = -1;
		baseX = -1;
		baseY = 0;
		offsetY = 0;
		phase2 = clipWidth = GameUtil.screenWidth;
		cardHeight = budget = GameUtil.screenHeight;

		clearEffects();
		resetMessages();
		clearTextQueue();

		// get rid of any buffered actions
		while (null != pollAction()) {
		}

		paused2 = false;
	}

	/**
	 * Changes the current state to the given state.
	 *
	 * @param state the new state.
	 */
	public final void enterState(final int state) {
		GameUtil.clearKeys();
		resetDisplay();
		clearSlots();

		switch (state) {
			case 17:
				openMainMenu();
				break;

			case 19:
				showMessage();
				break;

			case 20:
				startTextEntry();
				break;

			// scene setup
			case 23:
				enterScene(0);
				break;

			case 24:
				resetMenu();
				break;

			// restore screenshot screen setup
			case 25:
				applyRestoreState(true);
				break;

			case 26:
				enterScene(1);
				break;

			case 27:
				enterScene(3);
				break;

			case 28:
				enterEnding();
				break;

			case 29:
				enterStats();
				break;

			case 47:
				initLevel();
				break;

			default:
				break;
		}
	}

	public final void exitState() {
		switch (maxSlots) {
			case 17:
				closeMenu();
				break;

			case 19:
				closeText();
				break;

			case 20:
				stopTextEntry();
				break;

			// cut scene setup
			case 23:
			case 26:
			case 27:
				exitScene();
				break;

			case 25:
				leaveRestore();
				break;

			case 28:
				exitEnding();
				break;

			case 29:
				exitStats();
				break;

			case 47:
				exitLevel();
				break;

			default:
				break;
		}
		// clear draw list
		drawList.clear();

		// clear game objects
		clearObjects();
	}

	/**
	 * Does nothing while a requested state has not yet been applied by refreshState.
	 */
	public final void updateState(final int delta) {
		if (isStateChanged()) {
			// defer state change
			return;
		}
		if (0 < lockCount) {
			updateLock();
			return;
		}

		switch (maxSlots) {
			case 17:
				handleMenuInput();
				break;

			case 19:
				updateTextScreen();
				break;

			case 20:
				handleTextInput();
				break;

			case 23:
			case 26:
			case 27:
				advanceFrame(delta);
				break;

			case 24:
				moveMenuSelection(delta);
				break;

			case 25:
				updateOutfit(delta);
				break;

			case 28:
				updateEnding(delta);
				break;

			case 29:
				updateStats(delta);
				break;

			case 47:
				updateGame(delta);
				break;

			default:
				break;
		}
	}

	/**
	 * The in-game update of state 47: walk input, the level and its sprites, needs and HUD.
	 */
	public final void updateGame(final int delta) {
		updateInput(delta);
		updateLevel(delta);
		updateNeeds(delta);
		updateHud(delta);
	}

	public final void paintState(final PaintContext g) {
		if (0 < lockCount) {
			paintLock(g);
			return;
		}

		switch (maxSlots) {
			case 16:
				paintLoading(g);
				break;

			case 17:
				drawMainMenu(g);
				break;

			case 19:
				drawMessages(g);
				break;

			case 20:
				drawTextEntry(g);
				break;

			case 23:
			case 26:
			case 27:
				drawFrame(g);
				break;

			case 24:
				drawSoundPrompt(g);
				break;

			case 25:
				drawOutfit(g);
				break;

			case 28:
				drawEnding(g);
				break;

			case 29:
				drawStats(g);
				break;

			case 47:
				drawOverlay(g);
				break;

			default:
				break;
		}
	}

	private void paintLoading(final PaintContext g) {
		g.color = 0;
		g.fillRect(g.getClipX(), g.getClipY(), g.clipWidth, g.clipHeight);
		GameUtil.drawText(g, getString(0), 1, g.clipWidth / 2, g.clipHeight / 2, 3, 0xffffff);
	}

	public final void drawPopup(final PaintContext g, final int height) {
		g.color = 0;
		g.fillRect(g.getClipX(), g.getClipY(), g.clipWidth, height);
		if (0 != bottomBarMode()) {
			g.fillRect(g.getClipX(), g.getClipY() + g.clipHeight - height, g.clipWidth, height);
		}
	}

	public final void suspendGame() {
		if (0 != (0x20 & maxSlots)) {
			closeOverlays();
			setSoftKeys(15, 17);
		}
		System.gc();
	}

	/**
	 * When quit is false the switch to state 28 is only requested here; it takes effect on a later
	 * refreshState.
	 */
	public final void leaveGame(final boolean quit) {
		if (0 != (0x20 & maxSlots)) {
			pollAction();
		}
		if (isPopupOpen()) {
			closePopup();
		}
		if (quit) {
			quitToMenu();
		} else {
			requestState(28, null);
		}
		closeOverlays();
	}

	public final void tick(final int delta) {
		// update input
		if (0 == lockCount) {
			updateInput(false, delta);
			update(delta);
		}

		// update sprites only while no state is loading
		if (!paused2 && 0 == lockCount && !topAllowsInput() && 0 == (maxSlots & 0x10)) {
			updatePopup(delta);
			updateSprites(delta);
		}

		// check for pause
		if (!paused2 && (0 != (maxSlots & 0x20) && GameUtil.isKeyPressed(-8) && !topAllowsInput() && 0 == lockCount
				|| GameUtil.isKeyPressed(-6) && super.softKeys[0] == 15)) {
			// pause game
			GameUtil.clearKeys();
			pauseGame();
		}

		if (0 == lockCount && 47 == maxSlots && !paused2 && !topAllowsInput() && -1 == lastSlot) {
			if (GameUtil.isKeyPressed(-7) && super.softKeys[1] == 17) {
				GameUtil.clearKeys();
				queueSimple(6);
			} else if (GameUtil.isKeyPressed(35)) {
				GameUtil.clearKeys();
				queueAction(5, new Boolean(true));
			}
		}

		// check for pause
		if (paused2) {
			updatePause();
		} else if (!topAllowsInput()) {
			// update cut scene or menu
			updateState(delta);
			updateInput(true, delta);

			if (0 == lockCount) {
				checkTriggers();
			}
		}

		updateTextTimer(delta);

		if (paused2) {
			return;
		}

		// update camera position
		updateCamera(false);

		// update viewport position
		updateViewport(delta, true);

		// only update sprites list when camera moves
		if (30 < Math.abs(index - lastRow) || 30 < Math.abs(cardLeft - baseX)) {
			entries2.removeAllElements();
			final int centerX = index + GameUtil.screenWidth / 2;
			final int centerY = cardLeft + GameUtil.screenHeight / 2;
			final Vector s = objects;
			for (int i = 0, slen = s.size(); i < slen; ++i) {
				final Sprite sprite = (Sprite) s.elementAt(i);

				if (0 != (sprite.data.attributes & 0x40)) {
					// always keep sprites marked as always visible
					entries2.addElement(sprite);
					continue;
				}

				sprite.getPosition(scratchPos, 1);

				// check range
				final int xrange = Math.abs(scratchPos[0] - centerX) - (GameUtil.screenWidth) / 2;
				final int yrange = Math.abs(scratchPos[1] - centerY) - (GameUtil.screenHeight) / 2;
				if (160 < xrange || 160 < yrange) {
					// remove not visible
					sprite.state |= 0x40;
					continue;
				}

				// add visible sprites
				sprite.state &= (~0x40);
				entries2.addElement(sprite);
			}

			updateCullRect(centerX, centerY);
			lastRow = index;
			baseX = cardLeft;
		}
	}

	public final void refreshState(final int delta) {
		if (topAllowsInput() || !isStateChanged()) {
			return;
		}

		setState(maxSlots2, requestedArgs);
	}

	public final void updateSprites(final int delta) {
		if (0 != (flags & 0x20000)) {
			// don't update sprites
			return;
		}

		final Vector s = entries2;
		for (int i = 0, slen = s.size(); i < slen; ++i) {
			((Sprite) s.elementAt(i)).update(delta);
		}
	}

	public final void updateCamera(final boolean force) {
		if (!force && 0 != (flags & 0x10000)) {
			// camera locked
			return;
		}

		// default to the current camera position without the bias
		int x = focusX - baseY;
		int y = focusY - cameraY;

		if (0 == (flags & 0x400)) {
			// use sprite current positions to update camera coordinates

			scratchPos[0] = scratchPos[1] = 0;
			int weight = 0;

			// calculate center of sprite focus
			final Vector s = objects;
			for (int i = 0, slen = s.size(); i < slen; ++i) {
				final Sprite sprite;

				if (0 != (sprite = (Sprite) s.elementAt(i)).cameraWeight) {
					sprite.getPosition(slotCounts, 2);
					scratchPos[0] += sprite.cameraWeight * slotCounts[0];
					scratchPos[1] += sprite.cameraWeight * slotCounts[1];
					weight += sprite.cameraWeight;
				}
			}

			// update camera to center
			if (0 != weight) {
				x = scratchPos[0] / weight;
				y = scratchPos[1] / weight;
			}
		} else {
			// use the explicit camera target
			getCameraCell(scratchPos);
			x = scratchPos[0];
			y = scratchPos[1];
		}

		// apply the bias
		int dx = x + baseY;
		int dy = y + cameraY;

		if (0 != (flags & 0x1000)) {
			// apply the transform
			scratchPos[0] = dx;
			scratchPos[1] = dy;
			GameUtil.transformPoint(transformMatrix, scratchPos, slotCounts, force);
			dx = slotCounts[0];
			dy = slotCounts[1];
		}

		// set camera position
		focusX = dx;
		focusY = dy;
	}

	public final void setOffset(final int x, final int y) {
		baseY = x;
		cameraY = y;
	}

	public final void clearOffset() {
		baseY = 0;
		cameraY = 0;
	}

	public final void centerCamera() {
		updateCamera(true);
		updateViewport(0, true);
	}

	/**
	 * The viewport origin is the projected focus minus half the view size, so the focus sits at
	 * the centre of the view.
	 */
	public final void updateViewport(final int delta, final boolean force) {
		final int x = GameState.projectX(focusX, focusY, 0);
		final int y = GameState.projectY(focusX, focusY, 0);
		final int dx = x - phase2 / 2;
		final int dy = y - cardHeight / 2;

		if (dx != index || dy != cardLeft || !force) {
			index = dx;
			cardLeft = dy;
		}
	}

	/**
	 * Returns false when nothing was drawn for this frame: either the locale menu was shown, or a
	 * state change is still pending.
	 */
	public final boolean render(final PaintContext g) {
		if (!active) {
			paintLanguageMenu(g);
			return false;
		}

		if (0 == lockCount) {
			// skip drawing while a state change is pending
			if (!topAllowsInput() && isStateChanged()) {
				return false;
			}

			if (!hasBlockingAction()) {
				resetClip(g);

				// render layers bottom to top
				renderLayer(g, 0, true, false);
				renderLayer(g, 1, true, false);
				renderLayer(g, 2, true, false);
				renderLayer(g, 3, true, true);
				renderLayer(g, 4, true, false);

				setViewClip(g);
			}

			paintPending(g, 1);
		}

		if (!hasBlockingAction()) {
			paintState(g);
		}

		paintPending(g, 4);
		paintPopupIfOpen(g);

		// paint pause
		if (paused2) {
			drawPauseMenu(g);
		}

		return true;
	}

	/**
	 * clip sets batchMode and batch sets sortMode for queueDraw. The queue is flushed only when
	 * both are true. The return value is always null.
	 */
	public final DrawQueue renderLayer(final PaintContext g, final int layer, final boolean clip,
						  final boolean batch) {
		// reset draw queue
		batchMode = clip;
		sortMode = batch;
		drawList.clear();

		// draw base layer
		if (0 == layer && (flags & 0x100) != 0) {
			g.color = ambientColor;
			g.fillRect(index, cardLeft, this.clipWidth, budget);
		}

		// draw level tiles
		if (null != overlay) {
			overlay.paint(g, (byte) layer);
		}

		// render sprites
		final Vector s = entries2;
		for (int i = 0, slen = s.size(); i < slen; ++i) {
			((Sprite) s.elementAt(i)).drawLayer(g, (byte) layer);
		}

		// flush draw queue
		if (clip && batch) {
			for (int i = 0; i < drawList.size; i += 9) {
				drawQueued(g, drawList, i);
			}
		}

		return null;
	}

	// queue of drawn objects
	public static DrawQueue drawList = new DrawQueue();
	/**
	 * This is a one-shot sort key for the next queueDraw. When it is -1 the image index is used
	 * instead, and it is reset after every queued draw.
	 */
	public static int lastRecordId = -1;

	public static boolean batchMode;
	public static boolean sortMode;

	public static final void queueDraw(final PaintContext g, final int x, final int y, final int colorIdx) {
		if (batchMode && !sortMode) {
			GameUtil.drawImage(g, x, y, colorIdx);
			return;
		}

		if (-1 == lastRecordId) {
			lastRecordId = colorIdx;
		}

		int index = drawList.size;
		if (sortMode) {
			// insert after all entries with a lower or equal sort key
			index = 0;
			while (index < drawList.size && drawList.data[index + 3] <= lastRecordId) {
				index += 9;
			}
		}

		drawList.insert(9, index);

		drawList.data[index++] = x;
		drawList.data[index++] = y;
		drawList.data[index++] = colorIdx;
		drawList.data[index++] = lastRecordId;
		drawList.data[index++] = GameUtil.currentPalette;
		drawList.data[index++] = g.getClipX();
		drawList.data[index++] = g.getClipY();
		drawList.data[index++] = g.clipWidth;
		drawList.data[index] = g.clipHeight;

		lastRecordId = -1;
	}

	/**
	 * Applies the clip and palette saved with the entry, then restores the previous clip and the
	 * default palette (-1) so later draws are unaffected.
	 */
	public final void drawQueued(final PaintContext g, final DrawQueue drawList, final int p) {
		final int ax = g.getClipX();
		final int ay = g.getClipY();
		final int aw = g.clipWidth;
		final int ah = g.clipHeight;
		g.intersectClip(drawList.data[p + 5], drawList.data[p + 6], drawList.data[p + 7], drawList.data[p + 8]);
		GameUtil.setPalette(drawList.data[p + 4]);
		GameUtil.drawImage(g, drawList.data[p + 0], drawList.data[p + 1], drawList.data[p + 2]);
		GameUtil.setPalette(-1);
		g.setClip(ax, ay, aw, ah);
	}

	public final void paintHud(final PaintContext g) {
		// draw left button
		if (0 <= super.softKeys[0]) {
			GameUtil.drawImage(g, 82, 33, 230);
			GameUtil.drawStyledText(g, getString(super.softKeys[0]), 1, 33, 231, 3, 0xffffff, 0);
		}

		// draw right button
		if (0 <= super.softKeys[1] && (menuStack.empty() || mainMenu != menuStack.peek())) {
			GameUtil.drawImage(g, 82, 287, 230);
			final boolean my = (-1) != this.focusIndex && (super.softKeys[1] == 17);
			GameUtil.drawStyledText(g, getString(super.softKeys[1]), 1, 287, 231, 3, ((false == my) ? 0xffffff : 0xfc7171), 0);
		}
	}

	/**
	 * Returns either a Sprite or the overlay LevelMap. Only sprites in the culled visible list are
	 * tested, and sprites are checked before the map.
	 */
	public final Object findSpriteAt(final int x, final int y, final int radius, final boolean cull, final boolean scull, final Sprite except, int mask, final int mask2) {
		if (scull) {
			final Vector s = entries2;
			for (int i = 0, slen = s.size(); i < slen; ++i) {
				final Sprite sprite;
				if ((sprite = (Sprite) s.elementAt(i)) != except && sprite.hasFlag(mask) && !sprite.hasFlag(mask2) && sprite.hitTest(x, y, radius)) {
					return sprite;
				}
			}
		}
		if (cull && null != overlay && overlay.collides(x, y, radius)) {
			return overlay;
		}
		return null;
	}

	/**
	 * The test is inclusive at the left and top edges and exclusive at the right and bottom edges.
	 */
	public final boolean containsPoint(final int x, final int y) {
		return (x >= index && x < index + phase2 && y >= cardLeft && y < cardLeft + cardHeight);
	}

	// Helper to test whether a sprite's world position is within the camera view.
	public final boolean containsSprite(final Sprite sprite) {
		sprite.getPosition(cachedInts, 1);
		return containsPoint(cachedInts[0], cachedInts[1]);
	}

	/**
	 * The height argument is not used for x.
	 */
	public static final int projectX(final int courseX, final int courseY, final int height) {
		return GameUtil.fromFixed(GameUtil.fixedMul(courseX, defaultTable[0]) + GameUtil.fixedMul(courseY, defaultTable[2]));
	}

	public static final int projectY(final int courseX, final int courseY, final int height) {
		return GameUtil.fromFixed(GameUtil.fixedMul(courseX, defaultTable[1]) + GameUtil.fixedMul(courseY, defaultTable[3])) - (height >> 12);
	}

	public static final int projectXArr(final int[] projection) {
		return GameState.projectX(projection[0], projection[1], projection[2]);
	}

	public static final int projectYArr(final int[] projection) {
		return GameState.projectY(projection[0], projection[1], projection[2]);
	}

	/**
	 * Uses table entries 4 to 7 for grid coordinates; entries 0 to 3 are used for the fixed-point
	 * projection above.
	 */
	public static final int gridToIsoX(final int courseX, final int courseY) {
		return GameUtil.fixedMul(GameUtil.toFixed(courseX), defaultTable[4]) + GameUtil.fixedMul(GameUtil.toFixed(courseY), defaultTable[6]);
	}

	public static final int gridToIsoY(final int courseX, final int courseY) {
		return GameUtil.fixedMul(GameUtil.toFixed(courseX), defaultTable[5]) + GameUtil.fixedMul(GameUtil.toFixed(courseY), defaultTable[7]);
	}

	public static final void projectInto(final int col, final int row, final int[] results) {
		results[0] = GameState.gridToIsoX(col, row);
		results[1] = GameState.gridToIsoY(col, row);
		results[2] = 0;
	}

	/**
	 * Undoes the world translation applied by resetClip; the two calls must stay paired around the
	 * layer drawing in render.
	 */
	public final void setViewClip(final PaintContext g) {
		// set draw coordinates
		g.translate(index - clipX, cardLeft - clipY);

		// set clipping area
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
	}

	public final void resetClip(final PaintContext g) {
		g.setClip(clipX, clipY, clipWidth, budget);
		g.translate(clipX - index, clipY - cardLeft);
	}

	/**
	 * Before the game is active, input goes to the locale menu handler instead of the state
	 * handlers.
	 */
	public final void updateStep(final int delta) {
		if (!active) {
			languageMenuKey(delta);
			return;
		}

		switch (maxSlots) {

		case 20:
			cycleKeyChar(delta);
			break;

		case 47:
			handleGameKey(delta);
			break;

		default:
			break;
		}
	}
