package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.Account;
import unnamed.AccountEditScreen;
import unnamed.CheckBoxItem;
import unnamed.ContactPicture;
import unnamed.FileExplorerSupport;
import unnamed.Form;
import unnamed.ListSetting;
import unnamed.MessageUtils;
import unnamed.Storage;
import unnamed.ScreenId;
import unnamed.VolumeSetting;
import unnamed.XmlElement;
import unnamed.XmlReader;

/**
 * Handles user settings - loads and saves them to the record store
 */
public final class UserSettings {
	/**
	 * Loads defaults, reads the "settings16" record as XML and pushes the values into the settings
	 * screen; save() writes the same element names back.
	 */
	private MessengerApp host;	
	private boolean connectionTested = false;
	private int buildNr;	
	private int soundVolume;
	private boolean vibra = false;
	private boolean hideOffline = false;
	private boolean directTextInput = false;
	private int contactSort = 0;
	private int nameShow = 0;
	private boolean showDyk = true;
	private boolean showRecentChats = true;
	private boolean blockSpimMsgs = true;
	private boolean hasLifestream = false;
	private boolean showDp = false;
	private int customColor;
	private byte ageCounter = 0; // age/gender counter
	private long ageGenderTime = 0; // time of last age/gender set
	private int age = 0; // user's age
	private String gender = ""; // user's gender
	private int rating = 0;
	
	private int leftKey;
	private int rightKey;
	private String language;
	private boolean profileLangSaved = false;
	private String defaultFileExplorerPath;
	
	private Vector emoPacks = new Vector();
	// stores quick texts
	private String[] quickTexts = new String[6];
	// user's display name
	private String displayName;
	// linked account
	private Vector linkedAccounts;
	
	private String uuid;
	
	/**
	 * Creates default object
	 * @param host application host
	 */
	public UserSettings(MessengerApp host) {
		this.host = host;

	}

	public final boolean isLanguageSupported() {
		// Only these exact locale codes count as supported; the result gates direct text input and
		// is passed to Resources on load.
		if ("en_GB".equals(language) || "da_DK".equals(language)
				|| "de_DE".equals(language) || "es_ES".equals(language)
				|| "et_EE".equals(language) || "fr_FR".equals(language)
				|| "it_IT".equals(language) || "nl_NL".equals(language)
				|| "pt_PT".equals(language) || "pt_BR".equals(language))
			return true;
		else
			return false;
	}

