/*
 * Builds a form holding a message field, a non-focusable heading and one check item for each
 * offered group that passes the capability test. setGroups must run before sending: it rebuilds
 * the check items and records their group ids in the same order. It then shows the form, or shows
 * an info alert when no group qualifies. On send, each checked item's group id, the message text
 * and the item's label go to the session, and the form closes.
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.Group;
import shm.mobile.shmessenger.Main;

public final class GroupMessageForm extends Form implements CommandHandler {
    private TextInput messageField;
    private ChatTextView groupsHeading;
    private final MenuCommand sendCommand;
    private final MenuCommand cancelCommand;
    /**
     * Holds group ids by check-item position: entry k belongs to form item k + 2. Slots past the
     * number of appended items stay 0.
     */
    private int[] groupIds;

    public GroupMessageForm(Container parent) {
        super(parent, new FormLayout());
        this.sendCommand = new MenuCommand(this, Lang.get("imCmdSend"));
        this.cancelCommand = new MenuCommand(this, Lang.get("shGUICmdCancel"));
        setTitle(Lang.get("grpMsgTitle"));
        this.messageField = new TextInput(this, Lang.get("grpMsgMessage"), true);
        this.groupsHeading = new ChatTextView(this);
        this.groupsHeading.setText(Lang.get("grpMsgGroups"));
        this.groupsHeading.setFocusable(false);
        append(this.messageField);
        append(this.groupsHeading);
        addCommand(this.sendCommand);
        addCommand(this.cancelCommand);
        setCancelCommand(this.cancelCommand);
        setCommandListener(this);
    }

    public final void setGroups(Vector groups) {
        // Example: with five items (field, heading and three groups), indices 4, 3 and 2 are
        // removed from the end down, leaving the first two.
        int i = getItemCount() - 1;

        // keep the message field and the heading, drop the old group entries
        while (i > 1) {
            removeItem(i);
            i--;
        }

        int j = 0;
        this.groupIds = new int[groups.size()];
        i = 0;

        while (i < groups.size()) {
            Group group = (Group) groups.elementAt(i);

            if (Main.hasCapability(group.id, 32)) {
                CheckItem newListItem = new CheckItem(this, group.name);
                append(newListItem);
                this.groupIds[j] = group.id;
                j++;
            }

            i++;
        }

        if (j == 0) {
            MainCanvas.showAlert(Alerts.info);
        } else {
            Widget.screenManager.show(this);
        }
    }

    public final void commandAction(MenuCommand command) {
        int i;

        if (command.equals(this.sendCommand)) {
            // An empty message skips sending, but the form still closes below.
            if (!this.messageField.getText().equals("")) {
                Vector items = getItems();
                // Starts at 2 to skip the message field and the heading, so i - 2 indexes
                // groupIds.
                i = 2;

                while (i < items.size()) {
                    CheckItem listItem = (CheckItem) items.elementAt(i);

                    if (listItem.isChecked()) {
                        Main.session.sendGroupMessage(this.groupIds[i - 2],
                                this.messageField.getText(), listItem.getLabel());
                    }

                    i++;
                }
            }

            Widget.screenManager.close(this);
        } else if (command.equals(this.cancelCommand)) {
            Widget.screenManager.close(this);
        }
    }
}
