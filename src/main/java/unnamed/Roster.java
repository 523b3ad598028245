/*
 * Keeps two lists apart from the screen: groups, matched by account id and name, and contact
 * entries, each tied to one group object. clearAll rebuilds the visible items from them as a
 * non-focusable heading per group followed by that group's entries in the order they were added.
 * Changes to the lists show only after it runs, while presence and rejection changes update
 * existing entries in place. The menu offers group message, chats, disconnect and back, and back
 * is also the cancel command.
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.Contact;
import shm.mobile.shmessenger.Group;
import shm.mobile.shmessenger.Main;

/**
 * The contacts form: each group with its contacts, offline ones grey; fire opens a contact's chat.
 */
public final class Roster extends Form implements CommandHandler {
    /**
     * Callers hold positions in this vector, from addAccountGroup and groupIndexOf, and
     * removeAccountContacts can shift them.
     */
    public final Vector groups = new Vector();
    /**
     * Every contact entry, whether or not it is currently appended to the form.
     */
    private final Vector entries = new Vector();
    private final MenuCommand groupMessageCommand;
    private final MenuCommand chatsCommand;
    private final MenuCommand disconnectCommand;
    private final MenuCommand backCommand;

    Roster() {
        super(null, new FormLayout());
        setTitle(Lang.get("rosterTitle"));
        this.groupMessageCommand = new MenuCommand(this, Lang.get("rosterCmdGroupMsg"));
        this.chatsCommand = new MenuCommand(this, Lang.get("rosterCmdChats"));
        this.disconnectCommand = new MenuCommand(this, Lang.get("rosterCmdDisconnect"));
        this.backCommand = new MenuCommand(this, Lang.get("shGUICmdBack"));
        addCommand(this.groupMessageCommand);
        addCommand(this.chatsCommand);
        addCommand(this.disconnectCommand);
        addCommand(this.backCommand);
        setCancelCommand(this.backCommand);
        setCommandListener(this);
    }

    /**
     * The index of the account's group of that name, added when there is none.
     */
    public final int addAccountGroup(int accountId, String name) {
        for (int i = 0; i < this.groups.size(); i++) {
            Group group = (Group) this.groups.elementAt(i);
            // A group matches only on both account id and name, so two accounts can each have a
            // group with the same name.
            if (group.id == accountId && group.name.equals(name)) {
                return i;
            }
        }
        Group group = new Group();
        group.id = accountId;
        group.name = name;
        this.groups.addElement(group);
        return this.groups.size() - 1;
    }

    /**
     * Adds a contact to the group; it shows at once when refresh is set, else at the next clearAll.
     */
    public final void addContactEntry(int accountId, int groupIdx, String userId, String message, int status,
            boolean refresh) {
        Entry entry = new Entry();
        entry.contact.accountId = accountId;
        entry.contact.userId = userId;
        entry.contact.displayName = userId;
        entry.contact.status = status;
        entry.group = (Group) this.groups.elementAt(groupIdx);
        entry.message = message;
        // Status 1 greys the entry; any other status leaves it enabled.
        entry.enabled = status != 1;
        this.entries.addElement(entry);
        // Passing false lets a bulk load add many contacts and rebuild only once, with a single
        // clearAll at the end.
        if (refresh) {
            clearAll();
        }
    }

    public final Contact findContact(int accountId, String userId, int start) {
        Entry entry = find(accountId, userId, start);
        return entry == null ? null : entry.contact;
    }

    private Entry find(int accountId, String userId, int start) {
        // Starting at start lets a caller step past an earlier match for the same account and user
        // id.
        for (int i = start; i < this.entries.size(); i++) {
            Entry entry = (Entry) this.entries.elementAt(i);
            if (entry.contact.accountId == accountId && entry.contact.userId.equals(userId)) {
                return entry;
            }
        }
        return null;
    }

    public final void updatePresence(int accountId, String userId, int status) {
        // Only the first match is updated, in place, without a rebuild.
        Entry entry = find(accountId, userId, 0);
        if (entry != null) {
            entry.contact.status = status;
            entry.setEnabled(status != 1);
        }
    }