	/**
	 * Stores settings to the record store
	 */
	public final void save() {
		// Every element is rebuilt from current state and the whole record is overwritten, so a
		// key that save() does not write is lost on the next load.
		XmlElement root = new XmlElement("settings", null, null);
		
		// store username
		Credentials account = host.getAccount();
		if (null != account) {
			XmlElement elem = new XmlElement("account", null, null);
			XmlElement subElem = null;
			// username
			subElem = new XmlElement("username", null, null);
			subElem.setAttribute("value", account.getUsername());
			elem.addChild(subElem);			
			// password
			subElem = new XmlElement("password", null, null);
			subElem.setAttribute("value", account.getPassword());
			elem.addChild(subElem);	
			// silent
			subElem = new XmlElement("silent", null, null);
			subElem.setAttribute("value", "" + account.isSilent());
			elem.addChild(subElem);	
			// display name
			subElem = new XmlElement("displayname", null, null);
			String displayName = account.getDisplayName();
			// An empty or blank display name on the account falls back to the stored one, then to
			// "", so the attribute is never null.
			if (null == displayName || displayName.trim().length() == 0) {
				displayName = this.displayName;
			}
			if (null == displayName) {
				displayName = "";
			}
			subElem.setAttribute("value", displayName);
			elem.addChild(subElem);
			// linked accounts
			subElem = new XmlElement("linked_accounts", null, null);
			String list;
			Vector linkedAccounts;
			// Live sessions win over the list read at load; when none are online the stored list
			// is written back so it is not lost.
			if ((linkedAccounts = host.getOnlineSessions(true)) != null && !linkedAccounts.isEmpty()) {
				list = joinLinkedAccounts(linkedAccounts);
			} else {
				list = joinLinkedAccounts(this.linkedAccounts);
			}
			subElem.setAttribute("value", "" + list);
			
			elem.addChild(subElem);
			
			root.addChild(elem);
		}
		
		// store emo packs
		XmlElement elem = new XmlElement("emopacks", null, null);
		for (int i = 0; i < emoPacks.size(); i++) {
			String pack = (String)emoPacks.elementAt(i);
			XmlElement subElem = null;
			// emo pack
			subElem = new XmlElement("pack", null, null);
			subElem.setAttribute("value", pack);
			elem.addChild(subElem);				
		}
		root.addChild(elem);
		// store quick texts
		elem = new XmlElement("quicktexts", null, null);
		// All six slots are written, including null ones; load() reads them back by position, so
		// order matters.
		for (int i = 0; i < quickTexts.length; i++) {
			String text = quickTexts[i];
			XmlElement subElem = null;
			// quick text
			subElem = new XmlElement("text", null, null);
			subElem.setAttribute("value", text);
			elem.addChild(subElem);				
		}
		root.addChild(elem);
		// store connection tested
		elem = new XmlElement("connectiontested", null, null);
		elem.setAttribute("value", "" + this.connectionTested);
		root.addChild(elem);
		// store build number
		elem = new XmlElement("buildnr", null, null);
		elem.setAttribute("value", "" + this.buildNr);
		root.addChild(elem);
		
		// store left soft key
		elem = new XmlElement("leftkey", null, null);
		elem.setAttribute("value", "" + leftKey);
		root.addChild(elem);
		// store right soft key
		elem = new XmlElement("rightkey", null, null);
		elem.setAttribute("value", "" + rightKey);
		root.addChild(elem);
		
		// store profile language saved state
		elem = new XmlElement("profilelangsaved", null, null);
		elem.setAttribute("value", "" + profileLangSaved);
		root.addChild(elem);
		
		elem = new XmlElement("language", null, null);
		elem.setAttribute("value", language);
		root.addChild(elem);
		
		elem = new XmlElement("uuid", null, null);
		elem.setAttribute("value", uuid);
		root.addChild(elem);
		
		// Sound, vibra and showdp are read from the settings screen, not from the fields, so the
		// screen must exist before save() runs.
		ContactPicture settings = (ContactPicture) host.getNavigator().getScreenState(ScreenId.SETTINGS).getContent();
		
		elem = new XmlElement("contactsort", null, null);
		elem.setAttribute("value", "" + this.contactSort);
		root.addChild(elem);
		
		elem = new XmlElement("nameshow", null, null);
		elem.setAttribute("value", "" + this.nameShow);
		root.addChild(elem);	
		
		// store hide offline contacts
		elem = new XmlElement("hideoffl", null, null);
		elem.setAttribute("value", "" + hideOffline);
		root.addChild(elem);
		
		// store direct text input state
		elem = new XmlElement("directTextInput", null, null);
		elem.setAttribute("value", "" + directTextInput);
		root.addChild(elem);
		// store "block unauthorized messages" flag
		elem = new XmlElement("blockSpimMsgs", null, null);
		elem.setAttribute("value", "" + blockSpimMsgs);
		root.addChild(elem);
		// store sound volume level
		elem = new XmlElement("sound", null, null);
		elem.setAttribute("value", "" + ((VolumeSetting)settings.getSetting("sound")).getValue());
		root.addChild(elem);

		// store vibra setting
		elem = new XmlElement("vibra", null, null);
		// When the device cannot vibrate, "false" is stored whatever the screen shows.
		if (!SoundPlayer.getInstance().isVibrateEnabled())
			elem.setAttribute("value", "false");
		else
			elem.setAttribute("value", "" + ((CheckBoxItem)settings.getSetting("vibra")).getValue());
		root.addChild(elem);
		
		elem = new XmlElement("showdp", null, null);
		// Without display picture support "false" is always written; load() ignores the stored
		// value in that case.
		if (!isDpSupported()) {
			elem.setAttribute("value", "false");
		} else {
			elem.setAttribute("value", "" + ((CheckBoxItem) settings.getSetting("showdp")).getValue());
		}
		root.addChild(elem);
		
		elem = new XmlElement("showdyk", null, null);
		elem.setAttribute("value", "" + showDyk);
		root.addChild(elem);
		
		elem = new XmlElement("showrecentchats", null, null);
		elem.setAttribute("value", "" + showRecentChats);
		root.addChild(elem);
		
		elem = new XmlElement("customColor", null, null);
		elem.setAttribute("value", "" + customColor);
		root.addChild(elem);
		
		// store age/gender
		elem = new XmlElement("age_gender", null, null);
		elem.setAttribute("time", "" + ageGenderTime);
		elem.setAttribute("counter", "" + ageCounter);
		elem.setAttribute("age", "" + age);
		elem.setAttribute("gender", "" + gender);
		elem.setAttribute("rating", "" + rating);
		root.addChild(elem);
		
		// This path is saved only when a file explorer is available, and load() reads it only
		// under the same check.
		if (FileExplorerSupport.isSupported()) {
			// store default file explorer path
			elem = new XmlElement("defaultFileExplorerPath", null, null);
			elem.setAttribute("value", defaultFileExplorerPath);
			root.addChild(elem);
		}
		
		// The key must match the one read in load(); changing it drops all stored settings.
		Storage.write("settings16", root.toString().getBytes());
	}
	
