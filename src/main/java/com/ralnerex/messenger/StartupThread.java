/*
 * Background startup job. It registers the device when the profile is not yet registered, loads
 * the profile while driving the progress gauge, and reports to the owner's store whether any
 * account was loaded. A cancel request made before the result is read stops that report.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import unnamed.ProgressView;

final class StartupThread extends Thread {
   private boolean cancelled;
   private final ProgressView progress;
   private final MessengerApp owner;

   public StartupThread(MessengerApp owner, ProgressView progress) {
      this.owner = owner;
      this.cancelled = false;
      this.progress = progress;
   }

   public final synchronized void cancel() {
      this.cancelled = true;
   }

   public final void run() {
      this.progress.getGauge().setValue(0);
      UserProfile profile = this.owner.getProfile();
      boolean success;

      try {
         if (!profile.isRegistered()) {
            String build = Resources.getInstance().getProperty("build");
            String version = AppMIDlet.getInstance().getAppProperty("MIDlet-Version") + "-" + build;
            String device = Resources.getInstance().getProperty("device");
            String left = Integer.toString(this.owner.getSettings().getLeftKey());
            String right = Integer.toString(this.owner.getSettings().getRightKey());
            MessengerApp.registrationOf(this.owner).register(device, version, left, right);
         }

         profile.load(this.progress.getGauge());
         success = !profile.getAccounts().isEmpty();
      } catch (IOException e) {
         success = false;
      } catch (SecurityException e) {
         success = false;
      }

      boolean cancelled;
      // The flag is read once, under the same lock as cancel; the outcome below follows its value
      // at this point.
      synchronized (this) {
         cancelled = this.cancelled;
      }

      if (!cancelled && success) {
         this.progress.getGauge().setValue(100);

         try {
            Thread.sleep(500L);
         } catch (InterruptedException e) {
         }
      }

      if (!cancelled) {
         MessengerApp.storeOf(this.owner).setLoaded(success);
      }
   }
}
