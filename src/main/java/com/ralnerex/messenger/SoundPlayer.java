package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The Sound manager of the application. It makes use of JSR-135 libraries for
 * <code>Manager</code>, <code>Player</code>, <code>Volume Control</code> and
 * <code>Player Listener</code> interface.
 * 
 * @description Singleton class to provide music management for the
 *              application.
 */

public final class SoundPlayer {
    private Player         currentPlayer = null;
    private Player[]       players       = new Player[0];
    private String[]       playerKeys    = new String[0];
    private static SoundPlayer instance        = null;
    private int            volume        = 100;
    private boolean        vibrate       = false;
    private final String   soundExtension;
    private final String   soundMime;
    private final boolean  disabled;
    private final boolean  vibrateEnabled;
    private final boolean  supportsListener;
    private final PlayerListener listener;

    private SoundPlayer() {
        Resources res = Resources.getInstance();
        soundExtension = res.getString( "soundext" );
        soundMime = res.getString( "soundmime" );

        disabled = soundExtension.equals( "" );
        // Vibration counts as enabled only when it is configured and vibrate(0) reports that the
        // device supports it.
        vibrateEnabled = res.getString( "vibrate" ).equals( "1" ) ? Display
                .getDisplay( AppMIDlet.getInstance() ).vibrate( 0 ) : false;
        // On S40 series a listener frees the player after playback; other devices keep players
        // prefetched.
        supportsListener = Resources.getInstance().getString( "series" ).startsWith( "S40" ) ? false : true;
        if(supportsListener)
        	listener=null;
        else
        	listener = new PlayerEndListener(this);
    }

    /**
     * returns an object of type SoundManger to enable play of sound 
     * The instance object calls method of SoundPlayer.
     * @return the single SoundPlayer instance
     */
    public final static synchronized SoundPlayer getInstance() {
        if ( instance == null ) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /**
     * Method to vibrate a mobile if vibration is switched on
     */

    public final void vibrate2() {
        if ( vibrate ) {
            Display.getDisplay( AppMIDlet.getInstance() ).vibrate( 500 );
        }
    }

    private synchronized Player findPlayer( final String soundId_ ) {
        for ( int i = 0; i < playerKeys.length; i++ ) {
            // Linear lookup; the cache only grows and one player is kept per sound id.
            if ( soundId_.compareTo( playerKeys[i] ) == 0 ) {
                return players[i];
            }
        }
        return null;
    }

    /**
     * Copy-on-grow, one slot per new sound, so getSound must be called only on a miss for the same
     * id.
     */
    private synchronized void cachePlayer( final String soundId_, final Player player_ ) {
        final int l = players.length;
        final Player[] newPlayers = new Player[l + 1];
        final String[] newKeys = new String[l + 1];

        System.arraycopy( players, 0, newPlayers, 0, l );
        System.arraycopy( playerKeys, 0, newKeys, 0, l );

        players = newPlayers;
        playerKeys = newKeys;

        players[l] = player_;
        playerKeys[l] = soundId_;
    }

    /**
     * Returns the player for the sound id.
     * Fetches the sound from the jar file associated with the Midlet.
     * Created players are cached to avoid loading of sound
     * files going to be played several times.
     * @param soundId_
     * @return the player, or null if sound is disabled or the player can not be created
     * @see PlayerListener
     */
    public final Object getSound( final String soundId_ ) {
        Player sound = null;

        if ( disabled ) {
            return null;
        }

        try {
            if ( ( sound = findPlayer( soundId_ ) ) == null ) {
                sound = Manager.createPlayer( getClass().getResourceAsStream(
                        soundId_ + "." + soundExtension ), soundMime );
                sound.realize();
                // Devices that keep players prefetch them once here; the others prefetch again
                // before each play because the listener deallocates them.
                if ( supportsListener ) {
                    sound.prefetch();
                } else {
                	sound.addPlayerListener( listener );
                }
                cachePlayer( soundId_, sound );
            }
        } catch ( MediaException e ) {
            if ( sound != null ) {
                sound.close();
            }
            sound = null;
        } catch ( IOException e ) {
            sound = null;
        } catch ( RuntimeException e ) {
            // a host without an audio line (the emulator on a machine with no sound card)
            sound = null;
        }

        return sound;
    }

    /**
     * Plays the given sound unless the volume is 0.
     * The currently playing sound is stopped first and the
     * volume is applied to the new player. If sound is disabled
     * the default alert sound is played instead.
     * @param sound_
     * @see PlayerListener
     */
    public final synchronized void play( final Object sound_ ) {
        // Volume 0 also suppresses the alert fallback used when sound is disabled.
        if ( volume == 0 ) {
            return;
        }

        if ( disabled ) {
            AlertType.INFO.playSound( Display.getDisplay( AppMIDlet.getInstance() ) );
            return;
        }

        try {
            if ( currentPlayer != null ) {
                // Only one sound plays at a time, so the one playing is stopped first.
                currentPlayer.stop();
                currentPlayer = null;
            }

            if ( sound_ == null ) {
                return;
            }

            VolumeControl vc;
            if ( ( vc = (VolumeControl) ( (Player) sound_ ).getControl( "VolumeControl" ) ) != null ) {
                // Volume is expected in the 0 to 100 range of VolumeControl; the default is 100.
                vc.setLevel( volume );
            }

            Player player = (Player) sound_;
            if ( !supportsListener )
                player.prefetch();

            player.start();
            currentPlayer = player;
        } catch ( MediaException e ) {
        }
    }

    /**
     * Sets the volume for player by setting the value used
     * by Volume control 
     * @param newVolume_
     */
    public final void setVolume( final int newVolume_ ) {
        volume = newVolume_;
    }
    

    /**
     * Tells whether vibration is configured and supported by the device
     * @return true if the device can vibrate
     */
    public final boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    /**
     * Enables/disables vibrate feature if the
     * mobile supports the feature
     * @param vibrate_
     */
    public final void setVibrate( final boolean vibrate_ ) {
        vibrate = vibrate_;
    }
}
