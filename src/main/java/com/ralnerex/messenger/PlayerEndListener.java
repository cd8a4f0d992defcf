/*
 * Frees a player's resources by calling deallocate when the player reports end of media or a stop;
 * it ignores other player events.
 */
package com.ralnerex.messenger;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class PlayerEndListener implements PlayerListener {
    PlayerEndListener( SoundPlayer soundManager_ ) {
    }

    public final void playerUpdate( final Player player, final String event, final Object eventData ) {
        if ( PlayerListener.END_OF_MEDIA.equals( event ) || PlayerListener.STOPPED.equals( event ) ) {
            player.deallocate();
        }
    }
}
