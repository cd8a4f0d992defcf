/*
 * Builds the select screen's command bar. When the focused panel carries a Network, slots 0 and 1
 * both fire SELECT_NETWORK with it; slot 2 is always Quit.
 */
package unnamed;

import com.ralnerex.messenger.Network;

final class SelectMenuBuilder extends ScreenTask {
   private final MainScreen display;

   SelectMenuBuilder(MainScreen display, MainScreen screen) {
      super(screen);
      this.display = display;
   }

   public final void execute() {
      Node panel = this.display.getFocusedPanel();
      // A missing panel, or data that is not a Network, gives null and leaves slots 0 and 1
      // unchanged.
      Network font = (Network)(panel != null && panel.getData() instanceof Network ? panel.getData() : null);
      if (null != font) {
         MainScreen.getCommandBarOf(this.display).setCommand(0, this.display.texts.translate("%TXT_SELECT%"), Event.SELECT_NETWORK, null, font);
         MainScreen.getCommandBarOf(this.display).setCommand(1, "", Event.SELECT_NETWORK, null, font);
      }

      MainScreen.getCommandBarOf(this.display).setCommand(2, this.display.texts.translate("%TXT_QUIT%"), Event.QUIT, null);
   }
}
