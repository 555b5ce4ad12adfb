import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// -----------------------------------------------------------------------
// СЦЕНА — главный Canvas-компонент игры: ввод, игровой цикл, рендеринг.
// -----------------------------------------------------------------------
public class SceneState extends Canvas implements Runnable, PlayerListener
{
	/**
	 * Key handling is ignored while System.currentTimeMillis() is below this value. keyPressed and
	 * keyReleased then only clear the slots.
	 */
	public static long inputBlockUntil = 0; // время до которого ввод заблокирован
	/**
	 * Holds 3 key codes per slot, with slot = index / 3. A zero entry never matches, because
	 * setSlotState returns early on key code 0.
	 */
	private static int[] keyMap;       // таблица соответствия клавиш → слотам
	/**
	 * Slots 0..29 follow keyMap, slot 30 is set by any mapped key, and slot 31 carries the pause
	 * state. clearSlots never touches index 32.
	 */
	public static int[] slotLatched;   // удержанные слоты
	public static int[] slotPressed;   // нажатые слоты
	public static int[] slotReleased;  // отпущенные слоты
	public static int lastKeyCode = 0, lastSlot = 0, activeKey = 0; // последняя клавиша, слот, номер раскладки
	public static int state = 0;
	public static int levelIndex = 0; // текущий индекс уровня
	public static int frameDelayMs;    // таймаут между кадрами (мс)
	private Thread loopThread;
	public static boolean needsReload = false; // нужно перезагрузить уровень
	public static Graphics surface;    // буфер рендеринга
	public static long lastEventTime,   // время последнего события
				 lastInputTime;    // время последнего ввода

	private static boolean paused = false; // флаг приостановки

	// ---- Счётчик FPS ----
	private long fpsWindowStart = 0, frameTime = 0, frameCount = 0;
	public static int framesPerSecond; // текущий FPS
	private int fpsSum;

	// ---- Счётчик отрисовок в секунду ----
	private long paintWindowStart = 0,
				 paintTime = 0,
				 paintCount = 0;
	private int paintsPerSecond;

	public static int[] keyCodes = new int[10]; // коды клавиш: LEFT, RIGHT, UP, DOWN, FIRE, ...
	public static boolean firstPaint = true;    // первый вызов paint()
	public static int handsetIndex = 0;         // индекс модели телефона
	public static long startMillis = 0;         // время запуска приложения
	private boolean gameStarted = false;        // игра запущена
	public static long lastKeyPressTime = 0;    // время последнего нажатия FIRE
	private static byte savedSoundMode = -1;    // сохранённый режим звука
	static boolean painting = false;            // идёт отрисовка
	static boolean repaintPending = false;      // перерисовка уже запрошена
	private boolean canvasShown = false;        // Canvas показан пользователю
	public static boolean suspended = false;   // игра приостановлена
	public static long lastPauseTime = 0;
	private static long lastRunTime = 0,         // время окончания последнего кадра
				 runStartTime = 0;        // время начала run()
	private long lastTick = 0;
	public static int speedFactor = 1;
	private int[] fpsHistory = new int[16]; // история FPS за 16 кадров
	private int historyIndex = 0;
	private static boolean timerStarted = false;

	// ---- Защитные значения (сверяются с GuardTable) ----
	public static int guard14 = 52439;
	public static int guard15 = 54862;
	public static int guard16 = 23094;
	public static int guard17 = 42431;

