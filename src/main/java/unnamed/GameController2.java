/*
 * Runs the game's online profile and leaderboard screens and their network exchange with a ratings
 * server. The UI thread calls update() and paint() each frame, and both switch on stateCode. Menu
 * choices call sendRequest(), which serializes a binary request and starts run() on a new thread.
 * That thread posts the request, reads the status code and hands the body to parseResponse().
 * parseResponse() fills the shared static profile arrays and sets status and subState. The next
 * update() sees busy cleared with pendingAction still set, picks the result screen and then clears
 * all three. Profile data and the avatar spritesheet persist in RMS through saveRecords() and
 * loadRecords().
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import phone.Midlet;

/**
 * All state is static, so the UI thread and the request thread share it. The one Runnable instance
 * exists only so each request can start a new Thread on run().
 */
public final class GameController2  implements Runnable
{
    
    /**
     * Posted to in run(). initMenus() replaces it when the MIDlet defines a "Ratings-Url"
     * property.
     */
    private static String serverUrl = GameController.ratingsUrl;
    /**
     * First int of every request body, written before the request code.
     */
    private static int protocolVersion = 23;
    
    // Sent in the footer of every request
    public static int seriesId = 0;

    // Sent in the footer of every request
    public static int avatarsId = 100;

    // Provider code from the MIDlet "Provider-Code" property
    private static int providerCode = 1;

    // First rank number on the current leaderboard page
    private static int pageOffset = 0;
    
    // Number of leaderboard rows received in the last response (at most 10)
    private static int pageCount = 0;
    
    // Active HTTP connection to the ratings server
    private static HttpConnection connection = null;
    
    // Request code being executed
    private static int pendingAction = 0;
    
    // Result code of the last request (0 = success)
    private static int status = 0;
    
    // Result sub-code sent by the server
    private static int subState = 0;
    
    // If true, a game-state upload (request 60) is sent on the next update
    private static boolean pendingSave = false;

    // Set while an upload that marks the game as saved is in progress
    private static boolean skipSave = false;
    
    // Serialized HTTP request payload
    private static byte[] requestBody = null;

    // Body of the last HTTP response
    private static byte[] responseBody = null;
    
    // True from sending an HTTP request until its thread ends
    public static boolean busy = false;
    
    // System.currentTimeMillis() when the current request started (0 = idle)
    private static long requestStartTime = 0L;
    
    /**
     * Not read or written by any method here.
     */
    private static boolean paused = false;
    
    // State to return to after the status screen
    private static byte returnState = 100;

    // Menu to return to after the status screen
    private static ScrollList returnMenu = null;

    // Selection of returnMenu to restore on return
    private static byte cursorIndex = 0;

    // State to return to from the leaderboard
    private static byte nextState = 0;
    
    // Player name shown above the main menu
    private static FontText nameLabel = null;
    
    // Title of the leaderboard screen
    private static FontText boardTitle = null;
    
    // Title of the avatar picker
    private static FontText hintLabel = null;

    // Text entry fields: [0] = name, [1] = id, [2] = age
    private static HintPanel[] answerFields = null;

    // Index of the focused entry field; answerFields.length = sound toggle
    private static int selectedField = 0;
    
    /**
     * Initial text of the name field. loadRecords(false) copies it from the stored profile when
     * that profile has a server id.
     */
    private static String playerName = "";

    /**
     * Set from the age field on submit, and -1 when the text does not parse. The age field starts
     * empty unless the value is positive.
     */
    private static short playerAge = -1;
    
    // Current sound toggle state (true = sound on)
    private static boolean soundOn = true;
    
    // Sound on/off option on the profile entry screen
    private static ScrollList soundMenu = null;
    
    // Current state code for the main dispatch
    private static byte stateCode = 100;
    
    // Menu receiving input in the current state
    private static ScrollList activeMenu = null;
    
    /**
     * Items 0 to 6 map to the cases of the main-menu switch in update(). Item 0 opens profile
     * entry and is disabled once a server id exists.
     */
    private static ScrollList mainMenu = null;

    // Menu shown while a request is running
    private static ScrollList busyMenu = null;

    // Status message screen
    private static ScrollList infoMenu = null;

    // Yes/No confirmation menu
    private static ScrollList confirmMenu = null;
    
    // Best players menu
    private static ScrollList rankMenu = null;

    /**
     * Shared text table taken from GameController.sprites. Every caption and menu item here is an
     * index into it.
     */
    private static FontText[] labels = null;

    // Sole instance used for the network thread
    private static GameController2 instance = null;

    // If true, the status screen offers a link to the WAP site
    private static boolean pendingRedirect = false;
    
    // Index 0 = own profile, 1..10 = leaderboard rows
    private static String[] profileNames = new String[11];
    
    /**
     * Own profile only. Sent as the second string of request 11.
     */
    private static String[] profileIds = new String[1];
    
    /**
     * Index 0 holds the age sent at registration. The other slots are only reset.
     */
    private static short[] profileAges = new short[11];
    
    /**
     * Own sound preference, sent as the last field of request 11 and persisted.
     */
    private static boolean[] profileSounds = new boolean[1];
    
    // Server-side profile ids (0 = not registered)
    private static int[] profileServerIds = new int[11];
    
    /**
     * Avatar cell per profile. Index 0 is the own choice sent by request 40, and 1 to 10 come from
     * leaderboard rows.
     */
    private static int[] profileAvatarIndex = new int[11];
    
    /**
     * Index 0 is recomputed from GameController.computeRating() on every profile save. Indexes 1
     * to 10 hold received leaderboard scores.
     */
    private static int[] profileScores = new int[11];
    
    /**
     * Sent with request 20, replaced by a request 70 download, and read for leaderboard rows.
     */
    private static int[] profileLevels = new int[11];
    
    // Achievement bitmask
    public static int[] profileBits = new int[11];
    
    /**
     * Persisted with the profile. resetProfile() sets it to false for index 0.
     */
    private static boolean[] profileFlags = new boolean[1];
    
    /**
     * Set after a successful score upload (20) or state download (70), and persisted.
     */
    private static boolean[] profileLoaded = new boolean[1];

    // Index of the active profile
    private static int profileIndex = 0;
    
    /**
     * Received together with a new avatar spritesheet, sent in every request footer and persisted.
     */
    private static int playCount = 0;
    
    // Avatar spritesheet PNG bytes
    private static byte[] avatarBytes = null;
    
    // Avatar spritesheet image
    private static Image avatarImage = null;

    // Avatar cell dimensions and number of cells
    private static int avatarWidth = 0, avatarHeight = 0, avatarFrames = 0;
    
    /**
     * Sent in every footer. parseResponse() resets it to 0 after any parsed response that is not a
     * best-players page (80 to 85).
     */
    public static int syncCounter = 0;
    
    /**
     * Four persisted values. resetGame() restores them to 0, 1, 2, 3.
     */
    public static int[] settings = new int[4];
    
    // Link received from the server
    private static String serverLink = "";

    // Message text received from the server
    private static String serverMessage = "";

    // Label showing the server message
    private static FontText messageLabel = null;

    // True until the server message has been shown once
    private static boolean messageUnseen = true;

    // True while the server message or a status screen is shown
    private static boolean waitingResult = false;

    // True once the server link has been opened
    private static boolean linkOpened = false;

    /**
     * paint() clamps it to 0..pageCount-maxVisLines. After requests 90 and 91 it starts at the own
     * row.
     */
    private static int scrollOffset = 0;    // first visible leaderboard row

    // Pre-formatted leaderboard row labels: [N.][name][score]
    private static FontText[][] rows = null;
    
    // Achievement bits per leaderboard row
    private static int[] rowFlags = null;

    // Avatar index under the picker cursor
    private static int avatarIndex = 1;
    
    // Avatar grid: cursor, first visible row, grid size and position
    private static int gridRow = 0, gridCol = 0, scrollTop = 0, totalRows = 1, gridCols = 1, visibleRows = 1, gridX = 0, gridY = 0, gridRight = 0;

    /**
     * Only initMenus() creates the instance.
     */
    private GameController2() {
	}

