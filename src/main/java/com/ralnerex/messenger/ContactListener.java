package com.ralnerex.messenger;

import unnamed.Account;

public interface ContactListener {
    /**
     * Called with the account that a contact event concerns.
     */
    public abstract void onContact( Account account );
}
