/*
 * Extends AccountListener with one callback, onContact, taking an Account.
 */
package com.ralnerex.messenger;

import unnamed.Account;
import unnamed.AccountListener;

public interface ContactListener extends AccountListener {
    public abstract void onContact( Account account );
}
