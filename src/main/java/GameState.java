import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class GameState extends Canvas implements CommandListener,
		Runnable {
	public static int colorWhite = 16777215;
	public static int colorText = 0;
	public static int colorBorder = 16639998;
	public static int colorHighlightLight = 16641534;
	public static int colorSelect = 16561919;
	public static int colorHighlight = 16484527;
	public static int colorAccent = 16473343;
	public static int colorPanel = 14221529;
	// Text colours by style index (0 text, 2 notes, 4 links, 6 info lines ...)
	public static int[] colorPalette = { 0, 16777215, 16711680, 32768, 255,
			8388736, 8421504, 16744448, 32896, 8388608, 128, 16711935, 8405056 };
	public static String leftLabel = "";
	public static String rightLabel = "";
	public static String titleText = "";
	public static String subtitleText = "";
	public static String[] max99OfflineContacts = new String[0];
	public static String[] max99OnlineContacts = new String[0];
	public static String[] nimbuzzOfflineContacts = new String[0];
	public static String[] nimbuzzOnlineContacts = new String[0];
	public static String[] yahooOfflineContacts = new String[0];
	public static String[] yahooOnlineContacts = new String[0];
	public static String serverHost = CommandDispatcher.transform(new StringBuffer()
			.append(CommandDispatcher.transform("max99"))
			.append(CommandDispatcher.transform("Are you sure you want to logout?")).toString());
	public static String currentHost = "";
	public static String lastMessage = "";
	public static String notice = "";
	public static String nimbuzzContactList = "";
	public static String yahooContactList = "";
	public static int[] groupExpanded = { 0, 0, 1, 1, 1, 1, 1, 1, 0,
			1, 1, 1 };
	public static Vector requestSenders = new Vector();
	public static Vector requestMessages = new Vector();
	public static String roomList = "[0/0] room;[0/0] room;[0/0] room;[0/0] room;"
			+ "[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;"
			+ "[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;"
			+ "[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;";
	public static int[] themeFlags = { 1, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };
	public static String[] roomEntries;
	public static String[] yahooRooms;
	public static String yahooRoomList = "";
	public static String[] roomNames = new String[20];
	public static int visibleLineCount = 0;
	public static int unreadBefore = 0;
	public static int unreadAfter = 0;
	public static int[] unreadBlink = { 0, 0, 0, 0 };
	public static int[] unreadMarks = { 0, 0, 0, 0 };
	public static String currentChatName = "";
	public static int selectedIndex = 0;
	public static Vector lineSenders = new Vector();
	public static Vector lineParts = new Vector();
	public static Vector messageAuthors = new Vector();
	public static Vector messageTexts = new Vector();
	public static Vector lineTextColors = new Vector();
	public static Vector lineSenderColors = new Vector();
	public static Vector chatNames = new Vector();
	public static Vector chatTypes = new Vector();
	public static Vector unreadCounts = new Vector();
	public static Vector chatTops = new Vector();
	public static Vector scrollOffsets = new Vector();
	public static Vector wrappedLines = new Vector();
	public static int tabFocus = 0;
	public static int secondTabShown = 0;
	public static int multiMessageMode = 0;
	public static int commandMode = 0;
	public static String popupTitle = "";
	public static String popupText = "";
	public static int popupState = 0;
	public static int scrollOffset = 0;
	public static int popupY = 0;
	public static int progressWidth = 0;
	public static int menuIndex = 0;
	public static int submenuIndex = 0;
	public static int menuOpen = 0;
	public static String[] menuItems = { "" };
	public static String[] submenuItems = { "" };
	public static String[] submenuLabels = { "" };
	public static int submenuActive = 0;
	public static int focusedHasSubmenu = 0;
	public static String[] dynamicMenuItems = { "" };
	public static int[] dynamicMenuIcons = new int[0];
	public static String screenTitle = "";
	public static String listCommand = "";
	public static int screenHeight;
	public static int screenWidth;
	public static max99 midlet;
	public static Font normalFont;
	public static Font boldFont;
	public static int selectedTextBox = -1;
	public static TextBox[] textBoxes = new TextBox[90];
	public static Command[] textBoxOkCommands = new Command[90];
	public static Command[] textBoxBackCommands = new Command[90];
	public static String[] fieldValues = new String[90];
	public static final int[] fontStyles = { Font.STYLE_PLAIN, Font.STYLE_BOLD,
			Font.STYLE_ITALIC };
	public static final int[] fontSizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM,
			Font.SIZE_LARGE };
	public static final int[] fontFaces = { Font.FACE_SYSTEM,
			Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL };
	public static int currentScreen = -1;
	public static int maxItemIndex = 0;
	// Action string of the focused item, fields separated by '='
	public static String focusedAction = "";
	public static int[] itemTop = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0 };
	public static int[] itemBottom = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0 };
	public static int[] scrollPositions = new int[50];
	public static int[] screenSelections = { 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };
	public static int lineHeight = 0;
	public static RecordStoreManager settingsStore = new RecordStoreManager();
	public static int[] featureToggles = { 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static String ipLookupUrl = setting("max99.ipLookupUrl", "http://ipcheck.example/ip/ip.html");
	public static String serverUrl = setting("max99.serverUrl", "http://203.0.113.56/max/w/");
	public static String authPrefix = "ggg";
	public static TextBox messageBox;
	public static Command backCommand;
	public static Command sendCommand;
	public static Command emoticonCommand;
	public static Command qtextCommand;
	public static Command addUserCommand;
	public static int previousScreen = -2;
	public static Image mxIcon;
	public static Image checkedIcon;
	public static Image uncheckedIcon;
	public static Image radioOnIcon;
	public static Image previewImage;
	public static Image pictureImage;
	public static Image captchaImage;
	public static Vector smileyImages = new Vector();
	public static Vector smileyAltFrames = new Vector();
	public static Vector emoticonLabels = new Vector();
	public static Vector emoticonKeys = new Vector();
	public static String[] defaultEmoticonKeys = { "", ":(", ":,", ":&", "",
			":|", "8|", "", ":)", "", ":>", "&/", "", ":*", "", ";)", ":@", "",
			"", ":$", "", ":+", ":#", "", ":<", "", "", "", "", "", "", ":.",
			"", "|9", ":=" };
	public static String[] defaultEmoticonLabels = { "Laughing :d", "", "Annoy :,",
			"Devil :&", "Disgust :s", "No expression :|", "Scared 8|",
			"Very happy :p", "Happy :)", "Shocked :o", "Blushing :>",
			"Smoking &/", "heart :x", "Kiss :*", "Cool b)", "Wink ;)",
			"Angry :@", "Girl :g", "Crying c(", "Excited :$", "", "Hearts :+",
			"Silent :#", "Bomb ;b", "Ashamed :<", "Evil :e", "Victory |v", "",
			"Mantap |x", "Wakakakakaka |w", "Giant ;d", "innocent :.",
			"Sleeping Zzzz :z", "Grin |9", "" };
	public static Image[] icons = new Image[100];
	public static int maxSmileyIndex = defaultEmoticonKeys.length - 1;
	public static int lastEmoticonIndex = maxSmileyIndex;
	public static Image smileysSheet;
	public static Timer uiTimer;
	public static AnimTimer animTask;
	public static Timer clockTimer;
	public static GameTickTask clockTask;
	public static String footerText = "";
	public static String topBannerText = "";
	public static String pictureCaption = "";
	public static String pictureUrl = "";
	public static String voiceCaption = "";
	public static String voiceUrl = "";
	public int charsPerRow = 0;
	public static int skipNextRedraw = 0;
	public static String leftSoftKeyCode = "-6";
	public static String rightSoftKeyCode = "-7";
	public int keyCode = 0;
	public static int onlineStatusIndex = 0;
	public static String subtitleBuffer = "";
	private int inputMode = 1;
	public static int inputPanelVisible = 0;
	public static String inputText = "";
	public String lastKeyName = "";
	private long[] keyTimestamps = new long[22];
	private int[] keyPressCounts = { 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static Image backBuffer = null;
	public static int installPending = 0;
	public static String pendingUserName = "";
	public static String pendingPassword = "";
	public boolean layoutDone;
	public static String hoveredText = "";
	public static String marqueeText = "";
	public static int marqueeTicks = 0;
	public static int hoveredTextWidth = 0;
	public static String statusMessage = "Set status message";
	public static String onlineStatusText = "Online";
	public static String offlineMessageCount = "0 new offline msg";
	public static String pendingNotice = "";
	public static boolean debugMode = false;
	public static Image backgroundImage = null;
	public int scrollY;
	public static boolean pictureSavePending = false;
	public static boolean cacheClearPending = false;
	public static long screenChangeTime = -1L;
	public static boolean repaintBodyOnly = false;
	public static Hashtable textImageCache = new Hashtable();
	public static Hashtable textWidthCache = new Hashtable();
	public static String max99ContactList = "";
	public static String sessionHash = "";
	public static int sessionExpired = 0;
	public static String assignedMobile = "";
	public static String multiLoginUrl = "";
	public static String question = "";
	public static String answerUrl = "";
	public static boolean useLatin1 = false;
	public static int openChatCount = 0;
	public static String roomUsers = "";

	/** Returns the system property name, or def when it is not set. */
	public static String setting(String name, String def) {
		String value = System.getProperty(name);
		return value == null ? def : value;
	}

	public GameState(max99 midlet) {
		(new String[1])[0] = "abcdefghijklmnopqrstuvwxyz.-_?";
		layoutDone = false;
		scrollY = 0;
		serverHost = new StringBuffer().append(serverHost).append("").toString();
		normalFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);
		boldFont = Font.getFont(fontFaces[0], fontStyles[1], fontSizes[0]);
		Font.getFont(fontFaces[0], fontStyles[2], fontSizes[0]);
		lineHeight = normalFont.getHeight();
		setFullScreenMode(true);
		screenHeight = getHeight();
		screenWidth = getWidth();
		uiTimer = new Timer();
		animTask = new AnimTimer();
		clockTimer = new Timer();
		clockTask = new GameTickTask();
		clockTimer.schedule(clockTask, 1000L, 1000L);
		serverHost = new StringBuffer().append(serverHost)
				.append("wap.chatapp.example").toString();
		scrollPositions = (new int[] {
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, 25, 25, 25, 25 });
		scrollPositions[21] = 0;
		GameState.midlet = midlet;
		for (int j = 0; j < 90; j++) {
			fieldValues[j] = "";
		}
		try {
			for (int j = 7; j < 23; j++) {
				icons[j] = Image.createImage(new StringBuffer()
						.append("/icons/p").append(j).append(".png").toString());
			}
			mxIcon = Image.createImage("/icons/mx.png");
			checkedIcon = Image.createImage("/icons/2.png");
			radioOnIcon = Image.createImage("/icons/o2.png");
			uncheckedIcon = Image.createImage("/icons/o1.png");
		} catch (Exception exception) {
			exception.printStackTrace();
			if (debugMode) {
				CommandDispatcher.showDialog("Error700", exception.getMessage(),
						"Back", "", 0);
			}
		}
		fieldValues[7] = "";
		fieldValues[8] = "20999";
		settingsStore.openStore();
		if (settingsStore.getRecordCount() == 45) {
			try {
				fieldValues[5] = settingsStore.getRecord(1);
				featureToggles[0] = Integer.parseInt(settingsStore.getRecord(3));
				featureToggles[1] = Integer.parseInt(settingsStore.getRecord(4));
				if (featureToggles[0] == 1) {
					fieldValues[6] = settingsStore.getRecord(2);
				}
				featureToggles[2] = Integer.parseInt(settingsStore.getRecord(5));
				featureToggles[3] = Integer.parseInt(settingsStore.getRecord(6));
				featureToggles[4] = Integer.parseInt(settingsStore.getRecord(7));
				featureToggles[5] = Integer.parseInt(settingsStore.getRecord(8));
				fieldValues[7] = settingsStore.getRecord(9);
				fieldValues[8] = settingsStore.getRecord(10);
				themeFlags[0] = Integer.parseInt(settingsStore.getRecord(11));
				themeFlags[1] = Integer.parseInt(settingsStore.getRecord(12));
				themeFlags[2] = Integer.parseInt(settingsStore.getRecord(13));
				themeFlags[3] = Integer.parseInt(settingsStore.getRecord(14));
				fieldValues[26] = settingsStore.getRecord(15);
				fieldValues[27] = settingsStore.getRecord(16);
				featureToggles[6] = Integer.parseInt(settingsStore.getRecord(17));
				themeFlags[4] = Integer.parseInt(settingsStore.getRecord(18));
				fieldValues[30] = settingsStore.getRecord(19);
				fieldValues[31] = settingsStore.getRecord(20);
				fieldValues[32] = settingsStore.getRecord(21);
				fieldValues[33] = settingsStore.getRecord(22);
				fieldValues[34] = settingsStore.getRecord(23);
				fieldValues[35] = settingsStore.getRecord(24);
				fieldValues[36] = settingsStore.getRecord(25);
				fieldValues[37] = settingsStore.getRecord(26);
				fieldValues[38] = settingsStore.getRecord(27);
				fieldValues[39] = settingsStore.getRecord(28);
				featureToggles[7] = Integer.parseInt(settingsStore.getRecord(29));
				leftSoftKeyCode = settingsStore.getRecord(30);
				rightSoftKeyCode = settingsStore.getRecord(31);
				fieldValues[46] = "http://";
				featureToggles[8] = Integer.parseInt(settingsStore.getRecord(33));
				fieldValues[48] = settingsStore.getRecord(34);
				fieldValues[49] = settingsStore.getRecord(35);
				fieldValues[50] = settingsStore.getRecord(36);
				fieldValues[51] = settingsStore.getRecord(37);
				fieldValues[52] = settingsStore.getRecord(38);
				fieldValues[53] = settingsStore.getRecord(39);
				fieldValues[54] = settingsStore.getRecord(40);
				fieldValues[55] = settingsStore.getRecord(41);
				fieldValues[56] = settingsStore.getRecord(42);
				fieldValues[57] = settingsStore.getRecord(43);
				featureToggles[9] = Integer.parseInt(settingsStore.getRecord(44));
				fieldValues[60] = settingsStore.getRecord(45);
			} catch (Exception exception) {
				exception.printStackTrace();
				if (debugMode) {
					CommandDispatcher.showDialog("Error701",
							exception.getMessage(), "Back", "", 0);
				}
			}
		} else {
			installPending = 1;
		}
		settingsStore.closeStore();
		messageBox = new TextBox("Enter text to send", "", 300, 0);
		backCommand = new Command("Back", Command.BACK, 0);
		emoticonCommand = new Command("Add emoticon", Command.OK, 2);
		qtextCommand = new Command("Add QText", Command.OK, 3);
		addUserCommand = new Command("Add User", Command.OK, 4);
		sendCommand = new Command("Send", Command.OK, 1);
		messageBox.addCommand(sendCommand);
		messageBox.addCommand(emoticonCommand);
		messageBox.addCommand(qtextCommand);
		messageBox.addCommand(backCommand);
		messageBox.addCommand(addUserCommand);
		fieldValues[43] = leftSoftKeyCode;
		fieldValues[44] = rightSoftKeyCode;
		currentHost = serverHost;
		setScreen(2);
	}

	public final void run() {
	}

	// Navigation helpers

	public static void setScreen(int screen) {
		cacheClearPending = true;
		screenChangeTime = System.currentTimeMillis();
		currentScreen = screen;
	}

	public static int getScreen() {
		return currentScreen;
	}

	private static void setSelection(int index, int value) {
		screenSelections[index] = value;
	}

	private static int getSelection(int index) {
		return screenSelections[index];
	}

	private static void resetSettings() {
		settingsStore.openStore();
		if (settingsStore.getRecordCount() != 45) {
			settingsStore.deleteAllRecords();
			settingsStore.addRecord("");
			settingsStore.addRecord("");
			settingsStore.addRecord("0");
			settingsStore.addRecord("0");
			settingsStore.addRecord("0");
			settingsStore.addRecord("0");
			settingsStore.addRecord("0");
			settingsStore.addRecord("1");
			settingsStore.addRecord("");
			settingsStore.addRecord("20999");
			settingsStore.addRecord("1");
			settingsStore.addRecord("0");
			settingsStore.addRecord("0");
			settingsStore.addRecord("0");
			settingsStore.addRecord("");
			settingsStore.addRecord("");
			settingsStore.addRecord("0");
			settingsStore.addRecord("0");
			settingsStore.addRecord(" Wait , I'm away");
			settingsStore.addRecord(" I'll be right back");
			settingsStore.addRecord(" Sorry, I'm busy");
			settingsStore.addRecord("");
			settingsStore.addRecord(" My ASL is 19 m indonesia");
			settingsStore.addRecord(" I'm driving");
			settingsStore.addRecord(" Sorry, I was DC");
			settingsStore.addRecord(" I'm back:)");
			settingsStore.addRecord(" I'm tired");
			settingsStore.addRecord(" Please don't disturb me");
			settingsStore.addRecord("0");
			fieldValues[30] = settingsStore.getRecord(19);
			fieldValues[31] = settingsStore.getRecord(20);
			fieldValues[32] = settingsStore.getRecord(21);
			fieldValues[33] = settingsStore.getRecord(22);
			fieldValues[34] = settingsStore.getRecord(23);
			fieldValues[35] = settingsStore.getRecord(24);
			fieldValues[36] = settingsStore.getRecord(25);
			fieldValues[37] = settingsStore.getRecord(26);
			fieldValues[38] = settingsStore.getRecord(27);
			fieldValues[39] = settingsStore.getRecord(28);
			fieldValues[48] = "0";
			fieldValues[49] = "You cannot start private chat with me at the moment, you may try later";
			settingsStore.addRecord("-6");
			settingsStore.addRecord("-7");
			settingsStore.addRecord("");
			settingsStore.addRecord("1");
			settingsStore.addRecord("0");
			settingsStore.addRecord("You cannot start private chat with me at the moment, you may try later");
			settingsStore.addRecord("");
			settingsStore.addRecord("");
			settingsStore.addRecord("");
			settingsStore.addRecord("");
			settingsStore.addRecord("");
			settingsStore.addRecord("");
			settingsStore.addRecord("");
			settingsStore.addRecord("");
			settingsStore.addRecord("0");
			settingsStore.addRecord("");
			installPending = 0;
		}
		settingsStore.closeStore();
		popupState = 0;
		progressWidth = 0;
		max99.canv.repaint();
	}

	public static void clearMessages() {
		currentChatName = "";
		selectedIndex = 0;
		tabFocus = 0;
		secondTabShown = 0;
		menuOpen = 0;
		chatTypes.removeAllElements();
		lineSenders.removeAllElements();
		lineParts.removeAllElements();
		chatNames.removeAllElements();
		lineTextColors.removeAllElements();
		lineSenderColors.removeAllElements();
		scrollOffsets.removeAllElements();
		chatTops.removeAllElements();
		unreadCounts.removeAllElements();
		messageAuthors.removeAllElements();
		messageTexts.removeAllElements();
		openChatCount = 0;
	}

	// Rendering

	public final void paint(Graphics graphics) {
		try {
			if (!layoutDone || backBuffer == null) {
				normalFont = Font.getFont(fontFaces[0], fontStyles[0],
						fontSizes[0]);
				lineHeight = normalFont.getHeight();
				setFullScreenMode(true);
				screenHeight = getHeight();
				screenWidth = getWidth();
				backBuffer = Image.createImage(screenWidth, screenHeight);
				visibleLineCount = (screenHeight - lineHeight - 1 - lineHeight)
						/ lineHeight + 3;
				charsPerRow = (screenWidth - 6) / 18 - 1;
				backgroundImage = Image.createImage(screenWidth - 4, screenHeight
						- 2 * lineHeight - 9);
				layoutDone = true;
			}
			Graphics gr = backBuffer.getGraphics();
			if (repaintBodyOnly) {
				gr.clipRect(2, lineHeight + 8, screenWidth - 4, screenHeight
						- 2 * lineHeight - 9);
			}
			applyTheme();
			switch (getScreen()) {
			case 1:
				drawAuthenticationScreen(gr);
				break;
			case 2:
				drawLoginScreen(gr);
				break;
			case 3:
				drawConnectionSettings(gr);
				break;
			case 5:
				drawContactsScreen(gr);
				break;
			case 6:
				drawRoomsScreen(gr);
				break;
			case 7:
				if (skipNextRedraw == 0) {
					if (chatNames.size() > 0) {
						drawChatScreen(gr);
						break;
					}
					setScreen(5);
					break;
				}
				skipNextRedraw = 0;
				break;
			case 8:
				drawSettingsScreen(gr);
				break;
			case 9:
				drawInviteScreen(gr);
				break;
			case 10:
				drawAddRequestScreen(gr);
				break;
			case 11:
				drawFavouriteRoomsScreen(gr);
				break;
			case 12:
				drawThemeScreen(gr);
				break;
			case 13:
				drawAddContactScreen(gr);
				break;
			case 14:
				drawUrlScreen(gr);
				break;
			case 15:
				drawJoinRoomScreen(gr);
				break;
			case 16:
				drawCreateRoomScreen(gr);
				break;
			case 17:
				drawSearchRoomScreen(gr);
				break;
			case 18:
				drawSetupScreen(gr);
				break;
			case 19:
				drawPictureConfirm(gr);
				break;
			case 20:
				drawListScreen(gr);
				break;
			case 21:
				drawEmoticonPicker(gr);
				break;
			case 22:
				drawOfflineMessageScreen(gr);
				break;
			case 23:
				drawQTextScreen(gr);
				break;
			case 24:
				drawPictureScreen(gr);
				break;
			case 25:
				drawVoiceScreen(gr);
				break;
			case 26:
				drawKeyMappingScreen(gr);
				break;
			case 27:
				drawPrivateChatScreen(gr);
				break;
			case 29:
				drawAboutScreen(gr);
				break;
			case 30:
				drawAccountScreen(gr);
				break;
			case 31:
				drawCaptchaScreen(gr);
				break;
			case 32:
				drawStatusScreen(gr);
				break;
			case 33:
				drawAudioPlayerScreen(gr);
				break;
			default:
				break;
			}
			drawUnreadBadge(gr);
			if (menuOpen == 1) {
				drawMenuOverlay(gr);
			}
			if (inputPanelVisible == 1) {
				drawInputPanel(gr);
			}
			if (popupState == 1) {
				drawPopup(progressWidth, popupTitle, popupText, gr);
			}
			String s;
			if (!(s = topBannerText).equals("")) {
				int width = normalFont.stringWidth(s);
				fillTranslucentRect(screenWidth - width - 5, lineHeight + 8, width + 5,
						lineHeight, gr);
				gr.setColor(colorWhite);
				gr.setFont(normalFont);
				gr.drawString(s, screenWidth - 2, lineHeight + 8, 24);
			}
			gr.setColor(colorText);
			gr.drawString(footerText, screenWidth / 2, screenHeight, 33);
			if (repaintBodyOnly) {
				repaintBodyOnly = false;
			}
			graphics.drawImage(backBuffer, 0, 0, 20);
			if (cacheClearPending) {
				textImageCache.clear();
				textWidthCache.clear();
				System.gc();
				cacheClearPending = false;
			}
			if (pictureSavePending) {
				pictureSavePending = false;
				FileTask.saveMode = 1;
				byte[] bmp = CommandDispatcher.encodeImage(backBuffer);
				String stamp = CommandDispatcher.dateToFileName((new Date(System.currentTimeMillis())).toString());
				new FileTask(bmp, "/", 2, 4,
						new StringBuffer().append(stamp).append(".bmp").toString()).start();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			if (debugMode) {
				CommandDispatcher.showDialog("Error702",
						exception.getMessage(), "Back", "", 0);
			}
		}
	}

	public final void hideNotify() {
		textImageCache.clear();
		textWidthCache.clear();
		backBuffer = null;
		System.gc();
	}

	public final void showNotify() {
		setFullScreenMode(true);
		backBuffer = Image.createImage(screenWidth, screenHeight);
	}

	private static void drawUnreadBadge(Graphics graphics) {
		if (getScreen() == 5 || getScreen() == 6) {
			int chatCount = chatNames.size();
			int unread = 0;
			for (int chat = 0; chat < chatCount; chat++) {
				unread += Integer.parseInt(unreadCounts.elementAt(chat).toString());
			}
			if (unread > 0 && unreadBlink[3] == 1) {
				graphics.drawImage(icons[14], screenWidth - 9,
						(lineHeight + 6) / 2, 6);
			} else {
				graphics.setColor(colorWhite);
				graphics.fillRect(screenWidth - 9, 0, 15, lineHeight + 6);
			}
		}
	}

	private void drawInputPanel(Graphics graphics) {
		int width = screenWidth - 6;
		int height = 3 * lineHeight;
		int left = 3;
		int top = screenHeight - height;
		graphics.setFont(normalFont);
		graphics.setColor(colorWhite);
		graphics.fillRect(left, top, width, height);
		graphics.setColor(colorAccent);
		graphics.drawRect(left, top, width, height - 2);
		graphics.drawRect(left - 1, top - 1, width + 2, height);
		int textY = screenHeight - 2 * lineHeight;
		if (normalFont.stringWidth(inputText) > 2 * screenWidth - 20) {
			drawWrappedParagraph(inputText.substring(inputText.length() - 25),
					0, 5, textY, 1, 0, top, screenHeight - lineHeight, normalFont,
					graphics, 0, 0);
		} else {
			drawWrappedParagraph(inputText, 0, 5, textY, 1, 0, top, screenHeight
					- lineHeight, normalFont, graphics, 0, 0);
		}
		if (popupState == 0) {
			leftLabel = "Options";
			rightLabel = "Back";
			graphics.setColor(colorText);
			graphics.drawString(leftLabel, 5, screenHeight
					- (1 + lineHeight), 20);
			graphics.drawString(rightLabel, screenWidth - 5, screenHeight
					- (1 + lineHeight), 24);
		}
	}

	private static void drawUrlScreen(Graphics graphics) {
		titleText = "URL";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.fillRoundRect(3, lineHeight + 8, screenWidth - 6, screenHeight
				- 2 * lineHeight - 10, 5, 5);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Enter URL", 0, 46, 0, graphics);
		y += 5;
		drawLinkRow(graphics, 10, y, "Open URL", "14=0=0=0=", 1);
		maxItemIndex = 1;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawStatusScreen(Graphics graphics) {
		titleText = "Status Update";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.fillRoundRect(3, lineHeight + 8, screenWidth - 6, screenHeight
				- 2 * lineHeight - 10, 5, 5);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Set new status message", 0, 59, 0, graphics);
		y += 5;
		drawLinkRow(graphics, 10, y, "Submit", "32=0=0=0=", 1);
		maxItemIndex = 1;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawKeyMappingScreen(Graphics graphics) {
		titleText = "Key mapping";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.fillRoundRect(3, lineHeight + 8, screenWidth - 6, screenHeight
				- 2 * lineHeight - 10, 5, 5);
		int top = scrollPositions[getScreen()];
		int y = drawTextField(10, top, "Left selection key code", 0, 43, 0, graphics);
		y = drawTextField(10, y, "Right selection key code", 1, 44, 0, graphics);
		y = drawWrappedParagraph(
				"Press left selection key and right selection key and note key codes, then put the corresponding key codes in text boxes and press save",
				0, 5, y + lineHeight, 1, 0, 0, screenHeight, normalFont,
				graphics, 0, 0);
		y = drawWrappedParagraph(
				new StringBuffer().append("key code = ").append(keyCode)
						.toString(), 0, 5, y + lineHeight, 1, 0, 0, screenHeight,
				normalFont, graphics, 0, 0);
		y += 5;
		y = drawLinkRow(graphics, 10, y, "Save", "26=0=0=0=", 2);
		y += 5;
		drawLinkRow(graphics, 10, y, "Back", "26=1=0=0=", 3);
		maxItemIndex = 3;
		if (popupState == 0) {
			leftLabel = "";
			rightLabel = "";
		}
		drawSoftKeyBar(2, graphics);
	}

	public static void loadResources() {
		Image sheet;
		if (installPending == 1) {
			CommandDispatcher.showDialog("", "Installing..", "Back", "", 1);
			resetSettings();
		}
		if ((sheet = ImageRecordStore.loadImage("MAX99_3", "smileys")) == null) {
			new ImageLoader(new StringBuffer()
					.append(serverUrl).append("smileys/f.png").toString(),
					"smileys", -3, 0).start();
			return;
		}
		smileysSheet = sheet;
		CommandDispatcher.loadImages();
	}

	private void drawLoginScreen(Graphics graphics) {
		titleText = "Login";
		subtitleText = "";
		graphics.setColor(255, 255, 255);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Username :", 0, 5, 0, graphics);
		y = drawTextField(10, y, "Password:", 1, 6, 1, graphics);
		y = drawCheckbox(10, y, "Remember password", "[checkbox]=0", 2,
				featureToggles[0], graphics);
		y = drawCheckbox(10, y, "Sign in as invisible", "[checkbox]=1", 3,
				featureToggles[1], graphics);
		y = drawLinkRow(graphics, 10, y + 5, "Sign in", "2=0=0=0=", 4);
		y = drawLink(10, y + lineHeight, "Create new account", "2=1=0=0=", 5,
				graphics);
		y = drawLink(10, y, "Connection setting", "2=2=0=0=", 6, graphics);
		drawLink(10, y, "Forgot details", "2=3=0=0=", 7, graphics);
		maxItemIndex = 7;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Exit";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawConnectionSettings(Graphics graphics) {
		titleText = "Connection Setting";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "", 0, 7, 0, graphics);
		y = drawTextField(10, y, "Port", 1, 8, 2, graphics);
		y = drawLinkRow(graphics, 10, y, "Save IP", "3=0=0=0=", 2);
		drawLinkRow(graphics, 10, y, "Find IP", "3=1=0=0=", 3);
		maxItemIndex = 3;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawPrivateChatScreen(Graphics graphics) {
		titleText = "Private Chat";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Enter target", 0, 45, 0, graphics);
		drawLinkRow(graphics, 10, y, "Private Chat", "27=0=0=0=", 1);
		maxItemIndex = 1;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawAudioPlayerScreen(Graphics graphics) {
		titleText = "Audio Player";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawLinkRow(graphics, 10, y, "Open file", "33=0=0=0=", 0);
		y = drawLinkRow(graphics, 10, y, "Pause", "33=1=0=0=", 1);
		y = drawLinkRow(graphics, 10, y, "Resume", "33=2=0=0=", 2);
		y = drawLinkRow(graphics, 10, y, "Stop", "33=3=0=0=", 3);
		int barY = drawWrappedParagraph(new StringBuffer().append("Volume[")
				.append(VoiceRecorder.volumeLevel).append("]").toString(), 0, 5,
				y + lineHeight, 1, 0, 0, screenHeight, normalFont, graphics, 0, 0);
		graphics.setColor(colorAccent);
		graphics.fillRect(10, barY, (screenWidth - 20) / 10 * VoiceRecorder.volumeLevel, 10);
		graphics.drawRect(9, barY - 1, screenWidth - 18, 11);
		maxItemIndex = 3;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawAuthenticationScreen(Graphics graphics) {
		titleText = "Authentication";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Step 1 : Enter Mobile number", 0, 42, 0, graphics);
		y = drawWrappedParagraph(
				"Write mobile number in international formate, for instance  +920000000000",
				0, 5, y + lineHeight, 1, 0, 0, screenHeight, normalFont,
				graphics, 0, 0);
		y = drawWrappedParagraph(
				"NOTE: Authentication sms will be charged by your service provider.",
				0, 5, y, 1, 2, 0, screenHeight, normalFont, graphics, 0, 0);
		y = drawLinkRow(graphics, 10, y, "Send authentication code", "1=0=0=0=", 1);
		y = drawWrappedParagraph(
				"Wait here until you get your authentication code", 0, 5,
				y + lineHeight, 1, 0, 0, screenHeight, normalFont, graphics, 0, 0);
		y = drawTextField(10, y, "Step 2 : Enter your authentication code", 2,
				47, 0, graphics);
		y = drawLinkRow(graphics, 10, y, "Authenticate Me", "1=1=0=0=", 3);
		y = drawLinkRow(graphics, 10, y, "Authenticate Later", "1=2=0=0=", 4);
		drawLinkRow(graphics, 10, y, "Info", "1=3=0=0=", 5);
		maxItemIndex = 5;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawAboutScreen(Graphics graphics) {
		titleText = "About";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = drawWrappedParagraph(
				"This is beta version released at 17 feb,2010. Most of the features will be functional in full version",
				0, 5, scrollPositions[getScreen()] + lineHeight, 1, 2, 0,
				screenHeight, normalFont, graphics, 0, 0);
		y = drawWrappedParagraph("Website: www.chatapp.example", 0, 5, y, 1, 0, 0,
				screenHeight, normalFont, graphics, 0, 0);
		y = drawWrappedParagraph("Wap site: wap.chatapp.example", 0, 5, y, 1, 0, 0,
				screenHeight, normalFont, graphics, 0, 0);
		y = drawWrappedParagraph("Forum: forum.chatapp.example", 0, 5, y, 1, 0, 0,
				screenHeight, normalFont, graphics, 0, 0);
		y = drawWrappedParagraph("contact email: contact@chatapp.example", 0, 5, y,
				1, 0, 0, screenHeight, normalFont, graphics, 0, 0);
		String property;
		if ((property = System.getProperty("microedition.platform")).equals("")) {
			property = "Unknown";
		}
		y = drawWrappedParagraph(new StringBuffer().append("Platform: ")
				.append(property).toString(), 0, 5, y, 1, 0, 0, screenHeight,
				normalFont, graphics, 0, 0);
		y = drawWrappedParagraph("Copyright \u00a9 2009 Example team", 0, 5, y, 1,
				0, 0, screenHeight, normalFont, graphics, 0, 0);
		drawLinkRow(graphics, 10, y, "Close", "29=0=0=0=", 0);
		maxItemIndex = 0;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawAddRequestScreen(Graphics graphics) {
		titleText = "Add Request";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = drawWrappedParagraph(new StringBuffer()
				.append(requestSenders.elementAt(requestSenders.size() - 1))
				.append(" has sent you an add request with the following message ")
				.append(" : [")
				.append(requestMessages.elementAt(requestMessages.size() - 1))
				.append("]").toString(), 0, 5, scrollPositions[getScreen()]
				+ lineHeight, 1, 0, 0, screenHeight, normalFont, graphics, 0, 0);
		y = drawLinkRow(graphics, 10, y, "Add to contact list", "10=0=0=0=", 0);
		y = drawLinkRow(graphics, 10, y, "Reject", "10=1=0=0=", 1);
		y = drawLinkRow(graphics, 10, y, "Remind me later", "10=2=0=0=", 2);
		y = drawLinkRow(graphics, 10, y, "Skip all", "10=3=0=0=", 3);
		drawLinkRow(graphics, 10, y, "Reject all", "10=4=0=0=", 4);
		maxItemIndex = 4;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawAddContactScreen(Graphics graphics) {
		titleText = "Add Contact";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Enter max99 username", 0, 10, 0, graphics);
		y = drawTextField(10, y, "Write request message", 1, 11, 0, graphics);
		drawLinkRow(graphics, 10, y, "Add to contacts", "13=0=0=0=", 2);
		maxItemIndex = 2;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawOfflineMessageScreen(Graphics graphics) {
		titleText = "Send Offline Message";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Send to:", 0, 28, 0, graphics);
		y = drawTextField(10, y, "Message", 1, 29, 0, graphics);
		drawLinkRow(graphics, 10, y, "Send", "22=0=0=0=", 2);
		maxItemIndex = 2;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawInviteScreen(Graphics graphics) {
		titleText = "Invite Friend";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Enter Mobile Number", 0, 12, 2, graphics);
		y = drawTextField(10, y, "Enter Your name", 1, 22, 0, graphics);
		y = drawLinkRow(graphics, 10, y, "Invite friend", "9=0=0=0=", 2);
		drawWrappedParagraph(
				"NOTE: Invitation sms will be charged by your service provider.",
				0, 5, y + lineHeight, 1, 0, 0, screenHeight, normalFont,
				graphics, 0, 0);
		maxItemIndex = 2;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawSettingsScreen(Graphics graphics) {
		titleText = "Setting";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawCheckbox(10, y, "Sound on", "[checkbox]=2", 0,
				featureToggles[2], graphics);
		y = drawCheckbox(10, y, "Hide offline contacts", "[checkbox]=3", 1,
				featureToggles[3], graphics);
		y = drawCheckbox(10, y, "Hide all contacts", "[checkbox]=4", 2,
				featureToggles[4], graphics);
		y = drawCheckbox(10, y, "Emoticons", "[checkbox]=5", 3,
				featureToggles[5], graphics);
		drawCheckbox(10, y, "", "[checkbox]=6", 4, featureToggles[6], graphics);
		y = drawWrappedParagraph("Auto refresh room list(1 min interval)", 26,
				5, y + lineHeight, 1, 0, 0, screenHeight, normalFont, graphics,
				0, 0);
		y = drawCheckbox(10, y, "Use Active typing", "[checkbox]=7", 5,
				featureToggles[7], graphics);
		y = drawCheckbox(10, y, "Use Animated emoticons", "[checkbox]=8", 6,
				featureToggles[8], graphics);
		y = drawTextField(10, y, "PVT chat limit , put 0 for unlimited", 7, 48,
				2, graphics);
		y = drawTextField(10, y, "Set private chat reject text", 8, 49, 0,
				graphics);
		y = drawWrappedParagraph("Select theme", 0, 5, y + lineHeight, 1, 0, 0,
				screenHeight, normalFont, graphics, 0, 0);
		y = drawRadioButton(10, y, "Purple", 9, 0, 0, 4, graphics);
		y = drawRadioButton(10, y, "Pink", 10, 1, 0, 4, graphics);
		y = drawRadioButton(10, y, "Orange", 11, 2, 0, 4, graphics);
		y = drawRadioButton(10, y, "Blue", 12, 3, 0, 4, graphics);
		y = drawRadioButton(10, y, "Green", 13, 4, 0, 4, graphics);
		y = drawLink(10, y + lineHeight, "Edit QText", "8=1=0=0=", 14, graphics);
		y = drawLink(10, y, "Key mapping", "8=2=0=0=", 15, graphics);
		y = drawLink(10, y, "Update emoticons", "8=4=0=0=", 16, graphics);
		drawLinkRow(graphics, 10, y, "Save", "8=0=0=0=", 17);
		maxItemIndex = 17;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawEmoticonPicker(Graphics graphics) {
		titleText = "Insert Emoticon";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		graphics.setColor(colorText);
		graphics.setFont(normalFont);
		int y = scrollPositions[getScreen()] + 2 * lineHeight + 15;
		int rowStartX;
		int x = rowStartX = (screenWidth - 18 * charsPerRow) / 2;
		int shown = -1;
		for (int code = 0; code <= lastEmoticonIndex; code++) {
			if (!emoticonLabels.elementAt(code).toString().equals("?")) {
				shown++;
				if (shown % charsPerRow == 0) {
					x = rowStartX;
					y += 18;
				} else {
					x += 18;
				}
				if (shown == getSelection(getScreen())) {
					focusedAction = emoticonKeys.elementAt(code).toString();
					graphics.setColor(colorAccent);
					graphics.fillRect(5, lineHeight + 12, 15 + normalFont
							.stringWidth(emoticonLabels.elementAt(code).toString()),
							lineHeight + 2);
					graphics.setColor(colorText);
					graphics.drawString(emoticonLabels.elementAt(code).toString(),
							10, lineHeight + 12, 20);
					itemTop[getScreen()] = y - 16;
					itemBottom[getScreen()] = y + 2;
					scrollIntoView(itemTop[getScreen()], itemBottom[getScreen()]);
					graphics.setColor(255, 0, 0);
					graphics.drawRect(x - 2, y - 16, 18, 18);
				}
				drawEmoticon(x, y, code, graphics);
			}
		}
		if (popupState == 0) {
			leftLabel = "Insert";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawThemeScreen(Graphics graphics) {
		titleText = "Edit theme";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Enter Color #1", 0, 13, 0, graphics);
		y = drawTextField(10, y, "Enter Color #2", 1, 14, 0, graphics);
		y = drawTextField(10, y, "Enter Color #3", 2, 15, 0, graphics);
		y = drawTextField(10, y, "Background Color", 3, 16, 0, graphics);
		drawLinkRow(graphics, 10, y, "Invite friend", "btnSignUp>0", 4);
		maxItemIndex = 4;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawCaptchaScreen(Graphics graphics) {
		titleText = "Captcha";
		subtitleText = "";
		graphics.setColor(255, 255, 255);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		if (captchaImage != null) {
			graphics.drawImage(captchaImage, 5, y, 20);
			y += captchaImage.getHeight();
		}
		y = drawTextField(10, y, "Enter captcha code", 0, 58, 0, graphics);
		drawLinkRow(graphics, 10, y, "Join Room", "31=1=0=0=", 1);
		maxItemIndex = 1;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawQTextScreen(Graphics graphics) {
		titleText = "QText";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "QText #1", 0, 30, 0, graphics);
		y = drawTextField(10, y, "QText #2", 1, 31, 0, graphics);
		y = drawTextField(10, y, "QText #3", 2, 32, 0, graphics);
		y = drawTextField(10, y, "QText #4", 3, 33, 0, graphics);
		y = drawTextField(10, y, "QText #5", 4, 34, 0, graphics);
		y = drawTextField(10, y, "QText #6", 5, 35, 0, graphics);
		y = drawTextField(10, y, "QText #7", 6, 36, 0, graphics);
		y = drawTextField(10, y, "QText #8", 7, 37, 0, graphics);
		y = drawTextField(10, y, "QText #9", 8, 38, 0, graphics);
		y = drawTextField(10, y, "QText #10", 9, 39, 0, graphics);
		drawLinkRow(graphics, 10, y, "Save", "23=0=0=0=", 10);
		maxItemIndex = 10;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawJoinRoomScreen(Graphics graphics) {
		titleText = "Join Room";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Room name", 0, 23, 0, graphics);
		y = drawLinkRow(graphics, 10, y, "Join", "15=0=0=0=", 1);
		drawWrappedParagraph(
				"NOTE: Yahoo rooms can also be joined by writing room name in proper formate, for example Electronics:2  , Pakistan:1, Bali:2 etc",
				0, 5, y + lineHeight, 0, 0, 0, screenHeight, normalFont,
				graphics, 0, 0);
		maxItemIndex = 1;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawCreateRoomScreen(Graphics graphics) {
		titleText = "Create Room";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Room name", 0, 24, 0, graphics);
		drawLinkRow(graphics, 10, y, "Create", "16=0=0=0=", 1);
		maxItemIndex = 1;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawSearchRoomScreen(Graphics graphics) {
		titleText = "Search Room";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Room name", 0, 25, 0, graphics);
		drawLinkRow(graphics, 10, y, "Search", "17=0=0=0=", 1);
		maxItemIndex = 1;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawPictureScreen(Graphics graphics) {
		titleText = "View picture";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()] + lineHeight;
		y = drawWrappedParagraph(pictureCaption, 0, 5, y, 1, 0, 0, screenHeight,
				normalFont, graphics, 0, 0);
		y = drawLinkRow(graphics, 10, y, "View picture", new StringBuffer()
				.append("24=0=").append(pictureUrl).append("=0=").toString(), 0);
		y = drawLinkRow(graphics, 10, y, "Save picture", new StringBuffer()
				.append("24=1=").append(pictureUrl).append("=0=").toString(), 1);
		drawLinkRow(graphics, 10, y, "Go Back", "24=2=0=0=", 2);
		maxItemIndex = 2;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawVoiceScreen(Graphics graphics) {
		titleText = "Voice message";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()] + lineHeight;
		y = drawWrappedParagraph(voiceCaption, 0, 5, y, 1, 0, 0, screenHeight,
				normalFont, graphics, 0, 0);
		y = drawLinkRow(graphics, 10, y, "Play message", new StringBuffer()
				.append("25=0=").append(voiceUrl).append("=0=").toString(), 0);
		drawLinkRow(graphics, 10, y, "Go Back", "25=1=0=0=", 1);
		maxItemIndex = 1;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawSetupScreen(Graphics graphics) {
		titleText = "Setup";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Enter first ID", 0, 26, 0, graphics);
		y = drawTextField(10, y, "Enter Password of multi set", 1, 27, 1, graphics);
		y = drawLinkRow(graphics, 10, y, "Save set", "18=0=0=0=", 2);
		y = drawLinkRow(graphics, 10, y, "Login multi set", "18=1=0=0=", 3);
		y = drawLinkRow(graphics, 10, y, "Logout multi set", "18=2=0=0=", 4);
		drawLinkRow(graphics, 10, y, "Help", "18=3=0=0=", 5);
		maxItemIndex = 5;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static void drawAccountScreen(Graphics graphics) {
		titleText = "Setup";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "", 0, 50, 0, graphics);
		y = drawTextField(10, y, "Enter Password", 1, 51, 1, graphics);
		y = drawLinkRow(graphics, 10, y, "", "30=0=0=0=", 2);
		y = drawLinkRow(graphics, 10, y, "", "30=1=0=0=", 3);
		y = drawTextField(10, y, "", 4, 52, 0, graphics);
		y = drawTextField(10, y, "Password", 5, 53, 1, graphics);
		y = drawLinkRow(graphics, 10, y, "Login MSN", "30=2=0=0=", 6);
		y = drawLinkRow(graphics, 10, y, "Logout MSN", "30=3=0=0=", 7);
		y = drawTextField(10, y, "Gtalk ID", 8, 54, 0, graphics);
		y = drawTextField(10, y, "Password", 9, 55, 1, graphics);
		y = drawLinkRow(graphics, 10, y, "Login GTalk", "30=4=0=0=", 10);
		y = drawLinkRow(graphics, 10, y, "Logout Gtalk", "30=5=0=0=", 11);
		y = drawTextField(10, y, "Nimbuzz ID", 12, 56, 0, graphics);
		y = drawTextField(10, y, "Password", 13, 57, 1, graphics);
		y = drawLinkRow(graphics, 10, y, "Login nimbuzz", "30=6=0=0=", 14);
		y = drawLinkRow(graphics, 10, y, "Logout nimbuzz", "30=7=0=0=", 15);
		y = drawCheckbox(10, y, "Auto login all IMs", "[checkbox]=9", 16,
				featureToggles[9], graphics);
		y = drawLinkRow(graphics, 10, y, "Save", "30=8=0=0=", 17);
		drawLinkRow(graphics, 10, y, "Login configured IMs", "30=9=0=0=", 18);
		maxItemIndex = 18;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawContactsScreen(Graphics graphics) {
		try {
			graphics.setColor(colorWhite);
			graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
			int y = drawProfileHeader(graphics, 5, scrollPositions[getScreen()], 0);
			int index = 2;
			index++;
			y = drawGroupHeader(5, y, "Extras", 3, 1, graphics);
			if (groupExpanded[1] == 1) {
				index++;
				y = drawListRow(10, y, "max99 browser", "", "5=5=0=0=", 4, 16, graphics);
				index++;
				y = drawListRow(10, y, "Audio player", "", "5=8=0=0=", 5, 17, graphics);
				index++;
				y = drawListRow(10, y, "My Profile", "", "5=3=0=0=", 6, 10, graphics);
				index++;
				y = drawListRow(10, y, "My account", "", "5=4=0=0=", 7, 11, graphics);
				index++;
				y = drawListRow(10, y, "Send sms", "", "5=11=0=0=", 8, 22, graphics);
				index++;
				y = drawListRow(10, y, "Offline Messages", "", "5=6=0=0=", 9, 7, graphics);
				index++;
				y = drawListRow(10, y, "bots", "", "5=9=0=0=", 10, 21, graphics);
				index++;
				y = drawListRow(10, y, "Multi Kicking", "", "5=10=0=0=", 11, 22, graphics);
				index++;
				y = drawListRow(10, y, "My max", "", "5=7=0=0=", 12, 15, graphics);
			}
			index++;
			y = drawGroupHeader(5, y, "max99 contacts", index, 2, graphics);
			if (groupExpanded[2] == 1) {
				int onlineCount = max99OnlineContacts.length;
				int offlineCount = max99OfflineContacts.length;
				if (featureToggles[4] == 0) {
					for (int k = 0; k < onlineCount; k++) {
						String[] parts = CommandDispatcher.split(max99OnlineContacts[k], '\u00d1');
						String name = parts[0];
						String status = parts[1];
						String action = new StringBuffer().append("5=-1=1=")
								.append(parts[0]).append("=").toString();
						index++;
						y = drawListRow(10, y, name, status, action, index,
								Integer.parseInt(parts[2]), graphics);
					}
					if (featureToggles[3] == 0) {
						for (int k = 0; k < offlineCount; k++) {
							String[] parts = CommandDispatcher.split(max99OfflineContacts[k], '\u00d1');
							String name = parts[0];
							String status = parts[1];
							String action = new StringBuffer().append("5=-1=2=")
									.append(parts[0]).append("=").toString();
							index++;
							y = drawListRow(10, y, name, status, action, index,
									Integer.parseInt(parts[2]), graphics);
						}
					}
				}
			}
			index++;
			y = drawGroupHeader(5, y, "Nimbuzz contacts", index, 6, graphics);
			if (groupExpanded[6] == 1 && !nimbuzzContactList.equals("")) {
				int onlineCount = nimbuzzOnlineContacts.length;
				int offlineCount = nimbuzzOfflineContacts.length;
				if (featureToggles[4] == 0) {
					for (int k = 0; k < onlineCount; k++) {
						String[] parts = CommandDispatcher.split(nimbuzzOnlineContacts[k], '\u00d1');
						String name = parts[0];
						String status = parts[1];
						String action = new StringBuffer().append("5=-1=6=")
								.append(parts[0]).append("=").toString();
						index++;
						y = drawListRow(10, y, name, status, action, index,
								Integer.parseInt(parts[2]), graphics);
					}
					if (featureToggles[3] == 0) {
						for (int k = 0; k < offlineCount; k++) {
							String[] parts = CommandDispatcher.split(nimbuzzOfflineContacts[k], '\u00d1');
							y = drawListRow(10, y, parts[0], parts[1],
									new StringBuffer().append("5=-1=7=").append(parts[0])
											.append("=").toString(), ++index, 2, graphics);
						}
					}
				}
			}
			index++;
			y = drawGroupHeader(5, y, "Yahoo contacts", index, 7, graphics);
			if (groupExpanded[7] == 1 && !yahooContactList.equals("")) {
				int onlineCount = yahooOnlineContacts.length;
				int offlineCount = yahooOfflineContacts.length;
				if (featureToggles[4] == 0) {
					for (int k = 0; k < onlineCount; k++) {
						String[] parts = CommandDispatcher.split(yahooOnlineContacts[k], '\u00d1');
						String name = parts[0];
						String status = parts[1];
						String action = new StringBuffer().append("5=-1=8=")
								.append(parts[0]).append("=").toString();
						index++;
						y = drawListRow(10, y, name, status, action, index,
								Integer.parseInt(parts[2]), graphics);
					}
					if (featureToggles[3] == 0) {
						for (int k = 0; k < offlineCount; k++) {
							String[] parts = CommandDispatcher.split(yahooOfflineContacts[k], '\u00d1');
							y = drawListRow(10, y, parts[0], parts[1],
									new StringBuffer().append("5=-1=9=").append(parts[0])
											.append("=").toString(), ++index, 2, graphics);
						}
					}
				}
			}
			maxItemIndex = index;
			String[] items = { "Add contact", "Dynamic contents",
					"Change presence", "Other IM setting", "Settings", "More",
					"Logout", "Exit" };
			submenuLabels = new String[] { "",
					"My profile;My account;Voice messages;Offline messages;My Gallery;",
					"Online;Offline;Away;Busy;Don't Disturb;", "", "",
					"Invite friend;Block list;Close all chats;Private chat;Minimize;Maximize browser;About;",
					"", "" };
			menuItems = items;
			titleText = "Contacts";
			subtitleText = "Rooms";
			if (popupState == 0) {
				if (menuOpen == 0) {
					leftLabel = "Menu";
					if (CommandDispatcher.indexOf(focusedAction, "5=-1=") == 0) {
						rightLabel = "Options";
					} else {
						rightLabel = "";
					}
				} else {
					leftLabel = "Select";
					rightLabel = "Back";
				}
			}
			drawSoftKeyBar(0, graphics);
		} catch (Exception exception) {
			exception.printStackTrace();
			if (debugMode) {
				CommandDispatcher.showDialog("Error704", exception.getMessage(),
						"Back", "", 0);
			}
		}
	}

	private void drawRoomsScreen(Graphics graphics) {
		roomEntries = CommandDispatcher.split(roomList, ';');
		for (int k = 0; k < 20; k++) {
			int bracket = roomEntries[k].indexOf("]");
			roomNames[k] = roomEntries[k].substring(bracket + 2);
		}
		if (!yahooRoomList.equals("")) {
			yahooRooms = CommandDispatcher.split(yahooRoomList, ';');
		}
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int index = 0;
		int y = drawGroupHeader(5, scrollPositions[getScreen()],
				"Favourite rooms", 0, 3, graphics);
		if (groupExpanded[3] == 1) {
			for (int k = 0; k < 5; k++) {
				String label = roomEntries[k];
				String action = new StringBuffer().append("6=0=1=")
						.append(roomNames[k]).append("=").toString();
				index++;
				y = drawListRow(10, y, label, "", action, k + 1, 0, graphics);
			}
		}
		if (!yahooRoomList.equals("")) {
			index++;
			y = drawGroupHeader(5, y, "Yahoo Chat rooms", index, 8, graphics);
			if (groupExpanded[8] == 1) {
				for (int k = 0; k < 10; k++) {
					y = drawListRow(10, y, yahooRooms[k], "", new StringBuffer()
							.append("6=0=5=").append(yahooRooms[k]).append("=")
							.toString(), ++index, 0, graphics);
				}
				index++;
				y = drawLinkRow(graphics, 10, y, "Join room manually", "6=0=6=0=", index);
			}
		}
		index++;
		y = drawGroupHeader(5, y, "Chat rooms", index, 4, graphics);
		if (groupExpanded[4] == 1) {
			y = drawListRow(10, y, roomEntries[5], "", new StringBuffer()
					.append("6=0=1=").append(roomNames[5]).append("=").toString(),
					++index, 0, graphics);
			for (int k = 6; k < 15; k++) {
				y = drawListRow(10, y, roomEntries[k], "", new StringBuffer()
						.append("6=").append(k - 5).append("=1=")
						.append(roomNames[k]).append("=").toString(), ++index, 0,
						graphics);
			}
			y = drawLinkRow(graphics, 10, y + 6, "More rooms", "6=0=0=0=", ++index);
		}
		index++;
		y = drawGroupHeader(5, y, "Play rooms", index, 5, graphics);
		if (groupExpanded[5] == 1) {
			for (int k = 15; k < 20; k++) {
				y = drawListRow(10, y, roomEntries[k], "", new StringBuffer()
						.append("6=").append(k - 15).append("=2=")
						.append(roomNames[k]).append("=").toString(), ++index, 0,
						graphics);
			}
			drawLinkRow(graphics, 10, y + 6, "More Play rooms", "6=1=0=0=", ++index);
		}
		maxItemIndex = index;
		String[] items = { "Room options", "Favourite rooms",
				"Refresh room list", "More rooms", "More play rooms",
				"Play room setup" };
		submenuLabels = new String[] { "Join;Create;Search;", "", "", "", "", "" };
		menuItems = items;
		if (popupState == 0) {
			if (menuOpen == 0) {
				leftLabel = "Menu";
				rightLabel = "Refresh";
			} else {
				leftLabel = "Select";
				rightLabel = "Back";
			}
		}
		titleText = "Contacts";
		subtitleText = "Rooms";
		drawSoftKeyBar(1, graphics);
	}

	private static void drawFavouriteRoomsScreen(Graphics graphics) {
		titleText = "Favourite Chat rooms";
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		int y = scrollPositions[getScreen()];
		y = drawTextField(10, y, "Room1", 0, 17, 0, graphics);
		y = drawTextField(10, y, "Room2", 1, 18, 0, graphics);
		y = drawTextField(10, y, "Room3", 2, 19, 0, graphics);
		y = drawTextField(10, y, "Room4", 3, 20, 0, graphics);
		y = drawTextField(10, y, "Room5", 4, 21, 0, graphics);
		drawLinkRow(graphics, 10, y, "Save", "11=0=0=0=", 5);
		maxItemIndex = 5;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private void drawChatScreen(Graphics graphics) {
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		updateUnreadFlags();
		String current = "";
		String next = "";
		drawMessages(featureToggles[5], graphics);
		if (selectedIndex == 0 && chatNames.size() > 1) {
			next = new StringBuffer().append("").append(chatNames.elementAt(1)).toString();
			current = new StringBuffer().append("").append(chatNames.elementAt(0)).toString();
		} else if (selectedIndex == 0 && chatNames.size() == 1) {
			current = new StringBuffer().append("").append(chatNames.elementAt(0)).toString();
		} else if (selectedIndex + 1 == chatNames.size()) {
			current = new StringBuffer().append("").append(chatNames.elementAt(selectedIndex - 1)).toString();
			next = new StringBuffer().append("").append(chatNames.elementAt(selectedIndex)).toString();
		} else if (selectedIndex > 0 && selectedIndex + 1 < chatNames.size()) {
			if (tabFocus == 0) {
				current = new StringBuffer().append("").append(chatNames.elementAt(selectedIndex)).toString();
				next = new StringBuffer().append("").append(chatNames.elementAt(selectedIndex + 1)).toString();
			} else if (tabFocus == 1) {
				current = new StringBuffer().append("").append(chatNames.elementAt(selectedIndex - 1)).toString();
				next = new StringBuffer().append("").append(chatNames.elementAt(selectedIndex)).toString();
			}
		}
		if (popupState == 0) {
			if (menuOpen == 0) {
				leftLabel = "Menu";
				rightLabel = "Write";
			} else {
				if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex)).toString().compareTo("1") == 0) {
					String[] items = { "Kick", "Private chat", "Mute user",
							"Check profile", "More", "Leave room" };
					submenuLabels = new String[] { "", "", "", "",
							"Save chat;Get help;Save Snapshot;", "" };
					menuItems = items;
				} else if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex)).toString().compareTo("0") == 0) {
					String[] items = { "Contact options", "Check profile",
							"Send picture", "Send voice message", "Create group",
							"More", "Close chat" };
					submenuLabels = new String[] { "Add;Block;", "",
							"Capture and send;Send from storage;", "", "",
							"Save chat;Use last message;Save Snapshot;", "" };
					menuItems = items;
				} else if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex)).toString().compareTo("2") == 0) {
					String[] items = { "Invite friend", "Check profile",
							"Private chat", "More", "Close GC" };
					submenuLabels = new String[] { "", "", "",
							"Save chat;Use last message;Save Snapshot;", "" };
					menuItems = items;
				} else if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex)).toString().compareTo("3") == 0) {
					String[] items = { "Multikick", "Multi message", "Watch id",
							"Bring multi", "Multi setup", "Leave multi" };
					submenuLabels = new String[] { "", "",
							"Kick;Private chat;Leave;", "", "", "" };
					menuItems = items;
				} else if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex)).toString().compareTo("4") != 0
						&& new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex)).toString().compareTo("5") != 0) {
					if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex)).toString().compareTo("6") == 0) {
						String[] items = { "Help", "Private chat", "Leave" };
						submenuLabels = new String[] { "", "", "" };
						menuItems = items;
					}
				} else {
					String[] items = { "Delete contact", "More", "Close chat" };
					submenuLabels = new String[] { "",
							"Save chat;Use last message;", "" };
					menuItems = items;
				}
				leftLabel = "Select";
				rightLabel = "Back";
			}
		}
		currentChatName = new StringBuffer().append("").append(chatNames.elementAt(selectedIndex)).toString();
		if (tabFocus == 0) {
			if (secondTabShown == 0) {
				titleText = current;
				subtitleText = "";
				drawSoftKeyBar(2, graphics);
			} else if (secondTabShown == 1) {
				titleText = current;
				subtitleText = next;
				drawSoftKeyBar(0, graphics);
			}
		} else if (tabFocus == 1) {
			titleText = current;
			subtitleText = next;
			drawSoftKeyBar(1, graphics);
		}
		System.currentTimeMillis();
	}

	private void drawPopup(int progress, String title, String body,
			Graphics graphics) {
		fillDimmedBackground(graphics);
		if (progress != 0) {
			graphics.setColor(colorWhite);
			fillTranslucentRect(10, screenHeight / 2 - 25, screenWidth - 20, 50,
					graphics);
			graphics.setColor(colorAccent);
			graphics.drawRect(10, screenHeight / 2 - 25, screenWidth - 20, 50);
			graphics.drawRect(11, screenHeight / 2 - 24, screenWidth - 22, 48);
			graphics.setColor(colorWhite);
			drawClippedString(15, screenHeight / 2 - 23, screenWidth - 30, body,
					normalFont, 2, graphics);
			Gradient.fill(graphics, colorPanel, 3158064, 15,
					screenHeight / 2 + 5, progressWidth, lineHeight - 2, 0);
			graphics.setColor(colorAccent);
			graphics.drawRect(14, screenHeight / 2 + 3, screenWidth - 28,
					lineHeight);
			return;
		}
		graphics.setFont(boldFont);
		graphics.setColor(colorText);
		int imageOffset = 0;
		popupY = drawWrappedParagraph(body, 0, 15, 0, 0, 1, 2 * lineHeight + 16,
				screenHeight - 25, normalFont, graphics, 1, 0);
		if (popupY < screenHeight - 5 * lineHeight && previewImage == null) {
			Gradient.fillRounded(graphics, colorPanel, 3158064, 9, screenHeight
					- 3 * lineHeight - popupY, screenWidth - 18, lineHeight + 4,
					0, 3);
			graphics.setColor(colorWhite);
			fillTranslucentRect(9, screenHeight - 3 * lineHeight - popupY
					+ lineHeight + 7, screenWidth - 18, popupY, graphics);
			int textHeight = popupY;
			popupY = drawWrappedParagraph(body, 0, 15, screenHeight - popupY
					+ lineHeight + 7 - 2 * lineHeight, 0, colorWhite,
					2 * lineHeight + 16, screenHeight, normalFont, graphics, 0, 0);
			graphics.setColor(colorText);
			graphics.drawString(title, 15, screenHeight - 3 * lineHeight
					- textHeight, 20);
			graphics.setColor(colorWhite);
			graphics.drawString(title, 16, screenHeight - 3 * lineHeight
					- textHeight - 1, 20);
			graphics.setColor(0, 0, 0);
			graphics.setFont(normalFont);
			return;
		}
		Gradient.fillRounded(graphics, colorPanel, 3158064, 9, 12,
				screenWidth - 18, lineHeight + 4, 0, 3);
		if (previewImage != null) {
			imageOffset = previewImage.getHeight() + lineHeight;
		}
		graphics.setColor(colorWhite);
		fillTranslucentRect(9, lineHeight + 20, screenWidth - 18, screenHeight
				- lineHeight - lineHeight - 25, graphics);
		popupY = drawWrappedParagraph(body, 0, 15, imageOffset + lineHeight + 20
				+ lineHeight + scrollOffset, 0, colorWhite, 2 * lineHeight + 16,
				screenHeight - lineHeight, normalFont, graphics, 0, 0);
		graphics.setColor(colorText);
		graphics.drawString(title, 15, 13, 20);
		graphics.setColor(colorWhite);
		graphics.drawString(title, 16, 12, 20);
		graphics.setColor(0, 0, 0);
		graphics.setFont(normalFont);
		if (previewImage != null) {
			int centerX = screenWidth / 2;
			graphics.drawImage(previewImage, centerX, 2 * lineHeight + 16
					+ scrollOffset, 17);
			previewImage.getHeight();
		}
	}

	private static void drawMessages(int emoticonMode, Graphics graphics) {
		synchronized (CommandDispatcher.lock) {
			if (((Vector) lineSenders.elementAt(selectedIndex)).size() >= 80) {
				CommandDispatcher.chatOperation("", "", "", "", selectedIndex, 0, 2);
			}
			try {
				int firstLine = 0;
				int lineCount;
				if ((lineCount = ((Vector) lineSenders.elementAt(selectedIndex)).size()) > visibleLineCount
						&& Integer.parseInt(new StringBuffer().append("")
								.append(scrollOffsets.elementAt(selectedIndex)).toString()) == 0) {
					firstLine = lineCount - visibleLineCount;
				} else {
					Integer.parseInt(new StringBuffer().append("")
							.append(scrollOffsets.elementAt(selectedIndex)).toString());
				}
				int top;
				int overflow;
				if ((overflow = (top = 2 * lineHeight + 12) + (lineCount - firstLine)
						* lineHeight - (screenHeight - lineHeight)) > 0) {
					top = top - overflow + lineHeight - 3;
				}
				chatTops.setElementAt(new StringBuffer().append(top).append("").toString(),
						selectedIndex);
				int baseY = top + Integer.parseInt(new StringBuffer().append("")
						.append(scrollOffsets.elementAt(selectedIndex)).toString());
				int line = firstLine;
				int row = 0;
				while (line < lineCount) {
					int textColor = Integer.parseInt(new StringBuffer().append("")
							.append(((Vector) lineTextColors.elementAt(selectedIndex))
									.elementAt(line)).toString());
					int color;
					if ((color = Integer.parseInt(new StringBuffer().append("")
							.append(((Vector) lineSenderColors.elementAt(selectedIndex))
									.elementAt(line)).toString())) == -1) {
						if (new StringBuffer().append("")
								.append(((Vector) lineSenders.elementAt(selectedIndex)).elementAt(line))
								.toString().compareTo(new StringBuffer().append("")
										.append(chatNames.elementAt(selectedIndex)).toString()) == 0) {
							color = 12;
						} else if (new StringBuffer().append("")
								.append(((Vector) lineSenders.elementAt(selectedIndex)).elementAt(line))
								.toString().compareTo(fieldValues[5]) == 0) {
							color = 3;
						} else {
							color = 4;
						}
					}
					int x;
					if (!((Vector) lineSenders.elementAt(selectedIndex)).elementAt(line)
							.toString().equals("-1")) {
						if (normalFont.stringWidth(new StringBuffer()
								.append(((Vector) lineSenders.elementAt(selectedIndex)).elementAt(line))
								.append("").toString()) > screenWidth / 2) {
							graphics.setColor(color);
							if (color < colorPalette.length) {
								graphics.setColor(colorPalette[color]);
							}
							drawClippedString(5, row * lineHeight + baseY,
									screenWidth / 2 - 5, new StringBuffer()
											.append(((Vector) lineSenders.elementAt(selectedIndex)).elementAt(line))
											.append("").toString(), normalFont, 1, graphics);
							int colonX = screenWidth / 2 - 2;
							graphics.drawString(":", colonX, row * lineHeight + baseY, 36);
							x = colonX + 5;
						} else if (row * lineHeight + baseY <= screenHeight + lineHeight
								&& row * lineHeight + baseY >= -lineHeight) {
							x = drawEmoticonLine(new StringBuffer().append("")
									.append(((Vector) lineSenders.elementAt(selectedIndex)).elementAt(line))
									.append(":").toString(), 5, row * lineHeight + baseY,
									color, graphics);
						} else {
							x = 5;
						}
					} else {
						x = 5;
					}
					int partX = x;
					for (int part = 0; part < ((Vector) ((Vector) lineParts
							.elementAt(selectedIndex)).elementAt(line)).size(); part++) {
						if (((Vector) ((Vector) lineParts.elementAt(selectedIndex))
								.elementAt(line)).elementAt(part).toString().indexOf("\u0001;") != 0) {
							if (row * lineHeight + baseY <= screenHeight + lineHeight
									&& row * lineHeight + baseY >= -lineHeight) {
								partX = drawColoredString(new StringBuffer().append("")
										.append(((Vector) ((Vector) lineParts
												.elementAt(selectedIndex)).elementAt(line))
												.elementAt(part)).toString(), partX,
										row * lineHeight + baseY, textColor, normalFont, 0,
										graphics);
							}
						} else {
							String[] pieces;
							if ((pieces = CommandDispatcher.split(((Vector) ((Vector) lineParts
									.elementAt(selectedIndex)).elementAt(line))
									.elementAt(part).toString(), ';')).length != 2) {
								partX = drawColoredString("Error", partX, row
										* lineHeight + baseY, textColor, normalFont, 0,
										graphics);
							} else if (emoticonMode == 1) {
								partX = drawEmoticon(partX, row * lineHeight + baseY,
										Integer.parseInt(pieces[1]), graphics);
							} else {
								partX = drawColoredString(emoticonKeys.elementAt(
										Integer.parseInt(pieces[1])).toString(), partX,
										row * lineHeight + baseY, textColor, normalFont, 0,
										graphics);
							}
						}
					}
					line++;
					row++;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				if (debugMode) {
					CommandDispatcher.showDialog("Error705",
							exception.getMessage(), "Back", "", 0);
				}
			}
		}
	}

	private static void updateUnreadFlags() {
		try {
			unreadCounts.setElementAt("0", selectedIndex);
			unreadBefore = 0;
			unreadAfter = 0;
			if (tabFocus == 0) {
				for (int k = 0; k < selectedIndex; k++) {
					unreadBefore += Integer.parseInt(new StringBuffer()
							.append(unreadCounts.elementAt(k)).append("").toString());
				}
				int size = chatNames.size();
				for (int k = selectedIndex + 2; k < size; k++) {
					unreadAfter += Integer.parseInt(new StringBuffer()
							.append(unreadCounts.elementAt(k)).append("").toString());
				}
				if (unreadBefore > 0) {
					unreadMarks[0] = 1;
				} else {
					unreadMarks[0] = 0;
				}
				if (unreadAfter > 0) {
					unreadMarks[3] = 1;
				} else {
					unreadMarks[3] = 0;
				}
				unreadMarks[1] = 0;
				if (selectedIndex < chatNames.size() - 1) {
					if (unreadCounts.elementAt(selectedIndex + 1).toString().compareTo("1") == 0) {
						unreadMarks[2] = 1;
						return;
					}
					unreadMarks[2] = 0;
					return;
				}
				unreadMarks[2] = 0;
			} else {
				if (tabFocus != 1) {
					return;
				}
				for (int k = 0; k < selectedIndex - 1; k++) {
					unreadBefore += Integer.parseInt(new StringBuffer()
							.append(unreadCounts.elementAt(k)).append("").toString());
				}
				int size = chatNames.size();
				for (int k = selectedIndex + 1; k < size; k++) {
					unreadAfter += Integer.parseInt(new StringBuffer()
							.append(unreadCounts.elementAt(k)).append("").toString());
				}
				if (unreadBefore > 0) {
					unreadMarks[0] = 1;
				} else {
					unreadMarks[0] = 0;
				}
				if (unreadAfter > 0) {
					unreadMarks[3] = 1;
				} else {
					unreadMarks[3] = 0;
				}
				unreadMarks[2] = 0;
				if (selectedIndex <= 0) {
					unreadMarks[1] = 0;
					return;
				}
				if (unreadCounts.elementAt(selectedIndex - 1).toString().compareTo("1") == 0) {
					unreadMarks[1] = 1;
				} else {
					unreadMarks[1] = 0;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			if (debugMode) {
				CommandDispatcher.showDialog("Error706", exception.getMessage(),
						"Back", "", 0);
			}
		}
	}

	private static void drawSoftKeyBar(int tabMode, Graphics graphics) {
		if (repaintBodyOnly) {
			return;
		}
		graphics.setColor(colorWhite);
		graphics.fillRect(0, 0, screenWidth, lineHeight + 7);
		graphics.setColor(colorAccent);
		graphics.fillRect(0, screenHeight - lineHeight - 2, 2, 27);
		graphics.fillRect(screenWidth - 2, screenHeight - lineHeight - 2, 2, 27);
		Gradient.fill(graphics, colorPanel, 3158064, 0, screenHeight - lineHeight,
				screenWidth, 25, 0);
		drawTitleBar(tabMode, graphics);
		graphics.setColor(colorAccent);
		graphics.drawRoundRect(0, lineHeight + 7, screenWidth - 1, screenHeight
				- 2 * lineHeight - 8, 6, 6);
		graphics.drawRoundRect(1, lineHeight + 6, screenWidth - 3, screenHeight
				- 2 * lineHeight - 7, 6, 6);
		graphics.setColor(colorWhite);
		graphics.drawString(leftLabel, 5, screenHeight - (lineHeight + 1), 20);
		graphics.drawString(rightLabel, screenWidth - 5, screenHeight
				- (lineHeight + 1), 24);
	}

	private static void drawTitleBar(int tabMode, Graphics graphics) {
		graphics.setFont(boldFont);
		int tabWidth = screenWidth / 2 - 10;
		if (tabMode == 0) {
			Gradient.fillRounded(graphics, colorAccent, colorSelect, 10, 2,
					tabWidth, lineHeight + 6, 0, 2);
			graphics.setColor(colorWhite);
			drawClippedString(10, lineHeight + 4, tabWidth - 4, titleText,
					boldFont, 1, graphics);
			int tabColor;
			if (unreadMarks[2] == 1 && unreadBlink[2] == 1 && getScreen() == 7) {
				tabColor = colorAccent;
			} else {
				tabColor = colorSelect;
			}
			Gradient.fillRounded(graphics, tabColor, colorWhite, tabWidth + 10, 2,
					tabWidth, lineHeight + 6, 0, 2);
			graphics.setColor(150, 150, 150);
			graphics.drawLine(10 + tabWidth, 3, 10 + tabWidth, lineHeight + 5);
			graphics.drawLine(11 + tabWidth, 4, 11 + tabWidth, lineHeight + 5);
			graphics.setColor(colorText);
			drawClippedString(tabWidth + 10, lineHeight + 4, tabWidth - 4,
					subtitleText, normalFont, 1, graphics);
			if (unreadMarks[0] == 1 && unreadBlink[0] == 1 && getScreen() == 7) {
				graphics.drawImage(icons[12], 1, (lineHeight + 6) / 2, 6);
			}
			if (unreadMarks[3] == 1 && unreadBlink[3] == 1 && getScreen() == 7) {
				graphics.drawImage(icons[14], screenWidth / 2 + tabWidth
						+ 1, (lineHeight + 6) / 2, 6);
			}
		} else if (tabMode == 1) {
			int tabColor;
			if (unreadMarks[1] == 1 && unreadBlink[1] == 1 && getScreen() == 7) {
				tabColor = colorAccent;
			} else {
				tabColor = colorSelect;
			}
			Gradient.fillRounded(graphics, tabColor, colorWhite, 10, 2, tabWidth,
					lineHeight + 6, 0, 2);
			graphics.setColor(colorText);
			drawClippedString(10, lineHeight + 4, tabWidth - 4, titleText,
					normalFont, 1, graphics);
			graphics.setColor(colorAccent);
			graphics.setColor(150, 150, 150);
			graphics.drawLine(8 + tabWidth, 4, 8 + tabWidth, lineHeight + 5);
			graphics.drawLine(9 + tabWidth, 3, 9 + tabWidth, lineHeight + 5);
			Gradient.fillRounded(graphics, colorAccent, colorSelect,
					tabWidth + 10, 2, tabWidth, lineHeight + 6, 0, 2);
			graphics.setColor(colorWhite);
			drawClippedString(tabWidth + 10, lineHeight + 4, tabWidth - 4,
					subtitleText, boldFont, 1, graphics);
			if (unreadMarks[3] == 1 && unreadBlink[3] == 1 && getScreen() == 7) {
				graphics.drawImage(icons[14], screenWidth / 2 + tabWidth
						+ 1, (lineHeight + 6) / 2, 6);
			}
			if (unreadMarks[0] == 1 && unreadBlink[0] == 1 && getScreen() == 7) {
				graphics.drawImage(icons[12], 2, (lineHeight + 6) / 2, 6);
			}
		} else if (tabMode == 2) {
			graphics.setColor(150, 150, 150);
			graphics.drawLine(10 + tabWidth, 3, 10 + tabWidth, lineHeight + 5);
			graphics.drawLine(11 + tabWidth, 4, 11 + tabWidth, lineHeight + 5);
			Gradient.fillRounded(graphics, colorAccent, colorSelect, 10, 2,
					tabWidth, lineHeight + 6, 0, 2);
			graphics.setColor(colorWhite);
			drawClippedString(12, lineHeight + 4, tabWidth - 4, titleText,
					boldFont, 1, graphics);
		}
		graphics.setFont(normalFont);
	}

	private static int drawGroupHeader(int x, int y, String label, int index,
			int group, Graphics graphics) {
		if (y <= screenHeight && y >= 0) {
			graphics.setFont(normalFont);
			graphics.setColor(colorAccent);
			graphics.drawRect(x, y, screenWidth - 8 - x, lineHeight + 4);
			graphics.setColor(colorSelect);
			Gradient.fill(graphics, colorSelect, colorBorder, x + 20, y,
					screenWidth - x - 28, lineHeight + 4, 0);
			if (getSelection(getScreen()) == index) {
				focusedAction = new StringBuffer().append("-1=-1=[group]=")
						.append(group).append("=").toString();
				itemTop[getScreen()] = y;
				itemBottom[getScreen()] = y + lineHeight + 6;
				scrollIntoView(itemTop[getScreen()], itemBottom[getScreen()]);
				graphics.setColor(colorAccent);
				graphics.drawRect(x, y, screenWidth - 8 - x, lineHeight + 4);
				Gradient.fill(graphics, colorAccent, colorHighlight, x + 20, y,
						screenWidth - x - 28, lineHeight + 4, 0);
				graphics.setColor(colorWhite);
				drawClippedString(x + 27, y + lineHeight + 2, screenWidth - x - 36,
						label, boldFont, 0, graphics);
			} else {
				graphics.setColor(colorText);
				drawClippedString(x + 25, y + lineHeight + 2, screenWidth - x - 36,
						label, normalFont, 0, graphics);
			}
			graphics.drawImage(mxIcon, x + 3, y + 3, 20);
			graphics.setColor(colorWhite);
			if (groupExpanded[group] == 1) {
				graphics.drawLine(screenWidth - 23, y + 9, screenWidth - 14, y + 9);
				graphics.drawLine(screenWidth - 23, y + 10, screenWidth - 14, y + 10);
			} else {
				graphics.drawLine(screenWidth - 23, y + 9, screenWidth - 14, y + 9);
				graphics.drawLine(screenWidth - 23, y + 10, screenWidth - 14, y + 10);
				graphics.drawLine(screenWidth - 18, y + 5, screenWidth - 18, y + 14);
				graphics.drawLine(screenWidth - 19, y + 5, screenWidth - 19, y + 14);
			}
			return y + lineHeight + 6;
		}
		return y + lineHeight + 6;
	}

	private static int drawListRow(int x, int y, String name, String status,
			String action, int index, int icon, Graphics graphics) {
		if (y <= screenHeight + 40 && y >= -40) {
			graphics.setFont(normalFont);
			graphics.setColor(colorWhite);
			graphics.fillRect(x, y, 25, lineHeight + 2);
			graphics.setColor(colorBorder);
			graphics.drawRect(x, y, screenWidth - 8 - x, lineHeight + 2);
			if (index % 2 == 0) {
				graphics.setColor(colorHighlightLight);
			} else {
				graphics.setColor(colorBorder);
			}
			graphics.fillRect(x + 20, y, screenWidth - x - 28, lineHeight + 2);
			if (getSelection(getScreen()) == index) {
				focusedAction = action;
				graphics.setFont(boldFont);
				itemTop[getScreen()] = y;
				itemBottom[getScreen()] = y + lineHeight + 2;
				scrollIntoView(itemTop[getScreen()], itemBottom[getScreen()]);
				graphics.setColor(colorWhite);
				graphics.setColor(colorHighlight);
				if (!status.equals("")) {
					if (marqueeTicks == 0) {
						hoveredText = status;
						marqueeText = status;
					}
					itemTop[getScreen()] = y;
					itemBottom[getScreen()] = y + 2 * (lineHeight + 2);
					scrollIntoView(itemTop[getScreen()], itemBottom[getScreen()]);
					Gradient.fill(graphics, colorSelect, colorAccent, x, y,
							screenWidth - x - 8, 2 * (lineHeight + 2), 0);
					graphics.setColor(colorText);
					drawClippedString(x + 8, y + lineHeight + 2, screenWidth - x
							- 34, name, boldFont, 0, graphics);
					graphics.setColor(colorWhite);
					drawClippedString(x + 7, y + lineHeight + 1, screenWidth - x
							- 14, name, boldFont, 0, graphics);
					graphics.setColor(colorWhite);
					drawClippedString(x + 7, y + 2 * (lineHeight + 1), screenWidth
							- 2 * x - 5, marqueeText, normalFont, 3, graphics);
					hoveredTextWidth = 17 + normalFont.stringWidth(hoveredText);
					graphics.drawImage(icons[icon], screenWidth - 25,
							y + 2, 20);
					return y + 2 * (lineHeight + 2);
				}
				Gradient.fill(graphics, colorAccent, colorSelect, x + 20, y,
						screenWidth - x - 28, lineHeight + 2, 0);
				graphics.setColor(colorWhite);
				drawClippedString(x + 27, y + lineHeight + 1, screenWidth - x - 34,
						name, boldFont, 0, graphics);
			} else {
				graphics.setColor(colorText);
				drawClippedString(x + 27, y + lineHeight + 1, screenWidth - x - 34,
						name, normalFont, 0, graphics);
				if (!status.equals("")) {
					int nameWidth = normalFont.stringWidth(name);
					graphics.setColor(180, 180, 180);
					drawClippedString(x + 30 + nameWidth, y + lineHeight + 1,
							screenWidth - 2 * x - 30 - nameWidth, status,
							normalFont, 0, graphics);
				}
			}
			graphics.drawImage(icons[icon], x + 3, y + 2, 20);
			return y + lineHeight + 2;
		}
		return y + lineHeight + 2;
	}

	private static int drawProfileHeader(Graphics graphics, int x, int y,
			int firstIndex) {
		if (statusMessage.equals("")) {
			statusMessage = "Set status message";
		}
		Font font = Font.getFont(fontFaces[0], fontStyles[1], fontSizes[0]);
		Gradient.fillRounded(graphics, colorPanel, 2105376, x, y, screenWidth - x
				- 7, 3 * (lineHeight + 2), 0, 3);
		graphics.setFont(normalFont);
		if (firstIndex == getSelection(getScreen())) {
			scrollPositions[getScreen()] = lineHeight + 12;
			Gradient.fillRounded(graphics, colorPanel, colorSelect, x, y,
					screenWidth - x - 7, lineHeight + 4, 0, 3);
			focusedAction = "5=0=0=0=";
		}
		graphics.setColor(colorWhite);
		drawClippedString(screenWidth / 2 + 5, y + lineHeight,
				screenWidth / 2 - 10, new StringBuffer().append("[")
						.append(onlineStatusText).append("]").toString(),
				normalFont, 0, graphics);
		graphics.setColor(colorText);
		drawClippedString(x + 9, y + lineHeight, screenWidth / 2 + 5,
				fieldValues[5], font, 0, graphics);
		graphics.setColor(colorWhite);
		drawClippedString(x + 10, y + lineHeight + 1, screenWidth / 2 + 5,
				fieldValues[5], font, 0, graphics);
		if (firstIndex + 1 == getSelection(getScreen())) {
			scrollPositions[getScreen()] = lineHeight + 12;
			Gradient.fill(graphics, colorPanel, colorSelect, x, y + 2
					* lineHeight - lineHeight, screenWidth - x - 7,
					lineHeight + 4, 1);
			focusedAction = "5=1=0=0=";
		}
		graphics.setColor(colorWhite);
		drawClippedString(x + 10, y + 2 * lineHeight + 2, screenWidth - 2 * x
				- 13, statusMessage, normalFont, 0, graphics);
		if (firstIndex + 2 == getSelection(getScreen())) {
			scrollPositions[getScreen()] = lineHeight + 12;
			Gradient.fill(graphics, colorPanel, colorSelect, x, y + 2
					* lineHeight, screenWidth - x - 7, lineHeight + 4, 1);
			focusedAction = "5=2=0=0=";
		}
		graphics.setColor(colorWhite);
		drawClippedString(x + 10, y + 3 * lineHeight + 3, screenWidth - 2 * x,
				offlineMessageCount, normalFont, 0, graphics);
		return y + 3 * lineHeight + 7;
	}

	private static int drawLinkRow(Graphics graphics, int x, int y,
			String label, String action, int index) {
		if (y <= screenHeight + 40 && y >= -40) {
			graphics.setFont(normalFont);
			graphics.setColor(colorAccent);
			graphics.drawRect(x, y, normalFont.stringWidth(label) + 12,
					lineHeight + 6);
			Gradient.fill(graphics, colorSelect, colorBorder, x, y,
					normalFont.stringWidth(label) + 12, lineHeight + 6, 0);
			if (getSelection(getScreen()) == index) {
				focusedAction = action;
				itemTop[getScreen()] = y;
				itemBottom[getScreen()] = y + lineHeight + 12;
				scrollIntoView(itemTop[getScreen()], itemBottom[getScreen()]);
				graphics.setColor(colorSelect);
				graphics.drawRect(x, y, normalFont.stringWidth(label) + 12,
						lineHeight + 6);
				graphics.setColor(colorAccent);
				graphics.drawRect(x - 1, y - 1, normalFont.stringWidth(label) + 14,
						lineHeight + 8);
				graphics.drawRect(x - 2, y - 2, normalFont.stringWidth(label) + 16,
						lineHeight + 10);
			}
			graphics.setColor(colorText);
			graphics.drawString(label, x + 6, y + 3, 20);
			return y + lineHeight + 12;
		}
		return y + lineHeight + 12;
	}

	private static void fillTranslucentRect(int x, int y, int width,
			int height, Graphics graphics) {
		int[] pixels;
		int length = (pixels = new int[width * height]).length;
		for (int k = 0; k < length; k++) {
			pixels[k] = -1873805312;
		}
		graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
	}

	private static int drawCheckbox(int x, int y, String label, String key,
			int index, int checked, Graphics graphics) {
		graphics.setFont(normalFont);
		graphics.setColor(colorText);
		graphics.drawString(label, x + 23, y, 20);
		if (checked == 1) {
			graphics.setColor(colorSelect);
			graphics.drawRect(x, y, 16, 16);
			graphics.drawRect(x + 1, y + 1, 14, 14);
			graphics.drawImage(checkedIcon, x + 2, y + 2, 20);
		} else {
			graphics.setColor(colorSelect);
			graphics.drawRect(x, y, 16, 16);
			graphics.drawRect(x + 1, y + 1, 14, 14);
		}
		if (getSelection(getScreen()) == index) {
			focusedAction = new StringBuffer().append("-1=-1=").append(key)
					.append("=").toString();
			itemTop[getScreen()] = y;
			itemBottom[getScreen()] = y + 23;
			scrollIntoView(itemTop[getScreen()], itemBottom[getScreen()]);
			graphics.setColor(colorSelect);
			graphics.drawRect(x - 1, y - 1, 18, 18);
			graphics.setColor(colorAccent);
			graphics.drawRect(x - 2, y - 2, 20, 20);
		}
		return y + 23;
	}

	private static int drawRadioButton(int x, int y, String label, int index,
			int option, int groupFirst, int groupLast, Graphics graphics) {
		graphics.setFont(normalFont);
		graphics.setColor(colorText);
		graphics.drawString(label, x + 23, y, 20);
		if (themeFlags[option] == 1) {
			graphics.drawImage(radioOnIcon, x, y, 20);
		} else {
			graphics.drawImage(uncheckedIcon, x, y, 20);
		}
		if (getSelection(getScreen()) == index) {
			focusedAction = new StringBuffer().append("[radio]=").append(option)
					.append("=").append(groupFirst).append("=").append(groupLast)
					.append("=").toString();
			itemTop[getScreen()] = y;
			itemBottom[getScreen()] = y + 23;
			scrollIntoView(itemTop[getScreen()], itemBottom[getScreen()]);
			graphics.setColor(colorAccent);
			graphics.drawRect(x - 2, y - 2, 18, 18);
			graphics.drawRect(x - 3, y - 3, 20, 20);
		}
		return y + 23;
	}

	private void drawMenuOverlay(Graphics graphics) {
		fillDimmedBackground(graphics);
		int length = menuItems.length;
		int y = screenHeight - lineHeight - 1 - (length - 1) * (lineHeight + 3);
		for (int k = 0; k < length; k++) {
			int hasSubmenu = submenuLabels[k].compareTo("") != 0 ? 1 : 0;
			y = drawMenuItem(graphics, menuItems[k], new StringBuffer()
					.append(getScreen()).append("=").append(k).append("=3=0=")
					.toString(), 2, y, k, hasSubmenu, 1);
		}
		for (int k = 0; k < length; k++) {
			if (menuIndex == k && submenuActive == 1
					&& submenuLabels[k].compareTo("") != 0) {
				fillDimmedBackground(graphics);
				submenuItems = CommandDispatcher.split(submenuLabels[k], ';');
				int subLength = submenuItems.length;
				int subY = screenHeight - lineHeight - 1 - (subLength - 1)
						* (lineHeight + 3) - 10;
				for (int m = 0; m < subLength; m++) {
					subY = drawMenuItem(graphics, submenuItems[m],
							new StringBuffer().append(getScreen()).append("=")
									.append(m).append("=4=0=").toString(), 15,
							subY, m, 0, 0);
				}
			}
		}
	}

	private static int drawMenuItem(Graphics graphics, String label,
			String action, int x, int y, int index, int hasSubmenu, int topLevel) {
		int selected = menuIndex;
		if (topLevel == 0) {
			selected = submenuIndex;
		}
		Font font;
		if (selected != index) {
			font = normalFont;
			graphics.setColor(colorBorder);
			if (getScreen() == 7) {
				graphics.fillRect(x, y - (lineHeight + 3), screenWidth / 2 + 30,
						lineHeight + 3);
			} else {
				fillTranslucentRect(x, y - (lineHeight + 3), screenWidth / 2 + 30,
						lineHeight + 3, graphics);
			}
			graphics.setColor(0, 0, 0);
		} else {
			focusedHasSubmenu = hasSubmenu;
			focusedAction = action;
			font = boldFont;
			graphics.setColor(colorHighlight);
			Gradient.fill(graphics, colorPanel, colorText, x, y - (lineHeight + 3),
					screenWidth / 2 + 30, lineHeight + 3, 0);
			graphics.setColor(colorWhite);
		}
		if (getScreen() != 7) {
			graphics.setColor(colorWhite);
		}
		if (hasSubmenu == 1) {
			graphics.setFont(normalFont);
			graphics.drawString(">", 2 * x + screenWidth / 2 + 30 - 4, y
					- (lineHeight + 3), 24);
		}
		graphics.setFont(font);
		drawClippedString(x + 5, y - 3, screenWidth / 2 + 30, label, font, 0,
				graphics);
		graphics.setFont(normalFont);
		return y + (lineHeight + 3);
	}

	private static void fillDimmedBackground(Graphics graphics) {
		int[] pixels;
		int length = (pixels = new int[(screenWidth - 4)
				* (screenHeight - 2 * lineHeight - 9)]).length;
		for (int k = 0; k < length; k++) {
			pixels[k] = -1879048192;
		}
		graphics.drawRGB(pixels, 0, screenWidth - 4, 2, lineHeight + 8,
				screenWidth - 4, screenHeight - 2 * lineHeight - 9, true);
	}

	private void drawListScreen(Graphics graphics) {
		titleText = screenTitle;
		subtitleText = "";
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		fillDimmedBackground(graphics);
		int y = scrollPositions[getScreen()];
		int index = -1;
		int length = dynamicMenuItems.length;
		int iconCount = dynamicMenuIcons.length;
		for (int k = 0; k < length; k++) {
			if (dynamicMenuIcons != null && iconCount == length) {
				String label = dynamicMenuItems[k];
				String action = new StringBuffer().append("-1=").append(listCommand)
						.append("=[list]=").append(dynamicMenuItems[k]).append("=")
						.toString();
				index++;
				y = drawListRow(10, y, label, "", action, index,
						dynamicMenuIcons[k], graphics);
			} else {
				y = drawListRow(10, y, dynamicMenuItems[k], "", new StringBuffer()
						.append("-1=").append(listCommand).append("=[list]=")
						.append(dynamicMenuItems[k]).append("=").toString(),
						++index, 13, graphics);
			}
		}
		maxItemIndex = index;
		if (popupState == 0) {
			leftLabel = "Select";
			rightLabel = "Back";
		}
		drawSoftKeyBar(2, graphics);
	}

	private static int drawTextField(int x, int y, String label, int index,
			int field, int type, Graphics graphics) {
		if (y <= screenHeight + 40 && y >= -40) {
			String shown = "";
			if (textBoxes[field] == null) {
				textBoxOkCommands[field] = new Command("", Command.OK, 0);
				textBoxBackCommands[field] = new Command("Back", Command.BACK, 0);
				if (type == 0) {
					textBoxes[field] = new TextBox(label, fieldValues[field], 420, 0);
					shown = fieldValues[field];
				} else if (type == 2) {
					textBoxes[field] = new TextBox(label, fieldValues[field], 420, 2);
					shown = fieldValues[field];
				} else if (type == 1) {
					textBoxes[field] = new TextBox(label, fieldValues[field], 420,
							65536);
					String masked = "";
					for (int k = 0; k < fieldValues[field].length(); k++) {
						masked = new StringBuffer().append(masked).append("*")
								.toString();
					}
					shown = masked;
				}
				textBoxes[field].addCommand(textBoxOkCommands[field]);
				textBoxes[field].addCommand(textBoxBackCommands[field]);
			} else if (type == 1) {
				String masked = "";
				for (int k = 0; k < fieldValues[field].length(); k++) {
					masked = new StringBuffer().append(masked).append("*")
							.toString();
				}
				shown = masked;
			} else {
				shown = fieldValues[field];
			}
			graphics.setFont(normalFont);
			graphics.setFont(normalFont);
			graphics.setColor(colorText);
			drawClippedString(x, y + lineHeight, screenWidth - 2 * x + 1, label,
					normalFont, 0, graphics);
			graphics.setColor(colorSelect);
			graphics.drawRect(x - 1, y + 16, screenWidth - 2 * x + 3,
					lineHeight + 4);
			graphics.setColor(colorBorder);
			Gradient.fill(graphics, colorHighlightLight, colorWhite, x, y + 17,
					screenWidth - 2 * x + 1, lineHeight + 2, 0);
			graphics.setColor(colorText);
			drawClippedString(x + 5, y + lineHeight + 17, screenWidth - 2 * x - 2,
					shown, normalFont, 0, graphics);
			if (getSelection(getScreen()) == index) {
				focusedAction = "-1=-1=[textbox]=-1=";
				selectedTextBox = field;
				graphics.setColor(colorSelect);
				graphics.drawRect(x - 2, y + 15, screenWidth - 2 * (x - 2) + 1,
						lineHeight + 6);
				graphics.setColor(colorAccent);
				graphics.drawRect(x - 3, y + 14, screenWidth - 2 * (x - 3) + 1,
						lineHeight + 8);
				itemTop[getScreen()] = y;
				itemBottom[getScreen()] = y + 42;
				scrollIntoView(itemTop[getScreen()], itemBottom[getScreen()]);
			}
			return y + lineHeight + 28;
		}
		return y + lineHeight + 28;
	}

	private static void drawClippedString(int x, int y, int maxWidth,
			String text, Font font, int align, Graphics graphics) {
		graphics.setFont(font);
		String cacheKey = new StringBuffer().append("").append(text)
				.append(align).append(font.toString()).toString();
		String clipped = "";
		if (font.stringWidth(text) < maxWidth) {
			clipped = text;
		} else if (textImageCache.containsKey(cacheKey) && align != 3) {
			clipped = textImageCache.get(cacheKey).toString();
		} else {
			int length = text.length();
			for (int k = 0; k < length; k++) {
				if (font.stringWidth(clipped) < maxWidth) {
					clipped = new StringBuffer().append(clipped)
							.append(text.charAt(k)).toString();
				}
			}
			if (font.stringWidth(clipped) >= maxWidth - 10) {
				String head = clipped.substring(0, clipped.length() - 2);
				clipped = new StringBuffer().append(head).append("..").toString();
			}
			if (align != 3) {
				textImageCache.put(cacheKey, clipped);
			}
		}
		if (align == 0) {
			graphics.drawString(clipped, x, y, 36);
			return;
		}
		if (align == 2) {
			graphics.drawString(clipped, x, y, 20);
			return;
		}
		if (align == 1) {
			graphics.drawString(clipped, x + maxWidth / 2, y, 33);
			return;
		}
		if (align == 3) {
			graphics.drawString(clipped, x, y, 36);
		}
	}

	private static void scrollIntoView(int top, int bottom) {
		if (bottom > screenHeight - (lineHeight + 1)) {
			scrollPositions[getScreen()] = scrollPositions[getScreen()]
					- (bottom - screenHeight + (lineHeight + 1));
			max99.canv.repaint();
			return;
		}
		if (top < lineHeight + 12) {
			scrollPositions[getScreen()] = scrollPositions[getScreen()]
					+ lineHeight + 12 - top;
			max99.canv.repaint();
		}
	}

	private void drawPictureConfirm(Graphics graphics) {
		graphics.setColor(colorWhite);
		graphics.drawImage(backgroundImage, 2, lineHeight + 8, 0);
		if (pictureImage != null) {
			int centerX = screenWidth / 2;
			graphics.drawImage(pictureImage, centerX, 35, 17);
		}
		drawWrappedParagraph("Are you sure, you want to send picture ?", 0, 15,
				screenHeight - 2 * lineHeight, 0, 0, 0, screenHeight, normalFont,
				graphics, 0, 0);
		if (popupState == 0) {
			leftLabel = "Yes";
			rightLabel = "";
		}
		drawSoftKeyBar(2, graphics);
	}

	public static int drawWrappedParagraph(String text, int indent, int x,
			int y, int emoticons, int color, int minY, int maxY, Font font,
			Graphics graphics, int collect, int selectIndex) {
		Vector lines = new Vector();
		String line = "";
		if (collect != 1) {
			graphics.setFont(font);
		}
		int startY = y;
		int length = text.length();
		String padded = new StringBuffer().append(text).append("   ").toString();
		int maxWidth = screenWidth - 2 * x - 6;
		for (int pos = 0; pos < length; pos++) {
			int lineIndent;
			if (y == startY) {
				lineIndent = indent;
			} else {
				lineIndent = 0;
			}
			if (font.stringWidth(line) >= maxWidth - lineIndent) {
				pos--;
				int breakAt = 0;
				int lineLength = line.length();
				for (int back = 0; back < lineLength; back++) {
					if (line.charAt(lineLength - 1 - back) == ' ') {
						breakAt = lineLength - 1 - back;
						break;
					}
					if (back == lineLength - 1) {
						for (int punct = 0; punct < lineLength; punct++) {
							if (line.charAt(lineLength - 1 - punct) == ':'
									|| line.charAt(lineLength - 1 - punct) == ';'
									|| line.charAt(lineLength - 1 - punct) == '/'
									|| line.charAt(lineLength - 1 - punct) == '.'
									|| line.charAt(lineLength - 1 - punct) == ',') {
								breakAt = lineLength - punct;
								break;
							}
							if (punct == lineLength - 1) {
								breakAt = lineLength - 2;
							}
						}
					}
				}
				String rest = line.substring(breakAt);
				String head = line.substring(0, breakAt);
				if (y >= minY && y <= maxY) {
					if (collect == 1) {
						lines.addElement(head);
					} else if (emoticons == 1) {
						drawEmoticonLine(head, x + lineIndent, y, color, graphics);
					} else {
						drawColoredString(head, x + lineIndent, y, color, font, 0,
								graphics);
					}
				}
				line = rest.trim();
				y += font.getHeight();
			} else {
				line = new StringBuffer().append(line).append(padded.charAt(pos))
						.toString();
				if (pos == length - 1 && y >= minY && y <= maxY) {
					if (collect == 1) {
						lines.addElement(line);
					} else if (emoticons == 1) {
						drawEmoticonLine(line, x + lineIndent, y, color, graphics);
					} else {
						drawColoredString(line, x + lineIndent, y, color, font, 0,
								graphics);
					}
				}
			}
		}
		if (selectIndex == getSelection(getScreen()) && selectIndex != 0) {
			graphics.setColor(colorBorder);
			graphics.drawRect(3, startY - lineHeight, screenWidth - 6, y
					+ font.getHeight() - startY);
			itemTop[getScreen()] = startY;
			itemBottom[getScreen()] = y + font.getHeight();
			scrollIntoView(itemTop[getScreen()], itemBottom[getScreen()]);
		}
		if (collect == 1) {
			wrappedLines = lines;
		}
		return y + font.getHeight();
	}

	private static int drawColoredString(String text, int x, int y, int color,
			Font font, int align, Graphics graphics) {
		graphics.setFont(font);
		if (color > colorPalette.length - 1) {
			graphics.setColor(color);
		} else {
			graphics.setColor(colorPalette[color]);
		}
		if (align == 0) {
			graphics.drawString(text, x, y, 36);
		}
		if (align == 1) {
			graphics.drawString(text, screenWidth / 2, y, 33);
		}
		if (align == 2) {
			graphics.drawString(text, screenWidth - 5, y, 40);
		}
		return x + font.stringWidth(text) + 1;
	}

	private static int drawEmoticonLine(String text, int x, int y, int color,
			Graphics graphics) {
		String cacheKey = new StringBuffer().append("").append(text)
				.append(color).toString();
		if (textImageCache.containsKey(cacheKey)) {
			graphics.drawImage((Image) textImageCache.get(cacheKey), x,
					y - lineHeight, 0);
			return Integer.parseInt(textWidthCache.get(cacheKey).toString()) + 5;
		}
		Image image;
		Graphics imageGraphics = (image = Image.createImage(
				normalFont.stringWidth(text) + 30, lineHeight)).getGraphics();
		String padded = new StringBuffer().append(text).append("  ").toString();
		String pending = "";
		int drawX = 0;
		int end = padded.length() - 2;
		for (int pos = 0; pos < end; pos++) {
			char first = padded.charAt(pos);
			char second = padded.charAt(pos + 1);
			char third = padded.charAt(pos + 2);
			String pair = new StringBuffer().append("").append(first)
					.append(second).toString();
			new StringBuffer().append("").append(first).append(second)
					.append(third).toString();
			int matched = 0;
			int code = 0;
			while (code <= 34) {
				if (pair.toLowerCase().compareTo(
						emoticonKeys.elementAt(code).toString()) != 0) {
					code++;
					continue;
				}
				drawX = drawEmoticon(drawColoredString(pending, drawX, lineHeight,
						color, normalFont, 0, imageGraphics), lineHeight, code,
						imageGraphics);
				pending = "";
				pos++;
				matched = 1;
				break;
			}
			if (matched == 0) {
				pending = new StringBuffer().append(pending)
						.append(padded.charAt(pos)).toString();
			}
		}
		int width = drawColoredString(pending, drawX, lineHeight, color,
				normalFont, 0, imageGraphics);
		graphics.drawImage(image, x, y - lineHeight, 0);
		textImageCache.put(cacheKey, image);
		textWidthCache.put(cacheKey, new Integer(width));
		return width + 5;
	}

	public static Vector parseEmoticons(String text) {
		Vector parts = new Vector();
		String padded = new StringBuffer().append(text).append("   ").toString();
		String pending = "";
		int end = padded.length() - 3;
		for (int pos = 0; pos < end; pos++) {
			char first = padded.charAt(pos);
			char second = padded.charAt(pos + 1);
			char third = padded.charAt(pos + 2);
			char fourth = padded.charAt(pos + 3);
			String two = new StringBuffer().append("").append(first)
					.append(second).toString();
			String three = new StringBuffer().append("").append(first)
					.append(second).append(third).toString();
			String four = new StringBuffer().append("").append(first)
					.append(second).append(third).append(fourth).toString();
			int matched = 0;
			int code = 0;
			while (code <= lastEmoticonIndex) {
				if (two.toLowerCase().compareTo(emoticonKeys.elementAt(code).toString()) != 0
						&& three.toLowerCase().compareTo(emoticonKeys.elementAt(code).toString()) != 0
						&& four.toLowerCase().compareTo(emoticonKeys.elementAt(code).toString()) != 0) {
					code++;
					continue;
				}
				parts.addElement(pending);
				// emoticon part: a marker (char 1 and ';', the literal was lost) that drawMessages looks for, the code and ';'
				parts.addElement(new StringBuffer().append("\u0001;").append(code)
						.append(";").toString());
				pending = "";
				pos++;
				if (three.toLowerCase().compareTo(emoticonKeys.elementAt(code).toString()) == 0) {
					pos++;
				} else if (four.toLowerCase().compareTo(emoticonKeys.elementAt(code).toString()) == 0) {
					pos += 2;
				}
				matched = 1;
				break;
			}
			if (matched == 0) {
				pending = new StringBuffer().append(pending)
						.append(padded.charAt(pos)).toString();
			}
		}
		if (!pending.equals("")) {
			parts.addElement(pending);
		}
		return parts;
	}

	private static void applyTheme() {
		if (themeFlags[0] == 1) {
			colorBorder = 16639998;
			colorHighlightLight = 16641534;
			colorSelect = 16561919;
			colorHighlight = 16744447;
			colorAccent = 16473343;
			colorSelect = colorAccent;
			colorPanel = 14221529;
			colorAccent = colorPanel;
			return;
		}
		if (themeFlags[1] == 1) {
			colorBorder = 16770790;
			colorHighlightLight = 16773874;
			colorSelect = 16760767;
			colorHighlight = 16754599;
			colorAccent = 16744319;
			colorSelect = colorAccent;
			colorPanel = 16473721;
			colorAccent = colorPanel;
			return;
		}
		if (themeFlags[2] == 1) {
			colorBorder = 16766900;
			colorHighlightLight = 16771282;
			colorSelect = 16757860;
			colorHighlight = 16750120;
			colorAccent = 16744192;
			colorSelect = colorAccent;
			colorPanel = 14902020;
			colorAccent = colorPanel;
			return;
		}
		if (themeFlags[3] == 1) {
			colorBorder = 13948159;
			colorHighlightLight = 15263999;
			colorSelect = 9211135;
			colorHighlight = 7368959;
			colorAccent = 6579455;
			colorSelect = colorAccent;
			colorPanel = 4663290;
			colorAccent = colorPanel;
			return;
		}
		if (themeFlags[4] == 1) {
			colorBorder = 14286809;
			colorHighlightLight = 15269864;
			colorAccent = 51200;
			colorHighlight = 56320;
			colorSelect = 10078361;
			colorSelect = colorAccent;
			colorPanel = 953614;
			colorAccent = colorPanel;
		}
	}

	private static int drawLink(int x, int y, String label, String action,
			int index, Graphics graphics) {
		graphics.setFont(normalFont);
		graphics.setColor(colorAccent);
		if (normalFont.stringWidth(label) + x > screenWidth - 8) {
			x = 4;
			y += lineHeight;
		}
		if (getSelection(getScreen()) == index) {
			focusedAction = action;
			graphics.setColor(colorAccent);
			graphics.fillRect(x - 2, y - boldFont.getHeight(),
					boldFont.stringWidth(label) + 4, lineHeight + 2);
			itemTop[getScreen()] = y;
			itemBottom[getScreen()] = y + lineHeight + 2;
			scrollIntoView(itemTop[getScreen()], itemBottom[getScreen()]);
			graphics.setFont(boldFont);
			graphics.setColor(colorWhite);
			graphics.drawString(label, x, y, 36);
		} else {
			graphics.setFont(normalFont);
			graphics.setColor(colorPalette[4]);
			graphics.drawString(label, x, y, 36);
		}
		return y + lineHeight + 2;
	}

	private static int drawEmoticon(int x, int y, int code, Graphics graphics) {
		try {
			if (smileyImages.elementAt(code).equals("-1")) {
				graphics.setColor(100, 100, 100);
				graphics.drawRect(x + 1, y - 13, 12, 12);
				return x + 16;
			}
			if (!smileyImages.elementAt(code).equals("")) {
				if (!AnimTimer.flashOn && code <= defaultEmoticonKeys.length - 1) {
					graphics.drawImage((Image) smileyAltFrames.elementAt(code), x, y, 36);
				} else {
					graphics.drawImage((Image) smileyImages.elementAt(code), x, y, 36);
				}
				return x + 16;
			}
			graphics.setColor(100, 100, 100);
			graphics.drawRect(x + 1, y - 13, 12, 12);
			Image image;
			if ((image = ImageRecordStore.loadImage("MAX99_3",
					CommandDispatcher.extractBetween(emoticonKeys.elementAt(code)
							.toString(), "{", "}"))) == null) {
				smileyImages.setElementAt("-1", code);
				new ImageLoader(new StringBuffer().append(serverUrl)
						.append("smileys/")
						.append(CommandDispatcher.extractBetween(emoticonKeys
								.elementAt(code).toString(), "{", "}"))
						.append("s.png").toString(), new StringBuffer()
						.append(CommandDispatcher.extractBetween(emoticonKeys
								.elementAt(code).toString(), "{", "}"))
						.append("").toString(), -3, code).start();
			} else {
				smileyImages.setElementAt(image, code);
				max99.canv.repaint();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return x + 16;
		}
		return x + 16;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (focusedAction.compareTo("-1=-1=[textbox]=-1=") == 0) {
			if (command == textBoxOkCommands[selectedTextBox]) {
				fieldValues[selectedTextBox] = textBoxes[selectedTextBox].getString();
				max99.curr = this;
				max99.dsp.setCurrent(this);
				return;
			}
			if (command == textBoxBackCommands[selectedTextBox]) {
				fieldValues[selectedTextBox] = textBoxes[selectedTextBox].getString();
				max99.curr = this;
				max99.dsp.setCurrent(this);
				return;
			}
		}
		if (command == sendCommand) {
			if (messageBox.getString().compareTo("") != 0) {
				sendMessage(0);
				setScreen(7);
				max99.curr = this;
				max99.dsp.setCurrent(this);
				repaint();
				return;
			}
		} else {
			if (command == backCommand) {
				setScreen(7);
				messageBox.setString("");
				max99.curr = this;
				max99.dsp.setCurrent(this);
				return;
			}
			if (command == emoticonCommand) {
				setScreen(21);
				max99.curr = this;
				max99.dsp.setCurrent(this);
				setCommandListener(this);
				repaint();
				return;
			}
			if (command == qtextCommand) {
				showQuickTexts();
				max99.curr = this;
				max99.dsp.setCurrent(this);
				setCommandListener(this);
				repaint();
				return;
			}
			if (command == addUserCommand) {
				if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex))
						.toString().compareTo("0") == 0) {
					messageBox.setString(new StringBuffer()
							.append(messageBox.getString().trim()).append(" ")
							.append(chatNames.elementAt(selectedIndex)).append(" ")
							.toString());
					return;
				}
				CommandDispatcher.session.send(MessageText.roomCommand(currentChatName, "56"));
				max99.curr = this;
				max99.dsp.setCurrent(this);
				return;
			}
			if (command == CameraCapture.backCommand) {
				CommandDispatcher.pictureSender.player.close();
				max99.curr = this;
				max99.dsp.setCurrent(this);
				return;
			}
			if (command == CameraCapture.takePictureCommand) {
				new Thread() {
					public final void run() {
						GameState.focusedAction = "[picture]=0=0=0=";
						CommandDispatcher.handleCommand();
					}
				}.start();
			}
		}
	}

	public static void showQuickTexts() {
		dynamicMenuItems = new String[] { fieldValues[30], fieldValues[31],
				fieldValues[32], fieldValues[33], fieldValues[34],
				fieldValues[35], fieldValues[36], fieldValues[37],
				fieldValues[38], fieldValues[39] };
		screenTitle = "Add Quick text";
		listCommand = "47";
		scrollPositions[20] = lineHeight + 12;
		setSelection(20, 0);
		previousScreen = getScreen();
		setScreen(20);
	}

	public static void sendMessage(int source) {
		scrollOffsets.setElementAt("0", selectedIndex);
		String message = "";
		if (source == 1) {
			message = inputText.trim();
			inputText = "";
		} else if (source == 0) {
			String typed = messageBox.getString().trim();
			String converted;
			try {
				byte[] bytes = typed.getBytes("UTF-8");
				converted = new String(bytes, 0, bytes.length);
			} catch (Exception exception) {
				exception.printStackTrace();
				converted = typed;
			}
			message = converted;
			messageBox.setString("");
		}
		if (message.equals("")) { // only spaces were typed: nothing to send
			return;
		}
		String target = new StringBuffer().append("")
				.append(chatNames.elementAt(selectedIndex)).toString();
		if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex))
				.toString().compareTo("1") == 0) {
			CommandDispatcher.session.send(MessageText.roomMessage(currentChatName, message));
			if (message.charAt(0) != '/') {
				int chat = CommandDispatcher.openChat(target, 1, 0);
				CommandDispatcher.addMessage(fieldValues[5], message, "3", "0", chat, 0);
			}
			if (message.equals("debug")) {
				debugMode = true;
			}
		}
		if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex))
				.toString().compareTo("0") == 0) {
			CommandDispatcher.session.send(MessageText.textMessage(message, target));
			if (message.charAt(0) != '/') {
				int chat = CommandDispatcher.openChat(target, 0, 1);
				CommandDispatcher.addMessage(fieldValues[5], message, "3", "0", chat, 0);
				return;
			}
		} else if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex))
				.toString().compareTo("2") == 0) {
			CommandDispatcher.session.send(MessageText.conferenceMessage(target, message));
			if (message.charAt(0) != '/') {
				int chat = CommandDispatcher.openChat(target, 2, 0);
				CommandDispatcher.addMessage(fieldValues[5], message, "3", "0", chat, 0);
				return;
			}
		} else if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex))
				.toString().compareTo("3") == 0) {
			if (multiMessageMode == 0) {
				CommandDispatcher.session.send(MessageText.roomMessage(currentChatName, message));
				if (message.charAt(0) != '/') {
					int chat = CommandDispatcher.openChat(target, 3, 0);
					CommandDispatcher.addMessage(fieldValues[5], message, "3", "0", chat, 0);
					return;
				}
			} else if (multiMessageMode == 1) {
				CommandDispatcher.session.send(MessageText.textMessage(new StringBuffer()
						.append("").append(currentChatName).append("%")
						.append(message).toString(), fieldValues[26]
						.toLowerCase().trim()));
				multiMessageMode = 0;
				return;
			}
		} else {
			if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex))
					.toString().compareTo("4") == 0) {
				CommandDispatcher.session.send(MessageText.msnMessage(target, message));
				int chat = CommandDispatcher.openChat(target, 4, 1);
				CommandDispatcher.addMessage(fieldValues[5], message, "3", "0", chat, 0);
				return;
			}
			if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex))
					.toString().compareTo("5") == 0) {
				CommandDispatcher.session.send(MessageText.gtalkMessage(target, message));
				int chat = CommandDispatcher.openChat(target, 5, 1);
				CommandDispatcher.addMessage(fieldValues[5], message, "3", "0", chat, 0);
				return;
			}
			if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex))
					.toString().compareTo("6") == 0) {
				CommandDispatcher.session.send(MessageText.nimbuzzMessage(target, message));
				int chat = CommandDispatcher.openChat(target, 6, 1);
				CommandDispatcher.addMessage(fieldValues[5], message, "3", "0", chat, 0);
			}
		}
	}

	private void onLeft(int key) {
		if (popupState == 1) {
			return;
		}
		if (menuOpen == 1) {
			if (submenuActive == 1) {
				submenuActive = 0;
			} else {
				menuOpen = 0;
			}
			repaint();
			return;
		}
		int size;
		if (getScreen() == 5 && (size = chatNames.size()) > 1) {
			tabFocus = 1;
			setScreen(7);
			selectedIndex = size - 1;
			repaint();
			return;
		}
		if (getScreen() == 7) {
			if (inputPanelVisible == 1) {
				handleTextInput(key);
				return;
			}
			if (tabFocus == 1) {
				tabFocus = 0;
			} else if (selectedIndex == 0) {
				setScreen(6);
			}
			if (selectedIndex > 0) {
				selectedIndex--;
			}
			repaint();
			return;
		}
		if (getScreen() == 6) {
			setScreen(5);
		} else if (getScreen() == 21) {
			if (getSelection(getScreen()) > 0) {
				setSelection(getScreen(), getSelection(getScreen()) - 1);
			}
		} else if (getScreen() == 33 && VoiceRecorder.volumeLevel > 0) {
			VoiceRecorder.volumeLevel--;
			try {
				if (FileTask.audioPlayer != null) {
					FileTask.audioPlayer.applyVolume();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				if (debugMode) {
					CommandDispatcher.showDialog("Error707",
							exception.getMessage(), "Back", "", 0);
				}
			}
		}
		repaint();
	}

	private void onRight(int key) {
		if (popupState == 1) {
			return;
		}
		if (menuOpen == 1) {
			submenuActive = focusedHasSubmenu;
			submenuIndex = 0;
			repaint();
			return;
		}
		if (getScreen() == 21) {
			if (getSelection(getScreen()) < maxSmileyIndex) {
				setSelection(getScreen(), getSelection(getScreen()) + 1);
			}
		} else {
			if (getScreen() == 7) {
				if (inputPanelVisible == 1) {
					handleTextInput(key);
					return;
				}
				if (selectedIndex < chatNames.size() - 1) {
					selectedIndex++;
					if (tabFocus == 0) {
						tabFocus = 1;
					}
				} else {
					selectedIndex = 0;
					setScreen(5);
				}
				repaint();
				return;
			}
			if (getScreen() == 6) {
				if (chatNames.size() > 0) {
					tabFocus = 0;
					selectedIndex = 0;
					setScreen(7);
					focusedAction = "2=2=2=2=";
				}
			} else if (getScreen() == 5) {
				setScreen(6);
			} else if (getScreen() == 33 && VoiceRecorder.volumeLevel < 10) {
				VoiceRecorder.volumeLevel++;
				try {
					if (FileTask.audioPlayer != null) {
						FileTask.audioPlayer.applyVolume();
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					if (debugMode) {
						CommandDispatcher.showDialog("Error701",
								exception.getMessage(), "Back", "", 0);
					}
				}
			}
		}
		repaint();
	}

	private void onUp(int key) {
		repaintBodyOnly = true;
		if (popupState == 1) {
			if (scrollOffset < 0) {
				scrollOffset += lineHeight;
			}
			repaint();
			return;
		}
		if (menuOpen == 1) {
			skipNextRedraw = 1;
			if (submenuActive == 1) {
				if (submenuIndex > -1) {
					submenuIndex = submenuIndex == 0 ? submenuItems.length - 1
							: submenuIndex - 1;
					repaint(15, screenHeight - lineHeight - 1 - submenuItems.length
							* (lineHeight + 3) - 10, screenWidth / 2 + 30,
							submenuItems.length * (lineHeight + 3));
				}
				return;
			}
			if (menuIndex > -1) {
				menuIndex = menuIndex == 0 ? menuItems.length - 1 : menuIndex - 1;
				repaint(2, screenHeight - lineHeight - 1 - menuItems.length
						* (lineHeight + 3), screenWidth / 2 + 30, menuItems.length
						* (lineHeight + 3));
			}
			return;
		}
		if (getScreen() == 7) {
			if (inputPanelVisible == 1) {
				handleTextInput(key);
				return;
			}
			if (Integer.parseInt(new StringBuffer().append("")
					.append(chatTops.elementAt(selectedIndex)).toString())
					+ Integer.parseInt(new StringBuffer().append("")
							.append(scrollOffsets.elementAt(selectedIndex)).toString()) < 40) {
				int offset = Integer.parseInt(new StringBuffer().append("")
						.append(scrollOffsets.elementAt(selectedIndex)).toString())
						+ 2 * lineHeight;
				scrollOffsets.setElementAt(new StringBuffer().append(offset)
						.append("").toString(), selectedIndex);
				repaint();
				return;
			}
		} else {
			if (getScreen() == 21) {
				if (getSelection(getScreen()) > charsPerRow - 1) {
					setSelection(getScreen(), getSelection(getScreen()) - charsPerRow);
					repaint();
				}
				return;
			}
			if (getScreen() == 20) {
				if (getSelection(getScreen()) > 0) {
					setSelection(getScreen(), getSelection(getScreen()) - 1);
				} else {
					if (getSelection(getScreen()) != 0) {
						return;
					}
					setSelection(getScreen(), maxItemIndex);
					if (maxItemIndex * (lineHeight + 2) > screenHeight - 3 * lineHeight) {
						scrollPositions[getScreen()] = 0 - (maxItemIndex
								* (lineHeight + 2) - screenHeight + lineHeight + 2);
					}
				}
				repaint();
				return;
			}
			if (getScreen() == 34) {
				scrollY -= 10;
				repaint();
				return;
			}
		}
		if (getSelection(getScreen()) > 0) {
			setSelection(getScreen(), getSelection(getScreen()) - 1);
			hoveredText = "";
			marqueeText = "";
			marqueeTicks = 0;
			repaint();
			return;
		}
		if (getSelection(getScreen()) == 0) {
			scrollPositions[getScreen()] = lineHeight + 12;
			repaint();
		}
	}

	private void onDown(int key) {
		repaintBodyOnly = true;
		if (popupState == 1) {
			if (scrollOffset > 0 || popupY > screenHeight - lineHeight + 1) {
				scrollOffset -= lineHeight;
			}
			repaint();
			return;
		}
		if (menuOpen == 1) {
			skipNextRedraw = 1;
			if (submenuActive == 1) {
				if (submenuIndex < submenuItems.length) {
					submenuIndex = submenuIndex == submenuItems.length - 1 ? 0
							: submenuIndex + 1;
					repaint(15, screenHeight - lineHeight - 1 - submenuItems.length
							* (lineHeight + 3) - 10, screenWidth / 2 + 30,
							submenuItems.length * (lineHeight + 3));
				}
				return;
			}
			if (menuIndex < menuItems.length) {
				menuIndex = menuIndex == menuItems.length - 1 ? 0 : menuIndex + 1;
				repaint(2, screenHeight - lineHeight - 1 - menuItems.length
						* (lineHeight + 3), screenWidth / 2 + 30, menuItems.length
						* (lineHeight + 3));
			}
			return;
		}
		if (getScreen() == 7) {
			if (inputPanelVisible == 1) {
				handleTextInput(key);
				return;
			}
			if (Integer.parseInt(new StringBuffer().append("")
					.append(scrollOffsets.elementAt(selectedIndex)).toString()) >= 2 * lineHeight) {
				int offset = Integer.parseInt(new StringBuffer().append("")
						.append(scrollOffsets.elementAt(selectedIndex)).toString())
						- 2 * lineHeight;
				scrollOffsets.setElementAt(new StringBuffer().append(offset)
						.append("").toString(), selectedIndex);
				repaint();
				return;
			}
		} else {
			if (getScreen() == 21) {
				if (getSelection(getScreen()) < maxSmileyIndex - charsPerRow + 1) {
					setSelection(getScreen(), getSelection(getScreen()) + charsPerRow);
					repaint();
				}
				return;
			}
			if (getScreen() == 20) {
				if (getSelection(getScreen()) < maxItemIndex) {
					setSelection(getScreen(), getSelection(getScreen()) + 1);
					repaint();
					return;
				}
				if (getSelection(getScreen()) == maxItemIndex) {
					setSelection(getScreen(), 0);
					scrollPositions[getScreen()] = lineHeight + 12;
					repaint();
				}
				return;
			}
			if (getScreen() == 34) {
				scrollY += 10;
				repaint();
				return;
			}
		}
		if (getSelection(getScreen()) < maxItemIndex) {
			setSelection(getScreen(), getSelection(getScreen()) + 1);
			hoveredText = "";
			marqueeText = "";
			marqueeTicks = 0;
			repaint();
		}
	}

	private void onLeftSoftKey() {
		scrollOffset = 0;
		if (popupState == 1) {
			scrollOffset = 0;
			if (previewImage != null) {
				previewImage = null;
			}
			popupState = 0;
			progressWidth = 0;
			repaint();
			return;
		}
		if (leftLabel.compareTo("Menu") == 0) {
			menuOpen = 1;
			menuIndex = 0;
			submenuIndex = 0;
			submenuActive = 0;
			repaint();
		} else if (leftLabel.compareTo("Select") == 0) {
			CommandDispatcher.handleCommand();
		}
		if (getScreen() == 7 && inputPanelVisible == 1) {
			dynamicMenuItems = new String[] { "Send", "Add emoticon",
					"Add QText", "Insert symbol" };
			listCommand = "50";
			screenTitle = "Write message menu";
			scrollPositions[20] = lineHeight + 12;
			setSelection(20, 0);
			previousScreen = getScreen();
			setScreen(20);
			repaint();
		}
		if (getScreen() == 19) {
			setScreen(7);
			CommandDispatcher.session.send(MessageText.build(currentChatName, "1", ""));
		}
		if (getScreen() == 21) {
			String typed = messageBox.getString();
			messageBox.setString(new StringBuffer().append(typed)
					.append(focusedAction).toString());
			max99.curr = messageBox;
			max99.dsp.setCurrent(messageBox);
			messageBox.setCommandListener(this);
			return;
		}
		if (getScreen() == 26) {
			repaint();
			return;
		}
	}

	private void onRightSoftKey() {
		scrollOffset = 0;
		if (popupState == 1) {
			popupState = 0;
			scrollOffset = 0;
			progressWidth = 0;
			if (previewImage != null) {
				previewImage = null;
			}
			repaint();
			return;
		}
		if (menuOpen == 1) {
			menuIndex = 0;
			submenuIndex = 0;
			menuOpen = 0;
			submenuActive = 0;
			repaint();
			return;
		}
		if (rightLabel.compareTo("Options") == 0) {
			String[] parts;
			if ((parts = CommandDispatcher.split(focusedAction, '='))[2].compareTo("1") == 0) {
				dynamicMenuItems = new String[] { "Chat", "Send offline message",
						"Send picture", "Send voice message", "Delete contact",
						"Check profile" };
				listCommand = "46";
			} else if (parts[2].compareTo("2") == 0) {
				dynamicMenuItems = new String[] { "Delete contact",
						"Send offline message", "Check profile" };
				listCommand = "46";
			} else if (parts[2].compareTo("6") == 0) {
				dynamicMenuItems = new String[] { "Nimbuzz Chat" };
				listCommand = "46";
			} else if (parts[2].compareTo("7") == 0) {
				dynamicMenuItems = new String[] { "Delete Nimbuzz contact" };
				listCommand = "46";
			} else if (parts[2].compareTo("8") == 0) {
				dynamicMenuItems = new String[] { "" };
				listCommand = "46";
			} else if (parts[2].compareTo("9") == 0) {
				dynamicMenuItems = new String[] { "Delete Yahoo contact " };
				listCommand = "46";
			}
			screenTitle = parts[3];
			scrollPositions[20] = lineHeight + 12;
			setSelection(20, 0);
			previousScreen = getScreen();
			setScreen(20);
			repaint();
			return;
		}
		if (getScreen() == 7 && menuOpen == 0) {
			if (featureToggles[7] == 1) {
				if (inputPanelVisible == 1) {
					inputPanelVisible = 0;
					inputMode = 0;
					inputText = "";
					repaint();
					return;
				}
				inputPanelVisible = 1;
				inputText = "";
				inputMode = 0;
				repaint();
				return;
			}
			multiMessageMode = 0;
			if (new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex)).toString().compareTo("0") != 0
					&& new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex)).toString().compareTo("1") != 0
					&& new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex)).toString().compareTo("2") != 0
					&& new StringBuffer().append("").append(chatTypes.elementAt(selectedIndex)).toString().compareTo("3") != 0) {
				messageBox.removeCommand(addUserCommand);
			} else {
				messageBox.addCommand(addUserCommand);
			}
			max99.curr = messageBox;
			max99.dsp.setCurrent(messageBox);
			messageBox.setCommandListener(this);
		} else if (getScreen() == 6 && menuOpen == 0) {
			CommandDispatcher.session.send(MessageText.allowAll());
			menuOpen = 0;
			repaint();
		} else if (getScreen() != 0 && getScreen() != 3 && getScreen() != 4) {
			if (getScreen() == 2) {
				midlet.exitMIDlet();
			} else if (getScreen() != 13 && getScreen() != 8 && getScreen() != 9
					&& getScreen() != 23 && getScreen() != 24 && getScreen() != 25
					&& getScreen() != 27 && getScreen() != 28 && getScreen() != 29
					&& getScreen() != 30 && getScreen() != 32) {
				if (getScreen() != 11 && getScreen() != 15 && getScreen() != 16
						&& getScreen() != 17 && getScreen() != 22) {
					if (getScreen() == 33) {
						setScreen(previousScreen);
						repaint();
					} else if (getScreen() == 14) {
						BrowserApp browser = new BrowserApp("-1");
						BrowserApp.reload = false;
						browser.start();
					} else if (getScreen() != 18 && getScreen() != 31) {
						if (getScreen() == 19) {
							if (CommandDispatcher.pictureSender != null && CommandDispatcher.pictureSender.isAlive()) {
								CommandDispatcher.pictureSender.player.close();
								pictureImage = null;
								CameraCapture.pictureData = new byte[5];
								System.gc();
							}
							setScreen(7);
							repaint();
						} else if (getScreen() == 20) {
							if (listCommand.compareTo("47") == 0) {
								if (inputPanelVisible == 1) {
									setScreen(7);
									repaint();
									return;
								}
								max99.curr = messageBox;
								max99.dsp.setCurrent(messageBox);
								messageBox.setCommandListener(this);
								return;
							}
							dynamicMenuIcons = new int[0];
							setScreen(previousScreen);
							repaint();
						} else if (getScreen() == 21) {
							if (inputPanelVisible == 1) {
								setScreen(7);
								repaint();
								return;
							}
							max99.curr = messageBox;
							max99.dsp.setCurrent(messageBox);
							messageBox.setCommandListener(this);
						}
					} else {
						if (lineSenders.size() > 0) {
							setScreen(7);
						} else {
							setScreen(6);
						}
						repaint();
					}
				} else {
					setScreen(6);
					repaint();
				}
			} else {
				setScreen(5);
				repaint();
			}
		} else {
			setScreen(2);
			repaint();
		}
		if (getScreen() == 26) {
			repaint();
			return;
		}
	}

	private void handleTextInput(int key) {
		if (lastKeyName.compareTo(getKeyName(key)) != 0) {
			resetKeyState();
		}
		lastKeyName = getKeyName(key);
		new StringBuffer().append(lastKeyName).append(" ").append(key).toString();
		if (getKeyName(key).equals("1")) {
			if (inputMode == 1) {
				inputText = new StringBuffer().append(inputText).append("1").toString();
				repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
				return;
			}
			if (System.currentTimeMillis() - keyTimestamps[1] < 900L) {
				keyPressCounts[1]++;
			} else {
				keyPressCounts[1] = 1;
			}
			if (keyPressCounts[1] % 9 == 1) {
				if (keyPressCounts[1] == 1) {
					inputText = new StringBuffer().append(inputText).append(".").toString();
				} else {
					inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append(".").toString();
				}
				keyTimestamps[1] = System.currentTimeMillis();
			} else if (keyPressCounts[1] % 9 == 2) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("-").toString();
				keyTimestamps[1] = System.currentTimeMillis();
			} else if (keyPressCounts[1] % 9 == 3) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("?").toString();
				keyTimestamps[1] = System.currentTimeMillis();
			} else if (keyPressCounts[1] % 9 == 4) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("_").toString();
				keyTimestamps[1] = System.currentTimeMillis();
			} else if (keyPressCounts[1] % 9 == 5) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("/").toString();
				keyTimestamps[1] = System.currentTimeMillis();
			} else if (keyPressCounts[1] % 9 == 6) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("'").toString();
				keyTimestamps[1] = System.currentTimeMillis();
			} else if (keyPressCounts[1] % 9 == 7) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("(").toString();
				keyTimestamps[1] = System.currentTimeMillis();
			} else if (keyPressCounts[1] % 9 == 8) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append(")").toString();
				keyTimestamps[1] = System.currentTimeMillis();
			} else if (keyPressCounts[1] % 9 == 0) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("1").toString();
				keyTimestamps[1] = System.currentTimeMillis();
			}
		}
		if (getKeyName(key).equals("2")) {
			if (inputMode == 1) {
				inputText = new StringBuffer().append(inputText).append("2").toString();
				repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
				return;
			}
			if (System.currentTimeMillis() - keyTimestamps[2] < 900L) {
				keyPressCounts[2]++;
			} else {
				keyPressCounts[2] = 1;
			}
			if (keyPressCounts[2] % 4 == 1) {
				if (keyPressCounts[2] == 1) {
					inputText = new StringBuffer().append(inputText).append("").toString();
				} else {
					inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				}
				keyTimestamps[2] = System.currentTimeMillis();
			}
			if (keyPressCounts[2] % 4 == 2) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[2] = System.currentTimeMillis();
			}
			if (keyPressCounts[2] % 4 == 3) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[2] = System.currentTimeMillis();
			}
			if (keyPressCounts[2] % 4 == 0) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("2").toString();
				keyTimestamps[2] = System.currentTimeMillis();
			}
		}
		if (getKeyName(key).equals("3")) {
			if (inputMode == 1) {
				inputText = new StringBuffer().append(inputText).append("3").toString();
				repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
				return;
			}
			if (System.currentTimeMillis() - keyTimestamps[3] < 900L) {
				keyPressCounts[3]++;
			} else {
				keyPressCounts[3] = 1;
			}
			if (keyPressCounts[3] % 4 == 1) {
				if (keyPressCounts[3] == 1) {
					inputText = new StringBuffer().append(inputText).append("").toString();
				} else {
					inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				}
				keyTimestamps[3] = System.currentTimeMillis();
			}
			if (keyPressCounts[3] % 4 == 2) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[3] = System.currentTimeMillis();
			}
			if (keyPressCounts[3] % 4 == 3) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[3] = System.currentTimeMillis();
			}
			if (keyPressCounts[3] % 4 == 0) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("3").toString();
				keyTimestamps[3] = System.currentTimeMillis();
			}
		}
		if (getKeyName(key).equals("4")) {
			if (inputMode == 1) {
				inputText = new StringBuffer().append(inputText).append("4").toString();
				repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
				return;
			}
			if (System.currentTimeMillis() - keyTimestamps[4] < 900L) {
				keyPressCounts[4]++;
			} else {
				keyPressCounts[4] = 1;
			}
			if (keyPressCounts[4] % 4 == 1) {
				if (keyPressCounts[4] == 1) {
					inputText = new StringBuffer().append(inputText).append("").toString();
				} else {
					inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				}
				keyTimestamps[4] = System.currentTimeMillis();
			}
			if (keyPressCounts[4] % 4 == 2) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[4] = System.currentTimeMillis();
			}
			if (keyPressCounts[4] % 4 == 3) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[4] = System.currentTimeMillis();
			}
			if (keyPressCounts[4] % 4 == 0) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("4").toString();
				keyTimestamps[4] = System.currentTimeMillis();
			}
		}
		if (getKeyName(key).equals("5")) {
			if (inputMode == 1) {
				inputText = new StringBuffer().append(inputText).append("5").toString();
				repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
				return;
			}
			if (System.currentTimeMillis() - keyTimestamps[5] < 900L) {
				keyPressCounts[5]++;
			} else {
				keyPressCounts[5] = 1;
			}
			if (keyPressCounts[5] % 4 == 1) {
				if (keyPressCounts[5] == 1) {
					inputText = new StringBuffer().append(inputText).append("").toString();
				} else {
					inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				}
				keyTimestamps[5] = System.currentTimeMillis();
			}
			if (keyPressCounts[5] % 4 == 2) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[5] = System.currentTimeMillis();
			}
			if (keyPressCounts[5] % 4 == 3) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[5] = System.currentTimeMillis();
			}
			if (keyPressCounts[5] % 4 == 0) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("5").toString();
				keyTimestamps[5] = System.currentTimeMillis();
			}
		}
		if (getKeyName(key).equals("6")) {
			if (inputMode == 1) {
				inputText = new StringBuffer().append(inputText).append("6").toString();
				repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
				return;
			}
			if (System.currentTimeMillis() - keyTimestamps[6] < 900L) {
				keyPressCounts[6]++;
			} else {
				keyPressCounts[6] = 1;
			}
			if (keyPressCounts[6] % 4 == 1) {
				if (keyPressCounts[6] == 1) {
					inputText = new StringBuffer().append(inputText).append("").toString();
				} else {
					inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				}
				keyTimestamps[6] = System.currentTimeMillis();
			}
			if (keyPressCounts[6] % 4 == 2) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[6] = System.currentTimeMillis();
			}
			if (keyPressCounts[6] % 4 == 3) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[6] = System.currentTimeMillis();
			}
			if (keyPressCounts[6] % 4 == 0) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("6").toString();
				keyTimestamps[6] = System.currentTimeMillis();
			}
		}
		if (getKeyName(key).equals("7")) {
			if (inputMode == 1) {
				inputText = new StringBuffer().append(inputText).append("7").toString();
				repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
				return;
			}
			if (System.currentTimeMillis() - keyTimestamps[7] < 900L) {
				keyPressCounts[7]++;
			} else {
				keyPressCounts[7] = 1;
			}
			if (keyPressCounts[7] % 5 == 1) {
				if (keyPressCounts[7] == 1) {
					inputText = new StringBuffer().append(inputText).append("").toString();
				} else {
					inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				}
				keyTimestamps[7] = System.currentTimeMillis();
			}
			if (keyPressCounts[7] % 5 == 2) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[7] = System.currentTimeMillis();
			}
			if (keyPressCounts[7] % 5 == 3) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[7] = System.currentTimeMillis();
			}
			if (keyPressCounts[7] % 5 == 4) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[7] = System.currentTimeMillis();
			}
			if (keyPressCounts[7] % 5 == 0) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("7").toString();
				keyTimestamps[7] = System.currentTimeMillis();
			}
		}
		if (getKeyName(key).equals("8")) {
			if (inputMode == 1) {
				inputText = new StringBuffer().append(inputText).append("8").toString();
				repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
				return;
			}
			if (System.currentTimeMillis() - keyTimestamps[8] < 900L) {
				keyPressCounts[8]++;
			} else {
				keyPressCounts[8] = 1;
			}
			if (keyPressCounts[8] % 4 == 1) {
				if (keyPressCounts[8] == 1) {
					inputText = new StringBuffer().append(inputText).append("").toString();
				} else {
					inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				}
				keyTimestamps[8] = System.currentTimeMillis();
			}
			if (keyPressCounts[8] % 4 == 2) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[8] = System.currentTimeMillis();
			}
			if (keyPressCounts[8] % 4 == 3) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[8] = System.currentTimeMillis();
			}
			if (keyPressCounts[8] % 4 == 0) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("8").toString();
				keyTimestamps[8] = System.currentTimeMillis();
			}
		}
		if (getKeyName(key).equals("9")) {
			if (inputMode == 1) {
				inputText = new StringBuffer().append(inputText).append("9").toString();
				repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
				return;
			}
			if (System.currentTimeMillis() - keyTimestamps[9] < 900L) {
				keyPressCounts[9]++;
			} else {
				keyPressCounts[9] = 1;
			}
			if (keyPressCounts[9] % 5 == 1) {
				if (keyPressCounts[9] == 1) {
					inputText = new StringBuffer().append(inputText).append("").toString();
				} else {
					inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				}
				keyTimestamps[9] = System.currentTimeMillis();
			}
			if (keyPressCounts[9] % 5 == 2) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[9] = System.currentTimeMillis();
			}
			if (keyPressCounts[9] % 5 == 3) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[9] = System.currentTimeMillis();
			}
			if (keyPressCounts[9] % 5 == 4) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("").toString();
				keyTimestamps[9] = System.currentTimeMillis();
			}
			if (keyPressCounts[9] % 5 == 0) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("9").toString();
				keyTimestamps[9] = System.currentTimeMillis();
			}
		}
		if (getKeyName(key).equals("0")) {
			if (inputMode == 1) {
				inputText = new StringBuffer().append(inputText).append("0").toString();
				repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
				return;
			}
			if (System.currentTimeMillis() - keyTimestamps[0] < 900L) {
				keyPressCounts[0]++;
			} else {
				keyPressCounts[0] = 1;
			}
			if (keyPressCounts[0] % 2 == 1) {
				if (keyPressCounts[0] == 1) {
					inputText = new StringBuffer().append(inputText).append(" ").toString();
				} else {
					inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append(" ").toString();
				}
				keyTimestamps[0] = System.currentTimeMillis();
			}
			if (keyPressCounts[0] % 2 == 0) {
				inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("0").toString();
				keyTimestamps[0] = System.currentTimeMillis();
			}
		}
		if (getKeyName(key).equals("#") || getKeyName(key).toUpperCase().equals("HASH")
				|| getKeyName(key).toUpperCase().equals("POUND")) {
			if (inputMode == 1) {
				footerText = "123";
				inputMode = 0;
			} else {
				footerText = "";
				inputMode = 1;
			}
		}
		if ((getKeyName(key).toUpperCase().equals("CLEAR") || key == -8)
				&& inputText.length() > 0) {
			inputText = inputText.substring(0, inputText.length() - 1);
		}
		repaint(3, screenHeight - 3 * lineHeight, screenWidth - 6, 3 * lineHeight);
	}

	private void resetKeyState() {
		keyTimestamps = new long[20];
		keyPressCounts = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0 };
	}

	public final void keyRepeated(int key) {
		keyPressed(key);
	}

	public final void keyPressed(int key) {
		int gameAction = getGameAction(key);
		keyCode = key;
		if (getScreen() == 26) {
			repaint();
		}
		if (key == Integer.parseInt(leftSoftKeyCode)) {
			onLeftSoftKey();
			return;
		}
		if (key == Integer.parseInt(rightSoftKeyCode)) {
			onRightSoftKey();
			return;
		}
		if (key == KEY_NUM1) {
			if (getScreen() == 5 || getScreen() == 6 || getScreen() == 14 || getScreen() == 20) {
				setSelection(getScreen(), 0);
				scrollPositions[getScreen()] = 12 + lineHeight;
				repaint();
				return;
			}
		} else if (key == KEY_NUM3) {
			if (getScreen() == 5 || getScreen() == 6 || getScreen() == 14 || getScreen() == 20) {
				if (getSelection(getScreen()) >= 5) {
					setSelection(getScreen(), getSelection(getScreen()) - 5);
					if (getSelection(getScreen()) == 0) {
						scrollPositions[getScreen()] = 12 + lineHeight;
					} else {
						scrollPositions[getScreen()] = scrollPositions[getScreen()] + 90;
					}
				} else {
					setSelection(getScreen(), 0);
					scrollPositions[getScreen()] = 12 + lineHeight;
				}
				repaint();
				return;
			}
		} else if (key == KEY_NUM7) {
			if (getScreen() == 5 || getScreen() == 6 || getScreen() == 14 || getScreen() == 20) {
				setSelection(getScreen(), maxItemIndex);
				scrollPositions[getScreen()] = 0 - (maxItemIndex - 6) * 18;
				repaint();
				return;
			}
		} else if (key == KEY_NUM9) {
			if (getScreen() == 5 || getScreen() == 6 || getScreen() == 14 || getScreen() == 20) {
				if (getSelection(getScreen()) <= maxItemIndex - 5) {
					setSelection(getScreen(), getSelection(getScreen()) + 5);
					scrollPositions[getScreen()] = scrollPositions[getScreen()] - 90;
				} else {
					setSelection(getScreen(), maxItemIndex);
				}
				repaint();
				return;
			}
		} else if (key == KEY_STAR && (getScreen() == 5 || getScreen() == 6 || getScreen() == 7)) {
			previousScreen = getScreen();
			setScreen(33);
			repaint();
		} else if (key == KEY_POUND && (getScreen() == 5 || getScreen() == 6 || getScreen() == 7)
				&& inputPanelVisible == 0) { // on the typing panel # toggles 123 (handleTextInput)
			previousScreen = getScreen();
			new Thread() {
				public final void run() {
					if (BrowserApp.currentUrl.equals("")) {
						BrowserApp browser = new BrowserApp(GameState.serverUrl);
						BrowserApp.reload = true;
						browser.start();
						return;
					}
					BrowserApp browser = new BrowserApp("-1");
					BrowserApp.reload = false;
					browser.start();
				}
			}.start();
		}
		switch (gameAction) {
		case UP:
			onUp(key);
			return;
		case LEFT:
			onLeft(key);
			return;
		case RIGHT:
			onRight(key);
			return;
		case DOWN:
			onDown(key);
			return;
		case FIRE:
			if (inputPanelVisible == 1 && featureToggles[7] == 1
					&& getKeyName(key).compareTo("5") == 0) {
				handleTextInput(key);
				return;
			}
			if (popupState == 1) {
				popupState = 0;
				progressWidth = 0;
				scrollOffset = 0;
				if (previewImage != null) {
					previewImage = null;
				}
				repaint();
				return;
			}
			if (getScreen() == 7 && menuOpen == 0) {
				if (featureToggles[7] == 1) {
					if (inputPanelVisible == 1) {
						if (inputText.compareTo("") != 0) {
							sendMessage(1);
							inputPanelVisible = 0;
						}
					} else {
						inputPanelVisible = 1;
						inputMode = 0;
					}
					repaint();
					return;
				}
				max99.curr = messageBox;
				max99.dsp.setCurrent(messageBox);
				messageBox.setCommandListener(max99.canv);
				return;
			}
			if (getScreen() == 21) {
				if (featureToggles[7] == 1 && inputPanelVisible == 1) {
					inputText = new StringBuffer().append(inputText)
							.append(focusedAction).toString();
					setScreen(7);
					repaint();
					return;
				}
				String typed = messageBox.getString();
				messageBox.setString(new StringBuffer().append(typed)
						.append(focusedAction).toString());
				max99.curr = messageBox;
				max99.dsp.setCurrent(messageBox);
				messageBox.setCommandListener(max99.canv);
				return;
			}
			CommandDispatcher.handleCommand();
			return;
		default:
			if (inputPanelVisible == 1 && featureToggles[7] == 1) {
				handleTextInput(key);
			}
			return;
		}
	}
}