    /** Initialize all menus and labels. */
    public static void initMenus() {
		// All indexes into labels below refer to this shared text table.
		labels = GameController.sprites;
		
		// Read provider code from MIDlet application properties
		String pc;
		// A missing or non-numeric property leaves the provider code at 1, because the parse
		// exception is swallowed.
		if ((pc = Midlet.instance.getAppProperty("Provider-Code")) != null && pc != "") {
			try { providerCode = Integer.parseInt(pc); }
			catch (Exception e) {	}
		}
		// The ratings and billing services, when the MIDlet names others than the defaults
		if ((pc = Midlet.instance.getAppProperty("Ratings-Url")) != null) serverUrl = GameController.ratingsUrl = pc;
		// Overrides the billing endpoint held by ItemCatalog, the same way the ratings URL is
		// overridden above.
		if ((pc = ((MIDlet) Midlet.instance).getAppProperty("Billing-Url")) != null) ItemCatalog.billingUrl = pc;
		
		// Must exist before any sendRequest(), which starts a Thread on this instance.
		instance = new GameController2();
		
		activeMenu = mainMenu = new ScrollList(new FontText[] {
				labels[45], labels[46], labels[47], labels[48],
				labels[49], labels[50], labels[51]});
		
		rankMenu = new ScrollList(new FontText[] {
				labels[75], labels[76], labels[77]});
		rankMenu.setHeader(labels[50]);
		rankMenu.setOrigin((short) -1, (short) -2);
		
		// A registered player cannot pick "register" again, so the cursor starts on item 1.
		if (profileServerIds[0] != 0) {
			mainMenu.disableItem(0, false);
			mainMenu.select(1);
		}
		mainMenu.setOrigin((short) -1, (short) -2);
		// Its one item is the cancel entry. Accepting it in state 104 closes the connection.
		busyMenu = new ScrollList(new FontText[] { labels[12] });
		busyMenu.setHeader(labels[52]);
		busyMenu.setOrigin((short) -1, (short) -2);
		infoMenu = new ScrollList(new FontText[] {  labels[13] });
		infoMenu.setOrigin((short) -1, (short) -2);
		confirmMenu = new ScrollList(new FontText[] { labels[9], labels[10] });
		confirmMenu.setOrigin((short) -1, (short) -2);
		hintLabel = labels[54];
		// Entry fields: [0]=name [1]=id [2]=age
		answerFields = new HintPanel[3];
		// Name and id fields are half the screen wide. The age field is three line heights wide
		// and starts empty unless a positive age is known.
		answerFields[0] = new HintPanel(playerName, Screen.screenWidth >> 1, 8, false);
		answerFields[1] = new HintPanel("", Screen.screenWidth >> 1, 8, false);
		answerFields[2] = new HintPanel(
				(playerAge > 0 ? "" + playerAge : ""), FontText.lineHeight * 3, 2, true);
		
		// Sound on/off option
		soundMenu = new ScrollList(new FontText[] {labels[74] });
		// Choice 0 means sound on and choice 1 means off, matching the read in the profile-entry
		// state.
		soundMenu.setChoices(0, new FontText[] { labels[71], labels[72] });
		if (!soundOn)
		{
			soundMenu.setChoiceIndex(0, 1);
		}
		// Frees the temporary arrays used while building the menus.
		System.gc();
	}

	/**
	 * Set the active state and menu for the main dispatch.
	 * @param newState The state code
	 * @param newMenu The ScrollList to set as the active menu
	 */
	private static void setState(byte newState, ScrollList newMenu) {
		// Other code switches the screen only through this method or through a direct stateCode
		// change.
		stateCode = newState;
		activeMenu = newMenu;
	}
	
