package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.Account;
import unnamed.DisplayContext;
import unnamed.ItemListModel;

/**
 * 
 * This class keeps a list of accounts which is displayed to the user
 * and allows the selection of specific account from the list. It makes
 * use of super's functionality.
 * @see Credentials
 * @see Account
 */
public final class AccountListModel extends ItemListModel {
    /**
     * 
     * @param group_
     * @param title_
     * @param model_
     * @param creds_
     * @see ItemListModel
     */
    public AccountListModel( final String group_, final String title_, final DisplayContext model_, final Vector creds_ ) {
        super( group_, title_, model_ );

        if ( creds_ != null && creds_.size() > 0 ) {
            // The second argument is true only for the last credentials, when the enumeration has
            // no more elements.
            for ( final Enumeration accounts = creds_.elements(); accounts.hasMoreElements(); )
                addItem( (Credentials) accounts.nextElement(), !accounts.hasMoreElements() );

            // When there is at least one entry, the first one is selected.
            setSelectedIndex( 0 );
        }
    }

    /**
     * Returns the name of the Icon associated with account provider or the ralneRex icon.
     * @param item_ associated with the user contact
     * @return <code>String</code> object containing icon name
     * @see Provider
     */
    protected final String getIconName( final Object item_ ) {
        if ( item_ instanceof Account )
            return ( (Account) item_ ).getProvider().getId();
        // Items that are not Account, such as plain Credentials, get the default icon name.
        return "`iebuddy_icon`";
    }

    /**
     * Returns the user name of the credentials
     * @param item_
     *            Credentials - Object of credentials/username at the time of
     *            login
     * @return <code>String</code> object containing the user name
     */
    protected final String getLabel( final Object item_ ) {
        // Every item is expected to be Credentials; any other type fails the cast.
        return ( (Credentials) item_ ).getUsername();
    }
}
