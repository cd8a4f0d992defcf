/*
 * Fills the settings screen's command bar with commands that match the settings panel being shown
 * and the item that has focus. execute first disables the screen menu, then picks one branch by
 * panel name and writes labels and event ids into slots 0, 1 and 2. A slot that a branch does not
 * write is left untouched here. The account list and generic settings branches fall through to the
 * end, which puts OK with SETTINGS_OK into slot 0; every other branch returns before that.
 */
package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;

final class AccountMenuBuilder extends ScreenTask {
   private final MainScreen display;

   AccountMenuBuilder(MainScreen display, MainScreen screen) {
      super(screen);
      this.display = display;
   }

   public final void execute() {
      ScreenState screen = this.display.getScreenState(ScreenId.SETTINGS);
      // The menu stays disabled unless the finished add-account result panel enables it again
      // below.
      screen.setMenuEnabled(false);
      if (this.display.isSettingsPanelShown("settings_accounts_main")) {
         // With no current session, slot 1 depends on whether any account exists: Add when there
         // are none, Edit otherwise.
         Account account = MainScreen.getNotifierOf(this.display).getCurrentSession();
         if (null == account) {
            if (!MainScreen.getNotifierOf(this.display).hasAccounts()) {
               MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_BACK%"), Event.SETTINGS_BACK, null);
               MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_ADD%"), -1, null);
            } else {
               MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_BACK%"), Event.SETTINGS_BACK, null);
               MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_EDIT%"), -1, null);
            }
         } else if (Network.DEFAULT == account.getNetwork()) {
            MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_CANCEL%"), Event.SETTINGS_BACK, null);
            MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_EDIT%"), -1, null);
         } else {
            MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_BACK%"), Event.SETTINGS_BACK, null);
            // Edit is offered only when the account state is not 4 and either more than one online
            // session exists or the account is offline. For example, with one online session and
            // the account online, hasOnline is false and slot 1 is not set.
            boolean hasOnline = MessengerApp.getInstance().getOnlineSessions(true).size() > 1;
            if (4 != account.getState() && (hasOnline || !account.isOnline())) {
               MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_EDIT%"), -1, null);
            }
         }
      } else if (this.display.isSettingsPanelShown("aboutpanel")) {
         // The About panel offers an options menu holding a single check-for-updates event, and it
         // returns without the final OK.
         MainScreen.getCommandBarOf(this.display).setCommand(0, this.display.texts.translate("%TXT_OPTIONS%"), -1, new Event[]{new Event(this.display, Event.CHECK_UPDATE, this.display.texts.translate("%TXT_CHCKUPD%"))});
         MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_BACK%"), Event.ABOUT_BACK, null);
         return;
      } else if (this.display.isSettingsPanelShown("edit_presence")) {
         MainScreen.getCommandBarOf(this.display).setCommand(0, this.display.texts.translate("%TXT_OK%"), Event.PRESENCE_OK, null);
         // Each edit form pairs its own OK event in slot 0 with a slot 1 command chosen from the
         // focused item.
         this.addMiddleCommand();
         MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_BACK%"), Event.EDIT_BACK, null);
         return;
      } else if (this.display.isSettingsPanelShown("edit_network")) {
         MainScreen.getCommandBarOf(this.display).setCommand(0, this.display.texts.translate("%TXT_OK%"), Event.NETWORK_OK, null);
         this.addMiddleCommand();
         MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_BACK%"), Event.EDIT_BACK, null);
         return;
      } else if (this.display.isSettingsPanelShown("edit_ralnerex")) {
         MainScreen.getCommandBarOf(this.display).setCommand(0, this.display.texts.translate("%TXT_OK%"), Event.PROFILE_OK, null);
         this.addMiddleCommand();
         // The profile form uses its own back event instead of EDIT_BACK.
         MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_BACK%"), Event.RALNEREX_BACK, null);
         return;
      } else if (this.display.isSettingsPanelShown("nw_not_sup")) {
         MainScreen.getCommandBarOf(this.display).setCommand(0, this.display.texts.translate("%TXT_OK%"), Event.NOT_SUPPORTED_OK, null);
         return;
      } else if (this.display.isSettingsPanelShown("addaccount_ea")) {
         // Slot 0 of the add-account form is blank on a button and on a status or link item. On
         // the provider list it is blank for Network.NO_LOGIN and Sign in for any other provider.
         // On any other item it is Sign in.
         if (MainScreen.getFocusedPanelOf(this.display) instanceof ActionItem) {
            MainScreen.getCommandBarOf(this.display).setCommand(0, "", -1, null);
         } else if (MainScreen.getFocusedPanelOf(this.display) instanceof ListSetting) {
            Form form = MainScreen.getAppOf(this.display).getNavigator().findPanel("addaccount_ea");
            // The provider is the selected option of the form's provider list, fetched through the
            // app navigator; an option value that is not a Network would fail this cast.
            Network provider = (Network)((ListSetting)form.findItem("provider")).getSelectedOption().getValue();
            if (Network.NO_LOGIN.equals(provider)) {
               MainScreen.getCommandBarOf(this.display).setCommand(0, "", -1, null);
            } else {
               MainScreen.getCommandBarOf(this.display).setCommand(0, this.display.texts.translate("%TXT_SIGNIN%"), Event.ADD_ACCOUNT_SIGN_IN, null);
            }
         } else if (!(MainScreen.getFocusedPanelOf(this.display) instanceof StatusItem) && !(MainScreen.getFocusedPanelOf(this.display) instanceof LinkItem)) {
            MainScreen.getCommandBarOf(this.display).setCommand(0, this.display.texts.translate("%TXT_SIGNIN%"), Event.ADD_ACCOUNT_SIGN_IN, null);
         } else {
            MainScreen.getCommandBarOf(this.display).setCommand(0, "", -1, null);
         }

         // Slot 1 becomes Change on a list or select item and Edit on a text field; on other items
         // it is not written.
         if (!(MainScreen.getFocusedPanelOf(this.display) instanceof ListSetting) && !(MainScreen.getFocusedPanelOf(this.display) instanceof SelectItem)) {
            if (MainScreen.getFocusedPanelOf(this.display) instanceof TextItem) {
               MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_EDIT%"), -1, null);
            }
         } else {
            MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_CHANGE%"), -1, null);
         }

         MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_BACK%"), Event.ADD_ACCOUNT_DONE, null);
         return;
      } else if (this.display.isSettingsPanelShown("addaccount_ea_result")) {
         // While the panel's in_progress attribute is "true", only Cancel is offered. Afterwards
         // the menu is enabled and slot 1 becomes OK. Both end with ADD_ACCOUNT_DONE.
         if ("true".equals(this.display.findPanel("addaccount_ea_result").getAttribute("in_progress"))) {
            MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_CANCEL%"), Event.ADD_ACCOUNT_DONE, null);
         } else {
            screen.setMenuEnabled(true);
            MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_OK%"), Event.ADD_ACCOUNT_DONE, null);
         }
         return;
      } else {
         MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_BACK%"), Event.SETTINGS_BACK, null);
         // For generic settings items, slot 1 is Change on a list setting or a changeable select
         // item. Otherwise it is Edit on a text field, Open on an ActionItem whose toString is
         // "about", Edit on one whose toString is "edit_quicktexts", and Change on an AvatarItem
         // whose isCtc holds.
         if (!(MainScreen.getFocusedPanelOf(this.display) instanceof ListSetting) && (!(MainScreen.getFocusedPanelOf(this.display) instanceof SelectItem) || !((SelectItem)MainScreen.getFocusedPanelOf(this.display)).isChangeable())) {
            if (MainScreen.getFocusedPanelOf(this.display) instanceof TextItem) {
               MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_EDIT%"), -1, null);
            } else if (MainScreen.getFocusedPanelOf(this.display) instanceof ActionItem && MainScreen.getFocusedPanelOf(this.display).toString().equals("about")) {
               MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_OPEN%"), -1, null);
            } else if (MainScreen.getFocusedPanelOf(this.display) instanceof ActionItem && MainScreen.getFocusedPanelOf(this.display).toString().equals("edit_quicktexts")) {
               MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_EDIT%"), -1, null);
            } else if (MainScreen.getFocusedPanelOf(this.display) instanceof AvatarItem && ((AvatarItem)MainScreen.getFocusedPanelOf(this.display)).isCtc()) {
               MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_CHANGE%"), -1, null);
            }
         } else {
            MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_CHANGE%"), -1, null);
         }
      }

      // Reached only by the account list and generic settings branches, so these two always end
      // with OK in slot 0.
      MainScreen.getCommandBarOf(this.display).setCommand(0, this.display.texts.translate("%TXT_OK%"), Event.SETTINGS_OK, null);
   }

   /**
    * The middle key of the account edit forms follows the focused item: Change on a choice or
    * check box, Edit on a text field, Select on a button.
    */
   private void addMiddleCommand() {
      // Items of other kinds, and a button that cannot take focus, leave slot 1 as it was.
      Node focused = MainScreen.getFocusedPanelOf(this.display);
      if (focused instanceof ListSetting || focused instanceof CheckBoxItem) {
         MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_CHANGE%"), -1, null);
      } else if (focused instanceof TextItem) {
         MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_EDIT%"), -1, null);
      } else if (focused instanceof ActionItem && focused.isFocusable()) {
         MainScreen.getCommandBarOf(this.display).setCommand(1, this.display.texts.translate("%TXT_SELECT%"), -1, null);
      }
   }
}
