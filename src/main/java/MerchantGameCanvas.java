/*
 * Runs a complete handset role-playing trade game on one full-screen canvas: splash pages, a main
 * menu, a town with story dialogs, shops and options, a scrolling field map with monsters and
 * combat, and closing credits. The gameState field picks which draw method and key handler paint
 * and keyPressed call (0 splash, 1 main menu, 2 town, 3 field, 4 credits), while subState,
 * menuState, shopState and menuTab pick the screen inside each. run repaints and queues itself
 * again through callSerially, so each pass is one frame. Many draw methods also move the player
 * and monsters, age effects and resolve attacks, which ties game speed to frame rate. Player
 * stats, items, quest progress and options live in fields shared by every method, and saveGame,
 * loadGame, saveOptions and loadOptions copy them to and from two record stores in a fixed order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable only so that run can be handed to callSerially as the frame loop; all game
 * data sits in instance fields, with menuTexts, confirmTexts and the story tables static.
 */
public class MerchantGameCanvas extends FullCanvas implements Runnable {

    /**
     * Created once by initMusic from the bundled MIDI resource and started from paint on every
     * frame in the menu, town and field states while soundOn is set.
     */
    Player musicPlayer;
    /** Key value for digit '1' */
    public static final int KEY_1 = '1';
    /** Key value for digit '2' */
    public static final int KEY_2 = '2';
    /** Key value for digit '3' */
    public static final int KEY_3 = '3';
    /** Key value for digit '4' */
    public static final int KEY_4 = '4';
    /** Key value for digit '5' */
    public static final int KEY_5 = '5';
    /** Key value for digit '6' */
    public static final int KEY_6 = '6';
    /** Key value for digit '7' */
    public static final int KEY_7 = '7';
    /** Key value for digit '8' */
    public static final int KEY_8 = '8';
    /** Key value for digit '9' */
    public static final int KEY_9 = '9';
    /** Key value for '*' */
    public static final int KEY_STAR = '*';
    /** Key value for digit '0' */
    public static final int KEY_0 = '0';
    /** Key value for '#' */
    public static final int KEY_HASH = '#';

    /**
     * Negative codes are the values the device sends for the navigation and soft keys; the main
     * menu compares raw key codes to these, while town and field code first convert keys to Canvas
     * game actions.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    /**
     * KEY_BACK is accepted like KEY_0 to leave the help panel and to open or close the field
     * status menu.
     */
    public static final int KEY_BACK = -6;
    public static final int KEY_SOFT = -7;

    static final boolean enabled = true;
    /**
     * Pixels the title image is lifted above the vertical center in drawMainMenu.
     */
    static final int TITLE_LIFT = 37;

    /**
     * Holds the last string passed to drawClippedText.
     */
    private String shownText;

    /** 屏幕中心 */
    int centerX;
    int centerY;

    /** 游戏状态 */
    int gameState;

    /** 游戏子状态 */
    int subState;

    /**
     * Slots filled by loadImages: 0 and 1 splash pages, 2 backdrop, 3 title, 6 digit strip, 8
     * faces, 9 town marker, 10 small icons, 11 tiles, 12 map objects, 13 equip marks, 14 to 18
     * player and skill sheets, 19 to 29 monster sheets read as 19 + type, 30 to 36 effect sheets.
     */
    Image[] sprites;
    /**
     * Third splash page; advanceSplash drops the reference when the splash ends.
     */
    Image titleImage;
    /**
     * HUD icons drawn by drawHud: 0 bar fill, 1 HP, 2 level, 3 menu, 4 MP, 5 zeny, matching their
     * file names in loadImages.
     */
    Image[] fieldImages;
    /**
     * Set true in the constructor and not cleared in this class, so paint recomputes centerX and
     * centerY from the canvas size on every frame.
     */
    boolean centerInit;
    /**
     * Half-width of the splash clip window; grows 10 px per frame until it reaches centerX and is
     * reset to 0 for each new page.
     */
    int splashOffset;
    Image pressAnyKeyImage;
    /**
     * lastBlinkTime, nowTime and blinkOn drive the press-any-key prompt, which toggles every 500
     * ms of wall-clock time rather than per frame.
     */
    long lastBlinkTime;
    long nowTime;
    boolean blinkOn;
    /**
     * Which main-menu panel is shown and handled: 0 the list, 1 the new-game overwrite
     * confirmation, 3 help, 4 settings, 5 the full-screen text panel; handleMenuSelect also has
     * cases 2 and 6.
     */
    int menuState;
    int selectedOption;

    /**
     * Small monospace font set on the Graphics at the start of each paint; layout code estimates
     * text width as 6 px per character.
     */
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Rows: 0 the main list, 1 settings with two labels rewritten by refreshSoundOptions, 2 the
     * full-screen panel lines, 3 a single line, 4 help lines. The table is static, so label
     * changes are shared by every instance.
     */
    static String[][] menuTexts = {{"\u65b0\u7684\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"},
            {"\u58f0\u97f3-\u5f00", "\u901f\u5ea6-\u5feb", "\u53d6\u6d88"},
            {"\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u8fd0\u8425\u5546:", "\u793a\u4f8b\u8fd0\u8425",
            "\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1asupport@mail.example"},
            {"\u6ca1\u6709\u4fdd\u5b58\u6570\u636e"},
            {"\u73a9\u5bb6\u5728\u6e38\u620f\u4e2d\u53ef\u83b7\u5f97\u9053\u5177\u7136\u540e\u53bb",
            "\u57ce\u4e2d\u5546\u5e97\u4ea4\u6613\u3002\u6709\u4e86\u8db3\u591f\u7684\u91d1\u5e01",
            "\u53ef\u4ee5\u4e70\u6b66\u5668\u88c5\u5907\uff0c\u5728\u6253\u602a\u7684\u540c\u65f6",
            "\u8fd8\u53ef\u4ee5\u83b7\u5f97\u7ecf\u9a8c\uff0c\u8fd8\u53ef\u4ee5\u5347\u7ea7\u3002",
            "\u6e38\u620f\u4e2d\u7684\u602a\u7269\u968f\u7740\u89d2\u8272\u7b49\u7ea7\u7684\u63d0",
            "\u5347\u800c\u51fa\u73b0\u4e0d\u540c\u7684\u602a\u7269\uff0c\u5f53\u7136\u602a\u7269",
            "\u4e5f\u4f1a\u53d8\u7684\u66f4\u5f3a\u3002\u73a9\u5bb6\u53ef\u53bb\u57ce\u4e2d\u5b66",
            "\u4e60\u6280\u80fd\uff0c\u4e70\u9ad8\u7ea7\u88c5\u5907\u3002\u4e0b\u9762\u5c31\u5f00",
            "\u59cb\u6e38\u620f\u5427\u3002",
            "\u63a7\u5236\uff1a\u4f7f\u75282\uff0c4\uff0c6\uff0c8\u952e\u6216\u65b9\u5411",
            "\u952e\u53bb\u79fb\u52a8\u4f60\u7684\u5546\u4eba\uff0c\u6309\u5bfc\u822a\u952e\u6216",
            "5\u952e\u53bb\u653b\u51fb\uff0c0\u952e\u8c03\u51fa\u6e38\u620f\u83dc\u5355\u3002"}};

    /** 当前游戏菜单 */
    String[] menuItems;

    int pageIndex;

    /**
     * Four lines drawn by drawConfirmPanel; the handlers that show it read keys 1 and 2.
     */
    static String[] confirmTexts = {"\u5df2\u5b58\u6570\u636e", "\u5c06\u88ab\u5220\u9664.", "\u662f\u5426\u7ee7\u7eed?",
            "(1.\u786e\u5b9a/2.\u53d6\u6d88)"};

    int subMenuIndex;

    /**
     * Indexed by shopCursor 0..3; handleTownKey sends 0 to the field, 1 to the sell list, 2 to the
     * buy list and 3 to the options menu.
     */
    String[] locationNames = {"\u5927\u95e8", "\u5f53\u94fa", "\u5546\u8d29", "\u7ba1\u7406\u4eba\u5458"};

    /**
     * creditsOffset is the scroll offset of the credits text, starting at 128 and dropping 2 px
     * per frame; creditsDone switches to the fade phase and fadeAlpha is the fade grey level.
     */
    int creditsOffset;
    int creditsDone;
    int fadeAlpha;
    /**
     * 0 while choosing a town location; otherwise equal to the chosen shopCursor, so 1 selling, 2
     * buying, 3 options.
     */
    int shopState;
    /**
     * Location under the town marker, 0..3, wrapping in both directions.
     */
    int shopCursor;
    /**
     * One (x, y) pair per town location, added to centerX - 60 and centerY - 64 to place the
     * marker; location 1 uses 105 and 60, so the marker sits at centerX + 45, centerY - 4 before
     * bobbing.
     */
    byte[] cursorOffsets = { 64 - 80, 107, 105, 60, 40, 90, 64 + 6, 100 };
    /**
     * Label for the cancel box; its length times 6 px sizes that box.
     */
    String cancelLabel;

    /**
     * Rows of the town options menu, matching handleSaveMenuKey cases 0..4; entries 2 and 3 are
     * rewritten each frame by drawSaveMenu to match soundOn and fastMode.
     */
    String[] optionItems = {"\u4fdd\u5b58", "\u8f7d\u5165", "\u58f0\u97f3 \u5f00", "\u901f\u5ea6 \u5feb", "\u9000\u51fa"};
    /**
     * soundOn and fastMode are persisted by saveOptions; soundOn gates startMusic and a false
     * fastMode adds a 100 ms sleep per frame in run.
     */
    boolean soundOn;
    boolean fastMode;
    /**
     * Row 0..4 of the town options menu; the value 5 means the load confirmation panel is open.
     */
    int optionCursor;

    /**
     * Labels for the shop status box; drawStatusBox reads indexes 0 to 8 by position.
     */
    String[] statNames = {"\u91d1\u5e01", "\u8d1f\u91cd", "\u6570\u91cf", "\u7528\u9014", "\u751f\u547d\u503c",
            "\u653b\u51fb\u529b", "\u9632\u5fa1\u529b", "\u4efb\u52a1", "\u9b54\u6cd5\u503c"};
    /** 商贩出售的物品 */
    byte[] shopIndexes = {0, 1, 7, 8, 9, 10, 11, 12};
    /**
     * scrollTop is the first visible list row and cursorRow the highlighted row 0..4; sell and buy
     * lists share them, and the buy list maps scrollTop + cursorRow through shopIndexes, which
     * lists the two restoring items and the six equipment items 7 to 12.
     */
    int scrollTop;
    int cursorRow;

    /**
     * Rows 0..4 are each chapter's intro lines with alternating speakers; row 5 is not a chapter
     * and is scrolled by drawCredits.
     */
    static String[][] storyTexts = {{"\u73b0\u5728\u7684\u6d41\u6c99\u8d8a\u6765\u8d8a\u4fbf\u5b9c\u4e86\u8981\u5feb\u70b9\u51fa\u552e\uff0c\u4e0d\u7136\u540e\u679c\u5c31\u9ebb\u70e6\u4e86\u3002",
            "\u4f60\u6709\u5f88\u591a\u6d41\u6c99\u56e4\u79ef\u5728\u624b\u4e0a\u5356\u4e0d\u6389\u5417\uff1f",
            "(\u5514\u5514)",
            "\u5982\u679c\u4f60\u53ef\u4ee5\u7ed9\u6211\u4e09\u5341\u4e2a\u6d41\u6c99\uff0c\u6211\u53ef\u4ee5\u6559\u4f60\u6050\u5413\u6012\u543c\u6280\u80fd\u4f5c\u4e3a\u4ea4\u6362\u6761\u4ef6\u3002"},
            {"\u4f60\u662f\u5192\u9669\u5bb6\u5427\uff1f\u4f60\u7684\u80cc\u5305\u5462\uff1f",
            "\u6211\u521a\u521a\u5f00\u59cb\u5192\u9669\uff0c\u6240\u4ee5\u8fd8\u6211\u6ca1\u6709\u6211\u7684\u80cc\u5305\u3002",
            "\u53ef\u60dc\u3002\u5982\u679c\u4f60\u60f3\u62e5\u6709\u81ea\u5df1\u7684\u80cc\u5305\uff0c\u7ed9\u6211\u4e09\u5341\u4e2a\u7c98\u7a20\u6c41\u6db2\u548c\u4e8c\u5341\u5757\u77ff\u77f3\uff0c\u6211\u5e2e\u4f60\u5236\u9020\u4e00\u4e2a\uff01",
            "\u771f\u7684\u5417\uff1f\u6211\u627e\u9f50\u6750\u6599\u4e86\u5c31\u6765\u627e\u4f60\uff01"},
            {"\u563f\uff0c\u90a3\u662f\u4e00\u6839\u597d\u7684\u80cc\u5305\u3002\u4f46\u662f\u5982\u679c\u4f60\u60f3\u6210\u4e3a\u4e00\u4e2a\u597d\u7684\u5192\u9669\u5bb6\uff0c\u4f60\u5e94\u8be5\u5b66\u4f1a\u4fdd\u62a4\u81ea\u5df1\uff01",
            "\u4fdd\u62a4\uff1f\u4e0d\u4f1a\u662f\u8981\u6211\u7528\u6211\u7684\u80cc\u5305\u5427\uff1f",
            "\u5982\u679c\u4f60\u7ed9\u6211\u5341\u4e2a\u7c98\u7a20\u6c41\u6db2\uff0c\u4e8c\u5341\u5757\u77ff\u77f3\u548c\u4e09\u5341\u6ef4\u7518\u9732\uff0c\u6211\u6559\u4f60\u600e\u4e48\u7528\u80cc\u5305\u4fdd\u62a4\u81ea\u5df1\uff01",
            "\u6ca1\u95ee\u9898--\u592a\u597d\u4e86\uff01"},
            {"\u5927\u9ebb\u70e6\uff01\u6211\u4eec\u73b0\u5728\u5192\u9669\u5bb6\u5de5\u4f1a\u9047\u5230\u8d22\u653f\u95ee\u9898\u4e86\uff01\u4e3a\u4e86\u6211\u4eec\u7684\u5bb6\uff0c\u6211\u4eec\u9700\u8981\u4e09\u5341\u5757\u5b9d\u77f3\u4f5c\u4e3a\u8d44\u91d1\uff01",
            "\u90a3\u4e48\u4e25\u91cd\u7684\u95ee\u9898\u554a\uff0c\u4ea4\u7ed9\u6211\u5427\uff01",
            "\u592a\u597d\u4e86\u554a\uff01\u4f60\u662f\u6211\u4eec\u7684\u5e0c\u671b\u3002"},
            {"\u563f\uff0c\u770b\u8d77\u6765\u4f60\u50cf\u4e00\u4e2a\u5f88\u51fa\u8272\u7684\u5192\u9669\u5bb6\u3002",
            "\u5475\u5475\uff01\u6211\u662f\u4e00\u4e2a\u5192\u9669\u5bb6\u4f46\u662f\u8fd8\u4e0d\u591f\u51fa\u8272\u3002",
            "\u563f\u563f\uff01\u4f60\u77e5\u9053\u4ec0\u4e48\u662f\u6c99\u6f20\u4e4b\u8747\u5417\uff1f",
            "\u90a3\u662f\u4ec0\u4e48\uff1f",
            "\u8bf4\u5b9e\u5728\u7684\uff0c\u6211\u4e5f\u4e0d\u77e5\u9053\u592a\u591a--\u4f46\u662f\u6839\u636e\u4f20\u8bf4\uff0c\u4ed6\u4eec\u662f\u4e00\u79cd\u5f88\u51f6\u6b8b\u7684\u602a\u7269\uff0c\u4f60\u6562\u5c1d\u8bd5\u6d88\u706d\u4ed6\u4eec\u5427\uff1f",
            "\u6069\uff0c\u6211\u4f1a\u52aa\u529b\u7684\uff01"},
            {"\u73b0\u5728\u6211\u5df2\u7ecf\u5b66\u4f1a\u4e86\u4e00\u4e2a\u5192\u9669\u5bb6\u5e94",
            "\u8be5\u5177\u5907\u7684\u751f\u5b58\u6280\u80fd\uff0c\u5e76\u4e14\u62e5\u6709\u4e86",
            "\u8db3\u591f\u91d1\u5e01\uff0c\u8fd9\u4e9b\u4f1a\u4e3a\u6211\u5c06\u6765\u7684\u5192",
            "\u9669\u5e26\u6765\u5e2e\u52a9\u3002",
            "\u5475\u5475\uff01\u6211\u7684\u5192\u9669\u6545\u4e8b\u8fd8\u672a\u7ed3\u675f\u3002",
            "\u4e00\u4e2a\u65b0\u7684\u5192\u9669\u5c31\u8981\u5f00\u59cb\u4e86\uff01",
            "\u90a3\u91cc\u5145\u6ee1\u4e86\u66f4\u523a\u6fc0\u7684\u5192\u9669\uff01",
            "\u8ba9\u6211\u4eec\u4e00\u8d77\u53bb\u5192\u9669\u5427\uff01"}};

    /** 任务未完成时的对白 */
    static String[] dialogTexts = {"\u4f60\u7684\u6d41\u6c99\u5462\uff1f", "\u8fd9\u4e9b\u6750\u6599\u8fd8\u4e0d\u591f\uff01",
            "\u6750\u6599\u86ee\u591a\u7684\uff0c\u52a0\u6cb9\u554a\uff01",
            "(\u54ce) \u54e6\uff0c\u6211\u4eec\u8981\u6293\u7d27\u65f6\u95f4\u3002",
            "\u4ed6\u4eec\u5f88\u5389\u5bb3\u3002\u6211\u4eec\u5df2\u7ecf\u770b\u5230\u50cf\u4f60\u8fd9\u6837\u7684\u5192\u9669\u5bb6\u90fd\u5931\u8d25\u4e86\u3002"};

