/*
 * A ChatWindow is both a line in the chats form and the owner of a conversation form that holds a
 * header line and the message text. Incoming and outgoing messages are added as time-stamped
 * lines, and the unread count shows in the line's label until fire opens the conversation. Status
 * text, mood and avatar are combined into the header whenever one of them changes.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

import shm.mobile.shmessenger.Contact;

/**
 * A conversation: its line in the chats form shows the contact and the unread count, fire opens
 * it: status text, mood and avatar over the messages.
 */
public final class ChatWindow extends ListEntry implements CommandHandler {
    public Image avatar;
    private final Contact contact;
    /**
     * The conversation form is separate from the chats form; the header and message view both
     * belong to it.
     */
    final Form conversation = new Form(null, new FormLayout());
    final ListEntry header = new ListEntry(this.conversation, "");
    final ChatTextView messages = new ChatTextView(this.conversation);
    /**
     * Counts messages added while the conversation was not on screen; fire resets it to zero.
     */
    private int unread;
    private String statusText = "";
    private String mood = "";

    public ChatWindow(Container owner, Contact contact) {
        super(owner, contact.displayName);
        this.contact = contact;
        this.conversation.setTitle(contact.displayName);
        // Made unfocusable before it is appended, so Form.append passes the initial focus to the
        // message view instead.
        this.header.setFocusable(false);
        this.conversation.append(this.header);
        this.conversation.append(this.messages);
        this.conversation.setCancelCommand(new MenuCommand(this.conversation, Lang.get("shGUICmdBack")));
        this.conversation.setCommandListener(this);
    }

    public final Contact getContact() {
        return this.contact;
    }

    /**
     * Adds a line from the contact (direction 0) or from this side; time -1 is now. A message not
     * yet seen counts as unread while the chat is not on screen.
     */
    public final void addMessage(String text, int direction, int color, long time, boolean seen) {
        Calendar calendar = Calendar.getInstance();
        // A time of -1 means now; any other value is taken as milliseconds since the epoch.
        calendar.setTime(new Date(time == -1 ? System.currentTimeMillis() : time));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Zero-pads hour and minute and starts every line but the first with a newline. For
        // example, a message from Ann at 9:05 becomes "09:05 Ann: hi".
        this.messages.appendColoredText((this.messages.isEmpty() ? "" : "\n") + (hour < 10 ? "0" : "") + hour
                + ":" + (minute < 10 ? "0" : "") + minute + " "
                + (direction == 0 ? this.contact.displayName : Lang.get("chatMe")) + ": " + text, color);
        // A message marked seen, or one arriving while the conversation is on screen, leaves the
        // count unchanged.
        if (!seen && !isFocused()) {
            this.unread++;
        }
        // Called even when the count is unchanged, so the label is rebuilt every time.
        setUnread(this.unread);
    }

    public final void setUnread(int count) {
        this.unread = count;
        // With a count of 2 the label reads "Ann (2)"; with 0 it is just the name.
        setLabel(this.contact.displayName + (count > 0 ? " (" + count + ")" : ""));
    }

    /**
     * True while the conversation is on screen.
     */
    public final boolean isFocused() {
        return Widget.screenManager.current() == this.conversation;
    }

    protected final void fire() {
        // Clears the unread count before showing the conversation, so returning to the chats form
        // shows the bare name.
        setUnread(0);
        Widget.screenManager.show(this.conversation);
    }

    public final void setStatusText(String text) {
        this.statusText = text;
        updateHeader();
    }

    public final void setMood(String mood) {
        this.mood = mood;
        updateHeader();
    }

    public final void setAvatarImage(Image image) {
        this.avatar = image;
        updateHeader();
    }

    private void updateHeader() {
        this.header.icon = this.avatar;
        // With a status of "Away" and a mood of "tired" the header reads "Away - tired"; an empty
        // mood leaves just the status.
        this.header.setLabel(this.statusText + (this.mood.length() > 0 ? " - " + this.mood : ""));
    }

    public final void commandAction(MenuCommand command) {
        Widget.screenManager.close(this.conversation);
    }
}
