/*
 * Draws and drives a dialog overlay on a J2ME canvas: menus of typed items, wrapped messages, a
 * scrolling console, an image or cell grid, an inventory grid and a 3x3 map of loaded tiles. Each
 * show method but showTileMap calls reset, then stores its data and sets mode, which both paint
 * and handleKey switch on. The fields offsetX, offsetY and selected mean something different in
 * each mode. Key and pointer input reaches handleKey, which moves the selection itself or reports
 * a command to the menu or game scene, chosen by the owner's type. Text is edited either in a
 * native TextBox answered by commandAction, or in an in-canvas multi-tap editor fed by handleKey
 * and advanced frame by frame by paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Implements LoadCallback so that map tiles requested in loadTiles come back through onLoaded, and
 * CommandListener so that the TextBox's OK and Cancel commands reach commandAction.
 */
public final class DialogCanvas
implements LoadCallback, CommandListener
{
	/**
	 * Item kinds held in itemTypes for menu mode; they decide how an item's text is split, what
	 * colour its value gets and what FIRE, LEFT and RIGHT do on it.
	 */
	public static final int TYPE_LABEL = 0;
	public static final int TYPE_EDIT = 1;
	public static final int TYPE_PASSWORD = 2;
	public static final int TYPE_LINK = 3;
	public static final int TYPE_ICONLIST = 4;
	public static final int TYPE_ONELINE = 5;
	public static final int TYPE_NUMBER = 6;
	/**
	 * Pastebox and number items get TextBox limits of 2048 and 200 characters; every other kind is
	 * limited to 80.
	 */
	public static final int TYPE_PASTEBOX = 7;

	/**
	 * When true, editing opens a native TextBox; when false, text is typed inside the canvas with
	 * the multi-tap tables below.
	 */
	public static boolean textInputEnabled = true;

	private TextBox textBox;
	/**
	 * Both commands are added to every TextBox, and commandAction tells them apart by identity.
	 */
	private Command okCommand = new Command("OK", Command.OK, 1);
	private Command cancelCommand = new Command("Отмена", Command.SCREEN, 2);
	/**
	 * Console history, oldest first: each element is an Object[] of an Integer colour and one
	 * already wrapped line; appendConsole keeps at most 50.
	 */
	private Vector consoleLines = new Vector();

	/**
	 * Sprite sheet shared by all instances and loaded by the first constructor; frames, icons,
	 * soft-key labels and the text cursor are all cut from it with clip rectangles and 16-pixel
	 * cells (cell n sits at column n % 8, row n / 8).
	 */
	static Image iconSheet;
	private static Image mapImage;
	/**
	 * While set, handleKey ignores every key and paint draws a centred wait box in place of the
	 * soft-key labels; reset clears it.
	 */
	public boolean busy = false;
	private Object owner;
	/**
	 * Set by the show methods and cleared by reset. In console mode focused means the console
	 * holds the keys: it is then drawn grey and at full height.
	 */
	static boolean focused = false;
	static boolean visible = false;
	/**
	 * Current dialog: 0 item menu, 2 wrapped message, 4 console, 6 image, 8 inventory, 10 tile
	 * map.
	 */
	int mode;
	/**
	 * Drawn at the top in menu and message modes; while null (and outside inventory mode) paint
	 * draws the status bar of progress, timer and icon in that area instead.
	 */
	private String title = null;
	/**
	 * Character picked by the current multi-tap key but not yet appended to text; commitPending
	 * moves it across.
	 */
	private String pendingText = new String();
	private String text = new String();
	public int selected;
	/**
	 * Bit 1 or bit 2 shows a left soft-key label and lets the left soft key report a command; bit
	 * 4 does the same for the right soft key. For example 6 enables both, 4 only the right one.
	 */
	private int softKeyMask;
	private boolean editing = false;
	/**
	 * Counts paint frames since the last edit key: the cursor blinks every 15 frames, and at 30
	 * the pending character is committed.
	 */
	private int blinkTimer;
	/**
	 * Index of the first character shown on the in-canvas edit line; paint moves it to keep the
	 * cursor between mid-screen and the right soft-key label.
	 */
	private int cursorPos;
	/**
	 * inputState picks the character table, pendingKey is the digit now being repeated (-1 once
	 * committed), and keyRepeat is the position within that digit's string.
	 */
	private int inputState, pendingKey, keyRepeat;
	// Keys 0..9 of each table, then the table's hint at index 10.
	private String[][] t9Table = {
		{ "0#", " 1.,!?/#:;)(*", "abc2", "def3", "ghi4", "jkl5", "mno6",
			"pqrs7", "tuv8", "wxyz9", "abc" },
		{ "0#", " 1.,!?/#:;)(*", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
			"PQRS7", "TUV8", "WXYZ9", "ABC" },
		{ "0#", " 1.,!?/#:;)(*", "абвг2", "дежз3", "ийкл4", "мноп5",
			"рсту6", "фхцч7", "шщъы8", "ьэюя9", "абв" },
		{ "0#", " 1.,!?/#:;)(*", "АБВГ2", "ДЕЖЗ3", "ИЙКЛ4", "МНОП5",
			"РСТУ6", "ФХЦЧ7", "ШЩЪЫ8", "ЬЭЮЯ9", "АБВ" }
	};
	/**
	 * Mask for password values: a value of n characters shows n stars, but never more than these
	 * 12.
	 */
	private String maskText = "************";

	/**
	 * One array per item. In menu mode label and one-line items hold their wrapped lines; all
	 * other kinds hold a {label, value} pair. In message mode each holds wrapped lines.
	 */
	String[][] items = null;
	/**
	 * Console lines currently on screen with their colours, rebuilt from consoleLines by
	 * rebuildVisibleLines.
	 */
	private String[] lines = null;
	private int[] lineColors = null;
	private int[] itemColors = null;
	private int[] itemTypes = null;
	/**
	 * Number of console lines shown. Appending grows it up to MainCanvas.consoleLineCount; while
	 * the console is not focused, paint removes one line every 250 frames.
	 */
	private int visibleCount = 0;
	private int scrollTimer = 0;
	/**
	 * Per mode: menu uses offsetX as the first visible row; message uses offsetX and offsetY as
	 * the item and wrapped line at the top; image mode uses them as a pixel pan; inventory uses
	 * offsetX as the first shown slot; the tile map uses them as the tile column and row of the
	 * window's corner.
	 */
	private int offsetX = 0, offsetY = 0;
	/**
	 * Index in consoleLines of the first line shown.
	 */
	private int scrollTop;
	/**
	 * Total of wrapped lines over all message items, used by paint to size the message box.
	 */
	private int itemCount = 0;
	/**
	 * Frames left to show the hint of the character table just chosen with '#'.
	 */
	private int hintTimer = 0;
	/**
	 * Width of menu and message boxes, set by reset: four fifths of the screen, at most 320,
	 * rounded down to a multiple of 8 so that the 8-pixel frame tiles fit. For example a 176-pixel
	 * screen gives 140, then 136.
	 */
	private int itemWidth;
	/**
	 * Sheet cell of the icon drawn at the right of each icon-list item.
	 */
	private int[] iconIndices;
	/**
	 * Rows of icon and label drawn down the left in console mode; rows whose label is null are
	 * skipped.
	 */
	private int[] buttonIcons;
	private String[] buttonLabels;
	private int iconCode;
	private String iconHint;
	private String caption;
	/**
	 * progressPercent is printed as text; progressBarA and progressBarB are pixel widths, 0 to 64,
	 * used as clip widths for two bar graphics.
	 */
	private int progressPercent;
	private int progressBarA;
	private int progressBarB;
	/**
	 * Focus inside the inventory: 1 is the row of two equipped slots, 2 the item grid and 3 the
	 * action picker with a quantity.
	 */
	private int subMode;
	/**
	 * Index into the picker's three actions; showChoice starts it at -1 for selling, so the right
	 * soft key reports the grid choice at once rather than opening the picker.
	 */
	int choice;
	/**
	 * Amount chosen in the picker; handleKey keeps it at least 1 and paint caps it at the selected
	 * stack's count.
	 */
	int quantity;
	/**
	 * Cell size in pixels for image mode (columns = image width / this), or -1 to show the whole
	 * image panned by offsetX and offsetY.
	 */
	private int gridColumns;
	/**
	 * 3x3 window of map tiles; a null entry has not loaded yet, and a null array means no map is
	 * shown.
	 */
	private Image[][] tiles;

	/**
	 * Loads the shared sheet only once; if loading fails the exception is swallowed and iconSheet
	 * stays null.
	 */
	DialogCanvas()
	{
		try
		{
			if (iconSheet == null)
			{
				iconSheet = Image.createImage("/img/ui.png");
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Untitled menu; it passes 6 as the mask, so both soft-key labels are shown.
	 */
	final void showMenu(Object owner, int[] itemTypes, String[] texts, int softKeyMask)
	{
		showTextItems(owner, null, itemTypes, texts, 6);
	}

	/**
	 * Each text is parsed by its item type: label and one-line items are word-wrapped; icon-list
	 * items are "label\nvalue\ncode"; other kinds are "label\nvalue", with an empty value when
	 * there is no newline.
	 */
	final void showTextItems(Object owner, String title, int[] itemTypes, String[] texts, int softKeyMask)
	{
		// reset must run first: it clears the previous dialog and computes itemWidth, which the
		// wrapping below reads.
		reset();
		this.owner = owner;
		this.mode = 0;
		this.title = title;
		this.itemTypes = itemTypes;
		this.softKeyMask = softKeyMask;
		items = new String[texts.length][];
		iconIndices = new int[texts.length];
		int len = items.length;
		for (int i = 0; i < len; i++) {
			int sep;
			if (itemTypes[i] == TYPE_LABEL || itemTypes[i] == TYPE_ONELINE) {
				items[i] = wrapText(texts[i], (itemWidth) - 2);
			} else if (itemTypes[i] == TYPE_ICONLIST) {
				// Needs two newlines and a decimal code after the second; without them substring
				// or parseInt throws.
				int sep1 = texts[i].indexOf('\n');
				int sep2 = texts[i].indexOf('\n', sep1 + 1);
				System.out.println("ICONLIST " + sep1 + " " + sep2);
				items[i] = new String[] { texts[i].substring(0, sep1), texts[i].substring(sep1 + 1, sep2) };
				// The code is turned into a sheet cell here, for example "32770" gives cell 4.
				iconIndices[i] = toIconIndex(Integer.parseInt(texts[i].substring(sep2 + 1)));
			} else {
				items[i] = new String[2];
				if ((sep = texts[i].indexOf('\n')) == -1) {
					items[i][0] = texts[i];
					items[i][1] = "";
				} else {
					items[i][0] = texts[i].substring(0, sep);
					items[i][1] = texts[i].substring(sep + 1);
				}
			}
		}
		focused = true;
		visible = true;
	}

	/**
	 * Message mode: every text is wrapped to the box width and keeps its own colour from
	 * itemColors, and itemCount sums the wrapped lines so paint can size the box.
	 */
	final void showTypedItems(Object owner, String title, int[] itemTypes, int[] itemColors, String[] texts, int softKeyMask)
	{
		reset();
		System.out.println("Count " + itemCount);
		this.owner = owner;
		mode = 2;
		this.title = title;
		this.itemTypes = itemTypes;
		this.itemColors = itemColors;
		this.softKeyMask = softKeyMask;
		items = new String[texts.length][];
		int len = items.length;
		for (int i = 0; i < len; i++)
		{
			items[i] = wrapText(texts[i], itemWidth - 2);
			itemCount += items[i].length;
		}
		System.out.println("Count " + itemCount);
		focused = true;
		visible = true;
	}

	/**
	 * One black paragraph of type 0, with only the right soft-key label shown.
	 */
	final void showMessage(Object owner, String title, String text)
	{
		showTypedItems(owner, title, new int[1], new int[1], new String[] { text }, 4);
	}

	/**
	 * Console mode: it starts on the newest page of lines, and reset leaves focused false, so the
	 * console keeps shrinking until keys move it. The mask is set to 0, so no soft-key labels are
	 * drawn.
	 */
	final void showScrollList(int softKeyMask)
	{
		reset();
		buttonIcons = new int[1];
		buttonLabels = new String[1];
		// For example 12 stored lines with 5 visible gives scrollTop 7; fewer lines than
		// visibleCount clamps to 0.
		scrollTop = consoleLines.size() - visibleCount;
		if (scrollTop < 0)
		{
			scrollTop = 0;
		}
		this.softKeyMask = 0;
		visible = true;
		mode = 4;
	}

	/**
	 * tileSize is the cell size for a selectable grid, or -1 for a single image that the arrow
	 * keys pan 25 pixels per press.
	 */
	final void showImage(Object owner, Image icons, int tileSize, int softKeyMask)
	{
		reset();
		this.owner = owner;
		mapImage = icons;
		gridColumns = tileSize;
		mode = 6;
		this.softKeyMask = softKeyMask;
		focused = true;
		visible = true;
	}

	/**
	 * A grid of 16-pixel cells, the cell size that drawItemFrame uses when it highlights the
	 * selected cell.
	 */
	final void showImageGrid(Object owner, Image icons, int softKeyMask)
	{
		showImage(owner, icons, 16, 6);
	}

	/**
	 * Inventory dialog that opens on the item grid (subMode 2) with its first item selected.
	 */
	final void showChoice(Object owner, boolean sell)
	{
		reset();
		this.owner = owner;
		offsetX = 0;
		subMode = 2;
		choice = sell ? -1 : 0;
		selected = 0;
		mode = 8;
		softKeyMask = 6;
		focused = true;
		visible = true;
	}

	/**
	 * Opens the map without calling reset, so items and the other dialogs' state stay in place.
	 */
	final void showTileMap(int mapX, int mapY)
	{
		System.out.println("Map " + mapX + " " + mapY);
		// Coordinates are clamped to 0..4093 so the window's far column and row, offset + 2, stay
		// within 4095 and fit the 12 bits of the tile key built in loadTiles.
		if (mapX < 0)
		{
			mapX = 0;
		}
		else if (mapX > 4093)
		{
			mapX = 4093;
		}
		offsetX = mapX;
		if (mapY < 0)
		{
			mapY = 0;
		}
		else if (mapY > 4093)
		{
			mapY = 4093;
		}
		offsetY = mapY;
		resetTiles();
		mode = 10;
		softKeyMask = 4;
		focused = true;
		visible = true;
	}

	/**
	 * Every one-tile move drops all nine tiles and requests the window again at the new offsets.
	 */
	private void resetTiles()
	{
		tiles = new Image[3][3];
		loadTiles();
	}

	/**
	 * Returns the value half of a menu item; with no items it returns the editor text, which is
	 * null while a native TextBox is open.
	 */
	final String getItemText(int index)
	{
		if (items == null) return text;
		return items[index][1];
	}

	final void setSelected(int selected)
	{
		this.selected = selected;
	}

	/**
	 * Only console mode opens an editor here. When no items exist, finishing the edit reports
	 * handleAction(0, 0) to the game scene.
	 */
	final void editText(String text)
	{
		if (mode != 4) {
			return;
		}
		openTextBox(text, TYPE_EDIT);
	}

	private void openTextBox(String text, int inputType)
	{
		System.out.println("Size " + text.length());
		// Cleared before the editor opens; the native path sets it again only on OK.
		this.text = null;
		if (textInputEnabled) {
			textBox = null;
			System.out.println("input " + inputType + " " + text.length());
			// For example a 3000-character paste is cut to 2048 before the TextBox is built, since
			// a TextBox needs its text to fit within its maximum size.
			int maxSize = inputType == DialogCanvas.TYPE_PASTEBOX ? 2048 : inputType == DialogCanvas.TYPE_NUMBER ? 200 : 80;
			if (text.length() > maxSize) {
				text = text.substring(0, maxSize);
			}
			// The box is titled "Редактирование"; password items use masked input, every other
			// kind accepts any text.
			textBox = new TextBox("Редактирование", text, maxSize, inputType == TYPE_PASSWORD ? TextField.PASSWORD : TextField.ANY);
			textBox.addCommand(okCommand);
			textBox.addCommand(cancelCommand);
			textBox.setCommandListener(this);
			// The TextBox replaces the canvas until commandAction switches back.
			Main.display.setCurrent(textBox);
		} else {
			// In-canvas editing starts with the first character at the left of the edit line and a
			// fresh blink cycle.
			focused = true;
			this.text = text;
			editing = true;
			blinkTimer = 0;
			cursorPos = 0;
		}
	}

	/**
	 * Console keeps at most 50 wrapped lines, and at most consoleLineCount of them are shown.
	 */
	final void appendConsole(String string, int color)
	{
		System.out.println("UI.console " + string);
		// Console lines wrap to the full screen width rather than to itemWidth.
		String[] lines = wrapText(string, MainCanvas.screenWidth - 2);
		visibleCount += lines.length;
		if (visibleCount > MainCanvas.consoleLineCount)
		{
			visibleCount = MainCanvas.consoleLineCount;
		}
		boolean atEnd = false;
		// Whether the view follows the tail is decided before the new lines are added: it counts
		// as at the end if its first line is at or past the start of the last page.
		if (scrollTop >= consoleLines.size() - visibleCount)
		{
			atEnd = true;
			System.out.println("scrollEnd");
		}
		for (int i = 0; i < lines.length; i++)
		{
			consoleLines.addElement(new Object[] { new Integer(color), lines[i] });
		}
		// Lines beyond 50 are dropped from the front.
		while (consoleLines.size() > 50)
		{
			consoleLines.removeElementAt(0);
			// A view scrolled back is shifted up as old lines drop, to keep showing the same text,
			// down to the first line.
			if (!atEnd && scrollTop > 0)
			{
				scrollTop--;
			}
		}
		// A view that followed the tail jumps to the newest page; for example 50 lines with 5
		// visible gives scrollTop 45.
		if (atEnd)
		{
			scrollTop = consoleLines.size() - visibleCount;
			if (scrollTop < 0)
			{
				scrollTop = 0;
			}
		}
		// Resets the shrink timer, so new text stays fully shown for 250 frames before lines start
		// dropping.
		scrollTimer = 0;
		rebuildVisibleLines();
	}

	/**
	 * Copies the visible slice from scrollTop, at most visibleCount lines and fewer near the end;
	 * for example 10 lines, scrollTop 8 and visibleCount 5 gives 2 lines. The local variable
	 * shadows the field.
	 */
	private void rebuildVisibleLines()
	{
		int visibleCount;
		if ((visibleCount = consoleLines.size() - scrollTop) > this.visibleCount)
		{
			visibleCount = this.visibleCount;
		}
		lines = new String[visibleCount];
		lineColors = new int[visibleCount];
		System.out.println("scrollA " + scrollTop);
		for (int i = 0; i < visibleCount; i++)
		{
			Object[] line = (Object[]) consoleLines.elementAt(i + scrollTop);
			lineColors[i] = ((Integer) line[0]).intValue();
			lines[i] = (String) line[1];
		}
	}

	/**
	 * Sets the single status icon; it is drawn only while its text is non-null, and reset clears
	 * that text.
	 */
	final void setIcon(int index, int iconCode, String text)
	{
		this.iconCode = iconCode;
		iconHint = text;
	}

	/**
	 * Index 0 sets the percent text; indexes 1 and 2 scale a 0..100 value to 0..64 pixels, for
	 * example 50 gives 32.
	 */
	final void setProgress(int index, int progress)
	{
		if (index == 0) {
			progressPercent = progress;
		} else if (index == 1) {
			progressBarA = (progress * 16 * 4) / 100;
		} else if (index == 2) {
			progressBarB = (progress * 16 * 4) / 100;
		}
		System.out.println("setValue " + index + " " + progress);
	}

	// Maps an item code to its cell in the icon sheet.
	public static int toIconIndex(int icon)
	{
		// Consecutive codes map to consecutive cells: 32768 gives 2 and 32773 gives 7.
		if (icon >= 32768 && icon < 32774)
		{
			icon -= 32766;
		}
		else if (icon >= 32774 && icon < 32777)
		{
			icon -= 32763;
		}
		else if (icon >= 32777 && icon < 32782)
		{
			icon = 14;
		}
		else if (icon >= 32782 && icon < 32787)
		{
			icon = 15;
		}
		else if (icon >= 32787 && icon < 32792)
		{
			icon = 21;
		}
		else if (icon == 32792)
		{
			icon = 22;
		}
		else if (icon == 32793)
		{
			icon = 23;
		}
		else if (icon >= 32794 && icon < 32810)
		{
			icon -= 32758;
		}
		else if (icon < 57344)
		{
			icon = 58;
		}
		else if (icon < 60416)
		{
			icon = 57;
		}
		else if (icon < 60672)
		{
			icon = 59;
		}
		else if (icon < 60928)
		{
			icon = 55;
		}
		else if (icon < 61184)
		{
			icon = 56;
		}
		else if (icon < 61440)
		{
			icon = 57;
		}
		else if (icon == 61440)
		{
			icon = 62;
		}
		else
		{
			icon = 63;
		}
		return icon;
	}

	final void reset()
	{
		try {
			// Only the box width and the dialog data are reset here; mode, softKeyMask, progress
			// and the console are left as they were.
			itemWidth = ((MainCanvas.screenWidth * 4) / 5);
			if (itemWidth > 320) {
				itemWidth = 320;
			}
			itemWidth -= itemWidth % 8;
			busy = false;
			itemCount = 0;
			// Rows are nulled one by one before the array is dropped.
			if (items != null) {
				int len = items.length;
				for (int i = 0; i < len; i++) {
					items[i] = null;
				}
				items = null;
			}
			selected = 0;
			offsetX = 0;
			offsetY = 0;
			itemColors = null;
			editing = false;
			cursorPos = 0;
			itemTypes = null;
			iconIndices = null;
			iconHint = null;
			title = null;
			tiles = null;
			focused = false;
			visible = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void clearProgress()
	{
		progressBarA = 0;
		progressBarB = 0;
		progressPercent = 0;
	}

	/**
	 * Synchronized with onLoaded, so a tile arriving from the loader cannot be stored while the
	 * window is being requested.
	 */
	private synchronized void loadTiles()
	{
		for (int y = 0; y < tiles.length; y++)
		{
			for (int x = 0; x < tiles.length; x++)
			{
				if (tiles[y][x] == null)
				{
					// Tile key: column in the low 12 bits, row above them.
					ImageLoader.load(31, offsetX + x | offsetY + y << 12, this, false);
				}
			}
		}
	}

	/**
	 * Draws back to front: the console strip at the bottom, the status bar, the body of the
	 * current mode, then the editor line or soft-key labels, the table hint and the wait box.
	 * paint also advances state each frame: console shrinking, menu and inventory scrolling,
	 * cursor movement and multi-tap commit all happen here.
	 */
	public final void paint(Graphics g)
	{
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setFont(MainCanvas.fonts[0]);
		// Height of the bottom soft-key band, at least 16 pixels, or 0 when there are no soft keys
		// and no edit line; the console is stacked above it.
		int h = !editing && softKeyMask == 0 ? 0 : MainCanvas.fontHeights[0] < 16 ? 16 : MainCanvas.fontHeights[0];
		if (lines != null)
		{
			if (lines.length != 0)
			{
				g.setColor(mode == 4 && focused && !editing ? 0xd0d0d0 : 0xffffff);
				h += lines.length * MainCanvas.fontHeights[0];
				g.fillRect(0, MainCanvas.screenHeight - h, MainCanvas.screenWidth, h);
				int pos = MainCanvas.screenHeight - h;
				for (int i = 0; i < lines.length; i++)
				{
					g.setColor(lineColors[i]);
					g.drawString(lines[i], 1, pos, Graphics.LEFT | Graphics.TOP);
					pos += MainCanvas.fontHeights[0];
				}
			}
			// A focused console returns to full height on its newest page.
			if (mode == 4 && focused && !editing)
			{
				if (visibleCount != MainCanvas.consoleLineCount)
				{
					visibleCount = MainCanvas.consoleLineCount;
					scrollTop = consoleLines.size() - visibleCount;
					if (scrollTop < 0)
					{
						scrollTop = 0;
					}
					rebuildVisibleLines();
				}
			}
			else if (visibleCount > 0)
			{
				// Otherwise the top line is dropped every 250 frames, so an idle console shrinks
				// line by line until none is shown.
				scrollTimer++;
				if (scrollTimer >= 250)
				{
					visibleCount--;
					scrollTop++;
					scrollTimer = 0;
					rebuildVisibleLines();
				}
			}
		}
		if (title == null && mode != 8)
		{
			// The clip width is the bar width, so only that many pixels of the bar graphic from
			// the sheet appear.
			g.setClip(MainCanvas.screenWidth - 80, 0, progressBarA, 4);
			g.drawImage(iconSheet, MainCanvas.screenWidth - 144, -48, Graphics.LEFT | Graphics.TOP);
			g.setClip(MainCanvas.screenWidth - 80, 4, progressBarB, 4);
			g.drawImage(iconSheet, MainCanvas.screenWidth - 144, -48, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(0xffffff);
			if (progressPercent != 0)
			{
				g.drawString(progressPercent + "%", 16, 0, Graphics.LEFT | Graphics.TOP);
			}
			// Seconds left until GameScreen.timerDeadline; nothing is drawn once it is past.
			int timeRem = GameScreen.timerDeadline - (int) (System.currentTimeMillis() / 1000L);
			if (timeRem >= 0)
			{
				g.drawString(timeRem + "", MainCanvas.screenWidth, 16, Graphics.RIGHT | Graphics.TOP);
			}
			if (iconHint != null)
			{
				g.setClip(0, 16, 16, 16);
				// Shifts the sheet so cell iconCode lands in the 16x16 clip at (0, 16); for
				// example cell 10 draws the sheet at (-32, 0), which shows sheet area (32, 16).
				g.drawImage(iconSheet, -16 * (iconCode % 8), 16 - 16 * (iconCode / 8), Graphics.LEFT
					| Graphics.TOP);
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				g.drawString(iconHint, 16, 16, Graphics.LEFT | Graphics.TOP);
			}
		}
		int len;
		if (mode == 0)
		{
			if (title != null)
			{
				g.setFont(MainCanvas.fonts[1]);
				g.setColor(0xffffff);
				g.drawString(title, 16, 0, Graphics.LEFT | Graphics.TOP);
			}
			g.setFont(MainCanvas.fonts[0]);
			// Row height is twice the font height raised to the next multiple of 8, and a full 8
			// is added when it is already a multiple: font 13 gives 26 + 6 = 32, font 12 gives 24
			// + 8 = 32.
			int itH = (MainCanvas.fontHeights[0] << 1)
				+ (8 - (MainCanvas.fontHeights[0] << 1) % 8);
			int rowCount;
			// As many rows as fit in the screen height less 32, but no more than there are items.
			if ((rowCount = (MainCanvas.screenHeight - 32) / itH) > items.length)
			{
				rowCount = items.length;
			}
			int offsetY = (MainCanvas.screenHeight - rowCount * itH) / 2;
			g.setColor(0xc8dbdd);
			int offsetX = (MainCanvas.screenWidth - itemWidth) / 2;
			drawFrame(g, offsetX, offsetY, itemWidth, rowCount * itH);
			// Scrolls the first visible row just far enough to keep the selected row on screen.
			while (selected < this.offsetX)
			{
				this.offsetX--;
			}
			while (selected >= this.offsetX + rowCount)
			{
				this.offsetX++;
			}
			for (int i = this.offsetX, len2 = this.offsetX + rowCount; i < len2 && i < items.length; i++)
			{
				// Integer.MAX_VALUE makes drawItemFrame draw the whole row with the highlighted
				// tiles.
				drawItemFrame(g, offsetX, offsetY, itemWidth, itH, i == selected ? Integer.MAX_VALUE : -1);
				g.setClip(offsetX, 0, itemWidth, MainCanvas.screenHeight);
				if (i == selected)
				{
					g.setColor(itemTypes[i] == TYPE_ONELINE ? 0x008000 : 0);
				}
				else
				{
					g.setColor(itemTypes[i] == TYPE_ONELINE ? 0x40a040 : 0x404040);
				}
				// One-line items are centred vertically; longer items show only their first two
				// strings, label above value.
				if (items[i].length == 1)
				{
					g.drawString(items[i][0], offsetX + 1, offsetY
						+ (itH - MainCanvas.fontHeights[0]) / 2, Graphics.LEFT | Graphics.TOP);
				}
				else
				{
					g.drawString(items[i][0], offsetX + 1, offsetY + (itH >> 1) - MainCanvas.fontHeights[0], Graphics.LEFT | Graphics.TOP);
					String val;
					// For example a value of "abc" is shown as "***".
					if (itemTypes[i] == TYPE_PASSWORD)
					{
						val = items[i][1].length() < maskText.length()
							? maskText.substring(0, items[i][1].length())
							: maskText;
					}
					else
					{
						val = items[i][1];
					}
					if (itemTypes[i] == TYPE_EDIT ||
							itemTypes[i] == TYPE_PASSWORD ||
							itemTypes[i] == TYPE_NUMBER ||
							itemTypes[i] == TYPE_PASTEBOX)
					{
						g.setColor(0xa0);
					}
					else if (itemTypes[i] == TYPE_LINK ||
							itemTypes[i] == TYPE_ICONLIST)
					{
						g.setColor(0xffa0a0);
					}
					g.drawString(val, offsetX + 1, offsetY + (itH >> 1),
						Graphics.LEFT | Graphics.TOP);
					if (itemTypes[i] == TYPE_ICONLIST)
					{
						int smallIconSize = MainCanvas.fontHeights[0] << 1 < 16
							? MainCanvas.fontHeights[0] << 1
							: 16;
						// The icon is clipped to 16 pixels wide and to twice the font height, at
						// most 16 pixels high, at the right edge of the row.
						g.setClip(offsetX + itemWidth - 16, offsetY + MainCanvas.fontHeights[0] - (smallIconSize >> 1), 16, smallIconSize);
						g.drawImage(iconSheet, offsetX + itemWidth - 16 - 16 * (iconIndices[i] % 8), offsetY + MainCanvas.fontHeights[0] - (smallIconSize >> 1) - 16 * (iconIndices[i] / 8), Graphics.LEFT | Graphics.TOP);
						g.setClip(offsetX, 0, itemWidth, MainCanvas.screenHeight);
					}
				}
				offsetY += itH;
			}
		}
		else if (mode == 2)
		{
			if (title != null)
			{
				g.setFont(MainCanvas.fonts[1]);
				g.setColor(0xffffff);
				g.drawString(title, 16, 0, Graphics.LEFT | Graphics.TOP);
			}
			g.setFont(MainCanvas.fonts[0]);
			int lineCount;
			// Lines that fit in the screen height less 32, capped at the total of wrapped lines.
			if ((lineCount = (MainCanvas.screenHeight - 32)
				/ MainCanvas.fontHeights[0]) > itemCount)
			{
				lineCount = itemCount;
			}
			g.setColor(0xc8dbdd);
			int offsetX = (MainCanvas.screenWidth - itemWidth) / 2;
			int itH = lineCount * MainCanvas.fontHeights[0];
			// Box height is raised to the next multiple of 8, plus a full 8 when it already is
			// one, so the 8-pixel frame tiles fit.
			itH += 8 - itH % 8;
			int offsetY = (MainCanvas.screenHeight - itH) / 2;
			drawFrame(g, offsetX, offsetY, itemWidth, itH);
			drawItemFrame(g, offsetX, offsetY, itemWidth, itH, -1);
			g.setClip(offsetX, offsetY, itemWidth, itH);
			int count = 0;
			// Centres the text block inside the rounded-up box.
			offsetY += (itH - lineCount * MainCanvas.fontHeights[0]) >> 1;
outer:
			for (int i = this.offsetX; i < items.length; i++)
			{
				g.setColor(itemColors[i]);
				// The first item drawn starts at its wrapped line offsetY; later items start at
				// their first line, and drawing stops after lineCount lines.
				for (int j = i == this.offsetX ? this.offsetY : 0; j < items[i].length; j++)
				{
					if (count >= lineCount)
					{
						i = items.length;
						break outer;
					}
					g.drawString(items[i][j], offsetX + 1, offsetY, Graphics.LEFT | Graphics.TOP);
					offsetY += MainCanvas.fontHeights[0];
					count++;
				}
			}
		}
		else if (mode == 4)
		{
			g.setColor(0xffffff);
			int labelDy = (16 - MainCanvas.fontHeights[0]) / 2;
			if (caption != null)
			{
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				g.drawString(caption, MainCanvas.screenWidth / 2, (MainCanvas.screenHeight / 2)
					- 32, Graphics.HCENTER | Graphics.TOP);
			}
			int offsetY = 16;
			for (int i = 0; i < buttonLabels.length; i++)
			{
				if (buttonLabels[i] != null)
				{
					g.setClip(0, offsetY, 16, 16);
					g.drawImage(iconSheet, -16 * (buttonIcons[i] % 8), offsetY - 16
						* (buttonIcons[i] / 8), Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					g.drawString(buttonLabels[i], 18, offsetY + labelDy, Graphics.LEFT | Graphics.TOP);
					offsetY += 16;
				}
			}
			// An 8x8 marker from the sheet at the centre of the screen.
			int offsetX = (MainCanvas.screenWidth - 8) / 2;
			int offsetY2 = (MainCanvas.screenHeight - 8) / 2;
			g.setClip(offsetX, offsetY2, 8, 8);
			g.drawImage(iconSheet, offsetX - 40, offsetY2 - 16, Graphics.LEFT | Graphics.TOP);
		}
		else if (mode == 6)
		{
			int offsetX, offsetY;
			if (gridColumns == -1)
			{
				// The image is centred, then moved by the pan offsets that LEFT, RIGHT, UP and
				// DOWN change.
				offsetX = (MainCanvas.screenWidth - mapImage.getWidth()) / 2 - this.offsetX;
				offsetY = (MainCanvas.screenHeight - mapImage.getHeight()) / 2 - this.offsetY;
				drawFrame(g, offsetX, offsetY, mapImage.getWidth(), mapImage.getHeight());
				drawItemFrame(g, offsetX, offsetY, mapImage.getWidth(), mapImage.getHeight(), -1);
			}
			else
			{
				// Whole cells only: leftover pixels past the last full column or row cannot be
				// selected.
				int columns = mapImage.getWidth() / gridColumns;
				int rows = mapImage.getHeight() / gridColumns;
				offsetX = (MainCanvas.screenWidth - columns * gridColumns) / 2;
				offsetY = (MainCanvas.screenHeight - rows * gridColumns) / 2;
				drawFrame(g, offsetX, offsetY, mapImage.getWidth(), mapImage.getHeight());
				for (int i = 0; i < rows; i++)
				{
					// Only the row holding the selection gets a highlighted cell, at column
					// selected % columns.
					drawItemFrame(g, offsetX, offsetY + i * gridColumns, mapImage.getWidth(), gridColumns, selected / columns == i
						? selected % columns
						: -1);
				}
			}
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.drawImage(mapImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
		}
		else if (mode == 8)
		{
			g.setFont(MainCanvas.fonts[0]);
			// A 96-pixel panel: the two equipped slots at the top, then four rows of six 16-pixel
			// item cells.
			int offsetX = (MainCanvas.screenWidth / 2) - 48;
			int offsetY = (MainCanvas.screenHeight - 96) / 2;
			int itH = (MainCanvas.fontHeights[0]) + (8 - MainCanvas.fontHeights[0] % 8);
			drawFrame(g, offsetX, offsetY, 96, 96 + (subMode >= 3 ? itH : 0));
			String title = "Пусто";
			int menuOffsetX = (MainCanvas.screenWidth - 96) / 2, menuOffsetY = offsetY + 32;
			int j = MainCanvas.gameScene.inventory.size();
			// In the grid an empty inventory moves the focus up to the slots; otherwise the
			// selection is kept within the stack count and the 24-cell window is scrolled just
			// enough to show it.
			if (subMode == 2)
			{
				if (j == 0)
				{
					subMode = 1;
				}
				else if (selected >= MainCanvas.gameScene.inventory.size())
				{
					selected = MainCanvas.gameScene.inventory.size() - 1;
				}
				else if (selected >= this.offsetX + 24)
				{
					this.offsetX = selected - 23;
				}
				else if (selected < this.offsetX)
				{
					this.offsetX = selected;
				}
			}
			// At most 24 items, four rows of six, are shown at once.
			if (j > 24)
			{
				j = 24;
			}
			// Once items are gone the first shown index moves back, so the grid ends with the last.
			if (this.offsetX > MainCanvas.gameScene.inventory.size() - j)
			{
				this.offsetX = MainCanvas.gameScene.inventory.size() - j;
			}
			for (int i = 0; i < 4; i++)
			{
				// The grid row holding the selection gets a highlighted cell at its column; rows
				// count from the first shown item.
				drawItemFrame(g, offsetX, offsetY + ((i + 2) << 4), 96, 16, subMode >= 2 && (selected - this.offsetX) / 6 == i
					? (selected - this.offsetX) % 6
					: -1);
			}
			for (int i = 0; i < j; i++)
			{
				int index = i + this.offsetX;
				int z = menuOffsetX + ((i % 6) << 4);
				int y = menuOffsetY + 16 * (i / 6);
				g.setClip(z, y, 16, 16);
				int[] item = (int[]) MainCanvas.gameScene.inventory.elementAt(index);
				if (subMode >= 2 && index == selected)
				{
					if (subMode == 3 && quantity > item[1])
					{
						quantity = item[1];
					}
					// The title shows the selected item's name and count; without a selection it
					// stays "Пусто".
					title = GameScreen.itemName(item[0]) + " (" + item[1] + ")";
				}
				int icon = toIconIndex(item[0]);
				g.drawImage(iconSheet, z - 16 * (icon % 8), y - 16 * (icon / 8), Graphics.LEFT
					| Graphics.TOP);
			}
			if (subMode == 3)
			{
				drawItemFrame(g, offsetX, offsetY + 96, 96, itH, Integer.MAX_VALUE);
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				String[] options = { "Использ.", "Одеть", "Выбросить" };
				g.setColor(0x008000);
				g.drawString(options[choice], (MainCanvas.screenWidth / 2) - 48 + 1, offsetY + 96 + (itH - MainCanvas.fontHeights[0]) / 2, Graphics.LEFT | Graphics.TOP);
				// Choice 1 (equip) shows no quantity.
				if (choice != 1)
				{
					g.drawString(quantity + "", (MainCanvas.screenWidth / 2) + 48 - 1, offsetY + 96 + (itH - MainCanvas.fontHeights[0]) / 2, Graphics.RIGHT | Graphics.TOP);
				}
			}
			int iconOffsetX = (MainCanvas.screenWidth / 2)
				- 32,
				iconOffsetY = (MainCanvas.screenHeight / 2) - 48;
			drawItemFrame(g, offsetX, offsetY + 16, 96, 16, -1);
			// In the slot row, cells 1 and 4 of the 16-pixel frame cells lie under the two slot
			// icons, at 16 and 64 pixels from the panel's left edge.
			drawItemFrame(g, offsetX, offsetY, 96, 16, subMode == 1
				? (selected == 0 ? 1 : 4)
				: -1);
			g.setClip(iconOffsetX, iconOffsetY, 16, 16);
			// 65535 marks an empty slot, which is drawn with a placeholder cell from the sheet.
			if (MainCanvas.gameScene.slot8Item != 65535)
			{
				int icon = toIconIndex(MainCanvas.gameScene.slot8Item);
				g.drawImage(iconSheet, iconOffsetX - 16 * (icon % 8), iconOffsetY
					- 16 * (icon / 8), Graphics.LEFT | Graphics.TOP);
				if (subMode == 1 && selected == 0)
				{
					title = GameScreen.itemName(MainCanvas.gameScene.slot8Item);
				}
			}
			else
			{
				g.drawImage(iconSheet, iconOffsetX, iconOffsetY, Graphics.LEFT | Graphics.TOP);
			}
			iconOffsetX = (MainCanvas.screenWidth / 2) + 16;
			g.setClip(iconOffsetX, iconOffsetY, 16, 16);
			if (MainCanvas.gameScene.slot9Item != 65535)
			{
				int icon = toIconIndex(MainCanvas.gameScene.slot9Item);
				g.drawImage(iconSheet, iconOffsetX - 16 * (icon % 8), iconOffsetY
					- 16 * (icon / 8), Graphics.LEFT | Graphics.TOP);
				if (subMode == 1 && selected == 1)
				{
					title = GameScreen.itemName(MainCanvas.gameScene.slot9Item);
				}
			}
			else
			{
				g.drawImage(iconSheet, iconOffsetX - 16, iconOffsetY, Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setFont(MainCanvas.fonts[1]);
			g.setColor(0xffffff);
			g.drawString(title, 16, 0, Graphics.LEFT | Graphics.TOP);
		}
		else if (mode == 10)
		{
			g.setColor(0xc8dbdd);
			int offX = (MainCanvas.screenWidth - 96) / 2;
			int offY = (MainCanvas.screenHeight - 96) / 2;
			drawFrame(g, offX, offY, 96, 96);
			drawItemFrame(g, offX, offY, 96, 96, -1);
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			// Tiles are 32 pixels, so the 3x3 window fills the 96-pixel panel; tiles not yet
			// loaded leave gaps.
			for (int y = 0; y < tiles.length; y++)
			{
				for (int x = 0; x < tiles.length; x++)
				{
					if (tiles[y][x] != null)
					{
						g.drawImage(tiles[y][x], offX + (x << 5), offY + (y << 5), Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
		if (editing) {
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(0x80a0ff);
			g.fillRect(0, MainCanvas.screenHeight - MainCanvas.fontHeights[0], MainCanvas.screenWidth, MainCanvas.fontHeights[0]);
			len = MainCanvas.screenHeight - MainCanvas.fontHeights[0];
			g.setColor(0xa0);
			// The line is drawn from cursorPos, so earlier characters scroll off to the left.
			g.drawString(text.substring(cursorPos), 36, len, Graphics.LEFT | Graphics.TOP);
			int newOffX = 36 + MainCanvas.fonts[0].stringWidth(text.substring(cursorPos));
			// Scrolls left one character when the text end is left of mid-screen, and right one
			// when it reaches the right soft-key label.
			if (newOffX < MainCanvas.screenWidth / 2 && cursorPos > 0) {
				cursorPos--;
			}
			// A pending character is drawn in its own colour in place of the blinking cursor.
			if ((blinkTimer / 15 % 2) == 0 || pendingText.length() > 0) {
				if (pendingText.length() > 0) {
					g.setColor(0xa04000);
					g.drawString(pendingText, newOffX, len, Graphics.LEFT | Graphics.TOP);
					newOffX += MainCanvas.fonts[0].stringWidth(pendingText);
				} else {
					g.setClip(newOffX - 4, len, 8, MainCanvas.fontHeights[0] < 16 ? MainCanvas.fontHeights[0] : 16);
					g.drawImage(iconSheet, newOffX - 32 - 4, len - 16, Graphics.LEFT | Graphics.TOP);
				}
			}
			if (newOffX >= MainCanvas.screenWidth - 32 - 4) {
				cursorPos++;
			}
			blinkTimer++;
			// Thirty frames without a digit press commit the pending character, so the next press
			// of the same key starts a new one.
			if (blinkTimer >= 30) {
				commitPending();
			}
			g.setClip(0, MainCanvas.screenHeight
				- 16, 32, 16);
			g.drawImage(iconSheet, -32, MainCanvas.screenHeight
				- 64, Graphics.LEFT
				| Graphics.TOP);
			g.setClip(MainCanvas.screenWidth
				- 32, MainCanvas.screenHeight
				- 16, 32, 16);
			g.drawImage(iconSheet, MainCanvas.screenWidth
				- 64, MainCanvas.screenHeight
				- 48, Graphics.LEFT
				| Graphics.TOP);
		} else if (!busy) {
			// Bit 1 and bit 2 pick two different left labels; bit 1 wins when both are set.
			if ((softKeyMask & 1) != 0) {
				g.setClip(0, MainCanvas.screenHeight
					- 16, 32, 16);
				g.drawImage(iconSheet, 0, MainCanvas.screenHeight
					- 64, Graphics.LEFT
					| Graphics.TOP);
			} else if ((softKeyMask & 2) != 0) {
				g.setClip(0, MainCanvas.screenHeight
					- 16, 32, 16);
				g.drawImage(iconSheet, 0, MainCanvas.screenHeight
					- 48, Graphics.LEFT
					| Graphics.TOP);
			}
			if ((softKeyMask & 4) != 0) {
				g.setClip(MainCanvas.screenWidth
					- 32, MainCanvas.screenHeight
					- 16, 32, 16);
				g.drawImage(iconSheet, MainCanvas.screenWidth
					- 64, MainCanvas.screenHeight
					- 48, Graphics.LEFT
					| Graphics.TOP);
			}
		}
		if (hintTimer > 0) {
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(0xffffff);
			// Shows the hint string, index 10, of the current table at the top right.
			len = MainCanvas.fonts[0].stringWidth(t9Table[inputState][10]);
			g.fillRect(MainCanvas.screenWidth
				- len, 0, len, MainCanvas.fontHeights[0]);
			g.setColor(0);
			g.drawString(t9Table[inputState][10], MainCanvas.screenWidth
				- len, 0, Graphics.LEFT
				| Graphics.TOP);
			hintTimer--;
		}
		if (busy) {
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(0x4040a0);
			len = MainCanvas.fonts[0].stringWidth("Подождите...");
			int y = (MainCanvas.screenHeight - MainCanvas.fontHeights[0]) / 2;
			g.fillRect((MainCanvas.screenWidth - len) / 2 - 2, y - 2, len + 4, MainCanvas.fontHeights[0] + 4);
			g.setColor(0xffa0a0);
			g.fillRect((MainCanvas.screenWidth - len) / 2 - 1, y - 1, len + 2, MainCanvas.fontHeights[0] + 2);
			g.setColor(0x404040);
			g.drawString("Подождите...", (MainCanvas.screenWidth - len) / 2, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws the four 8-pixel corners and the top and bottom edges just outside the rectangle; the
	 * side edges come from drawItemFrame. w should be a multiple of 8, or the edge tiles overrun
	 * it.
	 */
	private static void drawFrame(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x - 8, y - 8, 8, 8);
		g.drawImage(iconSheet, x - 8, y - 136, Graphics.LEFT | Graphics.TOP);
		g.setClip(x + w, y - 8, 8, 8);
		g.drawImage(iconSheet, x + w - 8, y - 136, Graphics.LEFT | Graphics.TOP);
		g.setClip(x - 8, y + h, 8, 8);
		g.drawImage(iconSheet, x - 8, y + h - 136, Graphics.LEFT | Graphics.TOP);
		g.setClip(x + w, y + h, 8, 8);
		g.drawImage(iconSheet, x + w - 8, y + h - 136, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < w; i += 8)
		{
			g.setClip(i + x, y - 8, 8, 8);
			g.drawImage(iconSheet, i + x - 16, y - 144, Graphics.LEFT | Graphics.TOP);
			g.setClip(i + x, y + h, 8, 8);
			g.drawImage(iconSheet, i + x - 24, y + h - 136, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Fills the rectangle in 8-pixel rows: an edge tile on each side and body tiles between.
	 * Integer.MAX_VALUE highlights all of it; an index of 0 or more highlights only the 16-pixel
	 * cell at that index (i / 16). The sheet shifts work out to 32 or 16 for the left edge, 40 or
	 * 24 for the right edge and 40 or 32 for the body.
	 */
	private static void drawItemFrame(Graphics g, int offsetX, int offsetY, int w, int h, int selectedIndex)
	{
		for (int j = 0; j < h; j += 8)
		{
			g.setClip(offsetX - 8, j + offsetY, 8, 8);
			g.drawImage(iconSheet, offsetX - 8 - 16
				* (selectedIndex == Integer.MAX_VALUE ? 2 : 1), j + offsetY - 128, Graphics.LEFT
				| Graphics.TOP);
			g.setClip(offsetX + w, j + offsetY, 8, 8);
			g.drawImage(iconSheet, offsetX + w - 16
				* (selectedIndex == Integer.MAX_VALUE ? 5 : 3) / 2, j + offsetY - 128, Graphics.LEFT
				| Graphics.TOP);
			for (int i = 0; i < w; i += 8)
			{
				g.setClip(i + offsetX, j + offsetY, 8, 8);
				g.drawImage(iconSheet, i + offsetX - 16
					* (selectedIndex == Integer.MAX_VALUE
					|| selectedIndex >= 0 && selectedIndex == i / 16 ? 5 : 4) / 2, j + offsetY
					- 136, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Commits only while a key is pending, then sets pendingKey to -1 so that a repeat of the same
	 * digit starts a new character.
	 */
	private void commitPending()
	{
		if (pendingKey >= 0)
		{
			text = text + pendingText;
			pendingKey = -1;
			pendingText = "";
			blinkTimer = 0;
		}
	}

	public final void handleKey(int keyCode)
	{
		// While busy every key, including the soft keys, is ignored.
		if (!busy)
		{
			int len;
			int gameKey = -1;
			int gameAction = Main.canvas.getGameAction(keyCode);
			if (editing)
			{
				// The left soft key deletes: the pending character is committed first, so it is
				// the one removed.
				if (keyCode == MainCanvas.softKeyLeft)
				{
					commitPending();
					if ((len = text.length()) > 0)
					{
						text = text.substring(0, len - 1);
					}
					return;
				}
				int num = -1;
				if (keyCode == Canvas.KEY_NUM0)
				{
					num = 0;
				}
				else if (keyCode == Canvas.KEY_NUM1)
				{
					num = 1;
				}
				else if (keyCode == Canvas.KEY_NUM2)
				{
					num = 2;
				}
				else if (keyCode == Canvas.KEY_NUM3)
				{
					num = 3;
				}
				else if (keyCode == Canvas.KEY_NUM4)
				{
					num = 4;
				}
				else if (keyCode == Canvas.KEY_NUM5)
				{
					num = 5;
				}
				else if (keyCode == Canvas.KEY_NUM6)
				{
					num = 6;
				}
				else if (keyCode == Canvas.KEY_NUM7)
				{
					num = 7;
				}
				else if (keyCode == Canvas.KEY_NUM8)
				{
					num = 8;
				}
				else if (keyCode == Canvas.KEY_NUM9)
				{
					num = 9;
				}
				if (num >= 0)
				{
					// A new digit commits the old character and starts at the first letter; the
					// same digit cycles. For example key 2 in the first table gives a, b, c, 2,
					// then a again.
					if (pendingKey != num)
					{
						commitPending();
						keyRepeat = 0;
						pendingKey = num;
					}
					else
					{
						keyRepeat = (keyRepeat + 1) % t9Table[inputState][pendingKey].length();
					}
					pendingText = t9Table[inputState][pendingKey].substring(keyRepeat, keyRepeat + 1);
					blinkTimer = 0;
					return;
				}
				else if (keyCode == '#')
				{
					commitPending();
					// '#' cycles through the four character tables. The hint then shows that
					// table's hint, index 10, for 100 frames.
					inputState = (inputState + 1) % t9Table.length;
					hintTimer = 100;
					System.out.println("now inputState " + inputState);
				}
				// FIRE or the right soft key ends editing and stores the text in the selected
				// item, or reports handleAction(0, 0) when there are no items; RIGHT only commits
				// the pending character so the next one can use the same key.
				if (gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT
					|| keyCode == MainCanvas.softKeyRight)
				{
					commitPending();
					if (gameAction != Canvas.RIGHT)
					{
						editing = false;
						if (items != null)
						{
							items[selected][1] = text;
						}
						else
						{
							MainCanvas.gameScene.handleAction(0, 0);
							focused = false;
						}
					}
				}
				// While editing, no other key reaches the navigation below.
				return;
			}
			if (gameAction == Canvas.UP)
			{
				if (mode == 2)
				{
					// Moves the message view up one wrapped line, crossing into the last line of
					// the previous item, and stops at the very top.
					if (offsetX != 0 || offsetY != 0)
					{
						offsetY--;
						if (offsetY < 0)
						{
							offsetX--;
							offsetY = items[offsetX].length - 1;
						}
					}
					return;
				}
				if (mode == 4)
				{
					scrollTop--;
					if (scrollTop < 0)
					{
						scrollTop = 0;
					}
					rebuildVisibleLines();
					return;
				}
				if (mode == 6)
				{
					if (gridColumns == -1) {
						offsetY -= 25;
					} else {
						int columns = mapImage.getWidth() / gridColumns;
						selected -= columns;
						if (selected < 0) {
							selected = 0;
						}
					}
					return;
				}
				if (mode == 8)
				{
					// In the grid UP moves a row up, or from the top row to the slots; in the
					// picker it cycles the action backwards; subMode 4 returns to the grid.
					if (subMode == 2)
					{
						if (selected >= 6)
						{
							selected -= 6;
						}
						else
						{
							subMode--;
							selected = 0;
						}
					}
					else if (subMode == 3)
					{
						choice = (choice + 2) % 3;
					}
					else if (subMode == 4)
					{
						subMode = 2;
					}
					return;
				}
				if (mode == 10)
				{
					if (offsetY > 0)
					{
						offsetY--;
						resetTiles();
					}
					return;
				}
				if (selected > 0)
				{
					selected--;
				}
				return;
			}
			if (gameAction == Canvas.DOWN)
			{
				if (mode == 2)
				{
					// Moves down one wrapped line and stops once the top line is the last line of
					// the last item.
					if (offsetX != items.length - 1 || offsetY != items[offsetX].length - 1)
					{
						offsetY++;
						if (offsetY >= items[offsetX].length)
						{
							offsetX++;
							offsetY = 0;
						}
					}
					return;
				}
				if (mode == 4)
				{
					System.out.println("scrollA was " + offsetX);
					scrollTop++;
					if (scrollTop > consoleLines.size() - visibleCount)
					{
						scrollTop = consoleLines.size() - visibleCount;
					}
					if (scrollTop < 0)
					{
						scrollTop = 0;
					}
					rebuildVisibleLines();
					return;
				}
				if (mode == 6)
				{
					if (gridColumns == -1) {
						offsetY += 25;
					} else {
						int columns = mapImage.getWidth() / gridColumns;
						int rows = mapImage.getHeight() / gridColumns;
						selected += columns;
						if (selected >= columns * rows) {
							selected = columns * rows - 1;
						}
					}
					return;
				}
				if (mode == 8)
				{
					// Moves the focus down one area, from the slots to the grid; in the grid,
					// moving past the last item is corrected by paint.
					if (subMode <= 1)
					{
						subMode++;
						selected = 0;
					}
					else if (subMode == 2)
					{
						selected += 6;
					}
					else if (subMode == 3)
					{
						choice = (choice + 1) % 3;
					}
					return;
				}
				if (mode == 10)
				{
					if (offsetY < 4093)
					{
						offsetY++;
						resetTiles();
					}
					return;
				}
				if (items != null && selected < items.length - 1)
				{
					selected++;
				}
				return;
			}
			// In the console either soft key jumps to the newest lines and releases focus, which
			// lets the console start shrinking.
			if (mode == 4 && (keyCode == MainCanvas.softKeyLeft || keyCode == MainCanvas.softKeyRight))
			{
				scrollTop = consoleLines.size() - visibleCount;
				if (scrollTop < 0)
				{
					scrollTop = 0;
				}
				focused = false;
				rebuildVisibleLines();
				return;
			}
			// On link and icon-list items LEFT reports -3 to the owner's scene and RIGHT reports
			// -2; other owners get nothing.
			if (gameAction == Canvas.LEFT && itemTypes != null && (itemTypes[selected] == TYPE_LINK || itemTypes[selected] == TYPE_ICONLIST))
			{
				if (owner instanceof MainMenu)
				{
					MainCanvas.menuScene.onCommand(selected, -3);
				}
				else if (owner instanceof GameScreen)
				{
					MainCanvas.gameScene.handleAction(selected, -3);
				}
				return;
			}
			else if (gameAction == Canvas.LEFT)
			{
				if (mode == 8)
				{
					if (subMode < 3)
					{
						selected--;
						if (selected < 0)
						{
							selected = 0;
						}
					}
					else if (subMode == 3)
					{
						// The quantity never goes below 1; its upper bound is applied in paint.
						quantity--;
						if (quantity <= 0)
						{
							quantity = 1;
						}
					}
					return;
				}
				if (mode == 6)
				{
					if (gridColumns == -1) {
						offsetX -= 25;
					} else {
						selected--;
						if (selected < 0) {
							selected = 0;
						}
					}
					return;
				}
				if (mode == 10)
				{
					if (offsetX > 0)
					{
						offsetX--;
						resetTiles();
					}
					return;
				}
				return;
			}
			else if (gameAction == Canvas.RIGHT && itemTypes != null
				&& (itemTypes[selected] == TYPE_LINK || itemTypes[selected] == TYPE_ICONLIST))
			{
				if (owner instanceof MainMenu)
				{
					MainCanvas.menuScene.onCommand(selected, -2);
				}
				else if (owner instanceof GameScreen)
				{
					MainCanvas.gameScene.handleAction(selected, -2);
				}
				return;
			}
			else if (gameAction == Canvas.RIGHT)
			{
				if (mode == 8)
				{
					if (subMode < 3)
					{
						selected++;
						// In the slot row only indexes 0 and 1 exist.
						if (subMode == 1 && selected > 1)
						{
							selected = 1;
						}
					}
					else if (subMode == 3)
					{
						quantity++;
					}
					return;
				}
				if (mode == 6)
				{
					if (gridColumns == -1) {
						offsetX += 25;
					} else {
						int columns = mapImage.getWidth() / gridColumns;
						int rows = mapImage.getHeight() / gridColumns;
						selected++;
						if (selected >= columns * rows) {
							selected = columns * rows - 1;
						}
					}
					return;
				}
				if (mode == 10)
				{
					if (offsetX < 4093)
					{
						offsetX++;
						resetTiles();
					}
					return;
				}
				return;
			}
			else if ((keyCode == MainCanvas.softKeyLeft)
				&& ((softKeyMask & 1) != 0 || (softKeyMask & 2) != 0))
			{
				if (owner instanceof MainMenu)
				{
					MainCanvas.menuScene.onCommand(selected, -1);
				}
				else if (owner instanceof GameScreen)
				{
					if (mode == 8)
					{
						MainCanvas.gameScene.handleAction(0, -1);
					}
					else
					{
						MainCanvas.gameScene.handleAction(0, -1);
					}
				}
				return;
			}
			else if ((keyCode == MainCanvas.softKeyRight)
				&& (softKeyMask & 4) != 0)
			{
				System.out.println("RSK");
				if (owner instanceof MainMenu)
				{
					MainCanvas.menuScene.onCommand(selected, 0);
				}
				else if (owner instanceof GameScreen)
				{
					if (mode == 8)
					{
						// A grid selection outside selling opens the action picker with quantity 1
						// instead of reporting at once.
						if (subMode == 2 && choice == 0)
						{
							subMode = 3;
							choice = 0;
							quantity = 1;
						}
						else
						{
							// Reports the inventory selection and focus area packed together: for
							// example item 5 in the picker (subMode 3) gives 5 << 8 | 3 = 1283.
							// After a picker report the focus returns to the grid.
							MainCanvas.gameScene.handleAction(selected << 8 | subMode, 0);
							if (subMode == 3)
							{
								subMode = 2;
								choice = 0;
							}
						}
					}
					else
					{
						MainCanvas.gameScene.handleAction(selected, 0);
					}
				}
				return;
			}
			else if (gameAction == Canvas.FIRE)
			{
				// FIRE accepts like the right soft key in image mode and on one-line items, and
				// opens the editor on the current value of editable items.
				if (mode == 6)
				{
					handleKey(MainCanvas.softKeyRight);
				}
				else if (mode == 0)
				{
					if (itemTypes[selected] == TYPE_EDIT
						|| itemTypes[selected] == TYPE_PASSWORD
						|| itemTypes[selected] == TYPE_NUMBER
						|| itemTypes[selected] == TYPE_PASTEBOX)
					{
						openTextBox(items[selected][1], itemTypes[selected]);
						return;
					}
					else if (itemTypes[selected] == TYPE_ONELINE)
					{
						handleKey(MainCanvas.softKeyRight);
					}
				}
			}
		}
	}

	/**
	 * Maps a tap to a key: the bottom 16 pixels act as the left or right soft key by screen half;
	 * then the top and bottom quarters give 2 and 8, the left and right quarters 4 and 6, and the
	 * centre 5. handleKey turns these into game actions through getGameAction, or into letters in
	 * the in-canvas editor.
	 */
	public final void handlePointer(int newX, int newY)
	{
		System.out.println("y " + newY + " " + MainCanvas.screenHeight);
		if (newY > MainCanvas.screenHeight - 16)
		{
			if (newX < MainCanvas.screenWidth / 2)
			{
				handleKey(MainCanvas.softKeyLeft);
			}
			else
			{
				handleKey(MainCanvas.softKeyRight);
			}
		}
		else if (newY < (MainCanvas.screenHeight >> 2))
		{
			handleKey(Canvas.KEY_NUM2);
		}
		else if (newY >= MainCanvas.screenHeight * 3 / 4)
		{
			handleKey(Canvas.KEY_NUM8);
		}
		else if (newX < MainCanvas.screenWidth >> 2)
		{
			handleKey(Canvas.KEY_NUM4);
		}
		else if (newX >= MainCanvas.screenWidth * 3 / 4)
		{
			handleKey(Canvas.KEY_NUM6);
		}
		else
		{
			handleKey(Canvas.KEY_NUM5);
		}
	}

	public final void commandAction(Command cmd, Displayable canvas)
	{
		// Cancel leaves text and items as they were; OK stores the TextBox string in the selected
		// item or reports handleAction(0, 0). Any other command returns without leaving the
		// TextBox.
		if (cmd == cancelCommand)
		{
			editing = false;
		}
		else
		{
			if (cmd != okCommand)
			{
				return;
			}
			text = textBox.getString();
			if (items != null)
			{
				items[selected][1] = text;
			}
			else
			{
				MainCanvas.gameScene.handleAction(0, 0);
			}
		}
		// Returns to the game canvas in full-screen mode after OK or Cancel.
		Main.display.setCurrent(Main.canvas);
		Main.canvas.setFullScreenMode(true);
	}

	/**
	 * Breaks at each '\n', drops '\r', and when the width is exceeded cuts after the last space in
	 * the line, which stays at the end of the earlier line, or, with no space, before the
	 * character that overflowed. A trailing newline adds no empty line, but an empty string still
	 * gives one empty line.
	 */
	private static String[] wrapText(String s, int maxWidth)
	{
		System.out.println("UI.parse " + s);
		Vector out = new Vector();
		char[] cArray = s.toCharArray();
		StringBuffer buf = new StringBuffer();
		int wordStart = 0;
		for (int i = 0; i < cArray.length; i++)
		{
			if (cArray[i] == '\n')
			{
				out.addElement(buf.toString());
				buf = new StringBuffer();
				wordStart = 0;
			}
			else
			{
				if (cArray[i] != '\r')
				{
					buf.append(cArray[i]);
				}
				if (cArray[i] == ' ')
				{
					wordStart = buf.length();
				}
				if (MainCanvas.fonts[0].stringWidth(buf.toString()) > maxWidth)
				{
					if (wordStart == 0)
					{
						// With no space to break at, only the last character is carried over.
						wordStart = buf.length() - 1;
					}
					System.out.println("Sub " + wordStart + " " + buf.length());
					out.addElement(buf.toString().substring(0, wordStart));
					System.out.println("SubA " + wordStart + " " + buf.length());
					// The carried part starts the next line and is measured again as more
					// characters arrive.
					buf = new StringBuffer(buf.toString().substring(wordStart));
					wordStart = 0;
				}
			}
		}
		if (buf.length() > 0 || out.size() == 0)
		{
			out.addElement(buf.toString());
		}
		int size = out.size();
		String[] res = new String[size];
		for (int i = 0; i < size; i++)
		{
			res[i] = (String) out.elementAt(i);
		}
		System.out.println("Parse " + res.length);
		return res;
	}

	/**
	 * Tile callback keyed as in loadTiles: column in the low 12 bits, row above. A tile that
	 * arrives after the view has scrolled is placed relative to the current offsets, and one that
	 * falls outside the 3x3 window, or arrives once the map is closed, is dropped.
	 */
	public final synchronized void onLoaded(Object image, int index)
	{
		int dx = (index & 0xfff) - offsetX;
		int dy = (index >> 12) - offsetY;
		System.out.println("UI.onLoad " + dx + " " + dy);
		if (tiles != null && dy >= 0 && dx >= 0 && dy < tiles.length && dx < tiles[0].length)
		{
			tiles[dy][dx] = (Image) image;
		}
	}
}