	/**
	 * Определяет модель телефона (handset) по записям файла /id.ent.
	 * Записывает коды клавиш в keyCodes и параметры звука в AudioPlayer.
	 *
	 * @param fallbackToFirst если true — используется первая запись id.ent если не найдено
	 * @return true если модель найдена
	 */
	private boolean identifyHandset( boolean fallbackToFirst )
	{
		// Unless guard16 equals GuardTable.slots[16], this returns false without reading the file.
		if (guard16 != GuardTable.slots[16]) return false;

		int screenW = getWidth();
		int screenH = getHeight();
		boolean found = false;

		try
		{
			InputStream is = TileMap.openResource("/id.ent");
			// The first byte is the record count. On an empty stream read() gives -1 and the loop
			// does not run.
			int count = is.read();
			for (int i = 0; i < count; i++)
			{
				// Each record holds 13 ints (unused, width, height, 10 key codes), then 3 sound
				// bytes and 5 more bytes.
				TileMap.readInt(is); // первое значение записи не используется

				int w = TileMap.readInt(is);
				int h = TileMap.readInt(is);
				for (int k = 0; k < 10; k++)
					keyCodes[k] = TileMap.readInt(is);

				try
				{
					// A record matches only with the exact screen size and when the first four
					// codes map to LEFT, RIGHT, UP, DOWN in that order. getGameAction throws
					// IllegalArgumentException for an invalid code, and the record then does not
					// match.
					if (w == screenW && h == screenH &&
						getGameAction(keyCodes[0]) == LEFT &&
						getGameAction(keyCodes[1]) == RIGHT &&
						getGameAction(keyCodes[2]) == UP &&
						getGameAction(keyCodes[3]) == DOWN)
					{
						found = true;
					}
				}
				catch (IllegalArgumentException ex) {}

				// With fallbackToFirst the first record is always taken. Its first five codes are
				// replaced by the platform codes, and keyCodes[5..9] keep the record's values.
				if (found || fallbackToFirst)
				{
					handsetIndex = i;
					if (!found)
					{
						keyCodes[0] = getKeyCode(LEFT);
						keyCodes[1] = getKeyCode(RIGHT);
						keyCodes[2] = getKeyCode(UP);
						keyCodes[3] = getKeyCode(DOWN);
						keyCodes[4] = getKeyCode(FIRE);
					}
					// Читаем информацию о звуке
					int mediaType = is.read();
					AudioPlayer.soundMode = mediaType;
					System.err.println("soundmode " + mediaType);
					int soundCount = is.read();
					AudioPlayer.soundCount = soundCount;
					System.err.println("num of sounds " + soundCount);
					int preferredSounds = is.read();
					AudioPlayer.preferredSounds = preferredSounds;
					System.err.println("nom of pref sounds " + preferredSounds);
					// оставшиеся 5 байт записи не используются
					is.read();
					is.read();
					is.read();
					is.read();
					is.read();
					break;
				}
				else
				{
					// This skips the 8 trailing bytes (3 sound + 5 unused) so the stream lands on
					// the next record.
					is.skip(8);
				}
			}
			is.close();
			is = null;
			// keyCodes keeps the codes of the last record read, even when nothing matched.
			return found;
		}
		catch (Exception ex) { return found; }
	}

	/**
	 * Загружает таблицу соответствия клавиш из файла /k.map.
	 * Использует защитное поле guard16.
	 */
	public static boolean loadKeyMap(int model)
	{
		if (guard16 != GuardTable.slots[16]) return false;

		// activeKey is set before loading, so it changes even if the load fails.
		activeKey = model;
		int loaded = -1, entry = -1;

		try
		{
			InputStream is = TileMap.openResource("/k.map");
			// /k.map holds an id byte followed by an 81-byte table. The loop skips tables until
			// the id equals model, and returns false at end of stream.
			while (loaded != model)
			{
				loaded = is.read();
				if (loaded == -1) return false;
				if (model != loaded) is.skip(81); // размер таблицы клавиш = 81 байт
			}
			for (int i = 0; i < 81; i++)
			{
				entry = is.read();
				// Nonzero bytes below 0x14 are 1-based indices into keyCodes. Other bytes,
				// including 0, are stored as key codes.
				if (entry < 0x14 && entry != 0)
					entry = keyCodes[entry - 1]; // управляющий код → реальный код клавиши
				// Only keyMap[0..80] are written, so slots 27..29 keep their previous codes.
				keyMap[i] = entry;
			}
			is.close();
			is = null;
			return true;
		}
		catch (Exception ex) { return false; }
	}

	/**
	 * Конструктор Scene.
	 * Инициализирует все буферы и запускает игровой поток.
	 */
	public SceneState()
	{
		// Включаем полноэкранный режим
		setFullScreenMode(true);
		TileMap.callStack = new int[60];
		TileMap.frameCount = -1;

		// Инициализируем массив соответствия клавиш (30 слотов по 3 кода)
		keyMap = new int[90];

		// Инициализируем массивы состояний слотов
		slotLatched  = new int[33]; // удержанные
		slotPressed  = new int[33]; // нажатые
		slotReleased = new int[33]; // отпущенные

		// Запускаем игровой поток
		loopThread = new Thread(this);
		// The thread starts here, but run() waits until paint() sets canvasShown before starting
		// the game.
		loopThread.start();
	}