    public final void removeAccountContacts(int accountId) {
        // Both loops run backwards so that a removal shifts only elements already checked; going
        // forwards, the second of two adjacent matches would be skipped.
        for (int i = this.entries.size() - 1; i >= 0; i--) {
            if (((Entry) this.entries.elementAt(i)).contact.accountId == accountId) {
                this.entries.removeElementAt(i);
            }
        }
        for (int i = this.groups.size() - 1; i >= 0; i--) {
            if (((Group) this.groups.elementAt(i)).id == accountId) {
                this.groups.removeElementAt(i);
            }
        }
        clearAll();
    }

    public final int defaultGroup() {
        // With no groups at all, a default group for account 0 is created; otherwise index 0 is
        // returned, whatever account that group belongs to.
        return this.groups.isEmpty() ? addAccountGroup(0, Lang.get("rosterDefaultGroup")) : 0;
    }

    /**
     * The group of the contact, else the account's first group, else a new default one.
     */
    public final int groupIndexOf(int accountId, String userId) {
        Entry entry = find(accountId, userId, 0);
        if (entry != null) {
            return this.groups.indexOf(entry.group);
        }
        for (int i = 0; i < this.groups.size(); i++) {
            if (((Group) this.groups.elementAt(i)).id == accountId) {
                return i;
            }
        }
        // As a last resort a default-named group is made for the account; addAccountGroup finds it
        // again by name on later calls.
        return addAccountGroup(accountId, Lang.get("rosterDefaultGroup"));
    }

    public final void markRejected(Contact contact, boolean rejected) {
        for (int i = 0; i < this.entries.size(); i++) {
            Entry entry = (Entry) this.entries.elementAt(i);
            // Matches by identity, so only the Contact object that findContact returned marks an
            // entry.
            if (entry.contact == contact) {
                entry.rejected = rejected;
                DefaultScreen.repaint();
            }
        }
    }

    /**
     * Clears the lines and lists the groups and contacts again.
     */
    public final void clearAll() {
        // Removing index 0 until nothing is left clears every item, including entries that are
        // appended again below.
        while (getItemCount() > 0) {
            removeItem(0);
        }
        for (int i = 0; i < this.groups.size(); i++) {
            Group group = (Group) this.groups.elementAt(i);
            ListEntry heading = new ListEntry(this, group.name);
            heading.setFocusable(false);
            append(heading);
            for (int j = 0; j < this.entries.size(); j++) {
                Entry entry = (Entry) this.entries.elementAt(j);
                // Entries are matched by group object, so an entry whose group is no longer in
                // groups is not shown.
                if (entry.group == group) {
                    append(entry);
                }
            }
        }
    }

    public final void commandAction(MenuCommand command) {
        if (command == this.groupMessageCommand) {
            new GroupMessageForm(this).setGroups(this.groups);
        } else if (command == this.chatsCommand) {
            Widget.screenManager.show(AppModel.current.chats);
        } else if (command == this.disconnectCommand) {
            Main.instance.disconnect();
        } else {
            Widget.screenManager.close(this);
        }
    }

    private final class Entry extends ListEntry {
        /**
         * Each entry owns its Contact, and displayName starts as the user id.
         */
        final Contact contact = new Contact();
        Group group;
        String message;
        boolean rejected;

        Entry() {
            // The label stays empty because text() builds the line from the contact.
            super(Roster.this, "");
        }

        protected final String text() {
            // Builds an indented line, e.g. "  u1 - away", with the rejected label added when set;
            // an empty message adds no dash.
            return "  " + this.contact.displayName + (this.message.length() > 0 ? " - " + this.message : "")
                    + (this.rejected ? " " + Lang.get("rosterRejected") : "");
        }

        protected final void fire() {
            // Passes this contact's account and user id to openChat and fires what it returns.
            AppModel.current.openChat(this.contact.accountId, this.contact.userId).fire();
        }
    }
}
