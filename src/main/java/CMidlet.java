import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet
{

    public static GameCanvas Menu = null;
    /**
     * Ссылка на объект мидлета
     */
    public static CMidlet Instance;
    /**
     * Генератор псевдослучайных чисел
     */
    public static Random Rnd;
    /**
     * Текущий индекс псевдослучайных чисел
     */
    public static int CurRnd;
    /**
     * Имассив псевдослучайных чисел
     */
    public static int MasRnd[];
    /**
     * Количество заранее заготовленных псевдослучайных чисел
     */
    public static final int RND_NUMBER_COUNT = 80;
    /**
     * Время показа заставки
     */
    public static final long SHOW_LOGO_TIME = 1000;
    /**
     * Строка с номером телефона
     */
    public static String PHONE;
    /**
     * Строка с кодом оплаты услуги
     */
    public static String NUMBER;
    /**
     * Строка со стоимостью услуги
     */
    public static String COST;
    /**
     * Строки с эдлементами главного меню
     */
    public static String MenuMain[];
    /**
     * Строки с эдлементами главного меню с возможностью продолжить игру
     */
    public static String MenuMainResume[];
    /**
     * Строки с эдлементами меню настроек
     */
    public static String MenuOption[];
    /**
     * Строки с эдлементами меню помощи
     */
    public static String MenuHelp[];
    /**
     * Строки с эдлементами меню рекордов
     */
    public static String MenuRecords[];
    /**
     * Строки с эдлементами меню
     */
    public static String Info[];
    /**
     * Строки с эдлементами меню покупки
     */
    public static String Buy[];
    /**
     * Строки с эдлементами меню покупки
     */
    public static String Buy1[];
    /**
     * Строки с эдлементами меню помощи
     */
    public static String Help[];
    /**
     * Строки с эдлементами меню выбора игры
     */
    public static String MenuMainSelGame[];
    /**
     * Строки с эдлементами меню выбора игры
     */
    public static String MenuMainSelGameOneGamePlay[];
    /**
     * Строки с сообщения
     */
    public static final String STR_SOUND_ON = "Звук включен";
    public static final String STR_SOUND_OFF = "Звук выключен";
    public static final String STR_MENU_RESUME = "Продолжить";
    public static final String STR_MENU_ABOUT = "Об авторах";
    public static final String STR_MENU_HELP = "Помощь";
    public static final String STR_MENU_BUY = "Купить";
    public static final String STR_MENU_EXIT = "Выход";
    public static final String STR_MENU_PLAY = "Играть";
    public static final String STR_MENU_RECORDS = "Рекорды";
    public static final String STR_MAS_MENU_INFO[] =
    {
        "Об авторах",
        "Гейм дизайн:",
        "Иванов Пётр",
        "Программирование:",
        "Сидоров Павел",
        "Графика:",
        "Кузнецова Анна"
    };
    public static final String STR_MAS_HINT[] =
        {
            "Подсказка: Следите за мигающими точками, они показывают где и как далеко от вас менты",
            "Подсказка: Если вы слишком разозлите ментов, они выпустят вертолет на ваши поиски",
            "Подсказка: Наберите требуемое количество денег, чтобы открыть следующий район"
        };
    /**
     * Выравнивание: ЛевыйВерх
     */
    public static final int LEFTTOP = Graphics.LEFT | Graphics.TOP;
    /**
     * Выравнивание: ЦентрВЦентре
     */
    public static final int HCENTERVCENTER = Graphics.HCENTER | Graphics.VCENTER;
    /**
     * Выравнивание: ПравыйВерх
     */
    public static final int RIGHTTOP = Graphics.RIGHT | Graphics.TOP;
    /**
     * Директория изображений
     */
    public static final String StrImageFolder = "/240/";
    /**
     * Размеры экрана
     */
    public static final int SCREEN_W = 240;
    public static final int SCREEN_H = 320;
    /**
     * Имена файлов с изображениями
     */
    public static final String fImgLose = "l" + CMidlet.SCREEN_W;
    public static final String fImgStart = "o" + CMidlet.SCREEN_W;
    public static final String fImgMenu = "m" + CMidlet.SCREEN_W;
    /**
     * Успешно ли загрузились изображения
     */
    public static boolean bLoadImage;
    /**
     * Фоновая музыка и звуки
     */
    private static Player musicPlayer;
    private static Player[] soundPlayers;
    /**
     * Максимальное количество звуков
     */
    public static final int MAX_SOUND = 5;
    /**
     * Время, после которого можно запустить очередной звук
     */
    public static long TimeNextSoundPlay;
    /**
     * Время между воспроизведениями звуков в данный конкретный момент
     */
    public static final int TIME_DELAY_TO_PLAY_NEXT_SOUND = 3000;

    public static void Init()
    {
        int i;
        // генерируем заготовку для рандома
        Rnd = new Random();
        // Builds a fixed table of 80 values once; the Random is then dropped, so nextInt() repeats
        // the same sequence every 80 calls for the rest of the session.
        MasRnd = new int[RND_NUMBER_COUNT];
        for (i = 0; i < MasRnd.length; i++)
        {
            MasRnd[i] = abs(Rnd.nextInt());
        }
        Rnd = null;

        // Slot 1 is left empty here and filled below with the sound toggle label, chosen from
        // soundEnabled at the time Init runs.
        MenuMain = new String[7];
        MenuMain[0] = STR_MENU_PLAY;
        MenuMain[2] = STR_MENU_HELP;
        MenuMain[3] = STR_MENU_RECORDS;
        MenuMain[4] = STR_MENU_ABOUT;
        MenuMain[5] = STR_MENU_BUY;
        MenuMain[6] = STR_MENU_EXIT;
        MenuMainSelGame = new String[2];
        MenuMainSelGame[0] = "Хрущебы";
        MenuMainSelGame[1] = "Назад";
        Info = STR_MAS_MENU_INFO;
        String strS = STR_SOUND_OFF;
        if (GameCanvas.soundEnabled)
        {
            strS = STR_SOUND_ON;
        }
        MenuMain[1] = strS;
        // Instance must already be set, so Init can only run after startApp. An attribute that is
        // missing or empty falls back to the built-in default.
        PHONE = Instance.getAppProperty("Phone");
        if (PHONE == null || PHONE.equals(""))
        {
            PHONE = "5080";
        }
        NUMBER = Instance.getAppProperty("Code");
        if (NUMBER == null || NUMBER.equals(""))
        {
            NUMBER = "32658923";
        }
        COST = Instance.getAppProperty("Cost");
        if (COST == null || COST.equals(""))
        {
            COST = "3 $";
        }
        // The purchase texts are built only after COST, NUMBER and PHONE have been resolved, so
        // this block must stay below the three lookups.
        Buy = new String[5];
        Buy[0] = "Чтобы купить";
        Buy[1] = "игру нажмите 5,";
        Buy[2] = "Цена услуги " + COST;
        Buy[3] = "Нажмите 0";
        Buy[4] = "чтобы выйти";
        Buy1 = new String[6];
        Buy1[0] = "Для заказа игры";
        Buy1[1] = "Отправте СМС";
        Buy1[2] = "сообщение с";
        Buy1[3] = "кодом " + NUMBER;
        Buy1[4] = "на номер " + PHONE;
        Buy1[5] = "Цена услуги " + COST;
    }

    /**
     * Рисует строку label в заданной позиции
     */
    public static void drawStringImage(Graphics g, String label, int x, int y, int anchor)
    {
        // The fixed arguments 230 and 101 are passed to TextRenderer unchanged for every label.
        TextRenderer.draw(g, label, x, y, 230, anchor, 101);
    }

    public void startApp()
    {
        // startApp is called again when the MIDlet resumes after pauseApp; this guard keeps one
        // canvas and one game thread, and starts the music that pauseApp stopped.
        if (Menu != null)
        {
            ReplayMusic();
            return;
        }
        // Instance is set before the canvas is created, so code run from the GameCanvas
        // constructor can already reach it.
        Instance = this;
        Menu = new GameCanvas();
        GameCanvas.game.start();
        Display.getDisplay(this).setCurrent(Menu);
    }

    public void ExitToMenu()
    {
        // Does nothing unless a game is running; the flag is cleared first so the game loop stops
        // before the menu is shown.
        if (GameEngine.running)
        {
            GameEngine.running = false;
            System.gc();
            Menu.showMainMenu();
            GameCanvas.needsRedraw = true;
            GameCanvas.inGame = true;
            // Restarts the background music from the beginning after leaving the game.
            ReplayMusic();
            Menu.repaintAndWait();
        }
    }

    public void pauseApp()
    {
        // Pausing always drops back to the main menu, even when no game is running.
        System.gc();
        Menu.showMainMenu();
        GameCanvas.needsRedraw = true;
        GameCanvas.inGame = true;
        StopMusic();
        Menu.repaintAndWait();
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    /**
     * Возвращает модуль числа
     */
    public static int abs(int a)
    {
        if (a < 0)
        {
            return -a;
        }
        return a;
    }

    /**
     * Возвращает квадрат длины вектора
     * @param dx разница по X
     * @param dy разница по Y
     * @return квадрат длины вектора или расстояния между точками
     */
    public static int len(int dx, int dy)
    {
        // Squared distance, so no square root is needed; compare it with a squared radius.
        // Example: len(3, 4) = 25. The result fits in an int while |dx| and |dy| are below 32768.
        return dx * dx + dy * dy;
    }

    /**
     * Возвращает следующее псевдослучайное число
     * @return следующее псевдослучайное число
     */
    public static int nextInt()
    {
        // Wraps to the start after the 80th value; Init must have built MasRnd before the first
        // call.
        if (CurRnd == MasRnd.length)
        {
            CurRnd = 0;
        }
        return MasRnd[CurRnd++];
    }

    /**
     * Загрузка массива изображений из файла ресурсов

     @param images указатель на массив изображений
     @param startIndex номер первого изображения в создаваемом массиве
     @param loadFlag разрешения на загрузку для каждого компонента массива
     @param fileName имя файла ресурсов, из которого загружаются изображения
     @param progress нужно ли отображать прогресс полосы загрузки
     */
    public static void loadImageRes(Image images[], int startIndex, boolean loadFlag[], String fileName, boolean progress)
    {
        // открытие потока
        DataInputStream dis = new DataInputStream(Instance.getClass().getResourceAsStream(fileName));
        // Resource layout: an int count N, then N int block sizes, then the N image blocks in the
        // same order. images needs room for startIndex + N entries, and loadFlag, if given, needs
        // at least N entries.
        try
        {
            // считываем количество картинок в файле
            int numObj = dis.readInt();
            // если нужно показывать прогрессбар загрузки - выставим текущее состояние
            if (progress)
            {
                // The progress bar runs from 0 to N - 1, matching the progress values set in the
                // loop below.
                GameEngine.loadTotal = numObj - 1;
            }
            // создадим массив capacity, размер которого определяется количеством изображений
            int[] capacity = new int[numObj];
            // заполняем массив capacity значением, соответствующим размеру каждой изображения
            for (int i = 0; i < numObj; i++)
            {
                capacity[i] = dis.readInt();
            }
            // освобождаем изображения, которые загружать не нужно
            if (loadFlag != null)
            {
                // Images that are no longer needed are released before any decoding starts, so the
                // gc call below can reclaim their memory first.
                for (int i = startIndex; i < startIndex + numObj; i++)
                {
                    if (!loadFlag[i - startIndex] && images[i] != null)
                    {
                        images[i] = null;
                    }
                }
            }
            System.gc();
            // цикл по создаваемым объектам
            for (int i = startIndex; i < startIndex + numObj; i++)
            {
                if (loadFlag != null)
                {
                    if (loadFlag[i - startIndex])
                    { // если загружать
                        if (images[i] != null)
                        { // если уже загружали
                            // Skipping the block keeps the stream aligned with the next image when
                            // the image is already loaded or not wanted.
                            dis.skipBytes(capacity[i - startIndex]);
                        } else
                        {
                            images[i] = readImage(dis, capacity[i - startIndex]);
                        }
                    } else
                    {
                        dis.skipBytes(capacity[i - startIndex]);
                        images[i] = null;
                    }
                } else
                { // чтение без проверок
                    images[i] = readImage(dis, capacity[i - startIndex]);
                }
                // обновляем прогресс загрузки и перерисовываем экран
                if (progress)
                {
                    GameEngine.loadProgress = i - startIndex;
                    Menu.repaintAndWait();
                }
            }
            // закрываем поток
            dis.close();
        } catch (Exception e)
        {
            // Any read or decode error stops loading at that point. Images loaded before the error
            // stay in the array.
            bLoadImage = false;
            try
            {
                dis.close();
            } catch (Exception closeError)
            {
            }
        }
        System.gc();
    }

    /**
     * Загружает рисунок из потока с загруженными картинками
     @param dis прочитанный из .res файла поток данных с изображениями
     @param capacity целое число, формата Int, размер изображения в байтах

     @return объект типа рисунок, созданный из потока с данными
     */
    private static Image readImage(DataInputStream dis, int capacity) throws IOException
    {
        byte[] imageData = new byte[capacity];
        dis.readFully(imageData);
        Image i = null;
        // Blocks of 10 bytes or fewer give null, so the file can hold placeholder entries for
        // empty slots.
        if (capacity > 10) // слишком малые блоки считаются пустыми
        {
            i = Image.createImage(imageData, 0, imageData.length);
        }
        return i;
    }

    /**
     * Управление звуком
     */
    public static void PlayMusic()
    {
        // если звук выключен, то выходим
        if (!GameCanvas.soundEnabled)
        {
            return;
        }
        try
        {
            InputStream is = Instance.getClass().getResourceAsStream("/midi/x.mid");
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            // A loop count of -1 repeats the MIDI track indefinitely.
            musicPlayer.setLoopCount(-1);
            if (musicPlayer.getState() != Player.STARTED)
            {
                musicPlayer.start();
            }
        } catch (Exception e)
        {
            // ошибка при включении музыки
        }
    }

    /**
     * Управление звуком
     */
    public static void PlaySound(int soundIndex)
    {
        // если звук выключен, то выходим
        if (!GameCanvas.soundEnabled)
        {
            return;
        }
        // время еще не наступило
        if (System.currentTimeMillis() < TimeNextSoundPlay)
        {
            return;
        }
        TimeNextSoundPlay = System.currentTimeMillis() + TIME_DELAY_TO_PLAY_NEXT_SOUND;
        try
        {
            // если музыка еще играет то останавливаем ее
            if (musicPlayer != null)
            {
                // Starting a sound stops the background music, and it only resumes on the next
                // ReplayMusic.
                StopMusic();
            }
            if (soundPlayers == null)
            {
                soundPlayers = new Player[MAX_SOUND];
            }
            // One player is cached per index, loaded from /midi/<index>.mid. soundIndex must be in
            // 0..MAX_SOUND-1; any other value throws, and the exception is caught below, so no
            // sound plays.
            if (soundPlayers[soundIndex] == null)
            {
                InputStream is = Instance.getClass().getResourceAsStream("/midi/" + soundIndex + ".mid");
                soundPlayers[soundIndex] = Manager.createPlayer(is, "audio/midi");
            }
            if (soundPlayers[soundIndex].getState() != Player.STARTED)
            {
                soundPlayers[soundIndex].start();
            }
        } catch (Exception e)
        {
        }
    }

    /* Остановка и высвобождение ресурсов воспроизведения
     */
    public static void StopMusic()
    {
        try
        {
            if (musicPlayer != null)
            {
                // The player is stopped, then its resources are released, then it is closed, and
                // the reference is cleared so PlayMusic creates a new one.
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e)
        {
        }
    }

    /* Перезапуск фоновой музыки
     */
    public static void ReplayMusic()
    {
        // StopMusic runs first so a running track is released before PlayMusic creates a new
        // player.
        StopMusic();
        PlayMusic();
    }
}