	/**
	 * Loads settings from the record store
	 */
	public final void load(){
		// Defaults come first, so a missing record or missing element leaves these values in
		// place.
		ContactPicture settings = (ContactPicture) host.getNavigator().getScreenState(ScreenId.SETTINGS).getContent();
		
		soundVolume = 10;
		vibra = true;
		showDp = isDpSupported();
		// This flag comes only from Resources and is never written by save().
		hasLifestream = "1".equals(Resources.getInstance().getString("lifestream"));
		
		blockSpimMsgs = true;
		hideOffline = false;
		language = "en_GB";
		showDyk = true;
		showRecentChats = true;
		directTextInput = isQwertyEnabled();
		
		byte[] data = Storage.read("settings16");
		// When no record exists, everything below is skipped, including host.setAccount; the
		// defaults are applied straight away.
		if (null != data) {
			XmlElement root = XmlReader.parse(new InputStreamReader(new ByteArrayInputStream(data)));
			// connection tested
			connectionTested = readBooleanOr(root, "connectiontested", "value", false);
			// buid number
			buildNr = readIntOr(root, "buildnr", "value", 0);
			
			// left and right soft keys
			leftKey = readIntOr(root, "leftkey", "value", 0);
			rightKey = readIntOr(root, "rightkey", "value", 0);
			contactSort = readIntOr(root, "contactsort", "value", 0);
			nameShow = readIntOr(root, "nameshow", "value", 0);
			
			customColor = readIntOr(root, "customColor", "value", 0);
			// The color is pushed to Resources right away, before the rest of the settings are
			// applied.
			Resources.getInstance().setCustomColor(customColor);
			
			soundVolume = readIntOr(root, "sound", "value", 10);
			vibra = readBooleanOr(root, "vibra", "value", true);
			if (isDpSupported()) {
				showDp = readBooleanOr(root, "showdp", "value", true);
			}
			blockSpimMsgs = readBooleanOr(root, "blockSpimMsgs", "value", true);
			hideOffline = readBooleanOr(root, "hideoffl", "value", false);
			showDyk = readBooleanOr(root, "showdyk", "value", true);
			showRecentChats = readBooleanOr(root, "showrecentchats", "value", true);
			// The stored choice is used only while direct input is allowed; otherwise it keeps the
			// keyboard-based default.
			if (isDirectInputAllowed()) {
				directTextInput = readBooleanOr(root, "directTextInput", "value", true);
			}
			profileLangSaved = readBooleanOr(root, "profilelangsaved", "value", false);
			language = readStringOr(root, "language", "value", "en_GB");
			// This must follow reading the language, because isLanguageSupported() checks the
			// loaded value.
			Resources.getInstance().setLanguageSupported(isLanguageSupported());
			uuid = readStringOr(root, "uuid", "value", null);
			// username
			
			XmlElement account = root.getChild("account");
			if (null != account) {
				final String username = readStringOr(account, "username", "value", null);
				final String password = readStringOr(account, "password", "value", null);
				final Credentials acc = new com.ralnerex.messenger.Account(username, password);
				acc.setSilent(readBooleanOr(account, "silent", "value", false));
				String dn = readStringOr(account, "displayname", "value", null);
				if (null != dn && dn.length() > 0) {
					displayName = dn;
					acc.setDisplayName(dn);
				}
				String linkedStr = readStringOr(account, "linked_accounts", "value", null);
				// A missing linked_accounts attribute yields null, which clears the list rather
				// than leaving it empty.
				parseLinkedAccounts(linkedStr);
				host.setAccount(acc);
			} else {
				// With a record but no account element, the host account is cleared.
				host.setAccount((Credentials) null);
			}

			ageGenderTime = readLongOr(root, "age_gender", "time", 0);
			ageCounter = readByteOr(root, "age_gender", "counter", (byte)0);
			age = readIntOr(root, "age_gender", "age", 0);
			// A missing gender becomes "", as in reset().
			gender = readStringOr(root, "age_gender", "gender", "");
			rating = readIntOr(root, "age_gender", "rating", 0);
			XmlElement emopacks = root.getChild("emopacks");
			if (null != emopacks) {
				Vector children = emopacks.getChildren();
				if (null != children) {
					for (int i = 0; i < children.size(); ++i) {
						XmlElement pack = (XmlElement)children.elementAt(i);
						// A pack already in the list is not added again, so calling load() twice
						// keeps the list as saved.
						if (hasEmoPack(pack.getAttribute("value"))) {
							continue;
						}
						emoPacks.addElement(pack.getAttribute("value"));
					}
				}
			}
		
			XmlElement quicktexts = root.getChild("quicktexts");
			if (null != quicktexts) {
				Vector children = quicktexts.getChildren();
				if (null != children) {
					// At most six quick texts are taken; extra stored children are ignored.
					for (int i = 0; i < children.size() && i < quickTexts.length; ++i) {
						XmlElement quickText = (XmlElement)children.elementAt(i);
						quickTexts[i] = quickText.getAttribute("value");
					}
				}
			}
			
			rebuildQuickTexts();
			
			if (FileExplorerSupport.isSupported()) {
				// default file explorer path
				defaultFileExplorerPath = readStringOr(root, "defaultFileExplorerPath", "value", null);
			}
			
		} // ~(null != data)
			
		// apply loaded settings
		((VolumeSetting)settings.getSetting("sound")).setValue(soundVolume);
		if (SoundPlayer.getInstance().isVibrateEnabled()) {
			((CheckBoxItem)settings.getSetting("vibra")).setChecked(vibra);
		}		
		SoundPlayer.getInstance().setVibrate(vibra);
		// Volume is kept on a 0-10 scale and scaled to percent for the player, for example 7
		// becomes 70.
		SoundPlayer.getInstance().setVolume((100 * soundVolume)/10);
		
		CheckBoxItem dp = (CheckBoxItem) settings.getSetting("showdp");
		dp.setChecked(showDp);
		// The option stays visible but is disabled when display pictures are unsupported.
		dp.setEnabled(UserSettings.isDpSupported());
		
		((CheckBoxItem)settings.getSetting("blockSpimMsgs")).setChecked(blockSpimMsgs);
		((CheckBoxItem)settings.getSetting("hideoffline")).setChecked(hideOffline);
		((CheckBoxItem)settings.getSetting("showdyk")).setChecked(showDyk);
		((CheckBoxItem)settings.getSetting("showrecentchats")).setChecked(showRecentChats);
		CheckBoxItem directInput = (CheckBoxItem) settings.getSetting("directTextInput");
		directInput.setChecked(directTextInput);
		directInput.setEnabled(isDirectInputAllowed());
		((ListSetting)settings.getSetting("sortby")).setSelectedIndex(contactSort);
		((ListSetting)settings.getSetting("showby")).setSelectedIndex(nameShow);
		((ListSetting)settings.getSetting("customColor")).setSelectedIndex(customColor);
		
		// Contact options are applied only if the navigator and contacts panel already exist.
		if (null != host.getNavigator() && null != host.getNavigator().getContactsPanel()) {
			host.getNavigator().getContactsPanel().applyContactOptions(contactSort, nameShow, hideOffline);
		}
	}	
	

