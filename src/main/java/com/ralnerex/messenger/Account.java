/*
 * Holds the state of one messenger account on top of the user and password passed to Credentials:
 * a second login, gender, protocol settings, presence, personal message, e-mail, session and
 * lifecycle flags. Most accessors are synchronized on the instance. The ready, loggedIn and
 * loggingOut fields are volatile. The presence, personal-message, listener, status-message and
 * new-account fields are plain fields used without a lock. Several setters return whether the
 * stored value changed.
 */
package com.ralnerex.messenger;

import unnamed.AccountListener;

public final class Account extends Credentials {
   private String username2;
   private String password2;
   private char gender;
   private int keepAliveSeconds;
   private int protocolMajor;
   private int protocolMinor;
   private boolean active;
   private boolean remembered;
   private boolean autoSize;
   /**
    * Starts at PresenceState.DEFAULT; setState stores whatever it gets, null included.
    */
   private PresenceState state = PresenceState.DEFAULT;
   private String pmText = null;
   /**
    * True until the first setPmText call; that first call, like any mobileOnly call, skips the
    * suffix check and stores the text as given.
    */
   private boolean firstUse = true;
   private volatile boolean loggedIn = false;
   private AccountListener listener = null;
   private volatile boolean ready;
   private String statusMessage;

   public Account(String user, String password) {
      super(user, password);
      // Both arguments must be non-null; a null one raises NullPointerException.
      if (user == null || password == null) {
         throw new NullPointerException("user or password null");
      }
   }

   public final boolean isReady() {
      return this.ready;
   }

   public final void setReady(boolean ready) {
      this.ready = ready;
   }

   public final void removeListener(AccountListener listener) {
      // Clears the listener only when the given one is the registered one, so removing a listener
      // that is no longer registered leaves the current one in place.
      if (this.listener == listener) {
         this.listener = null;
      }
   }

   public final void setListener(AccountListener listener) {
      if (this.listener != listener) {
         this.listener = listener;
      }
   }

   public final boolean hasPmText() {
      return null != this.pmText;
   }

   public final synchronized boolean setUsername2(String user2) {
      // Returns true only for a non-null name that differs from the stored one. The value is
      // stored in both branches, so passing null clears the name and returns false.
      if (user2 != null && !user2.equals(this.username2)) {
         this.username2 = user2;
         return true;
      } else {
         this.username2 = user2;
         return false;
      }
   }

   public final synchronized String getUsername2() {
      return this.username2;
   }

   public final synchronized void setPassword2(String password2) {
      this.password2 = password2;
   }

   public final synchronized String getPassword2() {
      return this.password2;
   }

   public final synchronized char getGender() {
      return this.gender;
   }

   public final synchronized void setGender(char gender) {
      // Case is folded first, so 'f' is stored as 'F'; any other letter throws and leaves the old
      // gender in place.
      gender = Character.toUpperCase(gender);
      if (gender != 'M' && gender != 'F') {
         throw new IllegalArgumentException("Gender must be M of F");
      } else {
         this.gender = gender;
      }
   }

   public final synchronized void setProtocolMajor(int protocolMajor) {
      // the argument is not used
      this.protocolMajor = 1;
   }

   public final synchronized void setProtocolMinor(int protocolMinor) {
      // the argument is not used
      this.protocolMinor = 1;
   }

   public final synchronized void setKeepAliveSeconds(int keepAliveSeconds) {
      // the argument is not used
      this.keepAliveSeconds = 1800;
   }

   public final synchronized boolean isActive() {
      return this.active;
   }

   public final synchronized boolean setActive(boolean active) {
      if (active != this.active) {
         this.active = active;
         return true;
      } else {
         return false;
      }
   }

   public final synchronized String getProtocolVersion() {
      // Joins major, minor and keep-alive with hyphens. After the three setters have run this
      // gives "1-1-1800"; before them the int defaults give "0-0-0".
      StringBuffer version = new StringBuffer();
      version.append(this.protocolMajor);
      version.append("-");
      version.append(this.protocolMinor);
      version.append("-");
      version.append(this.keepAliveSeconds);
      return version.toString();
   }

   public final synchronized boolean isRemembered() {
      return this.remembered;
   }

   public final synchronized void setRemembered(boolean remembered) {
      this.remembered = remembered;
   }

   public final PresenceState getState() {
      return this.state;
   }

   public final void setState(PresenceState state) {
      this.state = state;
   }

   public final String getPmText(boolean logo) {
      if (null != this.pmText) {
         return this.pmText;
      } else {
         // With no message set, a logo caller gets the translated click-here prompt and any other
         // caller gets an empty string.
         return logo ? Resources.getInstance().translate("%TXT_CLICKHERE_PM%") : "";
      }
   }

   public final void setPmText(String text, boolean mobileOnly) {
      // An empty text, or the translated prompt itself, counts as no message, so the prompt that
      // getPmText returns is never stored back.
      if (null != text && (0 == text.length() || text.equals(Resources.getInstance().translate("%TXT_CLICKHERE_PM%")))) {
         text = null;
      }

      // After the first call, a text that is not mobile-only is accepted only when it ends with
      // the current message, and then the current message is kept. With "hi" stored, "> hi" keeps
      // "hi" while "bye" clears it to null.
      if (!this.firstUse && !mobileOnly && null != text) {
         if (null != this.pmText && text.endsWith(this.pmText)) {
            text = this.pmText;
         } else {
            text = null;
         }
      }

      this.pmText = text;
      this.firstUse = false;
   }

   public final boolean isLoggedIn() {
      return this.loggedIn;
   }

   public final void setLoggedIn(boolean loggedIn) {
      this.loggedIn = loggedIn;
   }

   public final void setStatusMessage(String statusMessage) {
      this.statusMessage = statusMessage;
   }

   public final String getStatusMessage() {
      return this.statusMessage;
   }

   private String email;
   private boolean newsletter;
   private boolean isNew = true;
   private volatile boolean loggingOut;
   private String language;
   private String sessionId;

   public final synchronized String getEmail() {
      return this.email;
   }

   /** Returns whether the e-mail changed. */
   public final synchronized boolean setEmail(String email) {
      // Storing null clears the address but reports no change.
      boolean changed = email != null && !email.equals(this.email);
      this.email = email;
      return changed;
   }

   public final synchronized boolean isNewsletter() {
      return this.newsletter;
   }

   /** Returns whether the flag changed. */
   public final synchronized boolean setNewsletter(boolean newsletter) {
      boolean changed = newsletter != this.newsletter;
      this.newsletter = newsletter;
      return changed;
   }

   public final boolean isNew() {
      return this.isNew;
   }

   public final void setNew(boolean isNew) {
      this.isNew = isNew;
   }

   public final boolean isLoggingOut() {
      return this.loggingOut;
   }

   public final void setLoggingOut(boolean loggingOut) {
      this.loggingOut = loggingOut;
   }

   /** The e-mail's domain, with the '@' when withAt is true; "" without an e-mail. */
   public final synchronized String getDomain(boolean withAt) {
      int at = this.email == null ? -1 : this.email.indexOf('@');
      return at == -1 ? "" : this.email.substring(withAt ? at : at + 1);
   }

   /** The nickname is the display name the settings record keeps. */
   public final synchronized String getLanguage() {
      return this.language;
   }

   public final synchronized void setLanguage(String language) {
      this.language = language;
   }

   public final synchronized String getSessionId() {
      return this.sessionId;
   }

   public final synchronized void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }
}
