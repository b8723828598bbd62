/*
 * Shows a resume password for the player to copy, or takes an 80-character password and asks the
 * game canvas to load it. Both modes share one text box and the verifying flag, which
 * commandAction reads to decide what OK means; setting the box to null closes the dialog.
 */
package game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PasswordDialog
implements CommandListener {

	GameCanvas game;

	public PasswordDialog(GameCanvas game) {
		this.game = game;
	}

	TextBox textBox;
	boolean verifying;

	public final void showPassword(String passwd) {
		verifying = false;
		// The prefix plus passwd must fit the 120-character limit, or the TextBox constructor
		// throws IllegalArgumentException.
		textBox = new TextBox("接续密码", "请记下以下密码：\n\n" + passwd, 120, TextField.ANY);
		show(new Command("结束", Command.OK, 1));
	}

	// the same box, empty, for a password to check
	public final void enterPassword() {
		verifying = true;
		// The 80-character cap matches the exact length commandAction requires.
		textBox = new TextBox("接续密码", "", 80, TextField.ANY);
		textBox.addCommand(new Command("取消", Command.CANCEL, 1));
		show(new Command("确定", Command.OK, 1));
	}

	private void show(Command ok) {
		textBox.setCommandListener(this);
		textBox.addCommand(ok);
		Display.getDisplay(MIDletApp.midlet).setCurrent(textBox);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.OK) {
			if (!verifying) {
				textBox = null;
			} else {
				String str = textBox.getString();
				// A wrong length or a rejected password shows an alert, then returns to the same
				// box so the player can try again.
				if (str.length() != 80) {
					Alert alert = new Alert("错误", "密码长度错误", null, AlertType.ERROR);
					Display.getDisplay(MIDletApp.midlet).setCurrent(alert, textBox);
				} else if (!game.loadPassword(str)) {
					Alert alert = new Alert("错误", "密码不正确", null, AlertType.ERROR);
					Display.getDisplay(MIDletApp.midlet).setCurrent(alert, textBox);
				} else {
					textBox = null;
				}
			}
		} else if (command.getCommandType() == Command.CANCEL) {
			textBox = null;
			// Cancel pops one scene here and another below, two in all.
			if (verifying)
				game.popScene();
		}
		// Null means the dialog is finished, so the game's scene is popped and the canvas shown
		// again.
		if (textBox == null) {
			game.popScene();
			Display.getDisplay(MIDletApp.midlet).setCurrent(game);
		}
	}
}