	/**
	 * Выполняет полную инициализацию и запуск игры.
	 * Вызывается из run() при первом запуске.
	 */
	public void startGame()
	{
		if (guard17 != GuardTable.slots[17]) return;

		CGame.running = true;
		startMillis = System.currentTimeMillis();

		// Определяем модель телефона
		if (!identifyHandset(false))
		{
			System.err.println("handset not identified, take first handset");
			identifyHandset(true); // берём первую запись в id.ent
		}

		// Загружаем таблицу клавиш
		loadKeyMap(handsetIndex << 1);

		// Создаём аудио-плеер
		CGame.audio = new AudioPlayer();

		// Устанавливаем размеры вьюпорта
		TileMap.viewWidth = getWidth();
		TileMap.viewHeight = getHeight();
		TileMap.viewportW = TileMap.viewWidth;
		TileMap.viewportH = TileMap.viewHeight;

		// With 100 ms per frame the loop targets about 10 frames per second.
		frameDelayMs = 100; // начальный интервал между кадрами = 100 мс

		// Сбрасываем все слоты ввода
		clearSlots(false);

		// Первичная инициализация сцены
		ScriptActor.startGame();

		lastEventTime = 0;
		lastInputTime = System.currentTimeMillis();
		// This is set last. paint() draws nothing until it is true.
		gameStarted = true;
	}

	/**
	 * Отмечает нажатие (event != 0) или отпускание (event == 0) клавиши
	 * во всех слотах, к которым она привязана в keyMap.
	 */
	public void setSlotState(int keyCode, int event, boolean b)
	{


		if (guard17 != GuardTable.slots[17]) return;

		int slot = 0;
		// keyMap uses 0 for empty entries, so key code 0 would match them.
		if (keyCode == 0) return;

		if (event != 0)
		{
			// Ищем клавишу в таблице и помечаем соответствующие слоты
			for (int i = 0; i < keyMap.length; i += 3)
			{
				// One key can be bound to several slots, and every matching slot is marked.
				if (keyMap[i] == keyCode || keyMap[i + 1] == keyCode || keyMap[i + 2] == keyCode)
				{
					slotPressed[slot] = 1;
					slotLatched[slot] = 1;   // удержанные

					slotLatched[30] = 1;   // удержанные все (индекс 30)
					slotPressed[30] = 1;
					// Only slots 0..12 update lastSlot.
					if (slot < 13) lastSlot = slot; // запоминаем последний нажатый слот S0-S12
				}
				slot++;
			}
		}
		else
		{
			for (int i = 0; i < keyMap.length; i += 3)
			{
				if (keyMap[i] == keyCode || keyMap[i + 1] == keyCode || keyMap[i + 2] == keyCode)
				{
					slotReleased[slot] = 1;   // отпущенные
					slotReleased[30] = 1;
					slotLatched[slot] = 0;   // удержанные = false
					// Releasing any mapped key clears the any-key latch, even while another key is
					// still held.
					slotLatched[30] = 0;
				}
				slot++;
			}
		}
	}

	/**
	 * Обработчик нажатия клавиши.
	 * Вызывается системой.
	 */
	public void keyPressed(int keyCode)
	{
		if (guard16 != GuardTable.slots[16]) return;
		// Пока ввод заблокирован — только сбрасываем слоты
		if (inputBlockUntil > System.currentTimeMillis())
		{
			// Clearing here drops any press or hold that started before the block.
			clearSlots(false);
			return;
		}

		// The FIRE press time lets showNotify and hideNotify ignore focus changes right after
		// FIRE.
		if (keyCode == keyCodes[4])
			lastKeyPressTime = System.currentTimeMillis();

		lastKeyCode = keyCode;
		lastInputTime = System.currentTimeMillis();

		setSlotState(keyCode, 1, true);
	}

	/**
	 * Обработчик отпускания клавиши.
	 * Вызывается системой.
	 */
	public void keyReleased(int keyCode)
	{
		if (guard17 != GuardTable.slots[17]) return;

		// Пока ввод заблокирован — только сбрасываем слоты
		if (inputBlockUntil > System.currentTimeMillis())
		{
			clearSlots(false);
			return;
		}

		lastInputTime = System.currentTimeMillis();

		setSlotState(keyCode, 0, true);
	}

	/**
	 * Сбрасывает все 32 слота ввода.
	 * @param keepSpecial если true — слот 31 не сбрасывается.
	 */
	public static void clearSlots(boolean keepSpecial)
	{
		if (guard14 != GuardTable.slots[14]) return;

		for (int i = 0; i < 32; i++)
		{
			// With keepSpecial, slot 31 survives, so the pause slot set by pauseGame stays
			// readable.
			if (i == 31 && keepSpecial) continue;
			slotLatched[i] = 0;
			slotPressed[i] = 0;
			slotReleased[i] = 0;
		}
	}