	/**
	 * Resets all settings to default
	 */
	public final void resetAll() {
		reset(true);
	}

	/**
	 * Restore settings to default values
	 * @param full also resets build number, language, profile language flag and connection test state
	 */
	public final void reset(boolean full) {
		// A partial reset keeps build number, language, profile language flag and connection test
		// state.
		if (full) {
			buildNr = 0;
			language = "en_GB";
			profileLangSaved = false;
			connectionTested = false;
		}
		defaultFileExplorerPath = null;
		
		soundVolume = 10;
		vibra = true;
		showDp = isDpSupported();
		blockSpimMsgs = true;
		hideOffline = false;
		contactSort = 0;
		nameShow = 0;
		directTextInput = isQwertyEnabled();
		showDyk = true;
		showRecentChats = true;
		uuid = null;
		// The quick text form is rebuilt at once so the screen shows the default texts.
		quickTexts = new String[6];
		rebuildQuickTexts();
		emoPacks = new Vector();
		
		age = 0;
		ageCounter = 0;
		ageGenderTime = 0;
		gender = "";
		
		// Linked accounts are replaced under the object lock, the same lock parseLinkedAccounts
		// uses.
		synchronized (this) {
			linkedAccounts = null;
		}
	}	
	
	public static boolean isQwertyEnabled() {
		String qwerty = Resources.getInstance().getString("qwerty");
		return (null != qwerty && qwerty.equals("1"));
	}   
	
