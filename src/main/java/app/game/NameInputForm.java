/*
 * Shows a system text box seeded with the profile's team name. Its command handler writes the text
 * back to the profile only for OK, then switches the display back to the game canvas, whose loop
 * thread keeps running throughout.
 */
package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Team name entry. OK stores the text as the team name; back leaves it unchanged. Both show the
 * canvas again.
 */
public final class NameInputForm extends TextBox implements CommandListener {
    private final GameCanvas game;
    private final Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);

    public NameInputForm(GameCanvas game, String title) {
        // 6 is the maximum length; a team name longer than that makes the TextBox constructor
        // throw.
        super(title, game.profile.teamName, 6, TextField.ANY);
        this.game = game;
        this.addCommand(this.okCommand);
        this.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            this.game.profile.teamName = this.getString();
        }
        Display.getDisplay(this.game.midlet).setCurrent(this.game);
    }
}
