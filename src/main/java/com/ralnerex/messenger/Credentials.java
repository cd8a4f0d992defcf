package com.ralnerex.messenger;

/**
 * Stores a username / password pair.
 */
public class Credentials {
    private String        username;
    private String        password;

    /**
     * Creates complete Credentials object with only username but password as null
     * @param username_ username for the account
     *
     */
    public Credentials( final String username_ ) {
        // The password stays null until setPassword is called.
        this( username_, null );
    }

    /**
     * Creates credentials with username and password
     * @param username_
     * @param password_
     * @see Credentials
     */
    public Credentials( final String username_, final String password_ ) {
        username = username_;
        password = password_;
    }

    /**
     * @return username in the credentials field
     */
    public final String getUsername() {
        return username;
    }

    /**
     * @param name -
     *            The new username, must not be null.
     */
    protected void setUsername( final String name ) {
        if ( name == null )
            throw new NullPointerException( "username is null" );
        username = name;
    }

    /**
     * @return Password part of Credentials
     */
    public final synchronized String getPassword() {
        return password;
    }

    /**
     * Sets the password if it differs from the current one
     * @param newPassword_
     * @return true if the password was changed else return false
     * @see Credentials
     */
    public final synchronized boolean setPassword( final String newPassword_ ) {
        if ( newPassword_ == null )
            throw new NullPointerException( "password null" );
        // A call with the same password returns false and leaves the field as it is.
        if ( !newPassword_.equals( password ) ) {
            password = newPassword_;
            return true;
        }
        return false;
    }

    private boolean silent;
    private String displayName;

    public final boolean isSilent() {
        return this.silent;
    }

    public final void setSilent(boolean silent) {
        this.silent = silent;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
