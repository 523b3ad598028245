/*
 * The chats screen lists one ChatWindow line per conversation, and its back command closes it.
 */
package unnamed;

/**
 * The chats form: an entry per conversation.
 */
public final class ChatList extends Form implements CommandHandler {
    ChatList() {
        super(null, new FormLayout());
        setTitle(Lang.get("chatsTitle"));
        setCancelCommand(new MenuCommand(this, Lang.get("shGUICmdBack")));
        setCommandListener(this);
    }

    public final ListEntry get(int index) {
        return (ListEntry) getItems().elementAt(index);
    }

    public final int size() {
        // The count includes every item on the form, not only ChatWindow lines.
        return getItemCount();
    }

    /**
     * Adds the entry unless it is listed already.
     */
    public final void addEntry(ListEntry entry) {
        // Vector.contains keeps an entry from being listed twice.
        if (!getItems().contains(entry)) {
            append(entry);
        }
    }

    public final void commandAction(MenuCommand command) {
        // Every command closes the form, since back is the only one added.
        Widget.screenManager.close(this);
    }
}
