/*
 * Full-screen canvas that draws the controller's frame and then a bottom bar with at most one
 * OK-type command on the right and one other command on the left. Commands and the listener are
 * kept here rather than given to the platform; each command is matched by label against
 * resources.strings to one of nine pre-rendered images, and two key codes fire them through the
 * listener while other keys go to the controller. loadCommandImages must run before a command is
 * painted, since paint indexes commandImages.
 */
package ui;

import game.screen.GameController;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CommandCanvas extends Canvas {

	// Key codes that fire the commands
	private static int secondaryKeyCode = -1;
	private static int primaryKeyCode = -4;

	public final GameController controller;
	private CommandListener listener;
	private Command primaryCommand;
	private Command secondaryCommand;

	private Image[] commandImages;
	private Image hintImage; 
	
	// We use these ints as indexes into commandImages
	private int secondaryIndex, primaryIndex;
	
	private int commandHeight;
	private int panelY;

	public CommandCanvas(GameController gc) {

		controller = gc;
		setFullScreenMode(true);
	}
	
	/**
	 * Images are indexed 0 to 8 in the order addCommand expects, so the string-to-index pairs here
	 * and there must change together.
	 */
	public final void loadCommandImages() {

		controller.textLoader.setFontSize((byte) 1);
		
		commandImages = new Image[9];

		commandImages[0] = buildCommandImage(controller.resources.strings[4]);
		commandImages[1] = buildCommandImage(controller.resources.strings[5]);
		commandImages[2] = buildCommandImage(controller.resources.strings[6]);

		commandImages[3] = buildCommandImage(controller.resources.strings[9]);
		commandImages[4] = buildCommandImage(controller.resources.strings[10]);
		
		commandImages[5] = buildCommandImage(controller.resources.strings[7]);
		commandImages[6] = buildCommandImage(controller.resources.strings[8]);
		
		commandImages[7] = buildCommandImage(controller.resources.strings[12]);
		commandImages[8] = buildCommandImage(controller.resources.strings[11]);
		
		
		// Runs after the images are built because buildCommandImage sets commandHeight; 176 - 13
		// puts the bar at y 163.
		panelY = 176 - commandHeight;
		hintImage = controller.resources.loadImage("bm");
	}
	
	// Builds a command image
	private final Image buildCommandImage(String name) {
		
		// The text is centered: width 30 is padded to the 44-pixel minimum and drawn at x 7.
		int width = controller.textLoader.getTextWidth(name);
		int finalWidth = width + 4;	// room for the border
		
		commandHeight = 13;
		
		// Minimum size
		if ( finalWidth < 44 )
			finalWidth = 44;
		
		Image text = controller.textLoader.renderToImage(name, 0x334466, width, commandHeight, 0);
		
		Image result = Image.createImage(finalWidth, commandHeight);
		Graphics g = result.getGraphics();
		
		g.setColor(0x334466);
		g.fillRect(0, 0, finalWidth, commandHeight);
		
		g.drawImage(text, (finalWidth - width) / 2, 1, Graphics.LEFT | Graphics.TOP);
		text = null;
		
		// drawRect spans width + 1 by height + 1 pixels, so this light outline shows only on the
		// top and left, and the black one offset by -1 shows only on the right and bottom.
		g.setColor(0xCCCCCC);
		g.drawRect(0, 0, finalWidth, commandHeight);
		
		g.setColor(0x000000);
		g.drawRect(-1, -1, finalWidth, commandHeight);
		
		return result;
	}

	/**
	 * A new command on the same side replaces the old one; a label with no match leaves that
	 * side's index as it was.
	 */
	public final void addCommand(Command cmd) {

		// Did we receive an OK command?
		int type = cmd.getCommandType();
		String name = cmd.getLabel();

		if (type == Command.OK) {

			primaryCommand = cmd;
			
			if ( name.equals(controller.resources.strings[4]) )
				primaryIndex = 0;
			else if ( name.equals(controller.resources.strings[9]) )
				primaryIndex = 3;
			else if ( name.equals(controller.resources.strings[8]) )
				primaryIndex = 6;
			else if ( name.equals(controller.resources.strings[11]) )
				primaryIndex = 8;
				
		} else {

			secondaryCommand = cmd;

			if ( name.equals(controller.resources.strings[5]) )
				secondaryIndex = 1;
			else if ( name.equals(controller.resources.strings[6]) )
				secondaryIndex = 2;
			else if ( name.equals(controller.resources.strings[10]) )
				secondaryIndex = 4;
			else if ( name.equals(controller.resources.strings[7]) )
				secondaryIndex = 5;
			else if ( name.equals(controller.resources.strings[12]) )
				secondaryIndex = 7;
		}
	}
	
	/**
	 * Setting the index to -1 keeps paint from drawing that side's image.
	 */
	public final void removeCommand(Command cmd) {
		if ( primaryCommand != null && primaryCommand == cmd ) {
			primaryCommand = null;
			primaryIndex = -1;
		} else if ( secondaryCommand != null && secondaryCommand == cmd ) {
			secondaryCommand = null;
			secondaryIndex = -1;
		}
	}

	public final void setCommandListener(CommandListener listener) {

		this.listener = listener;
	}

	/**
	 * The two static key codes fire the commands; any other press is handed to the controller.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyCode == primaryKeyCode)
			fireCommand(primaryCommand);
		else if ( keyCode == secondaryKeyCode)
			fireCommand(secondaryCommand);
		else
			controller.setPendingKey(keyCode);
	}

	/**
	 * Every release, including the command keys, reaches the controller.
	 */
	protected final void keyReleased(int keyCode) {
		controller.setPendingAction(keyCode);
	}

	public final int getGameAction(int keyCode) {
		int action = super.getGameAction(keyCode);

		// Number keys also map to the directions and fire
		if ( action == UP || keyCode == KEY_NUM2 )
			action = UP;
		else if ( action == DOWN || keyCode == KEY_NUM8 )
			action = DOWN;
		else if ( action == LEFT || keyCode == KEY_NUM4 )
			action = LEFT;
		else if ( action == RIGHT || keyCode == KEY_NUM6 )
			action = RIGHT;
		else if ( action == FIRE || keyCode == KEY_NUM5 )
			action = FIRE;

		return action;
	}

	private final void fireCommand(Command cmd) {
		if ( cmd != null && listener != null )
			listener.commandAction(cmd, this);
	}

	protected final void paint(Graphics g) {

		controller.paint(g);
		
		// Clips to the 132-pixel-wide bar from panelY, so the hint and command images cannot draw
		// over the frame above.
		g.setClip(0,panelY,132,commandHeight + 1);
		
		// The hint image shows only while at least one command is set.
		if ( hintImage != null && ( primaryCommand != null || secondaryCommand != null ) )
			g.drawImage(hintImage, 0, 164, Graphics.LEFT | Graphics.TOP);
		
		if ( primaryCommand != null && primaryIndex >= 0 )
			g.drawImage(commandImages[primaryIndex], 132, 176, Graphics.RIGHT | Graphics.BOTTOM);
		
		if (secondaryCommand != null && secondaryIndex >= 0 )
			g.drawImage(commandImages[secondaryIndex], 0, 176, Graphics.LEFT | Graphics.BOTTOM);
	}

	public final void fillArea(int color, int x, int y, int width, int height, Graphics g) {

		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	protected final void hideNotify() {

		controller.requestRedraw();
	}

	protected final void showNotify() {
		
		controller.refresh();
	}

}