	/**
	 * Indicates if user is allowed to input text directly from keyboard. It is allowed if device has QWERTY keyboard type
	 * and user's language is supported.
	 * @return <code>true</code> if so; <code>false</code> otherwise
	 */
	private boolean isDirectInputAllowed() {
		String qwerty = Resources.getInstance().getString("qwerty");
		// Any qwerty value except null or "-1" is accepted, which is looser than
		// isQwertyEnabled(), which needs "1".
		return (null != qwerty && !qwerty.equals("-1") && isLanguageSupported());
	}
    
	
	/* ===========================================================
	 * Getters
	 * ===========================================================*/

	public final int getLeftKey() {
		return leftKey;
	}

	public final void setLeftKey(int leftKey) {
		this.leftKey = leftKey;
	}

	public final int getRightKey() {
		return rightKey;
	}

	public final void setRightKey(int rightKey) {
		this.rightKey = rightKey;
	}

	public final boolean isConnectionTested() {
		return connectionTested;
	}

	public final void setConnectionTested(boolean connectionTested) {
		this.connectionTested = connectionTested;
	}

	public final int getSoundVolume() {
		return soundVolume;
	}

	public final void setSoundVolume(int soundVolume) {
		this.soundVolume = soundVolume;

	}

	public final int getBuildNr() {
		return buildNr;
	}

	public final void setBuildNr(int buildNr) {
		this.buildNr = buildNr;
	}

	public final boolean isVibra() {
		return vibra;
	}

	public final void setVibra(boolean vibra) {
		this.vibra = vibra;
	}

	public final void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public final String getUuid() {
		return uuid;
	}

	public final void addEmoPack(String emopack) {
		// Adding a new pack saves immediately; a duplicate changes nothing and does not save.
		if (!hasEmoPack(emopack)) {
			emoPacks.addElement(emopack);
			this.save();			
		}		
	}
	
	public final Vector getEmoPacks() {
		// This returns the live vector, not a copy.
		return this.emoPacks;
	}

	public final boolean hasEmoPack(String category) {
		for (int i = 0; i < this.emoPacks.size(); ++i) {
			String item = (String)emoPacks.elementAt(i);
			if (item.equals(category)) {
				return true;
			}
		}
		return false;
	}
	
	public final void setQuickText(int num, String text) {
		// An index at or above six is ignored; a negative index throws.
		if (num < quickTexts.length) {
			quickTexts[num] = text;
			this.save();
		}
	}
	
