/*
 * Runs a full-screen game on one Canvas driven by a frame loop. run repaints about every 80 ms,
 * and paint passes each frame to renderScreen, which dispatches on gameState to the loading, menu,
 * story, play and result screens. Key events from the system set bit masks that updateKeys turns
 * into presses lasting one frame. Levels, texts and sprites come from one packed resource read one
 * step per frame, each step continuing the same open stream, so step order matters. Almost all
 * state is static and shared between the drawing helpers through the Graphics saved by paint.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run, once started on a thread, drives every repaint. The key
 * callbacks write the same static key masks that the frame code reads.
 */
public final class ThiefGameCanvas extends Canvas implements Runnable {
    /**
     * The frame loop in run continues while this is true, and only stopGame clears it.
     */
    private static boolean running = true;
    /**
     * Counts frames that were actually drawn, so paused time is not counted.
     */
    public static long frameCounter = 0L;
    private static boolean paused = false;
    public static String[] creditLines = new String[]{"开发小组成员:", "监制：李明", "策划：王芳", "美术：陈静",
            "程序：刘强", "适配：刘强", "测试：赵磊",
            "开发商：示例游戏工作室", "客服电话：000-00000000", "电子邮箱:service@studio.example",
            "公司主页:http://www.studio.example"};
    public static String storyText = "    考古学家琼斯，在一次梵蒂冈之旅中，发现了玛雅宝藏的藏匿地点。为了去寻找被埋没在古老寺庙之中的宝藏，他率领一队考察小组向未知的亚特兰蒂斯大陆启程。。。。。。\n    功夫不负有心人，终于寻找到那被人埋没的古老寺庙。正当他们兴奋不已的时候。琼斯不小心踩到了陷阱机关。整个人掉进了寺庙里，为了找寻出口，他再次踏上了求生的冒险之旅。。。。。。";
    /**
     * Starts at 3, the startup loading state. Each value is one case of renderScreen.
     */
    public static int gameState = 3;
    /**
     * setScreen resets it and renderScreen increments it after each frame. The loading states use
     * it as their step number, so they advance exactly one step per frame.
     */
    public static int stateTicks = 0;
    /**
     * Holds the Graphics of the paint call in progress. The static drawing helpers use it, so they
     * may only run from inside paint.
     */
    private static Graphics g;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static Font font;
    /**
     * While false, paint skips renderScreen entirely, so game state and key edges do not advance
     * during the closing half of a transition.
     */
    static boolean drawScreen = true;
    static boolean transitionActive;
    static int transitionPhase;
    static int transitionStep;
    public static Image symbolImage;
    public static int endingTicks;
    /**
     * Starts at the right screen edge (176). The ending sequence slides it left to scroll the
     * credit line.
     */
    public static int creditX = 176;
    public static int creditFontSize;
    public static int endingIcon = 0;
    String[] storyLines = TextUtil.splitLines(storyText, 146);
    int storyScroll;
    // [0] lives, [1] progress towards an extra life, [2] bullets
    public static int[] heroStats = new int[]{3, 0, 6};
    public static int mapMaxY;
    public static int mapMaxX;
    public static long levelTime = 0L;
    public static int score = 0;
    public static int rankValue = 0;
    public static int[] bestScores = new int[7];
    public static String[] bestNames = new String[7];
    public static int restoreChoice = 0;
    public static int cursor = 0;
    /**
     * y of the first ranking entry. The ranking page decrements it by one per frame, and
     * setSubScreen puts it back to 176.
     */
    private static int rankScroll = 176;
    public static Image menuBackground;
    public static Image background;
    public static Image menuItems;
    public static Image menuBox;
    public static Image arrowImage;
    public static Image arrowPressedImage;
    public static Image markerImage;
    public static Image itemIcons;
    static Image resultPanel;
    public static Image scoreImage;
    public static Image victoryImage;
    public static Image failImage;
    public static Image rankBanner;
    public static Image cornerImage;
    public static Image winImage;
    /**
     * Selects the page drawMenu shows while gameState is 2: 0 main, 1 pause, 2 exit, 3 ranking, 4
     * music settings, 5 help.
     */
    public static int menuScreen = 0;
    public static boolean hasSave = true;
    int helpScroll = 0;
    static String helpText = "【操作】\n2键：上跳/上楼梯；\n13键：斜跳；\n5键：开枪。\n46键：左右移动；\n79键：蹲移；\n8键：下蹲。\n【玩法】\n找到开启大门的机关，并且生还。\n【道具】\n生命箱：给玩家加一条命。\n弹夹：将子弹填满。\n开发商：示例游戏工作室\n客服电话：000-00000000\n电子邮箱：service@studio.example\n公司主页：http://www.studio.example";
    static String[] helpLines = TextUtil.splitLines(helpText, 136);
    /**
     * musicOnColor and musicOffColor always hold opposite values of the pair. The music settings
     * page decides the setting by which of them holds the highlight value.
     */
    static int musicOnColor = 16711935;
    static int musicOffColor = 16777215;
    public static Image digitsImage;
    /**
     * keysHeld holds the bits of keys that are down now, previousKeys a copy from the previous
     * frame, and keysPressed the bits that went down since then.
     */
    private static int keysHeld = 0;
    private static int keysPressed = 0;
    private static int previousKeys = 0;
    // swaps the meaning of the left and right soft keys
    public static boolean swapSoftKeys = false;
    private static String dataFile = "/pp.bin";
    public static int level = 0;
    /**
     * Byte offsets of the sections of dataFile, read from its header by loadTexts and loadSprites.
     * loadLevelStep and loadSprites skip by them to reach a section.
     */
    public static int[] sectionOffsets;
    public static String[] levelNames = new String[]{"第一关", "第二关", "第三关", "第四关",
            "第五关", "第六关", "谢谢支持"};
    public static DataInputStream levelStream;
    public static int[] specialTiles;
    public static String[] texts;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    /**
     * One entry per map cell in row-major order (row × mapWidth + column). drawTiles unpacks the
     * mirror flags and tileset index from each entry.
     */
    private static short[] tileMap;
    public static byte[] tileTypes;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image bufferImage;
    private static Image tilesetImage;
    public static int tilesetIndex = 0;
    private static int tilesPerRow;
    /**
     * Per cell, the index of the actor that marked it, or -1 for none. loadTileMap fills it with
     * -1.
     */
    public static byte[] tileOwners;
    public static Image logoImage;
    public static String logoFile = "logo.png";
    public static int[] rankScores = new int[4];
    public static String[] rankNames = new String[4];
    public static String[] rankDetails = new String[4];
    static Image timesImage;
    static Image smallDigits;
    public static boolean musicEnabled = true;
    /**
     * Index into players of the track last asked for, or -1 before any track has been asked for.
     */
    private static int currentTrack = -1;
    private static Player[] players;
    static String[] textLines;
    public SmsSender smsSender;
    /**
     * Set by requestPayment. Every prompt in drawPromptPanels polls getPaymentResult while it is
     * set.
     */
    public static boolean paymentPending = false;
    RecordStore recordStore = null;
    /**
     * Each paid prompt (unlock, revive, assist, buy) uses a Dialog flag and a Result flag. Dialog
     * alone shows the offer, both together show success, and Result alone shows the failure page.
     * noDialogOpen is true only when all eight flags are false.
     */
    private boolean unlockDialog;
    private boolean unlockResult;
    private boolean reviveResult;
    private boolean assistResult;
    private boolean buyResult;
    private boolean levelsUnlocked;
    private boolean assistDialog;
    private boolean buyDialog;
    private boolean reviveDialog;
    private boolean assistDismissed;
    private boolean buyDismissed;
    private static boolean leftArrowPressed = false;
    private static boolean rightArrowPressed = false;
    AdScreen adScreen;
    String adUrl = "http://download.example/Channel/game.jar";

    /**
     * Only sets full-screen mode and loads music. Frames appear only once run is executing on a
     * thread.
     */
    public ThiefGameCanvas(MIDlet midlet) {
        this.setFullScreenMode(true);
        loadMusic();
    }