	/**
	 * Возобновляет игру из паузы.
	 * Сбрасывает слоты, убирает флаг паузы, восстанавливает звук.
	 */
	public static void resumeGame()
	{
		if (guard14 != GuardTable.slots[14]) return;

		suspended = false;
		clearSlots(true); // true = не сбрасываем слот 31
		// Marking slots 31 and 30 released tells the game that the pause has ended.
		slotReleased[31] = 1;
		slotReleased[30] = 1;
		TileMap.isPaused = false;

		// Восстанавливаем звук
		if (savedSoundMode != -1)
			CGame.soundOn = (savedSoundMode != 0);
		savedSoundMode = -1;

		if (CGame.audio != null) CGame.audio.selectSound(AudioPlayer.pauseCode);
		if (CGame.audio != null) CGame.audio.playSound(1);

		// This clears render flags left by a frame that was cut off, so the next repaint is not
		// skipped.
		painting = false;
		repaintPending = false;
		suspended = false;
	}

	/**
	 * Ставит игру на паузу.
	 */
	public static void pauseGame()
	{
		if (guard14 != GuardTable.slots[14]) return;

		clearSlots(true); // true = не сбрасываем слот 31
		slotPressed[31] = 1; // включаем паузу через слот
		slotPressed[30] = 1;
		suspended = true;
		TileMap.isPaused = true;
		TileMap.isEnabled = true;

		// Глушим звук
		if (savedSoundMode == -1)
		{
			savedSoundMode = (byte)(CGame.soundOn ? 1 : 0);
			CGame.soundOn = false;
		}
		if (CGame.audio != null) CGame.audio.playSound(1);
	}

	/**
	 * MIDP-метод showNotify() — вызывается когда Canvas получает фокус.
	 */
	protected void showNotify()
	{
		if (guard14 != GuardTable.slots[14]) return;
		// Игнорируем если было нажатие менее 50мс назад
		if (lastKeyPressTime + 50L > System.currentTimeMillis()) return;
		resumeGame();
	}

	/**
	 * MIDP-метод hideNotify() — вызывается когда Canvas теряет фокус.
	 */
	protected void hideNotify()
	{
		if (guard15 != GuardTable.slots[15]) return;
		// Игнорируем если было нажатие менее 1000мс назад
		if (lastKeyPressTime + 1000L > System.currentTimeMillis()) return;
		pauseGame();
	}

	/**
	 * Публичный запрос на паузу (вызывается из run() после остановки игры).
	 */
	public void requestPause()
	{
		if (guard15 != GuardTable.slots[15]) return;
		pauseGame();
	}

	/**
	 * Пустая заглушка.
	 */
	private final void drawScene(Graphics g)
	{
		if (guard15 != GuardTable.slots[15]) return;
	}

	/**
	 * MIDP-метод paint() — вызывается при необходимости перерисовки экрана.
	 */
	public void paint(javax.microedition.lcdui.Graphics g)
	{
		if (guard14 != GuardTable.slots[14]) return;

		// Заполняем экран белым на самом первом вызове paint()
		if (firstPaint)
		{
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
			firstPaint = false;
		}

		if (!CGame.running) return;

		// Явная пауза (меню приостановки)
		if (TileMap.isPaused)
		{
			repaintPending = false;
			TileMap.isInitialized = false;
			return;
		}

		TileMap.isEnabled = false;
		canvasShown = true;
		if (!gameStarted) return;

		// painting is reset only on success. After an exception it stays set until resumeGame
		// clears it.
		if (painting) return; // защита от повторного входа в paint()
		painting = true;

		try
		{
			if (TileMap.followTarget) TileMap.renderScene(surface);

			drawScene(surface);

			// Подсчёт отрисовок в секунду
			paintTime = System.currentTimeMillis();
			paintCount++;
			// The counter is published once more than 999 ms have passed since the window started.
			if (paintTime - paintWindowStart > 999L)
			{
				paintsPerSecond = (int) paintCount;
				paintCount = 0;
				paintWindowStart = System.currentTimeMillis();
			}

			// Рисуем буфер surface на Graphics экрана
			g.setClip(0, 0, getWidth(), getHeight());
			// The surface must be at least viewWidth by viewHeight in size.
			if (surface != null)
				surface.drawTo(g, 0, 0, 0, 0, TileMap.viewWidth, TileMap.viewHeight);

			painting = false;
			repaintPending = false;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			repaintPending = false;
		}
	}