    /**
     * Lines shown when a chapter's quest is handed in, one row per chapter 0..4; nextStoryLine
     * shows each row's last line in a short box with no face.
     */
    static String[][] storyRepliesTexts = {{"\u5929\u554a\uff01\u8fd9\u662f\u4e00\u4e2a\u771f\u6b63\u7684\u5192\u9669\u5bb6\u7684\u558a\u58f0\u3002",
            "\u6211\u5df2\u7ecf\u5b66\u4f1a\u4e86\u6050\u5413\u6012\u543c\u5566\uff01"},
            {"\u77a7\uff0c\u4f60\u7684\u80cc\u5305\u6211\u5e2e\u4f60\u505a\u597d\u4e86\uff0c\u8fd8\u4e0d\u9519\u5427\uff01",
            "\u54c8\u54c8\u54c8\uff01\u597d\u7684\uff0c\u8c22\u8c22\uff01",
            "\u6211\u7ec8\u4e8e\u6709\u81ea\u5df1\u7684\u5192\u9669\u80cc\u5305\u5566\uff01"},
            {"\u54c8\u54c8\u54c8\uff0c\u8ba9\u6211\u6765\u6539\u9020\u4f60\u7684\u80cc\u5305\u5427\u3002\uff08\u53ee\uff01\u53ee\uff01\uff09 \u5b83\u662f\u5b8c\u6210\u4e86\uff01",
            "\u975e\u5e38\u611f\u8c22\u554a\uff0c\u5475\u5475\uff01",
            "\u6211\u5b66\u4f1a\u4e86\u5982\u4f55\u4f7f\u7528\u80cc\u5305\u653b\u51fb\u62c9\uff01"},
            {"\u4f60\u505a\u4e86\uff01\u6211\u77e5\u9053\u4f60\u884c\u7684\uff0c\u4f5c\u4e3a\u5956\u52b1\uff0c\u5546\u4eba\u4eec\u613f\u610f\u9ad8\u4ef7\u6536\u8d2d\u4f60\u7684\u4e1c\u897f\u3002",
            "\u54c7\u54c7\uff01", "\u6211\u6210\u540d\u4eba\u5566\uff0c\u563f\u563f\uff01"},
            {"\uff01\uff01\uff01\uff01\uff01",
            "\u5475\u5475\uff01\u6211\u505a\u4e86\u4ec0\u4e48\uff1f\u6211\u611f\u89c9\u6709\u80a1\u529b\u91cf\u7a7f\u8fc7\u6211\u7684\u4f53\u5185\uff01\u5475\u5475\u5475\uff01\uff01\uff01",
            "\u5514\u5514\uff01\u8fd9\u4e2a\u4f20\u8bf4\u662f\u771f\u7684\uff01\u8c01\u6d88\u706d\u6c99\u6f20\u4e4b\u8747\u5c31\u4f1a\u5f97\u5230\u795e\u7684\u795d\u798f\uff01",
            "\u4f60\u662f\u4e00\u4e2a\u771f\u6b63\u7684\u5192\u9669\u5bb6\uff01"}};

    /**
     * storyIndex is the chapter 0..4. storyStep is 0 before the intro, 1 while the quest is open,
     * 2 while the hand-in lines play, and 3 once the chapter is done and waiting for the level
     * threshold in showStoryDialog.
     */
    int storyIndex;
    int storyStep;
    /**
     * Lines produced by showPopupText and drawn by drawMessageBox.
     */
    String[] wrapLines;
    int wrapCounter;

    /** 对话框头像 */
    int faceIndex;
    /**
     * Box geometry from showPopupText; drawMessageBox uses textX for the text, textY and textH for
     * the band, and fills the full canvas width rather than textW.
     */
    int textX;
    int textY;
    int textW;

    /** 文本框高度 */
    int textH;

    /** 对话框展开的剩余帧数 */
    int textDelay;
    int reservedState;

    /**
     * Entries 0..4 give each chapter's speaker face. Entries 5..9 are read as storyFaces[5 +
     * storyIndex], where a 1 makes that chapter's intro open on face 4 instead. In this table only
     * chapter 0 has it.
     */
    byte[] storyFaces = {0, 1, 2, 0, 0, 1, 0, 0, 0, 0};
    /**
     * Lines of the dialog in progress; null marks a plain town popup, after which the next key
     * opens the location picker.
     */
    String[] currentLines;
    /**
     * Index into currentLines of the line on screen.
     */
    int lineIndex;

    /** 击杀沙漠之蝇数量 */
    int killCount;

    /** 地图区块坐标 */
    int mapX;
    /**
     * Both chunk coordinates run 0..5: the 48 by 48 tile map splits into 8 by 8 tile chunks of 16
     * px, so each chunk is a 128 px square.
     */
    int mapY;

    /**
     * 4608 bytes: tiles at row * 48 + column in the first 2304, map objects at the same index plus
     * 2304; 0 means empty, otherwise the value minus 1 picks a 16 px frame and a flags entry.
     */
    byte[] mapData;

    /**
     * Set by startField when a quest goal is shown; drawGameScene paints black under the box until
     * handleMessageWait clears it.
     */
    boolean pendingMessage;

    /** 消息框关闭后返回的子状态 */
    int savedScreen;

    /**
     * Time the message box finished opening, or 0 while it is still opening or after it was
     * dismissed.
     */
    long popupOpenTime;

    /**
     * Quest goal shown on entering the field while storyStep is 1, indexed by storyIndex.
     */
    String[] missionTexts = {"\u5bfb\u627e\u4e09\u5341\u4e2a\u6d41\u6c99\uff01",
            "\u5bfb\u627e\u4e09\u5341\u4e2a\u7c98\u7a20\u6c41\u6db2\u548c\u4e8c\u5341\u5757\u77ff\u77f3\uff01",
            "\u5f97\u5230\u4e09\u5341\u6ef4\u7518\u9732,\u4e8c\u5341\u5757\u77ff\u77f3\u548c\u5341\u4e2a\u7c98\u7a20\u6c41\u6db2\uff01",
            "\u5f97\u5230\u4e09\u5341\u5757\u5b9d\u77f3\uff01",
            "\u6d88\u706d\u4e09\u5341\u53ea\u6c99\u6f20\u4e4b\u8747\uff01"};

    /** 状态菜单列表项 */
    String[] tabNames = {"\u72b6\u6001", "\u6280\u80fd", "\u88c5\u5907", "\u9053\u5177", "\u7cfb\u7edf"};

    /**
     * Indexes 0..6 label the shared status header, 7..12 the six spendable attributes in
     * drawAttributeTab order, 13 the points-left label and 14 a close hint.
     */
    String[] attributeNames = {"\u751f\u547d\u503c", "\u9b54\u6cd5\u503c", "\u653b\u51fb\u529b", "\u9632\u5fa1\u529b",
            "\u56de\u907f\u529b", "\u66b4\u51fb\u7387", "\u8d1f\u91cd", "\u529b\u91cf", "\u4f53\u8d28", "\u667a\u529b",
            "\u9632\u5fa1", "\u5e78\u8fd0", "\u56de\u907f", "\u5269\u4f59\u70b9\u6570", "0-\u5173\u95ed"};

    /** 属性说明 */
    String[] bonusTexts = {"\u653b\u51fb\u8d1f\u91cd\u589e\u52a0", "\u751f\u547d\u503c\u589e\u52a0",
            "\u9b54\u6cd5\u503c\u589e\u52a0", "\u9632\u5fa1\u529b\u589e\u52a0", "\u66b4\u51fb\u7387\u589e\u52a0",
            "\u56de\u907f\u529b\u589e\u52a0"};

    /** 当前状态菜单页 */
    int menuTab;

    /**
     * attrRow is the highlighted row 0..2 and attrScroll the first visible attribute, so the
     * selected attribute is attrScroll + attrRow in 0..5.
     */
    int attrRow;
    int attrScroll;
    /**
     * Same pair for the four-skill list; the selected skill is skillScroll + skillRow in 0..3.
     */
    int skillRow;
    int skillScroll;

    /**
     * Caption before the star-key skill name in the skill tab.
     */
    String settingLabel;
    /**
     * Equip rows cover items 7..12 as equipScroll + equipRow + 7; item rows cover items 0..6 as
     * itemScroll + itemRow.
     */
    int equipScroll;
    int equipRow;
    int itemRow;
    int itemScroll;
    /**
     * Footer hint in the item tab: 0 for items 0 and 1, which FIRE can use, 1 for the other rows.
     */
    String[] navHints = {"\u5bfc\u822a\u952e-\u4f7f\u7528", "\u4efb\u52a1"};

    /**
     * Entries 0..3 are the four settings rows; 4 and 5 are the off and slow labels, picked by
     * adding 3 to row 1 or 2.
     */
    String[] settingsItems = {"\u4fdd\u5b58", "\u58f0\u97f3 \u5f00", "\u901f\u5ea6 \u5feb", "\u9000\u51fa", "\u58f0\u97f3 \u5173",
            "\u901f\u5ea6 \u6162"};
    /**
     * Highlighted settings row 0..3.
     */
    int settingsRow;
    /**
     * Text of the popup after saving from the settings tab.
     */
    String saveLabel;
    String[] statHeaders = {"\u751f\u547d\u503c", "\u9b54\u6cd5\u503c", "\u7ea7\u522b", "*", "\u91d1\u5e01", "\u5c04\u51fb",
            "\u5438\u6536", "0-\u83dc\u5355"};
    /**
     * Counts frames in run and wraps to 0 past 10,000,000; field code uses it modulo 30, 5 and 3
     * for regeneration timing and marker bobbing.
     */
    int frameCounter;

    /** 主角面向 */
    int facing;

    /**
     * Player action: 0 idle, 1 walking, 4 normal attack, 5 skill 0 attack, 6 skill 2 attack, 7 a
     * short pose, 8 dying, 9 regenerating; drawPlayer advances each one and handleMoveKey ignores
     * keys during 2 to 8.
     */
    int moveState;
    /**
     * Pixel position of the player's feet inside the current 128 px chunk; leaving 0..128 moves to
     * the next chunk in updateMapScroll.
     */
    int playerX;
    int playerY;
    /**
     * Frame within the current action; actions reset it to 0 when they start and end.
     */
    int animFrame;
    /**
     * Popup text when a skill's MP cost is not met.
     */
    String noMagicText;

    /**
     * Movement flags per tile type, indexed by tile value minus 1; each hex digit blocks one side
     * as described in canMove, so 0x1010 blocks left and up and 0x1111 blocks every side.
     */
    int[] tileFlags = {0x1010,0x0010,0x0110,0x1000,0x0000,0x0100,0x1111,0x1111,0x1111,0x1111,0x1111,0x1111,0x1111,0x1111,0x1001,0x0101,0x0000,0x0000,0x0000,0x0000,0x1111,0x1111,0x1111,0x0000};

    /**
     * Per object type, indexed by object value minus 1; canMove treats any nonzero entry as
     * blocking.
     */
    int[] objectFlags = {0x0000,0x0000,0x1111,0x1111,0x0000,0x1111,0x0000,0x0000,0x0000,0x1111,0x1111,0x1111};

    /** 怪物图像数据：宽、高、行走帧数、攻击帧数、保留 */
    byte[] monsterSpriteData = {9, 11, 1, 0, 0, 11, 11, 1, 0, 0, 22, 35, 2, 1, 1, 19, 23, 2, 0, 1, 9, 9, 2, 0, 0, 20, 24, 2, 2, 1,
            24, 32, 2, 1, 1, 24, 21, 3, 1, 1, 22, 34, 2, 1, 1, 42, 42, 2, 2, 1, 26, 24, 2, 1, 1};

    /** 怪物属性：等级、生命、最小攻击、最大攻击、防御、保留、回避、暴击、经验 */
    short[] monsterData = {1, 20, 0, 0, 50, 100, 25, 0, 0, 1, 15, 0, 0, 50, 100, 25, 0, 0, 4, 50, 4, 9, 0, 5, 20, 5, 3, 15,
            1500, 20, 35, 15, 45, 25, 15, 155, 4, 350, 0, 0, 5, 20, 25, 0, 0, 8, 150, 7, 15, 5, 15, 20, 10, 10, 13, 330,
            15, 28, 10, 30, 30, 20, 30, 19, 500, 24, 35, 15, 10, 25, 25, 72, 25, 950, 30, 55, 20, 20, 15, 15, 125, 33,
            2300, 56, 82, 10, 40, 20, 20, 261, 48, 4200, 105, 165, 20, 35, 25, 20, 390};

    /**
     * Percent chance per monster type of an ordinary random drop in dropMonsterItem; type 10 has
     * 1.
     */
    byte[] dropChance = {90, 90, 25, 10, 90, 20, 20, 15, 10, 5, 1};

    Image tempImage;
    /**
     * Three monster slots share an index across these arrays. monsterState -1 means empty or dead,
     * 0 idle, 1 walking, 2 attacking; monsterTimer counts frames before the next wander choice.
     */
    int[] monsterType;
    int[] monsterState;
    int[] monsterX;
    int[] monsterY;
    int[] monsterDir;
    int[] monsterFrame;
    int[] monsterHp;
    boolean[] monsterActive;
    int[] monsterTimer;
    Image[] monsterImages;
    /**
     * One generator for all combat, drop and spawn rolls, used through randomInt.
     */
    Random random;
    /**
     * Twenty-slot ring of floating effects; effectType -1 marks a free slot and effectIndex is the
     * next slot written, so a 21st effect overwrites the oldest.
     */
    int[] effectType;
    int[] effectValue;
    int[] effectTimer;
    int[] effectX;
    int[] effectY;
    int effectIndex;

    /**
     * attributePoints are spent on the six attribute fields below in the attribute tab, while
     * skillPoints are spent on the four skills in the skill tab. Each level-up grants one of each.
     */
    byte skillPoints;
    byte attributePoints;
    byte attrStrength;
    byte attrVitality;
    byte attrIntelligence;
    byte attrDefense;
    byte attrLuck;
    byte attrEvasion;
    /**
     * hp and mp are clamped to maxHp and maxMp where they rise; weight is recomputed by
     * recalcWeight from itemCounts.
     */
    short hp;
    short mp;
    short weight;
    short level;
    /**
     * zeny is spent when buying and earned from selling and kills; exp resets to 0 on each level
     * up.
     */
    int zeny;
    int exp;
    /**
     * skillLevels holds a level for each of the four skills: -1 not learned, 0 learned but not
     * raised, up to 10. skillSlots[0] holds the star-key skill as index + 1, with 0 for none.
     * equipped[0] (weapon) and equipped[1] (armor) hold an itemNames index + 1, with 0 for none.
     */
    byte[] skillLevels;
    byte[] skillSlots;
    byte[] equipped;
    /**
     * Even entries are the four skill names, read as skillNames[skill * 2]. The odd entries are
     * empty.
     */
    String[] skillNames = {"\u6050\u5413\u6012\u543c", "", "\u8d1f\u91cd\u63d0\u5347", "", "\u65cb\u98ce\u80cc\u5305", "",
            "\u4fe1\u8a89\u7b2c\u4e00", ""};

    /** 技能各等级的数值 */
    short[] skillValues = { 12, 5, 13, 10, 14, 15, 15, 20, 16, 25, 17, 30, 18, 35, 19, 40, 20, 45, 21, 50, 0, 50, 0, 100, 0, 150, 0, 200, 0, 250, 0, 300, 0, 350, 0, 400, 0, 450, 0, 500, 9, 110, 9, 120, 10, 130, 10, 140, 11, 150, 11, 160, 12, 170, 12, 180, 13, 190, 13, 200, 0, 7, 0, 9, 0, 11, 0, 13, 0, 15, 0, 17, 0, 19, 0, 21, 0, 23, 0, 25 };

    /**
     * Thirteen items, grouped by the category in itemStats: 0 and 1 usable (HP and MP), 2 to 6
     * quest materials, 7 to 9 weapons, 10 to 12 armor. itemStats holds four ints per item, so item
     * 8 reads price 7000, weight 60, category 2, attack 40.
     */
    String[] itemNames = {"\u751f\u547d\u836f\u5242", "\u9b54\u6cd5\u836f\u5242", "\u6d41\u6c99", "\u7c98\u7a20\u6c41\u6db2",
            "\u77ff\u77f3", "\u7518\u9732", "\u5b9d\u77f3", "\u6728\u5251", "\u94c1\u5251", "\u94a2\u5251",
            "\u5e03\u8863", "\u94c1\u7532", "\u94a2\u76d4"};

    /** 物品数据：价格、重量、类别、数值 */
    int[] itemStats = { 40, 20, 0, 45, 50, 30, 0, 40, 4, 4, 1, 0, 6, 4, 1, 0, 12, 7, 1, 0, 18, 8, 1, 0, 100, 10, 1, 0, 1000, 30, 2, 5, 7000, 60, 2, 40, 30000, 100, 2, 100, 3000, 40, 3, 10, 25000, 50, 3, 20, 50000, 80, 3, 40 };

    /**
     * Count per item index, sized from itemNames; stored as bytes, so each count holds at most
     * 127.
     */
    byte[] itemCounts;
    char[] charBuffer;
    /** 数字绘制用 */
    byte[] digitBuffer;

    public void hideNotify() {
    }

    /**
     * Allocation order matters here: sprites and fieldImages exist before loadImages fills them,
     * and itemCounts exists before loadOptions, which calls recalcWeight. loadOptions then
     * overrides the soundOn and fastMode defaults, and refreshSoundOptions brings the menu labels
     * in line.
     */
    MerchantGameCanvas() {
        // initMusic runs before the other fields are set and only reads musicPlayer.
        initMusic();
        menuCursor = 0;
        splashTimer = 0;
        centerX = 0;
        centerY = 0;
        gameState = 0;
        subState = 0;
        sprites = new Image[37];
        fieldImages = new Image[6];
        centerInit = true;
        splashOffset = 0;
        lastBlinkTime = 0L;
        nowTime = 0L;
        blinkOn = false;
        menuState = 0;
        selectedOption = 0;
        menuItems = null;
        pageIndex = 0;
        subMenuIndex = 0;
        // Credits start 128 px below their resting place.
        creditsOffset = 64 << 1;
        creditsDone = 0;
        fadeAlpha = 0;
        shopState = 0;
        shopCursor = 0;
        cancelLabel = "0-\u53d6\u6d88";
        soundOn = true;
        fastMode = true;
        optionCursor = 0;
        scrollTop = 0;
        cursorRow = 0;
        storyIndex = 0;
        storyStep = 0;
        wrapLines = null;
        wrapCounter = 0;
        faceIndex = 0;
        reservedState = 0;
        currentLines = null;
        lineIndex = 0;
        killCount = 0;
        mapX = 0;
        mapY = 0;
        mapData = null;
        pendingMessage = false;
        savedScreen = 0;
        popupOpenTime = 0L;
        menuTab = 0;
        attrRow = 0;
        attrScroll = 0;
        skillRow = 0;
        skillScroll = 0;
        settingLabel = "\u8bbe\u7f6e * ";
        equipScroll = 0;
        equipRow = 0;
        itemRow = 0;
        itemScroll = 0;
        settingsRow = 0;
        saveLabel = "\u6e38\u620f\u4fdd\u5b58";
        frameCounter = 0;
        facing = 0;
        moveState = 0;
        playerX = 0;
        playerY = 0;
        animFrame = 0;
        noMagicText = "\u6ca1\u6709\u8db3\u591f\u9b54\u6cd5!";
        tempImage = null;
        monsterType = new int[3];
        monsterState = new int[3];
        monsterX = new int[3];
        monsterY = new int[3];
        monsterDir = new int[3];
        monsterFrame = new int[3];
        monsterHp = new int[3];
        monsterActive = new boolean[3];
        monsterTimer = new int[3];
        monsterImages = new Image[3];
        random = new Random();
        effectType = new int[20];
        effectValue = new int[20];
        effectTimer = new int[20];
        effectX = new int[20];
        effectY = new int[20];
        effectIndex = 0;
        skillPoints = 0;
        attributePoints = 0;
        attrStrength = 0;
        attrVitality = 0;
        attrIntelligence = 0;
        attrDefense = 0;
        attrLuck = 0;
        attrEvasion = 0;
        hp = 0;
        mp = 0;
        weight = 0;
        level = 0;
        zeny = 0;
        exp = 0;
        skillLevels = new byte[4];
        skillSlots = new byte[2];
        equipped = new byte[2];
        // itemCounts matches itemNames in length, so item loops can use either.
        itemCounts = new byte[itemNames.length];
        charBuffer = new char[100];
        digitBuffer = new byte[20];
        loadImages();
        loadOptions();
        refreshSoundOptions();
    }