    public final void run() {
        try {
            while (running) {
                if (paused) {
                    // While paused, the loop spins with yield instead of sleeping. No repaint is
                    // issued and frameCounter does not advance.
                    Thread.yield();
                } else {
                    // The deadline is taken before painting, so a frame that paints in 30 ms
                    // sleeps 50 ms. A frame slower than 80 ms does not sleep at all, which caps
                    // the rate at about 12.5 frames per second.
                    long l = System.currentTimeMillis() + 80L;
                    this.repaint();
                    this.serviceRepaints();
                    if (System.currentTimeMillis() < l) {
                        Thread.sleep(l - System.currentTimeMillis());
                    }
                    ++frameCounter;
                }
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }

        // Reached only after the loop ends, either through stopGame or an interrupt. It destroys
        // the MIDlet and drops the static instance.
        Thief.instance.destroyApp(true);
        Thief.instance = null;
    }

    /**
     * Releases the current music player, ignoring any error, then clears running so the next pass
     * of run leaves its loop and ends the application.
     */
    private static void stopGame() {
        try {
            stopMusic(true);
        } catch (Exception e) {
        }

        running = false;
    }

    /**
     * Clears keysHeld so a key that was down when the screen was hidden does not stay held on
     * return. During play with no dialog open it switches to the pause menu, page 1. Music is
     * stopped without release, so playMusic can restart the same player.
     */
    protected final void hideNotify() {
        paused = true;
        keysHeld = 0;
        if (noDialogOpen() && gameState == 4) {
            setScreen(2);
            setSubScreen(1);
        }

        stopMusic(false);
    }

    protected final void showNotify() {
        paused = false;
    }

    public static final void setScreen(int screen) {
        // Entering play centres the camera before the first play frame is drawn, so that frame
        // does not use a stale camera position.
        if (screen == 4) {
            updateCamera();
        }

        // A request for the level loader while level is a multiple of 4 (0 or 4) and the current
        // state is not 14 is routed through state 14. That state's showLevelLoading calls
        // setScreen(0) again, and then the test passes. Example: at level 4 the loader starts one
        // frame later.
        if (screen == 0 && gameState != 14 && (level & 3) == 0) {
            screen = 14;
        }

        gameState = screen;
        stateTicks = 0;
    }

    /**
     * Starts the black-bar wipe that paint overlays. drawScreen is turned off until the bars fully
     * cover the screen.
     */
    public static final void startTransition() {
        transitionActive = true;
        drawScreen = false;
        transitionPhase = 0;
        transitionStep = 0;
    }

    protected final void paint(Graphics graphics) {
        g = graphics;
        if (drawScreen) {
            renderScreen(graphics);
        }

        if (transitionActive) {
            graphics.setColor(0);
            // Phase 0 grows 12 bars centred on each 16-pixel column by 2 px per frame. At step 8
            // they are 16 px wide and cover all 192 ≥ 176 columns, so drawing resumes and the
            // phase jumps to 3. Phase 3 then shrinks each bar from 16 px by 2 px per frame. It
            // ends once 2 × step exceeds 16, at step 9.
            switch (transitionPhase) {
                case 0: {
                    int i = 11;
                    while (i >= 0) {
                        graphics.fillRect(i * 16 + 8 - transitionStep, 0, transitionStep << 1, 220);
                        --i;
                    }
                    if ((transitionStep << 1) >= 16) {
                        // The step is incremented after the switch, so phase 3 really starts at
                        // step 1 with 14-pixel bars.
                        transitionPhase += 3;
                        transitionStep = 0;
                        drawScreen = true;
                        break;
                    }
                    break;
                }
                case 3: {
                    int i = 11;
                    while (i >= 0) {
                        graphics.fillRect(i * 16 + transitionStep, 0, 16 - (transitionStep << 1), 220);
                        --i;
                    }
                    if ((transitionStep << 1) > 16) {
                        transitionActive = false;
                        transitionStep = 0;
                    }
                    break;
                }
            }
            ++transitionStep;
        }
    }

    public final void drawPromptPanels() {
        // A Dismissed flag stops its prompt from reopening. It is cleared only when the matching
        // stat is above zero again, so the prompt can show once per time the stat drops.
        if (heroStats[0] > 0) {
            assistDismissed = false;
        }

        if (heroStats[2] > 0) {
            buyDismissed = false;
        }

        // Levels 0 to 5 are play levels with the paid prompts. level 6 runs the ending sequence in
        // the else branch instead.
        if (level < 6) {
            if (heroStats[0] == 0) {
                if (!assistDismissed) {
                    if (assistDialog) {
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 220);
                        g.setColor(16777215);
                        if (paymentPending) {
                            // Result 11 sets assistResult with assistDialog still on, which shows
                            // the success text. Result 12 also clears assistDialog, so the next
                            // frame falls to the Result-only branch and shows the failure page.
                            if (getPaymentResult() == 11) {
                                paymentPending = false;
                                assistResult = true;
                            } else if (getPaymentResult() == 12) {
                                paymentPending = false;
                                assistResult = true;
                                assistDialog = false;
                            }
                        } else if (assistResult) {
                            g.drawString("协助成功", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
                            // The success page waits for the key that mapKey maps from -7 and 21
                            // (mask 8192), the one under the right-hand label, before it applies
                            // the reward.
                            if (isKeyPressed(8192)) {
                                paymentPending = false;
                                assistResult = false;
                                assistDialog = false;
                                assistDismissed = true;
                                // The reward is 3 extra lives, and the bullet count is raised to
                                // at least 1.
                                heroStats[0] += 3;
                                if (heroStats[2] < 1) {
                                    heroStats[2] = 1;
                                }
                            }
                        } else {
                            g.drawString("我不能", 88, 20, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("在此倒下，", 88, 50, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("需要得到协助。", 88, 80, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("仅需1元,", 88, 110, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("可增加3条生命[游戏已由Guest激活]", 88, 140, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("获取协助", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                            // Mask 4096 is the key under the left-hand label. It starts a payment
                            // request, and the following frames poll its result.
                            if (isKeyPressed(4096)) {
                                requestPayment(1);
                            } else if (isKeyPressed(8192)) {
                                paymentPending = false;
                                assistDialog = false;
                                assistDismissed = true;
                            }
                        }
                        g.drawString("返回", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    } else if (assistResult) {
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 220);
                        g.setColor(16777215);
                        g.drawString("协助失败", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
                        g.drawString("重新获取", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString("返回", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                        if (isKeyPressed(4096)) {
                            assistDialog = true;
                            requestPayment(1);
                        } else if (isKeyPressed(8192)) {
                            paymentPending = false;
                            assistResult = false;
                            assistDismissed = true;
                        }
                    } else {
                        // The first frame with no lives and no open flags only opens the dialog.
                        // Its text is drawn from the next frame on.
                        assistDialog = true;
                    }
                }

                // The revive prompt appears once the hero is in state 12 and its animation has
                // finished. With no flags set, drawRestoreMenu offers to revive or quit, and
                // choosing revive sets reviveDialog.
                if (Actor.hero.state == 12 && Actor.hero.finished) {
                    if (reviveDialog) {
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 220);
                        g.setColor(16777215);
                        if (paymentPending) {
                            if (getPaymentResult() == 11) {
                                paymentPending = false;
                                reviveResult = true;
                            } else if (getPaymentResult() == 12) {
                                paymentPending = false;
                                reviveResult = true;
                                reviveDialog = false;
                            }
                        } else if (reviveResult) {
                            g.drawString("成功复活", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
                            if (isKeyPressed(8192)) {
                                paymentPending = false;
                                reviveResult = false;
                                reviveDialog = false;
                                if (heroStats[2] < 1) {
                                    heroStats[2] = 1;
                                }

                                // A successful revive leaves exactly one life and reloads the
                                // current level through setScreen(0).
                                heroStats[0] = 1;
                                setScreen(0);
                            }
                        } else {
                            g.drawString("我怎么可以", 88, 20, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("这样就倒下，", 88, 50, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("我不会放弃的。", 88, 80, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("还有未知的宝藏", 88, 110, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("在等待我去获得。", 88, 140, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("复活", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                            if (isKeyPressed(4096)) {
                                requestPayment(3);
                            } else if (isKeyPressed(8192)) {
                                paymentPending = false;
                                reviveDialog = false;
                            }
                        }
                        g.drawString("返回", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    } else if (reviveResult) {
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 220);
                        g.setColor(16777215);
                        g.drawString("复活失败", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
                        g.drawString("重新复活", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString("返回", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                        if (isKeyPressed(4096)) {
                            requestPayment(3);
                        } else if (isKeyPressed(8192)) {
                            paymentPending = false;
                            reviveResult = false;
                        }
                    } else {
                        drawRestoreMenu();
                    }
                }
            }

            if (heroStats[2] < 1 && !buyDismissed) {
                if (buyDialog) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 220);
                    g.setColor(16777215);
                    if (paymentPending) {
                        if (getPaymentResult() == 11) {
                            paymentPending = false;
                            buyResult = true;
                        } else if (getPaymentResult() == 12) {
                            paymentPending = false;
                            buyResult = true;
                            buyDialog = false;
                        }
                    } else if (buyResult) {
                        g.drawString("购买成功", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
                        if (isKeyPressed(8192)) {
                            paymentPending = false;
                            buyResult = false;
                            buyDialog = false;
                            buyDismissed = true;
                            // A successful purchase adds 9 bullets to whatever count remains.
                            heroStats[2] += 9;
                        }
                    } else {
                        g.drawString("身处这", 88, 20, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("迷宫之中，", 88, 45, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("前方路途艰险，", 88, 70, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("没有防身的", 88, 95, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("武器怎么行？", 88, 120, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("购买9颗子弹", 88, 145, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("仅需1元!", 88, 170, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("购买", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                        if (isKeyPressed(4096)) {
                            requestPayment(1);
                        } else if (isKeyPressed(8192)) {
                            paymentPending = false;
                            buyDialog = false;
                            buyDismissed = true;
                        }
                    }
                    g.drawString("返回", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                } else if (buyResult) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 220);
                    g.setColor(16777215);
                    g.drawString("购买失败", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("重新购买", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("返回", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    if (isKeyPressed(4096)) {
                        buyDialog = true;
                        requestPayment(1);
                    } else if (isKeyPressed(8192)) {
                        paymentPending = false;
                        buyResult = false;
                        buyDismissed = true;
                    }
                } else {
                    buyDialog = true;
                }
            }

            if (Actor.exited) {
                if (unlockDialog) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 220);
                    g.setColor(16777215);
                    if (paymentPending) {
                        if (getPaymentResult() == 11) {
                            paymentPending = false;
                            unlockResult = true;
                            levelsUnlocked = true;
                            // On payment result 11 the unlock is also stored at once.
                            // levelsUnlocked is already true, so loadSave writes it to the record
                            // store.
                            loadSave();
                        } else if (getPaymentResult() == 12) {
                            paymentPending = false;
                            unlockResult = true;
                            unlockDialog = false;
                        }
                    } else if (unlockResult) {
                        g.drawString("开启成功", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
                        if (isKeyPressed(8192)) {
                            unlockResult = false;
                            unlockDialog = false;
                            Actor.exited = false;
                            Actor.powered = false;
                            if (heroStats[2] < 6) {
                                heroStats[2] = 6;
                            }

                            // Moves on to the next level with at least 6 bullets. Reaching level 6
                            // sets lives to 0 for the ending sequence, which the level < 6 prompts
                            // above never see.
                            level++;
                            if (level == 6) {
                                heroStats[0] = 0;
                            }

                            setScreen(0);
                        }
                    } else {
                        g.drawString("如要继续感受", 88, 20, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("更有趣的关卡，", 88, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("体验夺宝的快感，", 88, 80, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("开启所有关卡吧！", 88, 110, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("仅需1元!", 88, 140, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("开启", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                        if (isKeyPressed(4096)) {
                            requestPayment(2);
                        } else if (isKeyPressed(8192)) {
                            paymentPending = false;
                            unlockDialog = false;
                        }
                    }
                    g.drawString("返回", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                } else if (unlockResult) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 220);
                    g.setColor(16777215);
                    g.drawString("开启失败", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("重新开启", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("返回", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    if (isKeyPressed(4096)) {
                        unlockDialog = true;
                        requestPayment(2);
                    } else if (isKeyPressed(8192)) {
                        paymentPending = false;
                        unlockResult = false;
                    }
                } else {
                    // With no unlock dialog or result, drawLevelComplete shows the normal
                    // between-levels panel. Its key handling may open the unlock dialog.
                    drawLevelComplete();
                }
            }

            // Every 3 progress points turn into one extra life, and the counter restarts at 0.
            // This only runs on play levels.
            if (heroStats[1] >= 3) {
                ++heroStats[0];
                heroStats[1] = 0;
            }
        } else {
            for (int i = 0; i < Actor.actors.length; ++i) {
                Actor actor;
                // The ending clock comes from the door actor's path ticks while it is in state 3
                // or 14. After 550 ticks the door switches to animation 14 and the icon to 2.
                if ((actor = Actor.actors[i]).kind == Actor.TYPE_DOOR && (actor.state == 3 || actor.state == 14)) {
                    endingTicks = actor.pathTicks;
                    if (actor.pathTicks > 550) {
                        actor.setAnimation(14, false);
                        endingIcon = 2;
                    }
                }
            }

            if (Actor.hero.state == 0) {
                if (endingTicks % 60 < 20) {
                    creditX -= 8;
                    creditFontSize = Font.SIZE_SMALL;
                } else if (endingTicks % 60 == 20) {
                    creditFontSize = Font.SIZE_MEDIUM;
                    switch (endingTicks / 60) {
                        case 7: {
                            creditX = 0;
                            break;
                        }
                        case 8:
                        case 9:
                        case 10: {
                            creditX = 30;
                            break;
                        }
                        default: {
                            creditX = 38;
                        }
                    }
                } else if (endingTicks % 60 > 20 && endingTicks % 60 < 40) {
                    creditFontSize = Font.SIZE_LARGE;
                } else if (endingTicks % 60 >= 40 && endingTicks % 60 <= 58) {
                    creditX -= 8;
                    creditFontSize = Font.SIZE_SMALL;
                } else {
                    creditX = 226;
                    creditFontSize = Font.SIZE_SMALL;
                }
            }

            if (Actor.hero.state == 6 || Actor.hero.state == 7) {
                endingIcon = 1;
            }
            if (Actor.hero.state == 12) {
                endingIcon = 3;
            }

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, creditFontSize));
            g.setColor(65535);
            // endingTicks / 60 selects the credit line, so it must stay below
            // creditLines.length × 60, which is 660.
            g.drawString(creditLines[endingTicks / 60], creditX, 140, Graphics.TOP | Graphics.LEFT);
            // The icon blinks by drawing only on even ticks. Icon values 1 to 3 select a
            // 30-pixel-wide cell of symbolImage.
            if (endingIcon != 0 && endingTicks % 2 == 0) {
                g.drawRegion(symbolImage, (endingIcon - 1) * 30, 0, 30, 29, 0, 73, 55, Graphics.TOP | Graphics.LEFT);
            }

            if (Actor.hero.state == 12) {
                if (Actor.hero.finished) {
                    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.drawString("THE END?", 48, 100, Graphics.TOP | Graphics.LEFT);
                    // Any key leaves the ending with the starting stats (6 bullets, 3 lives, 0
                    // progress) and returns to the menu with a wipe.
                    if (isAnyKeyPressed()) {
                        heroStats[2] = 6;
                        heroStats[0] = 3;
                        heroStats[1] = 0;
                        endingIcon = 0;
                        setScreen(2);
                        startTransition();
                    }
                }
            }
        }
    }

    protected final void renderScreen(Graphics graphics) {
        // Key edges are computed once at the start of each frame, so every isKeyPressed test in
        // this frame sees the same presses.
        updateKeys();
        switch (gameState) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);

                // Runs one loading step per frame, with stateTicks as the step number.
                // loadLevelStep switches to play itself after its last step.
                loadLevelStep(level, stateTicks);
                break;
            }
            case 2: {
                drawMenu();
                break;
            }
            case 3: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);

                if (font == null) {
                    font = Font.getDefaultFont();
                }
                loadStartupStep(stateTicks);
                break;
            }
            case 4: {
                try {
                    // While any paid prompt is open, the world is neither updated nor drawn, so
                    // the game is frozen behind the dialog. drawPromptPanels still runs every
                    // frame. Exceptions are caught here so that one bad frame does not end the run
                    // loop.
                    if (noDialogOpen()) {
                        if (isBackPressed()) {
                            setScreen(2);
                            setSubScreen(1);
                        }
                        updateCamera();
                        updateActors();
                        drawMap(cameraX, cameraY);
                        drawActors();
                        drawHud();
                    }
                    drawPromptPanels();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 6: {
                drawFailScreen();
                break;
            }
            case 7: {
                storyScroll++;
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.setFont(Font.getDefaultFont());
                graphics.setClip(10, 5, 156, 210);
                for (int i = 0; i < storyLines.length; ++i) {
                    // Each line's y is 200 − (storyScroll mod 220) × 2 + i × (font height + 3), so
                    // the text rises 2 px per frame and restarts every 220 frames. Example: at
                    // storyScroll 100 the first line sits at y 0.
                    graphics.drawString(storyLines[i], 15, 200 - storyScroll % 220 * 2 + i * (Font.getDefaultFont().getHeight() + 3), Graphics.TOP | Graphics.LEFT);
                }

                graphics.setClip(0, 0, 176, 220);

                // Any key skips the story and loads the level.
                if (isAnyKeyPressed()) {
                    setScreen(0);
                }
                break;
            }
            case 9: {
                drawMusicPrompt();
                break;
            }
            case 10: {
                drawLogo();
                break;
            }
            case 11: {
                // State 11 draws nothing unless level is 6.
                if (level == 6) {
                    drawVictoryScreen();
                }
                break;
            }
            case 13: {
                drawLevelIntro();
                break;
            }
            case 14: {
                showLevelLoading();
            }
        }

        ++stateTicks;
    }

    public final void drawHud() {
        for (int i = 0; i < 3; ++i) {
            // The three stats sit 70 px apart. Each value is drawn as a single 8-pixel digit cell
            // taken from smallDigits at value × 8. Example: 3 lives reads the cell at x 24.
            g.drawRegion(itemIcons, i * 16, 0, 16, 16, 0, 70 * i, 5, Graphics.TOP | Graphics.LEFT);
            g.drawImage(timesImage, 20 + 70 * i, 10, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(smallDigits, heroStats[i] * 8, 0, 8, 8, 0, 30 + 70 * i, 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawLevelComplete() {
        g.drawRegion(resultPanel, 0, 16 * 3 + 8, 121, 55, 0, 28, 80, Graphics.TOP | Graphics.LEFT);
        g.setColor(16711935);
        g.drawString("进入下一关...", 8, 170, Graphics.TOP | Graphics.LEFT);
        if (isAnyKeyPressed()) {
            // Moving past a level needs no payment only after level 0 (level < 1) or once levels
            // are unlocked. Otherwise the key opens the unlock dialog instead.
            if (levelsUnlocked || level < 1) {
                Actor.exited = false;
                Actor.powered = false;
                if (heroStats[2] < 6) {
                    heroStats[2] = 6;
                }

                ++level;
                if (level == 6) {
                    heroStats[0] = 0;
                }
                setScreen(0);
                return;
            }
            unlockDialog = true;
        }
    }

    public static final void updateCamera() {
        // Puts the hero at the centre of the 176×220 view, then clamps the result to the map.
        // Example: hero x 50 gives −38, which is clamped to 0.
        cameraX = Actor.hero.x - 88;
        cameraY = Actor.hero.y - 110;
        cameraX = clamp(cameraX, 0, mapMaxX);
        cameraY = clamp(cameraY, 0, mapMaxY);
    }

    /**
     * max is tested first, so when max is below min, as for a map narrower than the screen, the
     * result is max.
     */
    public static final int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    public final void drawRestoreMenu() {
        g.drawRegion(resultPanel, 0, 0, 121, 56, 0, 28, 80, Graphics.TOP | Graphics.LEFT);
        if (restoreChoice == 0) {
            g.setColor(16711935);
        } else {
            g.setColor(0);
        }
        g.drawString("立即复活", 58, 145, Graphics.TOP | Graphics.LEFT);

        if (restoreChoice == 1) {
            g.setColor(16711935);
        } else {
            g.setColor(0);
        }

        g.drawString("返回主菜单", 58, 170, Graphics.TOP | Graphics.LEFT);
        // Mask 16 comes from key 8 or the down-style codes and mask 1 from key 2. Either one
        // toggles between the two choices, and mask 256 (key 5 or fire) confirms.
        if (isKeyPressed(16) || isKeyPressed(1)) {
            restoreChoice = (restoreChoice == 0 ? 1 : 0);
        }
        if (isKeyPressed(256)) {
            if (restoreChoice == 0) {
                reviveDialog = true;
            } else {
                // Quitting to the main menu restores the starting stats (6 bullets, 3 lives, 0
                // progress) and starts a wipe.
                heroStats[2] = 6;
                heroStats[0] = 3;
                heroStats[1] = 0;
                setScreen(2);
                setSubScreen(0);
                startTransition();
            }
        }
    }

    /**
     * Changing page resets the cursor and the ranking scroll and stops music without releasing it.
     * Only the main page rechecks whether a saved game exists.
     */
    private static void setSubScreen(int page) {
        menuScreen = page;
        cursor = 0;
        if (page == 0) {
            hasSave = hasSavedGame();
        }

        rankScroll = 176;
        stopMusic(false);
    }

    private static void moveCursor(int count) {
        // Masks 16 and 4 (keys 8 and 6) move forward, while 1 and 64 (keys 2 and 4) move back.
        if (isKeyPressed(16) || isKeyPressed(4)) {
            ++cursor;
        } else if (isKeyPressed(1) || isKeyPressed(64)) {
            --cursor;
        }

        // Adding count before the modulo wraps a step below zero. Example: with count 4, cursor −1
        // becomes 3 and cursor 4 becomes 0.
        cursor = (cursor + count) % count;
    }

    private static void drawArrow(boolean right) {
        // The triangle goes to the bottom-right corner when swapSoftKeys equals right, and to the
        // bottom-left otherwise. Example: drawArrow(true) with no swap draws at the left.
        if (!(swapSoftKeys ^ right)) {
            g.setColor(16711680);
            fillTriangle(160, 213, 167, 220, 174, 213);
        } else {
            g.setColor(16711680);
            fillTriangle(2, 213, 9, 220, 16, 213);
        }
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Clips to the destination rectangle and shifts the whole image so that the source rectangle
     * lands inside it. The clip is then restored to the full screen.
     */
    private static void drawImageClipped(Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, anchor);
        g.setClip(0, 0, 176, 220);
    }

    private void drawMenu() {
        switch (menuScreen) {
            case 0: {
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                int i;

                if (hasSave) {
                    // The carousel has 5 entries with a save and 4 without, so index 4 (continue)
                    // can only be reached with a save.
                    moveCursor(5);
                    i = cursor;
                } else {
                    moveCursor(4);
                    i = cursor;
                }
                if (leftArrowPressed) {
                    leftArrowPressed = false;
                    g.drawImage(arrowPressedImage, 10, 133, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(arrowImage, 10, 133, Graphics.TOP | Graphics.LEFT);
                }
                if (rightArrowPressed) {
                    rightArrowPressed = false;
                    g.drawImage(arrowPressedImage, 98, 133, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(arrowImage, 98, 133, Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(menuBox, 34, 130, Graphics.TOP | Graphics.LEFT);
                // menuItems is a strip of labels 45 px wide. Clipping to one 45×12 window and
                // shifting the strip left by 45 × i shows label i. Example: i 2 draws the strip at
                // x −48.
                g.setClip(42, 140, 45, 12);
                g.drawImage(menuItems, 42 - 45 * i, 140, Graphics.TOP | Graphics.LEFT);
                if (isSelectPressed()) {
                    switch (i) {
                        case 0: {
                            // A new game starts from level 0 with zero score and rank, and shows
                            // the story before loading the level.
                            rankValue = 0;
                            score = 0;
                            level = 0;
                            Actor.flag = false;
                            setScreen(7);
                            break;
                        }
                        case 1: {
                            setSubScreen(5);
                            helpScroll = 0;
                            break;
                        }
                        case 2: {
                            setSubScreen(4);
                            break;
                        }
                        case 3: {
                            setSubScreen(2);
                            break;
                        }
                        case 4: {
                            setScreen(0);
                            break;
                        }
                        case 5: {
                            setSubScreen(3);
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 1: {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                if (cursor == 0) {
                    g.setColor(1044480);
                } else {
                    g.setColor(16777215);
                }
                g.drawString("继续游戏", 58, 100, Graphics.TOP | Graphics.LEFT);
                if (cursor == 1) {
                    g.setColor(1044480);
                } else {
                    g.setColor(16777215);
                }
                g.drawString("打开音乐:", 48, 130, Graphics.TOP | Graphics.LEFT);
                g.drawString(musicEnabled ? "开" : "关", 138, 130, Graphics.TOP | Graphics.LEFT);
                if (cursor == 2) {
                    g.setColor(1044480);
                } else {
                    g.setColor(16777215);
                }
                g.drawString("主菜单", 58, 160, Graphics.TOP | Graphics.LEFT);
                moveCursor(3);
                drawArrow(true);
                if (isSelectPressed()) {
                    // Continue returns to play and resumes the remembered track if music is on.
                    // Otherwise it keeps music stopped.
                    if (cursor == 0) {
                        setScreen(4);
                        if (musicEnabled) {
                            playMusic(currentTrack);
                        } else {
                            stopMusic(false);
                        }
                    } else if (cursor == 1) {
                        musicEnabled = !musicEnabled;
                    } else {
                        setScreen(2);
                        setSubScreen(0);
                        heroStats[2] = 6;
                        heroStats[0] = 3;
                        heroStats[1] = 0;
                        endingIcon = 0;
                    }
                }
                break;
            }
            case 2: {
                // The first confirm creates the ad screen, and later frames draw it instead of the
                // question. From there, back quits and confirm opens the link and then quits.
                if (adScreen == null) {
                    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16776960);
                    g.drawString("退出游戏？", 88, 110, Graphics.TOP | Graphics.HCENTER);
                    drawYesNoLabels();
                    if (isBackPressed()) {
                        setSubScreen(0);
                    } else if (isSelectPressed()) {
                        adScreen = new AdScreen(Thief.instance, 176, 220, adUrl);
                    }
                } else {
                    adScreen.paint(g);
                    if (isBackPressed()) {
                        stopGame();
                    } else if (isSelectPressed()) {
                        adScreen.openUrl();
                        stopGame();
                    }
                }
                break;
            }
            case 3: {
                drawSidePanels();
                g.drawImage(rankBanner, (176 - rankBanner.getWidth()) / 2, 25, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 50, 176, 150);
                --rankScroll;
                int i = 0;
                // The four entries are drawn 40 px apart from rankScroll down. After the loop j is
                // rankScroll + 160, so the scroll restarts once rankScroll drops below −150 and
                // the last entry has left the clip top at y 50.
                int j = rankScroll;
                while (i < 4) {
                    drawRankEntry(i, j);
                    ++i;
                    j += 40;
                }
                if (j + 40 < 50) {
                    setSubScreen(3);
                }
                g.setClip(0, 0, 176, 220);
                drawArrow(false);
                if (isBackPressed()) {
                    setSubScreen(0);
                }
                break;
            }
            case 4: {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(16777215);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.drawString("音乐设置", 58, 110, Graphics.TOP | Graphics.LEFT);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.setColor(musicOnColor);
                g.drawString("开", 78, 140, Graphics.TOP | Graphics.LEFT);
                g.setColor(musicOffColor);
                g.drawString("关", 78, 170, Graphics.TOP | Graphics.LEFT);

                if (isKeyPressed(16) || isKeyPressed(1)) {
                    // Up or down swaps the two colours, moving the highlight between on and off.
                    musicOnColor = musicOnColor == 16777215 ? 16711935 : 16777215;
                    musicOffColor = musicOffColor == 16777215 ? 16711935 : 16777215;
                }

                if (isBackPressed() || isKeyPressed(256)) {
                    // The choice is read back from the colours: if the on label is in the plain
                    // colour, off was highlighted, so music is disabled.
                    if (musicOnColor == 16777215) {
                        musicEnabled = false;
                    } else {
                        musicEnabled = true;
                    }

                    setSubScreen(0);
                }
                break;
            }
            case 5: {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(16777215);
                g.setFont(Font.getDefaultFont());
                g.setClip(20, 10, 136, 200);
                int i = 0;
                while (i < helpLines.length) {
                    // Help text rises 2 px per frame from y 220 and restarts every 300 frames, as
                    // the story screen does.
                    g.drawString(helpLines[i], 20, 220 - helpScroll % 300 * 2 + i * (Font.getDefaultFont().getHeight() + 3), Graphics.TOP | Graphics.LEFT);
                    ++i;
                }
                g.setClip(0, 0, 176, 220);
                ++helpScroll;
                if (isBackPressed()) {
                    setSubScreen(0);
                }
            }
        }
    }

    private static void drawBorder() {
        g.setColor(0, 0, 51);
        g.fillRect(0, 0, 176, 220);
        g.setColor(204, 102, 0);
        g.drawRect(0, 0, 175, 221);
        g.setColor(255, 255, 204);
        g.drawRect(1, 1, 173, 219);
        g.setColor(255, 204, 51);
        g.drawRect(2, 2, 171, 217);
        g.setColor(255, 153, 0);
        g.drawRect(3, 3, 169, 215);
        g.setColor(0);
        g.drawRect(4, 4, 167, 213);
        g.setColor(0, 0, 51);
        g.fillRect(0, 0, 176, 6);
        // The one corner image is drawn into all four corners with different mirror transforms.
        g.drawImage(cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int width = cornerImage.getWidth();
        int height = cornerImage.getHeight();
        drawRegion(cornerImage, 0, 0, width, height, Sprite.getTransform(true, false), 176 - width, 0, Graphics.TOP | Graphics.LEFT);
        drawRegion(cornerImage, 0, 0, width, height, Sprite.getTransform(true, true), 176 - width, 220 - height, Graphics.TOP | Graphics.LEFT);
        drawRegion(cornerImage, 0, 0, width, height, Sprite.getTransform(false, true), 0, 220 - height, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawSidePanels() {
        g.setColor(0);
        g.fillRect(0, 0, 6, 220);
        g.fillRect(170, 0, 10, 220);
        g.setColor(153, 153, 153);
        g.fillRect(1, 3, 4, 3);
        g.fillRect(1, 214, 4, 3);
        g.fillRect(171, 3, 4, 3);
        g.fillRect(171, 214, 4, 3);
        g.setColor(255, 204, 102);
        g.fillRect(6, 0, 164, 220);
        g.setColor(240, 240, 192);
        g.fillRect(10, 20, 156, 180);
        g.setColor(255, 188, 58);
        g.fillRect(6, 6, 164, 10);
        g.fillRect(6, 204, 164, 10);
        g.setColor(204, 153, 0);
        g.fillRect(6, 9, 164, 4);
        g.fillRect(6, 207, 164, 4);
    }

    private static void drawRankEntry(int index, int y) {
        // Entries with a zero score are skipped entirely, leaving a gap in the scrolling list.
        if (rankScores[index] == 0) {
            return;
        }

        g.drawString(rankNames[index], 44, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(rankDetails[index], 44, y + 18, Graphics.TOP | Graphics.HCENTER);
        g.drawString("" + rankScores[index], 132, y + 9, Graphics.TOP | Graphics.HCENTER);
    }

    private void updateActors() {
        // Both loops run backwards. That way removing an off-screen spawned actor does not shift
        // the elements that are still to be visited.
        for (int i = Actor.count - 1; i >= 0; --i) {
            if (Actor.actors[i] != null) {
                Actor actor;
                if ((actor = Actor.actors[i]).fromSpawn) {
                    actor.move();
                    actor.update();
                }
            }
        }
        for (int i = Actor.spawned.size() - 1; i >= 0; --i) {
            Actor actor;
            if ((actor = (Actor) Actor.spawned.elementAt(i)).fromSpawn) {
                actor.move();
                if (!actor.onScreen) {
                    Actor.spawned.removeElement(actor);
                }
            }
        }
    }

    private void drawActors() {
        Actor.sortedCount = 0;

        for (int i = 0; i < Actor.actors.length; ++i) {
            if (Actor.actors[i] != null) {
                Actor actor;
                if ((actor = Actor.actors[i]).fromSpawn && actor.onScreen) {
                    // Doors and coins are drawn at once, under everything else. Other actors are
                    // insertion-sorted by ascending y so that lower actors are drawn later, on
                    // top.
                    if (actor.kind == Actor.TYPE_DOOR || actor.kind == Actor.TYPE_COIN) {
                        actor.draw(g, cameraX, cameraY);
                    } else {
                        // insert sorted by y so lower actors are drawn on top
                        int j;
                        for (j = 0; j < Actor.sortedCount; ++j) {
                            if (Actor.sortedActors[j].y >= actor.y) {
                                break;
                            }
                        }

                        int k = Actor.sortedCount;
                        while (k > j) {
                            Actor.sortedActors[k] = Actor.sortedActors[k - 1];
                            --k;
                        }

                        Actor.sortedActors[j] = actor;
                        ++Actor.sortedCount;
                    }
                }
            }
        }

        // Spawned actors are drawn between the unsorted and the sorted actors, so sorted actors
        // overlap them.
        for (int i = 0; i < Actor.spawned.size(); ++i) {
            Actor actor;
            if ((actor = (Actor) Actor.spawned.elementAt(i)).fromSpawn && actor.onScreen) {
                actor.draw(g, cameraX, cameraY);
            }
        }

        for (int i = 0; i < Actor.sortedCount; ++i) {
            Actor actor;
            if ((actor = Actor.sortedActors[i]).kind != Actor.TYPE_HAMMER) {
                actor.draw(g, cameraX, cameraY);
            }
        }

        // Animations advance only after everything is drawn, so each frame shows the animation
        // state that the updates produced.
        for (int i = 0; i < Actor.actors.length; ++i) {
            if (Actor.actors[i] != null) {
                Actor.actors[i].animate();
            }
        }

        for (int i = 0; i < Actor.spawned.size(); ++i) {
            ((Actor) Actor.spawned.elementAt(i)).animate();
        }

    }

    /**
     * Draws value right-aligned, ending at x, one 10-pixel digit at a time from the lowest.
     * Negative values are shown as 0.
     */
    private static void drawNumber(int value, int x, int y, int digits, int pointPos) {
        if (value < 0) {
            value = 0;
        }

        for (int i = 0; i < digits; ++i) {
            // Before the digit at index pointPos, a 4×4 dot is drawn and the remaining digits
            // shift 3 px left. Example: 1234 with pointPos 1 shows 123.4, but 5 with pointPos 1
            // stops after the first digit and shows just 5.
            if (i == pointPos) {
                drawImageClipped(digitsImage, 27, 11, 4, 4, x - i * 10 - 4, y + 14 - 4, Graphics.TOP | Graphics.LEFT);
                x -= 3;
            }

            drawImageClipped(digitsImage, value % 10 * 10, 60, 10, 14, x - i * 10 - 10, y, Graphics.TOP | Graphics.LEFT);
            // Drawing stops once the remaining value is 0, so no leading zeros appear. A value of
            // 0 still draws one digit, because the test follows the draw.
            if ((value /= 10) == 0) {
                return;
            }
        }

    }

    private static void updateKeys() {
        // A bit counts as pressed only in the first frame where it is held but was not held
        // before. That gives each press exactly one frame of isKeyPressed.
        keysPressed = ~previousKeys & keysHeld;
        previousKeys = keysHeld;
    }

    protected final void keyPressed(int keyCode) {
        keysHeld |= mapKey(keyCode);
        // Also marks the key pressed right away. keyReleased clears it again if the key goes up
        // before a frame runs, so such a short tap is lost.
        keysPressed = mapKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        keysHeld &= ~mapKey(keyCode);
        if (keysPressed == mapKey(keyCode)) {
            keysPressed = 0;
        }
    }

    public static final boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }

        return false;
    }

    public static final boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }

        return false;
    }

    public static final boolean isAnyKeyPressed() {
        // 4095 covers the twelve masks 1 to 2048 and leaves out the two soft-key bits 4096 and
        // 8192.
        return isKeyPressed(4095);
    }

    public static final boolean isAnyKeyDown() {
        return isKeyPressed(4095) || isKeyHeld(4095);
    }

    // maps a device key code to the game's key bit mask
    private static int mapKey(int keyCode) {
        // Keys '2', '4', '6', '8' and '5' share a bit with the negative and small key codes in the
        // same group.
        switch (keyCode) {
            case -2:
            case 6:
            case Canvas.KEY_NUM8: {
                return 16;
            }
            case -5:
            case 20:
            case Canvas.KEY_NUM5: {
                return 256;
            }
            case Canvas.KEY_STAR: {
                return 2048;
            }
            case Canvas.KEY_POUND: {
                return 512;
            }
            case -1:
            case 1:
            case Canvas.KEY_NUM2: {
                return 1;
            }
            // Key codes −7 and 21 map to 8192, the key under the right-hand label. −6 and 22 below
            // map to 4096, the key under the left-hand label.
            case -7:
            case 21: {
                return 8192;
            }
            case -3:
            case 2:
            case Canvas.KEY_NUM4: {
                return 64;
            }
            case -4:
            case 5:
            case Canvas.KEY_NUM6: {
                return 4;
            }
            case -6:
            case 22: {
                return 4096;
            }
            case Canvas.KEY_NUM9: {
                return 8;
            }
            case Canvas.KEY_NUM1: {
                return 128;
            }
            case Canvas.KEY_NUM0: {
                return 1024;
            }
            case Canvas.KEY_NUM7: {
                return 32;
            }
            case Canvas.KEY_NUM3: {
                return 2;
            }
        }

        return 0;
    }

    private static boolean isBackPressed() {
        // Back is the right-hand soft key unless swapSoftKeys exchanges the two soft keys.
        if (swapSoftKeys) {
            return isKeyPressed(4096);
        }

        return isKeyPressed(8192);
    }

    private static boolean isSelectPressed() {
        int softKey = 0;
        if (swapSoftKeys) {
            softKey = 8192;
        } else {
            softKey = 4096;
        }

        // Confirm accepts either the select soft key or mask 256 (key 5 or fire).
        return isKeyPressed(softKey | 256);
    }

    /**
     * step * 100 / steps gives the bar width in pixels, so steps must not be 0. Example: step 7 of
     * 7 fills all 100 pixels.
     */
    static final void drawLoadingBar(int step, int steps) {
        g.setColor(16777215);
        g.drawRect(38, 152, 102, 5);
        g.setColor(255, 116, 2);
        g.fillRect(39, 154, step * 100 / steps, 2);
        // The label is centred from the current font's width and sits just above the bar.
        g.drawString("载入中...", (176 - g.getFont().stringWidth("载入中...")) / 2, 152, Graphics.BOTTOM | Graphics.LEFT);
    }

    private static void drawLevelHeader() {
        // Levels below 6 also show the current life count beside the life icon.
        g.drawString(levelNames[level], 88, 50, Graphics.TOP | Graphics.HCENTER);
        if (level < 6) {
            g.drawRegion(itemIcons, 0, 0, 16, 16, 0, 70, 80, Graphics.TOP | Graphics.LEFT);
            g.drawImage(timesImage, 90, 85, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + heroStats[0], 105, 80, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void loadLevelStep(int levelIndex, int step) {
        drawLoadingBar(step, 7);
        drawLevelHeader();
        try {
            // One case runs per frame. Steps 1 to 5 share levelStream, each reading on from where
            // the previous one stopped, so they must run in this order. Steps 6 and above fall
            // through to start the level and switch to play.
            switch (step) {
                case 0:
                    return;
                case 1: {
                    if (levelStream == null) {
                        levelStream = new DataInputStream(dataFile.getClass().getResourceAsStream(dataFile));
                        // loadTexts reads an 18-byte header, which is the length when it lists
                        // four section offsets (2 + 4 × 4). Skipping it and then the first offset
                        // reaches the tile-map section.
                        levelStream.skip(18L);
                        levelStream.skip(sectionOffsets[0]);
                    }

                    // The previous level's map, cell arrays and actor arrays are released before
                    // the next level is read, so both are never held at once.
                    tileMap = null;
                    tileTypes = null;
                    tileOwners = null;
                    if (Actor.actors != null) {
                        for (int i = 0; i < Actor.actors.length; ++i) {
                            Actor.actors[i] = null;
                        }

                        Actor.actors = null;
                        for (int i = 0; i < Actor.sortedActors.length; ++i) {
                            Actor.sortedActors[i] = null;
                        }

                        Actor.sortedActors = null;
                    }
                    collectGarbage();
                    return;
                }
                case 2: {
                    loadTileMap(levelStream, levelIndex);
                    return;
                }
                case 3: {
                    loadActors(levelStream, levelIndex);
                    return;
                }
                case 4: {
                    bindSprites(levelStream);
                    return;
                }
                case 5: {
                    // After the actor section the stream is closed. Opening it again on the next
                    // load starts from the file head.
                    levelStream.close();
                    levelStream = null;
                    Thread.sleep(200L);
                    return;
                }
                case 6: {
                    loadTileset();
                    break;
                }
                default:
                    break;
            }
            // Reached from step 6 or later. An exception in any step is caught and leaves the
            // state on the loader, so stateTicks keeps rising and a later step lands here.
            startLevel();
            setScreen(4);
            levelTime = 0L;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void findSpecialTiles() {
        int count = 0;
        // Only the third row of the map (cells 2 × mapWidth up to 3 × mapWidth) is scanned.
        // Example: with mapWidth 20, cells 40 to 59 are checked.
        int start = 2 * mapWidth;
        for (int j = start; j < start + mapWidth; ++j) {
            if (tileTypes[j] == 3) {
                ++count;
            }
        }

        // A counting pass sizes the array and a second pass fills it with the column numbers of
        // type-3 cells, in left-to-right order.
        specialTiles = new int[count];
        int i = 0;
        for (int j = 0; j < mapWidth; ++j) {
            if (tileTypes[j + start] == 3) {
                specialTiles[i] = j;
                ++i;
            }
        }

    }

    private static void startLevel() {
        Actor.levelScore = 0;
        // Null names and details become three spaces, so the drawString calls that show them never
        // receive null.
        for (int i = 0; i < rankNames.length; ++i) {
            if (rankNames[i] == null) {
                rankNames[i] = "   ";
            }
        }

        for (int i = 0; i < rankDetails.length; ++i) {
            if (rankDetails[i] == null) {
                rankDetails[i] = "   ";
            }
        }

        for (int i = 0; i < bestNames.length; ++i) {
            if (bestNames[i] == null) {
                bestNames[i] = "   ";
            }
        }

        // The hero's position at level start becomes both its spawn point and its start point.
        Actor.hero.setAnimation(0, true);
        Actor.spawnX = Actor.hero.x;
        Actor.spawnY = Actor.hero.y;
        Actor.startX = Actor.hero.x;
        Actor.startY = Actor.hero.y;
        if (Actor.flag) {
            Actor.flag = false;
        }

        findSpecialTiles();
        // Ghosts and coins claim their starting cells in tileOwners.
        for (int i = 0; i < Actor.actors.length; ++i) {
            Actor actor;
            if ((actor = Actor.actors[i]).kind == Actor.TYPE_GHOST || actor.kind == Actor.TYPE_COIN) {
                markTileOwner(actor);
            }
        }
        // The track is level / 4: levels 0–3 play track 0, and levels 4–6 play track 1.
        playMusic(level / 4);
    }

    private static void loadTexts() {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(dataFile.getClass().getResourceAsStream(dataFile));

            // The header is an unsigned short section count followed by one int offset per
            // section. The text section after it starts with an unsigned short count.
            int sectionCount = dataInputStream.readUnsignedShort();
            sectionOffsets = new int[sectionCount];
            for (int i = 0; i < sectionCount; ++i) {
                sectionOffsets[i] = dataInputStream.readInt();
            }

            int textCount = dataInputStream.readUnsignedShort();
            // The per-text offset table is skipped, 4 bytes per text, because the strings are then
            // read in order.
            dataInputStream.skipBytes(textCount * 4);
            texts = new String[textCount];
            for (int i = 0; i < textCount; ++i) {
                texts[i] = dataInputStream.readUTF();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex2) {
            }
        }

    }

    /**
     * A section begins with an unsigned short record count and one cumulative end offset per
     * record, counted from the end of that table. Reading record index consumes exactly its own
     * bytes, and the final skip leaves the stream at the end of the section for the next step.
     */
    private static void loadTileMap(DataInputStream stream, int index) throws Exception {
        int count = stream.readUnsignedShort();
        int[] offsets = new int[count];
        for (int i = 0; i < count; ++i) {
            offsets[i] = stream.readInt();
        }
        if (index > 0) {
            // Skipping offsets[index − 1] bytes reaches the start of record index. Example: with 6
            // records and index 2, the code skips offsets[1], reads record 2 and then skips
            // offsets[5] − offsets[2].
            stream.skip(offsets[index - 1]);
        }
        // Each map record starts with five unsigned bytes: tileset text index, width and height in
        // cells, then tile width and height in pixels.
        tilesetIndex = stream.readUnsignedByte();
        mapWidth = stream.readUnsignedByte();
        mapHeight = stream.readUnsignedByte();
        tileWidth = stream.readUnsignedByte();
        tileHeight = stream.readUnsignedByte();
        tileMap = new short[mapWidth * mapHeight];
        for (int i = 0; i < tileMap.length; ++i) {
            tileMap[i] = stream.readShort();
        }

        tileTypes = new byte[mapWidth * mapHeight];
        for (int i = 0; i < tileMap.length; ++i) {
            tileTypes[i] = stream.readByte();
        }

        tileOwners = new byte[mapWidth * mapHeight];
        for (int i = 0; i < tileMap.length; ++i) {
            tileOwners[i] = -1;
        }

        if (index < count - 1) {
            stream.skip(offsets[count - 1] - offsets[index]);
        }

        // The camera limits count 16 px per cell. Example: a map 30 cells wide gives mapMaxX 480 −
        // 176 = 304.
        mapMaxX = (mapWidth << 4) - 176;
        mapMaxY = (mapHeight << 4) - 220;
    }

    private static void loadActors(DataInputStream stream, int index) throws Exception {
        int count = stream.readUnsignedShort();
        int[] offsets = new int[count];
        for (int i = 0; i < count; ++i) {
            offsets[i] = stream.readInt();
        }
        if (index > 0) {
            stream.skip(offsets[index - 1]);
        }
        Actor.load(stream);
        if (index < count - 1) {
            stream.skip(offsets[count - 1] - offsets[index]);
        }
    }

    private static void bindSprites(DataInputStream stream) throws Exception {
        for (int i = 0; i < Actor.count; ++i) {
            Actor actor;
            (actor = Actor.actors[i]).sprites = Sprite.sprites[actor.kind];
            actor.setAnimation(actor.state, true);
        }
    }

    private static void loadSprites() throws Exception {
        DataInputStream dataInputStream = new DataInputStream(dataFile.getClass().getResourceAsStream(dataFile));

        int sectionCount = dataInputStream.readUnsignedShort();
        sectionOffsets = new int[sectionCount];
        for (int i = 0; i < sectionCount; ++i) {
            sectionOffsets[i] = dataInputStream.readInt();
        }
        // After the header, skipping sectionOffsets[2] bytes reaches the sprite section, which
        // begins with an unsigned short count.
        dataInputStream.skip(sectionOffsets[2]);
        int spriteCount = dataInputStream.readUnsignedShort();
        Sprite.sprites = new Sprite[spriteCount];
        for (int i = 0; i < spriteCount; ++i) {
            Sprite.sprites[i] = new Sprite();
            Sprite.sprites[i].load(dataInputStream);
        }
        dataInputStream.close();
    }

    private static void loadTileset() {
        try {
            // The tileset image path is the text whose index the map record stored.
            tilesetImage = Image.createImage("/" + texts[tilesetIndex]);
            tilesPerRow = tilesetImage.getWidth() / tileWidth;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        bufferWidth = 176;
        // Rounds 220 + 2 × tileHeight − 1 down to a multiple of tileHeight by clearing the low
        // bits, which works for power-of-two tile heights. Example: for 16 px tiles, 251 becomes
        // 240.
        bufferHeight = (220 + (tileHeight << 1) - 1) & ~(tileHeight - 1);
        if (bufferImage == null) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
        }

        bufferImage.getGraphics();
    }

    private static void drawMap(int x, int y) {
        // Converts the camera position to cell bounds, with one extra column and row for partly
        // visible cells, capped at the map size. Example: camera x 100 with 16 px tiles draws
        // columns 6 to 17.
        int left = x >> 4;
        int top = y >> 4;
        int right = x + 176 + tileWidth >> 4;
        int bottom = y + 220 + tileHeight >> 4;

        if (bottom > mapHeight) {
            bottom = mapHeight;
        }
        if (right > mapWidth) {
            right = mapWidth;
        }
        drawTiles(left, top, right, bottom);
    }

    private static void drawTiles(int left, int top, int right, int bottom) {
        int j;
        for (int i = top; i < bottom; ++i) {
            for (j = left; j < right; ++j) {
                short tile = tileMap[i * mapWidth + j];
                // the two high bits flag a mirrored tile, the low ten bits hold its index
                int transform = Sprite.getTransform((tile & 0x8000) != 0, (tile & 0x4000) != 0);
                int index = tile & 0x3FF;
                int srcX = index % tilesPerRow * tileWidth;
                int srcY = index / tilesPerRow * tileHeight;
                int destX = j * tileWidth - cameraX;
                int destY = i * tileHeight - cameraY;
                // DirectGraphics mirrors the whole tileset image, so a mirrored tile is found at
                // the mirrored source position. Example: in a 128 px wide tileset, a 16 px tile at
                // srcX 32 is read at 128 − 32 − 16 = 80. ROTATE_180 mirrors both axes.
                if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0 || transform == DirectGraphics.ROTATE_180) {
                    srcX = tilesetImage.getWidth() - srcX - tileWidth;
                }
                if ((transform & DirectGraphics.FLIP_VERTICAL) != 0 || transform == DirectGraphics.ROTATE_180) {
                    srcY = tilesetImage.getHeight() - srcY - tileHeight;
                }
                // The clip limits each draw of the full tileset image to this one cell.
                g.setClip(destX, destY, tileWidth, tileHeight);
                if (transform == 0) {
                    g.drawImage(tilesetImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
                } else {
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawImage(tilesetImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT, transform);
                }
            }
        }
    }

    public static final int getTileType(int x, int y) {
        int k = tileIndex(x, y);
        // Positions outside the map read as type 0.
        if (k == -1) {
            return 0;
        }

        return tileTypes[k];
    }

    private static int tileIndex(int x, int y) {
        int column = x / tileWidth;
        int row = y / tileHeight;

        // Java division truncates toward zero, so an x or y from -1 to -15 gives column or row 0.
        // The x < 0 and y < 0 tests reject those values.
        if (column >= mapWidth || column < 0 || x < 0 || row >= mapHeight || row < 0 || y < 0) {
            return -1;
        }
        int index = row * mapWidth + column;
        // Guards the cell index against the tileTypes array as well as the map bounds.
        if (index >= tileTypes.length) {
            return -1;
        }

        if (index < 0) {
            return -1;
        }

        return index;
    }

    public static final void markTileOwner(Actor actor) {
        int i;
        if ((i = tileIndex(actor.x, actor.y)) == -1) {
            return;
        }
        // The actor index is stored as a byte. Indexes above 127 wrap to negative values, and an
        // index that becomes −1 would read as no owner.
        tileOwners[i] = (byte) actor.index;
    }

    public static final void clearTileOwner(Actor actor) {
        int i;
        if ((i = tileIndex(actor.x, actor.y)) == -1) {
            return;
        }
        tileOwners[i] = -1;
    }

    private static void clearLogo() {
        logoImage = null;
    }

    private static void drawLogo() {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 220);
        Image image = logoImage;

        // The logo shows for 30 frames, about 2.4 s at 80 ms per frame. It is then dropped to free
        // memory and the music question follows.
        if (stateTicks < 30) {
            g.drawImage(image, (176 - image.getWidth()) / 2, (220 - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            clearLogo();
            setScreen(9);
        }
    }

    private static void drawMusicPrompt() {
        g.setColor(0);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        drawOutlinedText(g, "打开音乐？", 88, 110, Graphics.TOP | Graphics.HCENTER);

        drawYesNoLabels();

        // Confirm turns music on and back turns it off, and both go to the main menu page.
        if (isSelectPressed()) {
            musicEnabled = true;
            setScreen(2);
            setSubScreen(0);
        } else if (isBackPressed()) {
            musicEnabled = false;
            setScreen(2);
            setSubScreen(0);
        }
        // Runs every frame, so the music settings page always starts with the current setting
        // highlighted.
        if (musicEnabled) {
            musicOnColor = 16711935;
            musicOffColor = 16777215;
            return;
        }

        musicOffColor = 16711935;
        musicOnColor = 16777215;
    }

    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        // Draws the text in black at the four diagonal one-pixel offsets, then in colour on top,
        // for an outline. Null or empty text draws nothing.
        if (text != null && !text.equals("")) {
            graphics.setColor(0);
            graphics.drawString(text, x - 1, y - 1, anchor);
            graphics.drawString(text, x - 1, y + 1, anchor);
            graphics.drawString(text, x + 1, y - 1, anchor);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.setColor(244, 161, 70);
            graphics.drawString(text, x, y, anchor);
        }
    }

    private static void drawYesNoLabels() {
        // Yes stays under the confirm soft key and no under the back soft key, exchanging corners
        // when swapSoftKeys is set. Both are inset from the edge by one font height.
        if (swapSoftKeys) {
            drawOutlinedText(g, "是", 176 - Font.getDefaultFont().getHeight(), 220, Graphics.BOTTOM | Graphics.RIGHT);
            drawOutlinedText(g, "否", Font.getDefaultFont().getHeight(), 220, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            drawOutlinedText(g, "否", 176 - Font.getDefaultFont().getHeight(), 220, Graphics.BOTTOM | Graphics.RIGHT);
            drawOutlinedText(g, "是", Font.getDefaultFont().getHeight(), 220, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private static String getRankText(int value) {
        String s = null;
        int[] thresholds = Actor.rankThresholds;

        // Picks the first threshold above value. Example: with thresholds 100 and 200, a value of
        // 150 returns texts[7]. A value at or above every threshold returns null.
        for (int j = 0; j < thresholds.length; ++j) {
            if (value < thresholds[j]) {
                s = texts[6 + j];
                break;
            }
        }
        return s;
    }

    private static boolean hasSavedGame() {
        boolean saved = false;
        try {
            // Opening with create set to true makes the store if it is missing. A save counts only
            // when the store has a record and the current level is not 0.
            RecordStore store = RecordStore.openRecordStore("THIEF", true);
            if (store.getNumRecords() < 1) {
                saved = false;
            } else if (level == 0) {
                saved = false;
            } else {
                saved = true;
            }
            store.closeRecordStore();
            return saved;
        } catch (Exception ex) {
            ex.printStackTrace();
            return saved;
        }
    }

    private static void loadStartupStep(int step) {
        // Odd steps load one resource each and even steps collect garbage in between. At step 19
        // the logo state begins. The null tests keep a resource that is already loaded from being
        // loaded again.
        drawLoadingBar(step, 19);
        try {
            switch (step) {
                case 1: {
                    loadTexts();
                    break;
                }
                case 3: {
                    loadSprites();
                    break;
                }
                case 5: {
                    if (digitsImage == null) {
                        digitsImage = Sprite.images[0];
                    }
                    break;
                }
                case 7: {
                    if (menuBackground == null) {
                        menuBackground = Image.createImage("/menubg.png");
                    }
                    break;
                }
                case 9: {
                    if (background == null) {
                        background = Image.createImage("/mainmenubg.png");
                    }
                    break;
                }
                case 11: {
                    if (scoreImage == null) {
                        scoreImage = Image.createImage("/score.png");
                    }
                    break;
                }
                case 13: {
                    if (menuItems == null) {
                        menuItems = Image.createImage("/caidan.png");
                    }
                    if (menuBox == null) {
                        menuBox = Image.createImage("/menubox.png");
                    }
                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/q.png");
                    }
                    if (arrowPressedImage == null) {
                        arrowPressedImage = Image.createImage("/qq.png");
                    }
                    if (markerImage == null) {
                        markerImage = Image.createImage("/j.png");
                    }
                    if (rankBanner == null) {
                        rankBanner = Image.createImage("/paihangbanzi.png");
                    }
                    if (itemIcons == null) {
                        itemIcons = Image.createImage("/dj.png");
                    }
                    if (timesImage == null) {
                        timesImage = Image.createImage("/x.png");
                    }
                    if (smallDigits == null) {
                        smallDigits = Image.createImage("/num0.png");
                    }
                    if (resultPanel == null) {
                        resultPanel = Image.createImage("/rst.png");
                    }
                    if (symbolImage == null) {
                        symbolImage = Image.createImage("/fuhao.png");
                    }
                    break;
                }
                case 15: {
                    if (cornerImage == null) {
                        cornerImage = Image.createImage("/bianjiao.png");
                    }
                    if (victoryImage == null) {
                        victoryImage = Image.createImage("/victory.png");
                    }
                    break;
                }
                case 17: {
                    if (logoImage == null) {
                        logoImage = Image.createImage("/" + logoFile);
                    }
                    break;
                }
                case 19: {
                    setScreen(10);
                    break;
                }
                default: {
                    collectGarbage();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void loadMusic() {
        try {
            // The music resource starts with an int count and that many int offsets. Track i spans
            // offsets[i + 1] − offsets[i] bytes, so at least four offsets are needed for three
            // tracks. Any failure is ignored and leaves players as it was.
            DataInputStream inputStream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            int[] offsets = new int[inputStream.readInt()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = inputStream.readInt();
            }
            players = new Player[3];
            for (int i = 0; i < 3; i++) {
                byte[] data = new byte[offsets[i + 1] - offsets[i]];
                inputStream.read(data);
                InputStream trackStream = new ByteArrayInputStream(data);
                players[i] = Manager.createPlayer(trackStream, "audio/midi");
                trackStream.close();
            }
            inputStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the offset table again, skips the bytes of earlier tracks and builds a player for the
     * requested track only.
     */
    private static void loadMusicTrack(int track) {
        try {
            DataInputStream inputStream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            int[] offsets = new int[inputStream.readInt()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = inputStream.readInt();
            }

            int i = 0;
            while (i < 3) {
                int size = offsets[i + 1] - offsets[i];
                if (i < track) {
                    inputStream.skip(size);
                    i++;
                    continue;
                }
                byte[] data = new byte[size];
                inputStream.read(data);
                InputStream trackStream = new ByteArrayInputStream(data);
                players[i] = Manager.createPlayer(trackStream, "audio/midi");
                trackStream.close();
                inputStream.close();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void playMusic(int track) {
        // With music off or no track, only the track number is stored, so a later resume knows
        // what to play.
        if (musicEnabled && track != -1) {
            try {
                // Switching to a different track first stops and releases the old one.
                if (currentTrack != track) {
                    stopMusic(true);
                }
                currentTrack = track;
                // A player released by stopMusic is rebuilt here, realized, prefetched and set to
                // loop without end (−1).
                if (players[currentTrack] == null) {
                    loadMusicTrack(currentTrack);
                    players[currentTrack].realize();
                    players[currentTrack].prefetch();
                    players[currentTrack].setLoopCount(-1);
                }
                players[currentTrack].start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        currentTrack = track;
    }

    private static void stopMusic(boolean release) {
        if (currentTrack == -1) {
            return;
        }
        if (players[currentTrack] == null) {
            return;
        }
        try {
            if (players[currentTrack].getState() == Player.STARTED) {
                players[currentTrack].stop();
            }
            // A release deallocates and closes the player and clears its slot, so the next
            // playMusic must reload it. Without a release the player stays ready to restart.
            if (release) {
                if (players[currentTrack].getState() == Player.PREFETCHED) {
                    players[currentTrack].deallocate();
                }
                players[currentTrack].close();
                players[currentTrack] = null;
            }
        } catch (Exception ex) {
        }
    }

    private static void collectGarbage() throws InterruptedException {
        System.gc();
        // The 200 ms sleep gives the collector time to run before the next loading step.
        Thread.sleep(200L);
    }

    // splits a '|' separated string into textLines
    static final void splitTextLines(String text) {
        int start = 0;
        String str = text;
        // The line count is the number of '|' separators plus one. A trailing '|' therefore leaves
        // the last entry null. Example: "a|" gives {"a", null}.
        int count = 1;
        for (int m = 0; m < str.length(); m++) {
            if (str.charAt(m) == '|') {
                count++;
            }
        }
        textLines = new String[count];
        int line = 0;
        int pos = 0;
        while (pos < str.length()) {
            while ((pos < str.length()) && (str.charAt(pos) != '|')) {
                pos++;
            }
            textLines[line] = str.substring(start, pos);
            line++;
            pos++;
            start = pos;
        }
    }

    private void drawFailScreen() {
        drawBorder();
        g.setColor(0);
        if (failImage == null) {
            try {
                failImage = Image.createImage("/shibai.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        g.drawImage(failImage, 88 - failImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);

        // The failure text is split on '|' and drawn 20 px per line from y 80, followed by the
        // score label with the score.
        splitTextLines(texts[1]);
        g.setColor(6724095);
        for (int j = 0; j < textLines.length; j++) {
            g.drawString(textLines[j], 88, 80 + 20 * j, Graphics.TOP | Graphics.HCENTER);
        }

        g.drawString(texts[29] + score, 88, 176, Graphics.TOP | Graphics.HCENTER);
        // Confirm includes mask 256, so pressing key 5 both opens drawRestoreMenu and confirms its
        // current choice in the same frame.
        if (isSelectPressed()) {
            failImage = null;

            drawRestoreMenu();
        }
    }

    private static void drawVictoryScreen() {
        drawBorder();
        if (winImage == null) {
            try {
                winImage = Image.createImage("/shengli.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        g.drawImage(winImage, 55, 10, Graphics.TOP | Graphics.HCENTER);

        Actor.centerCamera(g, cameraX, cameraY);
        drawNumber(Actor.levelScore, 170, 14, 2, -1);
        // Time is drawn with one digit after the dot. Its value is levelTime / 100.
        drawNumber((int) (levelTime / 100L), 170, 62, 4, 1);
        drawNumber(score, 170, 86, 4, -1);
        g.setColor(6724095);
        String s = getRankText(rankValue);
        g.drawString(texts[27], 6, 95, Graphics.TOP | Graphics.LEFT);
        g.drawString(texts[28], 6, 175, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, 88, 185, Graphics.TOP | Graphics.HCENTER);

        if (isSelectPressed()) {
            winImage = null;
        }
    }

    private static void drawLevelIntro() {
        drawBorder();

        g.setColor(6724095);
        // texts[0] holds one '|'-separated line per level, and line level is shown. The best score
        // and name appear only once that level has a nonzero best score.
        splitTextLines(texts[0]);
        g.drawString(textLines[level], 88, 110, Graphics.TOP | Graphics.HCENTER);
        if (bestScores[level] != 0) {
            g.drawString(texts[23] + bestScores[level], 168, 8, Graphics.TOP | Graphics.RIGHT);
            g.drawString(texts[24] + bestNames[level], 168, 28, Graphics.TOP | Graphics.RIGHT);
        }

        Actor.followCamera(g, 0, 0);

        if (isSelectPressed()) {
            setScreen(4);
        }
    }

    private static void showLevelLoading() {
        // Reached through setScreen(0) while at level 0 or 4. Because gameState is now 14, this
        // call passes through to the loader.
        setScreen(0);
    }

    public final void loadSave() {
        try {
            // Opens the store without creating it first, and creates it only if that open fails.
            recordStore = RecordStore.openRecordStore("Cleopatra", false);
        } catch (Exception ex) {
            try {
                recordStore = RecordStore.openRecordStore("Cleopatra", true);
            } catch (Exception ex2) {
            }
        }

        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;

        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            byte[] record = null;

            // An empty store gets a first record holding the current unlock flag.
            if (recordStore.getNumRecords() < 1) {
                byteArrayOutputStream = new ByteArrayOutputStream();

                dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                writeSave(dataOutputStream);
                record = byteArrayOutputStream.toByteArray();

                recordStore.addRecord(record, 0, record.length);
            } else {
                record = recordStore.getRecord(1);

                byteArrayInputStream = new ByteArrayInputStream(record);
                dataInputStream = new DataInputStream(byteArrayInputStream);

                // A stored true turns levelsUnlocked on. A stored false is overwritten with the
                // current flag, so a true value, once written, is kept and is never read back as
                // false.
                boolean unlocked = dataInputStream.readBoolean();
                if (unlocked) {
                    levelsUnlocked = unlocked;
                }

                if (!unlocked) {
                    byteArrayOutputStream = new ByteArrayOutputStream();

                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                    writeSave(dataOutputStream);
                    record = byteArrayOutputStream.toByteArray();

                    if (recordStore.getNumRecords() < 1) {
                        recordStore.addRecord(record, 0, record.length);
                    } else {
                        recordStore.setRecord(1, record, 0, record.length);
                    }
                }
            }
        } catch (Exception ex) {
            return;
        } finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }

                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }

                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                recordStore.closeRecordStore();
                recordStore = null;

            } catch (Exception ex2) {
            }
        }

    }

    public final void writeSave(DataOutputStream stream)
            throws Exception {
        // The whole save is a single boolean: whether all levels are unlocked.
        stream.writeBoolean(levelsUnlocked);
    }

    public final void requestPayment(int kind) {
        String number = "";
        String text = "";

        // Kind 1 is used by the assist and buy prompts, kind 2 by unlock and kind 3 by revive.
        // Kinds 2 and 3 use the same number string.
        switch (kind) {
            case 1:
                number = "SMS_NUMBER_1";
                text = "SMS_BILLING_CODE";
                break;

            case 2:
                number = "SMS_NUMBER_2";
                text = "SMS_BILLING_CODE";
                break;

            case 3:
                number = "SMS_NUMBER_2";
                text = "SMS_BILLING_CODE";
                break;

            case 4:
                number = "";
                text = "";
                break;

            default:
                break;
        }
        // A new sender is made for each request, replacing the previous one. paymentPending makes
        // the open prompt poll its result every frame.
        smsSender = new SmsSender(number, text);
        smsSender.start();
        paymentPending = true;
    }

    public final int getPaymentResult() {
        // Returns −1 until a request has created a sender.
        int i = -1;
        if (smsSender != null) {
            i = smsSender.getResult();
        }

        return i;
    }

    final boolean noDialogOpen() {
        // All eight prompt flags must be off. Play uses this to decide whether to update and draw
        // the world.
        if (!reviveDialog && !reviveResult && !assistDialog && !assistResult && !buyDialog && !buyResult && !unlockDialog && !unlockResult) {
            return true;
        }

        return false;
    }
}
