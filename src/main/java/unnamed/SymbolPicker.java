/*
 * Builds one menu command per symbol character and shows itself through openMenu as an overlay
 * menu rather than a pushed form. Choosing a command inserts that character into the current
 * target and commits it at once.
 */
package unnamed;

/**
 * A menu of symbols; the one picked goes into the target and is committed.
 */
final class SymbolPicker extends Form implements CommandHandler {
    private static final String symbols = ".,?!'\"@#$%&*()-+=/\\:;_<>[]{}~^|";
    private EditableText target;

    SymbolPicker() {
        super(null, new FormLayout());
        for (int i = 0; i < symbols.length(); i++) {
            addCommand(new MenuCommand(this, symbols.substring(i, i + 1)));
        }
        setCommandListener(this);
    }

    final void open(EditableText target) {
        this.target = target;
        Widget.screenManager.openMenu(this);
    }

    public final void commandAction(MenuCommand command) {
        this.target.insert(command.label.charAt(0));
        this.target.commit();
    }
}