	/**
	 * Rebuilds the quick texts form from the stored texts, falling back to the localized
	 * default or empty text where none is stored
	 */
	private void rebuildQuickTexts() {
		// The quicktexts form is cleared and refilled, so this must run only after the navigator
		// exists.
		Form quicktexts = host.getNavigator().findContactsPanel("quicktexts");
		quicktexts.clear();
		final String title = Resources.getInstance().translate("%TXT_QUICKTEXT%");
		for (int i = 0; i < quickTexts.length; i++) {
			final String formId = "qt" + (i + 1);
			final String formTitle = title + " " + (i+1);
			final String formText;
			// A null or empty slot shows the localized default; when the key has no translation,
			// translate returns the key itself, and the shared empty text is used.
			if (i < quickTexts.length && null != quickTexts[i] && !quickTexts[i].equals("")) {
				formText = quickTexts[i];
			} else {
				String key = "%TXT_QUICKTEXT_" + (i+1) + "%"; // %TXT_QUICKTEXT_1%
				String _text = Resources.getInstance().translate(key);
				if (_text.equals(key)) {
					// empty text
					_text = Resources.getInstance().translate("%TXT_QT_EMPTY%");
				}
				formText = _text;
			}
			AccountEditScreen me = new AccountEditScreen(formId, i, formTitle, formText, host.getDisplayManager(), Network.DEFAULT);
			me.setIconVisible(false);
			quicktexts.add(me);			
		}
		
	}

	/**
	 * Gets "hide offline contacts" setting
	 * @return <code>true</code> if contacts are hidden; <code>false</code> otherwise
	 */
	public final boolean isHideOffline() {
		return hideOffline;
	}	
	
	/**
	 * Indicates if "DYK" should be shown
	 * @return <code>true</code> if so; <code>false</code> otherwise
	 */
	public final boolean isShowDyk() {
		return showDyk;
	}

	/**
	 * Sets do "DYK" should be shown
	 * @param showDyk new state of DYK options - whether it should be shown
	 */
	public final void setShowDyk(boolean showDyk) {
		this.showDyk = showDyk;
	}

	public final void setContactOptions(int contactSort, int nameShow, boolean hideOffline) {
		this.hideOffline = hideOffline;
		this.contactSort = contactSort;
		this.nameShow = nameShow;
	}
	
	public final int getContactSort() {
		return contactSort;
	}

	public final int getNameShow() {
		return nameShow;
	}

	public final boolean isProfileLangSaved() {
		return profileLangSaved;
	}

	public final void markProfileLangSaved(boolean saved) {
		// Always marks the flag true; the argument is not used.
		profileLangSaved = true;
	}

	public final String getLanguage() {
		return language;
	}

	public final void setLanguage(String language) {
		this.language = language;
	}

	public final boolean isDirectTextInput() {
		return directTextInput;
	}

	public final void setDirectTextInput(boolean directTextInput) {
		this.directTextInput = directTextInput;
	}

	public final int getCustomColor() {
		return customColor;
	}

	public final void setCustomColor(int customColor) {
		this.customColor = customColor;
	}

	public final boolean isShowRecentChats() {
		return showRecentChats;
	}

	public final void setShowRecentChats(boolean showRecentChats) {
		this.showRecentChats = showRecentChats;
	}

	public final boolean isBlockSpimMsgs() {
		return blockSpimMsgs;
	}

	public final void setBlockSpimMsgs(boolean blockSpimMsgs) {
		this.blockSpimMsgs = blockSpimMsgs;
	}

	public final String getDefaultFileExplorerPath() {
		return defaultFileExplorerPath;
	}

	public final void setDefaultFileExplorerPath(String defaultFileExplorerPath) {
		this.defaultFileExplorerPath = defaultFileExplorerPath;
	}

	public final boolean hasLifestreamFlag() {
		return hasLifestream;
	}

	public final long getAgeGenderTime() {
		return ageGenderTime;
	}

	public final void setAgeGenderTime(long ageGenderTime) {
		this.ageGenderTime = ageGenderTime;
	}

	public final byte getAgeCounter() {
		return ageCounter;
	}

	public final void setAgeCounter(byte ageCounter) {
		this.ageCounter = ageCounter;
	}

	public final int getAge() {
		return age;
	}

	public final void setAge(int age) {
		this.age = age;
	}

