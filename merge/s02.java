	// ==== piece 02 (GameState.2.java) ====
	public static int[] tempTriple = new int[3];
	public static int[] scratchTriple = new int[3];
	public static int[] tempRect = new int[4];
	public static int[] scratchRect = new int[4];

	public int focusX;
	public int focusY;
	public int baseX;
	public int baseY;
	public int holdTimer;
	public int zoneState;
	public int cardHeight;
	public int clipX;
	public int clipWidth;
	public int clipHeight;
	public int cellSize = 16;
	public boolean redrawPending = false;
	public int stepCount;
	public Vector messageQueue = new Vector();
	public Sprite currentEntity;
	public short[] mapTiles;
	public byte[] mapFlags;
	public String[] labels;
	public String[] extraLabels;
	public int[][] sceneInfo;
	public int[][] moodScores;
	public int[][][] sceneFrames;
	public int lastIndex2 = -1;
	public int frameIndex2;
	public int energy3;

	private static final int[] actionCodes = { 12, 11 };

	public int depth;
	public int cursor = -1;
	public int questTimer;

	public boolean bonusActive;
	public int actionStep;
	public int menuOffset;
	public int messages = -1;
	public int[] counts;
	public int usedAction;
	public int sceneCounter = 0;
	public boolean evaluateMood;
	public byte[][] rawData = null;
	public int timerValue;
	public int bonus2;
	public int failures;
	public Stack stateStack = new Stack();
	public int axisY = 0;
	public Hashtable cache;
	public Vector pendingList;
	public int noticeCount;
	public int menuDelta;
	public char lastChar;
	public static int globalState;
	private short[][][][] animationData;
	public int[][] finalTable;

	public final void loadLanguage(int index) throws java.io.IOException
	{
		languageIndex = index;

		// If the resource fails to open or read, labels stays null, active is not set, and
		// getString throws.
		labels = null;

		DataInputStream dis = openStringsStream(index);

		labels = readStrings(dis);

		dis.close();

		active = true;

		loadCurrent();
	}

	public final String getString(int index)
	{
		// An index outside the loaded set returns null instead of throwing.
		if (index >= 0 && index < labels.length)
		{
			return labels[index];
		}

		return null;
	}

	//----------------------------------------------------------------
	// * MovieState2
	//----------------------------------------------------------------
	public final void readScenes(DataInputStream dis) throws java.io.IOException
	{
		sceneInfo = new int[dis.readShort()][2];
		sceneFrames = new int[sceneInfo.length][][];
		moodScores = new int[sceneInfo.length][];

		for (int i = 0; i < sceneFrames.length; i++)
		{
			// Читаем информацию о сцене

			sceneInfo[i][0] = dis.readInt();
			sceneInfo[i][1] = dis.readBoolean() ? 1 : 0;

			// Читаем группы

			moodScores[i] = readIntArray(dis);

			// Читаем кадры

			sceneFrames[i] = new int[dis.readShort()][3];

			for (int j = 0; j < sceneFrames[i].length; j++)
			{
				// Читаем информацию о кадре

				sceneFrames[i][j][0] = dis.readShort();
				sceneFrames[i][j][1] = dis.readInt();
				sceneFrames[i][j][2] = dis.readShort();
			}
		}

		// Сбрасываем значение индекса сцены

		lastIndex2 = -1;
	}

	public final void enterScene(int index)
	{
		lastIndex2 = index;
		frameIndex2 = 0;
		energy3 = 0;

		for (int i = 0; i < moodScores[lastIndex2].length; i++)
		{
			loadResource(moodScores[lastIndex2][i]);
		}

		setTransition(false, 0, 0);

		super.sceneBackground = sceneInfo[lastIndex2][0];

		// Уведомление о сбросе камеры

		setCamera(-1, -1);

		// Проигрываем звуки сцен

		if (1 == lastIndex2)
		{
			playSound(1);
		}
	}

	public final void exitScene()
	{
		// Выключаем музыку заставки

		if (1 == lastIndex2)
		{
			setPaused(true);
		}

		// This undoes enterScene: the groups it enabled are disabled, and the stage is reapplied
		// afterwards.
		super.reset();

		super.sceneBackground = sceneInfo[lastIndex2][0];

		for (int i = 0; i < moodScores[lastIndex2].length; i++)
		{
			unloadResource(moodScores[lastIndex2][i]);
		}

		setTransition(false, 0, 0);

		lastIndex2 = -1;
	}

	public final void advanceFrame(int delta)
	{
		// Once the last frame has passed, every call runs skipScene until the scene changes.
		// enterScene must have set lastIndex2 to a valid scene first.
		if (frameIndex2 >= sceneFrames[lastIndex2].length)
		{
			skipScene();

			return;
		}

		energy3 += delta;

		int temp = frameIndex2;

		// A frame's first field is how long it lasts, in the same units as delta. When the frame
		// changes, energy3 is reset to 0 and any overshoot is dropped: with a duration of 100 and
		// deltas of 60, the frame advances on the second call and the extra 20 is not carried
		// over.
		if (energy3 >= sceneFrames[lastIndex2][frameIndex2][0])
		{
			frameIndex2++;
		}

		// Key 8 skips the whole scene only when the scene's second field, read as a boolean, is 1.
		// The next advanceFrame call then sees frameIndex2 at the end and runs skipScene.
		if (isKeyPressed(8) && 0 != sceneInfo[lastIndex2][1])
		{
			frameIndex2 = sceneFrames[lastIndex2].length;
		}

		if (temp != frameIndex2)
		{
			super.sceneBackground = sceneInfo[lastIndex2][0];

			energy3 = 0;
		}
	}

	public final void drawFrame(PaintContext paintContext)
	{
		if (frameIndex2 >= sceneFrames[lastIndex2].length)
		{
			return;
		}

		int workSpaceX = paintContext.getX();
		int workSpaceY = paintContext.getY();
		int workSpaceWidth = paintContext.clipWidth;
		int workSpaceHeight = paintContext.clipHeight;

		int workSpaceCenterX = workSpaceX + workSpaceWidth / 2;
		int workSpaceCenterY = workSpaceY + workSpaceHeight / 2;

		int[] frame = sceneFrames[lastIndex2][frameIndex2];

		paintContext.color = frame[1];

		paintContext.setClip(workSpaceX, workSpaceY, workSpaceWidth, workSpaceHeight);

		int imageIndex = frame[2];

		switch (lastIndex2)
		{
			case 0:
			{
				// In scene 0, image 1284 is replaced by the icon of the current string set.
				if (1284 == imageIndex)
				{
					imageIndex = iconIds[languageIndex];
				}

				break;
			}

			case 4:
			case 6:
			{
				// Scenes 4 to 7 draw image 1285 under the frame's own image.
				drawImage(paintContext, 1285, workSpaceCenterX, workSpaceCenterY);

				break;
			}

			case 5:
			case 7:
			{
				drawImage(paintContext, 1285, workSpaceCenterX, workSpaceCenterY);

				paintContext.color = 0;

				// Scenes 5 and 7 reset the color and clip to the full 320x240 area before the
				// frame image is drawn.
				paintContext.setClip(0, 0, 320, 240);

				setPalette(-1);

				break;
			}
		}

		// An image index of -1 means the frame has no image.
		if (-1 != imageIndex)
		{
			drawImage(paintContext, imageIndex, workSpaceCenterX, workSpaceCenterY);
		}
	}

	public final void skipScene()
	{
		switch (lastIndex2)
		{
			case 0:
			{
				requestState(17, null);

				break;
			}

			case 1:
			{
				startCurrentLevel();

				break;
			}

			case 2:
			{
				requestState(27, null);
			}

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			{
				popAction();

				break;
			}

			case 3:
			{
				requestState(29, null);

				break;
			}
		}
	}

	//----------------------------------------------------------------
	// * MenuState2
	//----------------------------------------------------------------
	private void resetMenu()
	{
		// Сброс индекса выбора

		axisY = 0;
	}

	private void moveMenuSelection(int delta)
	{
		// Изменение индекса выбора

		int key = 0;

		if (isKeyPressed(1))
		{
			key = -1;
		}
		else if (isKeyPressed(6))
		{
			key = 1;
		}

		// Adding the length before taking the remainder lets the selection wrap in both
		// directions. With 2 entries, 0 moved by -1 gives (0 - 1 + 2) % 2 = 1.
		axisY = (axisY + key + actionCodes.length) % actionCodes.length;

		// Если выбрана реакция, то меняем и запускаем действие

		if (isKeyPressed(8))
		{
			// Choosing the entry whose code is 11 turns music on, and any other entry turns it
			// off.
			setMusicEnabled(11 == actionCodes[axisY]);

			notifyMenu();
		}
	}

	private void drawSoundPrompt(PaintContext paintContext)
	{
		paintContext.color = 0;

		paintContext.setClip(0, 0, 320, 240);

		drawText(paintContext, wrapText(getString(55), 0, 304), 0, 160, 90, 17, 0xffffff);

		for (int i = 0; i < actionCodes.length; i++)
		{
			int deltaY = i * 15;

			drawText(paintContext, getString(actionCodes[i]), 0, 159, 150 + deltaY, 3, 0xffffff, 0);

			if (axisY == i)
			{
				drawImage(paintContext, 44, 188, 150 + deltaY);
				drawImage(paintContext, 45, 130, 150 + deltaY);
			}
		}
	}

	private void notifyMenu()
	{
		setState(23, null);
	}

	//----------------------------------------------------------------
	// * Quests
	//----------------------------------------------------------------
	// Режим квестов

	public int[][] costTable;
	public int[][] cellGrid;
	public int[] colorsA;
	public int[] colorsB;
	public int[][] edgeGrid;

	//** Реализация методов **//

	public final void readQuests(DataInputStream dis) throws java.io.IOException
	{
		costTable = new int[dis.readShort()][7];
		cellGrid = new int[costTable.length][];
		colorsA = new int[costTable.length];
		colorsB = new int[costTable.length];
		edgeGrid = new int[costTable.length][];

		for (int i = 0; i < costTable.length; i++)
		{
			// Основная информация об анкете

			costTable[i][0] = dis.readInt();
			costTable[i][1] = dis.readInt();
			costTable[i][2] = dis.readShort();
			costTable[i][3] = dis.readInt();
			costTable[i][4] = dis.readInt();
			costTable[i][5] = dis.readInt();
			costTable[i][6] = dis.readInt();

			// Данные о критериях квеста

			cellGrid[i] = new int[dis.readShort() * 3];

			for (int j = 0; j < cellGrid[i].length; j += 3)
			{
				int type = dis.readInt();

				switch (type)
				{
					case 0:
					case 1:
					{
						cellGrid[i][j + 0] = type;

						cellGrid[i][j + 1] = dis.readInt();
						cellGrid[i][j + 2] = dis.readInt();
						break;
					}

					case 2:
					{
						// Время на следующую анкету

						colorsB[i] = dis.readShort();

						// edgeGrid[i] stays null unless the quest has a type 2 entry, and then
						// colorsB[i] also stays 0. hasBranch is false for such quests, and callers
						// check it before they read edgeGrid[i].
						edgeGrid[i] = new int[dis.readShort()];

						for (int k = 0; k < edgeGrid[i].length; k++)
						{
							edgeGrid[i][k] = dis.readInt();
						}

						break;
					}
				}
			}
		}

		// Сброс активного квеста

		clearQuestTimer();
	}

	public final void tickQuests(int frameTicks2)
	{
		// Флаг запуска анкеты

		boolean flag = true;

		for (int i = 0; i < costTable.length; i++)
		{
			switch (colorsA[i])
			{
				// A quest in state 2 falls through into case 4, so both states block the search
				// for a new quest below.
				case 2:
				{
					if (canStartQuest(i))
					{
						colorsA[i] = 4;

						isAreaClear(-1, 32, costTable[i][0], 0);

					}
				}

				// Анкета начата - запускать нельзя

				case 4:
				{
					flag = false;
				}
			}
		}

		if (questTimer > 0)
		{
			questTimer = Math.max(0, questTimer - frameTicks2);

			if (0 == questTimer)
			{
				if (isInputBlocked())
				{
					// If a bonus is ready when the timer expires, the timer is set to 1 so the
					// expiry is checked again on the next tick.
					questTimer = 1;

					return;
				}

				// Время вышло

				enqueueEffect(0, -1, 11, activeQuest, 0);
			}
		}
		else
		{
			// New quests are searched for only when no timer is running and no quest is in state 2
			// or 4. The first branching quest with any parent in state 1 wins.
			if (flag)
			{
				// Сброс активного квеста

				clearQuestTimer();

				// Ищем новую анкету

				for (int i = 0; i < colorsB.length; i++)
				{
					// Проверяем, существует ли анкета для данной

					if (!hasBranch(i))
					{
						continue;
					}

					// Ищем родительскую анкету в состоянии 1

					boolean result = false;

					for (int k = 0; k < edgeGrid[i].length; k++)
					{
						// A parent id that is missing from costTable makes indexOfQuest return -1,
						// and the array access then throws. Every id in edgeGrid must exist.
						if (1 == colorsA[indexOfQuest(edgeGrid[i][k])])
						{
							result = true;

							break;
						}
					}

					if (result)
					{
						activeQuest = costTable[i][0];

						questTimer = colorsB[i];

						return;
					}
				}
			}
		}
	}

	public final void refreshQuests()
	{
		evaluateMood = true;

		for (int i = 0; i < costTable.length; i++)
		{
			// States are replayed in steps, so a quest in state 8 fires events 29, 32 and 31, in
			// that order. evaluateMood is true only while this replay runs.
			if (colorsA[i] >= 2)
			{
				isAreaClear(-1, 29, costTable[i][0], 0);
			}

			if (colorsA[i] >= 4)
			{
				isAreaClear(-1, 32, costTable[i][0], 0);
			}

			if (colorsA[i] >= 8)
			{
				isAreaClear(-1, 31, costTable[i][0], 0);
			}
		}

		// Сброс флага

		evaluateMood = false;
	}

	public final void resetQuests()
	{
		for (int i = 0; i < costTable.length; i++)
		{
			colorsA[i] = 1;
		}

		// Сброс номера клетки дорожки

		depth = -1;
	}

	public final void loadQuestState(DataInputStream dis) throws java.io.IOException
	{
		for (int i = 0; i < costTable.length; i++)
		{
			// Quest states are 0 to 8, so one byte per quest is enough. The count comes from
			// costTable, so quests must be read before states.
			colorsA[i] = dis.readByte();
		}

		// Читаем текущую клетку дорожки

		depth = dis.readInt();
	}

	public final void saveQuestState(DataOutputStream dos) throws java.io.IOException
	{
		for (int i = 0; i < costTable.length; i++)
		{
			dos.writeByte(colorsA[i]);
		}

		// Пишем текущую клетку дорожки

		dos.writeInt(depth);
	}

	public final void completeQuest(int index)
	{
		int newIndex = indexOfQuest(index);

		// Анкета уже выполнена

		if (colorsA[newIndex] >= 2)
		{
			return;
		}

		if (30 == index)
		{
			// Запоминаем клетку дорожки

			depth = cursor;
		}

		messages = 1;

		colorsA[newIndex] = 2;

		isAreaClear(-1, 29, index, 0);

		// Включение дочерних анкет

		for (int i = 0; i < costTable.length; i++)
		{
			// Пропускаем деактивированные и выполненные анкеты

			if (!hasBranch(i) || 1 == colorsA[i] || 8 == colorsA[i])
			{
				continue;
			}

			// Проверяем, есть ли наша анкета в списке родительских

			boolean result = false;

			for (int k = 0; k < edgeGrid[i].length; k++)
			{
				if (index == edgeGrid[i][k])
				{
					result = true;

					break;
				}
			}

			// Если анкета найдена, то запускаем ее

			if (result)
			{
				activateQuest(costTable[i][0]);
			}
		}

		// Сброс активного квеста

		clearQuestTimer();

		playSound(15);
	}

	public final void activateQuest(int index)
	{
		int newIndex = indexOfQuest(index);

		// Анкета уже назначена

		if (colorsA[newIndex] >= 8)
		{
			return;
		}

		// Включение анкеты

		colorsA[newIndex] = hasBranch(newIndex) ? 1 : 8;

		isAreaClear(-1, 31, index, 0);

		// Сбрасываем действие анкеты в очереди

		markActionUsed(costTable[newIndex][1]);

		// Терминальная анкета

		if (!hasBranch(newIndex))
		{
			failures++;
		}

		// Сброс активного квеста

		clearQuestTimer();

		playSound(16);

		if (29 == index)
		{
			queueAction(10, new Integer(8));
		}
	}

	public final int getQuestState(int index)
	{
		int newIndex = indexOfQuest(index);

		// Запрос состояния

		return colorsA[newIndex];
	}

	public final boolean isQuestDone(int index)
	{
		// Проверяем, выполнена ли анкета

		if (8 == getQuestState(index))
		{
			return true;
		}

		return false;
	}

	public final boolean isQuestTargetClear(int index)
	{
		// Ищем анкеты, результат которых связан с действием

		for (short i = 0; i < costTable.length; i++)
		{
			if (index != costTable[i][1])
			{
				continue;
			}

			// Проверяем, выполнены ли действия

			if (0 == (8 & colorsA[i]))
			{
				return false;
			}
		}

		return true;
	}

	public final int findQuestByState(int mask, int value)
	{
		for (short i = 0; i < costTable.length; i++)
		{
			// Проверяем, есть ли анкета в списке

			if (0 == (mask & colorsA[i]) || !canFinishQuest(i))
			{
				continue;
			}

			if (30 == costTable[i][0])
			{
				// Quest 30 matches the saved cell once depth is set. Before that, it matches any
				// cell of tier 3 and records that cell in cursor.
				if (depth != -1)
				{
					if (value == depth)
					{
						return costTable[i][0];
					}
				}
				else
				{
					// Находим клетку

					if (3 == getSuccessTier(value))
					{
						cursor = value;

						return costTable[i][0];
					}
				}
			}
			else
			{
				// Найдена анкета, результат выполнения которой можно применить

				if (value == costTable[i][1])
				{
					return costTable[i][0];
				}
			}
		}

		return -1;
	}

	public final int findQuestAvailable()
	{
		return pickRandomQuest(false);
	}

	public final int pickRandomQuest(boolean mask)
	{
		// Количество неактивных и активных квестов

		short countA = 0;
		short countB = 0;

		// Bits 2 and 4 count quests in state 2 or 4, and bit 1 counts quests in state 1. The
		// state-1 pool is used only when the first pool is empty.
		int value = 6;

		// Ищем количество активных и неактивных квестов

		for (short i = 0; i < costTable.length; i++)
		{
			if (0 != (value & colorsA[i]))
			{
				countA++;
			}

			if (0 != (1 & colorsA[i]))
			{
				countB++;
			}
		}

		// Квестов не найдено

		if (0 == countA && 0 == countB)
		{
			return -1;
		}

		// Проверяем маску

		if (mask && 0 == countA)
		{
			return -1;
		}

		// Выбираем анкету в следующем режиме

		if (0 == countA)
		{
			value = 1;
		}

		short count = 0 != countA ? countA : countB;

		// Находим случайное число

		int index = random(count) + 1;

		count = 0;

		// Находим анкету

		for (int k = 0; k < costTable.length; k++)
		{
			// Поиск соответствующей анкеты

			if (0 != (value & colorsA[k]))
			{
				count++;
			}

			if (index == count)
			{
				return costTable[k][0];
			}
		}

		return -1;
	}

	public final int getQuestParam(int index)
	{
		if (-1 == index)
		{
			return -1;
		}

		// Получаем параметр действия квеста

		int newIndex = indexOfQuest(index);

		return costTable[newIndex][2];
	}

	public final String getQuestLabel(int index)
	{
		int newIndex = indexOfQuest(index);

		return getString(-1 != costTable[newIndex][1] ? 227 : 226);
	}

	public final int getQuestReward(int index)
	{
		int newIndex = indexOfQuest(index);

		return costTable[newIndex][3];
	}

	public final String getQuestText(int index, int id)
	{
		int newIndex = indexOfQuest(index);

		// Форматируем строку

		return formatString(getString(costTable[newIndex][id]), getFieldValues(newIndex));
	}

	public final int indexOfQuest(int index)
	{
		// Ищем индекс анкеты по идентификатору

		for (int i = 0; i < costTable.length; i++)
		{
			if (index == costTable[i][0])
			{
				return i;
			}
		}

		return -1;
	}

	public final boolean canStartQuest(int index)
	{
		return checkConditions(index, QUEST_CELL_TEST);
	}

	public final boolean canFinishQuest(int index)
	{
		return checkConditions(index, QUEST_CELL_ANSWER);
	}

	public final boolean checkConditions(int index, int mode)
	{
		int[] cells = cellGrid[index];

		for (int i = 0; i < cells.length; i += 3)
		{
			// Ячейка не для данного режима

			if (mode != cells[i + 0])
			{
				continue;
			}

			int counter;

			// Проверяем статы игрока

			if ((counter = cells[i + 1]) != -1 && counters[counter] < cells[i + 2])
			{
				return false;
			}
		}

		return true;
	}

	public final boolean hasBranch(int index)
	{
		// Метод проверяет, имеет ли анкета дочерние анкеты

		if (0 != colorsB[index])
		{
			return true;
		}

		return false;
	}

	public final void clearQuestTimer()
	{
		// Сброс таймера

		activeQuest = -1;

		questTimer = 0;
	}

	//** Квестовая ветка **//

	public static final int QUEST_CELL_TEST = 1;
	public static final int QUEST_CELL_ANSWER = 0;

	//** Форматирование текста **//

	public final Object getField(int index, int id)
	{
		// Параметры форматирования

		switch (id)
		{
			// Отвеченный текст

			case 0x00:
			{
				return inputText;
			}
		}

		return null;
	}

	public final Object[] getFieldValues(int index)
	{
		// A single slot, so only placeholder 0, the entered text, is filled in.
		Object[] values = new Object[1];

		// Заполняем массив значений

		for (int i = 0; i < values.length; i++)
		{
			values[i] = getField(index, i);
		}

		return values;
	}

	//----------------------------------------------------------------
	// * Logsys
	//----------------------------------------------------------------
	// Режим реакций

	public int[][] actionInfo;
	public int[][] actionConditions;
	public int[] actionCounts;

	public int lastAction = -1;

	// Флаг текущего действия

	public boolean actionPending = false;

	//** Реализация методов **//

	public final void readActions(DataInputStream dis) throws java.io.IOException
	{
		actionInfo = new int[dis.readShort()][6];
		actionConditions = new int[actionInfo.length][];
		actionCounts = new int[actionInfo.length];

		for (int i = 0; i < actionInfo.length; i++)
		{
			// Читаем основную информацию об анкете

			actionInfo[i][0] = dis.readInt();
			actionInfo[i][1] = dis.readInt();
			actionInfo[i][2] = dis.readInt();
			actionInfo[i][3] = dis.readByte();
			actionInfo[i][4] = dis.readInt();
			actionInfo[i][5] = dis.readInt();

			actionConditions[i] = new int[dis.readShort() * 2];

			// Читаем данные о критерии действия

			for (int j = 0; j < actionConditions[i].length; j += 2)
			{
				// Индекс перменной

				actionConditions[i][j + 0] = dis.readInt();

				// Значение для сравнения

				actionConditions[i][j + 1] = dis.readInt();
			}

			// Читаем параметры

			switch (i)
			{
				case 0:
				{
					readEnemies(dis);

					break;
				}

				case 1:
				{
					readLevels(dis);

					break;
				}

				case 2:
				{
					readParams(dis);

					break;
				}

				case 3:
				{
					loadRows(dis);

					break;
				}

				case 4:
				{
					readConfigTable(dis);

					break;
				}

				default:
				{
					// Читаем дополнительный идентификатор

					dis.readShort();

					break;
				}
			}
		}
	}

	public final void resetActionCounts()
	{
		// Сброс значений

		for (int i = 0; i < actionCounts.length; i++)
		{
			actionCounts[i] = 0;
		}
	}

	public final void loadEventState(DataInputStream dis) throws java.io.IOException
	{
		actionCounts = readIntArray(dis);
	}

	public final void saveEventState(DataOutputStream dos) throws java.io.IOException
	{
		writeIntArray(dos, actionCounts);
	}

	public final void startAction(int type, int id, int mode)
	{
		// A real id bypasses the readiness check for every type except 1.
		if ((-1 != id && type != 1) || actionReady(type))
		{
			int param = actionCounts[type] / 1;

			// Запускаем агент

			switch (type)
			{
				case 0:
				{
					startGame(param, mode);

					break;
				}

				case 1:
				{
					startLevel(param, mode);

					break;
				}

				case 2:
				{
					startBonus(param, mode);

					break;
				}

				case 3:
				{
					startLevel2(param, mode);

					break;
				}

				case 4:
				{
					startFinal(param);

					break;
				}

				default:
				{
					// Не найдено действие

					lastAction = -1;

					return;
				}
			}

			// Сохраняем идентификатор текущего действия и замораживаем прохождение

			lastAction = id;

			// lastAction and actionPending are set only after a known type starts. An unknown type
			// clears lastAction and starts no timer.
			actionPending = true;

			// Запускаем таймер действия

			startTimer(actionInfo[type][1]);
		}
		else
		{
			// Действие не запущено

			notifyActionBlocked(type);
		}
	}

	public final boolean actionReady(int index)
	{
		int[] conditions = actionConditions[index];

		for (int i = 0; i < conditions.length; i += 2)
		{
			// Проверяем, что условие задано

			int counter;

			// Pairs of counter index and minimum value; an index of -1 is skipped. With no pairs
			// at all, the action is always ready.
			if ((counter = conditions[i + 0]) != -1 && counters[counter] < conditions[i + 1])
			{
				return false;
			}
		}

		return true;
	}

	public final void notifyActionStart(int index)
	{
		// Вызываем реакцию агента

		queueAction(0, new Integer(actionInfo[index][3]));
	}

	public final void notifyActionBlocked(int index)
	{
		// Вызываем реакцию агента

		queueAction(8, new int[] { 0, actionInfo[index][4], 4 + 2, -1 });
	}

	public final short findActionIndex(int type)
	{
		// Получаем индекс действия для вопроса

		boolean flag = 19 == type ? true : false;

		// Ищем нужное действие

		for (short i = 0; i < actionInfo.length; i++)
		{
			// Не совпадает идентификатор действия

			if (type != actionInfo[i][0] || (!actionReady(i) && flag == false))
			{
				continue;
			}

			// Возвращаем индекс действия

			return i;
		}

		return -1;
	}

	public final void finishAction(int type, int state)
	{
		setPaused(true);

		// После положительного или отрицательного результата мы запускаем сообщения

		if (1 == state || 0 == state)
		{
			// State 1 shows the action's success text and state 0 shows string 425. Any nonzero
			// state counts as a run of the action.
			int caps = 1 == state ? actionInfo[type][5] : 425;

			queueAction(8, new int[] { 0, caps, 4 + 2, -1 });
		}

		// При любом запуске учитываем количество действие в агенте

		if (0 != state)
		{
			actionCounts[type]++;

			if (-1 != actionInfo[type][0])
			{
				adjustActionValue(indexOfAction(actionInfo[type][0]), 5);
			}
		}

		// Сброс опроса и текущего действия

		actionPending = false;

		clearActiveState();

		// Проверяем результат действия

		isAreaClear(-1, 39, lastAction, state);
	}

	//----------------------------------------------------------------
	// * StatSys
	//----------------------------------------------------------------
	// Режим меток

	public int[][] itemDefs;
	public int[] counters;
	public int[][][] frames;

	//** Реализация методов **//

	public final void readStats2(DataInputStream dis) throws java.io.IOException
	{
		// Считываем количество, инициализируем массив

		itemDefs = new int[dis.readShort()][4];
		counters = new int[itemDefs.length];
		frames = new int[itemDefs.length][][];

		for (int i = 0; i < itemDefs.length; i++)
		{
			// Читаем основную информацию о предмете

			itemDefs[i][0] = dis.readInt();
			itemDefs[i][1] = dis.readInt();
			itemDefs[i][2] = dis.readInt();
			itemDefs[i][3] = dis.readShort();

			// Читаем параметры предмета

			frames[i] = new int[dis.readShort()][2];

			for (int j = 0; j < frames[i].length; j++)
			{
				// Читаем эффект

				frames[i][j][0] = dis.readInt();
				frames[i][j][1] = dis.readByte();
			}
		}

		counts = new int[itemDefs.length];
	}

	public final void resetInventory()
	{
		// Задаем начальные значения статов

		for (int i = 0; i < itemDefs.length; i++)
		{
			counters[i] = initialStat(i);
		}
	}

	public final void loadInventoryState(DataInputStream dis) throws java.io.IOException
	{
		// Читаем значения меток

		for (int i = 0; i < itemDefs.length; i++)
		{
			// Counters are saved as single bytes. adjustStat keeps them within 0..100 and useStat
			// never takes one below 0, so a byte holds them without loss.
			counters[i] = dis.readByte();
		}
	}

	public final void saveInventoryState(DataOutputStream dos) throws java.io.IOException
	{
		// Пишем значение меток

		for (int i = 0; i < itemDefs.length; i++)
		{
			dos.writeByte(counters[i]);
		}
	}

	public final void adjustStat(int index, int delta)
	{
		// A counter already at 100 ignores every delta, negative ones included. A counter at 95
		// given +10 ends at 100, but the message still shows "+10".
		if (0 != delta && counters[index] < 100)
		{
			// Добавляем расчетное значение

			counters[index] += delta;

			// Ограничиваем счетчик метки в пределах

			counters[index] = Math.max(counters[index], 0);
			counters[index] = Math.min(counters[index], 100);

			// Запускаем расчет эффекта события

			isAreaClear(-1, 43, index, 0);

			// Для меток типа 2 сообщение не показываем

			if (2 == itemDefs[index][0])
			{
				// Type 2 stats return here, so they change neither messages nor bonus2 and show no
				// text.
				return;
			}

			switch (itemDefs[index][0])
			{
				case 0:
				{
					messages = 2;

					break;
				}

				case 1:
				{
					messages = 3;

					break;
				}
			}

			// Учитываем количество бонусов

			bonus2 += Math.max(0, delta);

			// Выводим сообщение

			queueText(getString(itemDefs[index][1]) + " " + (delta > 0 ? "+" : "") + delta);
		}
	}

	public final int initialStat(int type)
	{
		return 0;
	}

	public final boolean useStat(int index)
	{
		// Проверяем, можно ли использовать предмет

		if (!canUseStat(index))
		{
			return false;
		}

		// Стираем текущее использование

		counters[index]--;

		// Применение предмета

		int[][] effects = frames[index];

		for (int i = 0; i < effects.length; i++)
		{
			// Применяем эффект

			changeNeed(effects[i][0], effects[i][1]);
		}

		// Проверка критериев действия после применения предмета или активности

		isAreaClear(-1, 51, index, 0);

		return true;
	}

	public final boolean canUseStat(int index)
	{
		// Предмет уже потрачен

		if (counters[index] <= 0)
		{
			return false;
		}

		// У предмета нет эффекта

		if (frames[index].length > 0)
		{
			return true;
		}

		return false;
	}

	//----------------------------------------------------------------
	// * Selection
	//----------------------------------------------------------------
	// Режим выбора

	//** Переменные **//

	private int[][] triggerDefs;
	private int[][] triggerEvents;
	private int[][][] triggerParams;

	private int selected;
	private boolean[] locked;

	private int triggerTimer;
	private int triggerStep;

	//** Реализация методов **//

	public final void readTriggers(DataInputStream dis) throws java.io.IOException
	{
		triggerEvents = new int[dis.readShort()][2];

		for (int i = 0; i < triggerEvents.length; i++)
		{
			triggerEvents[i][0] = dis.readShort();
			triggerEvents[i][1] = dis.readInt();
		}

		triggerDefs = new int[dis.readShort()][2];
		triggerParams = new int[triggerDefs.length][][];

		for (int i = 0; i < triggerDefs.length; i++)
		{
			triggerDefs[i][0] = dis.readByte();
			triggerDefs[i][1] = dis.readBoolean() ? 1 : 0;

			triggerParams[i] = new int[dis.readShort()][2];

			for (int j = 0; j < triggerParams[i].length; j++)
			{
				for (int k = 0; k < triggerParams[i][j].length; k++)
				{
					triggerParams[i][j][k] = dis.readInt();
				}
			}
		}

		// Сброс текущего выбора

		selected = -1;

		// Массив закрытых реакций

		locked = new boolean[triggerDefs.length];
	}
