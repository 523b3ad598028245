/*
 * Builds the first screen from Main.accounts. It first makes sure every protocol in protocolNames
 * has an account, adding a blank one where none exists, then appends one Entry per account. Each
 * Entry registers itself as its account's listItem, so other code can grey it out or give it an
 * icon. The menu connects all accounts on a separate thread, opens the roster, or exits the app.
 */
package unnamed;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.Protocols;

/**
 * The first screen: an entry per account, each protocol having one; fire edits it in LoginForm.
 */
public final class AccountListScreen extends Form implements CommandHandler, Protocols {
    private final MenuCommand connectCommand;
    private final MenuCommand contactsCommand;
    private final MenuCommand exitCommand;

    public AccountListScreen() {
        super(null, new FormLayout());
        setTitle(Lang.get("accTitle"));
        // a protocol with no account gets an empty, disabled one
        for (int protocol = 0; protocol < protocolNames.length; protocol++) {
            // Searches for an account whose protocol bits, id >> 4, match this protocol; i ends at
            // the list size when there is none.
            int i = 0;
            while (i < Main.accounts.size() && ((Account) Main.accounts.elementAt(i)).id >> 4 != protocol) {
                i++;
            }
            if (i == Main.accounts.size()) {
                Account account = new Account();
                // Since i equals the list size here, the low bits hold the new account's index.
                // For example, with one account already listed, protocol 1 gets id (1 << 4) | 1 =
                // 17.
                account.id = (protocol << 4) | i;
                // The new account keeps its default fields, so it starts disabled with an empty
                // user name.
                Main.accounts.addElement(account);
            }
        }
        // Runs after the blank accounts have been added, so every protocol gets a line.
        for (int i = 0; i < Main.accounts.size(); i++) {
            append(new Entry((Account) Main.accounts.elementAt(i)));
        }
        this.connectCommand = new MenuCommand(this, Lang.get("accCmdConnect"));
        this.contactsCommand = new MenuCommand(this, Lang.get("accCmdContacts"));
        this.exitCommand = new MenuCommand(this, Lang.get("accCmdExit"));
        addCommand(this.connectCommand);
        addCommand(this.contactsCommand);
        addCommand(this.exitCommand);
        setCommandListener(this);
    }

    /**
     * Turns the bytes into a String using the platform's default charset.
     */
    public static String Handler1(byte[] data) {
        return new String(data);
    }

    /**
     * Works only after this screen has been built, because listItem is set by Entry alone; it
     * greys out the line as well as clearing the flag.
     */
    public static void disableAccount(int id) {
        Account account = Main.getAccount(id);
        account.enabled = false;
        account.listItem.setEnabled(false);
    }

    public final void commandAction(MenuCommand command) {
        if (command == this.connectCommand) {
            // Connecting runs on its own thread so the key handler returns at once while the
            // accounts connect.
            new Thread() {
                public void run() {
                    Main.connectAccounts();
                }
            }.start();
        } else if (command == this.contactsCommand) {
            // Relies on AppModel.load having created the roster before this screen was shown.
            Widget.screenManager.show(AppModel.current.roster);
        } else if (command == this.exitCommand) {
            Main.instance.destroyApp(true);
        }
    }

    /**
     * An account's line: its protocol and its user name, or the srvDefine label when it has none.
     */
    private final class Entry extends ListEntry {
        private final Account account;

        Entry(Account account) {
            // A blank account, one with an empty user name, shows the srvDefine label instead.
            super(AccountListScreen.this, account.userName.length() > 0 ? account.userName : Lang.get("srvDefine"));
            this.account = account;
            // The line starts greyed out when the account is disabled.
            this.enabled = account.enabled;
            account.listItem = this;
        }

        protected final String text() {
            // The protocol comes from the upper id bits. For example, an account with id 17 whose
            // label is "bob" shows as protocolNames[1] followed by ": bob".
            return protocolNames[this.account.id >> 4] + ": " + this.label;
        }

        protected final void fire() {
            // Opens a new LoginForm for this account, returning to this screen.
            new LoginForm(AccountListScreen.this).applyLogin(this.account);
        }
    }
}