	/**
	 * Один тик игрового цикла: возобновление после паузы, перезагрузка ячеек, подсчёт FPS.
	 */
	public void tick()
	{
		if (guard16 != GuardTable.slots[16]) return;

		// Если игра приостановлена, а Canvas снова виден — возобновляем
		if (suspended && CGame.canvas.isShown())
		{
			// This sleeps on the calling thread for a full second before resuming. showNotify may
			// still skip the resume if FIRE was pressed within 50 ms.
			try { Thread.sleep(1000L); }
			catch (InterruptedException ex) {}
			showNotify();
		}

		TileMap.updateCamera(); // скрипты акторов и камера

		if (needsReload) TileMap.refreshCells();

		frameTime = System.currentTimeMillis();
		frameCount++;
		if (frameTime - fpsWindowStart > 999L)
		{
			framesPerSecond = (int) frameCount;
			frameCount = 0;
			fpsWindowStart = System.currentTimeMillis();
		}
	}

	/**
	 * Главный игровой цикл — поток Scene.
	 * Запускает игру при первом вызове, затем каждый кадр:
	 *   tick update → repaint → ожидание → следующий кадр через callSerially
	 */
	public void run()
	{
		if (guard16 != GuardTable.slots[16]) return;

		// Ждём пока Canvas станет видимым и запускаем игру
		if (!gameStarted)
		{
			try
			{
				while (!canvasShown) Thread.sleep(10L);

			}
			catch (InterruptedException ex) {}

			startGame(); // полная инициализация
		}

		if (!timerStarted)
		{
			runStartTime = System.currentTimeMillis();
			timerStarted = true;
		} // старт таймера

		long frameStart = System.currentTimeMillis(); // время начала кадра

		// ---- Один кадр ----
		tick(); // tick update

		// Скользящая сумма FPS за 16 кадров
		historyIndex++;
		// The index wraps 15 + 1 = 16 to 0, so fpsSum always holds the last 16 samples.
		historyIndex &= 0xF;                 // циклически 0..15
		fpsSum -= fpsHistory[historyIndex]; // выбрасываем старый
		fpsSum += framesPerSecond;          // добавляем новый
		fpsHistory[historyIndex] = framesPerSecond;

		// Помечаем что нужно перерисовать и вызываем repaint()
		if (!repaintPending)
		{
			repaintPending = true;
			repaint();          // планируем paint()
			serviceRepaints();  // ждём завершения paint()
		}
			// ---- Таймаут до следующего кадра ----
			lastRunTime = System.currentTimeMillis();
			long elapsed = lastRunTime - frameStart;  // реально затраченное время
			long sleepMs  = frameDelayMs - elapsed; // сколько ждать

			// With frameDelayMs 100, a 30 ms frame waits 70 ms, and a 98 ms frame waits the 5 ms
			// minimum.
			if (sleepMs <= 5L) sleepMs = 5L; // минимум 5 мс

			long wakeTime = sleepMs + System.currentTimeMillis(); // время пробуждения

			// Ждём пока не наступит время следующего кадра
			do
			{
				// This busy-waits with yield until the clock passes wakeTime.
				Thread.yield(); // просим планировщик ОС отдать управление
			}
			while (System.currentTimeMillis() <= wakeTime);

		// ---- Перезапускаем через Display.callSerially ----
		if (CGame.running)
		{
			// callSerially queues run() on the display event thread, so frames after the first run
			// there and not on loopThread.
			CGame.display.callSerially(this);
		}
		else
		{
			// Игра остановлена: запрашиваем паузу и переключаем сцену
			CGame.canvas.requestPause();
			CGame.step();
		}
	}

	/**
	 * Запрашивает перерисовку экрана; при wait=true дожидается её.
	 */
	public static void repaintScreen(boolean wait)
	{
		CGame.canvas.repaint();
		if (wait) CGame.canvas.serviceRepaints();
	}

	/**
	 * Реагирует на события плеера: при deviceUnavailable ставит игру на паузу и возобновляет.
	 */
	public void playerUpdate(Player player, String event, Object data)
	{
		if (guard15 != GuardTable.slots[15]) return;

		if (event.equals(DEVICE_UNAVAILABLE))
		{
			try
			{
				pauseGame();
				Thread.sleep(100L);
				// If the sleep is interrupted, resumeGame is skipped and the game stays paused.
				resumeGame();
			}
			catch (InterruptedException ex) {}
		}
	}
}
