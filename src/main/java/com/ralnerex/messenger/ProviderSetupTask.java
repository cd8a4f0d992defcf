package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.ActionItem;
import unnamed.Form;
import unnamed.Node;
import unnamed.ScreenId;
import unnamed.ScreenState;

/**
 * 
 * @description This class implements the <code>Runnable</code> Interface and is
 *              responsible for showing the list of supported providers on the
 *              screen.
 */
final class ProviderSetupTask implements Runnable {
    private final ScreenState       session;
    private final Form              screen;
    private final boolean           showSetup;
    private final MessengerController owner;

    /**
     * 
     * @param owner_
     *            <code>MessengerController</code> object handling the provider items
     * @param session_
     *            <code>ScreenState</code> holding the currently selected node
     * @param screen_
     *            <code>Form</code> object the provider items are placed on
     * @param showSetup_
     *            True if the setup items are enabled, false if the add new
     *            items are enabled
     * @see MessengerController
     */
    ProviderSetupTask( final MessengerController owner_, final ScreenState session_, final Form screen_,
            final boolean showSetup_ ) {
        owner = owner_;
        session = session_;
        screen = screen_;
        showSetup = showSetup_;
    }

    public final void run() {
        Node node;
        String selectedProviderName;

        // The current node is kept selected only when it holds a Provider; otherwise the default
        // provider's name is the one to select.
        if ( ( node = session.getFocus() ) != null && node.getData() instanceof Network ) {
            selectedProviderName = session.getFocus().getName();
        } else {
            selectedProviderName = "provider_" + Network.DEFAULT.toString();
        }

        Vector providerNodes = new Vector();
        Enumeration items = screen.getItems().elements();
        while ( items.hasMoreElements() ) {
            // Provider items are collected so they can be rebuilt; setup and addnew items are only
            // switched on or off.
            if ( ( node = (Node) items.nextElement() ).getName().startsWith( "provider_" ) ) {
                providerNodes.addElement( node );
            } else if ( node.getName().startsWith( "setup_" ) ) {
                node.setEnabled( showSetup );
            } else if ( node.getName().startsWith( "addnew_" ) ) {
                node.setEnabled( !showSetup );
            }
        }

        // Removal is done after the enumeration so the screen's item list is not changed while it
        // is walked.
        for ( int i = 0; i < providerNodes.size(); i++ ) {
            node = (Node) providerNodes.elementAt( i );
            screen.remove( node );
        }

        ActionItem newOption = null;
        Network provider;
        final Enumeration providers = Network.elements();
        while ( providers.hasMoreElements() ) {
            provider = (Network) providers.nextElement();
            String name = "provider_" + provider.toString();
            ActionItem item = new ActionItem( name, provider.getIcon(), owner );
            item.setFocusable( true );
            item.setData( provider );
            screen.addItem( item );
            // The first provider is used as a fallback, and a later one with the selected name
            // replaces it.
            if ( newOption == null || selectedProviderName != null && name.equals( selectedProviderName ) ) {
                newOption = item;
            }
        }

        if ( newOption != null ) {
            session.setDefaultAction( newOption );
        }

        // The screen is shown only after the items and the default action are in place.
        MessengerController.accessScreens( owner ).showScreen( ScreenId.PROVIDER_SETUP, true );
    }
}