    int menuCursor;
    int splashTimer;

    /**
     * Each call both draws and advances the current state, so game logic runs at the rate run
     * drives paint. startMusic is called every frame in states 1 to 3 and either starts the player
     * or stops it when sound is off.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        if (centerInit) {
            centerX = getWidth() / 2;
            centerY = getHeight() / 2;
        }
        switch (gameState) {
        case 0:
            drawSplash(g);
            break;
        case 1:
            startMusic();
            drawMainMenu(g);
            break;
        case 2:
            drawStoryScene(g);
            startMusic();
            break;
        case 3:
            startMusic();
            drawGameScene(g);
            break;
        case 4:
            drawCredits(g);
            break;
        default:
            break;
        }
    }

    /**
     * Routes a key to the current gameState's handler; in state 4 the credits ignore keys.
     */
    protected void keyPressed(int keyCode) {
        switch (gameState) {
        case 0:
            advanceSplash(keyCode);
            break;
        case 1:
            handleMenuKey(keyCode);
            break;
        case 2:
            handleStoryKey(keyCode);
            break;
        case 3:
            handleGameKey(keyCode);
            break;
        default:
            break;
        }
    }

    /**
     * Loads every image and then the map in sequence inside one try; any failure prints the trace
     * and leaves that and all later slots unset. The System.gc calls between groups ask the VM to
     * reclaim memory before the next batch.
     */
    public void loadImages() {
        try {
            pressAnyKeyImage = Image.createImage("/pressanykey.png");
            titleImage = Image.createImage("/2.png");
            sprites[0] = Image.createImage("/monlernet.png");
            sprites[1] = Image.createImage("/bpx.png");
            sprites[2] = Image.createImage("/map.png");
            sprites[3] = Image.createImage("/title.png");
            sprites[6] = Image.createImage("/number.png");
            sprites[8] = Image.createImage("/face.png");
            sprites[9] = Image.createImage("/fieldcursor.png");
            sprites[10] = Image.createImage("/cursors.png");
            System.gc();
            sprites[11] = Image.createImage("/tile.png");
            sprites[12] = Image.createImage("/object.png");
            sprites[13] = Image.createImage("/equip.png");
            sprites[14] = Image.createImage("/player_action_move_19_29.png");
            sprites[15] = Image.createImage("/player_action_etc_27_31.png");
            sprites[16] = Image.createImage("/player_atk_eff_20_25.png");
            sprites[17] = Image.createImage("/effect_sk_shout_42_27.png");
            sprites[18] = Image.createImage("/cart_24_24.png");
            System.gc();
            sprites[19] = Image.createImage("/mon_redmushroom_9_11.png");
            sprites[20] = Image.createImage("/mon_grass_11_11.png");
            sprites[21] = Image.createImage("/mon_thief_bug_young_23_21.png");
            sprites[22] = Image.createImage("/mon_mastering_19_19.png");
            sprites[23] = Image.createImage("/mon_thief_bug_egg_9_9.png");
            sprites[24] = Image.createImage("/mon_rodafrog_30_27.png");
            sprites[25] = Image.createImage("/mon_wormtail_43_37.png");
            sprites[26] = Image.createImage("/mon_bigfoot_43_29.png");
            sprites[27] = Image.createImage("/mon_sohee_44_33.png");
            sprites[28] = Image.createImage("/mon_greatest_general_42_32.png");
            sprites[29] = Image.createImage("/mon_dragontail_38_24.png");
            System.gc();
            sprites[30] = Image.createImage("/effect_critical.png");
            sprites[31] = Image.createImage("/effect_hit_9_9.png");
            sprites[32] = Image.createImage("/effect_levelup_50_31.png");
            sprites[33] = Image.createImage("/effect_levelup_char.png");
            sprites[34] = Image.createImage("/effect_miss.png");
            sprites[35] = Image.createImage("/effect_recover_13_12.png");
            sprites[36] = Image.createImage("/effect_sk_cart_21_22.png");
            System.gc();
            fieldImages[0] = Image.createImage("/fieldpng/fill.png");
            fieldImages[1] = Image.createImage("/fieldpng/hp.png");
            fieldImages[2] = Image.createImage("/fieldpng/lv.png");
            fieldImages[3] = Image.createImage("/fieldpng/menu.png");
            fieldImages[4] = Image.createImage("/fieldpng/sp.png");
            fieldImages[5] = Image.createImage("/fieldpng/zeny.png");

            // Each entry reads two bytes: the first is kept and the second discarded, giving 4608
            // single-byte values across the two layers.
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream("/alberta.map");
            // 地图文件为16位数据，只取低字节
            mapData = new byte[48 * 48 * 2];
            for (int i = 0; i < 48 * 48 * 2; i++) {
                mapData[i] = (byte) is.read();
                is.read();
            }
            is.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears to black and draws one white line near the middle; both coordinates are computed from
     * centerX and the font height.
     */
    public void drawLoading(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString("\u52a0\u8f7d\u56fe\u7247\uff0c\u8bf7\u7a0d\u7b49", centerX - font.getHeight() * 8 / 2 + 16,
                centerX - font.getHeight() / 2, 0);
    }

    /**
     * Shows splash pages 0..2 behind a wipe that opens from the center. splashTimer is not reset
     * between pages, so its thresholds 50, 100 and 150 are cumulative: with no keys each page
     * lasts 50 frames, while a key pressed early moves on at once and the next page then runs
     * until the timer reaches its own threshold.
     */
    public void drawSplash(Graphics g) {
        // The clip spans splashOffset on each side of centerX; after three increments (offset 30)
        // the window is 60 px wide.
        g.setClip(centerX - splashOffset, 0, splashOffset << 1, getHeight());
        if (splashOffset < centerX) {
            splashOffset += 10;
        } else {
            splashOffset = centerX;
        }

        switch (subState) {
        case 0:
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(sprites[0], centerX - sprites[0].getWidth() / 2, centerY - sprites[0].getHeight() / 2, 0);
            splashTimer++;
            if (splashTimer >= 50) {
                // Reaching the threshold advances exactly as a key press would.
                advanceSplash(KEY_5);
            }
            break;
        case 1:
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(sprites[1], centerX - sprites[1].getWidth() / 2, centerY - sprites[1].getHeight() / 2, 0);
            splashTimer++;
            if (splashTimer >= 100) {
                advanceSplash(KEY_5);
            }
            break;
        case 2:
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(titleImage, 0, 0, 0);
            splashTimer++;
            if (splashTimer >= 150) {
                advanceSplash(KEY_5);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Every key code has the same effect: the next page, with the finished page's image reference
     * dropped so it can be collected. Leaving page 2 enters the main menu on its press-any-key
     * prompt.
     */
    public void advanceSplash(int keyCode) {
        switch (subState) {
        case 0:
            subState = 1;
            splashOffset = 0;
            sprites[0] = null;
            System.gc();
            break;
        case 1:
            subState = 2;
            splashOffset = 0;
            sprites[1] = null;
            System.gc();
            break;
        case 2:
            subState = 0;
            gameState = 1;
            splashOffset = 0;
            titleImage = null;
            System.gc();
            break;
        default:
            break;
        }
    }

    /**
     * Draws the backdrop and the lifted title, then either the blinking prompt (subState 0) or the
     * menu panels (subState 1).
     */
    public void drawMainMenu(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(sprites[2], centerX - sprites[2].getWidth() / 2, centerY - sprites[2].getHeight() / 2, 0);
        g.drawImage(sprites[3], centerX - sprites[3].getWidth() / 2,
                centerY - sprites[3].getHeight() / 2 - TITLE_LIFT, 0);
        switch (subState) {
        case 0:
            nowTime = System.currentTimeMillis();
            // Toggles on elapsed wall-clock time, so blink speed does not depend on fastMode.
            if (nowTime - lastBlinkTime > 500L) {
                blinkOn = !blinkOn;
                lastBlinkTime = nowTime;
            }
            if (blinkOn) {
                g.drawImage(pressAnyKeyImage, centerX - 24, centerY + 30, 0);
            }
            break;
        case 1:
            drawMenuScreen(g);
            break;
        default:
            break;
        }
    }

    /**
     * Any key on the prompt opens the main list; later keys go to handleMenuSelect.
     */
    public void handleMenuKey(int keyCode) {
        switch (subState) {
        case 0:
            subState = 1;
            menuItems = menuTexts[0];
            break;
        case 1:
            handleMenuSelect(keyCode);
            break;
        default:
            break;
        }
    }

    /**
     * Writes the sound and speed labels into the static menuTexts[1] so the settings list shows
     * the current values; call it after changing soundOn or fastMode.
     */
    public void refreshSoundOptions() {
        if (soundOn) {
            menuTexts[1][0] = "\u58f0\u97f3-\u5f00";
        } else {
            menuTexts[1][0] = "\u58f0\u97f3-\u5173";
        }
        if (fastMode) {
            menuTexts[1][1] = "\u901f\u5ea6-\u5feb";
        } else {
            menuTexts[1][1] = "\u901f\u5ea6-\u6162";
        }
        System.gc();
    }

    /**
     * Panels 1 and 3 draw themselves and return. Panel 5 fills the screen; every other panel is a
     * centered box whose height follows the item count, so six items give 6 * 15 + 10 = 100 px
     * starting at centerY - 50.
     */
    public void drawMenuScreen(Graphics g) {
        if (menuState == 1) {
            drawConfirmPanel(g);
            return;
        }
        if (menuState == 3) {
            drawHelpPanel(g);
            return;
        }
        if (menuState == 5) {
            g.setColor(0, 0, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1 - 1);
            for (int i = 0; i < menuItems.length; i++) {
                drawText(menuItems[i], centerX - 40, 60 + i * 15, g);
            }
        } else {
            g.setColor(255, 255, 255);
            g.fillRect(centerX - 50, centerY - (menuItems.length * 15 >> 1) - 5, 100, menuItems.length * 15 + 10);
            g.setColor(0, 0, 255);
            g.fillRect(centerX - 50 + 2, centerY - (menuItems.length * 15 >> 1) - 5 + 2, 100 - 4,
                    menuItems.length * 15 + 10 - 4);
        }

        if (menuState != 5) {
            // Rows start 5 px below the box top, 15 px apart, matching the cursor rows below.
            int top = centerY - (menuItems.length * 15 >> 1) - 5;
            top += 5;
            for (int i = 0; i < menuItems.length; i++) {
                // Centers each row by assuming 6 px per character, shifted 10 px left.
                drawText(menuItems[i], centerX - menuItems[i].length() * 6 / 2 - 10, top + i * 15, g);
            }
            // The cursor sits at a fixed x of 50, on the row given by menuCursor, which the main
            // list and the settings list share.
            drawIcon(0, 50, top + menuCursor * 15, g);
        }
    }

    /** 覆盖存档的确认框 */
    public void drawConfirmPanel(Graphics g) {
        // Black background with a 100 px box whose height follows confirmTexts; drawSaveMenu
        // reuses this panel for the load confirmation, where handleSaveMenuKey reads keys 1 and 2.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(255, 255, 255);
        g.fillRect(centerX - 50, centerY - (confirmTexts.length * 15 >> 1) - 5, 100, confirmTexts.length * 15 + 10);

        g.setColor(0, 0, 255);
        g.fillRect(centerX - 50 + 2, centerY - (confirmTexts.length * 15 >> 1) - 5 + 2, 100 - 4,
                confirmTexts.length * 15 + 10 - 4);
        for (int i = 0; i < confirmTexts.length; i++) {
            drawText(confirmTexts[i], centerX - confirmTexts[i].length() * 6 / 2 - 10,
                    centerY - (confirmTexts.length * 15 >> 1) + i * 15, g);
        }
    }

    /**
     * Lists menuItems at 15 px spacing in the top area and keeps the bottom 22 px strip for the
     * cancel hint.
     */
    public void drawHelpPanel(Graphics g) {
        g.setColor(0, 0, 255);
        g.fillRect(0, 0, getWidth(), getHeight() - 23);
        g.setColor(255, 255, 255);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 2 - 23);

        for (int i = 0; i < menuItems.length; i++) {
            drawText(menuItems[i], 3, 2 + i * 15, g);
        }

        g.setColor(0, 0, 255);
        g.fillRect(0, getHeight() - 22, getWidth(), getHeight() - 4);
        g.setColor(255, 255, 255);
        g.drawRect(0, getHeight() - 22 - 1, getWidth(), getHeight() - 4);
        g.drawString("0\u53d6\u6d88", getWidth() / 2 - 18, getHeight() - 18, 0);
    }

    /**
     * Acts on raw key codes, so only the digit keys and the KEY_* navigation codes are recognised
     * here.
     */
    public void handleMenuSelect(int keyCode) {
        switch (menuState) {
        case 0:
            switch (keyCode) {
            case KEY_FIRE:
            case KEY_5:
                // Cursor 0 asks before overwriting a save, 1 loads, 2 help, 3 settings, 4 the
                // full-screen panel, 5 quits.
                switch (menuCursor) {
                case 0:
                    menuItems = menuTexts[0];
                    menuState = 1;
                    subMenuIndex = 0;
                    break;
                case 1:
                    menuState = 0;
                    subMenuIndex = 0;
                    // Moves from 1 to 2; startStoryScene sets gameState to 2 as well.
                    gameState++;
                    // loadGame keeps the current fields when no record can be read; at first
                    // launch level is still 0, which makes it start a new game instead.
                    loadGame();
                    startStoryScene();
                    break;
                case 2:
                    menuState = 3;
                    menuItems = menuTexts[4];
                    break;
                case 3:
                    refreshSoundOptions();
                    menuItems = menuTexts[1];
                    menuState = 4;
                    break;
                case 4:
                    menuItems = menuTexts[2];
                    menuState = 5;
                    break;
                case 5:
                    RagMerchant.midlet.notifyDestroyed();
                    break;
                default:
                    break;
                }
                // Every select resets the cursor, so a submenu opens on its first row.
                menuCursor = 0;
                break;
            case KEY_DOWN:
            case KEY_8:
                menuCursor++;
                // Clamps to 5, the last of the six main entries.
                if (menuCursor >= 5) {
                    menuCursor = 5;
                }
                break;
            case KEY_UP:
            case KEY_2:
                menuCursor--;
                if (menuCursor <= 0) {
                    menuCursor = 0;
                }
                break;
            default:
                break;
            }
            break;

        case 1:
            // 新游戏会覆盖存档：1确定，2取消
            if (keyCode == KEY_1) {
                // Same path as loading, except newGame resets the player first.
                gameState++;
                newGame();
                startStoryScene();
            } else if (keyCode != KEY_2) {
                break;
            }
            // Reached on key 1 or 2, so the main list is ready when the player returns to the
            // menu.
            menuItems = menuTexts[0];
            menuState = 0;
            subMenuIndex = 0;
            break;
        case 2:
            menuState = 0;
            menuItems = menuTexts[0];
            break;
        case 3:
            // Help closes only on 0 or the back key.
            if (keyCode == KEY_0 || keyCode == KEY_BACK) {
                menuState = 0;
                menuItems = menuTexts[0];
                subMenuIndex = 0;
            }
            break;

        case 4:
            switch (keyCode) {
            case KEY_FIRE:
            case KEY_5:
                switch (menuCursor) {
                case 0:
                    // Toggling rewrites the label at once through refreshSoundOptions.
                    soundOn = !soundOn;
                    refreshSoundOptions();
                    System.gc();
                    break;
                case 1:
                    fastMode = !fastMode;
                    refreshSoundOptions();
                    System.gc();
                    break;
                case 2:
                    menuState = 0;
                    menuItems = menuTexts[0];
                    break;
                default:
                    break;
                }
                menuCursor = 0;
                break;
            case KEY_DOWN:
            case KEY_8:
                menuCursor++;
                // Clamps to 2, the cancel row.
                if (menuCursor >= 2) {
                    menuCursor = 2;
                }
                break;
            case KEY_UP:
            case KEY_2:
                menuCursor--;
                if (menuCursor <= 0) {
                    menuCursor = 0;
                }
                break;
            default:
                break;
            }
            break;

        // The full-screen panel closes on any key.
        case 5:
            menuItems = menuTexts[0];
            menuState = 0;
            break;
        case 6:
            RagMerchant.midlet.notifyDestroyed();
            break;
        default:
            break;
        }
    }

    /**
     * Every path into the town goes through here: new game, load, leaving the field, and death. It
     * resets the location cursor and runs showStoryDialog at once, which is where quest items are
     * checked and consumed.
     */
    void startStoryScene() {
        shopCursor = 0;
        shopState = 0;
        subState = 0;
        gameState = 2;
        // Runs after subState is reset, since showStoryDialog sets subState and currentLines for
        // the first dialog.
        showStoryDialog();
    }

    /**
     * Draws the town backdrop, then the dialog box in subState 0 or the location picker and its
     * panels in subState 1.
     */
    void drawStoryScene(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(sprites[2], centerX - sprites[2].getWidth() / 2, centerY - sprites[2].getHeight() / 2, 0);

        switch (subState) {
        case 0:
            drawDialogText(g);
            break;
        case 1:
            drawShopPanel(g);
            break;
        default:
            break;
        }
    }

    /**
     * Keys follow the same split: dialog advance in subState 0, town navigation in subState 1.
     */
    void handleStoryKey(int keyCode) {
        switch (subState) {
        case 0:
            handleStoryAdvance(keyCode);
            break;
        case 1:
            handleTownKey(keyCode);
            break;
        default:
            break;
        }
    }

    /**
     * Enters state 4 with the text 128 px down and the fade at black.
     */
    void startCredits() {
        gameState = 4;
        creditsOffset = 64 << 1;
        creditsDone = 0;
        fadeAlpha = 0;
    }

    /**
     * Phase 1 scrolls row 5 of storyTexts up 2 px per frame; with centerY 104 its eight lines
     * leave the top once creditsOffset is below -160, after 145 frames. Phase 2 brightens the end
     * line by 10 per frame, draws white once fadeAlpha passes 255, and returns to the main menu
     * once it passes 400, after 41 frames.
     */
    void drawCredits(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (creditsDone == 0) {
            creditsOffset -= 2;
            for (int i = 0; i < storyTexts[5].length; i++) {
                drawText(storyTexts[5][i], 0, centerY - 64 + creditsOffset + i * 15, g);
            }

            if (centerY - 64 + creditsOffset + storyTexts[5].length * 15 < 0) {
                creditsDone = 1;
            }
            return;
        }
        if (fadeAlpha > 255) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(fadeAlpha, fadeAlpha, fadeAlpha);
        }
        g.drawString("\u6e38\u620f\u7ed3\u675f\uff01", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
        fadeAlpha += 10;
        if (fadeAlpha > 400) {
            gameState = 1;
        }
    }

    /**
     * Back to the location picker with the marker on location 0, the field exit.
     */
    void resetSelection() {
        shopCursor = 0;
        shopState = 0;
    }

    /**
     * The marker bobs by frameCounter % 3 px; the label box below names the location under
     * shopCursor.
     */
    void drawSelectionHint(Graphics g) {
        drawSprite(sprites[9], centerX - 60 + cursorOffsets[shopCursor * 2],
                centerY - 64 + cursorOffsets[shopCursor * 2 + 1] + frameCounter % 3, 0, 0, sprites[9].getWidth(),
                sprites[9].getHeight(), g);

        g.setColor(255, 255, 255);
        g.fillRect(centerX - 35, getHeight() - 18, 70, 18);
        g.setColor(0, 0, 255);
        g.fillRect(centerX - 34, getHeight() - 17, 68, 16);
        g.setColor(255, 255, 255);
        g.drawString(locationNames[shopCursor], centerX, getHeight() - 15, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Selling and buying share drawStatusBox and options uses drawSaveMenu; each panel also shows
     * the cancel label.
     */
    void drawShopPanel(Graphics g) {
        switch (shopState) {
        case 0:
            drawSelectionHint(g);
            break;
        case 1:
        case 2:
            drawStatusBox(g);
            drawCancelLabel(g);
            break;
        case 3:
            drawSaveMenu(g);
            drawCancelLabel(g);
            break;
        default:
            break;
        }
    }

    /**
     * White border box and blue fill sized from cancelLabel at 6 px per character, near the bottom
     * of the town screen.
     */
    void drawCancelLabel(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(centerX - cancelLabel.length() * 6 / 2 - 10, centerY + 64 - 12, cancelLabel.length() * 6 + 20, 18);
        g.setColor(0, 0, 255);
        g.fillRect(centerX - cancelLabel.length() * 6 / 2 - 9, centerY + 64 - 11, cancelLabel.length() * 6 + 18, 16);
        drawText(cancelLabel, centerX - cancelLabel.length() * 6 / 2 - 2, centerY + 64 - 10, g);
    }

    /** 数字键映射为游戏动作，0键保持原值 */
    int mapGameAction(int keyCode) {
        // Digits 2, 4, 5, 6 and 8 map to UP, LEFT, FIRE, RIGHT and DOWN, and any other key except
        // 0 goes through getGameAction. KEY_0 keeps its own code 48, which is not a Canvas game
        // action value, so callers can still test for it after mapping.
        int action = -1;
        switch (keyCode) {
        case KEY_0:
            action = KEY_0;
            break;
        case KEY_2:
            action = Canvas.UP;
            break;
        case KEY_4:
            action = Canvas.LEFT;
            break;
        case KEY_5:
            action = Canvas.FIRE;
            break;
        case KEY_6:
            action = Canvas.RIGHT;
            break;
        case KEY_8:
            action = Canvas.DOWN;
            break;
        default:
            break;
        }
        if (action == -1) {
            action = getGameAction(keyCode);
        }
        return action;
    }

    /**
     * Keys are mapped to game actions first. In the picker, LEFT and RIGHT wrap over the four
     * locations and FIRE opens the chosen one.
     */
    void handleTownKey(int keyCode) {
        int keyAction = mapGameAction(keyCode);
        switch (shopState) {
        case 0:
            switch (keyAction) {
            case Canvas.LEFT:
                shopCursor--;
                if (shopCursor < 0) {
                    shopCursor = 3;
                }
                return;
            case Canvas.RIGHT:
                shopCursor++;
                if (shopCursor > 3) {
                    shopCursor = 0;
                }
                return;
            case Canvas.FIRE:
                if (shopCursor == 0) {
                    // The field exit switches gameState to 3 through startField; shopState still
                    // becomes 0 so the picker is ready when the player comes back.
                    startField();
                }
                // Locations 1 to 3 open the panel whose shopState equals their index.
                shopState = shopCursor;
                return;
            default:
                return;
            }
        case 1:
        case 2:
            handleShopKey(keyCode);
            break;
        case 3:
            handleSaveMenuKey(keyCode);
            break;
        default:
            break;
        }
    }

    /**
     * While optionCursor is 5 the load confirmation replaces the menu. Otherwise entries 2 and 3
     * are refreshed from soundOn and fastMode each frame and the five rows drawn in a fixed 100 by
     * 80 box, with the cursor placed left of the selected row's text.
     */
    void drawSaveMenu(Graphics g) {
        if (optionCursor == 5) {
            drawConfirmPanel(g);
            return;
        }
        if (!soundOn) {
            optionItems[2] = "\u58f0\u97f3 \u5173";
            System.gc();
        } else {
            optionItems[2] = "\u58f0\u97f3 \u5f00";
        }
        if (!fastMode) {
            optionItems[3] = "\u901f\u5ea6 \u6162";
        } else {
            optionItems[3] = "\u901f\u5ea6 \u5feb";
        }
        System.gc();
        g.setColor(255, 255, 255);
        g.fillRect(centerX - 50, centerY - 30, 100, 80);
        g.setColor(0, 0, 255);
        g.fillRect(centerX - 49, centerY - 29, 98, 78);
        for (int i = 0; i < optionItems.length; i++) {
            drawText(optionItems[i], centerX - (optionItems[i].length() * 6 >> 1) - 10, centerY - 25 + i * 15, g);
        }
        drawIcon(0, centerX - (optionItems[optionCursor].length() * 6 >> 1) - 17, centerY - 25 + optionCursor * 15, g);
    }

    /**
     * Handles the load confirmation keys first (1 loads and reopens the town, 2 cancels), then the
     * list keys, then key 0, which closes the menu.
     */
    void handleSaveMenuKey(int keyCode) {
        if (optionCursor == 5) {
            switch (keyCode) {
            case KEY_1:
                // 载入存档
                loadGame();
                // startStoryScene resets the town state and runs the story check against the
                // loaded data.
                startStoryScene();
                optionCursor = 0;
                resetSelection();
                break;
            case KEY_2:
                shopState = 0;
                optionCursor = 0;
                resetSelection();
                break;
            default:
                break;
            }
        }

        switch (mapGameAction(keyCode)) {
        case Canvas.UP:
            if (optionCursor > 0) {
                optionCursor--;
            }
            break;
        case Canvas.DOWN:
            if (optionCursor < optionItems.length - 1) {
                optionCursor++;
            }
            break;
        case Canvas.FIRE:
            switch (optionCursor) {
            case 0:
                saveGame();
                // The popup overload stores subState 1 and switches to 2, and subState is then set
                // to 0, so the message shows through the town dialog view and the next key goes to
                // nextStoryLine.
                showPopupText("\u6e38\u620f\u4fdd\u5b58", -1, 5, centerX - 55, centerY - 10, 100, 20);
                clearPending();
                subState = 0;
                break;
            case 1:
                // Opens the load confirmation drawn by drawSaveMenu.
                optionCursor = 5;
                break;
            case 2:
                soundOn = !soundOn;
                // Option toggles here are written to the option store at once.
                saveOptions();
                break;
            case 3:
                fastMode = !fastMode;
                saveOptions();
                break;
            case 4:
                // Leaves to the main menu prompt without saving.
                gameState = 1;
                subState = 0;
                menuState = 0;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        // Key 0 resets the cursor and returns to the picker, also from the confirmation panel.
        if (keyCode == KEY_0) {
            shopState = 0;
            optionCursor = 0;
            resetSelection();
        }
    }

    /** 当铺或商贩的物品列表 */
    void drawShopList(int x, int y, Graphics g) {
        // Row under the cursor as an item index: in the buy list it goes through shopIndexes, in
        // the sell list it is the row itself.
        int selected = shopCursor != 2 ? scrollTop + cursorRow : shopIndexes[scrollTop + cursorRow];
        if (shopCursor == 2) {
            // Draws up to five rows of 13 px starting at scrollTop.
            for (int i = scrollTop; i < (shopIndexes.length - scrollTop >= 5 ? scrollTop + 5
                    : shopIndexes.length - scrollTop); i++) {
                drawText(itemNames[shopIndexes[i]], x, y + (i - scrollTop) * 13, g);
                // The buy list shows the full price from itemStats.
                drawNumber(itemStats[shopIndexes[i] * 4], x + 97, y + (i - scrollTop) * 13, g, 1);
            }
        } else {
            for (int i = scrollTop; i < (itemNames.length - scrollTop >= 5 ? scrollTop + 5
                    : shopIndexes.length - scrollTop); i++) {
                drawText(itemNames[i], x, y + (i - scrollTop) * 13, g);
                // The sell list shows half price via the shift; an item priced 7000 shows 3500.
                drawNumber(itemStats[i * 4] >> 1, x + 97, y + (i - scrollTop) * 13, g, 1);
            }
        }
        // Icon after the selected item name, estimating 13 px per character.
        drawIcon(1, x + itemNames[selected].length() * 13 + 2, y + cursorRow * 13 + 2, g);
    }

    /**
     * Top band: money, and weight against maxWeight; middle: the five-row list; bottom: how many
     * are owned and what the selected item does, chosen by its itemStats category.
     */
    void drawStatusBox(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(centerX - 56, centerY - 85, 112, 138);
        g.setColor(0, 0, 255);
        g.fillRect(centerX - 55, centerY - 84, 110, 136);
        g.setColor(255, 255, 255);
        g.drawLine(centerX - 55, centerY - 49, centerX - 55 + 110, centerY - 49);
        g.drawLine(centerX - 55, centerY + 27 - 7, centerX - 55 + 110, centerY + 27 - 7);
        for (int i = 0; i < 2; i++) {
            drawText(statNames[i], centerX - 48, centerY - 80 - 1 + i * 15, g);
        }
        drawNumber(zeny, centerX + 42, centerY - 80 - 1, g, 1);
        g.drawString("z", centerX + 45, centerY - 80 - 3, 0);
        drawNumber(weight, centerX - 48 + 68, centerY - 75 + 9, g, 1);
        g.drawString("/", centerX + 24, centerY - 75 + 9, 0);
        drawNumber(maxWeight(), centerX - 48 + 76, centerY - 75 + 9, g, 0);
        drawText(statNames[2], centerX - 48, centerY + 22, g);
        drawText(statNames[3], centerX - 48, centerY + 38, g);
        int item;
        // Selling lists every item, so the row is the index; buying maps the row through
        // shopIndexes.
        if (shopCursor == 1) {
            item = scrollTop + cursorRow;
        } else {
            item = shopIndexes[scrollTop + cursorRow];
        }
        drawNumber(itemCounts[item], centerX + 50 - 4, centerY + 22, g, 1);
        // Category 0 shows the HP label for item 0 or the MP label for others with the restore
        // amount, 1 only a label, 2 the attack value, 3 the defense value.
        switch (itemStats[item * 4 + 2]) {
        case 0:
            if (item == 0) {
                drawText(statNames[4], centerX - 11, centerY + 38, g);
            } else {
                drawText(statNames[8], centerX - 11, centerY + 38, g);
            }
            drawNumber(itemStats[item * 4 + 3], centerX + 46, centerY + 38, g, 1);
            break;
        case 1:
            drawText(statNames[7], centerX - 11, centerY + 38, g);
            break;
        case 2:
            drawText(statNames[5], centerX - 11, centerY + 38, g);
            drawNumber(itemStats[item * 4 + 3], centerX + 46, centerY + 38, g, 1);
            break;
        case 3:
            drawText(statNames[6], centerX - 11, centerY + 38, g);
            drawNumber(itemStats[item * 4 + 3], centerX + 46, centerY + 38, g, 1);
            break;
        default:
            break;
        }
        drawShopList(centerX - 48, centerY - 47, g);
    }

    /** 当铺卖出、商贩买入 */
    void handleShopKey(int keyCode) {
        int keyAction = mapGameAction(keyCode);
        // item is read from the current row before any cursor movement below.
        int item = shopCursor != 2 ? scrollTop + cursorRow : shopIndexes[scrollTop + cursorRow];
        // Last reachable row: 12 when selling over all items, 7 when buying over shopIndexes.
        int last = shopCursor != 2 ? itemNames.length - 1 : shopIndexes.length - 1;
        switch (keyAction) {
        case Canvas.UP:
            if (cursorRow == 0) {
                if (scrollTop != 0) {
                    scrollTop--;
                }
            } else {
                cursorRow--;
            }
            return;
        case Canvas.DOWN:
            if (scrollTop + cursorRow != last) {
                // At the fifth visible row the window scrolls instead of the cursor.
                if (cursorRow == 4) {
                    scrollTop++;
                } else {
                    cursorRow++;
                }
            }
            return;
        case Canvas.FIRE:
            if (shopCursor == 2) {
                // A purchase needs both the full price and room under maxWeight; with 500 zeny,
                // item 7 at price 1000 is refused.
                if (zeny >= itemStats[item * 4] && weight + itemStats[item * 4 + 1] <= maxWeight()) {
                    itemCounts[item]++;
                    zeny -= itemStats[item * 4];
                    recalcWeight();
                }
                break;
            }
            if (itemCounts[item] > 0) {
                itemCounts[item]--;
                int bonus = 0;
                if (skillLevels[3] != -1) {
                    // Sell bonus from skill 3, as a percent of half price: selling a 1000 item
                    // with skill 3 at level 2 (effect 9) pays 500 + 45 = 545. At skill level 0
                    // skillValue returns 0, so there is no bonus.
                    bonus = itemStats[item * 4] / 2 * skillValue(3, false) / 100;
                }
                zeny += itemStats[item * 4] / 2 + bonus;
                recalcWeight();
            }
            break;
        default:
            break;
        }
        // Key 0 clears the list position and returns to the picker.
        if (keyCode == KEY_0) {
            cursorRow = 0;
            scrollTop = 0;
            resetSelection();
        }
        // Runs after every key, so selling the last copy of an equipped item unequips it.
        validateEquipped();
    }

    /** 已卖掉的装备自动卸下 */
    void validateEquipped() {
        // equipped holds item index + 1, so the count checked is itemCounts[equipped[i] - 1].
        for (int i = 0; i < 2; i++) {
            if (equipped[i] != 0 && itemCounts[equipped[i] - 1] <= 0) {
                equipped[i] = 0;
            }
        }
    }

    /** 设置对话框并按每行14字分行 */
    void showPopupText(String text, int face, int delay, int x, int y, int w, int h) {
        // Only fills the box fields and the wrapped lines; subState is left alone, unlike the
        // six-argument overload.
        wrapCounter = 0;
        textX = x;
        textY = y;
        textW = w;
        textH = h;
        faceIndex = face;
        textDelay = delay;
        char[] wlist = new char[text.length()];
        for (int i = 0; i < wlist.length; i++) {
            wlist[i] = text.charAt(i);
        }
        int wlistlen = text.length();
        // length / 14 + 1 lines, the last holding length % 14 characters: 30 characters give lines
        // of 14, 14 and 2, and exactly 28 give 14, 14 and an empty last line.
        wrapLines = new String[wlistlen / 14 + 1];
        for (int wpos = 0; wpos < wlistlen / 14 + 1; wpos++) {
            if (wpos != wlistlen / 14) {
                StringBuffer buff = new StringBuffer();
                buff.append(wlist[14 * wpos]);
                buff.append(wlist[14 * wpos + 1]);
                buff.append(wlist[14 * wpos + 2]);
                buff.append(wlist[14 * wpos + 3]);
                buff.append(wlist[14 * wpos + 4]);
                buff.append(wlist[14 * wpos + 5]);
                buff.append(wlist[14 * wpos + 6]);
                buff.append(wlist[14 * wpos + 7]);
                buff.append(wlist[14 * wpos + 8]);
                buff.append(wlist[14 * wpos + 9]);
                buff.append(wlist[14 * wpos + 10]);
                buff.append(wlist[14 * wpos + 11]);
                buff.append(wlist[14 * wpos + 12]);
                buff.append(wlist[14 * wpos + 13]);
                wrapLines[wpos] = buff.toString();
            } else {
                StringBuffer buff = new StringBuffer();
                for (int wpost = 0; wpost < wlistlen % 14; wpost++) {
                    buff.append(wlist[14 * wpos + wpost]);
                }
                wrapLines[wpos] = buff.toString();
            }
        }
    }

    /**
     * Returns false, so callers always take their advance path.
     */
    boolean isTextBusy() {
        return false;
    }

    void drawMessageBox(Graphics g) {
        // The band opens from its middle: the half-height is textH / 2 shifted right by textDelay.
        // For textH 40 and delay 5 the half-heights on successive frames are 0, 1, 2, 5, 10, then
        // the full 20.
        int y1 = textY + (textH >> 1);
        int h1 = textH >> 1 >> textDelay;
        int y2 = y1 - h1;
        int h2 = h1 << 1;

        g.setColor(255, 255, 255);
        g.fillRect(0, y2 - 1, getWidth() - 1, h2 + 2);
        g.setColor(0, 0, 255);
        g.fillRect(1, y2, getWidth(), h2);

        // Face 4 slides in from the left and other faces from the right, each offset by 37 >>
        // textDelay; -1 draws no face.
        if (faceIndex == 4) {
            drawSprite(sprites[8], centerX - 92 + (37 >> textDelay), textY - 33, faceIndex * 32, 0, 32, 32, g);
        } else if (faceIndex != -1) {
            drawSprite(sprites[8], centerX + 60 - (37 >> textDelay), textY - 33, faceIndex * 32, 0, 32, 32, g);
        }

        // Text is drawn only once the box is fully open.
        if (textDelay == 0) {
            for (int i = 0; i < wrapLines.length; i++) {
                drawClippedText(wrapLines[i], textX + 5, textY + 2 + i * 13, wrapLines.length, g);
            }
        }

        if (textDelay != 0) {
            textDelay--;
            // Stamps the moment the box finished opening, for the 500 ms guard in
            // handleMessageWait.
            if (textDelay == 0) {
                popupOpenTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Has an empty body, so the calls after each popup change nothing.
     */
    void clearPending() {
    }

    /** 根据任务进度显示剧情或任务对白 */
    void showStoryDialog() {
        // Chapter done: the next chapter starts once level reaches 8, 17, 24 or 31 for chapters 0
        // to 3; chapter 4 has no successor here.
        if (storyStep > 2) {
            switch (storyIndex) {
            case 0:
                if (level >= 8) {
                    storyIndex++;
                    storyStep = 0;
                }
                break;
            case 1:
                if (level >= 17) {
                    storyIndex++;
                    storyStep = 0;
                }
                break;
            case 2:
                if (level >= 24) {
                    storyIndex++;
                    storyStep = 0;
                }
                break;
            case 3:
                if (level >= 31) {
                    storyIndex++;
                    storyStep = 0;
                }
                break;
            default:
                break;
            }

            // Level still short: a plain town popup with no face; currentLines is null, so the
            // next key opens the location picker.
            if (storyStep != 0) {
                showPopupText("\u57ce\u9547\u4e2d\u5fc3", -1, 5, centerX - 55, centerY - 10, 100, 20);
                clearPending();
                currentLines = null;
                subState = 0;
                return;
            }
        }

        if (storyStep == 0) {
            currentLines = storyTexts[storyIndex];
            // storyFaces[5 + storyIndex] is 1 only for chapter 0, so only that intro opens on face
            // 4. Other chapters open on storyFaces[storyIndex].
            showPopupText(currentLines[0], storyFaces[5 + storyIndex] != 1 ? storyFaces[storyIndex] : 4, 5, 0,
                    centerY + 50 - 40, 100, 40);
            clearPending();
            lineIndex = 0;
            subState = 0;
        } else if (storyStep == 1) {
            // This quest check runs on every town visit while storyStep is 1. The required items
            // are consumed, and the chapter's skill is unlocked at level 0 (skillLevels[k] goes
            // from -1 to 0). Chapter 4 needs killCount 30 and consumes nothing.
            int flag = 0;
            switch (storyIndex) {
            case 0:
                if (itemCounts[2] >= 30) {
                    itemCounts[2] -= 30;
                    skillLevels[0] = 0;
                    flag = 1;
                }
                break;
            case 1:
                if (itemCounts[3] >= 30 && itemCounts[4] >= 20) {
                    itemCounts[3] -= 30;
                    itemCounts[4] -= 20;
                    skillLevels[1] = 0;
                    flag = 1;
                }
                break;
            case 2:
                if (itemCounts[3] >= 10 && itemCounts[4] >= 20 && itemCounts[5] >= 30) {
                    itemCounts[3] -= 10;
                    itemCounts[4] -= 20;
                    itemCounts[5] -= 30;
                    skillLevels[2] = 0;
                    flag = 1;
                }
                break;
            case 3:
                if (itemCounts[6] >= 30) {
                    itemCounts[6] -= 30;
                    skillLevels[3] = 0;
                    flag = 1;
                }
                break;
            case 4:
                if (killCount >= 30) {
                    flag = 1;
                }
                break;
            default:
                break;
            }

            // Quest handed in: play the reply lines and move to step 2.
            if (flag != 0) {
                currentLines = storyRepliesTexts[storyIndex];
                showPopupText(currentLines[0], storyFaces[storyIndex], 5, 0, centerY + 50 - 40, 100, 40);
                clearPending();
                lineIndex = 0;
                storyStep = 2;
                subState = 0;
            } else {
                // Quest not done: one reminder line for this chapter, staying at step 1.
                showPopupText(dialogTexts[storyIndex], storyFaces[storyIndex], 5, 0, centerY + 50 - 40, 100, 40);
                clearPending();
                lineIndex = 0;
                subState = 0;
                storyStep = 1;
            }
        }
    }

    void nextStoryLine() {
        // At step 1 the only line was the reminder, so any key goes to the picker.
        if (storyStep == 1) {
            subState = 1;
            return;
        }
        lineIndex++;
        if (currentLines == null) {
            subState = 1;
            resetSelection();
            return;
        }

        if (lineIndex < currentLines.length) {
            byte face;
            // Speakers alternate: after a line shown with face 4 the chapter's own face is used,
            // otherwise face 4.
            if (faceIndex == 4) {
                face = storyFaces[storyIndex];
            } else {
                face = 4;
            }
            // The closing reply line uses a short 16 px box without a face.
            if (storyStep == 2 && lineIndex == currentLines.length - 1) {
                showPopupText(currentLines[lineIndex], -1, 5, 0, centerY - 8, 100, 16);
            } else {
                showPopupText(currentLines[lineIndex], face, 5, 0, centerY + 50 - 40, 100, 40);
            }
            clearPending();
        } else {
            // Out of lines: the intro moves storyStep from 0 to 1 and opens the quest, the hand-in
            // moves 2 to 3. Finishing chapter 4's hand-in starts the credits.
            storyStep++;
            subState = 1;
            if (storyStep > 2 && storyIndex == 4) {
                startCredits();
                return;
            }
            resetSelection();
        }
    }

    void drawDialogText(Graphics g) {
        drawMessageBox(g);
    }

    /**
     * isTextBusy returns false, so every key advances the dialog; the town does not wait for the
     * box to finish opening.
     */
    void handleStoryAdvance(int keyCode) {
        if (isTextBusy()) {
            clearPending();
        } else {
            nextStoryLine();
        }
    }

    /** 进入野外地图 */
    void startField() {
        gameState = 3;
        // subState must be 0 before the popup below, because showPopupText saves it into
        // savedScreen and the field resumes there when the box closes.
        subState = 0;
        frameCounter = 0;
        // With a quest open the goal text is shown at x 0 in a 30 px band through the overload
        // that stores subState and switches to the popup.
        if (storyStep == 1) {
            showPopupText(missionTexts[storyIndex], 0, centerY - 15, 100, 30, 5);
            pendingMessage = true;
        }
        // Every field entry starts in chunk (0, 1) with the player at (1, 80) facing right.
        mapX = 0;
        mapY = 1;
        playerX = 1;
        playerY = 80;
        animFrame = 0;
        moveState = 0;
        facing = 1;
        // Fills the three monster slots for the starting chunk.
        spawnMonsters();
    }

    /**
     * Called every frame from paint; with sound off it stops the player instead.
     */
    public void startMusic() {
        if (!soundOn) {
            stopMusic();
            return;
        }
        try {
            musicPlayer.start();
        } catch (MediaException me) {
        }
    }

    /**
     * Stops only when the player reports STARTED.
     */
    public void stopMusic() {
        if (musicPlayer.getState() == Player.STARTED) {
            try {
                musicPlayer.stop();
            } catch (MediaException me) {
            }
        }
    }

    /**
     * Does nothing if a player is already playing; without the resource musicPlayer stays unset.
     * Level 100 is the top of the VolumeControl range.
     */
    public void initMusic() {
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return;
        }
        InputStream midiInputStream = getClass().getResourceAsStream("/mm.mid");
        if (midiInputStream != null) {
            try {
                musicPlayer = Manager.createPlayer(midiInputStream, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(100);
            } catch (MediaException me) {
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * subState 0 draws the field in layers (tiles and objects, monsters, player, HUD, effects)
     * while drawMonsters and drawPlayer also move and fight; 1 the status menu; 2 only the message
     * box, over black while pendingMessage is set.
     */
    void drawGameScene(Graphics g) {
        switch (subState) {
        case 0:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            drawFieldView(g);
            drawMonsters(g);
            drawPlayer(g);
            drawHud(g);
            drawEffects(g);
            break;
        case 1:
            drawStatusScreen(g);
            break;
        case 2:
            if (pendingMessage) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            drawPopupScene(g);
            break;
        default:
            break;
        }
    }

    void handleGameKey(int keyCode) {
        // Same mapping as mapGameAction, with the back and star keys also kept as their raw codes;
        // neither code equals a Canvas game action value.
        int keyAction = -1;
        switch (keyCode) {
        case KEY_BACK:
            keyAction = KEY_BACK;
            break;
        case KEY_STAR:
            keyAction = KEY_STAR;
            break;
        case KEY_0:
            keyAction = KEY_0;
            break;
        case KEY_2:
            keyAction = Canvas.UP;
            break;
        case KEY_4:
            keyAction = Canvas.LEFT;
            break;
        case KEY_5:
            keyAction = Canvas.FIRE;
            break;
        case KEY_6:
            keyAction = Canvas.RIGHT;
            break;
        case KEY_8:
            keyAction = Canvas.DOWN;
            break;
        default:
            break;
        }
        if (keyAction == -1) {
            keyAction = getGameAction(keyCode);
        }
        switch (subState) {
        case 0:
            // 0 or back opens the status menu; the key is then passed to handleMoveKey, where it
            // matches no case.
            if (keyAction == KEY_0 || keyAction == KEY_BACK) {
                subState = 1;
            }
            handleMoveKey(keyAction);
            break;
        case 1:
            handleSubMenuKey(keyAction);
            break;
        case 2:
            handleMessageWait(keyAction);
            break;
        default:
            break;
        }
    }

    void drawFieldView(Graphics g) {
        // screenLeft and screenTop are the top-left of the 128 px chunk view centered on the
        // canvas.
        int screenLeft = centerX - 64;
        int screenTop = centerY - 64;
        // Map index of the chunk's top-left tile: chunk (1, 2) starts at 2 * 384 + 8 = 776.
        int tile = mapY * 48 * 8 + mapX * 8;
        boolean outside = false;
        // Draws 12 columns (-2..9) and 18 rows (-4..13) of tiles so the area around the chunk is
        // filled too.
        for (int i = -2; i < 10; i++) {
            for (int j = -4; j < 14; j++) {
                // Cells beyond the outer edge of the 6 by 6 chunk map use tile 5 instead of map
                // data.
                if (mapX == 0 && i < 0 || mapY == 0 && j < 0 || mapX == 5 && i > 7 || mapY == 5 && j > 7) {
                    outside = true;
                }
                // 地图边界外画成黑色地块
                byte n;
                if (outside) {
                    n = 5;
                } else {
                    n = mapData[tile + i + j * 48];
                }
                // Tile value n draws frame n - 1 of the 16 px tile strip; 0 leaves the black fill.
                if (n != 0) {
                    drawSprite(sprites[11], screenLeft + i * 16, screenTop + j * 16, (n - 1) * 16, 0, 16, 16, g);
                }
                outside = false;
            }
        }

        // 物件层
        int tile2 = tile + 48 * 48;
        for (int i = -2; i < 10; i++) {
            for (int j = -2; j < 10; j++) {
                // Objects use a 12 by 12 window and are skipped beyond the map edge.
                if ((mapX != 0 || i >= 0) && (mapY != 0 || j >= 0) && (mapX != 5 || i <= 7) && (mapY != 5 || j <= 7)) {
                    byte n = mapData[tile2 + i + j * 48];
                    if (n != 0) {
                        drawSprite(sprites[12], screenLeft + i * 16, screenTop + j * 16, (n - 1) * 16, 0, 16, 16, g);
                    }
                }
            }
        }
    }

    /** 弹出消息框，关闭后回到当前子状态 */
    void showPopupText(String text, int x, int y, int w, int h, int delay) {
        showPopupText(text, -1, delay, x, y, w, h);
        clearPending();
        // If a popup is already showing, savedScreen keeps the screen from before the first one,
        // so closing returns there while the new text replaces the old.
        if (subState != 2) {
            savedScreen = subState;
        }
        subState = 2;
    }

    void drawPopupScene(Graphics g) {
        drawMessageBox(g);
    }

    void handleMessageWait(int keyCode) {
        // Keys are ignored while the box is opening and for 500 ms after it is fully open, so a
        // held key does not dismiss it at once. popupOpenTime 0 means the box has not finished
        // opening.
        if (textDelay != 0) {
            return;
        }
        if (System.currentTimeMillis() - popupOpenTime < 500L || popupOpenTime == 0L) {
            return;
        }
        if (isTextBusy()) {
            clearPending();
        } else {
            // Clearing popupOpenTime makes the next popup wait for its own open animation.
            popupOpenTime = 0L;
            subState = savedScreen;
            pendingMessage = false;
        }
    }

    /**
     * Common frame first, then the active tab.
     */
    void drawStatusScreen(Graphics g) {
        drawStatusFrame(g);
        switch (menuTab) {
        case 0:
            drawAttributeTab(g);
            break;
        case 1:
            drawSkillTab(g);
            break;
        case 2:
            drawEquipTab(g);
            break;
        case 3:
            drawItemTab(g);
            break;
        case 4:
            drawSettingsTab(g);
            break;
        default:
            break;
        }
    }

    void handleSubMenuKey(int keyCode) {
        // 0 or back closes the menu and resets to the first tab; the key still reaches the tab
        // handler below, which ignores it.
        if (keyCode == KEY_0 || keyCode == KEY_BACK) {
            // 返回主画面
            subState = 0;
            menuTab = 0;
        }
        switch (keyCode) {
        // LEFT and RIGHT wrap over the five tabs; other keys go to the current tab.
        case Canvas.LEFT:
            menuTab--;
            if (menuTab < 0) {
                menuTab = 4;
            }
            break;
        case Canvas.RIGHT:
            menuTab++;
            if (menuTab >= 5) {
                menuTab = 0;
            }
            break;
        default:
            switch (menuTab) {
            case 0:
                handleAttributeKey(keyCode);
                break;
            case 1:
                handleSkillKey(keyCode);
                break;
            case 2:
                handleEquipKey(keyCode);
                break;
            case 3:
                handleItemKey(keyCode);
                break;
            case 4:
                handleSettingsKey(keyCode);
                break;
            default:
                break;
            }
            break;
        }
    }

    /**
     * Draws the border, the tab title between two icons, a left column of HP, MP and critical
     * rate, a right column of attack, defense and evasion from the derived stat methods, the
     * weight line and the cancel box.
     */
    void drawStatusFrame(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(centerX - 71 - 2, centerY - 71 - 6, 146, 140);
        g.setColor(0, 0, 255);
        g.fillRect(centerX - 70, centerY - 74, 140, 134);

        int top = centerY - 67 - 4;
        int left = centerX - 60 - 4;

        drawText(tabNames[menuTab], left + 60 - (tabNames[menuTab].length() * 6 >> 1), top, g);
        g.setColor(255, 255, 255);
        g.drawLine(left - 10, top + 13, left + 140, top + 13);
        drawIcon(1, left + 1, top + 1, g);
        drawIcon(0, left + 114, top + 1, g);

        top += 13;
        drawText(attributeNames[0], left, top + 2, g);
        drawNumber(hp, left + 5 + 48, top + 2, g, 1);
        g.drawString("/", left + 5 + 48 + 2, top + 2, 0);
        drawNumber(maxHp(), left + 5 + 48 + 4, top + 2, g, 0);
        top += 13;
        drawText(attributeNames[1], left, top + 2, g);
        drawNumber(mp, left + 5 + 48, top + 2, g, 1);
        g.drawString("/", left + 5 + 48 + 2, top + 2, 0);
        drawNumber(maxMp(), left + 5 + 48 + 4, top + 2, g, 0);
        top += 13;
        drawText(attributeNames[5], left, top + 2, g);
        drawNumber(criticalRate(), left + 5 + 48, top + 3, g, 1);
        top += 13;
        // Moves back up so the right column lines up beside the left rows.
        top -= 30;

        drawText(attributeNames[2], left + 70, top + 2 - 9, g);
        drawNumber(attackAvg(), left + 128, top + 2 - 9, g, 1);
        top += 13;
        drawText(attributeNames[3], left + 70, top + 2 - 9, g);
        drawNumber(defense(), left + 120, top + 2 - 9, g, 1);
        top += 13;
        drawText(attributeNames[4], left + 70, top + 2 - 9, g);
        drawNumber(evadeRate(), left + 128 - 2, top + 2 - 9, g, 1);
        top += 13;
        drawText(attributeNames[6], left, top - 5, g);
        drawNumber(weight, left + 50, top - 4, g, 1);
        g.drawString("/", left + 53, top - 4, 0);
        drawNumber(maxWeight(), left + 50 + 6, top - 4, g, 0);
        top += 13;
        g.drawLine(left - 10, top - 3, left + 140, top - 3);

        g.setColor(255, 255, 255);
        g.fillRect(centerX - cancelLabel.length() * 6 / 2 - 10, centerY + 64 - 12 + 10, cancelLabel.length() * 6 + 20, 18);
        g.setColor(0, 0, 255);
        g.fillRect(centerX - cancelLabel.length() * 6 / 2 - 9, centerY + 64 - 11 + 10, cancelLabel.length() * 6 + 18, 16);
        drawText(cancelLabel, centerX - cancelLabel.length() * 6 / 2 - 2, centerY + 64 - 10 + 10, g);
    }

    /**
     * Three of the six attributes from attrScroll with their values, the unspent points, and a
     * description of the highlighted attribute from bonusTexts.
     */
    void drawAttributeTab(Graphics g) {
        int topLimit = centerY - 50;
        int left = centerX - 60;
        byte value = 0;
        for (int i = attrScroll; i < attrScroll + 3; i++) {
            drawText(attributeNames[7 + i], left + 10, topLimit + 52 + (i - attrScroll) * 13, g);
            switch (i) {
            case 0:
                value = attrStrength;
                break;
            case 1:
                value = attrVitality;
                break;
            case 2:
                value = attrIntelligence;
                break;
            case 3:
                value = attrDefense;
                break;
            case 4:
                value = attrLuck;
                break;
            case 5:
                value = attrEvasion;
                break;
            default:
                break;
            }
            drawNumber(value, left + 18 + 24, topLimit + 52 + (i - attrScroll) * 13, g, 0);
        }
        drawText(attributeNames[13], left + 80, topLimit + 52, g);
        drawNumber(attributePoints, left + 85, topLimit + 52 + 13, g, 0);
        drawIcon(0, left + 2, topLimit + 53 + attrRow * 13, g);
        g.drawLine(left - 10, topLimit + 100 - 8, left + 140, topLimit + 100 - 8);
        drawText(bonusTexts[attrScroll + attrRow], left + 5, topLimit + 100 - 5, g);
    }

    void handleAttributeKey(int keyCode) {
        switch (keyCode) {
        // Moving past the visible rows scrolls: at row 2 with attrScroll 0, DOWN gives attrScroll
        // 1 and selects attribute 3; the stop at index 5 keeps the selection within 0..5.
        case Canvas.UP:
            if (attrRow > 0) {
                attrRow--;
            } else if (attrScroll > 0) {
                attrScroll--;
                attrRow = 0;
            }
            break;
        case Canvas.DOWN:
            if (attrRow < 2) {
                attrRow++;
            } else if (attrScroll + attrRow < 5) {
                attrScroll++;
                attrRow = 2;
            }
            break;
        // Each FIRE spends one attribute point on the highlighted attribute, at index attrScroll +
        // attrRow in 0..5.
        case Canvas.FIRE:
            if (attributePoints <= 0) {
                return;
            }
            switch (attrScroll + attrRow) {
            case 0:
                attrStrength++;
                break;
            case 1:
                attrVitality++;
                break;
            case 2:
                attrIntelligence++;
                break;
            case 3:
                attrDefense++;
                break;
            case 4:
                attrLuck++;
                break;
            case 5:
                attrEvasion++;
                break;
            default:
                break;
            }
            attributePoints--;
            break;
        default:
            break;
        }
    }

    /**
     * Three of the four skills with their levels, the unspent skill points, and the skill slotted
     * on the star key.
     */
    void drawSkillTab(Graphics g) {
        g.setColor(255, 255, 255);
        int topLimit = centerY - 50;
        int left = centerX - 60;
        for (int i = skillScroll; i < skillScroll + 3; i++) {
            drawText(skillNames[i * 2], left + 10, topLimit + 52 + (i - skillScroll) * 13, g);
            drawNumber(skillLevels[i], left + skillNames[i * 2].length() * 15 + 3, topLimit + 52 + (i - skillScroll) * 13,
                    g, 0);
        }
        drawText(attributeNames[13], left + 80, topLimit + 52, g);
        drawNumber(skillPoints, left + 85, topLimit + 52 + 13, g, 0);
        drawIcon(0, left + 2, topLimit + 53 + skillRow * 13, g);
        g.drawLine(left - 10, topLimit + 100 - 8, left + 140, topLimit + 100 - 8);
        drawText(settingLabel, left + 5, topLimit + 100 - 5, g);
        if (skillSlots[0] != 0) {
            // Name of the slotted skill, read from skillNames at (slot - 1) * 2.
            drawText(skillNames[(skillSlots[0] - 1) * 2], left + 5 + bonusTexts.length * 6, topLimit + 100 - 6, g);
        }
    }

    void handleSkillKey(int keyCode) {
        // Star slots the highlighted skill if learned; only skills 0 and 2, the two whose MP costs
        // handleMoveKey checks, can be slotted, stored as index + 1.
        if (keyCode == KEY_STAR) {
            // 设置*键使用的技能
            if (skillLevels[skillScroll + skillRow] == -1) {
                return;
            }
            if (skillScroll + skillRow == 0 || skillScroll + skillRow == 2) {
                skillSlots[0] = (byte) (skillScroll + skillRow + 1);
            }
            return;
        }
        switch (keyCode) {
        case Canvas.UP:
            if (skillRow > 0) {
                skillRow--;
            } else if (skillScroll > 0) {
                skillScroll--;
                skillRow = 0;
            }
            break;
        case Canvas.DOWN:
            if (skillRow < 2) {
                skillRow++;
            } else if (skillScroll + skillRow < 3) {
                skillScroll++;
                skillRow = 2;
            }
            break;
        // FIRE spends one skill point to raise a learned skill, up to level 10.
        case Canvas.FIRE:
            if (skillLevels[skillScroll + skillRow] == -1) {
                return;
            }
            if (skillPoints <= 0) {
                return;
            }
            if (skillLevels[skillScroll + skillRow] == 10) {
                return;
            }
            skillLevels[skillScroll + skillRow]++;
            skillPoints--;
            break;
        default:
            break;
        }
    }

    /**
     * Rows are items 7..12; an equipped row gets a mark, frame 28 for the weapon and 14 for the
     * armor. The footer shows attack for rows 0..2 and defense for 3..5, both the item's itemStats
     * value.
     */
    void drawEquipTab(Graphics g) {
        int topLimit = centerY - 50;
        int left = centerX - 60;
        for (int i = equipScroll; i < equipScroll + 3; i++) {
            drawText(itemNames[7 + i], left + 18, topLimit + 52 + (i - equipScroll) * 13, g);
            drawNumber(itemCounts[7 + i], left + 120 - 5, topLimit + 52 + (i - equipScroll) * 13, g, 1);
            // equipped holds item index + 1, so the item index is equipped - 1.
            if (equipped[0] - 1 == i + 7) {
                drawSprite(sprites[13], left - 6, topLimit + 52 + (i - equipScroll) * 13 - 2, 28, 0, 14, 14, g);
            } else if (equipped[1] - 1 == i + 7) {
                drawSprite(sprites[13], left - 6, topLimit + 52 + (i - equipScroll) * 13 - 2, 14, 0, 14, 14, g);
            }
        }
        drawIcon(0, left + 10, topLimit + 53 + equipRow * 13, g);
        g.drawLine(left - 10, topLimit + 100 - 8, left + 140, topLimit + 100 - 8);
        if (equipScroll + equipRow < 3) {
            drawText(statNames[5], left + 5, topLimit + 100 - 7, g);
        } else {
            drawText(statNames[6], left + 5, topLimit + 100 - 7, g);
        }
        drawNumber(itemStats[(equipRow + equipScroll + 7) * 4 + 3], left + 35 + statNames[6].length() * 6,
                topLimit + 100 - 6, g, 0);
    }

    /**
     * FIRE on an owned item toggles it: the first press equips, pressing the equipped one again
     * clears the slot. Index 4 is item 11, stored as 12 in equipped[1].
     */
    void handleEquipKey(int keyCode) {
        switch (keyCode) {
        case Canvas.UP:
            if (equipRow > 0) {
                equipRow--;
            } else if (equipScroll > 0) {
                equipScroll--;
                equipRow = 0;
            }
            break;
        case Canvas.DOWN:
            if (equipRow < 2) {
                equipRow++;
            } else if (equipScroll + equipRow < 5) {
                equipScroll++;
                equipRow = 2;
            }
            break;
        case Canvas.FIRE:
            if (itemCounts[equipScroll + equipRow + 7] <= 0) {
                break;
            }
            // 前三件是武器，后三件是防具
            if (equipScroll + equipRow < 3) {
                if (equipped[0] != equipScroll + equipRow + 7 + 1) {
                    equipped[0] = (byte) (equipScroll + equipRow + 7 + 1);
                } else {
                    equipped[0] = 0;
                }
            } else {
                if (equipped[1] != equipScroll + equipRow + 7 + 1) {
                    equipped[1] = (byte) (equipScroll + equipRow + 7 + 1);
                } else {
                    equipped[1] = 0;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Three of items 0..6 with counts; the footer hint shows whether the row can be used.
     */
    void drawItemTab(Graphics g) {
        int topLimit = centerY - 50;
        int left = centerX - 60;
        for (int i = itemScroll; i < itemScroll + 3; i++) {
            drawText(itemNames[i], left + 10, topLimit + 52 + (i - itemScroll) * 13, g);
            drawNumber(itemCounts[i], left + 120 - 5, topLimit + 52 + (i - itemScroll) * 13, g, 1);
        }
        drawIcon(0, left + 2, topLimit + 53 + itemRow * 13, g);
        g.drawLine(left - 10, topLimit + 100 - 8, left + 140, topLimit + 100 - 8);
        if (itemScroll + itemRow < 2) {
            drawText(navHints[0], left + 5, topLimit + 100 - 6, g);
        } else {
            drawText(navHints[1], left + 5, topLimit + 100 - 6, g);
        }
    }

    void handleItemKey(int keyCode) {
        switch (keyCode) {
        case Canvas.UP:
            if (itemRow > 0) {
                itemRow--;
            } else if (itemScroll > 0) {
                itemScroll--;
                itemRow = 0;
            }
            break;
        case Canvas.DOWN:
            if (itemRow < 2) {
                itemRow++;
            } else if (itemScroll + itemRow < 6) {
                itemScroll++;
                itemRow = 2;
            }
            break;
        case Canvas.FIRE:
            // 只有药剂可以使用
            if (itemRow + itemScroll < 2 && itemCounts[itemRow + itemScroll] > 0) {
                // Using one consumes it and adds its itemStats value, 45 HP for item 0 and 40 MP
                // for item 1, capped at the maximum.
                itemCounts[itemRow + itemScroll]--;
                switch (itemRow + itemScroll) {
                case 0:
                    hp += itemStats[(itemRow + itemScroll) * 4 + 3];
                    if (hp > maxHp()) {
                        hp = (short) maxHp();
                    }
                    break;
                case 1:
                    mp += itemStats[(itemRow + itemScroll) * 4 + 3];
                    if (mp > maxMp()) {
                        mp = (short) maxMp();
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        default:
            break;
        }
    }

    void drawSettingsTab(Graphics g) {
        int topLimit = centerY - 50;
        int left = centerX - 60;
        for (int i = 0; i < 4; i++) {
            int s = i;
            // Row 1 switches to index 4 and row 2 to index 5 when the option is off, giving the
            // alternate label.
            if (i == 1 && !soundOn) {
                s += 3;
            }
            if (i == 2 && !fastMode) {
                s += 3;
            }
            drawText(settingsItems[s], left + 15, topLimit + 55 + i * 13, g);
        }
        drawIcon(0, left + 2, topLimit + 56 + settingsRow * 13, g);
    }

    void handleSettingsKey(int keyCode) {
        switch (keyCode) {
        case Canvas.UP:
            if (settingsRow > 0) {
                settingsRow--;
            }
            break;
        case Canvas.DOWN:
            if (settingsRow < 3) {
                settingsRow++;
            }
            break;
        case Canvas.FIRE:
            switch (settingsRow) {
            case 0:
                saveGame();
                // Saves, then shows a popup that returns to the status menu once dismissed, since
                // the overload stores subState 1.
                showPopupText(saveLabel, centerX - 50, centerY - 8, 100, 16, 3);
                break;
            case 1:
                soundOn = !soundOn;
                saveOptions();
                break;
            case 2:
                fastMode = !fastMode;
                saveOptions();
                break;
            case 3:
                // Back to the main menu prompt without saving.
                gameState = 1;
                subState = 0;
                menuState = 0;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Bottom 25 px band with HP and MP as current and maximum, the level, and zeny right-aligned;
     * the menu icon goes top-left.
     */
    void drawHud(Graphics g) {
        g.setColor(0, 0, 255);
        int left = centerX - 64 - 5;
        int top = getHeight() - 25;
        g.drawImage(fieldImages[1], 1, top - 4 + 3 + 1, 0);
        drawNumber(hp, left + 5 + 30, top + 2 + 1, g, 1);
        drawNumber(maxHp(), left + 6 + 36, top + 2 + 1, g, 0);

        g.drawImage(fieldImages[4], 1, top + 8 + 3 + 1, 0);
        drawNumber(mp, left + 5 + 30, top + 11 + 2 + 1, g, 1);
        drawNumber(maxMp(), left + 6 + 36, top + 11 + 2 + 1, g, 0);

        g.drawImage(fieldImages[2], left + 2 + 54, top + 7, 0);
        drawNumber(level, left + 6 + 78, top + 8, g, 0);

        g.drawImage(fieldImages[0], left + 34, top + 2, 0);
        g.drawImage(fieldImages[0], left + 34, top + 11 + 2, 0);
        g.drawImage(fieldImages[5], left + 95, top + 7, 0);
        drawNumber(zeny, left + 156, top + 8, g, 1);
        g.drawImage(fieldImages[3], 3, 3, 0);
    }

    /**
     * One frame: a 10 ms sleep in subStates 0 to 2, another 100 ms when fastMode is off, then
     * repaint and callSerially, which runs this method again after pending repaints are serviced,
     * so drawing and game logic advance once per pass.
     */
    public void run() {
        if (subState == 0 || subState == 1 || subState == 2) {
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }

        if (!fastMode) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }

        repaint();

        RagMerchant.display.callSerially(this);

        frameCounter++;
        // Wraps long before int overflow; the modulo checks elsewhere only need a steady count.
        if (frameCounter > 10000000) {
            frameCounter = 0;
        }
    }

    /**
     * Draws the w by h cell at (sx, sy) of a sheet at (x, y) by clipping to the target and
     * offsetting the whole image; digit 7 of the number sheet uses sx 42. The clip is reset to the
     * full canvas afterwards.
     */
    public void drawSprite(Image img, int x, int y, int sx, int sy, int w, int h, Graphics g) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, 0);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    void drawPlayer(Graphics g) {
        Image playerImg = sprites[14];
        boolean walking = false;

        switch (moveState) {
        // Idle with HP or MP below maximum enters regeneration on frames divisible by 30; idle and
        // walking both use the walk sheet and walking logic below.
        case 0:
            // 站立时自动回复
            if ((maxHp() > hp || maxMp() > mp) && frameCounter % 30 == 0) {
                moveState = 9;
            }
            walking = true;
            break;
        case 1:
            walking = true;
            break;
        case 4:
            playerImg = sprites[15];
            break;
        case 5:
            playerImg = sprites[14];
            break;
        case 6:
            playerImg = sprites[15];
            break;
        case 7:
            playerImg = sprites[15];
            break;
        case 8:
            playerImg = sprites[15];
            break;
        case 9:
            playerImg = sprites[14];
            // Every fifth frame adds level to HP and MP up to their maximums, then returns to idle
            // once both are full; at level 3 with MP full, 39 missing HP takes 13 ticks.
            if (frameCounter % 5 == 0) {
                if (maxHp() > hp) {
                    hp += level;
                }
                if (maxMp() > mp) {
                    mp += level;
                }
                if (maxHp() < hp) {
                    hp = (short) maxHp();
                }
                if (maxMp() < mp) {
                    mp = (short) maxMp();
                }
                if (maxHp() == hp && maxMp() == mp) {
                    moveState = 0;
                }
            }
            break;
        default:
            break;
        }

        if (walking) {
            playerImg = sprites[14];
            if (moveState != 1) {
                // Idle shows the standing frame.
                animFrame = 0;
            } else {
                // Walking moves 4 px per frame in the facing direction (0 left, 1 right, 2 up, 3
                // down) when canMove allows.
                switch (facing) {
                case 0:
                    if (canMove(playerX, playerY, -4, 0)) {
                        playerX -= 4;
                    }
                    break;
                case 1:
                    if (canMove(playerX, playerY, 4, 0)) {
                        playerX += 4;
                    }
                    break;
                case 2:
                    if (canMove(playerX, playerY, 0, -4)) {
                        playerY -= 4;
                    }
                    break;
                case 3:
                    if (canMove(playerX, playerY, 0, 4)) {
                        playerY += 4;
                    }
                    break;
                default:
                    break;
                }
            }
        }

        if (moveState < 4) {
            // Walk frames are 22 px cells at facing * 3 + animFrame, drawn with the feet at the
            // position.
            drawSprite(playerImg, centerX - 64 + playerX - 10, centerY - 65 + playerY - 29,
                    22 * (facing * 3 + animFrame), 0, 22, 28, g);
            animFrame++;
            if (animFrame > 2) {
                animFrame = 0;
            }
        } else if (moveState == 4) {
            // 普通攻击
            drawSprite(playerImg, centerX - 64 + playerX - 14, centerY - 65 + playerY - 28,
                    28 * (facing * 2 + animFrame), 0, 28, 28, g);
            if (animFrame == 1) {
                // On the second frame a strike effect is drawn 15 px toward the facing side, or 10
                // px above or below.
                switch (facing) {
                case 0:
                    drawSprite(sprites[16], centerX - 64 + playerX - 10 - 15, centerY - 65 + playerY - 20, 20 * facing, 0,
                            20, 25, g);
                    break;
                case 1:
                    drawSprite(sprites[16], centerX - 64 + playerX - 10 + 15, centerY - 65 + playerY - 20, 20 * facing, 0,
                            20, 25, g);
                    break;
                case 2:
                    drawSprite(sprites[16], centerX - 64 + playerX - 10, centerY - 65 + playerY - 25 - 10, 20 * facing, 0,
                            20, 25, g);
                    break;
                case 3:
                    drawSprite(sprites[16], centerX - 64 + playerX - 10, centerY - 65 + playerY - 25 + 10, 20 * facing, 0,
                            20, 25, g);
                    break;
                default:
                    break;
                }
            }
            animFrame++;
            // After two frames the hit is resolved by normalAttack and the player goes idle.
            if (animFrame > 1) {
                normalAttack();
                animFrame = 0;
                moveState = 0;
            }
        } else if (moveState == 5) {
            // 恐吓怒吼
            drawSprite(playerImg, centerX - 64 + playerX - 10, centerY - 65 + playerY - 29, 22 * (facing * 3), 0, 22, 28,
                    g);
            drawSprite(sprites[17], centerX - 64 + playerX - 21, centerY - 65 + playerY - 29 - 27, animFrame % 2 * 42, 0,
                    42, 27, g);
            animFrame++;
            // The skill 0 attack plays six frames before skillAttack(0) applies damage.
            if (animFrame > 5) {
                skillAttack(0);
                animFrame = 0;
                moveState = 0;
            }
        } else if (moveState == 6) {
            // 旋风背包
            drawSprite(playerImg, centerX - 64 + playerX - 14, centerY - 65 + playerY - 28, 28 * (2 * animFrame + 1), 0,
                    28, 28, g);
            switch (animFrame) {
            case 0:
                drawSprite(sprites[18], centerX - 64 + playerX - 12 - 14, centerY - 64 + playerY - 24, 24, 0, 24, 24, g);
                break;
            case 1:
                drawSprite(sprites[18], centerX - 64 + playerX - 12 + 14, centerY - 64 + playerY - 24, 0, 0, 24, 24, g);
                break;
            case 3:
                drawSprite(sprites[18], centerX - 64 + playerX - 12, centerY - 64 + playerY - 10, 48, 0, 24, 24, g);
                break;
            default:
                break;
            }
            animFrame++;
            // The skill 2 attack plays four frames before skillAttack(1) applies damage.
            if (animFrame > 3) {
                skillAttack(1);
                animFrame = 0;
                moveState = 0;
            }
        } else if (moveState == 7) {
            drawSprite(playerImg, centerX - 64 + playerX - 14, centerY - 65 + playerY - 28, 81 + 28 * (8 + facing), 0, 28,
                    28, g);
            animFrame++;
            if (animFrame > 1) {
                animFrame = 0;
                moveState = 0;
            }
        } else if (moveState == 8) {
            // 死亡：回城并损失经验
            drawSprite(playerImg, centerX - 64 + playerX - 14, centerY - 65 + playerY - 28, 28 * (8 + animFrame), 0, 28,
                    28, g);
            animFrame++;
            // After five frames the player revives in town with half HP and MP and loses a tenth
            // of exp, so 95 drops to 86.
            if (animFrame > 4) {
                animFrame = 0;
                moveState = 0;
                hp = (short) (maxHp() / 2);
                mp = (short) (maxMp() / 2);
                exp -= exp / 10;
                startStoryScene();
            }
        } else if (moveState == 9) {
            drawSprite(playerImg, centerX - 64 + playerX - 10, centerY - 65 + playerY - 29, 228, 0, 22, 28, g);
        }
        // Runs after movement so crossing a chunk edge takes effect in the same frame.
        updateMapScroll();
    }

    /** 技能攻击附近的怪物：0 恐吓怒吼，1 旋风背包 */
    void skillAttack(int skillType) {
        for (int i = 0; i < 3; i++) {
            // Hits every living monster within 50 px on both axes.
            if (monsterState[i] != -1 && Math.abs(playerX - monsterX[i]) < 50 && Math.abs(playerY - monsterY[i]) < 50) {
                int damage;
                // Damage is the skill's effect value, skill 0 for type 0 and skill 2 for type 1,
                // with no defense or evasion roll; skill 0 at level 1 deals 5, and anything at or
                // below 0 becomes 1.
                if (skillType == 0) {
                    damage = skillValue(0, false);
                } else {
                    damage = skillValue(2, false);
                }
                if (damage <= 0) {
                    damage = 1;
                }
                addNumberEffect(damage, monsterX[i], monsterY[i] - 20);
                if (skillType == 1) {
                    addTypedEffect(6, monsterX[i], monsterY[i]);
                }
                monsterHp[i] -= damage;
                if (monsterHp[i] < 0) {
                    // A kill pays monster level * 3 zeny, then exp and a possible drop; a survivor
                    // is set idle.
                    zeny += monsterLevel(monsterType[i]) * 3;
                    monsterState[i] = -1;
                    gainExp(monsterExp(monsterType[i]));
                    dropMonsterItem(monsterType[i]);
                } else {
                    monsterState[i] = 0;
                }
            }
        }
    }

    /** 普通攻击附近的怪物 */
    void normalAttack() {
        for (int i = 0; i < 3; i++) {
            // Hits monsters within 20 px on both axes.
            if (monsterState[i] != -1 && Math.abs(playerX - monsterX[i]) < 20 && Math.abs(playerY - monsterY[i]) < 20) {
                int damage;
                // A roll below criticalRate deals attackMax; otherwise the midpoint minus the
                // monster's defense. Weapon 40 and strength 5 give 55 on a critical and 50 -
                // defense otherwise; a negative result becomes 1.
                if (randomInt(100) < criticalRate()) {
                    damage = attackMax();
                } else {
                    damage = attackMin() + (attackMax() - attackMin()) / 2 - monsterDef(monsterType[i]);
                }
                if (damage < 0) {
                    damage = 1;
                }
                // The monster's evade roll comes after damage is chosen; a miss shows the miss
                // effect and changes nothing.
                if (randomInt(100) < monsterEvade(monsterType[i])) {
                    addTypedEffect(4, monsterX[i], monsterY[i] - 20);
                } else {
                    if (damage == attackMax()) {
                        addTypedEffect(1, monsterX[i], monsterY[i] - 20);
                    } else {
                        addTypedEffect(2, monsterX[i], monsterY[i] - 20);
                        addNumberEffect(damage, monsterX[i], monsterY[i] - 20);
                    }
                    monsterHp[i] -= damage;
                    if (monsterHp[i] < 0) {
                        zeny += monsterLevel(monsterType[i]) * 3;
                        monsterState[i] = -1;
                        gainExp(monsterExp(monsterType[i]));
                        dropMonsterItem(monsterType[i]);
                    } else {
                        monsterState[i] = 0;
                    }
                }
            }
        }
    }

    void updateMapScroll() {
        // 从最左边走出地图回到城镇
        if (mapX == 0 && playerX < 5 && facing == 0 && moveState == 1) {
            gameState = 2;
            startStoryScene();
            return;
        }
        // Crossing an edge moves to the neighbouring chunk, puts the player on the opposite edge
        // and respawns monsters.
        if (playerX < 0) {
            mapX--;
            playerX = 128;
            spawnMonsters();
        }
        if (playerX > 128) {
            mapX++;
            playerX = 0;
            spawnMonsters();
        }
        if (playerY < 0) {
            mapY--;
            playerY = 128;
            spawnMonsters();
        }
        if (playerY > 128) {
            mapY++;
            playerY = 0;
            spawnMonsters();
        }
    }

    void handleMoveKey(int keyCode) {
        // Keys are ignored during attacks, skills and dying; regeneration (9) can be interrupted.
        if (moveState > 1 && moveState < 9) {
            return;
        }
        switch (keyCode) {
        case Canvas.UP:
            // Pressing the direction already being walked stops the player; any other direction
            // turns and walks.
            if (facing == 2 && moveState == 1) {
                moveState = 0;
                return;
            }
            moveState = 1;
            animFrame = 0;
            facing = 2;
            break;
        case Canvas.LEFT:
            if (facing == 0 && moveState == 1) {
                moveState = 0;
                return;
            }
            moveState = 1;
            animFrame = 0;
            facing = 0;
            break;
        case Canvas.RIGHT:
            if (facing == 1 && moveState == 1) {
                moveState = 0;
                return;
            }
            moveState = 1;
            animFrame = 0;
            facing = 1;
            break;
        case Canvas.DOWN:
            if (facing == 3 && moveState == 1) {
                moveState = 0;
                return;
            }
            moveState = 1;
            animFrame = 0;
            facing = 3;
            break;
        case Canvas.FIRE:
            // FIRE starts a normal attack if one is not already running.
            if (moveState != 4) {
                moveState = 4;
                animFrame = 0;
            }
            break;
        default:
            break;
        }
        if (keyCode == KEY_STAR) {
            // 使用设定的技能
            if (skillSlots[0] == 1) {
                // Needs the skill's MP cost, 12 at level 1; at level 0 skillValue gives 0 for both
                // cost and damage, so the attack is free and skillAttack raises its damage to 1.
                if (mp >= skillValue(0, true)) {
                    moveState = 5;
                    animFrame = 0;
                    mp -= skillValue(0, true);
                } else {
                    showPopupText(noMagicText, centerX - 50, centerY - 10, 100, 20, 5);
                }
            } else if (skillSlots[0] == 3) {
                if (mp >= skillValue(2, true)) {
                    mp -= skillValue(2, true);
                    moveState = 6;
                    animFrame = 0;
                } else {
                    showPopupText(noMagicText, centerX - 50, centerY - 10, 100, 20, 5);
                }
            }
        }
    }

    boolean canMove(int x, int y, int dx, int dy) {
        // The left edge of chunk column 0 blocks; other edges are left to updateMapScroll.
        if (x + dx < 0 && mapX == 0) {
            return false;
        }
        // from is the tile type under (x, y), to the tile type at the target, and object the
        // target's object type, each a map value minus 1 within the current chunk.
        int from = mapData[mapY * 48 * 8 + mapX * 8 + (x / 16 + y / 16 * 48)] - 1;
        int to = mapData[mapY * 48 * 8 + mapX * 8 + (x + dx) / 16 + (y + dy) / 16 * 48] - 1;
        int object = mapData[mapY * 48 * 8 + mapX * 8 + (x + dx) / 16 + (y + dy) / 16 * 48 + 2304] - 1;
        if (object > -1 && objectFlags[object] != 0) {
            return false;
        }
        // 地块标志：0xf000 左、0x0f00 右、0x00f0 上、0x000f 下方向被挡
        if (dx != 0 && x / 16 == (x + dx) / 16) {
            if (dx > 0) {
                if ((tileFlags[from] & 0xf00) == 0) {
                    return true;
                }
            } else if (dx < 0 && (tileFlags[from] & 0xf000) == 0) {
                return true;
            }
            return false;
        }
        if (dy != 0 && y / 16 == (y + dy) / 16) {
            if (dy > 0) {
                if ((tileFlags[from] & 0xf) == 0) {
                    return true;
                }
            } else if (dy < 0 && (tileFlags[from] & 0xf0) == 0) {
                return true;
            }
            return false;
        }
        // Crossing into a new tile needs the current tile's exit side and the target tile's entry
        // side both open.
        if (dx > 0) {
            if ((tileFlags[from] & 0xf00) == 0 && (tileFlags[to] & 0xf000) == 0) {
                return true;
            }
        } else if (dx < 0 && (tileFlags[from] & 0xf000) == 0 && (tileFlags[to] & 0xf00) == 0) {
            return true;
        }
        if (dy > 0) {
            if ((tileFlags[from] & 0xf) == 0 && (tileFlags[to] & 0xf0) == 0) {
                return true;
            }
        } else if (dy < 0 && (tileFlags[from] & 0xf0) == 0 && (tileFlags[to] & 0xf) == 0) {
            return true;
        }
        // No movement at all counts as allowed.
        return dy == 0 && dx == 0;
    }

    /** 怪物出生点是否可用 */
    boolean isFreeTile(int x, int y) {
        // A spawn cell also needs a non-empty tile whose flags are not 0x1111.
        int tile = mapData[mapY * 48 * 8 + mapX * 8 + (x / 16 + y / 16 * 48)] - 1;
        int object = mapData[mapY * 48 * 8 + mapX * 8 + x / 16 + y / 16 * 48 + 2304] - 1;
        if (object >= 0 && objectFlags[object] != 1111) {
            return false;
        }
        return tile >= 0 && tileFlags[tile] != 0x1111;
    }

    /**
     * monsterSpriteData holds five bytes per type: width, height, walk frames per direction,
     * attack frames per direction, and a flag.
     */
    int monsterWidth(int type) {
        // Type 2 reads 22 px wide, 35 px tall, 2 walk frames and 1 attack frame per direction.
        return monsterSpriteData[type * 5];
    }

    int monsterHeight(int type) {
        return monsterSpriteData[type * 5 + 1];
    }

    int monsterWalkFrames(int type) {
        return monsterSpriteData[type * 5 + 2];
    }

    int monsterAttackFrames(int type) {
        return monsterSpriteData[type * 5 + 3];
    }

    int monsterFlag(int type) {
        return monsterSpriteData[type * 5 + 4];
    }

    /** 任务物品与普通掉落 */
    void dropMonsterItem(int type) {
        // During an open quest the chapter may replace the ordinary drop; once its target is met a
        // short popup is shown instead and the kill yields nothing else.
        int drop = -1;
        if (storyStep == 1) {
            switch (storyIndex) {
            case 0:
                // Chapter 0 drops item 2 on every kill until 30 are held.
                if (itemCounts[2] < 30) {
                    drop = 2;
                    break;
                }
                showPopupText("\u5b8c\u6210!", centerX - 50, centerY - 10, 100, 20, 5);
                return;
            case 1:
                // Chapters 1 and 2 skip the quest drop on 10% of kills and fill their materials in
                // order.
                if (randomInt(100) >= 90) {
                    break;
                }
                if (itemCounts[3] < 30) {
                    drop = 3;
                    break;
                }
                if (itemCounts[4] < 20) {
                    drop = 4;
                    break;
                }
                showPopupText("\u5b8c\u6210!", centerX - 50, centerY - 10, 100, 20, 5);
                return;
            case 2:
                if (randomInt(100) >= 90) {
                    break;
                }
                if (itemCounts[3] < 10) {
                    drop = 3;
                    break;
                }
                if (itemCounts[4] < 20) {
                    drop = 4;
                    break;
                }
                if (itemCounts[5] < 30) {
                    drop = 5;
                    break;
                }
                showPopupText("\u5b8c\u6210!", centerX - 50, centerY - 10, 100, 20, 5);
                return;
            case 3:
                // Chapter 3 only gets item 6 from monsters of level 15 or more, 90% of the time.
                if (monsterLevel(type) >= 15 && randomInt(100) < 90) {
                    if (itemCounts[6] < 30) {
                        drop = 6;
                        break;
                    }
                    showPopupText("\u5b8c\u6210!", centerX - 50, centerY - 10, 100, 20, 5);
                    return;
                }
                break;
            case 4:
                // Chapter 4 counts kills of type 10 only; the popup appears from the 31st.
                if (type != 10) {
                    break;
                }
                killCount++;
                if (killCount > 30) {
                    showPopupText("\u5b8c\u6210!", centerX - 50, centerY - 10, 100, 20, 5);
                    return;
                }
                break;
            default:
                break;
            }
        }
        // Without a quest drop, dropChance[type] percent of kills give a random item 0..6.
        if (drop == -1 && randomInt(100) < dropChance[type]) {
            drop = randomInt(7);
        }
        // Nothing is added if it would exceed maxWeight: at weight 530 with a 535 limit, item 4
        // (weight 7) is skipped.
        if (drop != -1 && weight + itemStats[drop * 4 + 1] <= maxWeight()) {
            showPopupText("\u5f97\u5230 " + itemNames[drop] + "!", centerX - 50, centerY - 10, 100, 20, 5);
            itemCounts[drop]++;
            recalcWeight();
        }
    }

    /**
     * monsterData holds nine shorts per type and these accessors read fixed offsets from type * 9;
     * type 2 gives level 4, HP 50, attack 4..9, defense 0, evade 20, critical 5 and experience 3.
     */
    int monsterDef(int type) {
        return monsterData[type * 9 + 4];
    }

    int monsterAttackMin(int type) {
        return monsterData[type * 9 + 2];
    }

    int monsterAttackMax(int type) {
        return monsterData[type * 9 + 3];
    }

    int monsterEvade(int type) {
        return monsterData[type * 9 + 6];
    }

    int monsterCritical(int type) {
        return monsterData[type * 9 + 7];
    }

    /** 怪物等级 */
    int monsterLevel(int type) {
        return monsterData[type * 9];
    }

    int monsterExp(int type) {
        return monsterData[type * 9 + 8];
    }

    int randomInt(int bound) {
        // Random.nextInt may be negative; taking the remainder and flipping its sign gives
        // 0..bound - 1, so -17 with bound 5 gives 2. A bound of 0, or a raw value of 0, returns 0.
        int value = random.nextInt();
        if (value != 0 && bound != 0) {
            int result = value % bound;
            if (result < 0) {
                result *= -1;
            }
            return result;
        }
        return 0;
    }

    /** 进入新区块时重新生成怪物 */
    void spawnMonsters() {
        for (int i = 0; i < 3; i++) {
            // Each slot gets a type 0..10; a type whose level is more than 5 above the player's
            // stays empty, so at level 1 only types 0, 1, 2 and 4 appear.
            monsterType[i] = randomInt(11);
            if (level < monsterLevel(monsterType[i]) - 5) {
                monsterState[i] = -1;
            } else {
                monsterState[i] = 0;
                monsterDir[i] = 0;
                monsterFrame[i] = 0;
                // Sheet slot 19 + type matches the monster order in loadImages.
                monsterImages[i] = sprites[19 + monsterType[i]];
                monsterHp[i] = monsterData[monsterType[i] * 9 + 1];
                monsterActive[i] = true;
                monsterTimer[i] = 0;
                int x;
                int y;
                do {
                    // Spawn points are tile centers on the 8 by 8 grid, redrawn until isFreeTile
                    // accepts one.
                    x = randomInt(8) * 16 + 8;
                    y = randomInt(8) * 16 + 8;
                } while (!isFreeTile(x, y));
                monsterX[i] = x;
                monsterY[i] = y;
            }
        }
        // Old effects belong to the previous chunk, so all are cleared.
        clearEffects();
    }

    /** 绘制并移动怪物 */
    void drawMonsters(Graphics g) {
        int dir = 0;
        for (int i = 0; i < 3; i++) {
            if (monsterType[i] != -1) {
                int type = monsterType[i];
                boolean walking = false;
                // Idle and walking share the walk drawing below; attacking draws its own frames.
                switch (monsterState[i]) {
                case 0:
                    walking = true;
                    break;
                case 1:
                    switch (monsterDir[i]) {
                    case 0:
                        // Walkers move 3 px if they stay within 5..124 and canMove allows;
                        // otherwise they go idle.
                        if (monsterX[i] - 3 >= 5 && canMove(monsterX[i], monsterY[i], -3, 0)) {
                            monsterX[i] -= 3;
                        } else {
                            monsterState[i] = 0;
                        }
                        dir = monsterDir[i];
                        break;
                    case 1:
                        if (monsterX[i] + 3 < 125 && canMove(monsterX[i], monsterY[i], 3, 0)) {
                            monsterX[i] += 3;
                        } else {
                            monsterState[i] = 0;
                        }
                        dir = monsterDir[i];
                        break;
                    case 2:
                        if (monsterY[i] - 3 >= 5 && canMove(monsterX[i], monsterY[i], 0, -3)) {
                            monsterY[i] -= 3;
                            break;
                        }
                        monsterState[i] = 0;
                        break;
                    case 3:
                        if (monsterY[i] + 3 < 125 && canMove(monsterX[i], monsterY[i], 0, 3)) {
                            monsterY[i] += 3;
                            break;
                        }
                        monsterState[i] = 0;
                        break;
                    default:
                        break;
                    }
                    walking = true;
                    break;
                case 2:
                    // 攻击主角
                    if (playerX < monsterX[i]) {
                        dir = 0;
                    } else {
                        dir = 1;
                    }
                    // Attack frames follow the two walk rows in the sheet: for type 2 (22 px wide,
                    // 2 walk frames, 1 attack frame) the left attack cell is at 88 and the right
                    // at 110.
                    drawSprite(monsterImages[i], centerX - 64 + monsterX[i] - (monsterWidth(type) >> 1),
                            centerY - 64 + monsterY[i] - monsterHeight(type),
                            2 * (monsterWidth(type) * monsterWalkFrames(type)) + monsterWidth(type) * monsterFrame[i]
                                    + dir * monsterWidth(type) * monsterAttackFrames(type),
                            0, monsterWidth(type), monsterHeight(type), g);
                    // The hit lands on the last attack frame unless the player is already dying.
                    if (monsterFrame[i] < monsterAttackFrames(type) - 1) {
                        monsterFrame[i]++;
                    } else if (moveState != 8) {
                        // evadeRate percent of hits miss and show 0.
                        if (randomInt(100) < evadeRate()) {
                            addNumberEffect(0, playerX, playerY - 30);
                        } else {
                            int damage;
                            if (randomInt(100) < monsterCritical(type)) {
                                damage = monsterAttackMax(type);
                            } else {
                                damage = monsterAttackMin(type) + (monsterAttackMax(type) - monsterAttackMin(type)) / 2;
                            }
                            // Defense is subtracted and a negative result becomes 1: type 2's
                            // normal hit is 4 + 5 / 2 = 6, so against defense 15 it deals 1. HP at
                            // or below 0 starts the death animation.
                            int taken = damage - defense();
                            if (taken < 0) {
                                taken = 1;
                            }
                            hp -= taken;
                            if (hp <= 0) {
                                hp = 0;
                                moveState = 8;
                                animFrame = 0;
                            }
                            addNumberEffect(taken, playerX, playerY - 30);
                        }
                        monsterFrame[i] = 0;
                        monsterState[i] = 0;
                    }
                    break;
                default:
                    break;
                }
                if (walking) {
                    drawSprite(monsterImages[i], centerX - 64 + monsterX[i] - (monsterWidth(type) >> 1),
                            centerY - 64 + monsterY[i] - monsterHeight(type),
                            dir * monsterWidth(type) * monsterWalkFrames(type) + monsterWidth(type) * monsterFrame[i], 0,
                            monsterWidth(type), monsterHeight(type), g);
                    if (monsterFrame[i] < monsterWalkFrames(type) - 1) {
                        monsterFrame[i]++;
                    } else {
                        monsterFrame[i] = 0;
                    }
                }
                // Only idle monsters pick a new action.
                if (monsterState[i] == 0) {
                    updateMonsterAI(i);
                }
            }
        }
    }

    void updateMonsterAI(int index) {
        // 0、1、4号怪物不动
        if (monsterType[index] != 0 && monsterType[index] != 1 && monsterType[index] != 4) {
            // Within 20 px a monster starts an attack on one roll in five and otherwise stays
            // idle.
            if (monsterActive[index] && Math.abs(playerX - monsterX[index]) < 20
                    && Math.abs(playerY - monsterY[index]) < 20) {
                monsterFrame[index] = 0;
                if (randomInt(5) == 0) {
                    monsterState[index] = 2;
                    monsterDir[index] = playerX - monsterX[index] >= 0 ? 1 : 0;
                    return;
                }
                monsterState[index] = 0;
                monsterDir[index] = playerX - monsterX[index] >= 0 ? 0 : 1;
                return;
            }
            // Away from the player it waits out monsterTimer, then rolls: one in five stays idle,
            // the rest walk in direction choice - 1, each for 5 frames.
            monsterTimer[index]--;
            if (monsterTimer[index] > 0) {
                return;
            }
            int choice = randomInt(5);
            switch (choice) {
            case 0:
                monsterFrame[index] = 0;
                monsterState[index] = 0;
                monsterTimer[index] = 5;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                monsterDir[index] = choice - 1;
                monsterFrame[index] = 0;
                monsterState[index] = 1;
                monsterTimer[index] = 5;
                break;
            default:
                break;
            }
        }
    }

    void clearEffects() {
        for (int i = 0; i < effectType.length; i++) {
            effectType[i] = -1;
        }
    }

    /**
     * Writes the next ring slot; effectValue repeats the type.
     */
    void addTypedEffect(int type, int x, int y) {
        effectType[effectIndex] = type;
        effectX[effectIndex] = x;
        effectY[effectIndex] = y;
        effectTimer[effectIndex] = 0;
        effectValue[effectIndex] = type;
        effectIndex++;
        if (effectIndex > 19) {
            effectIndex = 0;
        }
    }

    /**
     * Type 0 effect that shows value as rising digits.
     */
    void addNumberEffect(int value, int x, int y) {
        effectType[effectIndex] = 0;
        effectX[effectIndex] = x;
        effectY[effectIndex] = y;
        effectTimer[effectIndex] = 0;
        effectValue[effectIndex] = value;
        effectIndex++;
        if (effectIndex > 19) {
            effectIndex = 0;
        }
    }

    /**
     * Each effect draws and ages itself: numbers rise 1 px per frame and vanish after 6 frames,
     * sprite effects pick their frame from effectTimer, and hit, critical, level-up and miss also
     * drift up 1 px per frame until their limit.
     */
    void drawEffects(Graphics g) {
        for (int i = 0; i < effectType.length; i++) {
            if (effectType[i] == -1) {
                continue;
            }
            switch (effectType[i]) {
            case 0: // damage
                drawNumber(effectValue[i], centerX - 64 + effectX[i], centerY - 64 + effectY[i] - effectTimer[i]++, g, 0);
                if (effectTimer[i] > 5) {
                    effectType[i] = -1;
                }
                break;
            case 1: // critical
                g.drawImage(sprites[30], centerX - 64 + effectX[i] - sprites[30].getWidth() / 2,
                        centerY - 64 + effectY[i] - sprites[30].getHeight(), 0);
                if (effectTimer[i] > 5) {
                    effectType[i] = -1;
                } else {
                    effectTimer[i]++;
                }
                effectY[i]--;
                break;
            case 2: // hit
                drawSprite(sprites[31], centerX - 64 + effectX[i] - 4, centerY - 64 + effectY[i] - 9, effectTimer[i] * 9, 0,
                        9, 9, g);
                if (effectTimer[i] > 2) {
                    effectType[i] = -1;
                } else {
                    effectTimer[i]++;
                }
                effectY[i]--;
                break;
            case 3: // level up
                drawSprite(sprites[32], centerX - 64 + effectX[i] - 25, centerY - 64 + effectY[i] - 31,
                        effectTimer[i] * 50, 0, 50, 31, g);
                if (effectTimer[i] > 3) {
                    effectType[i] = -1;
                } else {
                    effectTimer[i]++;
                }
                effectY[i]--;
                break;
            case 4: // miss
                drawSprite(sprites[34], centerX - 64 + effectX[i] - 12, centerY - 64 + effectY[i] - 7, 0, 0, 28, 13, g);
                if (effectTimer[i] > 3) {
                    effectType[i] = -1;
                } else {
                    effectTimer[i]++;
                }
                effectY[i]--;
                break;
            case 5: // heal
                drawSprite(sprites[35], centerX - 64 + effectX[i] - 6, centerY - 64 + effectY[i] - 12,
                        effectTimer[i] * 13, 0, 13, 12, g);
                if (effectTimer[i] > 2) {
                    effectType[i] = -1;
                } else {
                    effectTimer[i]++;
                }
                break;
            case 6: // cart
                drawSprite(sprites[36], centerX - 64 + effectX[i] - 10, centerY - 64 + effectY[i] - 22,
                        effectTimer[i] * 13, 0, 21, 22, g);
                if (effectTimer[i] > 2) {
                    effectType[i] = -1;
                } else {
                    effectTimer[i]++;
                }
                break;
            default:
                break;
            }
        }
    }

    int maxHp() {
        // Example: new game (level 1, attrVitality 1) gives 35 + 4 + 2 * 0 = 39. Level 8 with
        // attrVitality 3 gives 35 + 12 + 2 * 6 = 59.
        return 35 + attrVitality * 4 + 2 * (level * attrVitality / 4);
    }

    int maxMp() {
        // attrIntelligence / 10 is integer division, so values below 10 add nothing beyond level.
        // Example: level 1 gives 11.
        return 10 + 3 * (level * (attrIntelligence / 10)) + level;
    }

    int attackMin() {
        int attack = 0;
        if (equipped[0] != 0) {
            attack = itemStats[(equipped[0] - 1) * 4 + 3];
        }
        // Attack spans 90% to 110% of weapon value plus twice attrStrength. Example: weapon 40 with
        // strength 5 gives 50, so 45..55 with an average of 50.
        return (attack + (attrStrength << 1)) * 90 / 100;
    }

    /**
     * Same base as attackMin at 110%; weapon 40 and strength 5 give 55.
     */
    int attackMax() {
        int attack = 0;
        if (equipped[0] != 0) {
            attack = itemStats[(equipped[0] - 1) * 4 + 3];
        }
        return (attack + (attrStrength << 1)) * 110 / 100;
    }

    /**
     * Midpoint of the two, halving the spread with a shift: 45 and 55 give 50.
     */
    int attackAvg() {
        return attackMin() + (attackMax() - attackMin() >> 1);
    }

    int defense() {
        int defence = 0;
        if (equipped[1] != 0) {
            defence = itemStats[(equipped[1] - 1) * 4 + 3];
        }
        // Example: armor value 10, attrDefense 2, level 9 gives 10 + 2 + 3 = 15.
        return defence + attrDefense + level / 3;
    }

    int evadeRate() {
        // Percent chances. Example: attrEvasion 1 gives 10, and attrLuck 10 gives 15 + 7 = 22.
        return 10 + attrEvasion * 50 / 100;
    }

    /**
     * Percent chance of a critical; attrLuck 3 gives 15 + 2 = 17.
     */
    int criticalRate() {
        return 15 + attrLuck * 70 / 100;
    }

    /**
     * Each monster exp point counts ten. The threshold is level^3 / 2 - 2 * level^2 + level + 10:
     * 9 at level 1, 27 at level 5, 320 at level 10. Passing it raises one level, clears exp so any
     * excess is lost, grants one attribute and one skill point and refills HP and MP; level stops
     * at 50.
     */
    void gainExp(int monsterExp) {
        exp += monsterExp * 10;
        int needed = level * level * level / 2 - 2 * (level * level) + level + 10;
        if (exp > needed && level < 50) {
            addTypedEffect(3, playerX, playerY - 30);
            exp = 0;
            level++;
            attributePoints++;
            skillPoints++;
            hp = (short) maxHp();
            mp = (short) maxMp();
        }
    }

    int maxWeight() {
        int add = skillValue(1, false);
        // Example: strength 1, level 1 and skill 1 at level 2 (effect 100) give 400 + 30 + 5 +
        // 100 = 535.
        return 400 + attrStrength * 30 + level * 5 + add;
    }

    /** 技能数值：cost 为 true 取消耗，false 取效果 */
    int skillValue(int skill, boolean cost) {
        // skillValues holds 20 shorts per skill, a (cost, effect) pair for each level 1..10. For
        // level L >= 1 the index works out to skill * 20 + (L - 1) * 2, plus 1 for the effect.
        // Example: skill 2 at level 3 costs 10 and has effect 130. Level 0, and a skill not yet
        // learned (-1), return 0 for both.
        if (skill != -1 && skillLevels[skill] > 0) {
            return skillValues[skill * 20 + ((skillLevels[skill] - 1) * 2 - 1) + (cost ? 0 : 1) + 1];
        }
        return 0;
    }

    /**
     * Sum of weight times count; the new-game pack of three item 0 and one item 1 weighs 3 * 20 +
     * 30 = 90.
     */
    void recalcWeight() {
        weight = 0;
        for (int i = 0; i < itemNames.length; i++) {
            if (itemCounts[i] != 0) {
                weight += itemStats[i * 4 + 1] * itemCounts[i];
            }
        }
    }

    /**
     * Starts at level 1 with 500 zeny, every attribute at 1 with 24 points to spend, no skills
     * learned (-1), three of item 0 and one of item 1, and chapter 0 unstarted. HP and MP are
     * filled after level and attributes are set, since the maxima depend on them: 39 and 11.
     */
    void newGame() {
        skillPoints = 0;
        attributePoints = 24;
        attrStrength = 1;
        attrVitality = 1;
        attrIntelligence = 1;
        attrEvasion = 1;
        attrDefense = 1;
        attrLuck = 1;
        exp = 0;
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = -1;
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        itemCounts[0] = 3;
        itemCounts[1] = 1;
        skillSlots[0] = 0;
        skillSlots[1] = 0;
        equipped[0] = 0;
        equipped[1] = 0;
        storyIndex = 0;
        storyStep = 0;
        killCount = 0;
        level = 1;
        zeny = 500;
        hp = (short) maxHp();
        mp = (short) maxMp();
        recalcWeight();
    }

    /**
     * Writes 37 ints (148 bytes) in a fixed order that loadGame reads back, so a change on one
     * side needs the same change on the other. The record is added to an empty store and
     * overwrites record 1 afterwards; any failure is swallowed.
     */
    void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(weight);
            dos.writeInt(zeny);
            dos.writeInt(level);
            dos.writeInt(exp);
            dos.writeInt(hp);
            dos.writeInt(mp);
            dos.writeInt(attributePoints);
            dos.writeInt(skillPoints);
            dos.writeInt(attrStrength);
            dos.writeInt(attrDefense);
            dos.writeInt(attrIntelligence);
            dos.writeInt(attrVitality);
            dos.writeInt(attrEvasion);
            dos.writeInt(attrLuck);
            for (int i = 0; i < skillLevels.length; i++) {
                dos.writeInt(skillLevels[i]);
            }
            for (int i = 0; i < itemCounts.length; i++) {
                dos.writeInt(itemCounts[i]);
            }
            dos.writeInt(skillSlots[0]);
            dos.writeInt(equipped[0]);
            dos.writeInt(equipped[1]);
            dos.writeInt(storyIndex);
            dos.writeInt(storyStep);
            dos.writeInt(killCount);
            dos.close();
            baos.close();
            byte[] record = baos.toByteArray();

            RecordStore rst = RecordStore.openRecordStore("RagMerchant", true);
            if (rst.getNumRecords() == 0) {
                rst.addRecord(record, 0, record.length);
            } else {
                rst.setRecord(1, record, 0, record.length);
            }
            rst.closeRecordStore();

            record = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1 in the order saveGame writes, narrowing each int back to its field type, and
     * recomputes weight from the item counts. Any failure leaves the fields as they were.
     */
    void loadGame() {
        try {
            RecordStore rst = RecordStore.openRecordStore("RagMerchant", true);
            byte[] data;
            try {
                data = rst.getRecord(1);
            } finally {
                rst.closeRecordStore();
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            weight = (short) dis.readInt();
            zeny = dis.readInt();
            level = (short) dis.readInt();
            exp = dis.readInt();
            hp = (short) dis.readInt();
            mp = (short) dis.readInt();
            attributePoints = (byte) dis.readInt();
            skillPoints = (byte) dis.readInt();
            attrStrength = (byte) dis.readInt();
            attrDefense = (byte) dis.readInt();
            attrIntelligence = (byte) dis.readInt();
            attrVitality = (byte) dis.readInt();
            attrEvasion = (byte) dis.readInt();
            attrLuck = (byte) dis.readInt();
            for (int i = 0; i < skillLevels.length; i++) {
                skillLevels[i] = (byte) dis.readInt();
            }
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = (byte) dis.readInt();
            }
            skillSlots[0] = (byte) dis.readInt();
            equipped[0] = (byte) dis.readInt();
            equipped[1] = (byte) dis.readInt();
            storyIndex = (byte) dis.readInt();
            storyStep = (byte) dis.readInt();
            killCount = (byte) dis.readInt();
            dis.close();
            bais.close();
            recalcWeight();
        } catch (Exception ex) {
        }
        // 没有存档时开始新游戏
        if (level == 0) {
            newGame();
        }
    }

    /**
     * Stores soundOn and fastMode as two booleans in a separate store, adding the record the first
     * time and overwriting record 1 after.
     */
    void saveOptions() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(fastMode);
            dos.close();
            baos.close();
            byte[] record = baos.toByteArray();
            RecordStore rst = RecordStore.openRecordStore("RagMOption", true);
            if (rst.getNumRecords() == 0) {
                rst.addRecord(record, 0, record.length);
            } else {
                rst.setRecord(1, record, 0, record.length);
            }
            rst.closeRecordStore();

            record = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Without a readable record the constructor defaults stay.
     */
    void loadOptions() {
        try {
            RecordStore rst = RecordStore.openRecordStore("RagMOption", true);
            byte[] data;
            try {
                data = rst.getRecord(1);
            } finally {
                rst.closeRecordStore();
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            soundOn = dis.readBoolean();
            fastMode = dis.readBoolean();

            dis.close();
            bais.close();
            recalcWeight();
        } catch (Exception e) {
        }
    }

    /**
     * Draws in white at the top-left anchor and resets the clip to the full canvas.
     */
    void drawClippedText(String text, int x, int y, int lineCount, Graphics g) {
        g.setColor(255, 255, 255);
        shownText = String.valueOf(text);
        g.drawString(shownText, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * White, top-left anchored.
     */
    void drawText(String str, int x, int y, Graphics g) {
        g.setColor(255, 255, 255);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** 用数字图片绘制整数，align 为 1 时右对齐 */
    void drawNumber(int num, int x, int y, Graphics g, int align) {
        int digitCount = 0;
        int tempNum = num;
        // Digits are stored from index 19 downward, least significant first: 305 fills slots
        // 17..19 with 3, 0, 5. Zero is written as a single digit.
        if (tempNum != 0) {
            for (int i = 0; i < 20; i++) {
                digitBuffer[19 - i] = (byte) (tempNum % 10);
                tempNum /= 10;
                digitCount++;
                if (tempNum == 0) {
                    break;
                }
            }
        } else {
            digitBuffer[19] = 0;
            digitCount = 1;
        }

        int begin = 20 - digitCount;

        // Right alignment moves x left by 6 px per digit, so 305 at x 100 starts at 82.
        if (align == 1) {
            x -= 6 * digitCount;
        }

        for (int i = 0; i < digitCount; i++) {
            // Each digit is a 6 by 9 cell at digit * 6 in the number sheet.
            drawSprite(sprites[6], x + i * 6, y, digitBuffer[begin + i] * 6, 0, 6, 9, g);
        }
    }

    /**
     * Draws the 7 by 7 cell at imageId * 7 of the icon sheet.
     */
    void drawIcon(int imageId, int screenX, int screenY, Graphics g) {
        drawSprite(sprites[10], screenX, screenY, imageId * 7, 0, 7, 7, g);
    }
}