	public final String getGender() {
		return gender;
	}

	public final void setGender(String gender) {
		this.gender = gender;
	}
	
	public final int getRating() {
		return rating;
	}
	
	public final void setRating(int rating) {
		this.rating = rating;
	}

	/**
	 * Indicates if user set "display picture"'s to be shown
	 * @return <code>true</code> if so
	 */
	public final boolean isShowDp() {
		return showDp;
	}
	
	/**
	 * Setter for "show display picture" option
	 * @param showDp new state of "show display picture" option
	 */
	protected final void setShowDp(boolean showDp) {
		this.showDp = showDp;
	}
	
	/**
	 * "Display picture" support.
	 * @return <code>true</code> if this feature is supported
	 */
	public static boolean isDpSupported() {
		String supportDp = Resources.getInstance().getString("supportdp");
		// Only a missing value or exactly "0" disables display pictures.
		return (null != supportDp && !supportDp.equals("0"));
	}
	
	
	/* ===========================================================
	 * Helper methods for XML parsing
	 * ===========================================================*/	

	/**
	 * Parses linked accounts string, as it is stored in XML, into a Vector of Account objects
	 * and stores it as the linked accounts list
	 * @param accounts XML string containing list of linked accounts; <code>null</code> clears the list
	 */
	private void parseLinkedAccounts(String accounts) {
		Vector list = null;
		if (null != accounts) {
			list = new Vector();
			// Each item has the form provider code, underscore, user id; only the first underscore
			// splits, so the id may contain more. Items with no underscore or an unknown provider
			// are skipped.
			String[] elements = MessageUtils.split(accounts, ",");
			for (int i = 0; i < elements.length; ++i) {
				String item = elements[i];
				int pos = item.indexOf('_');
				if (-1 != pos) {
					String providerCode = item.substring(0, pos);
					String userUUID = item.substring(pos + 1);
					Network prov = Network.lookup(providerCode, true);
					if (null != prov) {
						list.addElement(new Account(prov, userUUID));
					}
				}
			}
		}
		
		synchronized (this) {
			linkedAccounts = list;
		}
	}

	/**
	 * Gets a copy of the list of linked accounts
	 * @return a vector of linked accounts, empty if none
	 */
	public final Vector getLinkedAccounts() {
		// The copy protects callers from later list swaps; an empty vector stands for none.
		Vector linked = new Vector();
		if (null != linkedAccounts) {
			Enumeration en = linkedAccounts.elements();
			while (en.hasMoreElements()) {
				linked.addElement(en.nextElement());
			}
		}
		return linked;
	}
	
	/**
	 * Joins the linked accounts into a comma separated string
	 * @param accounts a vector of linked accounts
	 * @return string representation of the <code>accounts</code>
	 */
	private static String joinLinkedAccounts(Vector accounts) {
		StringBuffer buffer = new StringBuffer();
		if (null != accounts) {
			Enumeration en = accounts.elements();
			while (en.hasMoreElements()) {
				Account acc = (Account)en.nextElement();
				// Each account is written using its string form, which parseLinkedAccounts must be
				// able to split back.
				buffer.append(acc);
				if (en.hasMoreElements()) {
					buffer.append(',');
				}
			}
		}
		return buffer.toString();
	}
	
	
	/**
	 * Reads value from <code>parent</code> element stored as parameter <code>param</code> of the child XML node
	 * with name <code>node</code>. In case of errors returns <code>def</code>
	 * @param parent parent XML node that holds <code>node</code> child to read parameter value from
	 * @param node name of child node to read parameter from
	 * @param param parameter name to read value contained in
	 * @param def default value to return in case of errors
	 * @return <code>String</code> value of parameter <code>param</code> of child node named <code>node</code> of
	 * <code>parent</code> element or <code>def</code> in case of errors. 
	 */
	private static String readStringOr(XmlElement parent, String node, String param, String def) {
		String value = def;
		if (null != parent) {
			String text = readRawValue(parent, node, param);
			try {
				// An empty attribute counts as absent, so the default is returned.
				if (null != text && text.length() > 0) {
					value = text;
				}
			} catch (Exception ex) {
			}
		}
		return value;
	}
	
