import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	// <editor-fold defaultstate="collapsed" desc="Variable Definitions">
	private static final Font largeFont;
	/**
	 * Medium system font used for menus, titles, help text and line metrics; largeFont only sizes
	 * and draws the popup message.
	 */
	private static final Font font;
	/**
	 * The two soft-key commands are told apart in commandAction only by priority, 1 for the left
	 * and 2 for the right; setSoftKeyLabels replaces both objects whenever a label changes.
	 */
	private static Command leftCommand;
	private static Command rightCommand;
	/**
	 * Whether both commands are currently attached to displayCanvas, so add and remove calls are
	 * never repeated.
	 */
	private static boolean softKeysAdded;
	/**
	 * The canvas that the static code attaches commands to and uses as the class anchor for
	 * getResourceAsStream.
	 */
	public static GameCanvas displayCanvas;
	/**
	 * Graphics of the frame being painted, set by drawState so the gameplay drawing helpers can
	 * draw without a parameter.
	 */
	private static Graphics curGraphics;
	/**
	 * Current screen: 100 to 106 are splash, logo, menu image, loading, gameplay, pause and help,
	 * and 200 to 209 are menus.
	 */
	private static int state;
	/**
	 * dirty asks for a full menu or help redraw; drawState copies it into redraw and clears it at
	 * the start of each frame, so a request made during a frame takes effect on the next one.
	 */
	private static boolean dirty;
	private static boolean redraw;
	/**
	 * Offscreen 128x128 image into which everything is drawn before paint copies it to the screen.
	 */
	private static final Image backBuffer;
	private static final Graphics backGraphics;
	/**
	 * Loading step for state 103: each frame performs one step and then advances, and the progress
	 * bar width is derived from it.
	 */
	private static int loadStep;
	private static long splashDeadline;
	/**
	 * State to return to when the pause screen is left with the right soft key.
	 */
	private static int resumeState;
	/**
	 * True while a saved match exists in "rt_save"; together with mapLoaded it enables the first
	 * main-menu row.
	 */
	private static boolean hasSave;
	/**
	 * State queued by setState and applied at the start of the next drawState; 0 means nothing is
	 * queued.
	 */
	private static int pendingState;
	/**
	 * Pending popup action (1001 and up); popupShown marks that its message has already been
	 * painted once, so the action runs on the following frame.
	 */
	private static int popupState;
	private static boolean popupShown;
	/**
	 * Held game actions as a bit mask indexed by MIDP game action codes: bit 1 UP (jump), bit 2
	 * LEFT, bit 5 RIGHT, bit 6 DOWN and bit 8 FIRE, so the values 2, 4, 32, 64 and 256 appear in
	 * the AI input masks.
	 */
	private static int keysHeld;
	/**
	 * Per-direction expiry times in milliseconds; paint clears a held bit after its time passes,
	 * for devices that never report a key release.
	 */
	private static long leftUntil;
	private static long rightUntil;
	private static long upUntil;
	private static long downUntil;
	private static long fireUntil;
	private static Random random;
	/**
	 * Last store opened by readRecord or writeRecord; it is closed again inside the same call.
	 */
	private static RecordStore recordStore;
	/**
	 * Game strings loaded from "/real.str" and addressed by fixed indices throughout the code;
	 * index 0 is the popup message.
	 */
	private static String[] strings;
	/**
	 * Help resource strings: entries 0 to 3 are page titles and entries 4 to 7 the matching page
	 * bodies.
	 */
	private static String[] helpStrings;
	/**
	 * Option table of triples (current value, number of values, first label string or -1); menu
	 * targets below 100 and code such as settings[27] address the first element of a triple.
	 */
	private static final int[] settings;
	/**
	 * Colours indexed by an option value or by an actor's side; used for the swatch on option rows
	 * and for the pips above actors.
	 */
	private static final int[] optionColors;
	/**
	 * Holds the logo image for the splash states and, briefly, the menu image; it is set to null
	 * once drawn.
	 */
	private static Image logoImage;
	/**
	 * Popup rectangle, sized in load step 1 from the width and height of strings[0] in the large
	 * font plus a 6-pixel margin on each side, and centred on the screen.
	 */
	private static int popupX;
	private static int popupY;
	private static int popupW;
	private static int popupH;
	/**
	 * Shared all-false flags for menus without disabled rows; its 12 entries cover the longest
	 * menu.
	 */
	private static final boolean[] noneDisabled;
	/**
	 * Disabled flags for the main menu; only entry 0 (resume) is ever set, in changeState.
	 */
	private static boolean[] mainDisabled;
	/**
	 * Every menu array holds the row label string ids in its first half and the row targets in its
	 * second half: -1 runs a per-state default action, 100 or more is a state or popup to enter,
	 * and anything else is the base index of a settings triple.
	 */
	private static final int[] mainMenuItems;
	private static int[] inGameMenuItems;
	private static boolean[] inGameDisabled;
	private static final int[] freeForAllMenu;
	private static final int[] teamMenu;
	private static final int[] optionsMenu;
	private static final int[] aboutMenu;
	private static final boolean[] aboutDisabled;
	private static final int[] freeForAllLevelMenu;
	private static final int[] teamLevelMenu;
	private static final int[] ordersMenu;
	/**
	 * Scoreboard rows built in changeState(208): team or colour label ids followed by -1 targets.
	 */
	private static int[] scoreItems;
	/**
	 * Current menu's item array in the two-half layout described for mainMenuItems.
	 */
	private static int[] menuItems;
	/**
	 * Y of the first menu row, chosen so the rows are centred vertically in the content area.
	 */
	private static int menuTop;
	/**
	 * Highlighted menu row; -1 turns off highlighting and navigation. On the help screen it holds
	 * the page index 0 to 3.
	 */
	private static int selected;
	private static int menuAlign;
	/**
	 * X of menu text (64 when centred, 3 when left aligned); on the help screen it instead holds
	 * the y in mapImage where the top visible text line sits in the wrapping text buffer.
	 */
	private static int textOffset;
	private static boolean[] disabledItems;
	/**
	 * State that the right soft key (key code 101) returns to from the current menu.
	 */
	private static int menuReturnState;
	/**
	 * Number of rows in the current menu, or the number of wrapped lines on the current help page.
	 */
	private static int itemCount;
	/**
	 * Largest scrollLine value for the help page; 0 when the whole page fits.
	 */
	private static int maxScroll;
	private static int scrollLine;
	/**
	 * Last selected row for each menu, indexed by state - 200; used only when restoreSelection is
	 * set at the time the menu opens.
	 */
	private static byte[] savedSelections;
	private static boolean restoreSelection;
	/**
	 * Top of the content area, just below the one-line title drawn at y 1.
	 */
	private static final int contentTop;
	private static final int footerY;
	private static final int contentHeight;
	private static final int lineHeight;
	/**
	 * Three menu background tile layouts read from "/data"; openMenu picks one with state % 3.
	 */
	private static final byte[][] tileData;
	/**
	 * Layout dimensions read with each layout; the values of the last one read remain and are used
	 * for all three.
	 */
	private static int dataCols;
	private static int dataRows;
	/**
	 * Per help page, the string offsets at which the wrapped lines start; line i runs up to
	 * lineOffsets[page][i + 1] - 1.
	 */
	private static int[][] lineOffsets;
	private static String currentText;
	private static String currentTitle;
	/**
	 * Help line numbers that get an icon, recorded by wrapText for lines ended by '\r';
	 * markerCount says how many are valid.
	 */
	private static int[] markerLines;
	private static int markerCount;
	/**
	 * Help text row height and the number of whole rows that fit in the content area;
	 * visibleHeight is that count times rowHeight and is the size of the wrapping text buffer.
	 */
	private static final int rowHeight;
    private static final int visibleLines;
    private static final int visibleHeight;
    /**
     * Top of the help text window, with the leftover pixels of the content area split evenly above
     * and below.
     */
    private static final int scrollTop;
    /**
     * Per-difficulty chances: shootChance is compared with a random 0..255 value and jumpChance
     * with a random 0..1023 value.
     */
    private static final int[] shootChanceTable;
    private static final int[] jumpChanceTable;
    /**
     * Fall speed in 1/256 pixels per tick above which stepActor scales down horizontal movement.
     */
    private static final int driftFallSpeed;
    /**
     * Level waypoint graph for the AI: type, position, three neighbour links (-1 for none) and
     * flag bits per node; seekNearestNode needs the nodes ordered by ascending y.
     */
    private static byte[] nodeType;
    private static short[] neighborA;
    private static short[] neighborB;
    private static short[] neighborC;
    private static short[] nodeX;
    private static short[] nodeY;
    private static byte[] nodeFlags;
    /**
     * Row offset added to an actor's row when looking up the edge tables for line of sight;
     * decideInput sets it to -2 on the ground and -1 in the air before calling isTargetInRange.
     */
    private static int sightRowOffset;
    private static int shootChance;
    private static int jumpChance;
    /**
     * Landing node ids of each side; flying AI actors in mode 0 or 1 pick their goals from one of
     * these lists.
     */
    private static int[] teamANodes;
    private static int[] teamBNodes;
    /**
     * Flight bounds inset by 16 pixels; flying AI goals are drawn from this range, and computeAi
     * fires only while inside it.
     */
    private static int minX;
    private static int maxX;
    /**
     * Level size in tiles, and in pixels with 16-pixel tiles.
     */
    private static int mapCols;
    private static int mapRows;
    private static int mapPixW;
    private static int mapPixH;
    /**
     * 0 for free-for-all and 1 for team matches, set by the start popups or read from the save.
     */
    private static int gameMode;
    /**
     * True while a level is in memory; cleared when the scoreboard opens, after which resume has
     * to load from the save.
     */
    private static boolean mapLoaded;
    /**
     * Always four Actor objects; only the first actorCount take part, and actors[0] is the player.
     */
    private static Actor[] actors;
    private static Actor player;
    private static int actorCount;
    /**
     * Side constants 0 and 1, compared with actor sides and flag items.
     */
    private static int teamA;
    private static int teamB;
    /**
     * Muzzle offsets for on-foot animation frames 0 to 36, filled by initActors from the frame
     * layout.
     */
    private static byte[] muzzleX;
    private static byte[] muzzleY;
    /**
     * Spawn node ids per side; free-for-all uses only spawnsA.
     */
    private static short[] spawnsA;
    private static short[] spawnsB;
    /**
     * Rocket slots 0 to bulletCount; bulletCount is -1 when there are none, and a slot with type 0
     * is dead and gets compacted by tick.
     */
    private static final short[] bulletX;
    private static final short[] bulletY;
    private static final byte[] bulletType;
    private static final byte[] bulletVx;
    private static final byte[] bulletOwner;
    private static final short[] bulletTargetX;
    private static int bulletCount;
    /**
     * Ring of 10 laser trails; entries from trailTail up to but not including trailHead are live,
     * and trailTime records the tick each was fired.
     */
    private static final short[] trailX;
    private static final short[] trailEndX;
    private static final short[] trailY;
    private static final int[] trailTime;
    private static final int[] trailColor1;
    private static final int[] trailColor2;
    private static int trailTail;
    private static int trailHead;
    /**
     * Level items sorted by ascending x, which the binary searches rely on. Bit 0x40 of a type
     * hides an item, and types above animMax are not drawn. itemLink and itemTimer change meaning
     * by type: lift links and riders, lift speeds and car indices, or respawn ticks.
     */
    private static final byte[] itemType;
    private static final short[] itemX;
    private static final short[] itemY;
    private static final short[] itemRow;
    private static final short[] itemLink;
    private static final int[] itemTimer;
    private static int levelItemCount;
    /**
     * Item indices of every lift car and its two stops, in groups of three, walked by tick.
     */
    private static final byte[] liftItems;
    private static int liftItemCount;
    /**
     * Ring of 50 picked-up item indices waiting to reappear; items are queued in pickup order with
     * a respawn tick 250 ahead, so only the head ever needs checking.
     */
    private static final byte[] eventQueue;
    private static int eventHead;
    private static int eventTail;
    /**
     * Per tile id, whether the tile is open; a 0 byte in "/data" marks a tile walkable, and
     * loadLevel flags all other tiles as solid ground.
     */
    private static boolean[] walkable;
    /**
     * Triangular braking distances, with accelTable[v] = v(v+1)/2, for example 15 for v = 5: the
     * distance covered while slowing by one unit per tick from speed v, used by the lifts, the
     * platform and flight.
     */
    private static final int[] accelTable;
    /**
     * Indexed by group: true while that group's flag is being carried by an opponent.
     */
    private static boolean[] teamFlags;
    private static int scoreCount;
    private static int levelIndex;
    private static int difficulty;
    /**
     * Score per slot; scoreTeams holds each slot's side (colour) and is what the HUD and
     * scoreboard use for colours and labels.
     */
    private static final int[] scores;
    private static final int[] scoreTeams;
    /**
     * Spawn index used by the last resetActor, so a free-for-all respawn can try once to avoid it.
     */
    private static int lastSpawn;
    /**
     * Per weapon, the sprite offsets of the attack animation, indexed by attackCooldown as it
     * counts down; each array's length is the attack's duration in ticks.
     */
    private static final int[][] animSets;
    /**
     * Per weapon, the attackCooldown value at which the shot actually happens: saw 5 of 8, laser 3
     * of 5, bazooka 12 of 15.
     */
    private static final int[] weaponCooldowns;
    /**
     * Set by moveHorizontal when the move ended against a blocking tile.
     */
    private static boolean wallHit;
    /**
     * Flight area edges; flying actors are clamped to them and land through exits beyond the left
     * or right edge.
     */
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    /**
     * All landing nodes, team A's first, with the exit item to land at for each in landingExits at
     * the same index.
     */
    private static int[] landingNodes;
    private static int[] landingExits;
    private static int tickCount;
    /**
     * Phase 0 to 5 shared by the animated item frames and the carried flag sprites.
     */
    private static int animPhase;
    /**
     * Score that ends the match when any slot reaches it; 0 disables the check.
     */
    private static int scoreTarget;
    /**
     * Camera y range in which the moving platform is drawn.
     */
    private static int platformMinY;
    private static int platformMaxY;
    /**
     * Moving platform state: 0 waiting (platformSpeed then counts down ticks), 1 moving left, 2
     * moving right, 3 just arrived; platformY of 0 means the level has none.
     */
    private static int platformX;
    private static int platformState;
    private static int platformSpeed;
    private static int platformY;
    private static int platformLeftX;
    private static int platformRightX;
    /**
     * Wait marks near the platform stops used by decideInput to keep AI actors out of the stop
     * area.
     */
    private static int platformInnerL;
    private static int platformOuterL;
    private static int platformOuterR;
    private static int platformInnerR;
    private static Actor platformRider;
    /**
     * World position of the top left of the 128x116 game view.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Largest camera positions that keep the view inside the level.
     */
    private static int boundMaxX;
    private static int boundMaxY;
    /**
     * Wrapping 9x9 tile buffer state: first map column and row in view, the buffer slots holding
     * the leftmost and topmost tiles, their pixel offsets, and which map column or row each slot
     * holds.
     */
    private static int mapColStart;
    private static int mapRowStart;
    private static int colHead;
    private static int rowHead;
    private static int offsetX;
    private static int offsetY;
    private static int[] colIndices;
    private static int[] rowIndices;
    /**
     * 144x144 offscreen image, exactly 9x9 tiles, reused as the gameplay tile ring, the menu
     * background and the help text ring buffer.
     */
    private static Image mapImage;
    private static Graphics mapGraphics;
    /**
     * Level tile ids and derived flags. mapFlags bit 0 marks a solid ground tile, bit 1 a cell
     * that blocks movement, bits 2 and 3 ground two tiles to the left or right with headroom, and
     * bits 4 and 5 an open tile just beyond that ground.
     */
    private static byte[][] mapBytes;
    private static byte[][] mapFlags;
    /**
     * For each cell, the column of the nearest solid tile at or left of it (0 if none) and at or
     * right of it (mapCols if none); used to stop shots and for line of sight.
     */
    private static byte[][] leftEdge;
    private static byte[][] rightEdge;
    /**
     * Pixel position of each of the 64 tile ids in the tile sheet.
     */
    private static int[] tileOffX;
    private static int[] tileOffY;
    /**
     * Visible item window: items firstVisible + 1 to lastVisible lie between viewLeft and
     * viewRight.
     */
    private static int firstVisible;
    private static int lastVisible;
    private static int viewLeft;
    private static int viewRight;
    private static Image tileSheet;
    /**
     * Up to four tile sheets; sprites are rectangles cut from them.
     */
    private static Image[] tileSheets;
    private static Image[] spriteImages;
    private static short[] spriteOffX;
    private static short[] spriteOffY;
    private static byte[] spriteW;
    private static byte[] spriteH;
    /**
     * Frame layouts: frame f lists sprite ids from spriteFrameStart[f] until a negative id, each
     * with an offset in frameDX and frameDY. Frames for right-facing actors are 134 ids after the
     * left-facing ones.
     */
    private static short[] spriteFrameIds;
    private static byte[] frameDX;
    private static byte[] frameDY;
    private static short[] spriteFrameStart;
    /**
     * Icon sprites drawn beside the marked lines of help page 1, in marker order.
     */
    private static final int[] markerSprites;
    /**
     * Sprite frame drawn for each item type 0 to 23; tick animates some entries, and types above
     * animMax are never drawn.
     */
    private static final int[] animFrames;
    private static final int animMax;
    /**
     * Per-tick frames of the death animations; stepActor reads them with a decreasing index, so
     * the last entry shows first.
     */
    private static final int[] deathAnim;
    private static final int[] goreAnimA;
    private static final int[] goreAnimB;
    private static final int[] crushAnim;
    /**
     * Forces updateView to redraw the whole tile buffer, after a teleport or the start of a match.
     */
    private static boolean viewReset;
    /**
     * Highest used effect slot, -1 when none; effectCount is the number of frames left in a slot
     * and effectSprites its frame list, played from the end backwards.
     */
    private static int effectMax;
    private static final byte[] effectCount;
    private static final int[][] effectSprites;
    private static final short[] effectX;
    private static final short[] effectY;
    /**
     * Frame lists for effects; hitEffects and respawnEffects each group three of them so one can
     * be chosen at random.
     */
    private static final int[] sparkFrames;
    private static final int[] smokeFrames;
    private static final int[] pulseFrames;
    private static final int[][] hitEffects;
    private static final int[] flashFrames;
    private static final int[] glowFrames;
    private static final int[] bloodFrames;
    private static final int[] dustFrames;
    private static final int[] debrisFrames;
    private static final int[] ringFrames;
    private static final int[][] respawnEffects;
    /**
     * 128x12 status bar image drawn at y 116; the cached values hold what it currently shows, so
     * each part is redrawn only when it changes.
     */
    private static Image hudImage;
    private static Graphics hudGraphics;
    private static int cachedHealth;
    private static int cachedArmor;
    private static int cachedAmmo;
    private static int cachedWeapon;
    /**
     * Requests a score box redraw on the next updateStatusBar.
     */
    private static boolean hudDirty;
    /**
     * Score box colour per side; teamColors is used for the blinking flag badges.
     */
    private static final int[] scoreColors;
    public static final int[] teamColors;
    private static MusicPlayer sawMusic;
    private static MusicPlayer explosionMusic;
    private static MusicPlayer respawnMusic;
    private static MusicPlayer bazookaMusic;
    private static MusicPlayer laserMusic;
    private static MusicPlayer pickupMusic;
    private static MusicPlayer noteSound;
    private static MusicPlayer deathMusic;
    private static MusicPlayer introMusic;
    private static MusicPlayer alarmMusic;
    private static MusicPlayer captureMusic;
    /**
     * Attack sound per weapon index: saw, laser, bazooka.
     */
    private static final MusicPlayer[] musicSlots;
	// </editor-fold>
	
    private final static void removeSoftKeys() {
		// Detaches both soft-key commands only while they are attached, so repeated calls do
		// nothing.
		if (!softKeysAdded) return;
		displayCanvas.removeCommand(rightCommand);
		displayCanvas.removeCommand(leftCommand);
		softKeysAdded = false;
	}

	private final static void addSoftKeys() {
		// Attaches both commands unless they already are.
		if (softKeysAdded) return;
		displayCanvas.addCommand(leftCommand);
		displayCanvas.addCommand(rightCommand);
		softKeysAdded = true;
	}

	private final static void setSoftKeyLabels(String leftLabel, String rightLabel) {
		// An empty label is replaced by a single space before comparing and creating commands.
		if (leftLabel.length() == 0) leftLabel = " ";
		if (rightLabel.length() == 0) rightLabel = " ";
		// When both labels already match, returning here avoids the remove and re-add of the
		// commands.
		if (leftCommand.getLabel().equals(leftLabel) && rightCommand.getLabel().equals(rightLabel)) return;

        // Command labels are fixed once created, so new commands are built; they are re-attached
        // only if the old ones were showing.
        boolean wasAdded = softKeysAdded;
		removeSoftKeys();

		leftCommand = new Command(leftLabel, Command.OK, 1);
		rightCommand = new Command(rightLabel, Command.OK, 2);

		if (wasAdded) addSoftKeys();
	}

	public final void commandAction(Command c, Displayable d) {
		// Soft keys are fed into keyPressed as key codes 100 (left) and 101 (right), values
		// outside the device key codes that the handlers test for explicitly.
		if (c.getPriority() == 1) keyPressed(100);
		if (c.getPriority() == 2) keyPressed(101);
	}
	
	/**
	 * Loads the splash image and starts the repaint thread; loading of other resources happens
	 * frame by frame in state 103.
	 */
	public GameCanvas() {
		try {
			// Show logo image while we load
			logoImage = Image.createImage("/logo.png");
		} catch (Exception e) {}

        // Set up events and launch thread
		this.setCommandListener(this);		
		// run() drives every frame by forcing repaints, so the game loop lives in paint.
		new Thread(this).start();
	}

	protected void paint(Graphics g) {
		// The lock on this canvas is shared with keyPressed, so key handling never interleaves
		// with a frame's state changes or drawing.
		synchronized (this) {
			// Some devices don't call keyReleased() so we time out on held key
            if (keysHeld != 0) {
                // Each direction's bit stays set until 400 ms after its last press or repeat;
                // keyPressed refreshes the deadlines.
                long now = System.currentTimeMillis();
				if (now > upUntil) keysHeld &= ~(1 << UP);
				if (now > downUntil) keysHeld &= ~(1 << DOWN);
				if (now > leftUntil) keysHeld &= ~(1 << LEFT);
				if (now > rightUntil) keysHeld &= ~(1 << RIGHT);
				if (now > fireUntil) keysHeld &= ~(1 << FIRE);
			}

            // Double buffer the image
			backGraphics.setClip(0, 0, 128, 128);
			
            // Draws the current state into the back buffer; the state may change inside this call.
            drawState(backGraphics);
			// During gameplay the paint thread yields once per frame before copying to the screen.
			if (state == 104) Thread.yield();
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one frame into g. A queued state change takes a whole frame on its own, and a popup
     * then takes two: one to show its message and one to run its action. Exceptions are caught so
     * one bad frame does not stop the loop.
     */
    protected final void drawState(final Graphics g) {
        try {
            // Switching state builds menus and sets dirty, so nothing else is drawn this frame and
            // the new state draws from the next one.
            if (pendingState != 0) {
                try {
                    changeState(pendingState);
                    pendingState = 0;
                } catch (Exception e) {}

                return;
            }

            // Popup handling works in two phases: the first frame paints the message box over the
            // last image, and the next frame runs the action (load, save, start) while that
            // message is still on screen.
            if (popupState != 0) {
                if (popupShown) {
                    // Action before popup close
                    handlePopupAction();
                    // Clearing held keys after the action stops a key pressed before the popup
                    // from acting in the new state.
                    popupState = 0;
                    keysHeld = 0;
                    addSoftKeys();

                    return;
                }

                // Soft keys are hidden while the message is shown; keyPressed also ignores all
                // input while popupState is set.
                removeSoftKeys();
                
                g.setColor(0x556644);
                g.fillRect(popupX, popupY, popupW, popupH);
                g.setColor(0XFFFFFF);
                g.setFont(largeFont);
                g.drawRect(popupX, popupY, popupW, popupH);
                g.drawString(strings[0], 64, popupY + 6, Graphics.TOP | Graphics.HCENTER);

                popupShown = true;
                return;
            }

            // redraw holds for this frame only, and dirty collects requests for the next.
            redraw = dirty;
            dirty = false;
            curGraphics = g;

            // Menu states draw the shared menu first, then per-menu values that drawMenu cannot
            // produce from the settings labels.
            if (state >= 200) {
                // Menus
                drawMenu(g);

                switch (state) {
                    // Free-for-all options: the level is shown 1-based, the score limit is the
                    // setting times 5 (matching startGame), and row 4 shows the colour swatch.
                    case 202:
                        drawMenuItem(g, 0, "" + (settings[27] + 1));
                        drawMenuItem(g, 3, "" + (settings[21] * 5));
                        drawOptionValue(g, 4);
                        break;
                    case 203:
                        // Sound row is drawn from the sound state itself rather than from a
                        // settings triple.
                        drawToggleItem(g, 0, MusicPlayer.isSoundOn());
                        break;
                    case 204:
                        // Team options: level shown 1-based, row 3 is the raw capture limit, and
                        // row 4 shows the side colour swatch.
                        drawMenuItem(g, 0, "" + (settings[30] + 1));
                        drawMenuItem(g, 3, "" + settings[24]);
                        drawOptionValue(g, 4);
                        break;
                    case 208:
                        // Scoreboard values drawn beside the team or colour labels; scores were
                        // sorted when the board opened.
                        for (int i = 0; i < scoreCount; i++) {
                            drawMenuItem(g, i, "" + scores[i]);
                        }
                        break;
                }
            } else switch (state) {
                case 100:
                    // First frame clears to white and starts a 2.5-second logo display.
                    g.setColor(0XFFFFFF);
                    g.fillRect(0, 0, 128, 128);

                    setState(101);
                    splashDeadline = System.currentTimeMillis() + 2500;
                    break;
                case 101:
                    g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                    // The logo stays until the deadline, and the loading screen follows.
                    if (System.currentTimeMillis() > splashDeadline) setState(102);
                    break;
                case 102:
                    // Loading screen
                    logoImage = Image.createImage("/menu.png");
                    g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    logoImage = null;

                    setState(103);
                    break;
                case 103:
                    // Load resources one step per frame
                    switch (loadStep) {
                        // Loads strings first, since the popup size depends on strings[0], then
                        // the menu tile layouts and the walkable table.
                        case 1:
                            strings = loadStrings("/real.str");
                            popupW = largeFont.stringWidth(strings[0]) + 12;
                            popupH = largeFont.getHeight() + 12;

                            popupX = (128 - popupW) >> 1;
                            popupY = (128 - popupH) >> 1;

                            loadMapData();
                            break;
                        case 2:
                            // Images must be loaded before initActors, which reads the frame
                            // layout to find muzzle offsets.
                            loadImages();
                            initActors();
                            break;
                        case 3:
                            initHud();
                            loadOptions();
                            break;
                        case 4:
                            // Sound players are created once; musicSlots maps weapon indices 0, 1,
                            // 2 to the saw, laser and bazooka sounds.
                            sawMusic = new MusicPlayer("/saw.mid");
                            explosionMusic = new MusicPlayer("/explosion.mid");
                            respawnMusic = new MusicPlayer("/respawn.mid");
                            bazookaMusic = new MusicPlayer("/bazooka.mid");
                            laserMusic = new MusicPlayer("/laser.mid");
                            pickupMusic = new MusicPlayer("/pickup.mid");
                            noteSound = new MusicPlayer();
                            deathMusic = new MusicPlayer("/die.mid");
                            introMusic = new MusicPlayer("/intro.mid");
                            alarmMusic = new MusicPlayer("/alarm.mid");
                            captureMusic = new MusicPlayer("/capture.mid");

                            musicSlots[0] = sawMusic;
                            musicSlots[1] = laserMusic;
                            musicSlots[2] = bazookaMusic;

                            helpStrings = loadStrings("/help.str");
                            break;
                        case 5:
                            // Wraps the four help bodies now, when the font and help strings are
                            // both available, so changing help pages needs no wrapping.
                            hasSave = recordExists("rt_save");

                            for (int i = 0; i < 4; i++) {
                                lineOffsets[i] = wrapText(helpStrings[4 + i]);
                            }
                            break;
                        case 6:
                            // After step 5 a bare frame queues the main menu.
                            setState(200);
                            break;

                    }

                    // Step 0 only starts the sequence and draws no bar.
                    if (loadStep != 0) {
                        // Bar width grows in fifths of the screen: step 2 gives 128 * 2 / 5 = 51
                        // pixels, and step 5 fills the whole width.
                        int barW = (128 * loadStep) / 5;

                        // Loading progress bar
                        g.setColor(0x9999FF);
                        g.fillRect(0, 120, barW, 8);
                    }
                    loadStep++;
                    break;
                case 104:
                    // A 50 ms sleep paces gameplay at roughly one tick per frame, plus drawing
                    // time.
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {}

                    // The simulation step and then the scrolled view are drawn for the same tick.
                    tick();
                    updateView();

                    // End game if someone reaches the target score
                    if (scoreTarget > 0) {
                        // The first slot to reach the target queues popup 1006, which deletes the
                        // save and shows the scoreboard.
                        for (int i = 0; i < scoreCount; i++) {
                            if (scores[i] >= scoreTarget) {
                                setState(1006);
                                break;
                            }
                        }
                    }
                    break;
                case 105:
                    // Paused
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    drawTitle(g, strings[24]);
                    applySoftKeys(g, "", strings[47], false);
                    break;
                case 106:
                    // Instructions
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {}

                    // Holding UP scrolls one line back: the ring offset moves up by one row,
                    // wrapping from 0 to visibleHeight, and the previous line is drawn into the
                    // freed row.
                    if ((keysHeld & (1 << 1)) != 0 && scrollLine > 0) {
                        // Scroll text up
                        scrollLine--;
                        if (textOffset == 0) textOffset = visibleHeight;
                        textOffset -= rowHeight;

                        // Add the top line
                        mapGraphics.setColor(0);
                        mapGraphics.fillRect(0, textOffset, 128, rowHeight);
                        mapGraphics.setColor(0xDDEEBB);
                        // Each line is cut from the page text between its start and the next
                        // line's start, minus the break character at the end.
                        mapGraphics.drawString(currentText.substring(lineOffsets[selected][scrollLine], lineOffsets[selected][scrollLine + 1] - 1), 3, textOffset, Graphics.TOP | Graphics.LEFT);
                        redraw = true;
                    }

                    // Holding DOWN scrolls one line forward: the line entering at the bottom is
                    // scrollLine + visibleLines and is drawn into the row that held the old top
                    // line, which then becomes the bottom.
                    if ((keysHeld & (1 << 6)) != 0 && scrollLine < maxScroll) {
                        int line = scrollLine + visibleLines;
                        // Scroll text down
                        mapGraphics.setColor(0);
                        mapGraphics.fillRect(0, textOffset, 128, rowHeight);

                        // Add the bottom line
                        mapGraphics.setColor(0xDDEEBB);
                        mapGraphics.drawString(currentText.substring(lineOffsets[selected][line], lineOffsets[selected][line + 1] - 1), 3, textOffset, Graphics.TOP | Graphics.LEFT);
                        scrollLine++;
                        textOffset += rowHeight;
                        // The ring offset wraps back to 0 once it reaches the buffer size.
                        if (textOffset == visibleHeight) textOffset = 0;
                        redraw = true;
                    }

                    // Title, page arrows and the soft key are redrawn only when the page changed
                    // or scrolled, or a redraw was requested.
                    if (redraw) {
                        // Clear entire screen
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 128);

                        // Title and page arrows
                        drawTitle(g, currentTitle);
                        drawSpriteAligned(g, 46, 2, 0, Graphics.TOP | Graphics.LEFT);
                        drawSpriteAligned(g, 49, 126, 0, Graphics.TOP | Graphics.RIGHT);

                        applySoftKeys(g, "", strings[25], true);
                    }

                    // Draw visible text from offscreen
                    g.setClip(0, scrollTop, 128, visibleHeight);
                    // The ring buffer is drawn twice inside the text window: rows from textOffset
                    // to the end go on top, then rows 0 up to textOffset directly below them. For
                    // example, with textOffset 32 the first draw places row 32 at scrollTop.
                    g.drawImage(mapImage, 0, scrollTop - textOffset, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(mapImage, 0, scrollTop + visibleHeight - textOffset, Graphics.TOP | Graphics.LEFT);

                    // Scroll bar
                    g.setColor(0x556644);
                    // Scroll bar on the right 4 pixels: the thumb's position and size are the
                    // visible window's share of all lines. With 20 lines, 6 visible and
                    // visibleHeight 96, scrollLine 7 gives thumbY = scrollTop + 33 and thumbH 28.
                    g.fillRect(124, scrollTop, 4, visibleHeight);
                    int thumbY = scrollTop + (scrollLine * visibleHeight / itemCount);
                    int thumbH = visibleLines * visibleHeight / itemCount;
                    g.setColor(0xDDEEBB);
                    g.fillRect(124, thumbY, 4, thumbH);

                    // Only help page 1 carries line icons.
                    if (selected == 1) {
                        // Draw the icons next to marked lines
                        for (int m = 0; m < markerCount; m++) {
                            int sprite = markerSprites[m];
                            // Puts the icon's bottom two pixels above the next row of its marked
                            // line, then clips it to the text window so icons scrolling out are
                            // cut off.
                            int top = scrollTop + lineHeight - 2 + ((markerLines[m] - scrollLine) * rowHeight) - spriteH[sprite];
                            int bottom = top + spriteH[sprite];
                            int clipTop = Math.max(top, scrollTop);
                            int clipBottom = Math.min(bottom, scrollTop + visibleHeight);

                            if (clipBottom > clipTop) {
                                g.setClip(3, clipTop, spriteW[sprite], clipBottom - clipTop);
                                g.drawImage(spriteImages[sprite], 3 - spriteOffX[sprite], clipTop - spriteOffY[sprite], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Drives every frame from this thread, with no delay of its own; the gameplay state sleeps
	 * inside drawState.
	 */
	public final void run() {
        // Handle screen painting explicitly rather than rely on system
        while (true) {
            this.repaint();
            this.serviceRepaints();
        }
    }

	protected void hideNotify() {
		// Losing visibility, for example to an incoming call, always queues the pause screen.
		setState(105);
	}
	
	// Queues a state change for the next paint
	public final static void setState(int s) {
		// Only records the request; drawState applies it at the start of the next frame, inside
		// the paint lock.
		pendingState = s;
	}

	public final static void changeState(int s) {
		// Codes from 1000 up are popup actions, not states; the current state stays as it is
		// underneath.
		if (s >= 1000) {
			popupState = s;
			popupShown = false;
			return;
		}
		
		// Re-entering the current state is ignored, so menus are not rebuilt and selections are
		// not reset.
		if (state == s) return;
		// Every real change requests a full redraw and drops held keys so one press does not act
		// in two states.
		dirty = true;
		keysHeld = 0;
		
		// Save option menu position
		if (state >= 200) savedSelections[state - 200] = (byte) selected;

		// Remembered so that options (203) and orders (209) can go back to whichever state opened
		// them, and pause can resume it.
		int oldState = state;
		state = s;
		
		switch (s) {
			// Starting play rebuilds the tile buffer on the first frame and marks the save as
			// stale; the left soft key is labelled for orders in a team match.
			case 104:
				// Gameplay
				viewReset = true;
				hasSave = false;
				setSoftKeyLabels(strings[isTeamMatch() ? 72 : 74], strings[73]);
				addSoftKeys();
				break;
			case 105:
				// Pause stores the state it interrupted and silences all sound.
				resumeState = oldState;
				MusicPlayer.stopAll();
				break;
			case 106:	
				// Instructions
				loadHelpPage(0);
				break;
			case 200:
				// Main menu
				if (introMusic != null) introMusic.play();
				// Resume is disabled when there is neither a level in memory nor a saved match to
				// load.
				mainDisabled[0] = mapLoaded == false && hasSave == false;
				// Main menu uses string 1 as its title and centres its rows; the right soft key
				// keeps the main menu.
				openMenu(1, mainMenuItems, mainDisabled, strings[8], "", Graphics.TOP | Graphics.HCENTER, 200);
				break;
			case 201:
				// In-game menu
				inGameDisabled[0] = gameMode == 0 || actorCount < 4;
				// In-game menu: the orders row is disabled unless this is a four-actor team match;
				// back returns to play.
				openMenu(24, inGameMenuItems, inGameDisabled, strings[8], strings[11], Graphics.TOP | Graphics.LEFT, 104);
				break;
			case 202:
				// Free-for-all options
				openMenu(2, freeForAllMenu, noneDisabled, strings[8], strings[25], Graphics.TOP | Graphics.LEFT, 200);
				break;
			// The options menu can be opened from the main menu or from the in-game menu, and back
			// returns to whichever opened it.
			case 203:
				// Options: sound and gore
				openMenu(14, optionsMenu, noneDisabled, strings[8], strings[25], Graphics.TOP | Graphics.LEFT, oldState);
				break;
			case 204:
				// Team game options
				openMenu(3, teamMenu, noneDisabled, strings[8], strings[25], Graphics.TOP | Graphics.LEFT, 200);
				break;
			// About screen: selected -1 removes the highlight and disables row navigation, so the
			// rows read as plain text.
			case 205:
				openMenu(10, aboutMenu, aboutDisabled, "", strings[25], Graphics.TOP | Graphics.HCENTER, 200);
				selected = -1;
				break;
			case 206:
				// Level choice
				openMenu(50, freeForAllLevelMenu, noneDisabled, strings[8], strings[25], Graphics.TOP | Graphics.LEFT, 202);
				// Level list opens on the currently chosen level rather than a saved row.
				selected = settings[27];
				break;
			case 207:
				// Level choice
				openMenu(50, teamLevelMenu, noneDisabled, strings[8], strings[25], Graphics.TOP | Graphics.LEFT, 204);
				selected = settings[30];
				break;
			// Scoreboard ends the match: mapLoaded goes false, so resume can no longer continue
			// this level.
			case 208:
				// Score board
				mapLoaded = false;
				
				// Descending sort of scores with their teams
				for (int i = 0; i < scoreCount - 1; i++) {
					// Selection sort of scores, largest first, swapping scoreTeams alongside so
					// each label stays with its score.
					for (int j = i + 1; j < scoreCount; j++) {
						if (scores[j] > scores[i]) {
							int temp = scores[i];
							scores[i] = scores[j];
							scores[j] = temp;

							temp = scoreTeams[i];
							scoreTeams[i] = scoreTeams[j];
							scoreTeams[j] = temp;
						}
					}
				}
				
				// Set up menu items and text
				scoreItems = new int[scoreCount << 1];
				for (int i = 0; i < scoreCount; i++) {
					// Rows name the team (strings 67 and up) in team matches or the colour
					// (strings 63 and up) in free-for-all; every target is -1, so rows do nothing.
					scoreItems[i] = (gameMode == 1 ? 67 : 63) + scoreTeams[i];
					scoreItems[i + scoreCount] = -1;
				}

				// Back from the scoreboard goes to the main menu.
				openMenu(48, scoreItems, noneDisabled, "", strings[49], Graphics.TOP | Graphics.LEFT, 200);
				selected = -1;
				break;
			// Orders menu for the computer teammate, actors[1]; back returns to the game state
			// that opened it.
			case 209:
				// Team mate orders
				openMenu(12, ordersMenu, noneDisabled, strings[8], strings[25], Graphics.TOP | Graphics.LEFT, oldState);
				// Opens on the teammate's current mode, which is also the row index that
				// keyPressed passes to setActorMode.
				selected = actors[1].mode;
				break;
		}

        // Don't use old position when entering menu
        restoreSelection = false;
    }

    /**
     * Runs the action of a popup after its message has been shown for one frame; each action
     * queues its follow-up state.
     */
    private final static void handlePopupAction() {
        switch (popupState) {
            // Quit saves options and the match, then ends the MIDlet.
            case 1001:
                try {
                    saveOptions();
                    saveGame();
                    MainMidlet.instance.destroyApp(true);
                } catch (Exception e) {}
                break;
            case 1002:
                // Free-for-all level resources are numbered by their level setting; team levels
                // follow them, from 7 upward.
                gameMode = 0;
                levelIndex = settings[27];
                startGame();
                setState(104);
                break;
            case 1003:
                gameMode = 1;
                levelIndex = settings[30] + 7;
                startGame();
                setState(104);
                break;
            case 1006:
                // A finished match has no save to resume, so the record is removed before showing
                // the scoreboard.
                deleteRecord("rt_save");
                setState(208);
                break;
            case 1007:
                // loadGame reads the save, rebuilds the level and queues gameplay itself.
                loadGame();
                break;
        }
    }

    /**
     * Converts a key code into a game action; keypad 5 and the left soft key (100) both count as
     * FIRE (8).
     */
    private final int mapKey(final int code) {
        switch (code) {
            case KEY_NUM5:
            case 100:
                // Use 8 for fire
                return 8;
        }

        // Key codes with no game action, such as 101, make getGameAction throw, and they map to 0.
        try {return getGameAction(code);} catch (Exception e) {return 0;}
    }
    
    /**
     * Handles a key press under the paint lock: it records held actions, then runs menu navigation
     * or the per-state keys. All state changes are only queued here.
     */
    protected final void keyPressed(final int keyCode) {
        synchronized (this) {
            // Input is ignored while a popup is pending or being shown.
            if (popupState != 0) return;
            
            // 8 is used for fire in place of system game action
            int action = mapKey(keyCode);
            // Only real device keys set held bits and deadlines; soft-key codes 100 and 101 act as
            // one-off commands.
            if (action != 0 && keyCode < 100) {
                keysHeld |= (1 << action);
                
                switch (action) {
                    case UP:
                        upUntil = System.currentTimeMillis() + 400;
                        break;
                    case LEFT:
                        leftUntil = System.currentTimeMillis() + 400;
                        break;
                    case RIGHT:
                        rightUntil = System.currentTimeMillis() + 400;
                        break;
                    case DOWN:
                        downUntil = System.currentTimeMillis() + 400;
                        break;
                    case FIRE:
                        fireUntil = System.currentTimeMillis() + 400;
                        break;
                }
            }
            
            // In menus every key forces a redraw; the right soft key goes back to menuReturnState
            // and restores that menu's last row.
            if (state >= 200) {
                // In some menu;
                // Ensure redraw and handle common events
                dirty = true;
                
                if (keyCode == 101) {
                    restoreSelection = true;
                    setState(menuReturnState);
                } else {
                    // With no selection (about, scoreboard) only the back key works.
                    if (selected >= 0) {
                        switch (action) {
                            case 1:
                                // UP moves to the previous enabled row, wrapping from the top row
                                // to the bottom.
                                do {
                                    if (--selected < 0) selected = itemCount - 1;
                                } while (disabledItems[selected]);
                                return;
                            // LEFT and RIGHT fall through to change or activate the current row.
                            case 2:
                            case 5:
                                break;
                            case 6:
                                // DOWN moves to the next enabled row, wrapping from the bottom row
                                // to the top.
                                do {
                                    if (++selected >= itemCount) selected = 0;
                                } while (disabledItems[selected]);
                                return;
                            case 8:
                                // FIRE acts like RIGHT, so it steps an option forward or activates
                                // a row.
                                action = 5;
                                break;
                            default:
                                return;
                        }
                        
                        int target;
                        // The target of row `selected` sits itemCount entries later in the same
                        // array.
                        if ((target = menuItems[selected + itemCount]) >= 0) {
                            
                            // Option activation
                            if (target >= 100) {
                                setState(target);
                                return;
                            }
                            
                            // Steps a setting through 0..count-1 with wraparound. For difficulty
                            // (triple at 6, count 5), RIGHT from 4 gives 0 and LEFT from 0 gives
                            // 4.
                            int max = settings[target + 1];
                            
                            if (action == 2) {
                                if (--settings[target] < 0) settings[target] = max - 1;
                            } else if (++settings[target] >= max) settings[target] = 0;
                            
                        } else switch (state) {
                            // Default action
                            case 200:
                                // Row 0 of the main menu resumes: straight back to play if the
                                // level is still loaded, otherwise via popup 1007 to load the
                                // save.
                                switch (selected) {
                                    // Resume game
                                    case 0:
                                        setState(mapLoaded ? 104 : 1007);
                                        break;
                                    
                                }
                                break;
                            case 203:
                                // Row 0 of the options menu (target -1) toggles sound; returning
                                // skips nothing else, since the toggle row's text is drawn from
                                // the sound state every frame.
                                MusicPlayer.toggleSound();
                                return;
                            // Picking a level stores the row index and returns to its options
                            // menu, where it is shown 1-based.
                            case 206:
                                // Level choice
                                settings[27] = selected;
                                setState(202);
                                return;
                            case 207:
                                // Level choice
                                settings[30] = selected;
                                setState(204);
                                return;
                            case 209:
                                // Team mate orders
                                setActorMode(1, selected);
                                setState(104);
                                break;
                        }
                    }
                }
            } else switch (state) {
                // Gameplay keys: star, 0 and pound request saw, laser or bazooka, and stepActor
                // switches once the current attack ends. The left soft key opens orders only in a
                // team match; the right one opens the in-game menu.
                case 104:
                    // Gameplay
                    switch (keyCode) {
                        case KEY_STAR:
                            player.pendingWeapon = 0;
                            break;
                        case KEY_NUM0:
                            player.pendingWeapon = 1;
                            break;
                        case KEY_POUND:
                            player.pendingWeapon = 2;
                            break;
                        case 100:
                            if (isTeamMatch()) setState(209);
                            break;
                        case 101:
                            setState(201);
                            break;
                    }
                    break;
                case 105:
                    // Paused;
                    if (keyCode == 101) setState(resumeState);
                    break;
                // On help pages the back key acts like FIRE and returns to the main menu; LEFT and
                // RIGHT cycle through the four pages with wraparound.
                case 106:
                    // Instructions
                    if (keyCode == 101) action = 8;
                    
                    switch (action) {
                        case 2:
                            loadHelpPage(selected == 0 ? 3 : selected - 1);
                            break;
                        case 5:
                            loadHelpPage(selected == 3 ? 0 : selected + 1);
                            break;
                        case 8:
                            // Return to menu
                            restoreSelection = true;
                            setState(200);
                            break;
                    }
                    break;

            }
        }
    }
    
    protected void keyReleased(final int keyCode) {
        // Clears the action's held bit at once, without waiting for the 400 ms timeout in paint.
        final int action = mapKey(keyCode);

        keysHeld &= ~(1 << action);
    }
    
    protected void keyRepeated(final int keyCode) {
        // Auto-repeat counts as a fresh press, which also extends the held-key deadline.
        keyPressed(keyCode);
    }

    private final static void resetClip(final Graphics graphics) {
        // Clip covering the whole 128x128 screen, restored before drawing that must not inherit a
        // sprite clip.
        graphics.setClip(0, 0, 128, 128);
    }
	
	// <editor-fold defaultstate="collapsed" desc="Utility Functions">

	private final static int randomRange(final int min, final int max) {
		// Uniform integer in [min, max] inclusive: masking the sign bit keeps the modulo
		// non-negative, so randomRange(20, 40) yields one of 21 values.
		return (random.nextInt() & 0X7FFFFFFF) % (max - min + 1) + min;
	}

	private final static int randomBelow(final int max) {
		// Integer in [0, max - 1]; max must be positive, since 0 would divide by zero.
		return (random.nextInt() & 0X7FFFFFFF) % max;
	}
	
	private final static int randomMask(final int mask) {
		// Random low bits: a mask of 7 gives 0..7, so "== 0" tests hold one time in eight.
		return random.nextInt() & mask;
	}

    /**
     * Returns count distinct values from 0..total-1 in random order, with `first` placed first
     * unless it is negative; count must not exceed total.
     */
    private final static int[] pickDistinct(final int total, final int count, int first) {
        // Select 'count' unique values from [0, total - 1]
        int[] result = new int[count];

        boolean[] taken = new boolean[total];
        int remaining = total;
        int filled = 0;

        // A forced first value is marked taken before the random picks.
        if (first >= 0) {
            result[filled++] = first;
            taken[first] = true;
            remaining--;
        }

        while (filled < count) {
            // k is the rank of the next value among the values still free. For example, with 2
            // taken and 0, 1, 3 free, k = 2 walks past 0 and 1, skips 2 and stops on 3.
            int pick = 0;

            // Pick a random free slot
            int k = randomBelow(remaining);

            // Step over taken slots until the k'th free one is reached
            while (k >= 0) {
                while (taken[pick]) pick++;
                if (k > 0) pick++;
                k--;
            }

            // Each pick shrinks the pool so the next randomBelow draws from only the remaining
            // values.
            result[filled++] = pick;
            taken[pick] = true;
            remaining--;
        }

        return result;
    }

	/**
	 * Reads record 1 of the named store, the only record writeRecord creates; returns null when
	 * the store is missing or reading fails.
	 */
	private final static byte[] readRecord(final String name) {
        byte[] data = null;

        try {
            // Opened without creating, so a missing store throws and is reported as null.
            recordStore = RecordStore.openRecordStore(name, false);
            data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception e) {}

        return data;
	}

	/**
	 * Stores data as the only record of the named store; errors are swallowed, so a failed save
	 * just leaves no record.
	 */
	private static void writeRecord(final String name, final byte[] data, final int length) {
        try {
            // Replace old record
            deleteRecord(name);
            // Deleting and recreating the store gives the new record id 1, which readRecord relies
            // on.
            recordStore = RecordStore.openRecordStore(name, true);
            recordStore.addRecord(data, 0, length);
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

	private static void deleteRecord(final String name) {
		try {
			// Deleting a store that does not exist throws, which is ignored here.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {}
	}

	private final static boolean recordExists(final String name) {
		try {
			// Opening without creating throws for a missing store, so success means the store
			// exists.
			RecordStore.openRecordStore(name, false).closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

    private final static int nextIndex(int current, int min, int max) {
        // Advances current by one within [min, max] and wraps to min past max or when outside the
        // range; for example, nextIndex(84, 73, 84) gives 73.
        return (current < max && current >= min) ? current + 1 : min;
    }

    private final static String[] loadStrings(final String file) {
        String[] result = null;

        try {
            // Resource format: an unsigned short count followed by that many modified-UTF-8
            // strings. Any read error leaves the result null.
            InputStream in = displayCanvas.getClass().getResourceAsStream(file);
            DataInputStream stream = new DataInputStream(in);

            result = new String[stream.readUnsignedShort()];
            for (int i = 0; i < result.length; i++) result[i] = stream.readUTF();
            stream.close();

            System.gc();
        } catch (Exception e) {}

        return result;
    }

    private final static void saveOptions() {
        // One byte for sound, then the current value of each of the 11 settings triples: 33 / 3 +
        // 1 = 12 bytes.
        byte[] data = new byte[settings.length / 3 + 1];
        data[0] = (byte) (MusicPlayer.isSoundOn() ? 1 : 0);

        for (int i = 0; i < data.length - 1; i++) {
            // Only each triple's value (every third entry) is saved; counts and label ids are
            // fixed in code.
            data[i + 1] = (byte) settings[i * 3];
        }

        writeRecord("rt_options", data, data.length);
    }

    private final static void loadOptions() {
        byte[] data = readRecord("rt_options");

        // Without a stored record the defaults from the static initialiser stay.
        if (data == null) return;

        MusicPlayer.setSoundOn(data[0] != 0);

        // Restores as many values as the record holds, so a shorter record leaves the remaining
        // settings at their defaults.
        for (int i = 0; i < data.length - 1; i++) {
            settings[i * 3] = data[i + 1];
        }
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="GUI elements">
    
    private final static void drawMenuItem(final Graphics graphics, final int i, final String text) {
        // Draws a value right-aligned at x 125 on menu row i, white when that row is selected.
        int y = menuTop + i * lineHeight;

        graphics.setColor(i == selected ? 0XFFFFFF : 0xDDEEBB);
        graphics.setFont(font);
		graphics.drawString(text, 125, y, Graphics.TOP | Graphics.RIGHT);
	}

	private final static void drawOptionValue(final Graphics graphics, final int i) {
		// Draws a colour swatch two line heights wide at the right of row i, coloured by the value
		// of the setting that row targets.
		int y = menuTop + i * lineHeight;

        // menuItems[i + itemCount] is row i's settings base index, and its value picks the colour.
        graphics.setColor(optionColors[settings[menuItems[i + itemCount]]]);
        int w = lineHeight << 1;
		graphics.fillRect(125 - w, y, w, lineHeight);
        graphics.setColor(0X444444);
        graphics.drawRect(125 - w, y, w - 1, lineHeight - 1);
	}

    private final static void drawToggleItem(final Graphics graphics, final int i, boolean on) {
        // Uses the same on/off label strings 22 and 23 as the toggle triples in settings.
        drawMenuItem(graphics, i, strings[on ? 23 : 22]);
    }

    private final static void drawTitle(final Graphics graphics, final String title) {
        // Clip is reset first so a title drawn after sprites is not cut off.
        resetClip(graphics);
        graphics.setFont(font);
		graphics.setColor(0XFFFFFF);
		graphics.drawString(title, 64, 1, Graphics.TOP | Graphics.HCENTER);
    }

    private final static void applySoftKeys(final Graphics g, final String labelA, final String labelB, boolean blockInput) {
        // Sets both soft-key labels and makes sure the commands are attached.
        setSoftKeyLabels(labelA, labelB);
        addSoftKeys();
    }

    private final static void drawMenu(final Graphics graphics) {
        // Menu background, highlight and labels are drawn only on frames with a redraw pending;
        // the per-state values are drawn by drawState every frame.
        if (!redraw) return;

        // Copy menu background from offscreen
        graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.setFont(font);

        // Highlight selected
        if (selected >= 0) {
            graphics.setColor(0x556644);
            graphics.fillRect(0, menuTop + selected * lineHeight, 128, lineHeight);
        }

		int y = menuTop;
		for (int i = 0; i < itemCount; i++) {
            // Selected rows are white, disabled rows dimmed, others the normal text colour.
            graphics.setColor(i == selected ? 0XFFFFFF : disabledItems[i] ? 0x446677 : 0xDDEEBB);
			graphics.drawString(strings[menuItems[i]], textOffset, y, menuAlign);

			int target;
            // Rows targeting a settings triple show its current label: strings[first label +
            // value]. For difficulty (first label 26) at value 2, the label is strings[28].
            // Triples with first label -1 are drawn by drawState instead.
            if ((target = menuItems[i + itemCount]) < 100 && target >= 0) {
				int value = settings[target + 2];
				if (value >= 0) {
					graphics.drawString(strings[value + settings[target]], 125, y, Graphics.TOP | Graphics.RIGHT);
				}
			}
			
			y += lineHeight;
		}
    }
    
    // Draw the tiled menu background offscreen and set up a menu
    private static void openMenu(final int string, final int[] items, final boolean[] disabledFlags, final String softKeyA, final String softKeyB, final int align, final int returnState) {
        // Renders one of three tile layouts into mapImage as the menu background, picked by the
        // new state modulo 3 (200 gives layout 2, 202 layout 1), then sets up rows, the title and
        // the soft keys. It must run after state is set, since it reads state.
        byte[] tiles = tileData[state % 3];

        int t = 0;
        for (int r = 0; r < dataRows; r++) {
            int ty = r << 4;
            for (int c = 0; c < dataCols; c++) {
                int tx = c << 4;

                byte tile = tiles[t++];
                // Each 16x16 cell is clipped before the whole sheet is drawn offset, so only that
                // tile's pixels land.
                mapGraphics.setClip(tx, ty, 16, 16);
                mapGraphics.drawImage(tileSheet, tx - tileOffX[tile], ty - tileOffY[tile], Graphics.TOP | Graphics.LEFT);
            }
        }

        // Items hold labels then targets, so half the length is the row count.
        itemCount = items.length >> 1;

        // Center the menu vertically
        menuTop = contentTop + (( contentHeight - (itemCount * lineHeight)) >> 1);

        // Recall last selection when going back to menu
        selected = restoreSelection ? savedSelections[state - 200] : 0;

        // The first enabled row at or after the chosen one becomes selected; a menu with every row
        // disabled would never leave this loop.
        disabledItems = disabledFlags;

        // Skip disabled items
        while (disabledItems[selected]) {
            if (++selected == itemCount) selected = 0;
        }

        menuItems = items;
        menuAlign = align;
        // Center or left justify menu
        textOffset = align == (Graphics.TOP | Graphics.HCENTER) ? 64 : 3;

        // A return target of 105 is never stored, so back keeps its previous target.
        if (returnState != 105) menuReturnState = returnState;

        // Menu
        drawTitle(mapGraphics, strings[string]);

        // Footer with commands
        applySoftKeys(mapGraphics, softKeyA, softKeyB, false);
    }

    private static int[] wrapText(final String text) {
        // Returns the start offset of each wrapped line of text, with room for 100 starts. Lines
        // break at '\n' and '\r', or at the last space once the width passes 119 pixels. '\r' also
        // records the line for an icon.
        int[] starts = new int[100];
        starts[0] = 0;

        int lines = 0;
        int length = text.length();
        int width = 0;
        int lastWidth = 0;
        // lastSpace is the most recent break candidate, -1 right after a break; lastWidth is the
        // line width up to and including that space.
        int lastSpace = -1;
        int offset = 0;
        char ch;

        for (int i = 0; i < length; i++) {
            switch (ch = text.charAt(i)) {
                case ' ':
                    // New allowed line break candidate
                    lastSpace = i;
                    // Spaces count towards width and remember where a wrap could happen.
                    width += font.charWidth(ch);
                    lastWidth = width;
                    break;
                case '\n':
                    offset++;
                    starts[offset] = i + 1;
                    lastSpace = -1;
                    width = 0;
                    lastWidth = 0;
                    break;
                case '\r':
                    // Marks a line that gets an icon
                    markerLines[lines++] = offset;
                    // Breaks the line like '\n', after recording the ending line's number in
                    // markerLines.
                    offset++;
                    starts[offset] = i + 1;
                    lastSpace = -1;
                    width = 0;
                    lastWidth = 0;
                    break;
                default:
                    width += font.charWidth(ch);

                    // Wraps at the last space once the line is too wide; without a space on the
                    // line no wrap happens. The width of the word after the space is carried over:
                    // at width 122 with lastWidth 100, the new line starts at 22.
                    if (width > 119 && lastSpace >= 0) {
                        offset++;
                        starts[offset] = lastSpace + 1;
                        lastSpace = -1;
                        width -= lastWidth;
                    }
                    break;
            }
        }

        // A page without '\r' leaves markerCount unchanged.
        if (lines != 0) markerCount = lines;

        // Trims the start table to the lines found; help drawing treats entry i + 1 as the end of
        // line i.
        int[] result = new int[offset + 1];
        for (int i = 0; i < offset + 1; i++) result[i] = starts[i];

        return result;
    }

    private final static void loadHelpPage(final int index) {
        // Shows help page index: it resets scrolling and draws its first screenful into the text
        // ring buffer in mapImage.
        selected = index;

        currentTitle = helpStrings[index];
        currentText = helpStrings[4 + index];
        scrollLine = 0;
        // The final start entry only closes the line before it, so the line count is one less than
        // the entries.
        itemCount = lineOffsets[index].length - 1;
        maxScroll = Math.max(itemCount - visibleLines, 0);

        textOffset = 0;
        int shown = Math.min(itemCount, visibleLines);

        // Clear offscreen buffer
        mapGraphics.setClip(0, 0, 144, 144);
        // Clears all of mapImage, which may still hold menu background or tiles.
        mapGraphics.setColor(0);
        mapGraphics.fillRect(0, 0, 144, 144);

        mapGraphics.setFont(font);
        mapGraphics.setColor(0xDDEEBB);

        for (int i = 0; i < shown; i++) {
            // The first screenful of lines fills the buffer from y 0, matching textOffset 0.
            String line = currentText.substring(lineOffsets[selected][i], lineOffsets[selected][i + 1] - 1);
            mapGraphics.drawString(line, 3, i * rowHeight, Graphics.TOP | Graphics.LEFT);
        }

        // Force redraw of screen
        dirty = true;
    }

    // Determine whether a1 has a clear horizontal line of sight to a2
    private final static boolean isTargetInRange(final Actor a1, final Actor a2) {
        // Line-of-sight test used by on-foot AI. It returns true when a2's row lies in a small
        // band around a1's row, a2 is within 96 pixels horizontally, and no solid tile lies
        // between them on the sight row.
        int rowFloor = -1;

        // By default a2 may be on a1's row or the one above it (rows -1..0).
        int rowCeil = 0;
        int scanCol;

        // Widen the row band depending on relative vertical movement
        int dv = a1.verticalSpeed - a2.verticalSpeed;
        // When a1 falls more than one pixel per tick faster than a2 and a2 is off the ground, the
        // row below also counts; when a1 rises that much faster, two rows above count.
        if (dv > 256 && !a2.onGround) {
            rowCeil = 1;
        } else if (dv < -256) {
            rowFloor = -2;
        }

        int rows = a2.row - a1.row;
        if (rows < rowFloor || rows > rowCeil) return false;

        // Too far away horizontally
        if (Math.abs(a1.x - a2.x) > 96) return false;

        // leftEdge and rightEdge give the nearest solid column in each direction, on the row
        // shifted by sightRowOffset to body height; the target is visible when its column lies
        // before that wall.
        if (a1.x < a2.x) {
            // Target is to the right; no wall may be in between
            scanCol = rightEdge[a1.row + sightRowOffset][a1.col];
            return a2.col <= scanCol;
        } else {
            // Target is to the left; no wall may be in between
            scanCol = leftEdge[a1.row + sightRowOffset][a1.col];
            return scanCol <= a2.col;
        }
    }

    /**
     * Snaps an AI actor to the nearest node at exactly its own height, then picks the next node
     * from there; without such a node the path is left unchanged.
     */
    private final static void seekNearestNode(final Actor actor) {
        // Scan sorted list for nearest node on the actor's height
        int bestIndex = -1;
        int bestDist = 999999;

        for (int i = 0; i < nodeX.length; i++) {
            int dy = nodeY[i] - actor.y;
            // Nodes are in ascending y order, so the scan stops at the first node below the actor
            // and skips those above.
            if (dy > 0) break;

            if (dy < 0) continue;

            int dist = Math.abs(nodeX[i] - actor.x);
            if (dist < bestDist) {
                bestIndex = i;
                bestDist = dist;
            }
        }

        if (bestIndex < 0) return;

        // Current and previous are set to the same node, so chooseNextNode treats it as the point
        // being left.
        actor.currentNode = bestIndex;
        actor.previousNode = bestIndex;
        chooseNextNode(actor);
    }

    /**
     * Called when an AI actor lands: it keeps the path if the actor is at the height of either
     * node of its current leg, advances if it reached the target's height, and otherwise searches
     * again.
     */
    private final static void updateNode(final Actor actor) {
        // Still on the height of the node we came from
        if (actor.y == nodeY[actor.previousNode]) return;
        
        // Arrived at the target node's height
        if (actor.y == nodeY[actor.currentNode]) {
            // Reaching the target node's height starts the next leg from it.
            chooseNextNode(actor);
            return;
        }
        
        // Somewhere else: find the nearest node
        seekNearestNode(actor);
    }

    /**
     * Moves to a random neighbour other than the node just left, or turns back if that is the only
     * link.
     */
    private final static void pickNeighbor(final Actor actor) {
        int[] neighbors = new int[3];
        int candidates = 0;

        final int node = actor.currentNode;
        final int prevNode = actor.previousNode;
        short next;

        // Exclude the node we came from
        if ((next = neighborA[node]) != prevNode && next >= 0) {
            // Neighbour links of -1 mean no link.
            neighbors[candidates++] = next;
        }
        if ((next = neighborB[node]) != prevNode && next >= 0) {
            neighbors[candidates++] = next;
        }
        // The third link is also skipped when it equals the previous node's third link.
        if ((next = neighborC[node]) != prevNode && next != neighborC[prevNode] && next >= 0) {
            neighbors[candidates++] = next;
        }

        // Turn around if there is no other choice
        if (candidates == 0) neighbors[candidates++] = prevNode;

        // The current node becomes the previous one, so following legs know where the actor came
        // from.
        actor.previousNode = node;
        actor.currentNode = neighbors[randomBelow(candidates)];
    }

    /**
     * Like pickNeighbor, but a neighbour is taken only when its flags share a bit with the actor's
     * moveMask; with no match the actor turns back.
     */
    private final static void pickNeighborWithMask(final Actor actor) {
        int[] neighbors = new int[3];
        int candidates = 0;

        final int node = actor.currentNode;
        // Only nodes matching the actor's movement mask
        final int allowed = actor.moveMask;
        final int prevNode = actor.previousNode;
        short next;

        // Exclude the node we came from
        if ((next = neighborA[node]) != prevNode && next >= 0 && (nodeFlags[next] & allowed) != 0) {
            neighbors[candidates++] = next;
        }
        if ((next = neighborB[node]) != prevNode && next >= 0 && (nodeFlags[next] & allowed) != 0) {
            neighbors[candidates++] = next;
        }
        // Same exclusions as pickNeighbor for the third link, plus the mask test.
        if ((next = neighborC[node]) != prevNode && next >= 0 && next != neighborC[prevNode] && (nodeFlags[next] & allowed) != 0) {
            neighbors[candidates++] = next;
        }

        // Turn around if there is no other choice
        if (candidates == 0) neighbors[candidates++] = prevNode;

        actor.previousNode = node;
        actor.currentNode = neighbors[randomBelow(candidates)];
    }

    /**
     * Picks among the links whose direction bits are set on the current node for side dir (0 or
     * 1). Links A, B and C use bits 2, 4 and 6 for side 0, and 3, 5 and 7 for side 1 after the
     * shift. Without a match it falls back to pickNeighbor.
     */
    private final static void pickNeighborMasked(final Actor actor, final int dir) {
        int[] neighbors = new int[3];
        int candidates = 0;

        final int node = actor.currentNode;
        // Shifting by the side lets the same bit tests serve both sides; for side 1, link A is
        // allowed by bit 3 of nodeFlags.
        final int allowed = nodeFlags[node] >> dir;
        final int prevNode = actor.previousNode;
        short next;

        // Exclude the node we came from and only allowed directions
        if ((next = neighborA[node]) != prevNode && (allowed & (1 << 2)) != 0) {
            // These links are not tested for -1, so the node flags must only allow existing links.
            neighbors[candidates++] = next;
        }
        if ((next = neighborB[node]) != prevNode && (allowed & (1 << 4)) != 0) {
            neighbors[candidates++] = next;
        }
        if ((next = neighborC[node]) != prevNode && next != neighborC[prevNode] && (allowed & (1 << 6)) != 0) {
            neighbors[candidates++] = next;
        }
        
        // With no directed choice the actor wanders rather than turning back.
        if (candidates == 0) {
            pickNeighbor(actor);
            return;
        }

        actor.previousNode = node;
        actor.currentNode = neighbors[randomBelow(candidates)];
    }

    /**
     * Chooses the next node for a computer actor according to whether it carries a flag and its
     * mode: 0 follows mask or own-side direction bits, 1 follows the other side's direction bits,
     * and 2 wanders. The player's actor (index 0) keeps no path.
     */
    private final static void chooseNextNode(final Actor actor) {
        // The player's actor is not steered
        if (actor.index == 0) return;
        
        // A carrier follows its mask nodes while its own team's flag is held by an opponent and it
        // stands on such a node; otherwise it follows its side's directions.
        if (actor.carrying) {
            // Carrying the flag
            if (teamFlags[actor.group]) {
                if ((nodeFlags[actor.currentNode] & actor.moveMask) != 0) {
                    pickNeighborWithMask(actor);
                } else {
                    pickNeighborMasked(actor, actor.side);
                }
            } else {
                pickNeighborMasked(actor, actor.side);
            }
        } else switch (actor.mode) {
            // Mode 0 uses mask nodes when on one, otherwise its own side's direction bits.
            case 0:
                if ((nodeFlags[actor.currentNode] & actor.moveMask) != 0) {
                    pickNeighborWithMask(actor);
                } else {
                    pickNeighborMasked(actor, actor.side);
                }
                break;
            // Mode 1 heads along the opposite side's direction bits.
            case 1:
                pickNeighborMasked(actor, actor.side ^ 1);
                break;
            case 2:
                // Wander
                pickNeighbor(actor);
                break;
        }
    }

    private final static void setActorMode(final int actor, final int s) {
        // Orders only exist in team matches; free-for-all actors keep mode 2.
        if (gameMode == 0) return;

        final Actor a = actors[actor];
        a.mode = s;
        
        // A flying actor gets a new goal at once, since its goal otherwise changes only when
        // reached.
        if (a.flying) pickTarget(a);
    }

    /**
     * Sets the modes of actors 2 and 3, the pair in group 1, from the flag situation, or else from
     * the order of all four actors along x. It runs only in four-actor team matches.
     */
    private final static void updateTeamStrategy() {
        // Only for team games with computer team mates
        if (gameMode != 1) return;
        if (actorCount < 4) return;
        
        // While group 0's flag is carried both get the same random mode, 0 or 1; while group 1's
        // flag is carried both take mode 1.
        if (teamFlags[0]) {
            final int c = randomMask(1);
            setActorMode(2, c);
            setActorMode(3, c);
        } else if (teamFlags[1]) {
            setActorMode(2, 1);
            setActorMode(3, 1);
        } else {
            setActorMode(2, 0);
            setActorMode(3, 0);
            
            // Otherwise both default to mode 0, and the ordering below may change that.
            int[] positions = new int[4];
            int[] indices = new int[4];
            
            // x is negated when the player's side is 0, so the same patterns describe the same
            // layout for either side.
            for (int i = 0; i < actorCount; i++) {
                // Negate so that the sort runs in the same direction for both sides
                positions[i] = scoreTeams[0] == 0 ? -actors[i].x : actors[i].x;
                indices[i] = actors[i].index;
            }
            
            // Sort actors by X position
            for (int i = 0; i < 3; i++) {
                // Exchange sort on four entries, keeping indices with their positions.
                for (int j = i + 1; j < 4; j++) {
                    if (positions[i] > positions[j]) {
                        int temp = positions[i];
                        positions[i] = positions[j];
                        positions[j] = temp;

                        temp = indices[i];
                        indices[i] = indices[j];
                        indices[j] = temp;
                    }
                }
            }
            
            // One nibble per place: 1 in bits 0, 4 or 8 when place 0, 1 or 2 in the x order holds
            // actor 2 or 3. Both in the first two places gives 1 + 16 = 17.
            int pattern = 0;

            for (int i = 0; i < 3; i++) {
                // Actors 2 and 3 are the opposing team
                if (indices[i] >= 2) pattern += 1 << (i << 2);
            }
            
            // Determine strategy by relative positions
            switch (pattern) {
                // With both group-1 actors in the first two places, each switches to mode 1 with
                // chance 1 in 4.
                case 17:
                    if (randomMask(3) == 0) setActorMode(2, 1);
                    if (randomMask(3) == 0) setActorMode(3, 1);
                    break;
                // Places 0 and 2 (257) or 1 and 2 (272) keep both in mode 0.
                case 257:
                case 272:
                    setActorMode(2, 0);
                    setActorMode(3, 0);
                    break;
                case 4097:
                    setActorMode(indices[3], 1);
                    break;
            }
        }
    }

    // For AI controlled players on foot
    private final static int decideInput(final Actor a) {
        // Produces the held-key mask for a computer actor on foot, using the same bits as
        // keysHeld. Dead or dying actors press nothing.
        if (a.health < 0) return 0;
        if (a.respawnTimer > 0) return 0;

        // Line of sight is checked two rows up on the ground and one row up in the air.
        sightRowOffset = a.onGround ? -2 : -1;

        int input = 0;
        Actor opponent = null;

        // Every 8 ticks, a grounded actor standing at neither node's height is assumed lost; its
        // path is reset and rebuilt from the nearest node.
        if (a.onGround && !a.riding && (tickCount & 7) == 0 && a.y != nodeY[a.currentNode] && a.y != nodeY[a.previousNode]) {
            // Reset stuck characters
            a.resetPath();
            seekNearestNode(a);
        }
        
        // seeking is randomly flipped, but only a carrier keeps it: non-carriers always end with
        // it false and so always scan for enemies.
        if (randomMask(7) == 0) a.seeking = !a.seeking;
        if (a.carrying) {
            // A carrier in a four-actor game seeks when it can see its teammate (index ^ 1 pairs
            // 0/1 and 2/3), and then skips the enemy scan.
            if (actorCount == 4 && isTargetInRange(a, actors[a.index ^ 1])) a.seeking = true;
            else {
                if (randomMask(7) == 0) a.seeking = !a.seeking;
            }
        } else {
            a.seeking = false;
        }
        
        if (!a.seeking) {
            // The first living enemy in sight becomes the opponent; with the weapon ready the
            // actor faces it and fires with chance shootChance / 256.
            for (int i = 0; i < actorCount; i++) {
                Actor enemy = actors[i];
                if (enemy.health < 0) continue;

                if (enemy.group == a.group) continue;
                
                if (isTargetInRange(a, enemy)) {
                    opponent = enemy;
                    if (a.attackCooldown == 0) {
                        a.facingLeft = enemy.x < a.x;
                        if (randomMask(255) < shootChance) {
                            // Start shooting immediately
                            input |= 256;
                        }
                    }
                    
                    break;
                }
            }
        }
        
        // Weapon choice with chance shootChance / 256: saw within 15 pixels, bazooka against an
        // opponent with 20 or more health when rockets are held, laser otherwise. With no
        // opponent, rockets are preferred whenever held.
        if (randomMask(255) < shootChance) {
            if (opponent != null && a.attackCooldown == 0) {
                // Saw at close range
                if (Math.abs(opponent.x - a.x) < 15) {
                    a.pendingWeapon = 0;
                } else if (opponent.health >= 20 && a.hasAmmo(2)) {
                    a.pendingWeapon = 2;
                } else {
                    a.pendingWeapon = 1;
                }
            } else {
                if (a.hasAmmo(2)) {
                    a.pendingWeapon = 2;
                } else {
                    a.pendingWeapon = 1;
                }
            }
        }

        // On the platform or a lift only firing is possible, which stepActor also enforces.
        if (a.riding) return input;

        // On the ground a -1000 targetX means no jump target. In the air UP stays held while more
        // than 21 pixels from targetX, which keeps the weaker rising gravity; -1000 therefore
        // gives a full jump.
        if (a.onGround) {
            a.targetX = -1000;

            if (opponent != null) {
                int flags;
                boolean visible = false;
                
                // Check whether a jump towards the opponent is possible here
                flags = mapFlags[a.row][a.col];
                
                // With an opponent in sight, map flag bit 2 (4) or bit 3 (8) shows ground two
                // tiles towards it with headroom. Bit 4 (16) or bit 5 (32) then adds a landing
                // target 32 pixels ahead.
                if (a.facingLeft) {
                    if ((flags & 4) != 0) {
                        visible = true;
                        
                        if ((flags & 16) != 0) a.targetX = a.x - 32;
                    }
                } else {
                    if ((flags & 8) != 0) {
                        visible = true;
                        if ((flags & 32) != 0) a.targetX = a.x + 32;
                    }
                }
                
                if (visible) {
                    // Jumps with chance jumpChance / 1024; a saw user with no landing target aims
                    // its jump at the opponent.
                    if (randomMask(1023) < jumpChance) {
                        input |= 2;
                        if (a.targetX < 0 && a.weapon == 0) a.targetX = opponent.x;
                    }
                }
                
                // A carrier in a fight keeps DOWN held, which triggers exits, lift calls and lift
                // boarding on items it touches.
                if (a.carrying) input |= 64;
            } else {
                // Follow the node path
                int nodeIndex = a.currentNode;
                // Without an opponent the actor walks the leg from previousNode to currentNode; a
                // leg that is not the previous node's third link is horizontal, with link B
                // leading right.
                int prevNode = a.previousNode;
                
                short x = nodeX[nodeIndex];
                short y = nodeY[nodeIndex];

                short prevX = nodeX[prevNode];
                if (neighborC[prevNode] != nodeIndex) {
                    if (neighborB[prevNode] == nodeIndex) {
                        // Within 7 pixels of the target node at its height, the next leg is
                        // chosen; a step from a type 6 node to a type 5 node is taken with a jump.
                        if (a.x > x - 7 && a.y == nodeY[nodeIndex]) {
                            chooseNextNode(a);

                            if (nodeType[a.previousNode] == 6 && nodeType[a.currentNode] == 5) {
                                input |= 2;
                            }
                        }

                        // Near the moving platform's left stop, the actor waits between
                        // platformOuterL and platformInnerL until the platform has left. This keeps it
                        // out of the crush zone.
                        if (nodeType[nodeIndex] == 9 && platformX > platformLeftX && a.x < platformLeftX) {
                            // When heading for the platform stop while the platform is away, the
                            // actor walks right until platformOuterL, walks back left past
                            // platformInnerL, and stands between the two marks.
                            if (a.x < platformOuterL) {
                                input |= 32;
                            } else if (a.x >= platformInnerL) {
                                input |= 4;
                            }
                        } else {
                            input |= 32;
                        }
                    } else {
                        // Leftward leg: done when within 7 pixels of the target; a step from type
                        // 5 to type 6 is taken with a jump.
                        if (a.x < x + 7 && a.y == nodeY[nodeIndex]) {
                            chooseNextNode(a);

                            if (nodeType[a.previousNode] == 5 && nodeType[a.currentNode] == 6) {
                                input |= 2;
                            }
                        }

                        // Mirror of the left-stop wait: between platformOuterR and platformInnerR
                        // the actor stands still.
                        if (nodeType[nodeIndex] == 9 && platformX < platformRightX && a.x > platformRightX) {
                            if (a.x <= platformOuterR) {
                                input |= 32;
                            } else if (a.x > platformInnerR) {
                                input |= 4;
                            }
                        } else {
                            input |= 4;
                        }
                    }
                } else {
                    // Third-link legs are climbs or special moves chosen by the type of the node
                    // being left.
                    int type = nodeType[prevNode];
                    int dx;

                    switch (type) {
                        // Type 1: walk right until within 7 pixels left of the target, and jump
                        // left once within 3 pixels right of the start node; type 2 is the mirror
                        // image.
                        case 1:
                            if (a.x < x + 7) {
                                input |= 32;
                            } else if (a.x <= prevX + 3) {
                                input |= 2;
                                input |= 4;
                            } else {
                                input |= 4;
                            }
                            break;
                        case 2:
                            if (a.x > x - 7) {
                                input |= 4;
                            } else if (a.x >= prevX - 3) {
                                input |= 2;
                                input |= 32;
                            } else {
                                input |= 32;
                            }
                            break;
                        // Types 5 and 6 just walk left or right respectively, until updateNode
                        // reacts to the change in height.
                        case 5:
                            input |= 4;
                            break;
                        case 6:
                            input |= 32;
                            break;
                        // Type 9 (the platform stop) moves straight on to the next leg.
                        case 9:
                            chooseNextNode(a);
                            break;
                        case 4:
                        case 10:
                            // Types 4 and 10 hold DOWN: on its own within 7 pixels of the start
                            // node, otherwise with RIGHT (96) or LEFT (68) to move towards it.
                            if (Math.abs(dx = a.x - prevX) < 7) {
                                input |= 64;
                            } else if (dx < 0) {
                                input |= 96;
                            } else {
                                input |= 68;
                            }
                            break;
                    }
                }
            }
        } else {
            // In air
            if (Math.abs(a.x - a.targetX) > 21) input |= 2;
        }
        
        return input;
    }

    /**
     * Picks a random landing node from the list of the given side.
     */
    private final static void pickNodeFromList(final Actor actor, final int side) {
        final int[] list = side == teamA ? teamANodes : teamBNodes;
        actor.currentNode = list[randomBelow(list.length)];
    }

    private final static void pickTarget(final Actor actor) {
        // Sets a new flight goal for a computer actor: a landing node of its own side (carrying or
        // mode 0) or of the other side (mode 1). In mode 2, or after leaveByExit sets -1, a random
        // point in the flight bounds is used instead.
        if (actor.index == 0) return;

        if (actor.carrying) {
            pickNodeFromList(actor, actor.side);
        } else {
            switch (actor.mode) {
                case 0:
                    pickNodeFromList(actor, actor.side);
                    break;
                case 1:
                    pickNodeFromList(actor, actor.side ^ 1);
                    break;
            }
        }

        // A node of -1 (set by leaveByExit) means free flight, so a random goal inside the flight
        // bounds is picked.
        if (actor.currentNode >= 0) {
            actor.goalX = nodeX[actor.currentNode];
            actor.goalY = nodeY[actor.currentNode];
            return;
        }

        // Free roaming
        actor.goalX = randomRange(minX, maxX);
        // Random goal anywhere inside the flight area.
        actor.goalY = randomRange(boundTop, boundBottom);

        // With chance 1 in 16, a wandering actor's next goal will be a landing node, because
        // pickTarget keeps this node when the goal is reached.
        if (randomMask(15) == 0) {
            actor.currentNode = landingNodes[randomBelow(landingNodes.length)];
        }
    }

    // For AI controlled players in flight
    private final static int computeAi(final Actor actor) {
        // Produces the held-key mask for a computer actor in flight. It may fire at an enemy
        // below, every 8 ticks moves its goal near a close enemy, and steers towards the goal,
        // braking early by the accelTable distance.
        int input = 0;

        // Goal reached, pick another one
        if (Math.abs(actor.x - actor.goalX) < 8 && Math.abs(actor.y - actor.goalY) < 8) {
            pickTarget(actor);
        }

        boolean canSee = false;
        // Shots leave 7 pixels above the actor's y, the same height flyActor fires from.
        final int y = actor.y - 7;
        final int row = y >> 4;

        // Firing is considered only inside the inset flight bounds, and then only with chance
        // about shootChance / 255.
        if (actor.x > minX && actor.x < maxX && randomBelow(255) < shootChance) {
            for (int i = 0; i < actorCount; i++) {
                Actor target = actors[i];
                
                if (target.group == actor.group) continue;
                int dy = target.y - y;
                int dx = target.x - actor.x;

                int distX = Math.abs(dx);

                // Targets must be 1 to 31 pixels below the shot line and 25 to 95 pixels away
                // horizontally, since the laser starts 24 pixels out.
                if (dy > 0 && dy < 32 && distX < 96 && distX > 24) {
                    // Flying targets need no wall check; targets on foot must be nearer than the
                    // nearest solid column on the shot row.
                    if (target.flying || (dx < 0 ? leftEdge[row][actor.col] <= target.col : rightEdge[row][actor.col] >= target.col)) {
                        canSee = true;

                        // Turn to face opponent
                        if (dx < 0 && !actor.facingLeft) {
                            input |= 4;
                        } else if (dx > 0 && actor.facingLeft) input |= 32;

                        // Fire
                        input |= 256;
                        break;
                    }
                }
            }
        }

        
        // Without a shot, every 8 ticks the goal moves to a random point within 64 pixels of any
        // enemy closer than 96 by 74 pixels; later enemies in the loop overwrite earlier ones.
        if (!canSee && (tickCount & 7) == 0) {
            // Move near opponents in range
            for (int i = 0; i < actorCount; i++) {
                Actor target = actors[i];
                if (target.group == actor.group) continue;
                
                if (Math.abs(actor.x - target.x) < 96 && Math.abs(actor.y - target.y) < 74) {
                    actor.goalX = randomRange(Math.max(target.x - 64, minX), Math.min(target.x + 64, maxX));
                    actor.goalY = target.y + randomRange(-16, 16);
                }
            }
        }

        // Pick horizontal movement unless we're already turning
        if ((input & (32 | 4)) == 0) {
            int dx = actor.goalX - actor.x;
            if (dx > 4) {
                // Flight speed is in 1/256 pixels and accelTable takes whole pixels per tick.
                // Moving right at 1280 (5 px/tick) with 12 pixels to go, 12 <= 15, so LEFT is
                // pressed to brake.
                if (actor.horizontalSpeed >= 0 && dx <= accelTable[actor.horizontalSpeed >> 8]) {
                    input |= 4;
                } else {
                    input |= 32;
                }

            } else if (dx < -4) {
                if (actor.horizontalSpeed <= 0 && -dx <= accelTable[-actor.horizontalSpeed >> 8]) {
                    input |= 32;
                } else {
                    input |= 4;
                }
            }
        }

        // Pick vertical movement
        int dy = actor.goalY - actor.y;
        if (dy > 4) {
            // The vertical axis uses the same braking rule: UP reduces verticalSpeed and DOWN
            // increases it.
            if (actor.verticalSpeed >= 0 && dy <= accelTable[actor.verticalSpeed >> 8]) {
                input |= 2;
            } else {
                input |= 64;
            }
        } else if (dy < -4) {
            if (actor.verticalSpeed <= 0 && -dy <= accelTable[-actor.verticalSpeed >> 8]) {
                input |= 64;
            } else {
                input |= 2;
            }
        }

        return input;
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Character and bullet management">

    private final static void initActors() {
        // Braking distances per speed
        for (int i = 0; i < 16; i++) accelTable[i] = (i * (i + 1)) / 2;

        // Creates the four actors once; matches reuse them, with startGame and loadGame setting
        // their state.
        actors = new Actor[4];

        for (int i = 0; i < 4; i++) {
            actors[i] = new Actor();
            actors[i].index = i;
        }

        player = actors[0];

        // Muzzle offsets of the animation frames, taken from their anchor sprite
        final int n = 37;

        muzzleX = new byte[n];
        muzzleY = new byte[n];

        // Walks the frame layout of on-foot frames 0 to 36 up to each negative terminator; the
        // piece with id 10 gives that frame's muzzle point.
        for (int i = 0; i < n; i++) {
            for (int j = spriteFrameStart[i]; true; j++) {
                int code;
                if ((code = spriteFrameIds[j]) < 0) break;

                if (code == 10) {
                    // Muzzle x is stored as a forward distance, negated from the layout offset and
                    // capped at 15; y is one below the piece's offset.
                    muzzleX[i] = (byte) Math.min(-frameDX[j], 15);
                    muzzleY[i] = (byte) (frameDY[j] + 1);
                }
            }
        }
    }
    
    private final static void saveGame() {
        // Writes the running match to "rt_save". The layout must match loadGame read for read,
        // since neither side stores version or length information.
        if (!mapLoaded) return;
        // Map arrays are dropped first; loadGame reloads the level from its resource, so they need
        // not be saved.
        mapBytes = null;
        mapFlags = null;
        
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        
        try {
            Actor lc;
            
            // Header
            out.writeByte(gameMode);
            // levelIndex, then difficulty before the level in loadGame, lets the level be rebuilt
            // before the item states are overwritten.
            out.writeByte(levelIndex);

            // Match state
            out.writeInt(tickCount);
            out.writeByte(scoreTarget);
            out.writeByte(difficulty);
            out.writeBoolean(teamFlags[0]);
            out.writeBoolean(teamFlags[1]);
            
            // Platform state
            out.writeShort(platformX);
            out.writeShort(platformSpeed);
            out.writeByte(platformState);

            // The platform rider is stored as an actor index, with -1 for none.
            out.writeByte(platformRider == null ? -1 : platformRider.index);
            
            // Items
            for (int i = 0; i < levelItemCount; i++) {
                // Items are saved by index without their x, relying on the level resource to give
                // the same item order on reload.
                out.writeByte(itemType[i]);
                out.writeShort(itemY[i]);
                out.writeShort(itemRow[i]);
                out.writeShort(itemLink[i]);
                out.writeInt(itemTimer[i]);
            }

            // Pending item respawns
            int pending = eventTail - eventHead;
            // Ring length with wraparound: head 48 and tail 2 give 2 - 48 + 50 = 4 entries,
            // written oldest first.
            if (pending < 0) pending += 50;
            
            out.writeByte(pending);
            int ev = eventHead;
            while (ev != eventTail) {
                out.writeByte(eventQueue[ev]);
                ev++;
                if (ev == 50) ev = 0;
            }

            // Team scores
            out.writeByte(scoreCount);
            for (int i = 0; i < scoreCount; i++) {
                out.writeByte(scoreTeams[i]);
                out.writeInt(scores[i]);
            }
            
            // Actors
            out.writeByte(actorCount);
            // Only the actors in play are written; the Actor objects in the other slots are left
            // as they are on load.
            for (int i = 0; i < actorCount; i++) {
                lc = actors[i];
                
                // Identity
                out.writeByte(lc.side);
                out.writeByte(lc.group);
                
                // Dynamic state
                out.writeShort(lc.x);
                out.writeShort(lc.y);

                out.writeBoolean(lc.onGround);
                out.writeBoolean(lc.facingLeft);
                out.writeBoolean(lc.airborne);
                
                out.writeShort(lc.horizontalSpeed);
                out.writeShort(lc.verticalSpeed);
                
                // Weapons
                out.writeByte(lc.health);
                out.writeByte(lc.armor);

                out.writeByte(lc.ammo[1]);
                out.writeByte(lc.ammo[2]);
                
                out.writeBoolean(lc.weaponAvailable[2]);
                out.writeByte(lc.weapon);
                out.writeByte(lc.pendingWeapon);

                out.writeShort(lc.animFrame);
                out.writeByte(lc.attackCooldown);
                out.writeByte(lc.respawnTimer);

                // The death animation table is stored as a code 0 to 4 naming which shared table
                // it is.
                if (lc.animTable == deathAnim) out.writeByte(1);
                else if (lc.animTable == goreAnimA) out.writeByte(2);
                else if (lc.animTable == goreAnimB) out.writeByte(3);
                else if (lc.animTable == crushAnim) out.writeByte(4);
                else out.writeByte(0);

                out.writeBoolean(lc.carrying);
                out.writeBoolean(lc.flying);
                
                // Riding state
                out.writeBoolean(lc.riding);
                out.writeByte(lc.linkedSlot);

                // Other
                out.writeShort(lc.targetX);
                out.writeShort(lc.previousNode);
                out.writeShort(lc.currentNode);
                out.writeBoolean(lc.seeking);
                out.writeByte(lc.mode);
                out.writeShort(lc.goalX);
                out.writeShort(lc.goalY);
            }
            
            // Writes bulletCount + 1 rockets, slots 0 to bulletCount, including dead slots; -1
            // writes none.
            out.writeShort(bulletCount);
            for (int i = 0; i <= bulletCount; i++) {
                out.writeByte(bulletOwner[i]);
                out.writeByte(bulletType[i]);
                out.writeShort(bulletTargetX[i]);
                out.writeByte(bulletVx[i]);
                out.writeShort(bulletX[i]);
                out.writeShort(bulletY[i]);
            }
            
        } catch (Exception ex) {}
        
        // bytes.size() is the number of bytes written even if a write above failed part way.
        writeRecord("rt_save", bytes.toByteArray(), bytes.size());
    }
    
    private static final void loadGame() {
        Actor lc;
        // Restores a match from "rt_save": it reads in saveGame's order, rebuilds the level in
        // between, then restores the camera, queues gameplay and refreshes the HUD.
        mapBytes = null;
        mapFlags = null;
        
        byte[] data = readRecord("rt_save");
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        
        try {
            
            // Header
            gameMode = in.readByte();
            levelIndex = in.readByte();

            // Match state
            tickCount = in.readInt();
            scoreTarget = in.readByte();
            
            // Difficulty sets the AI chances before the level load.
            setDifficulty(in.readByte());
            
            // loadLevel resets items, the platform, flags and events, so everything after this
            // read overwrites the fresh level state.
            loadLevel();
            
            teamFlags[0] = in.readBoolean();
            teamFlags[1] = in.readBoolean();
            
            // Platform state
            platformX = in.readShort();
            platformSpeed = in.readShort();
            platformState = in.readByte();
            
            byte holder = in.readByte();
            // A negative byte means no rider.
            if (holder < 0) platformRider = null;
            else platformRider = actors[holder];
            
            // Items
            for (int i = 0; i < levelItemCount; i++) {
                itemType[i] = in.readByte();
                itemY[i] = in.readShort();
                itemRow[i] = in.readShort();
                itemLink[i] = in.readShort();
                itemTimer[i] = in.readInt();
            }
            
            // Pending item respawns
            eventHead = 0;
            // The respawn queue is rebuilt from slot 0, with the tail equal to the saved count.
            eventTail = in.readByte();
            
            for (int i = 0; i < eventTail; i++) {
                eventQueue[i] = in.readByte();
            }
            
            // Team scores
            scoreCount = in.readByte();
            for (int i = 0; i < scoreCount; i++) {
                scoreTeams[i] = in.readByte();
                scores[i] =  in.readInt();
            }
            
            // Actors
            actorCount = in.readByte();
            for (int i = 0; i < actorCount; i++) {
                lc = actors[i];
                
                // Identity
                lc.setSide(in.readByte());
                // setSide is called before the sprite bases and spawn list are derived from the
                // side below.
                lc.group = in.readByte();
                
                // Dynamic state
                lc.setX(in.readShort());
                lc.setY(in.readShort());

                lc.onGround = in.readBoolean();
                lc.facingLeft = in.readBoolean();
                lc.airborne = in.readBoolean();
                
                lc.horizontalSpeed = in.readShort();
                lc.verticalSpeed = in.readShort();
                
                // Weapons
                lc.setHealth(in.readByte());
                lc.armor = in.readByte();

                lc.ammo[1] = in.readByte();
                lc.ammo[2] = in.readByte();
                
                lc.weaponAvailable[2] = in.readBoolean();
                // The saw and laser are always available; only the bazooka's availability is
                // saved.
                lc.weaponAvailable[1] = true;
                lc.weaponAvailable[0] = true;

                lc.weapon = in.readByte();
                lc.pendingWeapon = in.readByte();
                lc.animFrame = in.readShort();
                lc.attackCooldown = in.readByte();
                lc.respawnTimer = in.readByte();

                switch (in.readByte()) {
                    case 0: lc.animTable = null; break;
                    case 1: lc.animTable = deathAnim; break;
                    case 2: lc.animTable = goreAnimA; break;
                    case 3: lc.animTable = goreAnimB; break;
                    case 4: lc.animTable = crushAnim; break;
                }

                lc.carrying = in.readBoolean();
                lc.flying = in.readBoolean();
                
                // Riding state
                lc.riding = in.readBoolean();
                lc.linkedSlot = in.readByte();

                // Other
                lc.targetX = in.readShort();
                lc.previousNode = in.readShort();
                lc.currentNode = in.readShort();
                lc.seeking = in.readBoolean();
                lc.mode = in.readByte();
                lc.goalX = in.readShort();
                lc.goalY = in.readShort();
                
                // Spawn lists and flag sprites are not saved; they are recomputed from side and
                // mode as startGame sets them.
                lc.spawns = lc.side != teamA && gameMode != 0 ? spawnsB : spawnsA;
                if (gameMode == 1) lc.spriteBaseA = lc.side == teamA ? 99 : 111;
                
                lc.spriteBaseB = lc.side == teamA ? 105 : 117;
            }
            
            // The saved count is the last used slot, so bulletCount + 1 entries follow.
            bulletCount = in.readShort();
            for (int i = 0; i <= bulletCount; i++) {
                bulletOwner[i] = in.readByte();
                bulletType[i] = in.readByte();
                bulletTargetX[i] = in.readShort();
                bulletVx[i] = in.readByte();
                bulletX[i] = in.readShort();
                bulletY[i] = in.readShort();
            }
            
            // Effects and laser trails are not saved and start empty.
            effectMax = -1;
            trailHead = 0;
            trailTail = 0;
        } catch (Exception ex) {}
        
        // Camera is centred on the player's position with the same offsets as setupActor, and
        // changeState(104) will force a full tile redraw.
        cameraX = player.x - 64;
        cameraY = player.y - 74;
        
        setState(104);

        updateHudTeams();
    }
    
    private final static void loadLevel() {
        // Loads level levelIndex from a resource named by its number. It builds tiles and movement
        // flags, items, lifts, the node graph, spawns, the platform, the flight area and landing
        // lists, then the edge tables. Any read error leaves the rest at whatever state it
        // reached.
        MusicPlayer.stopAll();
        introMusic = null;

        // Old edge tables are released before loading to free memory.
        leftEdge = null;
        rightEdge = null;

        try {
            // Set before reading, so the map counts as loaded even if reading fails part way.
            mapLoaded = true;
            mapBytes = null;
            mapFlags = null;
            System.gc();
            
            InputStream in = displayCanvas.getClass().getResourceAsStream("" + levelIndex);
            DataInputStream stream = new DataInputStream(in);
            
            // Static map
            mapCols = stream.readShort();
            // Format begins with the column and row counts as shorts, then one tile byte per cell,
            // row by row.
            mapRows = stream.readShort();

            // Spare rows and columns stay zero; mapFlags gets four extra rows.
            mapBytes = new byte[mapRows + 1][mapCols + 1];
            mapFlags = new byte[mapRows + 4][mapCols + 1];

            byte tile;
            int r, c;

            // Flags must be built top-down, since each cell looks at the cell above it.
            for (r = 0; r < mapRows; r++) {
                for (c = 0; c < mapCols; c++) {
                    // Negative tile indices are treated as empty
                    if ((tile = stream.readByte()) < 0) tile = 0;

                    mapBytes[r][c] = tile;
                    // Solid tiles get bits 0 and 1. An open tile directly under a solid one gets
                    // bit 1 only, so the body cell that moveHorizontal and moveVertical test is
                    // blocked there. Other open tiles get 0.
                    mapFlags[r][c] = (byte)  (walkable[tile] ? r != 0 && (mapFlags[r - 1][c] & (1 << 0)) != 0 ? (1 << 1) : 0 : (1 << 0) | (1 << 1));
                }

                // Ledge bits for row r need the cell two rows up to be free of bit 1, as headroom
                // for a jump.
                if (r >= 2) {
                    for (c = 0; c < mapCols; c++) {
                        if ((mapFlags[r - 2][c] & (1 << 1)) != 0) continue;

                        // Ledge two tiles to the left
                        if (c >= 2 && (mapFlags[r][c - 2] & (1 << 0)) != 0) {
                            // Bit 2 marks ground two columns left; bit 4 adds that the column
                            // beyond it has no ground.
                            mapFlags[r][c] |= (1 << 2);

                            if (c >= 3 && (mapFlags[r][c - 3] & (1 << 0)) == 0) {
                                mapFlags[r][c] |= (1 << 4);
                            }
                        }

                        // Ledge two tiles to the right
                        if (c < mapCols - 2 && (mapFlags[r][c + 2] & (1 << 0)) != 0) {
                            // Bits 3 and 5 are the same for the right side.
                            mapFlags[r][c] |= (1 << 3);

                            if (c < mapCols - 3 && (mapFlags[r][c + 3] & (1 << 0)) == 0) {
                                mapFlags[r][c] |= (1 << 5);
                            }
                        }
                    }
                }

                // Edges of map are solid
                mapFlags[r][0] |= (1 << 1);
                // Outer columns always block movement, so actors can never walk off the sides.
                mapFlags[r][mapCols - 1] |= (1 << 1);
            }
            System.gc();
            
            // Items
            levelItemCount = stream.readShort();

            // Items are read with a type, x, y and row; they must already be sorted by x for the
            // searches.
            for (int i = 0; i < levelItemCount; i++) {
                itemType[i] = stream.readByte();
                itemX[i] = stream.readShort();
                itemY[i] = stream.readShort();
                // For types 2 and up the file row is replaced by the tile row of the item's y;
                // lift cars (type 1) and type 0 keep the stored value.
                itemRow[i] = stream.readShort();

                // Pre-compute the row
                if (itemType[i] >= 2) itemRow[i] = (short) (itemY[i] >> 4);
            }

            // The respawn queue starts empty.
            eventTail = 0;
            eventHead = 0;
            System.gc();
            
            liftItemCount = 0;

            // A lift is three consecutive items: the car (type 1) followed by its upper stop and
            // its lower stop.
            for (int i = 0; i < levelItemCount; i++) {
                switch (itemType[i]) {
                    case 1:
                        // Lift: start at one of its two stops
                        if (randomMask(1) == 0) {
                            // The car starts at one stop chosen at random, and that stop becomes
                            // type 16, ready to board.
                            itemType[i + 1] = 16;
                            itemY[i] = itemY[i + 1];
                        } else {
                            itemType[i + 2] = 16;
                            itemY[i] = itemY[i + 2];
                        }

                        // Car link -1 means no rider and speed 0; each stop links to the other
                        // stop and stores the car's index in its timer.
                        itemLink[i] = -1;
                        itemTimer[i] = 0;

                        itemLink[i + 1] = (short) (i + 2);
                        itemTimer[i + 1] = i;
                        itemLink[i + 2] = (short) (i + 1);
                        itemTimer[i + 2] = i;

                        liftItems[liftItemCount++] = (byte) i;
                        liftItems[liftItemCount++] = (byte) (i + 1);
                        liftItems[liftItemCount++] = (byte) (i + 2);
                        break;
                    case 5:
                        // Health items start hidden when setting 3 is on; they never enter the
                        // respawn queue, so they stay hidden.
                        if (settings[3] != 0) itemType[i] |= 0x40;
                        break;
                }
            }
            System.gc();
            
            // Nodes
            short nodeCount = stream.readShort();
            // Each node is a type, x, y, three neighbour links and a flag byte.
            nodeType = new byte[nodeCount];
            nodeX = new short[nodeCount];
            nodeY = new short[nodeCount];
            neighborA = new short[nodeCount];
            neighborB = new short[nodeCount];
            neighborC = new short[nodeCount];
            nodeFlags = new byte[nodeCount];

            for (int i = 0; i < nodeCount; i++) {
                nodeType[i] = stream.readByte();
                nodeX[i] = stream.readShort();
                nodeY[i] = stream.readShort();
                neighborA[i] = stream.readShort();
                neighborB[i] = stream.readShort();
                neighborC[i] = stream.readShort();
                nodeFlags[i] = stream.readByte();
            }

            // Spawn points
            short countA = stream.readShort();
            // Spawn node lists for side A and then side B.
            spawnsA = new short[countA];
            for (int i = 0; i < countA; i++) spawnsA[i] = stream.readShort();

            short countB = stream.readShort();
            spawnsB = new short[countB];
            for (int i = 0; i < countB; i++) spawnsB[i] = stream.readShort();

            // Platform state
            platformLeftX = stream.readShort();
            // Platform stops and height; a level without a platform gives a platformY of 0.
            platformRightX = stream.readShort();
            platformY = stream.readShort();

            // The platform is 78 pixels wide, 39 each side of platformX. The inner and outer marks
            // are 39 and 42 pixels from each stop, for the AI's wait test.
            platformInnerL = platformLeftX - 39;
            // Wait marks lie 39 and 42 pixels beyond each stop, outside the 39-pixel half-width
            // used by the crush test.
            platformOuterL = platformInnerL - 3;
            platformOuterR = platformRightX + 39;
            platformInnerR = platformOuterR + 3;

            // The platform starts waiting at a random stop, with speed 1 as a one-tick countdown.
            platformSpeed = 1;
            platformState = 0;
            platformX = randomMask(1) == 0 ? platformLeftX : platformRightX;
            platformRider = null;
            // The platform is drawn only while the camera's y is between 156 pixels above the
            // platform and the platform's own y.
            platformMinY = platformY - 40 - 116;
            platformMaxY = platformY;

            // Flight bounds
            boundLeft = stream.readShort();
            // minX and maxX are inset 16 pixels for AI goals, and boundTop is moved 32 pixels down
            // from the stored value.
            minX = boundLeft + 16;
            boundTop = stream.readShort() + 32;
            boundRight = stream.readShort();
            maxX = boundRight - 16;
            boundBottom = stream.readShort();

            // Landing node counts for each side, followed by pairs of (node, exit item).
            final short nodesA = stream.readShort();
            final short nodesB = stream.readShort();
            final int total = nodesA + nodesB;
            
            landingNodes = new int[total];
            teamANodes = new int[nodesA];
            teamBNodes = new int[nodesB];
            landingExits = new int[total];
            
            int locations = 0;
            for (int i = 0; i < nodesA; ) {
                // landingNodes keeps team A's landing nodes first, then team B's, each with its
                // exit item index in landingExits.
                landingNodes[locations] = teamANodes[i++] = stream.readShort();
                // Each landing entry stores the exit item index that landAtExit places the actor
                // on.
                landingExits[locations++] = stream.readShort();
            }
            
            for (int i = 0; i < nodesB; ) {
                landingNodes[locations] = teamBNodes[i++] = stream.readShort();
                landingExits[locations++] = stream.readShort();
            }
            stream.close();
            
            // No flag is carried at the start.
            teamFlags = new boolean[2];
            lastSpawn = -1;

        } catch (Exception e) {}

        // Level size in pixels
        mapPixW = mapCols << 4;
        // The camera's limits keep a 128x116 view inside the level, leaving the bottom 12 screen
        // pixels to the HUD.
        mapPixH = mapRows << 4;
        boundMaxX = mapPixW - 128;
        boundMaxY = mapPixH - 116;

        // Nearest solid column to the left and right of each tile
        leftEdge = new byte[mapRows + 4][mapCols + 1];
        // The edge tables cover the same padded rows as mapFlags.
        rightEdge = new byte[mapRows + 4][mapCols + 1];
        
        int r, c;

        // Nearest solid column on each side of every cell. For a row with solid columns 3 and 9,
        // column 6 gets leftEdge 3 and rightEdge 9, and a solid column points at itself.
        for (r = 0; r < mapRows + 4; r++) {
            leftEdge[r][0] = 0;

            for (c = 1; c < mapCols; c++) {
                leftEdge[r][c] = (mapFlags[r][c] & (1 << 0)) == 0 ? leftEdge[r][c - 1] : (byte) c;
            }

            // Past the last column the right edge is mapCols.
            rightEdge[r][mapCols] = (byte) mapCols;

            for (c = mapCols - 1; c >= 0; c--) {
                rightEdge[r][c] = (mapFlags[r][c] & (1 << 0)) == 0 ? rightEdge[r][c + 1] : (byte) c;
            }
        }
    }
    
    private final static void setDifficulty(final int mode) {
        // Sets difficulty 0..4 and the matching AI shoot and jump chances.
        difficulty = mode;
        shootChance = shootChanceTable[difficulty];
        jumpChance = jumpChanceTable[difficulty];
    }
    
    private final static void startGame() {
        // Starts a new match from the menu settings: difficulty, level, actors with sides, groups
        // and spawns, score target. It also clears rockets, trails and effects.
        setDifficulty(settings[6]);

        // Store options and drop the old saved game
        saveOptions();
        // A new match makes any old save stale.
        deleteRecord("rt_save");
        loadLevel();
      
        if (gameMode == 0) {
            // Free-for-all: 1 to 4 actors, each in its own group and scoring slot, all spawning
            // from spawnsA at distinct spawn points.
            int length = spawnsA.length;
            
            actorCount = settings[9] + 1;
            scoreCount = actorCount;
            
            // Pick unique positions for each actor
            final int[] spawns = pickDistinct(length, actorCount, -1);
            
            // Pick unique colours for actors, the player's first
            final int[] sides = pickDistinct(4, actorCount, settings[12]);

            Actor lc;
            for (int i = 0; i < actorCount; i++) {
                lc = actors[i];
                lc.spawns = spawnsA;
                lc.setSide(sides[i]);
                // Set before spawning: spawnActor picks the first path by this mode
                lc.mode = 2;
                // Mode 2 must be set before spawnActor, whose chooseNextNode picks the first leg
                // by mode.
                spawnActor(lc, spawns[i]);
                
                // Every actor is its own team
                lc.group = i;
                // Each slot is coloured by its actor's side.
                scoreTeams[i] = sides[i];
            }

            // Score target is the setting times 5.
            scoreTarget = scoreCount == 0 ? 0 : settings[21] * 5;
        } else {
            // 1 or 2 vs 2
            actorCount = settings[18] == 1 ? 4 : 1;
            // Team match: setting 18 chooses four actors in two groups of two, or the player alone
            // with one scoring slot.
            scoreCount = settings[18] == 1 ? 2 : 1;
            // Actors 0 and 1 take side setting 15 and actors 2 and 3 the other side.
            int side = settings[15];

            scoreTeams[0] =  side;
            scoreTeams[1] = side ^ 1;

            for (int i = 0; i < actorCount; i++) {
                if (i == 2) side = side ^1;
                Actor lc = actors[i];
                lc.setSide(side);
                lc.spriteBaseA = side == 0 ? 99 : 111;
                lc.spriteBaseB = side == 0 ? 105 : 117;
                lc.spawns = side == 0 ? spawnsA : spawnsB;

                // Groups are 0 for actors 0 and 1, and 1 for actors 2 and 3; mode 0 is the default
                // order.
                lc.group = i / 2;
                lc.mode = 0;
            }

			// Alone the player just respawns at random; otherwise each pair gets two distinct
			// spawns from its side's list.
			if (actorCount == 1) {
                resetActor(player);
            } else {
                int[] starts = pickDistinct(player.spawns.length, 2, -1);
                spawnActor(player, starts[0]);
                spawnActor(actors[1], starts[1]);
                
                int[] starts2 = pickDistinct(actors[2].spawns.length, 2, -1);
                spawnActor(actors[2], starts2[0]);
                spawnActor(actors[3], starts2[1]);
            }
			
			// Team matches end at the raw capture setting.
			scoreTarget = scoreCount == 0 ? 0 : settings[24];
        }
        effectMax = -1;
        // -1 marks the rocket list empty.
        bulletCount = -1;
        trailHead = 0;
        trailTail = 0;

        updateHudTeams();
        // Scores are zeroed after updateHudTeams, which for several actors only sets hudDirty, so
        // the first frame draws the zeros.
        for (int i = 0; i < 4; i++) scores[i] = 0;
    }

    private final static int binarySearchRight(final int x) {
        // Index of the last item whose x is below the given x
        int lo = -1;
        // Returns the largest index whose itemX is below x, or -1. With item x values 10, 30, 50
        // and x = 40 it returns 1; for x = 5 it returns -1.
        int hi = levelItemCount - 1;

        while (lo < hi) {
            // Rounding mid upward keeps the loop moving when lo + 1 == hi.
            int mid = (lo + hi + 1) >> 1;
            if (itemX[mid] < x) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }

        return lo;
    }

    private final static int findItemIndex(final int index, final int x) {
        // Gives the same answer as binarySearchRight but steps from a previous answer; it is cheap
        // when x moves only a few pixels per tick.
        int i = index;

        // Moves right while the next item is still below x, or left while the current one is above
        // x.
        if (i < 0 || itemX[i] < x) {
            while (i < levelItemCount - 1 && itemX[i + 1] < x) i++;
        } else {
            while (i >= 0 && itemX[i] > x) i--;
        }

        return i;
    }
    
    // Place actor on level, setting all movement state to default
    private final static void setupActor(final Actor lc, final int x, final int y) {
        // Places an actor on the map at (x, y) in a standing state, with the respawn effect; for
        // the player the camera jumps to it.
        lc.setX(x);
        lc.setY(y);

        lc.animFrame = 0;
        if (lc == player) {
            // Player teleports redraw the whole tile buffer, since the camera may jump many tiles.
            viewReset = true;
            cameraX = player.x - 64;
            cameraY = player.y - 74;
        }

        lc.onGround = true;
        lc.linkedSlot = -1;

        // Facing is random, and the item window spans 12 pixels to either side of the actor for
        // pickups.
        lc.facingLeft = randomRange(0, 1) == 0;
        lc.itemLo = binarySearchRight(x - 12);
        lc.itemHi = binarySearchRight(x + 12);
        lc.respawnTimer = 0;
        lc.animTable = null;
        lc.flying = false;
        lc.riding = false;

        // Respawn effect
        queueRandomSmoke(lc.x, lc.y);
        // The respawn sound plays only if the middle effect was queued, meaning it is near the
        // screen.
        if (queueRandomSmoke(lc.x, lc.y - 8)) respawnMusic.play();
        queueRandomSmoke(lc.x, lc.y - 16);
    }

    // Reset actor's variables and place at the given spawn point
    private final static void spawnActor(final Actor lc, final int spawn) {
        // Resets health, armour and weapons to the starting loadout: saw and laser, 25 laser
        // shots, no rockets.
        lc.weaponAvailable[0] = true;
        lc.weaponAvailable[1] = true;
        lc.weaponAvailable[2] = false;
        
        lc.ammo[1] = 25;
        lc.ammo[2] = 0;

        lc.weapon = 1;
        // -1 means no weapon change is pending.
        lc.pendingWeapon = -1;
        lc.attackCooldown = 0;
        lc.setHealth(100);
        lc.armor = 0;
        lc.carrying = false;
        
        // lc.spawns holds the spawn node ids for this actor's side.
        final short start = lc.spawns[spawn];

        // The spawn node is both ends of the path, so chooseNextNode starts the first leg from it.
        lc.currentNode = start;
        lc.previousNode = start;
        chooseNextNode(lc);
        setupActor(lc, nodeX[start], nodeY[start]);
    }

    // Respawn an actor at a random spawn point
    private static void resetActor(final Actor lc) {
        // Leave the lift being ridden
        if (lc.riding) {
            // Releases the lift car's rider link and the platform, so neither keeps moving a
            // respawned actor.
            if (lc.linkedSlot >= 0) itemLink[lc.linkedSlot] = -1;
            if (platformRider == lc) platformRider = null;
        }

        // Picks a random spawn point from the actor's list, then calls spawnActor.
        int spawn = randomBelow(lc.spawns.length);

        // Try once to avoid the last used spawn point
        if (gameMode == 0 && spawn == lastSpawn) spawn = randomBelow(lc.spawns.length);
        // Only one retry, so repeating the last spawn stays possible.
        lastSpawn = spawn;

        spawnActor(lc, spawn);
    }

    private final static void killActor(final int attacker, final Actor actor, final boolean scored) {
        // Count a kill for the attacker, or a penalty for killing oneself
        if (gameMode == 0 && scored) {
            // In free-for-all, groups equal actor indices, so a death caused by one's own group
            // costs a point and any other gives the attacker one.
            if (actor.group == attacker) scores[attacker]--;
            else scores[attacker]++;
            
            hudDirty = true;
        }

        // Drop flag
        dropFlag(actor, false);

        // Health 0 together with a death animation or fall timer from the caller drives the
        // respawn.
        actor.setHealth(0);
        actor.attackCooldown = 0;
    }


    private final static void hurtActor(final int attacker, final Actor actor, final int damage, final boolean gory) {
        // Applies damage and handles death, choosing a fall for flyers or a death animation on
        // foot.
        if (actor.armor > 0) {
            // Armour absorbs part of the damage
            int med = damage >> 2;
            // Armour takes a random 25% to 75% of the hit, capped at what is left. For damage 40
            // with 50 armour it takes 10..30, and health loses the rest.
            int armorHit = Math.min(randomRange(med, damage - med), actor.armor);
            actor.armor -= armorHit;
                        
            actor.setHealth(actor.health - damage + armorHit);
        } else {
            actor.setHealth(actor.health - damage);
        }
                    
        int anim;

        // Only this path marks a kill as scored; actors killed again while already at 0 health are
        // not reached.
        if (actor.health <= 0) {
            deathMusic.play();
            killActor(attacker, actor, true);

            // A flying actor falls with a 15-tick timer instead of a death animation.
            if (actor.flying) {
                // Flying victims fall for 15 ticks in flyActor before respawning.
                actor.respawnTimer = 15;
            } else {
                // Gore needs both a gory weapon and setting 0 on, and then shows in two of three
                // cases, split evenly between the two gore tables.
                if (!gory || settings[0] == 0 || (anim = randomBelow(3)) == 0) {
                    actor.setAnimTable(deathAnim);
                } else if (anim == 1) {
                    actor.setAnimTable(goreAnimA);
                } else {
                    actor.setAnimTable(goreAnimB);
                }
            }
        }
    }

    // Move horizontally, stopping at walls
    private final static void moveHorizontal(final Actor lc, final int dx, final int frame) {
        // Moves horizontally by dx and tests the body cell (the row above the feet) in the new
        // column. If it blocks, the actor is pushed back to that tile's edge, which sets wallHit.
        wallHit = false;

        lc.setX(lc.x + dx);

        if (dx < 0) {
            if ((mapFlags[lc.row - 1][lc.col] & (1 << 1)) != 0) {
                // Moving left, + binds before &, so x snaps to the start of the next tile: from x
                // 37 in a blocked column 2, (37 + 16) & ~15 = 48.
                lc.setX(lc.x + 16 & ~0xF);
                lc.animFrame = frame;
                lc.horizontalSpeed = -1;
                wallHit = true;
            }
        } else {
            if ((mapFlags[lc.row - 1][lc.col] & (1 << 1)) != 0) {
                // Moving right, x snaps to the last pixel of the previous tile: from x 50 in a
                // blocked column 3, (50 - 16) | 15 = 47.
                lc.setX(lc.x - 16 | 0XF);
                lc.animFrame = frame;
                lc.horizontalSpeed = 1;
                wallHit = true;
            }
        }
    }

    private final static void moveVertical(final Actor lc, final int amount) {
        // Moves vertically: rising stops under a blocking tile; falling lands on the first tile
        // with bit 1, or kills an actor that falls 40 pixels below the level.
        lc.setY(lc.y + amount);

        if (amount < 0) {
            // Rising - stop at the ceiling
            if ((mapFlags[lc.row - 1][lc.col] & (1 << 1)) != 0) {
                // Snaps y to the next tile boundary below the ceiling and stops the rise.
                lc.setY(lc.y + 16 & ~0xF);
                lc.verticalSpeed = 0;
            }
        } else {
            // Fell off the bottom of the level
            if (lc.y > mapPixH + 40) {
                // A fall death is charged to the actor's own group, a point lost in free-for-all,
                // and scored only if the actor was still alive.
                killActor(lc.group, lc, lc.health > 0);
                resetActor(lc);
                return;
            }
            
            // Land
            if ((mapFlags[lc.row][lc.col] & (1 << 1)) != 0) {              
                // Snaps the feet to the tile top; computer actors then check whether the landing
                // fits their path.
                lc.setY(lc.y & ~0xF);

                if (lc.index != 0) updateNode(lc);
            }
        }
    }

    private static final int scanLeft(final int x, final int rowY, final int limit) {
        // Shot end point to the left, stopped by walls and range
        int result = (leftEdge[rowY >> 4][x >> 4] << 4) + 16;
        // End x of a leftward shot: the right side of the nearest solid column on the shot's row,
        // at least one pixel left of x, and no further than limit. From x 100 with leftEdge 3, (3
        // << 4) + 16 = 64 and max(64, 4) = 64.
        if (result >= x) result = x - 1;

        return Math.max(result, x - limit);
    }

    private static final int scanRight(final int x, final int rowY, final int limit) {
        // Shot end point to the right, stopped by walls and range
        int result = rightEdge[rowY >> 4][x >> 4] << 4;
        // Rightward shots end at the left side of the nearest solid column, at least one pixel
        // right of x, capped at x + limit.
        if (result <= x) result = x + 1;

        return Math.min(result, x + limit);
    }

    private final static Actor findActorAt(final Actor lc, final int startX, int endX, final int y) {
        // Returns the nearest living enemy whose x lies between startX and endX and whose body
        // spans y, the 32 pixels above its feet.
        Actor result = null;

        for (int i = 0; i < actorCount; i++) {
            final Actor target = actors[i];
            // Only hit people on different team
            if (target.group == lc.group) continue;

            if (target.health <= 0) continue;
            // Between the endpoints and at body height
            if (target.x < startX ^ target.x < endX) {
                if (y > target.y || y < target.y - 32) continue;
                result = target;
                endX = target.x;
            }
        }

        return result;
    }

    private final static void takeFlag(final Actor actor, final int item, final int side) {
        // Take flag
        alarmMusic.play();
        // The home flag item turns into its taken-flag type, 20 for side A and 21 for side B.
        itemType[item] = (byte) (side == teamA ? 20 : 21);

        // Marks the opposing group's flag as carried, then rechecks the team strategy.
        teamFlags[actor.group ^ 1] = true;

        actor.carrying = true;
        updateTeamStrategy();
    }

    private final static void dropFlag(final Actor lc, final boolean point) {
        // Ends a carry: it puts the flag item back home and, when point is set, scores a capture
        // for the carrier's group.
        if (!lc.carrying) return;
        
        lc.carrying = false;

        int takenType = 21;
        int homeType = 11;

        // The carried flag belongs to the other side, so its taken and home types come from side ^
        // 1.
        if ((lc.side ^ 1) == teamA) {
            takenType = 20;
            homeType = 10;
        }

        teamFlags[lc.group ^ 1] = false;

        // Put the flag back
        for (int i = 0; i < levelItemCount; i++) {
            // Only the first item of the taken type is restored, since each side has one flag.
            if (itemType[i] == takenType) {
                itemType[i] = (byte) homeType;
                break;
            }
        }

        // Scored point
        if (point) {
            captureMusic.play();

            scores[lc.group]++;
            hudDirty = true;
        }

        updateTeamStrategy();
    }

    // Movement of an actor in flight
    private final static void flyActor(final Actor lc, final int move) {
        // Advances a flying actor for one tick from its key mask: it accelerates and applies drag,
        // clamps to the flight area, lands through exits, fires the laser, and updates its item
        // window. Dying flyers fall and respawn.
        int buttons = move;

        // Fall while dying
        if (lc.health <= 0) {
            // Dying flyers are forced downward, and their timer set by hurtActor counts the fall.
            buttons = (1 << 6);

            if (--lc.respawnTimer == 0) {
                resetActor(lc);
                return;
            }

            // Alternating glow and blood effects scatter around the falling body.
            queueSmoke(lc.x + randomRange(-16, 16), lc.y - randomRange(0, 32), 32, (tickCount & 1) == 0 ? glowFrames : bloodFrames);
        }
        
        int ny;
        int nx;

        // Vertical acceleration
        if ((buttons & 2) != 0) {
            // Vertical speed is in 1/256 pixels per tick, changing by 256 per held tick up to 5
            // px/tick each way, and decaying by 128 per tick when neither key is held.
            lc.verticalSpeed = Math.max(lc.verticalSpeed - 256, -1280);
        } else if ((buttons & 64) != 0) {
            lc.verticalSpeed = Math.min(lc.verticalSpeed + 256, 1280);
        } else {
            // Slow down
            if (lc.verticalSpeed < 0) {
                lc.verticalSpeed = Math.min(lc.verticalSpeed + 128, 0);
            } else {
                lc.verticalSpeed = Math.max(lc.verticalSpeed - 128, 0);
            }
        }

        // Horizontal acceleration
        if ((buttons & 4) != 0) {
            // Horizontal flight allows up to 7 px/tick, and pressing a direction also sets the
            // facing.
            lc.horizontalSpeed = Math.max(lc.horizontalSpeed - 256, -1792);
            lc.facingLeft = true;
        } else if ((buttons & 32) != 0) {
            lc.horizontalSpeed = Math.min(lc.horizontalSpeed + 256, 1792);
            lc.facingLeft = false;
        } else {
            // Friction
            if (lc.horizontalSpeed < 0) {
                lc.horizontalSpeed = Math.min(lc.horizontalSpeed + 128, 0);
            } else {
                lc.horizontalSpeed = Math.max(lc.horizontalSpeed - 128, 0);
            }
        }

        int speed = lc.horizontalSpeed >> 8;

        // Only whole pixels move each tick, so drag below 256 leaves the actor still.
        ny = lc.y + (lc.verticalSpeed >> 8);

        // Keep within flight bounds
        if (ny < boundTop) {
            ny = boundTop;
            lc.verticalSpeed = 0;
        } else if (ny > boundBottom) {
            ny = boundBottom;
            lc.verticalSpeed = 0;
        }

        nx = lc.x + speed;

        // Meeting a side bound stops horizontal motion; pushing on into it lands at a landing node
        // beyond that bound within 16 pixels of the actor's height.
        if (nx < boundLeft) {
            nx = boundLeft;
            lc.horizontalSpeed = 0;
            
            // Land on a node beyond the left bound
            if ((buttons & 4) != 0) {
                for (int i = 0; i < landingNodes.length; i++) {
                    int node = landingNodes[i];
                    if (nodeX[node] < boundLeft && Math.abs(lc.y - nodeY[node]) < 16) {
                        landAtExit(lc, landingExits[i], node);
                        return;
                    }
                }
            }
        } else if (nx > boundRight) {
            nx = boundRight;
            lc.horizontalSpeed = 0;

            // Land on a node beyond the right bound
            if ((buttons & 32) != 0) {
                for (int i = 0; i < landingNodes.length; i++) {
                    int node = landingNodes[i];
                    if (nodeX[node] > boundRight && Math.abs(lc.y - nodeY[node]) < 16) {
                        landAtExit(lc, landingExits[i], node);
                        return;
                    }
                }
            }
        }

        // The new position is set only when no landing happened.
        lc.setY(ny);
        lc.setX(nx);

        // Laser
        if (lc.attackCooldown > 0) {
            // 10 ticks between laser shots in flight.
            lc.attackCooldown--;
        } else if ((buttons & 256) != 0) {
            if (!lc.offscreen) laserMusic.play();

            // The beam runs from 24 pixels in front of the actor to the first wall or the 96-pixel
            // range, and stops at the first enemy between the two.
            final short y = trailY[trailHead] = (short) (lc.y - 7);
            int shootBlockX;
            
            int x;

            if (lc.facingLeft) {
                x = lc.x - 24;
                shootBlockX = scanLeft(x, y, 96);
            } else {
                x = lc.x + 24;
                shootBlockX = scanRight(x, y, 96);
            }

            Actor target;
            if ((target = findActorAt(lc, x, shootBlockX, y)) != null) {
                shootBlockX = target.x;

                // Flight lasers deal 20 to 40 damage and never use gore.
                hurtActor(lc.group, target, randomRange(20, 40), false);
                queueSpark(shootBlockX, y);
            }

            // Every shot leaves a trail in the ring, and tick drops it after 4 ticks.
            trailX[trailHead] = (short) x;
            trailEndX[trailHead] = (short) shootBlockX;
            trailTime[trailHead] = tickCount;
            trailColor1[trailHead] = 0xFFFF66;
            trailColor2[trailHead] = 0XDDDD00;

            if (++trailHead >= 10) trailHead = 0;

            lc.attackCooldown = 10;
        }

        // The camera is pushed along with the player so the view keeps up at flight speeds.
        if (lc == player) cameraX += speed;

        // The item window follows the actor, so exits and pickups keep being found.
        lc.itemHi = findItemIndex(lc.itemHi, lc.x + 12);
        lc.itemLo = findItemIndex(lc.itemLo, lc.x - 12);
    }

    // Leave the level through an exit and start flying
    private final static void leaveByExit(final Actor lc, final int exit) {
        // Puts an actor into flight just outside an exit, 16 pixels beyond the exit's x, facing
        // back into the flight area, then picks a first goal.
        boolean right = itemX[exit] > boundRight;

        lc.flying = true;
        lc.horizontalSpeed = 0;
        lc.verticalSpeed = 0;
        lc.x = itemX[exit] + (right ? 16 : -16);

        lc.facingLeft = right;

        lc.attackCooldown = 0;
        // -1 marks free flight for pickTarget.
        lc.currentNode = -1;
        pickTarget(lc);
    }

    // Land from flight at an exit
    private final static void landAtExit(final Actor lc, final int exit, final int node) {
        // Ends a flight at an exit item: the actor stands one pixel outside the exit on the side
        // of the bound it crossed, facing back, and starts its path at the landing node.
        boolean left = itemX[exit] < boundLeft;
        lc.currentNode = node;
        lc.previousNode = node;
        lc.setX(itemX[exit] + (left ? -1 : 1));
        lc.setY(itemY[exit]);

        // Clears the hidden bit of the exit, which stepActor set when the exit was used.
        itemType[exit] &= 63;

        lc.horizontalSpeed = 0;
        lc.verticalSpeed = 0;

        lc.onGround = true;
        lc.animFrame = 0;

        lc.facingLeft = left;

        lc.flying = false;
        lc.attackCooldown = 0;

        chooseNextNode(lc);
    }

    // Movement of an actor on foot
    private static final void stepActor(final Actor actor, final int move) {
        // Advances an actor on foot for one tick from its key mask: weapon switching, jump and
        // fall or walk, the death animation, attacks and shots, and item pickups, exits, lifts,
        // flags and the platform.
        int buttons = move;

        // Switch to a requested weapon once the attack is over
        if (actor.pendingWeapon >= 0 && actor.attackCooldown == 0) {
            // A requested weapon is taken only between attacks, and the request is dropped even if
            // the weapon has no ammo.
            if (actor.hasAmmo(actor.pendingWeapon)) actor.weapon = actor.pendingWeapon;
            actor.pendingWeapon = -1;
        }

        // Riding a lift: fire only
        if (actor.riding) buttons &= (1 << 8);

        // Dead characters cannot do anything
        if (actor.health <= 0) buttons = 0;
        // Riders keep only FIRE; dead actors lose all keys.
        int moving = 0;

        // Dying characters can only fire
        if (actor.respawnTimer > 0) buttons &= (1 << 8);

        // On foot horizontalSpeed is whole pixels per tick (±3 when walking), unlike the 1/256
        // units used in flight.
        int speed;
        int horizSpeed;

        // Jumping or falling: leaving the ground drops any lift link.
        if (!actor.onGround || (buttons & (1 << 1)) != 0) {
            // Jumping or falling
            actor.linkedSlot = -1;

            if (actor.onGround) {
                actor.verticalSpeed = 0;

                if ((buttons & (1 << 1)) != 0) {
                    actor.setAnimState(3);
                    // A jump starts at -2560, 10 px/tick upward; airborne marks that the jump key
                    // is still held.
                    actor.verticalSpeed = -2560;
                    actor.airborne = true;
                }
            }

            // Releasing the jump key at any time clears airborne, which triples gravity while
            // still rising, so short presses give short jumps.
            if ((buttons & (1 << 1)) == 0) actor.airborne = false;

            if ((buttons & (1 << 2)) != 0) {
                actor.facingLeft = true;
            }

            if ((buttons & (1 << 5)) != 0) {
                actor.facingLeft = false;
            }

            // Gravity, stronger while rising with the jump key released
            speed = (actor.verticalSpeed += !actor.airborne && actor.verticalSpeed < 0 ? 0x300 : 0x100) >> 8;
            // Fall speed in pixels is clamped to ±10 per tick.
            horizSpeed = actor.horizontalSpeed;
            
            if (speed < -10) speed = -10;
            if (speed > 10) {
                speed = 10;
                // Above 2560 the horizontal drift is scaled by 2560 / verticalSpeed; at 3840 a
                // drift of 3 becomes 2 pixels.
                if (actor.verticalSpeed > driftFallSpeed) {
                    horizSpeed = actor.horizontalSpeed * driftFallSpeed / actor.verticalSpeed;
                }
            }

            // Vertical move first: a landing snaps y before the wall test uses the new row.
            moveVertical(actor, speed);
            moveHorizontal(actor, horizSpeed, 0X1B);
            actor.animFrame = 0X1B;
        } else {
            if ((buttons & ((1 << 2) | (1 << 5))) != 0) {
                // Walking
                boolean left = false;
                // Walking is 3 pixels per tick; LEFT wins when both keys are held.
                actor.horizontalSpeed = 3;

                if ((buttons & (1 << 2)) != 0) {
                    left = true;
                    actor.horizontalSpeed = -3;
                }
                
                actor.setAnimRange(0X19, 0X24);
                actor.facingLeft = left;

                moveHorizontal(actor, actor.horizontalSpeed, 0X19);
                // A computer actor that walks into a wall looks for its nearest node again.
                if (wallHit && actor.index != 0) seekNearestNode(actor);

                moving = 1;
            } else {
                // Standing
                actor.setAnimRange(0, 0X18);
                actor.horizontalSpeed = 0;
            }

            // Standing or walking on the ground keeps vertical speed at zero.
            actor.verticalSpeed = 0;
        }

        if (actor.respawnTimer > 0) {
            // The death animation plays one table entry per tick with a falling index.
            actor.animFrame = actor.animTable[--actor.respawnTimer];

            // When the animation ends the actor respawns, but only on the ground; in the air the
            // timer stays at 1 until it lands.
            if (actor.health <= 0 && actor.respawnTimer == 0) {
                if (actor.onGround) {
                    resetActor(actor);
                } else {
                    // Keep falling
                    actor.respawnTimer = 1;
                }
            }
        }

        // Start an attack
        if ((buttons & (1 << 8)) != 0 && actor.attackCooldown == 0) {
            // An attack lasts as many ticks as the weapon's animation has entries, and its sound
            // is skipped when the actor is offscreen.
            actor.attackCooldown = animSets[actor.weapon].length;

            if (!actor.offscreen) musicSlots[actor.weapon].play();
        }

        // On the ground means riding, or feet exactly on a tile boundary above a ground tile.
        actor.onGround = actor.riding || (actor.y & 15) == 0 && (mapFlags[actor.row][actor.col] & (1 << 0)) != 0;

        // Walking off a ledge switches to the falling animation state.
        if (actor.onGround == false && moving != 0) {
            actor.setAnimState(1);
        }

        if (actor.attackCooldown > 0) {
            // The shot is fired when the counted-down cooldown reaches the weapon's firing frame.
            int max = --actor.attackCooldown;

            // Fire at the right frame of the weapon animation
            if (max == weaponCooldowns[actor.weapon]) {
                int x, y, velocity, shootBlockX;
                Actor target;
                
                switch (actor.weapon) {
                    case 0:
                        // Saw
                        x = actor.x;
                        // The saw reaches 24 pixels at a height 16 pixels above the feet, and does
                        // 20 to 50 damage that may be gory.
                        y = actor.y - 16;

                        if (actor.facingLeft) {
                            shootBlockX = scanLeft(x, y, 24);
                        } else {
                            shootBlockX = scanRight(x, y, 24);
                        }
                        
                        if ((target = findActorAt(actor, x, shootBlockX, y)) != null) {
                            hurtActor(actor.group, target, randomRange(20, 50), true);
                            queueSpark(target.x, y);
                        }
                        break;
                    case 1:
                        // Laser
                        actor.ammo[1]--;
                        // The laser beam starts at the muzzle of the current frame, reaches up to
                        // 96 pixels, and does 10 to 20 damage.
                        y = trailY[trailHead] = (short) (actor.y + muzzleY[actor.animFrame]);
                        
                        if (actor.facingLeft) {
                            x = actor.x - muzzleX[actor.animFrame];
                            shootBlockX = scanLeft(x, y, 96);
                        } else {
                            x = actor.x + muzzleX[actor.animFrame];
                            shootBlockX = scanRight(x, y, 96);
                        }
                        
                        if ((target = findActorAt(actor, x, shootBlockX, y)) != null) {
                            shootBlockX = target.x;
                            hurtActor(actor.group, target, randomRange(10, 20), false);
                            queueSpark(shootBlockX, y);
                        }
                        
                        trailX[trailHead] = (short) x;
                        trailEndX[trailHead] = (short) shootBlockX;
                        trailTime[trailHead] = tickCount;
                        trailColor1[trailHead] = 0xBBFFFF;
                        trailColor2[trailHead] = 0XEEEE;

                        if (++trailHead >= 10) trailHead = 0;
                        break;
                    case 2:
                        // Bazooka
                        actor.ammo[2]--;
                        y = actor.y + muzzleY[actor.animFrame] - 2;

                        if (actor.facingLeft) {
                            x = actor.x - muzzleX[actor.animFrame];
                            // Rockets fly at 5 px/tick and explode at the wall point found here,
                            // or on contact with an enemy.
                            velocity = -5;
                            shootBlockX = scanLeft(x, y, 96);
                        } else {
                            x = actor.x + muzzleX[actor.animFrame];
                            velocity = 5;
                            shootBlockX = scanRight(x, y, 96);
                        }

                        // Appends a rocket in the next slot; the 20 slots are not range-checked
                        // here.
                        bulletOwner[++bulletCount] = (byte) actor.group;
                        bulletType[bulletCount] = 56;

                        bulletX[bulletCount] = (short) x;
                        bulletY[bulletCount] = (short) y;
                        bulletVx[bulletCount] = (byte) velocity;
                        bulletTargetX[bulletCount] = (short) shootBlockX;
                        break;
                }
            }

            // Switch weapon when out of ammo
            if (max == 0) {
                // At the end of an attack with no ammo left the actor switches to the other gun (3
                // - 1 = 2, 3 - 2 = 1) if it has ammo, otherwise to the saw.
                if (!actor.hasAmmo(actor.weapon)) {
                    max = 3 - actor.weapon;
                    actor.weapon = actor.hasAmmo(max) ? max : 0;
                }
            }
        }

        // Dead actors neither pick up nor trigger items.
        if (actor.health <= 0) return;

        // Touch items
        int rightMax = actor.itemHi = findItemIndex(actor.itemHi, actor.x + 12);

        // Only items within 12 pixels on either side are checked, found incrementally from last
        // tick's window.
        for (int i = (actor.itemLo = findItemIndex(actor.itemLo, actor.x - 12)) + 1; i <= rightMax; i++) {
            final int type = itemType[i];
            // Types 0 and 1 (lift cars) and hidden items (0x40 set, tested below) never react;
            // unknown types fall to the default branch and are skipped.
            if (type < 2) continue;

            // The item must be on the actor's row or the row above it.
            if (itemRow[i] != actor.row && itemRow[i] + 1 != actor.row) continue;

            boolean has;

            switch (type) {
                case 2:
                case 3:
                    // Exit into the air
                    if (!actor.onGround || (buttons & (1 << 6)) == 0) return;
                    // An exit needs DOWN held while on the ground; otherwise the rest of the items
                    // are not checked this tick.
                    leaveByExit(actor, i);
                    break;
                case 4:
                    // Bazooka
                    has = actor.hasAmmo(2);
                    // A bazooka pickup is left in place only when no rockets were added and the
                    // actor already had some. Picking it up grants the weapon, and with no prior
                    // rockets requests a switch.
                    if (!actor.tryAddAmmo(2, 2) && has) return;

                    actor.weaponAvailable[2] = true;
                    if (!has) actor.pendingWeapon = 2;
                    break;
                case 5:
                    // Health
                    if (actor.health >= 100) return;
                    // Health heals 25 up to 100 and is left in place at full health.
                    actor.setHealth(Math.min(actor.health + 25, 100));
                    break;
                case 6:
                    // Rockets
                    has = actor.hasAmmo(2);
                    // Rocket pickups need room for more ammo.
                    if (!actor.tryAddAmmo(2, 2)) return;
                    if (!has) actor.pendingWeapon = 2;
                    break;
                case 7:
                    // Armour
                    int armor;
                    // Armour adds 25 up to 100.
                    if ((armor = actor.armor) >= 100) return;
                    actor.armor = Math.min(armor + 25, 100);
                    break;
                case 8:
                    // Switch immediately if we had no ammo
                    boolean noAmmo = actor.ammo[1] == 0 && actor.weapon == 0;

                    // Laser ammo adds 30, and switches to the laser if the actor was on the saw
                    // with none.
                    if (!actor.tryAddAmmo(1, 30)) return;
                    if (noAmmo) actor.pendingWeapon = 1;
                    break;
                case 9:
                    // Call the lift
                    if ((buttons & (1 << 6)) == 0) continue;

                    // Calling the lift: the far stop becomes 12 and this one 17, and tick then
                    // sends the car from the far stop to here.
                    final short otherStop = itemLink[i];

                    itemType[otherStop] = 12;
                    itemType[i] = 17;
                    continue;

                case 10:
                    // Touching your own base flag scores if you carry the enemy flag; touching the
                    // enemy's takes it.
                    if (actor.side == teamA) {
                        dropFlag(actor, true);
                        return;
                    }
                    takeFlag(actor, i, teamA);
                    return;

                case 11:
                    if (actor.side == teamB) {
                        dropFlag(actor, true);
                        return;
                    }
                    takeFlag(actor, i, teamB);
                    return;
                case 40:
                    // Step onto the moving platform
                    if (actor.onGround && platformState == 0 && platformX == itemX[i]) {
                        // The platform is boarded only while it rests at this stop; it then heads
                        // to the other stop after its speed ramps from 0.
                        platformRider = actor;
                        actor.riding = true;
                        platformState = itemX[i] == platformLeftX ? 2 : 1;
                        platformSpeed = 0;
                    }
                    return;
                case 16:
                    // Board the lift
                    if ((buttons & (1 << 6)) == 0) continue;
                    // Boarding needs DOWN, standing, and no attack in progress.
                    if (!actor.onGround || actor.attackCooldown > 0) continue;
                    // This stop's timer holds the car's item index and its link the other stop.
                    final int liftSlot = itemTimer[i];
                    final short slot = itemLink[i];
                    // The boarding stop becomes 12 and the far stop 17, so tick sends the car away
                    // from here.
                    itemType[i] = 12;
                    itemType[slot] = 17;

                    actor.riding = true;
                    actor.setX(itemX[i]);

                    actor.linkedSlot = liftSlot;
                    // The car's link holds the rider's index and its timer the speed, starting at
                    // 1.
                    itemLink[liftSlot] = (short) actor.index;
                    itemTimer[liftSlot] = 1;
                    break;
                default:

                    continue;
            }

            // Picked up: hide until respawn
            if (type <= 8) {
                // Used pickups and exits (types 2 to 8) hide for 250 ticks via bit 0x40, and join
                // the respawn ring in time order.
                itemTimer[i] = tickCount + 250;
                itemType[i] |= 0X40;

                eventQueue[eventTail] = (byte) i;
                if (++eventTail >= 50) eventTail = 0;

                // Only the player hears pickups.
                if (actor == player) pickupMusic.play();
            }
        }
    }

    // Move a rocket and explode it on impact
    private final static void updateBullet(final int index) {
        // Moves rocket index by its velocity. It explodes on touching a living enemy or on passing
        // its wall point, damaging everyone within 22 pixels; leaving the level just removes it.
        final short x;
        final short y;

        // Exhaust
        if ((tickCount & 3) == 0) {
            // Exhaust puffs every fourth tick.
            queueSmoke(bulletX[index], bulletY[index], 16, (randomMask(1) == 0) ? flashFrames : glowFrames);
        }

        x = bulletX[index];
        y = bulletY[index];

        final byte vx = bulletVx[index];
        // Advances the stored x and keeps the new value; the old x and y are used for the
        // explosion effects.
        final short nx = bulletX[index] += vx;

        // Left the level
        if (nx < 0 || nx > mapPixW) {
            // Type 0 frees the slot for compaction in tick.
            bulletType[index] = 0;
            return;
        }

        boolean explode = false;
        int shooter = bulletOwner[index];
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];

            if (a.health <= 0) continue;
            if (a.group == shooter) continue;

            // Direct hit: an enemy within 5 pixels horizontally whose 32-pixel body spans the
            // rocket's height.
            if (Math.abs(a.x - nx) < 6 && y <= a.y && y >= a.y - 32) {
                explode = true;
                break;
            }
        }

        // Passing the wall point: moving right, nx beyond the target; moving left, nx at or before
        // it.
        if (explode || ((vx < 0) ^ (nx > bulletTargetX[index]))) {
            int damage = randomRange(60, 100);

            // Damage nearby actors
            for (int i = 0; i < actorCount; i++) {
                // The blast hits every living actor, the shooter's group included.
                Actor actor = actors[i];
                if (actor.health <= 0) continue;

                int dist = Math.abs(nx - actor.x);

                // Distance from the actor's body
                if (y <= actor.y) {
                    // Distance is the larger of the horizontal gap and the vertical gap to the
                    // body, which counts as 0 inside the 32-pixel span.
                    if (y < actor.y - 32) dist = Math.max(dist, actor.y - 32 - y);
                } else {
                    dist = Math.max(dist, y - actor.y);
                }

                // Full damage within 6 pixels, then falling off linearly: at 14 pixels damage * 8
                // / 16, half.
                if (dist < 22) {
                    // Damage falls off with distance
                    hurtActor(shooter, actor, dist > 6 ? damage * (22 - dist) / 16 : damage, true);
                }
            }

            queueSmoke(x, y - 8, 16, glowFrames);
            // Explosion sound plays only when the effect is near the screen.
            if (queueSmoke(x, y, 16, bloodFrames)) explosionMusic.play();

            bulletType[index] = 0;
        }
    }

    private final static void tick() {
        // Advances the match one tick in this order: team strategy, item animation, lifts,
        // platform, player, AI actors, trails, rockets and item respawns.
        tickCount++;

        // Runs on every tick of each 256-tick stretch where bit 8 of the tick count is clear, then
        // pauses for the next 256.
        if ((tickCount & 0X100) == 0) updateTeamStrategy();

        // Update animated items
        animFrames[7] = nextIndex(animFrames[7], 73, 84);

        // Animated item frames: type 7 cycles through frames 73 to 84, types 10 and 11 through six
        // frames each, and types 22 and 23 flicker at random.
        if (++animPhase > 5) animPhase = 0;
        animFrames[10] = 85 + animPhase;
        animFrames[11] = 91 + animPhase;

        if (randomMask(7) == 0) animFrames[22] = animFrames[22] == 132 ? 131 : 132;
        if (randomMask(15) == 0) animFrames[23] = animFrames[23] == 133 ? 130 : 133;

        // Update lifts
        int item;

        // The lift state machine runs over every car and stop. 12 and 13 are the two ticks before
        // a car leaves a stop; 17 marks the stop the car is heading to; 18 and 19 are the car
        // moving down or up; 14 and 15 are the two ticks after arrival.
        for (int i = 0; i < liftItemCount; i++) {
            item = liftItems[i];

            // Cars (1), waiting stops (9), boardable stops (16) and target stops (17) need no
            // update.
            switch (itemType[item]) {
                case 12:
                    itemType[item] = 13;
                    break;
                case 13:
                    itemType[item] = 17;
                    // A departure from the upper stop (the item right after its car) sends the car
                    // down as type 18, and otherwise up as 19.
                    final int slot = itemTimer[item];
                    itemType[slot] = (byte) (slot == item - 1 ? 18 : 19);
                    break;
                case 14:
                    itemType[item] = 15;
                    break;
                case 15:
                    // Arrival finishes: this stop becomes boardable, the other stop callable.
                    itemType[item] = 16;
                    itemType[itemLink[item]] = 9;

                    // A rider on the car is released and resumes its path from the stop.
                    final int lift = itemTimer[item];
                    final short holderId = itemLink[lift];

                    // Release the rider
                    if (holderId >= 0) {
                        Actor holder = actors[holderId];

                        holder.riding = false;
                        itemLink[lift] = -1;
                        chooseNextNode(holder);
                        holder.linkedSlot = -1;
                    }

                    break;
                case 18:
                    // The car moves down toward the lower stop (car + 2), snapping there, becoming
                    // a plain car and starting the arrival ticks at that stop.
                    final short downStop = itemY[item + 2];
                    final int pdy = downStop - (itemY[item] += itemTimer[item]);

                    if (pdy < 0) {
                        itemY[item] = downStop;
                        itemType[item] = 1;
                        itemType[item + 2] = 14;
                    }

                    // Braking uses the accelTable distance for the current speed, otherwise the
                    // car accelerates up to 14 px/tick.
                    if (pdy < accelTable[itemTimer[item]]) itemTimer[item]--;
                    else if (itemTimer[item] < 14) itemTimer[item]++;

                    // The rider's y follows the car every tick.
                    final short rider = itemLink[item];
                    if (rider >= 0) actors[rider].setY(itemY[item]);

                    // Skips the two stops of this lift in liftItems.
                    item += 2;
                    break;
                case 19:
                    final short upStop = itemY[item + 1];
                    // Mirror for moving up toward the upper stop (car + 1).
                    final int pdy2 = (itemY[item] -= itemTimer[item]) - upStop;

                    if (pdy2 < 0) {
                        itemY[item] = upStop;

                        itemType[item] = 1;
                        itemType[item + 1] = 14;
                    } else if (pdy2 < accelTable[itemTimer[item]]) itemTimer[item]--;
                    else if (itemTimer[item] < 14) itemTimer[item]++;

                    final short rider2 = itemLink[item];
                    if (rider2 >= 0) actors[rider2].setY(itemY[item]);

                    item += 2;
                    break;
            }
        }

        // Moving platform
        if (platformY > 0) {
            // Platform state machine, run only when the level has a platform.
            switch (platformState) {
                case 1:
                    // Moving left: the player's camera moves with the platform, and arrival clamps
                    // to the stop and checks for actors to crush there.
                    platformX -= platformSpeed;

                    if (platformRider == player) cameraX -= platformSpeed;

                    int s = platformX - platformLeftX;

                    if (s < 0) {
                        platformX = platformLeftX;

                        platformState = 3;
                        crushAtPlatformStop();
                    }

                    // Same braking rule as the lifts: with 10 pixels left at speed 5 (braking
                    // distance 15) it slows to 4.
                    if (s < accelTable[platformSpeed]) platformSpeed--;
                    else if (platformSpeed < 14) platformSpeed++;

                    // The rider is carried along in x.
                    if (platformRider != null) platformRider.setX(platformX);
                    break;
                case 2:
                    platformX += platformSpeed;

                    if (platformRider == player) cameraX += platformSpeed;

                    s = platformRightX - platformX;

                    if (s < 0) {
                        platformX = platformRightX;

                        platformState = 3;
                        crushAtPlatformStop();
                    }

                    if (s < accelTable[platformSpeed]) platformSpeed--;
                    else if (platformSpeed < 14) platformSpeed++;

                    if (platformRider != null) platformRider.setX(platformX);
                    break;
                case 3:
                    // On arrival a rider is put down 39 pixels beyond the stop and resumes its
                    // path.
                    if (platformRider != null) {
                        platformRider.riding = false;
                        platformRider.setX(platformX == platformLeftX ? platformLeftX - 39 : platformRightX + 39);

                        chooseNextNode(platformRider);
                        platformRider = null;
                    }
                    platformState = 0;
                    // Waits 30 to 150 ticks, counted down in platformSpeed, before leaving again.
                    platformSpeed = randomRange(30, 150);
                    break;
                default:
                    // After the wait, the platform heads to the opposite stop.
                    if (--platformSpeed == 0) platformState = (platformX == platformLeftX) ? 2 : 1;
                    break;
            }
        }

        // The player acts first with the held keys, then each computer actor with its AI mask for
        // its mode of movement.
        if (player.flying) {
            flyActor(player, keysHeld);
        } else {
            stepActor(player, keysHeld);
        }

        for (int i = 1; i < actorCount; i++) {
            Actor lc = actors[i];
            if (lc.flying) {
                flyActor(lc, computeAi(lc));
            } else {
                stepActor(lc, decideInput(lc));
            }
        }

        // Trails are fired in tick order, so dropping from the tail until one is under 5 ticks old
        // removes every expired trail.
        while (trailTail != trailHead && trailTime[trailTail] + 4 < tickCount) {
            if (++trailTail >= 10) trailTail = 0;
        }

        // Compacts the rocket list by one slot per tick: a dead slot takes its live successor,
        // which is updated here and skipped by i++; a dead last slot shrinks the count.
        for (int i = 0; i <= bulletCount; i++) {
            byte type = bulletType[i];

            if (type == 0) {
                // Compact the list
                if (i == bulletCount) bulletCount--;
                else if (bulletType[i + 1] != 0) {
                    bulletType[i] = bulletType[i + 1];
                    bulletTargetX[i] = bulletTargetX[i + 1];
                    bulletX[i] = bulletX[i + 1];
                    bulletY[i] = bulletY[i + 1];
                    bulletVx[i] = bulletVx[i + 1];
                    bulletOwner[i] = bulletOwner[i + 1];

                    bulletType[i + 1] = 0;
                    updateBullet(i++);
                }
            } else {
                updateBullet(i);
            }
        }

        byte id;

        // Respawn picked up items
        while (eventHead != eventTail && itemTimer[id = eventQueue[eventHead]] <= tickCount) {
            // Items whose respawn tick has come reappear with a dust effect and sound near the
            // screen, and leave the ring in order.
            if (queueSmoke(itemX[id], itemY[id], 16, dustFrames)) noteSound.play();
            itemType[id] &= 0X3F;

            if (++eventHead >= 50) eventHead = 0;
        }
    }

    // Crush actors standing where the platform stops
    private final static void crushAtPlatformStop() {
        // Kills actors standing at the platform's height within 39 pixels of its centre when it
        // arrives at a stop; the platform's rider is spared.
        Actor actor;

        for (int i = 0; i < 4; i++) {
            actor = actors[i];
            if (actor.riding) continue;
            if (actor.onGround == false) continue;
            if (actor.y != platformY) continue;
            if (Math.abs(actor.x - platformX) >= 39) continue;
            if (actor.health <= 0) continue;

            // The death is scored against the victim's own group.
            killActor(actor.group, actor, true);
            if (!actor.offscreen) deathMusic.play();

            // With gore on, the crush animation plays in place; otherwise the body is moved out
            // past the stop and the normal death plays.
            if (settings[0] != 0) {
                actor.setAnimTable(crushAnim);
            } else {
                actor.setX(platformX == platformLeftX ? platformLeftX - 39 : platformRightX + 39);
                actor.setAnimTable(deathAnim);
            }
        }
    }

    private final static void drawSprite(Graphics g, final int spriteId, final int x, final int y) {
        // Sprites are rectangles in a shared sheet, so the clip limits drawing to the rectangle
        // while the whole sheet is drawn shifted by the sprite's offset.
        g.setClip(x, y, spriteW[spriteId], spriteH[spriteId]);
        g.drawImage(spriteImages[spriteId], x - spriteOffX[spriteId], y - spriteOffY[spriteId], Graphics.TOP | Graphics.LEFT);
    }

    private final static void drawSpriteAligned(final Graphics g, final int spriteId, int x, int y, final int anchor) {
        // Anchor flags shift the top left corner by half or all of the sprite's size; the image
        // itself is always drawn top-left.
        if ((anchor & Graphics.HCENTER) != 0) x -= spriteW[spriteId] >> 1;
        if ((anchor & Graphics.VCENTER) != 0) y -= spriteH[spriteId] >> 1;
        if ((anchor & Graphics.RIGHT) != 0) x -= spriteW[spriteId];
        if ((anchor & Graphics.BOTTOM) != 0) y -= spriteH[spriteId];

        g.setClip(x, y, spriteW[spriteId], spriteH[spriteId]);
        g.drawImage(spriteImages[spriteId], x - spriteOffX[spriteId], y - spriteOffY[spriteId], Graphics.TOP | Graphics.LEFT);
    }

    private static final void loadImages() {
        // The 144x144 buffer holds exactly 9x9 tiles, one more than the 8 needed to cover 128
        // pixels, so partial tiles at both edges always fit.
        mapImage = Image.createImage(144, 144);
        mapGraphics = mapImage.getGraphics();

        // Load game tiles
        int i = 0;
        // Loads sheets "/m0.png" to "/m3.png"; a missing one stops the loop and leaves later
        // entries null.
        try {
            for (; i < 4; i++) {
                tileSheets[i] = Image.createImage("/m" + i + ".png");
            }
        } catch (Exception e) {}
        tileSheet = tileSheets[0];
        // Tiles are indexed row by row across sheet 0: with an 8-tile-wide sheet, tile 10 sits at
        // (32, 16).
        int w = tileSheet.getWidth() >> 4;

        // Pre-calculate sheet positions for each tile
        for (i = 0; i < 64; i++) {
            tileOffX[i] = (i % w) << 4;
            tileOffY[i] = (i / w) << 4;
        }

        // "/chars" holds the sprite rectangles (sheet, offsets, size), then the start index of
        // each frame, then the frame pieces (sprite id and offset).
        try {
            InputStream in = displayCanvas.getClass().getResourceAsStream("/chars");
            DataInputStream stream = new DataInputStream(in);

            spriteImages = new Image[stream.readShort()];
            spriteOffX = new short[spriteImages.length];
            spriteOffY = new short[spriteImages.length];
            spriteW = new byte[spriteImages.length];
            spriteH = new byte[spriteImages.length];

            for (i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = tileSheets[stream.readByte()];
                spriteOffX[i] = stream.readShort();
                spriteOffY[i] = stream.readShort();
                spriteW[i] = (byte) stream.readShort();
                spriteH[i] = (byte) stream.readShort();
            }

            spriteFrameStart = new short[stream.readShort()];
            for (i = 0; i < spriteFrameStart.length; i++) spriteFrameStart[i] = stream.readShort();
            frameDX = new byte[stream.readShort()];
            frameDY = new byte[frameDX.length];
            spriteFrameIds = new short[frameDX.length];

            for (i = 0; i < frameDX.length; i++) {
                spriteFrameIds[i] = stream.readShort();
                // Id 118 is replaced by 23, the weapon placeholder that drawActor swaps for the
                // current weapon sprite.
                if (spriteFrameIds[i] == 118) spriteFrameIds[i] = 23;

                frameDX[i] = (byte) stream.readShort();
                frameDY[i] = (byte) stream.readShort();
            }
            stream.close();
        } catch (Exception e) {}
    }

    private final static void drawSpriteGroup(final int spriteGroup, final int x, final int y) {
        // Draws every piece of a frame at a world position converted to screen coordinates with
        // the camera.
        for (int i = spriteFrameStart[spriteGroup]; true; i++) {
            int id;

            if ((id = spriteFrameIds[i]) < 0) break;
            drawSprite(curGraphics, id, x - cameraX + frameDX[i], y - cameraY + frameDY[i]);
        }
    }

    private final static void drawFrameSprite(final int spriteGroup, final int x, final int y) {
        // Draws only the first piece of a frame, at a world position; rockets and effects use
        // single-piece frames.
        int i = spriteFrameStart[spriteGroup];
        int id = spriteFrameIds[i];

        // Use just first sprite in frame
        final int px = x - cameraX + frameDX[i];
        final int py = y - cameraY + frameDY[i];

        curGraphics.setClip(px, py, spriteW[id], spriteH[id]);
        curGraphics.drawImage(spriteImages[id], px - spriteOffX[id], py - spriteOffY[id], Graphics.TOP | Graphics.LEFT);
    }

    // Redraw the whole offscreen tile buffer for the current camera position
    private final static void rebuildMap() {
        // Draws the full 9x9 tile ring for the current camera, with heads and offsets reset to
        // slot 0, and finds the visible item range again. It also prints the free memory.
        System.gc();
        System.out.println("Memory left: " + Runtime.getRuntime().freeMemory());

        mapColStart = cameraX >> 4;
        mapRowStart = cameraY >> 4;

        offsetY = 0;
        offsetX = 0;
        rowHead = 0;
        colHead = 0;

        // Slot i holds map column mapColStart + i and row mapRowStart + i until scrolling rotates
        // them.
        for (int i = 0; i < 9; i++) colIndices[i] = mapColStart + i;
        for (int i = 0; i < 9; i++) rowIndices[i] = mapRowStart + i;

        int px, py;
        byte tile;

        for (int i = 0; i < 9; i++) {
            px = i << 4;
            py = 0;

            for (int j = 0; j < 9; j++) {
                mapGraphics.setClip(px, py, 16, 16);
                tile = mapBytes[rowIndices[j]][colIndices[i]];
                // Anchor 0 means TOP | LEFT.
                mapGraphics.drawImage(tileSheet, px - tileOffX[tile], py - tileOffY[tile], 0);
                py += 16;
            }
        }

        // Rebuild list of visible items
        firstVisible = binarySearchRight(viewLeft);
        // viewLeft and viewRight come from updateView before this call.
        lastVisible = binarySearchRight(viewRight);
        viewReset = false;
    }

    // Scroll the view and draw the game screen
    private final static void updateView() {
        // Follow the player, looking ahead in the facing direction
        cameraX = Math.min(Math.max(player.x - (player.facingLeft ? 86 : 42), cameraX - 5), cameraX + 5);

        // Camera x moves at most 5 pixels per tick towards a point 86 pixels left of the player
        // when facing left, or 42 when facing right, leaving more view ahead; y keeps the player
        // 74 pixels below the view top. Both are then clamped to the level.
        cameraY = player.y - 74;

        // Stay within level boundaries
        cameraX = Math.max(Math.min(cameraX, boundMaxX), 0);
        cameraY = Math.max(Math.min(cameraY, boundMaxY), 0);

        // Compares the new tile origin with the old one to decide how much of the buffer to
        // redraw.
        final int prevColStart = mapColStart;
        final int prevRowStart = mapRowStart;
        mapColStart = cameraX >> 4;
        mapRowStart = cameraY >> 4;

        int colShift = mapColStart - prevColStart;
        int rowShift = mapRowStart - prevRowStart;

        // Range of items to draw
        viewLeft = cameraX - 24;
        // Items are drawn if they lie within 24 pixels outside either side of the screen.
        viewRight = cameraX + 128 + 24;

        // A shift of at most one tile per axis redraws only the entering column and row in the
        // ring; larger jumps or viewReset rebuild it all.
        if (Math.abs(colShift) < 2 && Math.abs(rowShift) < 2 && !viewReset) {
            // Partial update: only redraw edge tiles of the wrapping buffer

            // items
            firstVisible = findItemIndex(firstVisible, viewLeft);
            lastVisible = findItemIndex(lastVisible, viewRight);

            // tiles
            int px;
            int py;
            int tx;
            int ty;
            int slot;
            byte tile;

            if (colShift != 0) {
                // Scrolling left: the head steps back, and the freed slot receives the new
                // leftmost column.
                if (colShift < 0) {
                    colHead--;
                    if (colHead < 0) colHead = 8;
                    tx = mapColStart;
                    slot = colHead;
                } else {
                    // Scrolling right: the old leftmost slot is reused for the new rightmost
                    // column, and the head moves on.
                    slot = colHead;
                    colHead++;
                    if (colHead == 9) colHead = 0;
                    tx = mapColStart + 9 - 1;
                }

                // Save which column goes where
                colIndices[slot] = tx;

                // offsetX is the pixel position of the slot now holding the leftmost column.
                offsetX = colHead << 4;
                px = slot << 4;

                for (int j = 0; j < 9; j++) {
                    py = j << 4;
                    tile = mapBytes[rowIndices[j]][tx];

                    mapGraphics.setClip(px, py, 16, 16);
                    mapGraphics.drawImage(tileSheet, px - tileOffX[tile], py - tileOffY[tile], 0);
                }
            }
            // Rows rotate the same way, using the updated colIndices so a diagonal move redraws
            // consistently.
            if (rowShift != 0) {
                if (rowShift < 0) {
                    rowHead--;
                    if (rowHead < 0) rowHead = 8;
                    ty = mapRowStart;
                    slot = rowHead;
                } else {
                    slot = rowHead;
                    rowHead++;
                    if (rowHead == 9) rowHead = 0;
                    ty = mapRowStart + 9 - 1;
                }

                // Save which row goes where
                rowIndices[slot] = ty;

                offsetY = rowHead << 4;
                py = slot << 4;

                for (int j = 0; j < 9; j++) {
                    px = j << 4;
                    tile = mapBytes[ty][colIndices[j]];

                    mapGraphics.setClip(px, py, 16, 16);
                    mapGraphics.drawImage(tileSheet, px - tileOffX[tile], py - tileOffY[tile], 0);
                }
            }
        } else {
            rebuildMap();
        }

        // Places slot colHead at screen x -(cameraX & 15) and slot rowHead at y -(cameraY & 15).
        // With colHead 3 and cameraX & 15 = 5, drawX is -53, and slots 0 to 2 come from the copy
        // at 144 - 53 = 91.
        int drawX = -(cameraX & 15) - offsetX;
        int drawY = -(cameraY & 15) - offsetY;

        // Draw the wrapping buffer four times to cover the screen
        curGraphics.drawImage(mapImage, drawX, drawY, 0);
        // Drawing the buffer at four offsets covers the wrap in both directions.
        curGraphics.drawImage(mapImage, 144 + drawX, drawY, 0);
        curGraphics.drawImage(mapImage, drawX, 144 + drawY, 0);
        curGraphics.drawImage(mapImage, 144 + drawX, 144 + drawY, 0);

        // Items from 32 pixels above to 50 pixels below the view may still show part of their
        // frame.
        final int top = cameraY - 32;
        final int bottom = cameraY + 128 + 50;
        byte id;

        // Draw visible items
        for (int i = firstVisible + 1; i <= lastVisible; i++) {
            // Hidden items (0x40 set) and types without a frame are skipped.
            if ((id = itemType[i]) > animMax) continue;
            if (itemY[i] < top || itemY[i] > bottom) continue;

            drawSpriteGroup(animFrames[id], itemX[i], itemY[i]);

            // Riders on a lift car are drawn right after the car so they appear on it.
            if (id == 18 || id == 19 || id == 1) {
                // Draw the lift's rider on top
                int riderId;
                if ((riderId = itemLink[i]) < 0) continue;
                drawActor(actors[riderId]);
            }
        }

        // Draw characters not riding a lift
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            // Lift riders were already drawn with their car; platform riders (linkedSlot -1) are
            // drawn here.
            if (actor.riding && actor.linkedSlot >= 0) continue;
            drawActor(actor);
        }

        resetClip(curGraphics);

        // Draw laser beams
        int i = trailTail;

        while (i != trailHead) {
            int y = trailY[i];

            curGraphics.setColor(trailColor2[i]);
            int x1, y1, x2;
            // Every live trail draws as a horizontal line in its darker colour.
            curGraphics.drawLine(x1 = trailX[i] - cameraX, y1 = y - cameraY, x2 = trailEndX[i] - cameraX, y1);

            // Moving highlight along the beam
            int time = tickCount - trailTime[i];

            // A 24-pixel highlight moves 24 pixels per tick from the shooter and disappears once
            // past the end point.
            int left, right;
            if (x1 < x2) {
                left = x1 + 24 * time;
                right = Math.min(left + 24, x2);
            } else {
                right = x1 - 24 * time;
                left = Math.max(right - 24, x2);
            }

            if (left < right) {
                curGraphics.setColor(trailColor1[i]);
                curGraphics.drawLine(left, y1, right, y1);
            }

            if (++i >= 10) i = 0;
        }

        // Draw rockets
        for (i = 0; i <= bulletCount; i++) {
            if (bulletType[i] == 0) continue;

            int type = bulletType[i];
            // Right-moving rockets use the mirrored frames, 134 ids later.
            if (bulletVx[i] > 0) type += 134;

            drawFrameSprite(type, bulletX[i], bulletY[i]);
        }

        // Draw animation effects
        while (effectMax >= 0 && effectCount[effectMax] == 0) effectMax--;

        // Each effect shows its next frame from the end of its list, and an effect moves down into
        // an empty slot before it, so used slots gather at the bottom and effectMax can shrink.
        for (i = 0; i <= effectMax; i++) {
            if (effectCount[i] <= 0) continue;

            drawFrameSprite(effectSprites[i][--effectCount[i]], effectX[i], effectY[i]);

            if (i <= 0) continue;
            if (effectCount[i - 1] != 0) continue;

            effectCount[i - 1] = effectCount[i];
            effectCount[i] = 0;
            effectSprites[i - 1] = effectSprites[i];
            effectX[i - 1] = effectX[i];
            effectY[i - 1] = effectY[i];
        }


        // Draw moving platform
        if (platformY != 0 && cameraY >= platformMinY && cameraY <= platformMaxY && cameraX >= platformX - 167 && cameraX <= platformX + 39) {
            // Drawn only when the camera is in the vertical band and horizontally close enough for
            // any part of the platform to show.
            drawSpriteGroup(126, platformX, platformY);
        }
        updateStatusBar();
    }

    // Draw single actor at current camera position
    private final static void drawActor(final Actor lc) {
        // Draws one actor with its carried flag, its frame and weapon or flight frames, and the
        // pips in its side colour. It also decides whether the actor counts as offscreen.
        int y = lc.y;

        // The offscreen flag is also used by stepActor, flyActor and the crush code to skip
        // sounds.
        lc.offscreen = lc.x < cameraX - 20 || lc.x > cameraX + 148 || lc.y < cameraY || lc.y > cameraY + 154;
        if (lc.offscreen) return;

        if (lc.flying == false) {
            // Carried flag
            if (lc.carrying) {
                // The flag trails behind the actor, using the side's base sprite plus the shared
                // animation phase.
                final int flagSprite = lc.facingLeft ? lc.spriteBaseA : lc.spriteBaseB;
                drawSpriteGroup(flagSprite + animPhase, lc.x, y);
            }

            int i;
            short id;

            int animFrame = lc.animFrame;
            // Right-facing actors use the mirrored frame set 134 ids later.
            if (!lc.facingLeft) animFrame += 134;

            for (i = spriteFrameStart[animFrame]; true; i++) {
                if ((id = spriteFrameIds[i]) < 0) break;

                if (id == 23) {
                    // Weapon sprite depends on the attack animation
                    int animId = animSets[lc.weapon][lc.attackCooldown];
                    // The laser's sprite alternates with the next one every two ticks.
                    if (animId == 7 && (tickCount & 2) == 0) animId = 8;
                    // The weapon sprite sits animId entries after the placeholder in the same
                    // frame's list, and drawing stops there.
                    final int index = i + animId;

                    drawSprite(curGraphics, spriteFrameIds[index], lc.x - cameraX + frameDX[index], y - cameraY + frameDY[index]);
                    break;
                }

                drawSprite(curGraphics, id, lc.x - cameraX + frameDX[i], y - cameraY + frameDY[i]);
            }
        } else {
            // Flying actor bobs up and down
            if ((tickCount & 8) == 0) y++;

            if (lc.carrying) {
                final int flagSprite = lc.facingLeft ? lc.spriteBaseA : lc.spriteBaseB;
                drawSpriteGroup(flagSprite + animPhase, lc.x + (lc.facingLeft ? 7 : -7), y);
            }

            // Flying frames alternate every two ticks, with the body bobbing one pixel every 8
            // ticks.
            int flyFrame = (tickCount & 2) == 0 ? 0X36 : 0X37;
            if (!lc.facingLeft) flyFrame += 134;
            drawSpriteGroup(flyFrame, lc.x, y);
        }

        // Pips above head in the actor's colour
        int px = lc.x - cameraX - 9;
        // Pips sit 37 pixels above the feet, 3x3 pixels each, 4 pixels apart.
        int py = y - (cameraY + 37);
        resetClip(curGraphics);
        curGraphics.setColor(optionColors[lc.side]);

        for (int i = 0; i < lc.pips; i++) {
            curGraphics.fillRect(px, py, 3, 3);
            px += 4;
        }
    }

    // Add an animated effect if it is near the screen
    private final static boolean queueSmoke(final int spawnX, final int spawnY, final int radius, final int[] frames) {
        // Negative radius skips the visibility check
        if (radius >= 0) {
            // Adds an effect and returns whether it is near the screen. It returns false only when
            // it is too far, so callers play a sound only for effects nearby. A negative radius
            // skips the distance check.
            if (spawnX < cameraX - radius || spawnX > cameraX + 128 + radius) return false;
            if (spawnY < cameraY - 16 || spawnY > cameraY + 116 + 16) return false;
        }

        // With all 30 slots used the effect is dropped but still reported as visible.
        if (effectMax >= 29) return true;
        effectMax++;

        effectCount[effectMax] = (byte) frames.length;
        effectSprites[effectMax] = frames;
        effectX[effectMax] = (short) spawnX;
        effectY[effectMax] = (short) spawnY;
        return true;
    }

    private final static void queueSpark(final int spawnX, final int spawnY) {
        // Hit effects appear only with gore on.
        if (settings[0] != 0) queueSmoke(spawnX, spawnY, 16, hitEffects[randomBelow(3)]);
    }

    private final static boolean queueRandomSmoke(final int spawnX, final int spawnY) {
        // Random one of the three respawn effects.
        return queueSmoke(spawnX, spawnY, 16, respawnEffects[randomBelow(3)]);
    }

    private final static void drawNumber(final Graphics graphics, int value, int x, final int y, final int mode) {
        // Measure up to three digits; a "1" is narrower
        int width = value < 0 ? 3 : -1;
        // Draws up to three digits of value using sprites 81 to 90 and a minus sign sprite 91.
        // Digit 1 is 4 pixels wide and the others 5; a minus sign adds 3 pixels, otherwise the
        // count starts at -1.
        int rest = Math.abs(value);
        int iter = 3;

        // Measure first: for 25 the width is -1 + 5 + 5 = 9, and centring moves x right by 4 to
        // the right edge.
        do {
            width += (rest % 10) == 1 ? 4 : 5;
            rest /= 10;
        } while (--iter != 0 && rest > 0);

        // Align
        if (mode == (Graphics.TOP | Graphics.HCENTER)) x += width >> 1;
        else if (mode == (Graphics.TOP | Graphics.LEFT)) x += width;

        rest = Math.abs(value);
        iter = 3;

        // Draw digits from right to left
        do {
            // Digits are drawn right-aligned from the right edge, least significant first; higher
            // digits beyond three are not drawn.
            int remainder = rest % 10;
            drawSpriteAligned(graphics, 81 + remainder, x, y, Graphics.TOP | Graphics.RIGHT);

            x -= remainder == 1 ? 4 : 5;
            rest /= 10;
        } while (--iter != 0 && rest > 0);

        if (value < 0) drawSpriteAligned(graphics, 91, x, y, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawBar(final int x, final int width, int value) {
        // Clears a status bar field to a near-black colour and centres the value on it.
        hudGraphics.setClip(x, 2, width, 9);
        hudGraphics.setColor(17);
        hudGraphics.fillRect(x, 2, width, 9);
        drawNumber(hudGraphics, value, x + (width >> 1), 3, Graphics.TOP | Graphics.HCENTER);
    }

    private static void initHud() {
        // Status bar image drawn once from "/panel.png"; later updates only overwrite its fields.
        hudImage = Image.createImage(128, 12);
        hudGraphics = hudImage.getGraphics();
        Image panel = null;

        try {
            panel = Image.createImage("/panel.png");
        } catch (Exception e) {
        }

        hudGraphics.drawImage(panel, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private final static void updateHudTeams() {
        // A lone actor has no opponent scores, so both score boxes are filled with a plain colour.
        if (actorCount == 1) {
            hudGraphics.setClip(0, 0, 128, 12);
            hudGraphics.setColor(0x335533);
            hudGraphics.fillRect(91, 2, 15, 8);
            hudGraphics.fillRect(108, 2, 15, 8);
        } else {
            // With several actors the score boxes are redrawn on the next updateStatusBar.
            hudDirty = true;
        }
    }

    private final static void drawTeamBadge(final int x, final int color) {
        // A flag badge: a 10x6 banner on a 2-pixel pole, 12 pixels tall, at y 101.
        curGraphics.setColor(color);
        curGraphics.fillRect(x, 101, 10, 6);
        curGraphics.fillRect(x, 101, 2, 12);
    }

    // Draw weapon, ammo, health, armour and scores
    private final static void updateStatusBar() {
        // Redraws only the changed status fields into the HUD image, then draws it at the screen
        // bottom and blinks flag badges for carried flags.
        int value;

        // Weapon icons are sprites 78 to 80.
        if (cachedWeapon != player.weapon) {
            // Weapon
            hudGraphics.setClip(0, 0, 128, 12);
            hudGraphics.setColor(0);
            hudGraphics.fillRect(3, 2, 18, 8);
            drawSpriteAligned(hudGraphics, 78 + player.weapon, 12, 3, Graphics.TOP | Graphics.HCENTER);
            cachedWeapon = player.weapon;
        }

        // Ammo
        if (cachedAmmo != (value = player.ammo[player.weapon])) {
            drawBar(22, 11, value);
            cachedAmmo = value;
        }
        // Health
        if (cachedHealth != (value = player.health)) {
            drawBar(44, 16, value);
            cachedHealth = value;
        }

        // Armor
        if (cachedArmor != (value = player.armor)) {
            drawBar(72, 15, value);
            cachedArmor = value;
        }

        // Shows slot 0's score against the best of the other slots; a tie keeps the earlier slot.
        if (hudDirty && actorCount > 1) {
            // Find the best score other than the first
            int best = 0;
            int bestVal = -999999;

            for (int i = 1; i < scoreCount; i++) {
                if (scores[i] > bestVal) {
                    bestVal = scores[i];
                    best = i;
                }
            }

            hudDirty = false;

            hudGraphics.setClip(0, 0, 128, 12);

            hudGraphics.setColor(scoreColors[scoreTeams[0]]);
            hudGraphics.fillRect(91, 2, 15, 8);

            hudGraphics.setColor(scoreColors[scoreTeams[best]]);
            hudGraphics.fillRect(108, 2, 15, 8);

            // Scores are clamped at -99 so the minus sign and two digits fit the box.
            drawNumber(hudGraphics, Math.max(scores[0], -99), 99, 3, Graphics.TOP | Graphics.HCENTER);
            drawNumber(hudGraphics, Math.max(scores[best], -99), 116, 3, Graphics.TOP | Graphics.HCENTER);
        }

        resetClip(curGraphics);
        curGraphics.drawImage(hudImage, 0, 116, Graphics.TOP | Graphics.LEFT);

        // Blinking flag markers
        if ((tickCount & 4) == 0) {
            // Badges blink on for 4 ticks and off for 4, in the colours of the sides whose flags
            // are carried.
            if (teamFlags[0]) {
                drawTeamBadge(3, teamColors[scoreTeams[0]]);
            }

            if (teamFlags[1]) {
                drawTeamBadge(115, teamColors[scoreTeams[1]]);
            }
        }
    }

    private static void loadMapData() {
        // Reads "/data": three menu layouts, each a column count, a row count and a tile byte per
        // cell, then 64 walkability bytes.
        InputStream in = displayCanvas.getClass().getResourceAsStream("/data");
        DataInputStream stream = new DataInputStream(in);

        try {
            for (int i = 0; i < 3; i++) {
                dataCols = stream.readShort();
                dataRows = stream.readShort();

                // Menu background tiles
                tileData[i] = new byte[dataCols * dataRows];
                stream.read(tileData[i]);
            }

            // A 0 byte marks an open tile.
            walkable = new boolean[64];
            for (int i = 0; i < 64; i++) {
                walkable[i] = stream.readByte() == 0;
            }
            stream.close();
        } catch (Exception ex) {}
    }

    private final static boolean isTeamMatch() {
        // Orders and the orders soft key need a team match with all four actors.
        return gameMode == 1 && actorCount >= 4;
    }
	
	// </editor-fold>
	
	static {
		// Static setup runs once before any canvas code: fonts, soft keys, buffers, menus, layout
		// metrics and fixed tables.
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// Priorities 1 and 2 are how commandAction tells left from right.
		leftCommand = new Command(" ", Command.OK, 1);
		rightCommand = new Command(" ", Command.OK, 2);
		softKeysAdded = false;
		
		// Starts at the splash state, and loading begins at step 0.
		state = 100;
		dirty = false;
		redraw = false;
		
		// The back buffer and its Graphics are created once and reused every frame.
		backBuffer = Image.createImage(128, 128);
		backGraphics = backBuffer.getGraphics();
		loadStep = 0;
		
		popupState = 0;
		
		random = new Random();
		
		// Triples of value, number of values and first value string (-1 for none)
		settings = new int[] {
			1, 2, 22,
			0, 2, 22,
			2, 5, 26,
			1, 4, 31,
			0, 4, -1,
			0, 2, -1,
			1, 2, 37,
			0, 9, -1,
			0, 10, -1,
			0, 7, -1,
			0, 5, -1
		};
		
		// Indexed by side 0..3 and by the colour options.
		optionColors = new int[] {
			255, 16711680, 65280, 16776960
		};
		
		noneDisabled = new boolean[12];
		// Seven main menu rows.
		mainDisabled = new boolean[7];
		// Main menu targets: row 0 is -1 (resume as the default action), rows 1 to 5 are menu or
		// help states, and row 6 is popup 1001 to quit.
		mainMenuItems = new int[] {
			9, 2, 3, 14, 6, 10, 7, -1, 202, 204, 203, 106, 205, 1001
		};
		
		// Three rows: orders (209), options (203) and the main menu (200).
		inGameMenuItems = new int[] {
			12, 14, 13, 209, 203, 200
		};
		
		inGameDisabled = new boolean[3];
		
		// Free-for-all rows: level list, then triples 6 (difficulty), 9 (actors), 21 (score
		// limit), 12 (colour) and 3, then popup 1002 to start.
		freeForAllMenu = new int[] {
			15, 16, 17, 18, 19, 20, 21, 206, 6, 9, 21, 12, 3, 1002
		};
		
		// Team rows: level list, then triples 6, 18 (team size), 24 (capture limit), 15 (side) and
		// 3, then popup 1003 to start.
		teamMenu = new int[] {
			15, 16, 17, 39, 36, 20, 21, 207, 6, 18, 24, 15, 3, 1003
		};

		// Two rows: sound toggle (-1, handled in keyPressed) and triple 0.
		optionsMenu = new int[] {
			4, 5, -1, 0
		};
		
		// Seven rows of text, all with -1 targets.
		aboutMenu = new int[] {
			40, 41, 42, 43, 44, 45, 46, -1, -1, -1, -1, -1, -1, -1
		};
		
		aboutDisabled = new boolean[] {
			true, false, false, false, true, false, false
		};

		// Seven free-for-all levels, matching levelIndex 0 to 6.
		freeForAllLevelMenu = new int[] {
			51, 52, 53, 54, 55, 56, 57, -1, -1, -1, -1, -1, -1, -1
		};
		
		// Five team levels, loaded as levelIndex 7 to 11.
		teamLevelMenu = new int[] {
			58, 59, 60, 61, 62, -1, -1, -1, -1, -1
		};
		
		// Three orders, whose row index becomes the teammate's mode.
		ordersMenu = new int[] {
			69, 70, 71, -1, -1, -1
		};
		
		// One entry per menu state 200 to 209.
		savedSelections = new byte[10];
		
		// Title line plus one pixel above and below.
		contentTop = 1 + font.getHeight() + 1;
		footerY = 128 - font.getHeight() - 1;
		contentHeight = 128 - contentTop;
		// Menu rows are one font height apart.
		lineHeight = font.getHeight();
		tileData = new byte[3][];
		// One wrapped-line table per help page.
		lineOffsets = new int[4][];
		// Room for five marked help lines, matching the five markerSprites.
		markerLines = new int[5];
		
		rowHeight = font.getHeight();
		// With a 16-pixel font: contentTop 18 and contentHeight 110 give 6 lines, a 96-pixel
		// window and scrollTop 25.
		visibleLines = contentHeight / rowHeight;
		visibleHeight = visibleLines * rowHeight;
		scrollTop = contentTop + ((contentHeight - visibleHeight) >> 1);
		// Indexed by difficulty 0 to 4.
		shootChanceTable = new int[] { 10, 51, 110, 178, 230 };
		jumpChanceTable = new int[] { 10, 25, 50, 85, 110 };
		// The fall speed at which the horizontal drift starts being scaled
		driftFallSpeed = 2560;
		
		mapLoaded = false;
		
		// Side values for the two teams.
		teamA = 0;
		teamB = 1;
		
		// Up to 20 rockets in flight.
		bulletX = new short[20];
		bulletY = new short[20];
		bulletType = new byte[20];
		bulletVx = new byte[20];
		bulletOwner = new byte[20];
		bulletTargetX = new short[20];
		
		// Ring of 10 laser trails.
		trailX = new short[10];
		trailEndX = new short[10];
		trailY = new short[10];
		trailTime = new int[10];
		trailColor1 = new int[10];
		trailColor2 = new int[10];
		
		// Up to 60 items per level.
		itemType = new byte[60];
		itemX = new short[60];
		itemY = new short[60];
		itemRow = new short[60];
		itemLink = new short[60];
		itemTimer = new int[60];
		
		liftItems = new byte[60];
		// Respawn ring of 50 entries.
		eventQueue = new byte[50];
		
		// Filled by initActors with braking distances for speeds 0 to 15.
		accelTable = new int[16];
		
		// One score and side per possible actor.
		scores = new int[4];
		scoreTeams = new int[4];
		
		// Weapon sprite offsets per attack tick, read with attackCooldown as index: saw 8 ticks,
		// laser 5 ticks and bazooka 15 ticks.
		animSets = new int[][] {
			{7, 7, 7, 10, 10, 10, 9, 9},
			{1, 3, 3, 2, 2},
			{4, 4, 4, 4, 11, 11, 11, 11, 6, 6, 6, 6, 5, 5, 5}
		};
		
		// Shot tick per weapon, counted down from the array lengths above.
		weaponCooldowns = new int[] {
			5, 3, 12
		};
		
		colIndices = new int[9];
		rowIndices = new int[9];
		
		tileOffX = new int[64];
		tileOffY = new int[64];
		
		tileSheets = new Image[4];
		
		// Icons for the marked help lines, in order.
		markerSprites = new int[] {
			38, 59, 39, 71, 45
		};
		
		// Frame per item type 0 to 23; entries 7, 10, 11, 22 and 23 are changed every tick by
		// tick.
		animFrames = new int[] {
			0, 70, 53, 187, 59, 60, 66,
			73, 98, 71, 85, 91, 69, 68,
			68, 69, 72, 67, 70, 70,
			97, 97,
			132, 133
		};
		// Types above 23, such as the platform stop (40) or any hidden type, are not drawn.
		animMax = animFrames.length - 1;
		
		// Death tables are indexed by the falling respawn timer, so the last entry shows first.
		deathAnim = new int[] {
			48, 48, 48, 48, 48, 48, 48, 48, 48, 37, 37, 37
		};
		
		goreAnimA = new int[] {
			49, 49, 49, 49, 49, 49, 49, 49, 49, 41, 41, 40, 40, 39, 39, 38, 38
		};
		
		goreAnimB = new int[] {
			47, 47, 47, 47, 47, 47, 46, 46, 45, 45, 44, 44, 43, 43, 42, 42
		};
		
		crushAnim = new int[] {
			52, 52, 52, 52, 52, 52, 52, 51, 51, 51, 50, 50, 50
		};
		
		// Up to 30 simultaneous effects.
		effectCount = new byte[30];
		effectSprites = new int[30][];
		effectX = new short[30];
		effectY = new short[30];
		
		// Effect frames play from the last entry to the first.
		sparkFrames = new int[] {
			57, 57, 57
		};

		smokeFrames = new int[] {
			58, 58, 58, 58
		};

		pulseFrames = new int[] {
			129, 129, 128, 128, 127, 127
		};
		
		// Hit effects chosen at random by queueSpark.
		hitEffects = new int[][] {
			sparkFrames, smokeFrames, pulseFrames
		};
		
		flashFrames = new int[] {
			61, 61, 61, 62, 62, 62
		};

		glowFrames = new int[] {
			61, 61, 61, 61, 62, 62, 62, 62
		};

		bloodFrames = new int[] {
			63, 63, 63, 64, 64, 64, 65, 65, 65, 64
		};
		
		dustFrames = new int[] {
			125, 125, 125, 124, 124, 124, 123, 123, 123
		};

		debrisFrames = new int[] {
			125, 125, 124, 124, 123, 123
		};

		ringFrames = new int[] {
			125, 125, 125, 125, 124, 124, 124, 124, 123, 123, 123, 123
		};
		
		// Respawn effects chosen at random by queueRandomSmoke.
		respawnEffects = new int[][] {
			dustFrames, ringFrames, debrisFrames
		};
		
		// -1 differs from any real value, so the first updateStatusBar draws every field.
		cachedHealth = -1;
		cachedArmor = -1;
		cachedAmmo = -1;
		cachedWeapon = -1;
		
		// Score box colour per side 0..3.
		scoreColors = new int[] {
			255, 13369344, 43520, 11180288
		};
		
		// Flag badge colours; indexed by scoreTeams, which is 0 or 1 in team matches.
		teamColors = new int[] {
			4474111, 16729156
		};

		// Filled with the saw, laser and bazooka sounds in load step 4.
		musicSlots = new MusicPlayer[3];
	}
}
