package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.Account;
import unnamed.Buddy;
import unnamed.GroupConversation;
import unnamed.ScrollItem;

/**
 * One chat: a buddy or a room on an account, its members, its messages and its chat tab.
 */
public final class ChatSession {
	private final String name;
	private final Account account;
	private String title;
	/** The room id once the chat is a room; null for a one-to-one chat. */
	private String roomId;
	/** Member logins; the partner alone in a one-to-one chat. */
	private final Vector participants = new Vector();
	private final Vector messages = new Vector();
	/** What the tab shows instead of the messages: one ScrollItem with the member list. */
	private final Vector participantsList = new Vector();
	private final GroupConversation conversation;

	public ChatSession(String name, Account account, String title) {
		this.name = name;
		this.account = account;
		this.title = title;
		// The opening name counts as the first member. addMember drops it again when that name
		// turns out to be the room's.
		this.participants.addElement(name);
		this.participantsList.addElement(new ScrollItem("participants", "", MessengerApp.getInstance().getDisplayManager()));
		this.conversation = new GroupConversation(this);
	}

	/** The buddy login, or the room name the chat was opened with. */
	public final String getName() {
		return name;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
		conversation.setTitle(title);
	}

	public final String getRoomId() {
		return roomId;
	}

	/**
	 * The first member of a room makes the chat that room (a chat opened under the room's name
	 * drops that name from the members). True when the member is new.
	 */
	public final boolean addMember(String user, String room) {
		// Only the first room given is kept. A later room value leaves roomId and the members
		// unchanged.
		if (roomId == null && room != null) {
			roomId = room;
			// Only a chat opened under the room's own name holds that name as a member; for any
			// other chat this removes nothing.
			participants.removeElement(room);
		}
		// Members stay unique, so a repeated join changes nothing and reports false.
		if (participants.contains(user)) {
			return false;
		}
		participants.addElement(user);
		return true;
	}

	public final void removeMember(String user) {
		participants.removeElement(user);
	}

	public final Account getAccount() {
		return account;
	}

	public final GroupConversation getConversation() {
		return conversation;
	}

	public final Vector getMessages() {
		return messages;
	}

	public final Vector getParticipantsList() {
		return participantsList;
	}

	public final Vector getParticipants() {
		return participants;
	}

	/** The roster buddy of the only member, or null in a room with several members. */
	public final Buddy getContact() {
		// An empty member list also gives null, as does a room of two or more.
		if (participants.size() != 1) {
			return null;
		}
		return MessengerApp.getInstance().getCommandQueue().findEntry((String) participants.firstElement(), account);
	}

	public final String toString() {
		return title;
	}
}