	/**
	 * Reads value from <code>parent</code> element stored as parameter <code>param</code> of the child XML node
	 * with name <code>node</code>. In case of errors returns <code>def</code>
	 * @param parent parent XML node that holds <code>node</code> child to read parameter value from
	 * @param node name of child node to read parameter from
	 * @param param parameter name to read value contained in
	 * @param def default value to return in case of errors
	 * @return <code>boolean</code> value of parameter <code>param</code> of child node named <code>node</code> of
	 * <code>parent</code> element or <code>def</code> in case of errors. 
	 */
	private static boolean readBooleanOr(XmlElement parent, String node, String param, boolean def) {
		boolean value = def;
		if (null != parent) {
			String text = readRawValue(parent, node, param);
			try {
				if (null != text && text.length() > 0) {
					// Only "true" or "1" mean true; any other non-empty text means false, not the
					// default.
					value = ("true".equals(text) || "1".equals(text));
				}
			} catch (Exception ex) {
			}
		}
		return value;
	}
	
	/**
	 * Reads value from <code>parent</code> element stored as parameter <code>param</code> of the child XML node
	 * with name <code>node</code>. In case of errors returns <code>def</code>
	 * @param parent parent XML node that holds <code>node</code> child to read parameter value from
	 * @param node name of child node to read parameter from
	 * @param param parameter name to read value contained in
	 * @param def default value to return in case of errors
	 * @return <code>int</code> value of parameter <code>param</code> of child node named <code>node</code> of
	 * <code>parent</code> element or <code>def</code> in case of errors. 
	 */
	private static int readIntOr(XmlElement parent, String node, String param, int def) {
		int value = def;
		if (null != parent) {
			String text = readRawValue(parent, node, param);
			try {
				if (null != text && text.length() > 0) {
					// Text that is not a number falls back to the default because the exception is
					// swallowed.
					value = Integer.parseInt(text);
				}
			} catch (Exception ex) {
			}
		}
		return value;
	}
	
	/**
	 * Reads value from <code>parent</code> element stored as parameter <code>param</code> of the child XML node
	 * with name <code>node</code>. In case of errors returns 0
	 * @param parent parent XML node that holds <code>node</code> child to read parameter value from
	 * @param node name of child node to read parameter from
	 * @param param parameter name to read value contained in
	 * @param def unused default value
	 * @return <code>long</code> value of parameter <code>param</code> of child node named <code>node</code> of
	 * <code>parent</code> element or 0 in case of errors. 
	 */
	private static long readLongOr(XmlElement parent, String node, String param, long def) {
		// The passed default is ignored; missing or bad values give 0.
		long value = 0;
		if (null != parent) {
			String text = readRawValue(parent, node, param);
			try {
				if (null != text && text.length() > 0) {
					value = Long.parseLong(text);
				}
			} catch (Exception ex) {
			}
		}
		return value;
	}
	
	/**
	 * Reads value from <code>parent</code> element stored as parameter <code>param</code> of the child XML node
	 * with name <code>node</code>. In case of errors returns 0
	 * @param parent parent XML node that holds <code>node</code> child to read parameter value from
	 * @param node name of child node to read parameter from
	 * @param param parameter name to read value contained in
	 * @param def unused default value
	 * @return <code>byte</code> value of parameter <code>param</code> of child node named <code>node</code> of
	 * <code>parent</code> element or 0 in case of errors. 
	 */
	private static byte readByteOr(XmlElement parent, String node, String param, byte def) {
		// The passed default is ignored; values outside -128..127 or bad text give 0.
		byte value = 0;
		if (null != parent) {
			String text = readRawValue(parent, node, param);
			try {
				if (null != text && text.length() > 0) {
					value = Byte.parseByte(text);
				}
			} catch (Exception ex) {
			}
		}
		return value;
	}
	
	private static String readRawValue(XmlElement parent, String node, String param) {
		XmlElement _node = parent.getChild(node);
		if (null == _node) {
			// A missing node returns "", which the readers treat like a missing value.
			return "";
		}
		return _node.getAttribute(param);
	}

	/* Other names of the same members, used by MainScreen and ServerResponseHandler. */
}
