/*
 * Screen task whose execute hands its display and itself to MainScreen.updateCommands.
 */
package unnamed;

final class ScreenSwitchTask extends ScreenTask {
   private final MainScreen display;

   ScreenSwitchTask(MainScreen display, MainScreen listener) {
      super(listener);
      this.display = display;
   }

   public final void execute() {
      MainScreen.updateCommands(this.display, this);
   }
}