	/**
	 * Runs once per frame on the UI thread. It first turns a finished request into a result
	 * screen, then routes keys to the current state. The action flag is copied and cleared at
	 * once, so every branch below sees this frame's back or menu press exactly once.
	 */
	public static void update() {

		boolean action;
    	if (action = KeyInput.action)
    	{
    		KeyInput.action = false;
    	}
		// Handle pending HTTP response first (before any input processing)
		if (!waitingResult) {
			// Show the server message once
			if (messageUnseen && !linkOpened && !busy && status == 0 && !serverLink.equals("") && !serverMessage.equals("")) {
				// Saves the current state and menu so the message screen can return to them.
				KeyInput.releaseLastKey();
				returnMenu = activeMenu;
				returnState = stateCode;
				messageLabel = new FontText(serverMessage + " " + serverLink);
				// Wraps the text to the screen width minus two spaces, then lays it out again at
				// the widest line it produced so drawing can centre it.
				messageLabel.layout(Screen.screenWidth - (FontText.spaceWidth << 1), 0);
				messageLabel.layout(messageLabel.maxLineWidth, 0);
				setState((byte) 109, null);
				messageUnseen = false;
				// waitingResult blocks this whole result block until state 109 or 105 releases it.
				waitingResult = true;
				return;
			}
			// busy is set by sendRequest() before the thread starts, so the busy screen appears on
			// the first frame of a request.
			if (busy) {
				setState((byte) 104, busyMenu);
				busyMenu.select(0);
				// Cancel stuck request after 2 minutes
				if (requestStartTime != 0L && System.currentTimeMillis() - requestStartTime > 120000L) {
					requestStartTime = 0L;
					closeConnection();
					status = 130;
				}
			} else if (pendingAction != 0) {
				// Response completed — process result
				boolean showStatus = true;
				// Status is 0 on success, 110 for HTTP or I/O failure, 120 for a user cancel, 130
				// for a timeout, 140 for a parse failure and 150 for a state that failed to load.
				// Codes other than 120 and 150 also offer the redirect link.
				if (status != 0) {
					// Error screen based on type
					if (status == 120)
					{
						infoMenu.setHeader(labels[58]);
					}
					else if (status == 150)
					{
						infoMenu.setHeader(labels[68]);
					}
					else
					{
						infoMenu.setHeader(labels[53]);
						pendingRedirect = true;
					}
					infoMenu.setOrigin((short) -1, (short) -2);
					// A failed registration must not leave a half-set server id, or the menu would
					// treat the player as registered.
					if (pendingAction == 10 || pendingAction == 11) {
						// Registration failed — forget the profile id
						profileServerIds[0] = 0;
						nameLabel = null;
					}
					returnState = 100;
					returnMenu = mainMenu;
					cursorIndex = 0;
				} else {
					// Process successful response based on result sub-code
					switch (subState) {
					case 0: {
						// Request 60 uploads the game state. When skipSave is set the upload came
						// from the automatic chain after a download (70), and the local data
						// stays.
						if (pendingAction == 60)
						{
							if (skipSave)
							{
								skipSave = false;
							}
							else
							{
								// After a confirmed upload the local profile record is overwritten
								// with an empty record and the game is reset.
								infoMenu.setHeader(labels[69]);
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(bos);
								RecordStore rs = null;
								try
								{
									// Clear profile data in RMS
									byte[] emptyData = new byte[0];
									rs = RecordStore.openRecordStore("profiles", true);
									try
									{
										// Record 1 is the only record used. setRecord fails when
										// the store is new, so addRecord creates it instead.
										rs.setRecord(1, emptyData, 0, emptyData.length);
									} catch (Exception e)
									{
										try
										{
											rs.addRecord(emptyData, 0, emptyData.length);
										} catch (Exception ex)	{}
									}
								} catch (Exception e)  {	
								} finally
								{
									try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex)	{}
									try { dos.close(); } catch (Exception ex)	{}
									try { bos.close(); } catch (Exception ex)	{}
									System.gc();
								}
								GameController.resetGame();
							}
							infoMenu.setOrigin((short) -1, (short) -2);
							returnState = 100;
							returnMenu = mainMenu;
						} else if (pendingAction == 70) {	
							// A successful download queues an automatic upload (60) for the end of
							// this update. The status screen is held back until that upload
							// finishes and reuses the header set here.
							pendingSave = true;
							showStatus = false;
							GameController.needsRedraw = false;
							if (skipSave)
							{
								skipSave = false;
							}
							infoMenu.setHeader(labels[59]);
							infoMenu.setOrigin((short) -1, (short) -2);
							returnState = 100;
							returnMenu = mainMenu;
						} else if (pendingAction == 80 || pendingAction == 82 || pendingAction == 83
								|| pendingAction == 81 || pendingAction == 84 || pendingAction == 85
								|| pendingAction == 90 || pendingAction == 91) {
							// Leaderboard received — show it
							setState((byte) 103, null);
							showStatus = false;
							if (avatarImage == null)
							{
								// Reload avatar from RMS if cleared
								loadRecords(true);
							}
							buildRows();
						} else {
							// Default — return to main menu
							setState((byte) 100, mainMenu);
							showStatus = false;
						}
						break;
					}
					// Registration accepted. When a spritesheet is available the status screen
					// returns to the avatar picker, starting on avatar 1.
					case 10: {
						infoMenu.setHeader(labels[60]);
						infoMenu.setOrigin((short) -1, (short) -2);
						if (avatarImage == null)
						{
							// Reload avatar from RMS if cleared
							loadRecords(true);
						}
						if (profileServerIds[0] != 0) {
							mainMenu.disableItem(0, false);
							mainMenu.select(1);
							if (avatarImage != null) {
								// Continue to the avatar picker
								computeGrid();
								returnState = 102;
								returnMenu = null;
								avatarIndex = 1;
							} else {
								returnState = 100;
								returnMenu = mainMenu;
							}
							nameLabel = new FontText(profileNames[0]);
						}
						break;
					}
					case 20: {
						mainMenu.disableItem(0, false);
						mainMenu.select(1);
						infoMenu.setHeader(labels[61]);
						infoMenu.setOrigin((short) -1, (short) -2);
						returnState = 100;
						returnMenu = mainMenu;
						if (profileServerIds[0] != 0) {
							nameLabel = new FontText(profileNames[0]);
						}
						break;
					}
					// The server rejected the profile. The id is forgotten and the status screen
					// returns to the entry form (101).
					case 40: {
						infoMenu.setHeader(labels[62]);
						infoMenu.setOrigin((short) -1, (short) -2);
						returnState = 101;
						returnMenu = null;
						profileServerIds[0] = 0;
						nameLabel = null;
						break;
					}
					// For these codes a leaderboard around the own position (90) is requested at
					// once. The return skips the clearing below, because sendRequest() has already
					// replaced pendingAction.
					case 110:
					case 120: {
						KeyInput.releaseLastKey();
						sendRequest(90);
						return;
					}
					case 210: {
						infoMenu.setHeader(labels[63]);
						infoMenu.setOrigin((short) -1, (short) -2);
						returnState = 100;
						returnMenu = mainMenu;
						break;
					}
					default:
						break;
					}
				}
				// Only results that did not switch the screen themselves show the status screen.
				if (showStatus) {
					// Show the status screen
					setState((byte) 105, infoMenu);
				}
				// Clear pending action
				pendingAction = 0;
				subState = 0;
				status = 0;
			}
			// Execute pending save operation
			if (pendingSave) {
				sendRequest(60);
			}
		}
		// Process keyboard/touch input
		boolean accepted = false;
		if (activeMenu != null) {
			accepted = KeyInput.fire || KeyInput.anyKey;
			KeyInput.fire = false;
			KeyInput.anyKey = false;
			KeyInput.menu = false;
			// Up and down only move the menu cursor when no key was accepted this frame.
			if (!accepted) {
				// Normal menu navigation
				activeMenu.handleInput();
			} else {
				GameController.needsRedraw = true;
			}
		}
		switch (stateCode) {
		// Main menu
		case 100: {
			// Every item except the best-players menu (5) needs a server id. Without one it opens
			// profile entry (101).
			if (accepted) {
				switch (mainMenu.getSelected()) {
				case 0: {
					setState((byte) 101, null);
					break;
				}
				// Avatar picker
				case 1: {
					KeyInput.releaseLastKey();
					if (avatarImage == null)
						loadRecords(true);
					if (profileServerIds[0] != 0) {
						if (avatarImage != null) {
							computeGrid();
							// Places the grid cursor on the saved avatar. For example, index 7
							// with 5 columns gives row 1, column 1.
							avatarIndex = profileAvatarIndex[0];
							gridRow = (avatarIndex - 1) / gridCols;
							gridCol = (avatarIndex - 1) % gridCols;
							setState((byte) 102, null);
						}
					} else
						setState((byte) 101, null);
					break;
				}
				case 2: {
					if (profileServerIds[0] != 0) {
						// Save current state first
						saveRecords(false);
						boardTitle = labels[51];
						sendRequest(20);
						nextState = 100;
						returnMenu = mainMenu;
						cursorIndex = (byte) mainMenu.getSelected();
					} else
						setState((byte) 101, null);
					break;
				}
				// Confirmation state 107 leads to an upload (60). State 106 below leads to a
				// download (70).
				case 3: {
					if (profileServerIds[0] != 0) {
						setState((byte) 107, confirmMenu);
						confirmMenu.setHeader(labels[64]);
						confirmMenu.setOrigin((short) -1, (short) -2);
						confirmMenu.select(0);
					} else
						setState((byte) 101, null);
					break;
				}
				case 4: {
					if (profileServerIds[0] != 0) {
						setState((byte) 106, confirmMenu);
						confirmMenu.setHeader(labels[65]);
						confirmMenu.setOrigin((short) -1, (short) -2);
						confirmMenu.select(0);
					} else
						setState((byte) 101, null);
					break;
				}
				// Best players menu
				case 5: {
					setState((byte) 110, rankMenu);
					break;
				}
				case 6: {
					if (profileServerIds[0] != 0) {
					sendRequest(90);
					nextState = 100;
					returnMenu = mainMenu;
					cursorIndex = (byte) mainMenu.getSelected();
					boardTitle = labels[51];
					} else
					{
						setState((byte) 101, null);
					}
					break;
				}
				default:
					break;
				}
				return;
			}
			// Back on the main menu leaves this module for GameController state 8.
			if (action)
			{
				GameController.setState((byte) 8,
						GameController.mainMenuList);
				mainMenu.select(0);
				return;
			}
			break;
		}
		// Profile entry screen: [0] name, [1] id, [2] age, then the sound toggle
		case 101: {
			// Only the focused text field receives per-frame input.
			int k = answerFields.length;
			while (--k >= 0) {
				if (selectedField == k) {
					answerFields[k].update();
				}
			}
			// Navigate fields with UP/DOWN (only when not editing text)
			if (selectedField < 0 || selectedField >= answerFields.length || !HintPanel.isToggled()) {
				if (KeyInput.up) {
					KeyInput.up = false;
					if (--selectedField < 0)
						selectedField = answerFields.length;
				} else if (KeyInput.down) {
					KeyInput.down = false;
					if (++selectedField > answerFields.length)
						selectedField = 0;
				}
			}
			// This branch runs on fire, or when no other key was pressed this frame. Other keys
			// fall through to the clearing below, which consumes them after the field has used
			// them.
			if (KeyInput.fire || !KeyInput.anyKey && !KeyInput.left && !KeyInput.right) {
				// FIRE validates and sends the entered profile
				if (KeyInput.fire) {
					KeyInput.fire = false;
					KeyInput.anyKey = false;
					KeyInput.menu = false;
					KeyInput.releaseLastKey();
					// Validate: name and id 3..8 chars, age 1..2 chars
					if (answerFields[0].text.length() >= 3 && answerFields[0].text.length() <= 8
							&& answerFields[1].text.length() >= 3
							&& answerFields[1].text.length() <= 8
							&& answerFields[2].text.length() > 0
							&& answerFields[2].text.length() <= 2) {
						try {
							playerAge = Short.parseShort(answerFields[2].text);
						} catch (Exception e) {
							playerAge = -1;
						}
						// Re-registering an existing profile first resets slot 0, so no old scores
						// or avatar carry over.
						if (profileServerIds[0] != 0)
							resetProfile();
						// Save profile data
						profileNames[0] = answerFields[0].text;
						profileIds[0] = answerFields[1].text;
						profileAges[0] = playerAge;
						profileSounds[0] = soundOn;
						// Registration always starts with no server id. parseResponse() stores the
						// id sent back by the server.
						profileServerIds[0] = 0;
						sendRequest(11);
						return;
					}
					// Validation failed — show hint
					KeyInput.releaseLastKey();
					infoMenu.setHeader(labels[66]);
					infoMenu.setOrigin((short) -1, (short) -2);
					returnState = 101;
					returnMenu = null;
					setState((byte) 105, infoMenu);
					return;
				}
				// Back returns to the main menu, except when the last key was the delete key.
				if (action && KeyInput.lastKey != Screen.deleteKeyCode)
				{
					setState((byte) 100, mainMenu);
					return;
				}
				break;
			}
			KeyInput.right = false;
			KeyInput.left = false;
			KeyInput.menu = false;
			KeyInput.anyKey = false;
			KeyInput.releaseLastKey();
			// Read the sound toggle
			if (selectedField == answerFields.length) {
				soundOn = soundMenu.getChoiceIndex(0) == 0;
				return;
			}
			break;
		}
		// Avatar picker grid
		case 102: {
			// The cursor is kept inside 0..totalRows-1 and 0..gridCols-1 here. paint() then clamps
			// the derived index to the existing frames.
			if (KeyInput.up) {
				KeyInput.up = false;
				if (gridRow > 0)
					gridRow--;
			} else if (KeyInput.down) {
				KeyInput.down = false;
				if (gridRow + 1 < totalRows)
					gridRow++;
			} else if (KeyInput.left) {
				KeyInput.left = false;
				if (gridCol > 0)
					gridCol--;
			} else if (KeyInput.right) {
				KeyInput.right = false;
				if (gridCol + 1 < gridCols)
					gridCol++;
			}
			// FIRE confirms avatar selection
			if (KeyInput.fire) {
				KeyInput.fire = false;
				KeyInput.anyKey = false;
				KeyInput.menu = false;
				KeyInput.releaseLastKey();
				// Stored locally before request 40 sends it. The avatar-index section of the
				// response can replace it.
				profileAvatarIndex[0] = avatarIndex;
				sendRequest(40);
				return;
			}
			if (action) {
				setState((byte) 100, mainMenu);
				mainMenu.select(1);
				return;
			}
			break;
		}
		// Leaderboard
		case 103: {
			// Scrolling has no bounds here. paint() clamps scrollOffset every frame.
			if (KeyInput.up) {
				KeyInput.up = false;
				--scrollOffset;
			} else if (KeyInput.down) {
				KeyInput.down = false;
				++scrollOffset;
			}
			if (action) {
				// Returns to the screen that requested the leaderboard: the main menu or the
				// best-players menu, with the earlier cursor restored.
				setState(nextState, returnMenu);
				if (returnMenu != null) {
					returnMenu.select(cursorIndex);
					return;
				}
			}
			break;
		}
		// Request running — a key press cancels it
		case 104: {
			// Closing the connection makes the request thread fail. closeConnection() records
			// status 120, which the next update shows as cancelled.
			if (accepted) {
				closeConnection();
				return;
			}
			break;
		}
		// Status screen
		case 105: {
			// On an error status, back opens the WAP site and stops the main loop if the platform
			// accepts the URL. Any other accepted key returns to the saved state.
			if (action && pendingRedirect) {
				KeyInput.action = false;
				KeyInput.releaseLastKey();
				pendingRedirect = false;
				if (Midlet.openUrl("http://wap.example/gprsjava/")) {
					Midlet.stopLoop();
					return;
				}
			} else if (accepted) {
				setState(returnState, returnMenu);
				if (returnMenu != null) {
					returnMenu.select(cursorIndex);
				}
				// Releases the result gate so further responses and the server message can be
				// handled.
				waitingResult = false;
				pendingRedirect = false;
			}
			break;
		}
		// Confirms a game-state download (request 70). Afterward the main-menu cursor returns to
		// item 4.
		case 106: {
			if (accepted) {
				if (confirmMenu.getSelected() == 0) { // Yes
					sendRequest(70);
					cursorIndex = 4;
					return;
				}
				else { // No
					setState((byte) 100, mainMenu);
					return;
				}
			} else if (KeyInput.fire) {
                KeyInput.fire = false;
                KeyInput.anyKey = false;
                KeyInput.menu = false;
                sendRequest(70);
                cursorIndex = 4;
                return;
            }
			else if (action) {
                setState((byte) 100, mainMenu);
                return;
            }
			break;
		}
		// Confirms a game-state upload (request 60). Afterward the main-menu cursor returns to
		// item 3.
		case 107: {
			if (accepted) {
				if (confirmMenu.getSelected() == 0) { // Yes
					sendRequest(60);
					cursorIndex = 3;
					return;
				}
				else { // No
					setState((byte) 100, mainMenu);
					return;
				}
			} else if (KeyInput.fire) {
                KeyInput.fire = false;
                KeyInput.anyKey = false;
                KeyInput.menu = false;
                sendRequest(60);
                cursorIndex = 3;
                return;
            }
			else if (action) {
                setState((byte) 100, mainMenu);
                return;
            }
			break;
		}
		// Server message screen
		case 109: {
			if (action) {
				waitingResult = false;
				setState(returnState, returnMenu);
				return;
			}
			if (KeyInput.fire) {
				KeyInput.fire = false;
				KeyInput.anyKey = false;
				KeyInput.menu = false;
				KeyInput.releaseLastKey();
				waitingResult = false;
				// Records are saved with linkOpened set before the URL is opened, so the message
				// is not offered again after a restart.
				linkOpened = true;
				saveRecords(false);
				if (Midlet.openUrl(serverLink)) {
					Midlet.stopLoop();
					return;
				}
				setState(returnState, returnMenu);
				return;
			}
			break;
		}
		// Best players menu
		case 110: {
			if (accepted) {
				// Best-players menu items 0, 1 and 2 send requests 82, 83 and 80.
				switch (rankMenu.getSelected()) {
				case 0:
					sendRequest(82);
					break;
				case 1:
					sendRequest(83);
					break;
				case 2:
					sendRequest(80);
					break;
				default:
					throw new RuntimeException("Best players: unknown action");
				}
				// The leaderboard returns here with the cursor on the item that was chosen.
				nextState = 110;
				returnMenu = rankMenu;
				cursorIndex = (byte) rankMenu.getSelected();
				boardTitle = labels[50];
				return;
			}
			if (action) {
				setState((byte) 100, mainMenu);
				return;
			}
			break;
		}
		default:
			break;
		}
	}
	/** Render the current screen. */
	public static void paint(Graphics g) {
		switch (stateCode) {
		// Main menu — show player name, avatar and medals if registered
		case 100: {
			mainMenu.setOrigin((short) -1, (short) -2);
			if (profileServerIds[0] != 0) {
				if (nameLabel == null)
					nameLabel = new FontText(profileNames[0]);
				nameLabel.draw(g, (Screen.screenWidth - nameLabel.getWidth()) >> 1, FontText.lineHeight >> 1);
				// The avatar record is decoded lazily, since saveRecords(true) keeps only the PNG
				// bytes in RMS and drops the image.
				if (avatarImage == null)
				loadRecords(true);
				if (avatarImage != null) {
					// Avatar: centered below name
					int ax = (Screen.screenWidth - avatarWidth) >> 1;
					int ay = FontText.lineHeight << 1;
					// Cells are laid out left to right across the sheet. With 32-pixel cells on a
					// 128-pixel sheet, index 5 gives x = 160 % 128 = 32 and y = 160 / 128 * 32 =
					// 32.
					int colpx = (avatarWidth * profileAvatarIndex[0])
							% avatarImage.getWidth();
					int rowpx = (avatarWidth * profileAvatarIndex[0])
							/ avatarImage.getWidth()
							* avatarHeight;
					GameCanvas.drawRegion(g, avatarImage, colpx, rowpx, avatarWidth,
							avatarHeight, 0, ax, ay, 0);
					g.setColor(10937561);
					g.drawRect(ax-2, ay-2, avatarWidth+4,
							avatarHeight+4);
					g.setColor(10937561);
					g.drawRect(ax-1, ay-1, avatarWidth+2,
							avatarHeight+2);
					// Achievement medals below avatar
					int cnt = 0;
					int i = 6;
					while (--i >= 0) {
						if (((1 & (profileBits[profileIndex] >> i)) == 1))
							++cnt;
					}
					
					int mx = (Screen.screenWidth - (cnt * (GameController.medalsImage.frameWidthOf(0)+1))) >> 1;
					int it = 0;
					for (byte k = 0; k < 6; ++k) {
						if (((1 & (profileBits[profileIndex] >> k)) == 1)) {
							GameController.medalsImage.frame = k;
							GameController.medalsImage.offsetX = mx + (it * (GameController.medalsImage.frameWidthOf(0)+1));
							GameController.medalsImage.offsetY = ay + avatarHeight;
							GameController.medalsImage.draw(g);
							it++;
						}
					}
				}
			}
			mainMenu.paintItems(g, true, true);
			GameController.drawBottomBar(g, 7, 8);
			return;
		}
		// Profile entry screen
		case 101: {
			int i;
			labels[45].draw(g, (Screen.screenWidth - labels[45].getWidth()) >> 1, FontText.lineHeight >> 1);
			// Each of the three fields takes three font heights. The caption is drawn at the top
			// of its block and the field starts innerHeight below. The sound row follows the third
			// block.
			int spacing = (FontText.fontHeight * 3);
			int innerHeight = (FontText.lineHeight + (FontText.lineHeight >> 2));
			int totalHeight = answerFields.length * spacing + innerHeight;
			int topY = (Screen.screenHeight - totalHeight) >> 1;
			int soundY = topY + (spacing * 3);
			// Touch: focus field or select sound toggle
			if (Screen.useSoftkeys && !HintPanel.isToggled()) {
				i = answerFields.length;
				while (--i >= 0) {
					// A touch focuses the field whose input line is under it, or the sound row,
					// and then consumes the touch.
					if (KeyInput.touchState == 2) {
						if (KeyInput.touchY > topY + (spacing * i) + innerHeight
								&& KeyInput.touchY < topY + (spacing * i) + innerHeight + FontText.fontHeight
								&& selectedField != i) {
							// Touch focuses text field
							selectedField = i;
							KeyInput.touchState = 0;
							break;
						}
						// Sound toggle row
						if (KeyInput.touchY > soundY
								&& KeyInput.touchY < soundY + FontText.lineHeight
								&& selectedField != answerFields.length) {
							selectedField = answerFields.length;
							KeyInput.touchState = 0;
							break;
						}
					}
				}
			}
			// Field captions
			labels[56].draw(g, (Screen.screenWidth - labels[56].getWidth()) >> 1, topY);
			labels[57].draw(g, (Screen.screenWidth - labels[57].getWidth()) >> 1, topY + spacing);
			labels[73].draw(g, (Screen.screenWidth - labels[73].getWidth()) >> 1, topY + (spacing << 1));
			soundMenu.setOrigin((short) -1, (short) soundY);
			soundMenu.paintItems(g, true, !HintPanel.isToggled());
			if (selectedField == answerFields.length) {
				g.setColor(16711680);
				g.drawRect(0, soundY, Screen.screenWidth - 1, FontText.lineHeight);
			}
			int fieldsY = topY + innerHeight;
			i = answerFields.length;
			while (--i >= 0) {
				answerFields[i].drawField(g, true,
						(Screen.screenWidth - answerFields[i].width) >> 1,
						fieldsY + (spacing * i), selectedField == i);
			}
			GameController.drawBottomBar(g, 13, 12);
			// Editor of the active text field
			if (HintPanel.isToggled()) {
				answerFields[selectedField]
						.drawKeyboard(g, fieldsY + (spacing * selectedField));
				return;
			}
			break;
		}
		// Avatar picker grid
		case 102: {
			hintLabel.draw(g, (Screen.screenWidth - hintLabel.getWidth()) >> 1, (FontText.lineHeight >> 1));
			int cx = gridX, cy = gridY;
			int idx;
			// The picker skips frame 0, so cell (row, col) shows frame row*gridCols+col+1. For
			// example, with 5 columns, row 2 and column 3 show frame 14.
			avatarIndex = (gridRow * gridCols) + (gridCol) + 1;
			if (avatarIndex <= 0) {
				avatarIndex = 1;
				gridCol = 0;
			}
			if (avatarIndex >= avatarFrames) {
				avatarIndex = avatarFrames - 1;
				gridCol = (avatarFrames - 1) % gridCols - 1;
			}
			// Moves the visible window so the cursor row stays on screen.
			if (gridRow < scrollTop)
				scrollTop = gridRow;
			if (gridRow > scrollTop + visibleRows - 1)
				scrollTop = gridRow - visibleRows + 1;
			for (int r = 0; r < visibleRows; r++) {
				int row = scrollTop + r;
				for (int c = 0; c < gridCols; c++) {
					idx = (row * gridCols) + c + 1;
					// Frames run from 1 to avatarFrames-1, so the last row can be partly empty.
					if (idx >= avatarFrames)
						break;
					// Cells are spaced by a quarter of their size. With 32-pixel cells, the step
					// is 40 pixels.
					short curX = (short) (cx + c * (avatarWidth + (avatarWidth>>2)));
					short curY = (short) (cy + r * (avatarHeight + (avatarHeight>>2)));
					int colpx = (avatarWidth * idx) % avatarImage.getWidth();
					int rowpx = (avatarWidth * idx)
							/ avatarImage.getWidth()
							* avatarHeight;
					GameCanvas.drawRegion(g, avatarImage, colpx, rowpx, avatarWidth,
							avatarHeight, 0, curX, curY, 0);
					// Cursor frame
					if (row == gridRow && c == gridCol) {
						g.setColor(10937561);
						g.drawRect(curX-2, curY-2, avatarWidth + 4, avatarHeight+4);
						g.setColor(10937561);
						g.drawRect(curX-1, curY-1, avatarWidth + 2, avatarHeight+2);
					}
					// Touch on avatar cell
					if (Screen.useSoftkeys) {
						switch (KeyInput.touchState) {
						case 1:
						case 3:
							// A touch inside a cell moves the cursor there. The frame index is
							// derived from it on the next paint.
							if (KeyInput.touchX > curX
									&& KeyInput.touchX < curX + avatarWidth
									&& KeyInput.touchY > curY
									&& KeyInput.touchY < curY + avatarHeight) {
								KeyInput.touchState = 0;
								gridRow = row;
								gridCol = c;
							}
							break;
						default:
							break;
						}
					}
				}
			}
			// Scrollbar for avatar grid
			if (visibleRows < totalRows) {
				// The track spans the visible rows plus the gaps between them. The handle is sized
				// by the share of rows that are visible.
				int trackH = (avatarHeight * visibleRows + (avatarHeight>>2) * (visibleRows - 1));
				int handleH = (trackH * visibleRows) / totalRows;
				// Track
				g.setColor(13487565);
				g.drawLine(gridRight - 3, gridY, gridRight - 3,
						gridY + trackH);
				g.setColor(1579290);
				g.drawLine(gridRight - 3 + 1, gridY, gridRight - 3 + 1,
						gridY + trackH);
				// Handle
				g.fillRect(gridRight - 3 - 1,
						gridY + 1 + (trackH * scrollTop) / totalRows, 2,
						handleH);
				g.setColor(13487565);
				g.fillRect(gridRight - 3 - 1 + 2,
						gridY + 1 + (trackH * scrollTop) / totalRows, 2,
						handleH);
				// Touch: click/slide on scrollbar
				if (Screen.useSoftkeys) {
					switch (KeyInput.touchState) {
					case 1:
					case 3:
						if (KeyInput.touchX > gridRight - 10
								&& KeyInput.touchX < gridRight + 15
								&& KeyInput.touchY > gridY
								&& KeyInput.touchY < gridY + trackH) {
							KeyInput.touchState = 0;
							// Jump scroll position to touch Y
							int clickY = KeyInput.touchY
									- (gridY + (handleH >> 1));
							// Maps the touch position to a window start, then clamps it to
							// 0..totalRows-visibleRows. The cursor row is mapped from the same
							// position.
							scrollTop = (short) (clickY * (totalRows - visibleRows + 1) / (trackH - handleH));
							if (scrollTop + visibleRows > totalRows)
								scrollTop = totalRows - visibleRows;
							if (scrollTop < 0)
								scrollTop = 0;
							// Move the cursor row as well
							gridRow = (short) (clickY * totalRows
									/ (trackH - handleH));
							if (gridRow >= totalRows)
								gridRow = totalRows - 1;
							if (gridRow < 0)
								gridRow = 0;
							GameController.needsRedraw = true;
						}
						break;
					default:
						break;
					}
				}
			}
			GameController.drawBottomBar(g, 7, 8);
			return;
		}
		// Leaderboard
		case 103: {
			boardTitle.draw(g, (Screen.screenWidth - boardTitle.getWidth())>> 1, (FontText.lineHeight >> 1));
			int startY = (FontText.lineHeight << 1);
			int bottomY = Screen.screenHeight - FontText.lineHeight * 3;
			int right = Screen.screenWidth;
			right -= 16;
			int rowH = avatarHeight;
			rowH += 5;
			// Each row is the avatar height plus 5 pixels. For example, with a screen height of
			// 320, a line height of 16 and 32-pixel avatars, 272 / 37 gives 7 rows. With 10
			// entries scrollOffset is then limited to 0..3.
			int maxVisLines = bottomY / rowH;
			if (maxVisLines > pageCount)
				maxVisLines = pageCount;
			if (scrollOffset + maxVisLines > pageCount)
				scrollOffset = pageCount - maxVisLines;
			if (scrollOffset < 0)
				scrollOffset = 0;
			int rowPad = (avatarHeight - FontText.fontHeight) >> 1;
			// Width of the widest rank number
			short leftW = (pageCount > 0) ? rows[pageCount - 1][0]
					.getWidth() : (short) 0;
			for (int j = 0; j < maxVisLines; ++j) {
				int i = j + scrollOffset;
				int y = startY + (j * rowH);
				// [N.]
				int rankX = leftW + 7 - rows[i][0].getWidth();
				// Avatar
				int avatarX = leftW + 7 + 2;
				// [Name]
				int nameX = avatarX + avatarWidth + 2;
				// [Score]
				int scoreX = right + 6 - rows[i][2].getWidth() - 1;
				rows[i][0].draw(g, rankX, y + rowPad);
				rows[i][1].draw(g, nameX, y + rowPad);
				rows[i][2].draw(g, scoreX, y + rowPad);
				// Out-of-range avatar indexes from the server fall back to cell 0.
				if (profileAvatarIndex[i + 1] >= avatarFrames) {
					profileAvatarIndex[i + 1] = 0;
				}
				int colpx = (avatarWidth * profileAvatarIndex[i + 1]) % avatarImage.getWidth();
				int rowpx = (avatarWidth * profileAvatarIndex[i + 1]) / avatarImage.getWidth() * avatarHeight;
				GameCanvas.drawRegion(g, avatarImage, colpx, rowpx, avatarWidth,
						avatarHeight, 0, avatarX, y, 0);
				// Achievement medals
				int mcnt = 0;
				for (int m = 0; m < 6; m++) {
					// rowFlags holds the medal bits copied by buildRows(). Medals are drawn under
					// the name.
					if (((1 & (rowFlags[i] >> m)) == 1)) {
						GameController.medalsImage.frame = m;
						GameController.medalsImage.offsetX = nameX + (mcnt * (GameController.medalsImage.frameWidthOf(0)+1));
						GameController.medalsImage.offsetY = y + rowPad + FontText.fontHeight;
						GameController.medalsImage.draw(g);
						mcnt++;
					}
				}
			}
			// Scrollbar for player rows
			if (maxVisLines < pageCount) {
				int trackH = rowH * maxVisLines;
				int handleH = (trackH * maxVisLines) / pageCount;
				// Track
				g.setColor(13487565);
				g.drawLine(right + 6 + 4, startY,
						right + 6 + 4, startY + trackH);
				g.setColor(1579290);
				g.drawLine(right + 6 + 5, startY,
						right + 6 + 5, startY + trackH);
				// Handle
				g.fillRect(right + 6 + 3,
						startY + 1 + (trackH * scrollOffset) / pageCount, 2,
						handleH);
				g.setColor(13487565);
				g.fillRect(right + 6 + 3 + 2,
						startY + 1 + (trackH * scrollOffset) / pageCount, 2,
						handleH);
				// Touch: click/slide on scrollbar
				if (Screen.useSoftkeys) {
					switch (KeyInput.touchState) {
					case 1:
					case 3:
						if (KeyInput.touchX > right + 6 - 10
								&& KeyInput.touchX < right + 6 + 15
								&& KeyInput.touchY > startY
								&& KeyInput.touchY < startY + trackH) {
							KeyInput.touchState = 0;
							int clickY = KeyInput.touchY
									- (startY + (handleH >> 1));
							// Example: trackH 259 and handleH 181 leave 78 pixels of travel. A
							// clickY of 39 with 10 entries and 7 visible rows gives 39 * 4 / 78 =
							// 2.
							scrollOffset = (short) (clickY * (pageCount - maxVisLines + 1) / (trackH - handleH));
							if (scrollOffset + maxVisLines > pageCount)
								scrollOffset = pageCount - maxVisLines;
							if (scrollOffset < 0)
								scrollOffset = 0;
							GameController.needsRedraw = true;
						}
						break;
					default:
						break;
					}
				}
			}
			GameController.drawBottomBar(g, -1, 8);
			return;
		}
		// Request running
		case 104: {
			busyMenu.paintItems(g, true, true);
			return;
		}
		// Status screen
		case 105: {
			infoMenu.paintItems(g, true, true);
			if (pendingRedirect) {
				GameController.drawBottomBar(g, -1, 4);
				return;
			}
			break;
		}
		// Yes/No confirmation
		case 106:
		case 107: {
			confirmMenu.paintItems(g, true, true);
			break;
		}
		// Server message screen
		case 109: {
			// Drawn centred from a third of the way down, with the wrap width used when the label
			// was laid out.
			messageLabel.drawFrom(g, (Screen.screenWidth - messageLabel.maxLineWidth) >> 1, Screen.screenHeight / 3, Screen.screenWidth - (FontText.spaceWidth << 1));
			GameController.drawBottomBar(g, 33, 13);
			return;
		}
		// Best players menu
		case 110:
			rankMenu.paintItems(g, true, true);
			GameController.drawBottomBar(g, 7, 8);
			return;
		default:
			break;
		}
	}
	/** Network thread entry — executes the HTTP POST request to the ratings server. */
	public final void run() {
		busy = true;
		requestStartTime = System.currentTimeMillis();
		status = 0;
		subState = 0;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		status = 0;
		try {
			// The connection is kept in a static field so closeConnection() can abort it from the
			// UI thread.
			connection = (HttpConnection) Connector.open(serverUrl);
			connection.setRequestMethod(HttpConnection.POST);
			dos = new DataOutputStream(connection.openOutputStream());
			dos.writeInt(requestBody.length);
			dos.write(requestBody);
			dos.write("\0".getBytes());
			dos.flush();
			// A non-200 reply is status 110 and its body is not read.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				status = 110;
			} else {
				dis = connection.openDataInputStream();
				status = dis.readInt();
			}
			if (status == 0) {
				// Read the length-prefixed response body
				int responseLength = dis.readInt();
				responseBody = null;
				System.gc();
				responseBody = new byte[responseLength];
				for (int i = 0; i < responseLength; i++) {
					responseBody[i] = (byte) dis.read();
				}
				parseResponse();
			}
		} catch (Exception e) {
			// Failures keep any status already set, for example 120 from a cancel or 140 from
			// parsing. Only a still-successful request becomes 110.
			if (status == 0)
				status = 110;
		} finally {
			try {
				// Release all resources
				if (dis != null)
					dis.close();
				if (dos != null)
					dos.close();
			} catch (Exception ea) {
			}
			try {
				if (connection != null)
					connection.close();
			} catch (Exception e2) {
				if (status == 0)
					status = 110;
			}
		}
		// Clearing busy is what lets update() process the result on its next frame.
		busy = false;
	}
	/** Build the request body for the given request code and send it on a new thread. */
	private static void sendRequest(int requestType) {
		// Request body: [version][request][payload][footer]
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeInt(protocolVersion);
			dos.writeInt(requestType);
			switch (requestType) {
			// Register profile
			case 11: {
				dos.writeUTF(profileNames[profileIndex]);
				dos.writeUTF(profileIds[profileIndex]);
				dos.writeShort(profileAges[profileIndex]);
				dos.writeBoolean(profileSounds[profileIndex]);
				// Cleared before sending, so the id stays 0 until a successful reply supplies a
				// new one.
				profileServerIds[profileIndex] = 0;
				break;
			}
			case 20: {
				dos.writeInt(profileServerIds[profileIndex]);
				dos.writeInt(profileScores[profileIndex]);
				dos.writeInt(profileLevels[profileIndex]);
				dos.writeInt(profileBits[profileIndex]);
				break;
			}
			// Change avatar
			case 40: {
				dos.writeInt(profileServerIds[profileIndex]);
				dos.writeInt(profileAvatarIndex[profileIndex]);
				break;
			}
			// Upload game state
			case 60: {
				dos.writeInt(profileServerIds[profileIndex]);
				ByteArrayOutputStream saveBos = new ByteArrayOutputStream();
				DataOutputStream saveDos = new DataOutputStream(saveBos);
				byte[] saveData;
				// An upload queued by a download writes the state with the third flag true and
				// sets skipSave, so the result handler keeps local records. A user-confirmed
				// upload passes false.
				if (pendingSave) {
					pendingSave = false;
					skipSave = true;
					GameController.saveState(saveDos, false, true);
					saveData = saveBos.toByteArray();
				} else {
					GameController.saveState(saveDos, false, false);
					saveData = saveBos.toByteArray();
				}
				dos.writeInt(saveData.length);
				dos.write(saveData);
				try { saveDos.close(); } catch (Exception ea) {}
				try { saveBos.close(); } catch (Exception ea) {}
				break;
			}
			case 70: {
				dos.writeInt(profileServerIds[profileIndex]);
				break;
			}
			// Leaderboard requests
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 90:
			case 91: {
				dos.writeInt(profileServerIds[profileIndex]);
				// Asks for at most 10 leaderboard entries, matching the 11-slot profile arrays
				// with index 0 kept for the player.
				dos.writeInt(10);
				break;
			}
			default:
				break;
			}
			// Append client-configuration footer
			dos.writeInt(seriesId);
			dos.writeInt(avatarsId);
			dos.writeInt(providerCode);
			dos.writeUTF(GameController.versionText);
			dos.writeInt(playCount);
			dos.writeInt(syncCounter);
			dos.write("\0".getBytes());
			requestBody = null;
			System.gc();
			requestBody = bos.toByteArray();
			try {
				dos.close();
			} catch (Exception ea) {
			}
			try {
				bos.close();
			} catch (Exception ea) {
			}
		} catch (Exception ex) {
		}
		// pendingAction and busy are set before the thread starts, so update() sees busy and not a
		// finished request.
		pendingAction = requestType;
		busy = true;
		requestStartTime = System.currentTimeMillis();
		new Thread(instance).start();
	}

	/**
	 * Runs on the request thread. After subState and the payload for pendingAction, three optional
	 * sections follow, each behind a boolean: a new own avatar index, a new spritesheet and a
	 * server message. They must be read in that order.
	 */
	private static void parseResponse() {
		if (responseBody == null)
			return;
		int ownRow = 0;
		try {
			ByteArrayInputStream bis1 = new ByteArrayInputStream(responseBody);
			DataInputStream dis1 = new DataInputStream(bis1);
			// Read response header
			subState = dis1.readInt();
			
			// Each case reads only the fields the server sends for that request code.
			switch (pendingAction) {
			// Registration — store the server profile id
			case 10:
			case 11: {
				profileServerIds[profileIndex] = dis1.readInt();
				break;
			}
			case 20: {
				profileLoaded[profileIndex] = true;
				break;
			}
			// Game-state download
			case 70: {
				// Saves the current local profile before the downloaded score, level and bits
				// replace it.
				saveRecords(false);
				profileScores[profileIndex] = dis1.readInt();
				profileLevels[profileIndex] = dis1.readInt();
				profileBits[profileIndex] = dis1.readInt();
				profileLoaded[profileIndex] = true;
				if (subState == 0) {
					int stateLength;
					byte[] buf = new byte[stateLength = dis1.readInt()];
					// Saved state starts after five ints
					System.arraycopy(responseBody, 20, buf, 0, stateLength);
					ByteArrayInputStream bis2 = new ByteArrayInputStream(buf);
					DataInputStream dis2 = new DataInputStream(bis2);
					if (stateLength == 0)
					{
						status = 0;
						subState = 210;
					}
					else
					{
						try {
							GameController.loadState(dis2, false);
						} catch (Exception ex) {
							// A state that the loader reports as already loaded from the server
							// shows the same result as an empty one (210). Any other load error
							// reports 150 and reloads the stored profile.
							if ("alreadyLoadedFromServer".equals(ex.getMessage()))
							{
								status = 0;
								subState = 210;
							}
							else
							{
								// Restore the local records
								status = 150;
								loadRecords(false);
							}
						}
					}
					try {
						dis2.close();
					} catch (Exception ea) {
					}
					try {
						bis2.close();
					} catch (Exception ea) {
					}
					try {
						dis1.skip(stateLength);
					} catch (Exception ea) {
					}
				}
				break;
			}
			// Leaderboard response — page header + entry rows
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 90:
			case 91: {
				// The server offset is zero-based. Adding 1 makes it the first rank shown, so
				// offset 0 labels the first row "1.".
				pageOffset = dis1.readInt();
				pageOffset++;
				pageCount = dis1.readInt();
				// At most 10 rows are kept, matching the 10 row slots after the own profile at
				// index 0.
				if (pageCount > 10)
					pageCount = 10;
				int i = 1;
				int r = pageCount + i;
				for (; i < r; ++i) {
					profileServerIds[i] = dis1.readInt();
					profileAvatarIndex[i] = dis1.readInt();
					profileNames[i] = dis1.readUTF();
					profileScores[i] = dis1.readInt();
					profileLevels[i] = dis1.readInt();
					profileBits[i] = dis1.readInt();
					// Remember the row of the own profile
					if (profileServerIds[i] == profileServerIds[0])
						ownRow = i - 1;
				}
				scrollOffset = 0;
				break;
			}
			default:
				break;
			}
			// For the own-position leaderboards (90 and 91) the list opens scrolled to the player.
			// paint() clamps the offset later.
			if (pendingAction == 90 || pendingAction == 91)
				scrollOffset = ownRow; 
			// Optional avatar index update
			if (dis1.readBoolean()) {
				profileAvatarIndex[profileIndex] = dis1.readInt();
			}
			// Optional new avatar spritesheet
			if (dis1.readBoolean()) {
				int imageLength;
				playCount = dis1.readInt();
				avatarWidth = dis1.readInt();
				avatarHeight = dis1.readInt();
				avatarFrames = dis1.readInt();
				imageLength = dis1.readInt();
				// The old image and bytes are released before the new array is allocated.
				// saveRecords(true) writes the bytes to RMS and drops them, and loadRecords(true)
				// decodes them again.
				avatarImage = null;
				avatarBytes = null;
				System.gc();
				avatarBytes = new byte[imageLength];
				for (int i = 0; i < imageLength; i++)
					avatarBytes[i] = (byte) dis1.read();
				saveRecords(true);
			}
			// Optional server message
			if (dis1.readBoolean()) {
				String link;
				String message;
				link = dis1.readUTF();
				message = dis1.readUTF();
				// A changed link or message resets linkOpened, so it can be shown again on next
				// start. The once-per-session flag does not change here.
				if (!link.equals(serverLink) || !message.equals(serverMessage)) {
					serverLink = link;
					serverMessage = message;
					linkOpened = false;
				}
			}
			if (pendingAction != 80 && pendingAction != 82 && pendingAction != 83
					&& pendingAction != 81 && pendingAction != 84 && pendingAction != 85)
				syncCounter = 0;
			// Every parsed response is persisted, including the new server id, avatar and message.
			saveRecords(false);
		} catch (Exception e) {
			// Any read past the end of the body becomes status 140. A state-load failure (150)
			// keeps its own code.
			if (status != 150)
				status = 140;
		}
	}
	
	/**
	 * Called from the UI thread to cancel or time out a request. It always ends with status 120
	 * and busy false, even when close throws.
	 */
	private static void closeConnection() {
	    try {
	        if (connection != null) {
	        	connection.close();
	        }
	        connection = null;
	    } catch (Exception e) {
	        status = 110;
	    }
	    status = 120;
	    busy = false;
	}
	/** Reset all stored data to defaults and reload the records. */
	public static void resetGame() {
		playCount = 0;
		avatarBytes = null;
		avatarImage = null;
		syncCounter = 0;
		int j = 0;
		for (j = 0; j < 4; j++)
			settings[j] = j;
		serverLink = "";
		serverMessage = "";
		// Loops over profile slot 0 only, with profileIndex pointing at it, so resetProfile()
		// clears the own slot.
		for (j = 0; j <= 0; ++j) {
			profileIndex = 0;
			resetProfile();
		}
		profileFlags[0] = false;
		profileIndex = 0;
		loadRecords(false);
	}

	/**
	 * Clears the slot at profileIndex. The score starts from GamePlay.pendingCount, not 0.
	 */
	private static void resetProfile() {
		profileNames[profileIndex] = "";
		profileIds[profileIndex] = "";
		profileAges[profileIndex] = -1;
		profileSounds[profileIndex] = true;
		profileServerIds[profileIndex] = 0;
		profileAvatarIndex[profileIndex] = 0;
		profileScores[profileIndex] = GamePlay.pendingCount;
		profileLevels[profileIndex] = 0;
		profileBits[profileIndex] = 0x0;
		profileFlags[profileIndex] = (profileIndex != 0);
		profileLoaded[profileIndex] = false;
	}
	/** Load avatar or profile data from RMS. */
	private static void loadRecords(boolean isAvatar) {
		RecordStore rs = null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore(isAvatar ? "avatars" : "profiles", false);
			byte[] buffer = rs.getRecord(1);
			bis = new ByteArrayInputStream(buffer);
			dis = new DataInputStream(bis);
			if (isAvatar) {
				int imageLength;
				// Layout: width, height and frame count, the PNG length, then the PNG bytes, as
				// written by saveRecords(true).
				avatarWidth = dis.readInt();
				avatarHeight = dis.readInt();
				avatarFrames = dis.readInt();
				imageLength = dis.readInt();
				avatarBytes = null;
				avatarImage = null;
				System.gc();
				avatarBytes = new byte[imageLength];
				for (int i = 0; i < imageLength; i++) {
					avatarBytes[i] = (byte) dis.read();
				}
				// Only the decoded image is kept. The raw bytes are dropped to save memory.
				avatarImage = Image.createImage(avatarBytes, 0, imageLength);
				avatarBytes = null;
				System.gc();
			} else {
				// Fields are read in exactly the order saveRecords(false) writes them, ending with
				// the game state written by GameController.saveState.
				profileIndex = dis.readInt();
				playCount = dis.readInt();
				syncCounter = dis.readInt();
				serverLink = dis.readUTF();
				serverMessage = dis.readUTF();
				linkOpened = dis.readBoolean();
				int j = 0;
				for (j = 0; j < 4; j++)
					settings[j] = dis.readInt();
				for (j = 0; j <= 0; ++j) {
					profileNames[0] = dis.readUTF();
					profileIds[0] = dis.readUTF();
					profileAges[0] = dis.readShort();
					profileSounds[0] = dis.readBoolean();
					profileServerIds[0] = dis.readInt();
					profileAvatarIndex[0] = dis.readInt();
					profileScores[0] = dis.readInt();
					profileLevels[0] = dis.readInt();
					profileBits[0] = dis.readInt();
					profileFlags[0] = dis.readBoolean();
					profileLoaded[0] = dis.readBoolean();

					GameController.loadState(dis, true);
				}
			}
		} catch (RecordStoreNotFoundException e) {
			// RMS empty — first run, keep defaults
		} catch (Exception e) {
			throw new RuntimeException("RMS load error: " + e.toString());
		} finally {
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) {}
			try { if (dis != null) dis.close(); } catch (Exception ex) {}
			try { if (bis != null) bis.close(); } catch (Exception ex) {}
			System.gc();
		}

		// A registered profile prefills the entry form's name, age and sound toggle. Those fields
		// read the values when initMenus() builds them.
		if (!isAvatar) {
			if (profileServerIds[0] != 0) {
				// Prefill the entry fields from the stored profile
				playerName = profileNames[0];
				playerAge = profileAges[0];
				soundOn = profileSounds[0];
			}
		}
	}
	/** Save avatar or profile data to RMS. */
	public static void saveRecords(boolean isAvatar) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		RecordStore rs = null;
		try {
			if (isAvatar) {
				dos.writeInt(avatarWidth);
				dos.writeInt(avatarHeight);
				dos.writeInt(avatarFrames);
				// Requires avatarBytes to hold a downloaded sheet. parseResponse() fills it just
				// before this call.
				dos.writeInt(avatarBytes.length);
				dos.write(avatarBytes);
			} else {
				dos.writeInt(profileIndex);
				dos.writeInt(playCount);
				dos.writeInt(syncCounter);
				dos.writeUTF(serverLink);
				dos.writeUTF(serverMessage);
				dos.writeBoolean(linkOpened);
				int j = 0;
				for (j = 0; j < 4; j++)
					dos.writeInt(settings[j]);
				for (j = 0; j <= 0; ++j) {
					// The own score is refreshed from the current game rating before it is
					// written.
					profileScores[0] = GameController.computeRating();
					dos.writeUTF(profileNames[0]);
					dos.writeUTF(profileIds[0]);
					dos.writeShort(profileAges[0]);
					dos.writeBoolean(profileSounds[0]);
					dos.writeInt(profileServerIds[0]);
					dos.writeInt(profileAvatarIndex[0]);
					dos.writeInt(profileScores[0]);
					dos.writeInt(profileLevels[0]);
					dos.writeInt(profileBits[0]);
					dos.writeBoolean(profileFlags[0]);
					dos.writeBoolean(profileLoaded[0]);
					GameController.saveState(dos, true, false);
				}
			}
			byte[] buffer = bos.toByteArray();
			rs = RecordStore.openRecordStore(isAvatar ? "avatars" : "profiles", true);
			try {
				rs.setRecord(1, buffer, 0, buffer.length);
			} catch (Exception e) {
				try {
					rs.addRecord(buffer, 0, buffer.length);
				} catch (Exception ex) {}
			}
		} catch (Exception e) {
			// RMS write failed — data not persisted
		} finally {
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) {}
			try { dos.close(); } catch (Exception ex) {}
			try { bos.close(); } catch (Exception ex) {}
			System.gc();
		}
		if (isAvatar) {
			saveRecords(false);
			avatarBytes = null;
			System.gc();
		}
	}
	/** Check if the specified achievement bit is set in the active profile's bits field. */
	public static boolean isBitSet(int idx) {
		// Indexes outside 0..31 report false, because an int holds only 32 bits.
		if (idx >= 0 && idx <= 31) {
			if (((1 & (profileBits[profileIndex] >> idx)) == 1))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}
	/** Set the specified achievement bit in the active profile's bits field. */
	public static void setBit(int bit, boolean enable) {
		// Only bits 0 to 31 are set. Other indexes are ignored.
		if (bit >= 0 && bit <= 31) {
			profileBits[profileIndex] |= (1 << bit);
		}
	}
	/** Build the leaderboard row labels from the received entries. */
	private static void buildRows() {
		// Always allocates 10 rows, while only the first pageCount are filled. paint() draws only
		// those.
		rows = new FontText[10][3];

		rowFlags = new int[10];

		for (int j = 0; j < pageCount; j++) {
			// pageOffset is already one-based. For example, offset 1 with j = 2 gives the label
			// "3.".
			rows[j][0] = new FontText((pageOffset + j) + ".");
			// Profile slots 1 to pageCount hold the received entries, so row j reads slot j + 1.
			rows[j][1] = new FontText(profileNames[j + 1]);
			rows[j][2] = new FontText(profileScores[j + 1] + "");
			rowFlags[j] = profileBits[j + 1];
		}

	}

	/** Compute the avatar picker grid layout from the screen and cell sizes. */
	private static void computeGrid() {
		int spacing = avatarWidth >> 2;
		int margin = FontText.lineHeight << 1;
		// Available area with margins
		int avW = Screen.screenWidth - (avatarWidth >> 1) - 3 * 2;
		int avH = Screen.screenHeight - (FontText.lineHeight << 2);
		gridCols = avW / (avatarWidth + (avatarWidth>>2));
		visibleRows = avH / (avatarHeight + (avatarHeight>>2));
		// Rounds up the row count for avatarFrames-1 cells. For example, 20 cells in 5 columns
		// need 4 rows, and 21 cells would need 5.
		totalRows = ((avatarFrames - 1) / gridCols)
				+ ((((avatarFrames - 1) % gridCols) > 0) ? 1 : 0);
		// Centres the used grid width inside the available width, after a left margin of a quarter
		// cell.
		gridX = spacing + ((avW - ((avatarWidth * gridCols)
				+ ((avatarWidth>>2) * (gridCols - 1)))) >> 1);
		gridY = margin;
		gridRight = spacing + avW;
	}

}
