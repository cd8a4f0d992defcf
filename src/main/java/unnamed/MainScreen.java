/*
 * Runs the messenger's main canvas screen. buildMenus creates one ScreenState for each id that
 * ScreenId.all() yields and binds soft keys or command builders to each; showScreen then swaps
 * which state's node is laid out between the status bar at the top and the command bar at the
 * bottom. Key and pointer input pass through the command bar and alert queue, then the current
 * screen state, the contacts/status-bar navigation and the focused node, and a stage returning
 * false ends the chain. Incoming chat messages go into ChatSession message vectors with sender-run
 * types and a 30-message cap. populateCommands rebuilds the soft keys for whichever contacts, chat
 * or lifestream panel is visible, and key handling, painting and roster reloads run under the
 * application's shared lock.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.LifestreamAccess;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.MessengerController;
import com.ralnerex.messenger.PresenceState;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.RecentChats;
import com.ralnerex.messenger.Resources;
import com.ralnerex.messenger.UserSettings;
import com.ralnerex.messenger.SoundPlayer;
import com.ralnerex.messenger.Timestamp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Node {
	/**
	 * Maps each ScreenId to its ScreenState; it stays empty until buildMenus runs, so
	 * getScreenState returns null before then.
	 */
	private final Hashtable screenStates;
	/**
	 * Screen whose node receives input and whose state supplies commands; null after buildMenus
	 * and resetScreen until showScreen sets it, and COMPOSE while the native compose box is on the
	 * display.
	 */
	private ScreenId currentScreen;
	/**
	 * Screen that showScreen last left; populateCommands checks it to give quick texts a reduced
	 * command set when they were reached from MAIN.
	 */
	private ScreenId previousScreen;
	/**
	 * ChatSession objects of every chat opened through openConversation; findConversation searches
	 * this vector.
	 */
	private final Vector pendingEntries;
	/**
	 * Created in buildMenus and made the display's current screen when COMPOSE is shown;
	 * addMessage pushes matching incoming text into its ticker.
	 */
	private ComposeBox inputPanel;
	private AccountListController accountList;
	private final MessengerApp app;
	/**
	 * Node of the current screen state, sized and drawn by onShow and paint; showScreen leaves it
	 * unchanged for COMPOSE.
	 */
	private Node activePanel;
	/**
	 * CONTACTS node, set by buildContacts; it holds the lifestream group, the contacts group and
	 * chat conversations inserted by openConversation.
	 */
	private ContactPicture rootContainer;
	private ContactsPanel contactsPanel;
	/**
	 * Node holding focus; setFocus changes it, while signOut and clearFocus set it to null. Its
	 * type decides several commands in populateCommands.
	 */
	private Node focusedPanel;
	/**
	 * Focus before the last change; setFocus checks it to submit input left pending in a text
	 * field.
	 */
	private Node previousFocus;
	private LifestreamListener lifestreamPanel;
	/**
	 * -1 while not signing out; otherwise the elapsed-millis mark after which paint may finish
	 * sign-out once the connection is closed.
	 */
	private int disconnectAt = -1;
	/**
	 * Elapsed-millis mark after which paint finishes sign-out even if the connection is still
	 * open.
	 */
	private int disconnectLimitAt = -1;
	private SplashScreen signOutNotice;
	/**
	 * Notice text and target conversation stored by setPendingNotice; paint adds them as a message
	 * and clears both.
	 */
	private String pendingNotice;
	private Conversation pendingItem;
	/**
	 * Gradient image painted behind the status bar and screen header; updateSettings rebuilds it.
	 */
	private Image backgroundImage;
	/**
	 * The application's lock object from app.getLock(), so this screen and other holders of that
	 * object never run their guarded blocks at the same time.
	 */
	private final Object lock;
	/**
	 * Counts '#' presses while the about panel is shown and wraps to 0 on the third.
	 */
	private int aboutTapCount = 0;
	/**
	 * Original about-panel text while connection details are appended to it; null while they are
	 * not.
	 */
	private String aboutText;
	/**
	 * While true, refreshCommands offers only connect and cancel.
	 */
	private boolean offline = false;
	private final CommandBar commandBar;
	private final StatusBar statusBar;
	private final AlertQueue dialogManager;
	/**
	 * Set before a backward focus move so setFocus does not submit the field being left; setFocus
	 * clears it after every change.
	 */
	private boolean skipHistory;
	/**
	 * Static: while set, pointer actions 2 and 3 go only to this handler; a press (action 1)
	 * clears it.
	 */
	public static DragHandler dragHandler = null;
	
	/**
	 * Field initializers such as strings run after super(null) returns and before the rest of this
	 * body, so strings is ready when the bars and queue are built. No screen states exist until
	 * buildMenus is called.
	 */
	public MainScreen(MessengerApp app) {
		super(null);
		this.setFocusable(false);
		this.app = app;
		this.lock = app.getLock();
		
		// Initialize UI components
		this.commandBar = new CommandBar(this, app);
		this.statusBar = new StatusBar(this);
		this.dialogManager = new AlertQueue(this);
		
		// Register with display manager
		MessengerController display = app.getDisplayManager();
		// The display manager is kept as host, which buildContacts hands to the LifestreamListener
		// it creates.
		this.host = display;
		display.attach(this, null, null);
		
		this.pendingEntries = new Vector();
		this.screenStates = new Hashtable();
		
		// Register for configuration changes
		AppConfig config = AppConfig.getInstance();
		config.register(this);
	}
	
	/**
	 * Returns null for an id without a state, including every id before buildMenus has run.
	 */
	public final ScreenState getScreenState(ScreenId id) {
		return (ScreenState) this.screenStates.get(id);
	}
	
	public final CommandBar getCommandBar() {
		return this.commandBar;
	}
	
	/**
	 * Builds a fresh state for every ScreenId, so focus and arguments remembered in earlier states
	 * are lost on a second call. Each SoftKeys gets three entries for the first, second and third
	 * slot, each null or {label, Integer event id, Event[] submenu, null}. It ends with no current
	 * screen, so showScreen must follow before input or painting of a screen node.
	 */
	public final void buildMenus() {
		DisplayContext display = this.app.getDisplayManager();
		
		// Create screen states for all screen IDs
		Enumeration ids = ScreenId.all();
		while (ids.hasMoreElements()) {
			ScreenId id = (ScreenId) ids.nextElement();
			// Every state gets its own node from its id, together with the shared display manager
			// and command bar.
			ScreenState state = new ScreenState(id.createNode(), display, this.commandBar);
			this.screenStates.put(id, state);
		}
		
		// OK Screen
		ScreenState state = this.getScreenState(ScreenId.OK_SCREEN);
		SoftKeys keys = new SoftKeys(
			null,
			new Object[] { this.strings.translate("%TXT_OK%"), new Integer(Event.OK), null, null },
			null
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Right Key Screen
		state = this.getScreenState(ScreenId.RIGHT_KEY_SCREEN);
		keys = new SoftKeys(
			null,
			null,
			new Object[] { this.strings.translate("%TXT_RIGHTKEY%"), new Integer(Event.RIGHT_KEY), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Left Key Screen
		state = this.getScreenState(ScreenId.LEFT_KEY_SCREEN);
		keys = new SoftKeys(
			new Object[] { this.strings.translate("%TXT_LEFTKEY%"), new Integer(Event.LEFT_KEY), null, null },
			null,
			null
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Error Screen
		state = this.getScreenState(ScreenId.ERROR);
		keys = new SoftKeys(
			new Object[] { this.strings.translate("%TXT_GOTO%"), new Integer(Event.GOTO), null, null },
			new Object[] { this.strings.translate("%TXT_RETRY%"), new Integer(Event.RETRY_ERROR), null, null },
			new Object[] { this.strings.translate("%TXT_QUIT%"), new Integer(Event.QUIT_ERROR), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Snap Screen
		state = this.getScreenState(ScreenId.SNAP_SCREEN);
		keys = new SoftKeys(
			null,
			new Object[] { this.strings.translate("%TXT_SNAP%"), new Integer(Event.SNAP), null, null },
			new Object[] { this.strings.translate("%TXT_CANCEL%"), new Integer(Event.CANCEL_SNAP), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Retry Screen
		state = this.getScreenState(ScreenId.RETRY_SCREEN);
		keys = new SoftKeys(
			new Object[] { this.strings.translate("%TXT_QUIT%"), new Integer(Event.QUIT), null, null },
			null,
			new Object[] { this.strings.translate("%TXT_RETRY%"), new Integer(Event.RETRY_DIALOG), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Cancel Only Screen
		state = this.getScreenState(ScreenId.CANCEL_ONLY);
		keys = new SoftKeys(
			null,
			null,
			new Object[] { this.strings.translate("%TXT_CANCEL%"), new Integer(Event.CANCEL_SCREEN), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Change Screen
		state = this.getScreenState(ScreenId.CHANGE);
		// The middle entry carries only a label, with neither an event id nor a submenu.
		keys = new SoftKeys(
			new Object[] { this.strings.translate("%TXT_OK%"), new Integer(Event.OK_DIALOG), null, null },
			new Object[] { this.strings.translate("%TXT_CHANGE%"), null, null, null },
			new Object[] { this.strings.translate("%TXT_CANCEL%"), new Integer(Event.SKIP_QUESTIONNAIRE), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Cancel Only 2
		state = this.getScreenState(ScreenId.CANCEL_ONLY_2);
		keys = new SoftKeys(
			null,
			null,
			new Object[] { this.strings.translate("%TXT_CANCEL%"), new Integer(Event.CANCEL_DIALOG), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Contacts Screen
		state = this.getScreenState(ScreenId.CONTACTS);
		// CONTACTS and MAIN take listener objects from other classes instead of a fixed SoftKeys
		// set.
		state.setListener(new ScreenSwitchTask(this, this));
		
		// Main Screen
		state = this.getScreenState(ScreenId.MAIN);
		state.setListener(new AccountMenuBuilder(this, this));
		
		// Info Screen
		state = this.getScreenState(ScreenId.INFO);
		keys = new SoftKeys(
			null,
			null,
			new Object[] { this.strings.translate("%TXT_BACK%"), new Integer(Event.BACK), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Menu Screen
		Event[] menuEvents = new Event[] {
			new Event(this, Event.ABOUT, this.strings.translate("%TXT_ABOUT%")),
			new Event(this, Event.SWITCH_USER, this.strings.translate("%TXT_SWITCH_USER%")),
			new Event(this, 999, "Handler Menu"),
			new Event(this, Event.QUIT, this.strings.translate("%TXT_EXIT%"))
		};
		
		state = this.getScreenState(ScreenId.MENU);
		// MENU is the only state here with its menu enabled.
		state.setMenuEnabled(true);
		keys = new SoftKeys(
			new Object[] { this.strings.translate("%TXT_OPTIONS%"), null, menuEvents, null },
			new Object[] { this.strings.translate("%TXT_SIGNIN%"), new Integer(Event.SIGN_IN), null, null },
			null
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Welcome Screen: go on to sign-in or network setup
		state = this.getScreenState(ScreenId.WELCOME);
		state.setListener(new CommandBinding(this, new SoftKeys(null, new Object[] { this.strings.translate("%TXT_OK%"), new Integer(Event.WELCOME_OK), null, null }, null)));

		// Language Screen: confirm the language chosen
		state = this.getScreenState(ScreenId.LANGUAGE);
		state.setListener(new CommandBinding(this, new SoftKeys(new Object[] { this.strings.translate("%TXT_SELECT%"), new Integer(Event.SELECT_LANGUAGE), null, null }, null, null)));

		// Signing In Screen
		state = this.getScreenState(ScreenId.SIGNING_IN);
		keys = new SoftKeys(
			null,
			null,
			new Object[] { this.strings.translate("%TXT_CANCEL%"), new Integer(Event.CANCEL_AUTH), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Confirm Screen
		state = this.getScreenState(ScreenId.CONFIRM);
		keys = new SoftKeys(
			null,
			new Object[] { this.strings.translate("%TXT_YES%"), new Integer(Event.YES), null, null },
			new Object[] { this.strings.translate("%TXT_CANCEL%"), new Integer(Event.CANCEL_CONFIRM), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Photo Screen
		state = this.getScreenState(ScreenId.PHOTO);
		keys = new SoftKeys(
			null,
			new Object[] { this.strings.translate("%TXT_SNAP%"), new Integer(Event.SNAP_CONFIRM), null, null },
			new Object[] { this.strings.translate("%TXT_CANCEL%"), new Integer(Event.CANCEL_SNAP_CONFIRM), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Right Key Screen 2
		state = this.getScreenState(ScreenId.RIGHT_KEY_SCREEN_2);
		keys = new SoftKeys(
			null,
			null,
			new Object[] { this.strings.translate("%TXT_BACK%"), new Integer(Event.BACK_SCREEN), null, null }
		);
		state.setListener(new CommandBinding(this, keys));
		
		// Back Screen
		state = this.getScreenState(ScreenId.BACK_SCREEN);
		// BACK_SCREEN, PROGRESS and EMPTY also use their own binding classes; PROGRESS still
		// passes a cancel key set through ProgressBinding.
		state.setListener(new SelectMenuBuilder(this, this));
		
		// Progress Screen
		state = this.getScreenState(ScreenId.PROGRESS);
		keys = new SoftKeys(
			null,
			null,
			new Object[] { this.strings.translate("%TXT_CANCEL%"), new Integer(Event.CANCEL_PROGRESS), null, null }
		);
		state.setListener(new ProgressBinding(this, this, keys));
		
		// Empty Screen
		state = this.getScreenState(ScreenId.EMPTY);
		state.setListener(new EmptyBinding(this, this));
		
		// Configure menus based on settings
		ContactPicture form = (ContactPicture) this.getScreenState(ScreenId.MAIN).getNode();
		SoundPlayer sound = SoundPlayer.getInstance();
		
		// Hide vibrate option if not supported
		if (!sound.isVibrateEnabled()) {
			CheckBoxItem vibraMenu = (CheckBoxItem) form.findItem("vibra");
			vibraMenu.getOwner().remove(vibraMenu);
		}
		
		Form accountPanel = this.findPanel("settings_ea_main");
		ListSetting statusMenu = (ListSetting) accountPanel.findItem("status");
		// Cleared so the list holds only the presence labels appended below.
		statusMenu.getList().clearAll();
		
		Form quickPanel = this.findPanel("settings_general_main");
		ActionItem quickMenu = (ActionItem) quickPanel.findItem("edit_quicktexts");
		quickMenu.setIcon(new IconRef("edit_acc", 1));
		
		// Add presence states to status menu
		Enumeration states = PresenceState.listFor((Network) null);
		while (states.hasMoreElements()) {
			PresenceState presence = (PresenceState) states.nextElement();
			if (presence != PresenceState.UNSPECIFIED) {
				statusMenu.getList().appendItem(presence.getLabel());
				// Choose default status if set
				if (presence == PresenceState.DEFAULT) {
					statusMenu.selectValue(presence.getLabel());
				}
			}
		}
		
		// The compose box gets both the display manager and the MIDP Display of the application.
		this.inputPanel = new ComposeBox(display, this.app.getDisplay());
		
		Form addAccountPanel = this.findPanel("addaccount_ea");
		ListSetting accountMenu = (ListSetting) addAccountPanel.findItem("provider");
		accountMenu.reset();
		
		// Setup account list
		this.app.removeListener(this.accountList);
		Group accountsGroup = (Group) form.getItem("settings_accounts");
		this.accountList = new AccountListController(this.app, accountsGroup.getForm("settings_accounts_main"));
		
		// Setup lifestream if enabled
		AppConfig config = AppConfig.getInstance();
		// Only the exact string "1" enables lifestreams; any other value, or none, drops the
		// settings_lifestreams entry from MAIN's panels.
		if ("1".equals(config.getSetting("lifestream"))) {
			LifestreamAccess lifestream = LifestreamAccess.getInstance();
			Form lifestreamPanel = this.findPanel("settings_lifestreams_main");
			lifestream.attach(lifestreamPanel);
		} else {
			this.removePanel("settings_lifestreams");
		}
		
		// The background is built once MAIN's states exist, since its height depends on MAIN's
		// header; current and previous screen are cleared last.
		this.updateSettings();
		Navigation.attach(this);
		this.previousScreen = null;
		this.currentScreen = null;
	}
	
	/**
	 * Reloads the contact list under the shared lock; buildContacts must have created
	 * contactsPanel first.
	 */
	public final void refreshRoster() {
		synchronized (this.lock) {
			this.contactsPanel.reload();
		}
	}
	
	/**
	 * Refreshes the bars and background, then fits the active panel between the bars. Example: on
	 * a 240x320 canvas with a 20-pixel status bar and 30-pixel command bar, the panel becomes 240
	 * wide and 270 high. Its y position is left as showScreen set it.
	 */
	public final void onShow() {
		this.statusBar.update();
		this.getScreenState(ScreenId.MAIN);
		this.updateSettings();
		this.commandBar.update();
		
		if (activePanel != null) {
			activePanel.setWidth(MainCanvas.getScreenWidth());
			
			int totalHeight = MainCanvas.getScreenHeight();
			int availableHeight = totalHeight - statusBar.getHeight() - commandBar.getHeight();
			
			activePanel.setHeight(availableHeight);
			activePanel.layout();
		}
		
		this.dialogManager.update();
	}
	
	/**
	 * Order of handling: drag handler, command bar, alert queue, status-bar rules, command-bar
	 * strip, and finally the current screen's node in its own coordinates.
	 */
	public final void handlePointer(int x, int y, int action) {
		// Forward drags to the active drag handler
		if (dragHandler != null && (action == 3 || action == 2)) {
			// Coordinates are mapped into the handler's space, e.g. scaleX(x) 50 plus offsetX 10
			// gives 60.
			int scaledX = dragHandler.scaleX(x) + dragHandler.offsetX();
			int scaledY = dragHandler.scaleY(y) + dragHandler.offsetY();
			dragHandler.handlePointer(scaledX, scaledY, action);
			return;
		}
		
		// Clear drag handler on press
		if (action == 1) {
			dragHandler = null;
		}
		
		// Try command bar and dialog manager first
		if (this.commandBar.handlePointer(x, y, action) || this.dialogManager.handlePointer(x, y, action)) {
			return;
		}
		
		// Handle status bar interactions
		if (this.statusBar.isActive() && y >= this.statusBar.getHeight()) {
			// Status bar is visible and we're clicking below it
			if (this.statusBar.isVisible() && this.focusedPanel == this.contactsPanel) {
				// Check if we're in the content area (not bottom bar)
				if (y < MainCanvas.getScreenHeight() - this.commandBar.getHeight()) {
					if (action != 1) {
						return;
					}
					// Tap to collapse status bar
					this.statusBar.setExpanded(false);
					this.contactsPanel.setFocused(true);
					this.refreshCommands();
				}
			}
		}
		
		// Handle status bar dragging
		if (this.statusBar.isActive() && y < this.statusBar.getHeight() && this.focusedPanel == this.contactsPanel) {
			if (this.statusBar.isVisible()) {
				if (action == 3 && this.statusBar.isVisible() && this.statusBar.isActive()) {
					this.statusBar.handleKey(8);
				}
			} else if (action == 3) {
				// Drag to expand status bar
				this.statusBar.setExpanded(true);
				this.contactsPanel.setFocused(false);
				this.refreshCommands();
			}
			return;
		}
		
		// Handle command bar interactions
		boolean handled = true;
		if (y > MainCanvas.getScreenHeight() - this.commandBar.getHeight() && action == 1) {
			// Click in command bar area
			if (this.statusBar != null && this.statusBar.isVisible()) {
				handled = this.statusBar.handleKey(8);
			} else if (this.focusedPanel != null) {
				handled = this.focusedPanel.handleKey(-1, 8);
			}
		}
		
		if (handled) {
			// Forward pointer to current screen node
			ScreenState state = this.getScreenState(this.currentScreen);
			int relativeX = x - state.getNode().posX;
			int relativeY = y - state.getNode().posY;
			state.getNode().handlePointer(relativeX, relativeY, action);
		}
	}
	
	/**
	 * Commands are rebuilt from scratch with this precedence: alert queue commands if it applies
	 * any, then the offline connect/cancel pair, then the current screen state's own commands.
	 */
	public final void refreshCommands() {
		this.commandBar.clear();
		
		if (this.dialogManager.isShowing() && this.dialogManager.applyCommands(this.commandBar)) {
			return;
		}
		
		if (this.offline) {
			this.commandBar.setCommand(0, this.strings.translate("%TXT_CONNECT%"), Event.CONNECT, null);
			this.commandBar.setCommand(2, this.strings.translate("%TXT_CANCEL%"), Event.CANCEL_CONNECT, null);
			return;
		}
		
		if (this.currentScreen != null) {
			ScreenState state = this.getScreenState(this.currentScreen);
			state.refreshCommands();
			if (this.focusedPanel instanceof BannerAdScreen) {
				// A focused banner ad adds a visit command in the second slot, on top of the
				// state's commands.
				this.commandBar.setCommand(1, this.strings.translate("%TXT_VISITAD%"), Event.VISIT_AD, null);
			}
		}
	}
	
	/**
	 * Background width is the screen width and its height is status bar plus MAIN header, e.g. 20
	 * + 40 gives a 60-pixel image. The three theme colors come from strings.
	 */
	private void updateSettings() {
		ContactPicture form = (ContactPicture) this.getScreenState(ScreenId.MAIN).getNode();
		synchronized (this.lock) {
			int height = this.statusBar.getHeight() + form.getHeaderHeight();
			this.backgroundImage = AppConfig.createBackground(MainCanvas.getScreenWidth(), height,
					this.strings.getColor(AppConfig.COLOR_TOP), this.strings.getColor(AppConfig.COLOR_BACKGROUND),
					this.strings.getColor(AppConfig.COLOR_BOTTOM));
		}
	}
	
	public final void showAlert(Popup popup) {
		this.dialogManager.show(popup);
	}
	
	/**
	 * Does nothing when CONTACTS is already current. With every account disabled it goes to MAIN's
	 * accounts item and queues a notice instead. The contact list is built lazily the first time.
	 */
	public final void showContacts() {
		if (this.currentScreen != ScreenId.CONTACTS) {
			if (this.app.areAllAccountsDisabled()) {
				if (this.currentScreen != ScreenId.MAIN) {
					this.showScreen(ScreenId.MAIN, false, null);
				}
				ContactPicture form = (ContactPicture) this.getScreenState(ScreenId.MAIN).getNode();
				form.showItem(form.getItem("settings_accounts"));
				Notice notice = new Notice("all_accounts_disabled", "ALLDISABLED", 0, this.app.getDisplayManager(), null);
				this.dialogManager.show(notice);
				return;
			}
			if (this.contactsPanel == null) {
				this.buildContacts();
			}
			Group group = (Group) ((ContactPicture) this.getScreenState(ScreenId.CONTACTS).getNode()).getItem("contactstree");
			if (group != null) {
				group.showPanel("contactstree_main");
				((ContactPicture) this.getScreenState(ScreenId.CONTACTS).getNode()).showItem(group);
			}
			// showScreen must come before setFocus, because setFocus accepts only nodes inside the
			// current screen's node.
			this.showScreen(ScreenId.CONTACTS, false, null);
			this.setFocus(group.getDefaultFocus());
		}
	}
	
	public final void showScreen(ScreenId id, boolean dismissAlerts) {
		this.showScreen(id, dismissAlerts, null);
	}
	
	/**
	 * Steps: optionally clear alerts, save the leaving screen's focus, record both screens, then
	 * either hand the display to the compose box or lay out the new state's node.
	 */
	private void showScreen(ScreenId id, boolean dismissAlerts, ScreenArgs args) {
		if (dismissAlerts) {
			this.dialogManager.clear(true);
		}
		// The leaving screen's arguments are cleared and its focus remembered, so returning to it
		// restores that focus through getFocus.
		if (this.currentScreen != null) {
			this.getScreenState(this.currentScreen).setArgs((ScreenArgs) null);
			if (this.focusedPanel != null) {
				this.getScreenState(this.currentScreen).rememberFocus(this.focusedPanel);
			}
		}
		this.previousScreen = this.currentScreen;
		this.currentScreen = id;
		// The compose box is a native screen shown on the display directly
		if (id == ScreenId.COMPOSE) {
			Display display = Display.getDisplay(AppMIDlet.getInstance());
			display.setCurrent(this.inputPanel);
			return;
		}
		ScreenState state = this.getScreenState(id);
		state.setArgs(args);
		this.statusBar.setTitle(state.getTitle());
		this.statusBar.setText(state.getStatusText());
		this.activePanel = state.getNode();
		// Each time a screen is shown its node scrolls back to the top and sits directly below the
		// status bar.
		this.activePanel.scrollY = 0;
		this.activePanel.setX(0);
		this.activePanel.setY(this.statusBar.getHeight());
		this.activePanel.setWidth(MainCanvas.getScreenWidth());
		this.activePanel.setHeight(MainCanvas.getScreenHeight() - this.statusBar.getHeight() - this.commandBar.getHeight());
		this.activePanel.layout();
		// Restores the remembered focus; a null or unfocusable one only refreshes the commands.
		this.setFocus(state.getFocus());
	}
	
	/**
	 * Switches MAIN's group to the named panel, then shows MAIN with alerts dismissed and focuses
	 * the group's default item.
	 */
	public final void openSettingsPanel(String groupName, String panelName) {
		Group group;
		if ((group = (Group) ((ContactPicture) this.getScreenState(ScreenId.MAIN).getNode()).getItem(groupName)) != null) {
			group.showPanel(panelName);
			((ContactPicture) this.getScreenState(ScreenId.MAIN).getNode()).showItem(group);
		}
		this.showScreen(ScreenId.MAIN, true, null);
		this.setFocus(group.getDefaultFocus());
	}
	
	/**
	 * With show false only the group's current panel changes; the screen, focus and alerts stay as
	 * they are.
	 */
	public final void openContactsPanel(String groupName, String panelName, boolean show) {
		Group group;
		if ((group = (Group) ((ContactPicture) this.getScreenState(ScreenId.CONTACTS).getNode()).getItem(groupName)) != null) {
			group.showPanel(panelName);
			if (show) {
				((ContactPicture) this.getScreenState(ScreenId.CONTACTS).getNode()).showItem(group);
			}
		}
		if (show) {
			this.showScreen(ScreenId.CONTACTS, true, null);
			this.setFocus(group.getDefaultFocus());
		}
	}
	
	/**
	 * Registers a new session, then inserts its conversation at the current index when a
	 * GroupConversation is current, else at fixed index 2. Requires buildContacts to have set
	 * rootContainer.
	 */
	public final Conversation openConversation(String name, Account account, String alias) {
		ChatSession session = new ChatSession(name, account, alias);
		this.pendingEntries.addElement(session);
		int position = this.rootContainer.getCurrentItem() instanceof GroupConversation ? this.rootContainer.getCurrentIndex() : 2;
		this.rootContainer.insert(session.getConversation(), position);
		this.rootContainer.layout();
		return session.getConversation();
	}
	
	/**
	 * Rebuilds the CONTACTS node. The lifestream and contacts groups are fetched before clear()
	 * and added back afterwards: lifestream only when the settings flag is on, and the contacts
	 * group always, with a new ContactsPanel.
	 */
	public final void buildContacts() {
		this.rootContainer = (ContactPicture) this.getScreenState(ScreenId.CONTACTS).getNode();
		Group contactsGroup = (Group) this.rootContainer.getItem("contactstree");
		Group lifestreamGroup = (Group) this.rootContainer.getItem("lifestream");
		this.rootContainer.clear();
		if (this.app.getSettings().hasLifestreamFlag()) {
			this.lifestreamPanel = new LifestreamListener("lifestream_main", lifestreamGroup, this.host);
			lifestreamGroup.add(this.lifestreamPanel);
			lifestreamGroup.setEnabled(true);
			this.rootContainer.insert(lifestreamGroup, -1);
		}
		this.contactsPanel = new ContactsPanel("contactstree_main", this.app.getDisplayManager());
		if (this.app.getSettings() != null) {
			// Sort order, name display and hide-offline come from the user settings.
			this.contactsPanel.applyViewOptions(this.app.getSettings().getContactSort(), this.app.getSettings().getNameShow(),
					this.app.getSettings().isHideOffline());
		}
		contactsGroup.add(this.contactsPanel);
		this.contactsPanel.setFocusable(true);
		this.rootContainer.addItem(contactsGroup);
		// Remembered as the CONTACTS focus so the next showScreen(CONTACTS) lands on the contact
		// list.
		this.getScreenState(ScreenId.CONTACTS).rememberFocus(this.contactsPanel);
		// True only while CONTACTS is current; focusedPanel is then set directly, bypassing
		// setFocus and its command refresh.
		if (this.isContactsPanelShown("contactstree_main")) {
			this.focusedPanel = this.contactsPanel;
		}
		this.rootContainer.layout();
	}
	
	/**
	 * Returns the first session on the same account object whose room id (when it has one) or else
	 * name matches case-insensitively, e.g. "Bob" matches "bob"; null if none matches.
	 */
	public final Conversation findConversation(Account account, String name) {
		Conversation found = null;
		Enumeration entries = this.pendingEntries.elements();
		while (entries.hasMoreElements()) {
			ChatSession session = (ChatSession) entries.nextElement();
			String sessionName;
			if (account == session.getAccount()
					&& (sessionName = session.getRoomId() == null ? session.getName() : session.getRoomId()).toLowerCase().equals(name.toLowerCase())) {
				found = session.getConversation();
				break;
			}
		}
		return found;
	}
	
	/**
	 * Empties the contacts container if it was ever built.
	 */
	protected final void releaseResources() {
		if (this.rootContainer != null) {
			this.rootContainer.removeAll();
		}
	}
	
	/**
	 * Each stage returning false ends handling: command bar, alert queue, current state,
	 * about-panel toggle, contacts/status-bar navigation, open chat, then the focused node. Every
	 * path returns false.
	 */
	public final boolean handleKey(int keyCode, int action) {
		synchronized (this.lock) {
			if (!this.commandBar.handleKey(keyCode)) {
				return false;
			}
			if (!this.dialogManager.handleKey(keyCode, action)) {
				return false;
			}
			if (this.currentScreen != null) {
				ScreenState state = this.getScreenState(this.currentScreen);
				// On a state that handles select, action 8 goes first to the command bar's select,
				// and handling stops when that returns false.
				if (action == 8 && state.handlesSelect() && !this.commandBar.performSelect()) {
					return false;
				}
				if (!state.handleKey(keyCode, action)) {
					return false;
				}
			}
			// Pressing '#' three times on the about panel toggles connection details
			if (this.isSettingsPanelShown("aboutpanel") && keyCode == 35) {
				this.aboutTapCount++;
				if (this.aboutTapCount == 3) {
					this.aboutTapCount = 0;
					ScrollItem text = (ScrollItem) this.findPanel("aboutpanel").findItem("text");
					String content;
					// On the third press the stored text is restored if details are showing;
					// otherwise the text is stored and connection type, host and port are
					// appended. Type 2 is labelled SOCKET and any other type HTTP.
					if (this.aboutText != null) {
						content = this.aboutText;
						this.aboutText = null;
					} else {
						this.aboutText = text.getText();
						content = new StringBuffer().append(this.aboutText).append("\n\nConnection: ")
								.append(this.app.getMessenger().getType() == 2 ? "SOCKET" : "HTTP").append("\nServer: ")
								.append(this.app.getMessenger().getHost()).append(":").append(this.app.getMessenger().getPort()).toString();
					}
					text.setText(content);
					this.findPanel("aboutpanel").layout();
				}
			}
			// The contact list and status bar share vertical navigation: action 1 on the first
			// contact expands the bar, and 1 on a visible bar collapses it and selects the last
			// contact. Action 6 on the last contact expands the bar and selects the first; 6 on a
			// visible bar collapses it and selects the first. Other actions go to a visible bar.
			if (this.focusedPanel == this.contactsPanel) {
				if (action == 1) {
					if (this.statusBar.isVisible()) {
						this.statusBar.setExpanded(false);
						this.contactsPanel.setFocused(true);
						this.contactsPanel.selectLast();
						this.refreshCommands();
						return false;
					}
					if (this.contactsPanel.isAtFirst()) {
						this.statusBar.setExpanded(true);
						this.contactsPanel.setFocused(false);
						this.refreshCommands();
						return false;
					}
				} else if (action == 6) {
					if (this.statusBar.isVisible()) {
						this.statusBar.setExpanded(false);
						this.contactsPanel.setFocused(true);
						this.contactsPanel.selectFirst();
						this.refreshCommands();
						return false;
					}
					if (this.contactsPanel.isAtLast()) {
						this.statusBar.setExpanded(true);
						this.contactsPanel.selectFirst();
						this.contactsPanel.setFocused(false);
						this.refreshCommands();
						return false;
					}
				} else if (this.statusBar.isVisible()) {
					this.statusBar.handleKey(action);
					return false;
				}
			}
			// On CONTACTS an open GroupConversation sees the key before the focused node does.
			if (this.currentScreen == ScreenId.CONTACTS) {
				if (this.rootContainer.getCurrentItem() instanceof GroupConversation) {
					GroupConversation chatView;
					if (!(chatView = (GroupConversation) this.rootContainer.getCurrentItem()).handleKey(keyCode, action)) {
						return false;
					}
				}
			}
			// The focused node returning true passes the key on. For actions 1 and 6 focus walks
			// backwards (previousItem) or forwards (nextItem), skipping invisible or unfocusable
			// nodes, and stops if it comes back round to the focused node.
			if (this.focusedPanel != null && this.focusedPanel.handleKey(keyCode, action)) {
				if ((action == 1 || action == 6) && this.focusedPanel != null) {
					Node next = this.focusedPanel;
					while ((next = action == 1 ? next.previousItem(true) : next.nextItem(true)) != this.focusedPanel
							&& (!next.isVisible() || !next.isFocusable())) {}
					if (next != null) {
						if (action == 1) {
							this.skipHistory = true;
						}
						this.setFocus(next);
					}
				}
				// A ContactPicture screen node also gets the key; on other screens a select (8)
				// left unconsumed triggers the command bar's select.
				if (this.currentScreen != null && this.getScreenState(this.currentScreen).getNode() instanceof ContactPicture) {
					this.getScreenState(this.currentScreen).getNode().handleKey(keyCode, action);
				} else if (action == 8) {
					this.commandBar.performSelect();
					return false;
				}
			}
			return false;
		}
	}
	
	/**
	 * Focus moves only to a non-null, focusable node other than the current one that lies inside
	 * the current screen's node. Commands are refreshed every time, even when focus does not move.
	 */
	public final void setFocus(Node node) {
		Node screenNode = this.currentScreen != null ? this.getScreenState(this.currentScreen).getNode() : null;
		if (node != null && node != this.focusedPanel && node.isFocusable() && screenNode != null && screenNode.contains(node)) {
			if (this.focusedPanel != null) {
				this.focusedPanel.setFocused(false);
				this.focusedPanel.repaint();
			}
			this.previousFocus = this.focusedPanel;
			this.focusedPanel = node;
			this.focusedPanel.setFocused(true);
			this.focusedPanel.repaint();
			// Pending input in the field just left is submitted on forward moves and direct focus
			// changes, but not after a backward move has set skipHistory.
			if (!this.skipHistory && this.previousFocus instanceof InputField && ((InputField) this.previousFocus).hasPendingInput()) {
				InputHandler.submit((InputField) this.previousFocus);
			}
			this.skipHistory = false;
		}
		this.refreshCommands();
	}
	
	/**
	 * Walks nextItem from the screen node to the first visible, focusable node and focuses it.
	 */
	public final void focusFirst() {
		if (this.currentScreen != null) {
			Node start;
			Node next = start = this.getScreenState(this.currentScreen).getNode();
			while ((next = next.nextItem(true)) != start && (!next.isVisible() || !next.isFocusable())) {}
			if (next != null) {
				this.setFocus(next);
			}
		}
	}
	
	/**
	 * Appends a live message. It decides whether focus follows the new message, picks a type from
	 * the sender run, builds an item for the content, stores it, trims the history and updates the
	 * compose ticker.
	 */
	public final void addMessage(Conversation conversation, Object content, Object sender) {
		ChatSession session = (ChatSession) conversation.getData();
		int type = 0;
		Object lastSender = null;
		boolean followNew;
		// Focus stays put only when direct text input is off, CONTACTS is shown, this conversation
		// is current and the user has focused an item other than the last message; otherwise it
		// follows the new message.
		if (!MessengerApp.getInstance().getSettings().isDirectTextInput() && this.currentScreen == ScreenId.CONTACTS) {
			if (this.rootContainer.getCurrentItem() == conversation && conversation.getFocusedItem() != null
					&& conversation.getFocusedItem() != session.getMessages().lastElement()) {
				followNew = false;
			} else {
				followNew = true;
			}
		} else {
			followNew = true;
		}
		// The previous sender is read from the last item of the message list, so the new item can
		// be classed as starting or continuing a run.
		if (conversation.getItems() == session.getMessages()) {
			Object last;
			if (!conversation.getItems().isEmpty() && (last = conversation.getItems().lastElement()) instanceof MessageItem) {
				lastSender = ((MessageItem) last).getSender();
			}
		} else {
			Object last;
			if (!session.getMessages().isEmpty() && (last = session.getMessages().lastElement()) instanceof MessageItem) {
				lastSender = ((MessageItem) last).getSender();
			}
		}
		// String or Buddy senders get 5 when they differ from the last sender and 0 when they
		// repeat it; Account senders get 4 or 3 the same way; any other sender gets 7. Example:
		// Bob, then Bob, then the own account gives 5, 0, 4. Senders are compared by identity.
		if (!(sender instanceof String) && !(sender instanceof Buddy)) {
			if (sender instanceof Account) {
				if (lastSender != sender) {
					type = 4;
				} else {
					type = 3;
				}
			} else {
				type = 7;
			}
		} else if (lastSender != sender) {
			type = 5;
		}
		MessageItem item;
		// Images and strings containing an image link become ClickableItems, other strings
		// MessageItems; any other content returns here without adding anything. Live messages pass
		// -1 as their time.
		if (content instanceof Image) {
			item = new ClickableItem(this.app.getDisplayManager(), session.getAccount().getProtocol(), type, sender, -1, (Image) content);
		} else {
			if (!(content instanceof String)) {
				return;
			}
			if (ClickableItem.containsImageLink((String) content)) {
				int start = ((String) content).indexOf("http://");
				String link = ((String) content).substring(start);
				item = new ClickableItem(this.app.getDisplayManager(), session.getAccount().getProtocol(), type, sender, -1, link);
			} else {
				item = new MessageItem((String) content, this.app.getDisplayManager(), session.getAccount().getProtocol(), type, sender, -1);
			}
		}
		// When the conversation is showing its message list the item is added through it; when it
		// shows another list, such as participants, the item goes only into the session's vector
		// with its parent set, so it is there when messages are shown again.
		if (conversation.getItems() == session.getMessages()) {
			conversation.addItem(item);
		} else {
			session.getMessages().addElement(item);
			item.setParent(conversation);
		}
		// A visible new item becomes the conversation's focus and, for the current conversation,
		// the remembered CONTACTS focus; the screen focus moves only while CONTACTS shows this
		// message list. An invisible item repaints the focused one instead.
		if (followNew) {
			if (item.isVisible()) {
				conversation.setFocusedItem(item);
				if (conversation == this.rootContainer.getCurrentItem()) {
					this.getScreenState(ScreenId.CONTACTS).rememberFocus(item);
					if (this.currentScreen == ScreenId.CONTACTS && conversation.getItems() == session.getMessages()) {
						this.setFocus(item);
					}
				}
			} else {
				conversation.getFocusedItem().repaint();
			}
		}
		// Keep at most 30 messages per chat
		if (session.getMessages().size() > 30) {
			// On the 31st message the oldest is removed. The new first message has lost its
			// predecessor, so continuation types become run-start types, 0 to 5 and 3 to 4, and
			// focus on the removed item moves to the new first one.
			boolean firstFocused = conversation.getFocusedItem() == (Node) session.getMessages().firstElement();
			session.getMessages().removeElementAt(0);
			MessageItem first;
			if ((first = (MessageItem) session.getMessages().elementAt(0)).getType() == 0) {
				first.setType(5);
			}
			if (first.getType() == 3) {
				first.setType(4);
			}
			if (firstFocused) {
				conversation.setFocusedItem((Node) session.getMessages().firstElement());
				if (conversation == this.rootContainer.getCurrentItem()) {
					this.getScreenState(ScreenId.CONTACTS).rememberFocus(conversation.getFocusedItem());
					if (this.currentScreen == ScreenId.CONTACTS && conversation.getItems() == session.getMessages()) {
						this.setFocus((Node) session.getMessages().firstElement());
					}
				}
			}
		}
		conversation.layout();
		// While composing, or while the emoticon or quick-text panel is shown, text for the chat
		// being written to is shown in the compose ticker.
		if (this.currentScreen == ScreenId.COMPOSE || this.isContactsPanelShown("emoselect") || this.isContactsPanelShown("quicktexts")) {
			boolean matches;
			if (this.inputPanel.getPendingText() != null) {
				// Room chats compare their room id and other chats their name with the compose
				// box's pending text; without pending text, the name is compared with the pending
				// listener's name. Only string content reaches the ticker.
				matches = (session.getRoomId() == null && session.getName().equals(this.inputPanel.getPendingText()))
						| (session.getRoomId() != null && session.getRoomId().equals(this.inputPanel.getPendingText()));
			} else {
				matches = session.getName().equals(this.inputPanel.getPendingListener().getName());
			}
			if (matches && content instanceof String) {
				this.inputPanel.setTickerText((String) content);
			}
		}
	}
	
	/**
	 * Same flow as addMessage, but with the given timestamp, offline run types 1 and 2, and a
	 * header before each new run of offline messages. Focus follows unless the user has scrolled
	 * back in the current conversation, regardless of direct text input, and the history is not
	 * trimmed.
	 */
	public final void addOfflineMessage(Conversation conversation, Object content, Object sender, long time) {
		ChatSession session = (ChatSession) conversation.getData();
		int type = 1;
		MessageItem lastItem = null;
		boolean followNew;
		if (this.currentScreen == ScreenId.CONTACTS) {
			if (this.rootContainer.getCurrentItem() == conversation && conversation.getFocusedItem() != null
					&& conversation.getFocusedItem() != session.getMessages().lastElement()) {
				followNew = false;
			} else {
				followNew = true;
			}
		} else {
			followNew = true;
		}
		if (conversation.getItems() == session.getMessages()) {
			Object last;
			if (!conversation.getItems().isEmpty() && (last = conversation.getItems().lastElement()) instanceof MessageItem) {
				((MessageItem) last).getSender();
				lastItem = (MessageItem) last;
			}
		} else {
			Object last;
			if (!session.getMessages().isEmpty() && (last = session.getMessages().lastElement()) instanceof MessageItem) {
				((MessageItem) last).getSender();
				lastItem = (MessageItem) last;
			}
		}
		// Insert an "offline messages" header before the first offline message
		if (lastItem == null || lastItem.getType() != 1 && lastItem.getType() != 2) {
			MessageItem header = new MessageItem(this.strings.translate("%TXT_REC_OFFL%"), this.app.getDisplayManager(), Network.SYSTEM, 6, null, -1L);
			if (conversation.getItems() == session.getMessages()) {
				conversation.addItem(header);
			} else {
				session.getMessages().addElement(header);
				header.setParent(conversation);
			}
			// The header starts a new run, so this message is its newest.
			lastItem = null;
		}
		// Within a run the newest String or Buddy message gets type 2 and the previous newest is
		// demoted to 1. Example: header, A (2); B arrives, so A becomes 1 and B 2. Other senders
		// get 7, and since 7 is neither 1 nor 2 the next offline message starts a new header.
		if (!(sender instanceof String) && !(sender instanceof Buddy)) {
			type = 7;
		} else if (lastItem == null || lastItem.getType() == 2) {
			if (lastItem != null) {
				lastItem.setType(1);
			}
			type = 2;
		}
		MessageItem item;
		if (content instanceof Image) {
			item = new ClickableItem(this.app.getDisplayManager(), session.getAccount().getProtocol(), type, sender, time, (Image) content);
		} else {
			if (!(content instanceof String)) {
				return;
			}
			if (ClickableItem.containsImageLink((String) content)) {
				int start = ((String) content).indexOf("http://");
				String link = ((String) content).substring(start);
				item = new ClickableItem(this.app.getDisplayManager(), session.getAccount().getProtocol(), type, sender, time, link);
			} else {
				item = new MessageItem((String) content, this.app.getDisplayManager(), session.getAccount().getProtocol(), type, sender, time);
			}
		}
		if (conversation.getItems() == session.getMessages()) {
			conversation.addItem(item);
		} else {
			session.getMessages().addElement(item);
			item.setParent(conversation);
		}
		// Unlike addMessage there is no visibility check before the new item takes focus.
		if (followNew) {
			conversation.setFocusedItem(item);
			if (conversation == this.rootContainer.getCurrentItem()) {
				this.getScreenState(ScreenId.CONTACTS).rememberFocus(item);
				if (this.currentScreen == ScreenId.CONTACTS && conversation.getItems() == session.getMessages()) {
					this.setFocus(item);
				}
			}
		}
		conversation.layout();
		if (this.currentScreen == ScreenId.COMPOSE || this.isContactsPanelShown("emoselect") || this.isContactsPanelShown("quicktexts")) {
			boolean matches;
			if (this.inputPanel.getPendingText() != null) {
				matches = (session.getRoomId() == null && session.getName().equals(this.inputPanel.getPendingText()))
						| (session.getRoomId() != null && session.getRoomId().equals(this.inputPanel.getPendingText()));
			} else {
				matches = session.getName().equals(this.inputPanel.getPendingListener().getName());
			}
			if (matches && content instanceof String) {
				this.inputPanel.setTickerText((String) content);
			}
		}
	}
	
	public final void paint(Graphics graphics) {
		// While signing out only the notice is drawn until the connection closes or the time runs out
		if (this.disconnectAt != -1) {
			this.signOutNotice.paint(graphics);
			ConnectionManager connection;
			// Example: a sign-out at elapsed 5000 on a type 1 connection sets marks 8000 and
			// 20000. The first paint after 8000 with the connection null or closed, or any paint
			// after 20000, saves the settings and marks the app ready, once only, since isReady is
			// checked.
			if ((((connection = this.app.getMessenger()) == null || connection.isClosed()) && MainCanvas.getElapsedMillis() > this.disconnectAt
					|| MainCanvas.getElapsedMillis() > this.disconnectLimitAt) && !this.app.isReady()) {
				this.app.getSettings().save();
				this.app.markReady();
			}
			return;
		}
		synchronized (this.lock) {
			// A deferred notice is added here under the lock with the session's account as sender,
			// so it takes account run type 4 or 3.
			if (this.pendingNotice != null) {
				this.addMessage(this.pendingItem, this.pendingNotice, ((ChatSession) this.pendingItem.getData()).getAccount());
				this.pendingItem = null;
				this.pendingNotice = null;
			}
			graphics.setColor(this.strings.getColor(AppConfig.COLOR_BACKGROUND));
			graphics.fillRect(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
			if (this.backgroundImage != null) {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT; the image starts one pixel above the
				// status bar's lower edge.
				graphics.drawImage(this.backgroundImage, 0, this.statusBar.getHeight() - 1, 20);
			}
			// Drawing order matters: background, command bar, status bar, then the screen node,
			// with alerts last so they cover everything.
			this.commandBar.paint(graphics);
			if (this.statusBar.isActive()) {
				// When the status bar's paint returns true, the clip is narrowed to the area
				// between the bars before the screen node draws.
				if (this.statusBar.paint(graphics)) {
					graphics.setClip(0, this.statusBar.getHeight(), MainCanvas.getScreenWidth(),
							MainCanvas.getScreenHeight() - this.statusBar.getHeight() - this.commandBar.getHeight());
				}
			}
			if (this.activePanel != null) {
				this.activePanel.paint(graphics);
			}
			this.dialogManager.paint(graphics);
		}
	}
	
	/**
	 * Saves recent chats, clears focus and commands, and prepares the sign-out notice. If a
	 * connection exists it sends a sign-out when there is a session id, stops polling and closes
	 * it. Setting disconnectAt switches paint to the notice.
	 */
	public final void signOut() {
		com.ralnerex.messenger.Account user = this.app.getAccount();
		RecentChats.getInstance().refreshFromContacts();
		RecentChats.getInstance().save(user);
		this.focusedPanel = null;
		this.commandBar.clear();
		this.signOutNotice = new SplashScreen();
		this.signOutNotice.setMessage(this.strings.translate("%TXT_SIGNINGOUT%"));
		this.strings.flush();
		ConnectionManager connection;
		if ((connection = this.app.getMessenger()) != null) {
			if (user != null && user.getSessionId() != null) {
				connection.sendSignOut(user, Timestamp.now().toString());
			}
			this.app.stopPolling();
			connection.close();
			connection.setActive(false);
		}
		// Every sign-out waits at least 3000 ms; the hard limit is 15000 ms for connection type 1
		// and 10000 ms otherwise, or when there is no connection.
		this.disconnectAt = MainCanvas.getElapsedMillis() + 3000;
		if (connection != null && connection.getType() == 1) {
			this.disconnectLimitAt = MainCanvas.getElapsedMillis() + 15000;
			return;
		}
		this.disconnectLimitAt = MainCanvas.getElapsedMillis() + 10000;
	}
	
	public final void resetScreen(ScreenId id) {
		// Only the current screen is cleared; previousScreen and activePanel stay, so the next
		// showScreen records null as the previous screen.
		this.currentScreen = null;
	}
	
	public final ScreenId getCurrentScreen() {
		return this.currentScreen;
	}
	
	public final ContactsPanel getContactsPanel() {
		return this.contactsPanel;
	}
	
	public final ContactPicture getRootContainer() {
		return this.rootContainer;
	}
	
	public final ComposeBox getComposeBox() {
		return this.inputPanel;
	}
	
	/**
	 * The notice is added on the next paint, under the lock; a second call before then replaces
	 * the first.
	 */
	public final void setPendingNotice(String notice, Conversation conversation) {
		this.pendingNotice = notice;
		this.pendingItem = conversation;
	}
	
	public final Vector getPendingEntries() {
		return this.pendingEntries;
	}
	
	public final Node getFocusedPanel() {
		return this.focusedPanel;
	}
	
	public final void clearFocus(Node node) {
		// Only the reference is dropped; the node is not told it lost focus and commands are not
		// refreshed.
		this.focusedPanel = null;
	}
	
	public final ScreenId getPreviousScreen() {
		return this.previousScreen;
	}
	
	public final AlertQueue getAlertQueue() {
		return this.dialogManager;
	}
	
	/**
	 * Select goes to a showing alert first, else to the focused node, as key 0 with action 8.
	 */
	public final void pressSelect() {
		if (this.dialogManager.isShowing()) {
			this.dialogManager.handleKey(0, 8);
			return;
		}
		this.focusedPanel.handleKey(0, 8);
	}
	
	public final void setOffline(boolean offline) {
		if (offline) {
			// The status text is the prefix string followed by the translated disconnected text;
			// going online clears it. refreshCommands then shows or drops the connect/cancel pair.
			this.statusBar.setText(new StringBuffer().append("`ccc0000`").append(this.strings.translate("%TXT_DISCONNECTED%")).toString());
			this.offline = offline;
		} else {
			this.offline = offline;
			this.statusBar.setText("");
		}
		this.refreshCommands();
	}
	
	public final boolean isOffline() {
		return this.offline;
	}
	
	public final AccountListController getAccountList() {
		return this.accountList;
	}
	
	public final StatusBar getStatusBar() {
		return this.statusBar;
	}
	
	/**
	 * Sets the level of the password, password2, email and newsletter items of the edit panel back
	 * to 0.
	 */
	public final void resetRalnerexForm(int unused) {
		Form panel = this.findPanel("edit_ralnerex");
		((TextItem) panel.findItem("password")).setLevel(0);
		((TextItem) panel.findItem("password2")).setLevel(0);
		((TextItem) panel.findItem("email")).setLevel(0);
		((CheckBoxItem) panel.findItem("newsletter")).setLevel(0);
	}
	
	/**
	 * Searches MAIN's panels in order, matching an entry's toString() or, for a group, a form it
	 * holds under that name; the first hit wins and null means none.
	 */
	public final Form findPanel(String name) {
		ContactPicture form = (ContactPicture) this.getScreenState(ScreenId.MAIN).getNode();
		Vector panels = form.getPanels();
		for (int i = 0; i < panels.size(); i++) {
			Conversation item = (Conversation) panels.elementAt(i);
			if (name.equals(item.toString())) {
				return item;
			}
			Form panel;
			if (item instanceof Group && (panel = ((Group) item).getForm(name)) != null) {
				return panel;
			}
		}
		return null;
	}
	
	/**
	 * Removes from MAIN's panels each entry named so and each whole group holding a form of that
	 * name.
	 */
	private void removePanel(String name) {
		ContactPicture form = (ContactPicture) this.getScreenState(ScreenId.MAIN).getNode();
		Vector panels = form.getPanels();
		for (int i = 0; i < panels.size(); i++) {
			Conversation item = (Conversation) panels.elementAt(i);
			if (name.equals(item.toString())) {
				panels.removeElementAt(i);
			} else {
				Form panel;
				if (item instanceof Group && (panel = ((Group) item).getForm(name)) != null) {
					panels.removeElementAt(i);
				}
			}
		}
	}
	
	/**
	 * Same search as findPanel, over the CONTACTS node's panels.
	 */
	public final Form findContactsPanel(String name) {
		ContactPicture form = (ContactPicture) this.getScreenState(ScreenId.CONTACTS).getNode();
		Vector panels = form.getPanels();
		for (int i = 0; i < panels.size(); i++) {
			Conversation item = (Conversation) panels.elementAt(i);
			if (name.equals(item.toString())) {
				return item;
			}
			Form panel;
			if (item instanceof Group && (panel = ((Group) item).getForm(name)) != null) {
				return panel;
			}
		}
		return null;
	}
	
	/**
	 * True only while MAIN is current and its current item is a group whose current panel has this
	 * name.
	 */
	public final boolean isSettingsPanelShown(String name) {
		if (this.currentScreen != ScreenId.MAIN) {
			return false;
		}
		ContactPicture form;
		if ((form = (ContactPicture) this.getScreenState(ScreenId.MAIN).getNode()).getCurrentItem() instanceof Group) {
			return name.equals(((Group) form.getCurrentItem()).getCurrentPanelName());
		}
		return false;
	}
	
	public final boolean isContactsPanelShown(String name) {
		if (this.currentScreen != ScreenId.CONTACTS) {
			return false;
		}
		ContactPicture form;
		if ((form = (ContactPicture) this.getScreenState(ScreenId.CONTACTS).getNode()).getCurrentItem() instanceof Group) {
			return name.equals(((Group) form.getCurrentItem()).getCurrentPanelName());
		}
		return false;
	}
	
	/**
	 * Like isContactsPanelShown, but the contacts container's current item must also be named
	 * "lifestream".
	 */
	public final boolean isLifestreamPanelShown(String name) {
		ContactPicture form;
		if (this.currentScreen == ScreenId.CONTACTS && "lifestream".equals(this.rootContainer.getCurrentItem().getName())
				&& (form = (ContactPicture) this.getScreenState(ScreenId.CONTACTS).getNode()).getCurrentItem() instanceof Group) {
			return name.equals(((Group) form.getCurrentItem()).getCurrentPanelName());
		}
		return false;
	}
	
	/**
	 * Copies the user settings into the general settings panel, skipping items that are missing
	 * (vibra may have been removed), then fills the account panel's custom message and nickname.
	 */
	public final void loadSettings() {
		UserSettings settings = this.app.getSettings();
		Form general;
		ListSetting customColor;
		if ((customColor = (ListSetting) (general = this.findPanel("settings_general_main")).findItem("customColor")) != null) {
			customColor.setSelectedIndex(settings.getCustomColor());
		}
		ListSetting sortBy;
		if ((sortBy = (ListSetting) general.findItem("sortby")) != null) {
			sortBy.setSelectedIndex(settings.getContactSort());
		}
		ListSetting showBy;
		if ((showBy = (ListSetting) general.findItem("showby")) != null) {
			showBy.setSelectedIndex(settings.getNameShow());
		}
		CheckBoxItem hideOffline;
		if ((hideOffline = (CheckBoxItem) general.findItem("hideoffline")) != null) {
			hideOffline.setChecked(settings.isHideOffline());
		}
		CheckBoxItem directTextInput;
		if ((directTextInput = (CheckBoxItem) general.findItem("directTextInput")) != null) {
			directTextInput.setChecked(settings.isDirectTextInput());
		}
		VolumeSetting soundSetting;
		if ((soundSetting = (VolumeSetting) general.findItem("sound")) != null) {
			soundSetting.setValue(settings.getSoundVolume());
		}
		CheckBoxItem vibra;
		if ((vibra = (CheckBoxItem) general.findItem("vibra")) != null) {
			vibra.setChecked(settings.isVibra());
		}
		CheckBoxItem showPictures;
		if ((showPictures = (CheckBoxItem) general.findItem("showdp")) != null) {
			showPictures.setChecked(settings.isShowDp());
		}
		CheckBoxItem showTips;
		if ((showTips = (CheckBoxItem) general.findItem("showdyk")) != null) {
			showTips.setChecked(settings.isShowDyk());
		}
		CheckBoxItem showRecentChats;
		if ((showRecentChats = (CheckBoxItem) general.findItem("showrecentchats")) != null) {
			showRecentChats.setChecked(settings.isShowRecentChats());
		}
		Form accountPanel;
		TextItem custom;
		(custom = (TextItem) (accountPanel = this.findPanel("settings_ea_main")).findItem("custom")).setText(this.app.getAccount().getPmText(true));
		custom.setEditable(false);
		// The nickname starts disabled and read-only with the main account's display name.
		TextItem nick;
		(nick = (TextItem) accountPanel.findItem("nick")).setEnabled(false);
		nick.setText(this.app.getAccount().getDisplayName());
		nick.setEditable(false);
		// The nickname can be edited when any account supports it
		Enumeration accounts = this.app.getAccounts().elements();
		while (accounts.hasMoreElements()) {
			Account account;
			if ((account = (Account) accounts.nextElement()).getProtocol().supportsNickname()) {
				nick.setEnabled(true);
				// Only an empty nickname is filled, so the first supporting account with a
				// non-empty display name supplies it.
				if ("".equals(nick.getText())) {
					nick.setText(account.getDisplayName());
				}
			}
		}
		if (this.app.getSettings().hasLifestreamFlag()) {
			LifestreamAccess.getInstance().refresh();
		}
	}
	
	public final void updateBackground() {
		this.updateSettings();
	}
	
	/**
	 * Sets commands for whichever panel is visible, testing panels in a fixed order and returning
	 * at the first match. With no named panel shown it builds chat commands from the contacts
	 * container's current conversation, so that item must carry a ChatSession.
	 */
	static void populateCommands(MainScreen screen, ScreenTask binding) {
		boolean canAddBuddy = screen.app.canAddBuddy();
		screen.statusBar.setUser(screen.app.getAccount());
		if (screen.isContactsPanelShown("contactstree_main")) {
			// With the status bar expanded over the list, only an edit key (event -1) and quit are
			// offered.
			if (screen.statusBar.isVisible()) {
				screen.commandBar.setCommand(1, screen.strings.translate("%TXT_EDIT%"), -1, null);
				screen.commandBar.setCommand(0, screen.strings.translate("%TXT_QUIT%"), Event.QUIT, null);
				return;
			}
			ItemSource selected = screen.contactsPanel.getSelectedEntry();
			// Minimize is offered only when the "minimize" option is "1".
			boolean minimize = screen.strings.getOption("minimize").equals("1");
			if (!(selected instanceof ChatGroup) && !(selected instanceof BannerAdScreen)) {
				if (selected instanceof Buddy) {
					Buddy contact;
					boolean canConference = (contact = (Buddy) selected).getAccount().getProtocol().supportsConference()
							&& contact.getPresence() != PresenceState.UNSPECIFIED;
					boolean canBlock = contact.getAccount().getProtocol().supportsBlocking();
					boolean offlineMessages = contact.getAccount().getProtocol().supportsOfflineMessages();
					boolean sms;
					// Texting an offline contact needs SMS, a protocol without offline messages
					// and an UNSPECIFIED presence.
					boolean textToOffline = (sms = SmsSupport.isAvailable()) && !offlineMessages && contact.getPresence() == PresenceState.UNSPECIFIED;
					boolean canDelete = contact.getAccount().getProtocol().supportsDelete();
					// 11 counts every possible options item: profile, handler, help and quit
					// always, plus seven optional ones. Example: no add-buddy, no SMS (so no
					// texting either), minimize off, while blocking, conference and delete are
					// supported: 11 - 4 = 7 items.
					int count = 11;
					if (!canAddBuddy) {
						count--;
					}
					if (!textToOffline) {
						count--;
					}
					if (!sms) {
						count--;
					}
					if (!minimize) {
						count--;
					}
					if (!canBlock) {
						count--;
					}
					if (!canConference) {
						count--;
					}
					if (!canDelete) {
						count--;
					}
					Event[] items = new Event[count];
					int index = 0;
					items[index++] = new Event(screen, Event.VIEW_PROFILE, screen.strings.translate("%TXT_VIEW_PROFILE%"), contact);
					if (textToOffline) {
						items[index++] = new Event(screen, Event.SEND_TEXT_MESSAGE, screen.strings.translate("%TXT_SEND_TEXT_MESSAGE%"), contact);
					}
					if (canConference) {
						items[index++] = new Event(screen, Event.START_CONFERENCE, screen.strings.translate("%TXT_STARTCONFERENCE%"));
					}
					if (canAddBuddy) {
						items[index++] = new Event(screen, Event.ADD_BUDDY, screen.strings.translate("%TXT_ADD_BUDDY%"));
					}
					if (canBlock) {
						items[index++] = new Event(screen, Event.TOGGLE_BLOCK, screen.strings.translate(contact.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), contact);
					}
					if (canDelete) {
						items[index++] = new Event(screen, Event.DELETE_CONTACT, screen.strings.translate("%TXT_DELETE%"), contact);
					}
					if (sms) {
						items[index++] = new Event(screen, Event.SMS_A_FRIEND, screen.strings.translate("%TXT_SMSAFRIEND%"));
					}
					if (minimize) {
						items[index++] = new Event(screen, Event.MINIMIZE, screen.strings.translate("%TXT_MINIMIZE%"));
					}
					items[index++] = new Event(screen, 999, "Handler Menu");
					items[index++] = new Event(screen, Event.HELP, screen.strings.translate("%TXT_HELP%"));
					items[index] = new Event(screen, Event.QUIT, screen.strings.translate("%TXT_QUIT%"));
					screen.commandBar.setCommand(0, screen.strings.translate("%TXT_OPTIONS%"), -1, items);
					Event[] chatItems = null;
					boolean showChat = false;
					// No chat key while texting applies. For an UNSPECIFIED contact with both SMS
					// and offline messages the key opens a two-item submenu; with either missing
					// it appears only when offline messages are supported. Any other presence gets
					// a plain chat key.
					if (!textToOffline) {
						if (contact.getPresence() == PresenceState.UNSPECIFIED) {
							if (!sms || !offlineMessages) {
								showChat = offlineMessages;
							} else {
								(chatItems = new Event[2])[0] = new Event(screen, Event.SEND_OFFLINE_MESSAGE, screen.strings.translate("%TXT_SEND_OFFLINE_MESSAGE%"), contact);
								chatItems[1] = new Event(screen, Event.SEND_TEXT_MESSAGE, screen.strings.translate("%TXT_SEND_TEXT_MESSAGE%"), contact);
								showChat = true;
							}
						} else {
							showChat = true;
						}
					}
					if (showChat) {
						screen.commandBar.setCommand(1, screen.strings.translate("%TXT_CHAT%"), -1, chatItems);
					}
				} else {
					// Selections that are none of group, ad or buddy, including nothing, get quit
					// alone in the first slot.
					screen.commandBar.setCommand(0, screen.strings.translate("%TXT_QUIT%"), Event.QUIT, null);
				}
			} else {
				// Groups and ads: 6 counts add-buddy, SMS and minimize plus the fixed handler,
				// help and quit.
				int count = 6;
				if (!canAddBuddy) {
					count--;
				}
				if (!SmsSupport.isAvailable()) {
					count--;
				}
				if (!minimize) {
					count--;
				}
				Event[] items = new Event[count];
				int index = 0;
				if (canAddBuddy) {
					items[index++] = new Event(screen, Event.ADD_BUDDY, screen.strings.translate("%TXT_ADD_BUDDY%"));
				}
				if (SmsSupport.isAvailable()) {
					items[index++] = new Event(screen, Event.SMS_A_FRIEND, screen.strings.translate("%TXT_SMSAFRIEND%"));
				}
				if (minimize) {
					items[index++] = new Event(screen, Event.MINIMIZE, screen.strings.translate("%TXT_MINIMIZE%"));
				}
				items[index++] = new Event(screen, 999, "Handler Menu");
				items[index++] = new Event(screen, Event.HELP, screen.strings.translate("%TXT_HELP%"));
				items[index] = new Event(screen, Event.QUIT, screen.strings.translate("%TXT_QUIT%"));
				screen.commandBar.setCommand(0, screen.strings.translate("%TXT_OPTIONS%"), -1, items);
				if (selected instanceof BannerAdScreen) {
					screen.commandBar.setCommand(1, screen.strings.translate("%TXT_VISITAD%"), Event.VISIT_AD, null);
				} else if (selected instanceof ChatGroup && ((ChatGroup) selected).getItemCount()
						- (screen.contactsPanel.isHidingOffline() ? ((ChatGroup) selected).getOfflineCount() : 0) != 0) {
					screen.commandBar.setCommand(1, screen.strings.translate(((ChatGroup) selected).isExpanded() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), Event.TOGGLE_GROUP, null);
				} else {
					screen.commandBar.setCommand(1, null, -1, null);
				}
			}
			// Every contact-list case without the expanded status bar ends with settings in the
			// third slot.
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_SETTINGS%"), Event.SETTINGS, null);
			return;
		}
		if (screen.isContactsPanelShown("emoselect")) {
			EmoSelectList emoticons;
			// Emoticons that still need downloading get a download key; otherwise insert when
			// there is no target, or send when there is one.
			if ((emoticons = (EmoSelectList) screen.findContactsPanel("emoselect")).needsDownload()) {
				screen.commandBar.setCommand(1, screen.strings.translate("%TXT_DOWNLOAD%"), -1, null);
			} else {
				screen.commandBar.setCommand(1, screen.strings.translate(emoticons.getTarget() == null ? "%TXT_INSERT%" : "%TXT_SEND%"), Event.EMOTICON_SELECT, null);
			}
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_BACK%"), Event.EMOTICON_BACK, null);
			return;
		}
		if (screen.isContactsPanelShown("quicktexts")) {
			// Quick texts reached from MAIN can only be edited or left; otherwise they can also be
			// inserted.
			if (ScreenId.MAIN.equals(screen.previousScreen)) {
				screen.commandBar.setCommand(1, screen.strings.translate("%TXT_EDIT%"), Event.EDIT_QUICKTEXTS, null);
				screen.commandBar.setCommand(2, screen.strings.translate("%TXT_BACK%"), Event.QUICKTEXTS_BACK, null);
				return;
			}
			screen.commandBar.setCommand(0, screen.strings.translate("%TXT_EDIT%"), Event.EDIT_QUICKTEXTS, null);
			screen.commandBar.setCommand(1, screen.strings.translate("%TXT_INSERT%"), Event.INSERT_QUICKTEXT, null);
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_BACK%"), Event.QUICKTEXTS_BACK, null);
			return;
		}
		if (screen.isContactsPanelShown("profile")) {
			AvatarItem picture;
			Buddy contact;
			boolean canBlock = (contact = (picture = (AvatarItem) screen.findContactsPanel("profile").findItem("picture")).getBuddy())
					.getAccount().getProtocol().supportsBlocking();
			boolean canDelete = contact.getAccount().getProtocol().supportsDelete();
			// The options submenu holds block or unblock and delete only as the contact's protocol
			// allows; with neither, no options key is set.
			int count = 2;
			if (!canBlock) {
				count--;
			}
			if (!canDelete) {
				count--;
			}
			Event[] items = null;
			if (count > 0) {
				items = new Event[count];
				int index = 0;
				if (canBlock) {
					items[index++] = new Event(screen, Event.TOGGLE_BLOCK, screen.strings.translate(contact.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), contact);
				}
				if (canDelete) {
					items[index] = new Event(screen, Event.DELETE_CONTACT, screen.strings.translate("%TXT_DELETE%"), contact);
				}
			}
			if (items != null) {
				screen.commandBar.setCommand(0, screen.strings.translate("%TXT_OPTIONS%"), -1, items);
			}
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_BACK%"), Event.PROFILE_BACK, null);
			return;
		}
		if (screen.isContactsPanelShown("add_buddy")) {
			TextItem username;
			// Add appears only once the username editor holds at least one character.
			if ((username = (TextItem) screen.findContactsPanel("add_buddy").findItem("username")).getEditor().getString().length() > 0) {
				screen.commandBar.setCommand(0, screen.strings.translate("%TXT_ADD%"), Event.ADD_BUDDY_SUBMIT, null);
			}
			screen.commandBar.setCommand(1, screen.strings.translate("%TXT_EDIT%"), -1, null);
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_BACK%"), Event.ADD_BUDDY_BACK, null);
			return;
		}
		if (screen.isContactsPanelShown("invite_buddy")) {
			if (screen.findContactsPanel("invite_buddy").getItems().size() > 0) {
				boolean anyChecked = false;
				Enumeration items = screen.findContactsPanel("invite_buddy").getItems().elements();
				while (items.hasMoreElements()) {
					Object item;
					CheckBoxItem check;
					if ((item = items.nextElement()) instanceof CheckBoxItem && (check = (CheckBoxItem) item).isEnabled()) {
						if (check.isChecked()) {
							anyChecked = true;
						}
					}
				}
				// Invite is offered only when at least one enabled checkbox is checked. The middle key
				// label follows whether any box is checked.
				if (anyChecked) {
					screen.commandBar.setCommand(0, screen.strings.translate("%TXT_INVITE%"), Event.INVITE, null);
				}
				if (screen.focusedPanel instanceof CheckBoxItem) {
					screen.commandBar.setCommand(1, screen.strings.translate(anyChecked ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
				}
			}
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_BACK%"), Event.INVITE_BACK, null);
			return;
		}
		if (screen.isContactsPanelShown("send_sms")) {
			screen.commandBar.setCommand(0, screen.strings.translate("%TXT_SEND%"), Event.SEND_SMS, null);
			// The edit label is added only while the focused text item is being edited.
			if (screen.focusedPanel instanceof TextItem && ((TextItem) screen.focusedPanel).isEditing()) {
				screen.commandBar.setCommand(1, screen.strings.translate("%TXT_EDIT%"), -1, null);
			}
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_BACK%"), Event.SMS_BACK, null);
			return;
		}
		if (screen.isContactsPanelShown("fileexplorer")) {
			FileNode entry;
			if (screen.focusedPanel instanceof ActionItem && (entry = (FileNode) ((ActionItem) screen.focusedPanel).getData()) instanceof FileNode
					&& entry != null) {
				// A focused file gets select and a folder open; refresh and cancel are always set.
				if (entry.isFile()) {
					screen.commandBar.setCommand(1, screen.strings.translate("%TXT_SELECT%"), Event.FILE_OPEN, null);
				} else {
					screen.commandBar.setCommand(1, screen.strings.translate("%TXT_OPEN%"), Event.FILE_OPEN, null);
				}
			}
			screen.commandBar.setCommand(0, screen.strings.translate("%TXT_REFRESH%"), Event.FILE_REFRESH, null);
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_CANCEL%"), Event.FILE_CANCEL, null);
			return;
		}
		if (screen.isLifestreamPanelShown("lifestream_details")) {
			// An expandable text gets expand or collapse, and the three named action buttons get
			// select.
			if (screen.focusedPanel instanceof ExpandableText) {
				screen.commandBar.setCommand(1, screen.strings.translate(((ExpandableText) screen.focusedPanel).isExpanded() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), -1, null);
			} else if (screen.focusedPanel instanceof ActionItem && ("add_comment_button".equals(screen.focusedPanel.getName())
					|| "like_button".equals(screen.focusedPanel.getName())
					|| "load_more_comments_button".equals(screen.focusedPanel.getName()))) {
				screen.commandBar.setCommand(1, screen.strings.translate("%TXT_SELECT%"), -1, null);
			}
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_BACK%"), Event.LIFESTREAM_DETAILS_BACK, null);
			return;
		}
		if (screen.isLifestreamPanelShown("lifestream_main")) {
			Event[] items;
			(items = new Event[1])[0] = new Event(screen, Event.QUIT, screen.strings.translate("%TXT_QUIT%"));
			screen.commandBar.setCommand(0, screen.strings.translate("%TXT_OPTIONS%"), -1, items);
			// A focused lifestream item gets a details key carrying its entry; otherwise the
			// binding's defaults apply.
			if (screen.focusedPanel instanceof LifestreamItem) {
				screen.commandBar.setCommand(1, screen.strings.translate("%TXT_VIEW_LIFESTREAM_DETAILS%"), Event.VIEW_LIFESTREAM_DETAILS, null,
						((LifestreamItem) screen.focusedPanel).getEntry());
			} else {
				binding.applyDefaults();
			}
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_SETTINGS%"), Event.SETTINGS, null);
			return;
		}
		if (screen.isLifestreamPanelShown("lifestream_promo")) {
			Event[] items;
			(items = new Event[1])[0] = new Event(screen, Event.QUIT, screen.strings.translate("%TXT_QUIT%"));
			screen.commandBar.setCommand(0, screen.strings.translate("%TXT_OPTIONS%"), -1, items);
			binding.applyDefaults();
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_SETTINGS%"), Event.SETTINGS, null);
			return;
		}
		Conversation conversation;
		ChatSession session = (ChatSession) (conversation = screen.rootContainer.getCurrentItem()).getData();
		// While the participants list is shown only back is offered.
		if (conversation.getItems() == session.getParticipantsList()) {
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_BACK%"), Event.PARTICIPANTS_BACK, null);
			return;
		}
		// More than one participant makes a group chat, which changes nudge support, hides image
		// sending and turns conference into invite.
		boolean isGroupChat = session.getParticipants().size() > 1;
		boolean canNudge = session.getAccount().getProtocol().supportsNudge(isGroupChat);
		boolean canConference = session.getAccount().getProtocol().supportsConference();
		boolean hasCamera = CameraSupport.isAvailable();
		boolean canSendFiles = AppConfig.canSendFiles();
		// Image sending needs a camera or file support and is offered only in one-to-one chats.
		boolean canSendImage = (hasCamera || canSendFiles) && !isGroupChat;
		boolean directInput;
		boolean showChat = !(directInput = screen.app.getSettings().isDirectTextInput());
		LifestreamEntry entry = null;
		if (conversation instanceof GroupConversation && screen.focusedPanel instanceof LifestreamItem) {
			entry = ((LifestreamItem) screen.focusedPanel).getEntry();
		}
		// Four items are fixed: emoticons, quick texts, participants/profile/add-buddy and close
		// chat. Example: direct input off and nudge supported, without conference or images, gives
		// 4 + 1 + 1 = 6 items.
		Event[] items = new Event[4 + (showChat ? 1 : 0) + (canNudge ? 1 : 0) + (canConference ? 1 : 0) + (canSendImage ? 1 : 0)];
		int index = 0;
		if (showChat) {
			items[index++] = new Event(screen, Event.CHAT, screen.strings.translate("%TXT_CHAT%"));
		}
		if (canNudge) {
			items[index++] = new Event(screen, Event.SEND_NUDGE, screen.strings.translate("%TXT_SEND_NUDGE%"));
		}
		if (canSendImage) {
			Buddy contact = session.getContact();
			items[index++] = new Event(screen, Event.SEND_IMAGE, screen.strings.translate("%TXT_SEND_IMAGE%"), contact);
		}
		items[index++] = new Event(screen, Event.OPEN_EMOTICONS, screen.strings.translate("%TXT_INSERT_EMOTICON%"));
		items[index++] = new Event(screen, Event.OPEN_QUICKTEXTS, screen.strings.translate("%TXT_INSERT_QUICKTEXT%"));
		if (isGroupChat) {
			items[index++] = new Event(screen, Event.VIEW_PARTICIPANTS, screen.strings.translate("%TXT_VIEW_PARTICIPANTS%"));
		} else {
			Buddy contact;
			if ((contact = session.getContact()) == null) {
				items[index++] = new Event(screen, Event.ADD_BUDDY, screen.strings.translate("%TXT_ADD_BUDDY%"), session);
			} else {
				items[index++] = new Event(screen, Event.VIEW_PROFILE, screen.strings.translate("%TXT_VIEW_PROFILE%"), contact);
			}
		}
		if (canConference) {
			if (isGroupChat) {
				items[index++] = new Event(screen, Event.START_CONFERENCE, screen.strings.translate("%TXT_INVITE%"));
			} else {
				items[index++] = new Event(screen, Event.START_CONFERENCE, screen.strings.translate("%TXT_STARTCONFERENCE%"));
			}
		}
		items[index] = new Event(screen, Event.CLOSE_CHAT, screen.strings.translate("%TXT_CLOSE_CHAT%"));
		screen.commandBar.setCommand(0, screen.strings.translate("%TXT_OPTIONS%"), -1, items);
		// Second-slot priority: an image not yet loaded, then a focused lifestream entry, then
		// send when direct input has typed text, else chat.
		if (screen.focusedPanel instanceof ClickableItem && !((ClickableItem) screen.focusedPanel).isLoaded()) {
			screen.commandBar.setCommand(1, screen.strings.translate("%TXT_DOWNLOAD%"), Event.DOWNLOAD_IMAGE, null);
		} else if (entry != null) {
			screen.commandBar.setCommand(1, screen.strings.translate("%TXT_VIEW_LIFESTREAM_DETAILS%"), Event.VIEW_LIFESTREAM_DETAILS, null, entry);
		} else if (directInput && conversation instanceof GroupConversation && !((GroupConversation) conversation).getInput().isEmpty()) {
			screen.commandBar.setCommand(1, screen.strings.translate("%TXT_SEND%"), Event.SEND_MESSAGE, null);
		} else {
			screen.commandBar.setCommand(1, screen.strings.translate("%TXT_CHAT%"), Event.CHAT, null);
		}
		// With direct input and no lifestream entry the third slot deletes messages; otherwise it
		// invites in a group chat with conference support, else closes the chat.
		if (screen.app.getSettings().isDirectTextInput() && entry == null) {
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_DELETE%"), Event.DELETE_MESSAGES, null);
			return;
		}
		if (canConference) {
			if (isGroupChat) {
				screen.commandBar.setCommand(2, screen.strings.translate("%TXT_INVITE%"), Event.START_CONFERENCE, null);
				return;
			}
			screen.commandBar.setCommand(2, screen.strings.translate("%TXT_CLOSE_CHAT%"), Event.CLOSE_CHAT, null);
			return;
		}
		screen.commandBar.setCommand(2, screen.strings.translate("%TXT_CLOSE_CHAT%"), Event.CLOSE_CHAT, null);
	}
	
	/**
	 * Package-level static accessors give bindings and builders in this package the private
	 * account list, command bar, focus and application.
	 */
	static AccountListController accountListOf(MainScreen screen) {
		return screen.accountList;
	}
	
	static CommandBar commandBarOf(MainScreen screen) {
		return screen.commandBar;
	}
	
	static Node focusedPanelOf(MainScreen screen) {
		return screen.focusedPanel;
	}
	
	static MessengerApp appOf(MainScreen screen) {
		return screen.app;
	}
	
	/**
	 * The text, property and theme singleton; texts is the same object under the name the menu
	 * builders use.
	 */
	final Resources strings = Resources.getInstance();
	final Resources texts = this.strings;
	/**
	 * The listener of the lifestream panel: the application's display manager.
	 */
	private DisplayContext host;
	
	/**
	 * These delegate to the accessors above under the names other classes call.
	 */
	static AccountListController getNotifierOf(MainScreen screen) {
		return accountListOf(screen);
	}
	
	static CommandBar getCommandBarOf(MainScreen screen) {
		return commandBarOf(screen);
	}
	
	static Node getFocusedPanelOf(MainScreen screen) {
		return focusedPanelOf(screen);
	}
	
	static MessengerApp getAppOf(MainScreen screen) {
		return appOf(screen);
	}
	
	/**
	 * Entry point used by bindings to rebuild commands; the binding supplies defaults for some
	 * lifestream cases.
	 */
	static void updateCommands(MainScreen screen, ScreenTask binding) {
		populateCommands(screen, binding);
	}
	
	/**
	 * The canvas was shown again or changed its size: everything is laid out anew.
	 */
	public final void onHide() {
		this.onShow();
	}
	
	/**
	 * Re-runs onShow so the active panel and background fit the new canvas size.
	 */
	public final void onResize() {
		this.onShow();
	}
}
