/*
 * Edits one account's login details. applyLogin fills the id, password and invisible fields from
 * the account, labels the fields by protocol and shows the form. Choosing set copies the fields
 * back into that same account object, relabels and enables its list entry, and starts connecting
 * only when the connection type is 6. Either command closes the form first. applyLogin must come
 * before commandAction, because loginInfo is set only there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.Protocols;

public final class LoginForm extends Form implements CommandHandler, Protocols {
    /**
     * Label shown on the account's list entry when the user name is left empty.
     */
    private final String serverLabel;
    private TextInput idField;
    private PasswordInput passwordField;
    private CheckItem invisibleCheck;
    private Account loginInfo;
    private final MenuCommand setCommand;
    private final MenuCommand cancelCommand;

    public LoginForm(AccountListScreen parent) {
        super(parent, new FormLayout());
        this.serverLabel = Lang.get("srvDefine");
        this.setCommand = new MenuCommand(this, Lang.get("loginCmdSet"));
        this.cancelCommand = new MenuCommand(this, Lang.get("shGUICmdCancel"));
        this.setHorizontalGap(5);
        this.setVerticalGap(5);
        this.idField = new TextInput(this);
        this.passwordField = new PasswordInput(this);
        this.invisibleCheck = new CheckItem(this, Lang.get("loginInvisible"));
        this.append(this.idField);
        this.append(this.passwordField);
        this.append(this.invisibleCheck);
        this.addCommand(this.setCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    protected final void adjustPosition(int x, int y) {
        // Adds the part of the form that does not fit (height minus visibleHeight) to y before the
        // base class positions the form. With height 200 and visibleHeight 150, y grows by 50.
        super.adjustPosition(x, y + this.height - this.visibleHeight);
    }

    public final void applyLogin(Account account) {
        this.loginInfo = account;

        // the upper bits of the account type select the protocol
        switch (account.id >> 4) {
            // Example: id 0x23 shifts to 2 and picks the third label pair. Values above 5 match no
            // case and leave the labels as they were.
            case 0:
                this.idField.setLabel(Lang.get("loginYmsgId"));
                this.passwordField.setLabel(Lang.get("loginYmsgPasswd"));
                break;
            case 1:
                this.idField.setLabel(Lang.get("loginMSNId"));
                this.passwordField.setLabel(Lang.get("loginMSNPasswd"));
                break;
            case 2:
                this.idField.setLabel(Lang.get("loginGTalkId"));
                this.passwordField.setLabel(Lang.get("loginGTalkPasswd"));
                break;
            case 3:
                this.idField.setLabel(Lang.get("loginAIMId"));
                this.passwordField.setLabel(Lang.get("loginAIMPasswd"));
                break;
            case 4:
                this.idField.setLabel(Lang.get("loginICQId"));
                this.passwordField.setLabel(Lang.get("loginICQPasswd"));
                break;
            case 5:
                this.idField.setLabel(Lang.get("loginFacebookId"));
                this.passwordField.setLabel(Lang.get("loginFacebookPasswd"));
        }

        this.idField.setText(account.userName);
        this.passwordField.setText(account.password);
        this.setFocusedItem(this.idField);
        this.invisibleCheck.setChecked(account.invisible);
        Widget.screenManager.show(this);
    }

    protected final void paintContent(Graphics g) {
        // Fills only the visible height with the theme background, not the full content height.
        MainCanvas.drawBackground(g, Theme.backgroundColor, this.left, this.top, this.width, this.visibleHeight);
    }

    public final void paintAll(Graphics g, boolean fullRepaint) {
        // The overlay is painted after the form, so it appears on top of it.
        super.paintAll(g, fullRepaint);
        Widget.screenManager.paintOverlay(g, fullRepaint);
    }

    public final void commandAction(MenuCommand command) {
        Widget.screenManager.close(this);

        if (command == this.setCommand) {
            this.loginInfo.userName = this.idField.getText();
            this.loginInfo.password = this.passwordField.getText();
            this.loginInfo.invisible = this.invisibleCheck.isChecked();
            // An empty user name falls back to serverLabel, so the entry never shows a blank
            // label.
            this.loginInfo.listItem.setLabel(this.loginInfo.userName.length() > 0 ? this.loginInfo.userName : this.serverLabel);
            this.loginInfo.listItem.setEnabled(true);
            this.loginInfo.enabled = true;
            // Connecting is started here only for connection type 6; otherwise only the account's
            // fields change.
            if (Main.getConnType() == 6) {
                Main.connectAccounts();
            }
        }
    }
}
