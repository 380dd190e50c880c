/*
 * Drives a MIDlet's screens from one game-loop thread. run does the startup splash, then each tick
 * calls updateMenu and repaints the canvas, waiting out the rest of the Speed-factor period unless
 * input wakes it. Input arrives on the UI thread through commandAction, setPendingKey and
 * setPendingAction, which only store the event and notify lock; handleInput consumes it at the
 * start of the next tick. The enter methods record nextPhase and reset to PHASE_INIT, which
 * updateMenu replaces with nextPhase in the same tick; the new phase then builds its text, images
 * and commands on the following tick while ready is false. paint switches on the same phase and
 * redrawFlags bits, so only the marked parts are redrawn.
 */
package game.screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ng.CrimeScene;
import ui.CommandCanvas;
import audio.MidiPlayer;

public class GameController implements Runnable, CommandListener {

  /**
   * Phase values kept in the byte fields phase and nextPhase; updateMenu, handleInput, paint and
   * drawBackground each switch on them.
   */
  private static final int PHASE_INIT = 0;
  private static final int PHASE_SPLASH = 1;
  private static final int PHASE_LOAD = 2;
  private static final int PHASE_INTRO = 3;
  private static final int PHASE_MENU_OPEN = 4;
  private static final int PHASE_MENU = 5;
  private static final int PHASE_MENU_IDLE = 6;
  private static final int PHASE_ABOUT = 7;
  private static final int PHASE_INSTR = 8;
  private static final int PHASE_NEW_GAME = 9;
  private static final int PHASE_GAME = 10;
  private static final int PHASE_EXIT = 11;

  /**
   * Slot in logos after the 16 cursor images that holds the rendered splash text.
   */
  private static final int SCREEN_SPLASH = 16;


  private final CrimeScene scene;
  /**
   * Target tick length in milliseconds, used by run to size its wait.
   */
  private int speed;
  private int waitMillis;
  public final CommandCanvas canvas;
  public ResourceStore resources;
  public BitmapFont textLoader;
  public OptionsMenu menu;
  public ScreenController screen;
  public MidiPlayer player;
  public boolean initialized;
  /**
   * Bit 0x1 asks for the full background and title bar, bit 0x2 for the content area; paint draws
   * a part only while its bit is set.
   */
  private int redrawFlags;
  /**
   * -1 or 1 asks the next paint of a text screen to scroll half a page up or down; paint then sets
   * it back to 0.
   */
  public byte scrollDirection;
  public int scrollOffset;
  public String[] textLines;
  private int selectedIndex;
  public String[] menuItems;
  public Image[] menuIcons;
  private Image titleImage;
  private int menuX;
  private int menuY;
  private int menuWidth;
  private int menuHeight;
  /**
   * Raw key code and game action stored by the UI thread and consumed by handleInput on the next
   * tick; 0 means none, and only the latest value survives.
   */
  private int pendingKey;
  private int pendingAction;
  /**
   * Command waiting for handleInput; read and cleared under lock because commandAction sets it
   * from the UI thread.
   */
  protected Command pendingCommand;
  public long lastTick;
  /**
   * Monitor for the tick wait in run; the input setters notify it so a tick starts at once instead
   * of after the remaining wait.
   */
  private Object lock;
  protected Image background;
  /**
   * Height in pixels of one menu row; also passed as the step total of the loading progress bar.
   */
  private final int rowHeight;
  /**
   * Loading step counter advanced once per tick by advanceIntro; paint also reads it to size the
   * progress bar.
   */
  public int introStep;
  private byte phase;
  private byte nextPhase;
  /**
   * False while the current phase still has to do its first-tick setup; paint shows the splash
   * instead of the phase while it is false.
   */
  private boolean ready;
  /**
   * Cursor images in slots 0 to 15, where 0 and 1 serve as the scroll bar end caps, plus the
   * splash text in slot 16.
   */
  public Image[] logos;

  public Command exitCommand;
  public Command continueCommand;
  public Command skipCommand;
  public Command backCommand;
  public Command cancelCommand;
  public Command selectCommand;
  public Command acceptCommand;
  public Command optionCommand;
  public Command confirmCommand;

  public GameController(CrimeScene scene) {
    this.lock = new Object();
    this.scene = scene;
    try {
      // A missing property gives parseInt a null, which throws just like a malformed number, so
      // both cases fall back to 50 ms.
      this.speed = Integer
        .parseInt(this.scene.getAppProperty("Speed-factor"));
    } catch (Exception exception) {
      this.speed = 50;
    }
    this.canvas = new CommandCanvas(this);
    // Soft-key presses come back to commandAction, which queues them for the game thread.
    this.canvas.setCommandListener(this);

    rowHeight = 14;
    phase = PHASE_INIT;
    CrimeScene.display.setCurrent(canvas);
  }

  /**
   * Runs at loading step 8 and reads labels from resources.strings; it also builds
   * ScreenController now that resources exist. OK commands get priority 1, back and exit ones 2.
   */
  private void createCommands() {
    canvas.loadCommandImages();
    
    screen = new ScreenController(this);
    
    selectCommand = new Command(resources.strings[4], Command.OK, 1);
    acceptCommand = new Command(resources.strings[8], Command.OK, 1);
    optionCommand = new Command(resources.strings[9], Command.OK, 1);
    confirmCommand = new Command(resources.strings[11], Command.OK, 1);
    continueCommand = new Command(resources.strings[6], Command.BACK, 2);
    skipCommand = new Command(resources.strings[7], Command.BACK, 2);
    exitCommand = new Command(resources.strings[5], Command.EXIT, 2);
    backCommand = new Command(resources.strings[10], Command.BACK, 2);
    cancelCommand = new Command(resources.strings[12], Command.BACK, 2);
  }

  public final void run() {

    // The startup block runs once; after it the loop ticks until handleInput sets PHASE_EXIT, and
    // only then is scene.exit reached.
    while (!initialized || phase != GameController.PHASE_EXIT) {
      if (!initialized) {
        resources = new ResourceStore(this);
        redrawFlags |= 0x1;

        initialized = true;
        redrawFlags |= 0x2;

        // ready is set before leaving PHASE_INIT so paint uses the phase switch, since paintSplash
        // needs logos[SCREEN_SPLASH], which is only rendered at loading step 12.
        ready = true;
        phase = PHASE_SPLASH;

        // The first splash image is shown for two seconds; repaint plus serviceRepaints puts it on
        // screen before the sleep. A failed load skips the wait.
        try {
          background = resources.loadImage("dsp");
          
          canvas.repaint();
          canvas.serviceRepaints();

          Thread.sleep(2000L);
          redrawFlags |= 0x1;
        } catch (Exception exception2) {
        }

        // Second splash image from the store's preview, shown for one second.
        background = resources.getPreviewImage();

        canvas.repaint();
        canvas.serviceRepaints();

        try {
          Thread.sleep(1000L);
        } catch (Exception exception) {
        }

        redrawFlags |= 0x1;
        // From here each tick runs one advanceIntro step while paint shows the progress bar over
        // the sp background.
        phase = PHASE_LOAD;
        
        try {
          background = resources.loadImage("sp");
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
      lastTick = System.currentTimeMillis();
      // Updates only run while the canvas is visible, so phases do not advance while another
      // Displayable is current.
      if (canvas.isShown()) {
        try {
          updateMenu();
        } catch (Exception exception1) {
          exception1.printStackTrace();
        }
        canvas.repaint();
        canvas.serviceRepaints();
      }
      synchronized (lock) {
        try {
          // Waits only for the rest of the tick. Example: speed 50 with 20 ms spent gives a 30 ms
          // wait, while 60 ms spent gives a negative value and no wait. A notifyAll from an input
          // setter ends the wait early.
          waitMillis = speed
            - (int) (System.currentTimeMillis() - lastTick);
          if (waitMillis > 0) {
            lock.wait(waitMillis);
          }
        } catch (Exception exception2) {
        }
      }
    }

    scene.exit();
  }

  /**
   * Performs one loading step per call and returns true after the last; steps 1 and 13 only let
   * the progress bar move. Order matters: the font from step 6 is needed by decodeStrings at step
   * 10 and by the renders at steps 12 and 14, and logos must exist at step 11 before slot 16 is
   * filled.
   */
  private boolean advanceIntro() {
    boolean finished = false;
    
    switch (++introStep) {
      case 1:
      case 13:
      break;
      case 2:
        resources.loadSection(0);
        break;
      case 3:
        resources.loadSection(1);
        break;
      case 4:
        resources.loadSection(2);
        break;
      case 5:
        resources.loadSection(3);
        break;
      case 6:
        textLoader = new BitmapFont(resources);
        break;
      case 7:
        menu = new OptionsMenu(this);
        break;
      case 8:
        createCommands();
        break;
      case 9:
        player = new MidiPlayer();
        break;
      case 10:
        resources.decodeStrings(textLoader);
        break;
      case 11:
        // 17 slots: the 16 copied cursor images plus SCREEN_SPLASH.
        logos = new Image[17];
        System.arraycopy(resources.getCursorImages(), 0, logos, 0,
        16);
        break;
      case 12:
        String text = resources.strings[39];
        textLoader.setFontSize((byte) 2);
        int width = textLoader.getTextWidth(text) + 1;
        int height = textLoader.lineHeight + 2;
        
        logos[SCREEN_SPLASH] = textLoader.renderToImage(text, 0x999988, width, height, 1);
        break;
      case 14:
        // Two copies of the prompt for the intro blink, dark at size 1 and light at size 2, both
        // in the box measured at size 1.
        textLoader.setFontSize((byte) 1);
        
        text = resources.strings[40];
        width = textLoader.getTextWidth(text) + 1;
        height = textLoader.lineHeight + 2;
        
        menuIcons = new Image[2];
        menuIcons[0] = textLoader.renderToImage(text, 0x333333, width, height, 1);
        
        textLoader.setFontSize((byte) 2);
        menuIcons[1] = textLoader.renderToImage(text, 0xCCCCCC, width, height, 1);
        
        // Centres the prompt on the 132-pixel width and puts it 16 pixels plus its height above
        // the 176-pixel bottom; e.g. width 60, height 12 gives x 36, y 148.
        menuY = 176 - height - 16;
        menuX = (132 - width) / 2;
        break;
      default:
        // Reached at step 15, so the bar in paint reaches 15 of 14 steps; the clip in
        // drawProgressBar keeps the overflow inside the bar.
        finished = true;
        resources.releaseLoader();
        break;
    }
    return finished;
  }

  /**
   * The updateMenu contains the logic to be executed when a new tick starts.
   * The tick either passed by the timer or by a user commandAction/key/action
   */
  private final void updateMenu() {
    // Input runs first, so an enter method called here sets PHASE_INIT and the switch below adopts
    // nextPhase in this same tick.
    handleInput();
    switch (phase) {
      // Transition state left by resetState when the switch came from a phase's own update; the
      // new phase is adopted here and sets itself up next tick.
      case PHASE_INIT:
        phase = nextPhase;
        break;
      case PHASE_LOAD:
        if (advanceIntro()) {
          phase = PHASE_INTRO;
          redrawFlags |= 0x1;
        }
        break;
      case PHASE_MENU_OPEN:
        if (!ready) {
          player.play();
          showTitle(resources.strings[23]);
          
          // Base items are the entries from strings 1 to 3; strings[0] is put first when a game
          // was started and strings[75] last when the player is available. itemIndex places the
          // base items after the optional first slot: started with audio gives itemCount 5 and
          // itemIndex 4, so base items fill slots 1 to 3 and the toggle slot 4, while neither
          // gives 3 and 3 and slots 0 to 2.
          int itemCount = 3;
          
          int itemIndex = itemCount;
          
          if (menu.started) {
            itemCount++;
          }
          if (player.isAvailable()) {
            itemCount++;
            itemIndex++;
          }
          
          menuItems = new String[itemCount];
          
          textLoader.setFontSize((byte) 1);
          
          if (menu.started) {
            menuItems[0] = resources.strings[0];
          }
          
          menuItems[itemCount - itemIndex] = resources.strings[1];
          itemIndex--;
          
          menuItems[itemCount - itemIndex] = resources.strings[2];
          itemIndex--;
          
          menuItems[itemCount - itemIndex] = resources.strings[3];
          itemIndex--;
          
          // The two extra images after the item images show the audio state; drawMenuItems picks
          // the second-to-last while OptionsMenu.persistent is true, else the last.
          if (player.isAvailable()) {
            menuItems[itemCount - 1] = resources.strings[75];
            menuIcons = new Image[itemCount + 2];
            menuIcons[itemCount] = textLoader.renderToImage(resources.strings[76], 0x112233, -1, 14, 0);
            menuIcons[itemCount + 1] = textLoader.renderToImage(resources.strings[77], 0x112233, -1, 14, 0);
          } else {
            menuIcons = new Image[itemCount];
          }
          
          // Highlighted versions of every item, drawn for the selected row.
          for (int i = 0; i < menuItems.length; i++) {
            menuIcons[i] = textLoader.renderToImage(menuItems[i], 0x112233,
            108, 14, 4);
          }
          
          selectIndex(0);
          
          // The frame starts with zero size at the point (66, 93) and grows on later ticks.
          menuX = 66;
          menuY = 93;
          menuWidth = (66 - menuX) * 2;
          menuHeight = (93 - menuY) * 2;
          
          if (background == null) {
            background = resources.loadImage("sp");
          }
          ready = true;
        } else {
          boolean changed = false;
          // grow the menu frame around the screen centre until full size
          if (menuWidth < 120) {
            // Each tick moves an edge 2 pixels out, adding 4 to the size: width reaches 120 after
            // 30 ticks (menuX 6) and height 128 after 32 ticks (menuY 29), after which the menu
            // takes input.
            menuX -= 2;
            menuWidth = (66 - menuX) * 2;
            changed = true;
          }
          if (menuHeight < 127) {
            menuY -= 2;
            menuHeight = (93 - menuY) * 2;
            changed = true;
          }
          if (!changed) { 
            phase = PHASE_MENU;
            updateCommands();
          }
          // The content bit makes paint redraw the frame at its new size.
          redrawFlags |= 0x2;
        }
        break;
      case PHASE_ABOUT:
        if (!ready) {
          showTitle(resources.strings[24]);
          textLines = resources.getHelpLines();

          updateCommands();
          ready = true;
        }
        break;
      case PHASE_INSTR:
        if (!ready) {
          showTitle(resources.strings[25]);
          textLines = resources.getHelpTitles();

          updateCommands();
          ready = true;
        }
        break;
      case PHASE_NEW_GAME:
        if (!ready) {
          // With a game in progress, strings[41] wrapped to 109 pixels is shown and waits for
          // optionCommand or backCommand; otherwise the game starts at once.
          if (menu.started) {
            showTitle(resources.strings[23]);
            
            textLines = textLoader.wrapText(resources.strings[41], 109,
            (byte) 2);

            updateCommands();
            ready = true;
          } else {
            enterGame();
          }
        }
        break;
      case PHASE_GAME:
        if (!ready) {
          // The screen is reset on the first tick and updated on each later one.
          screen.reset();
          ready = true;
        } else {
          screen.update();
        }
        break;
    }
  }

  /**
   * Renders the title text once into titleImage at size 1; drawTitle then only draws the image.
   */
  private void showTitle(String key) {
    textLoader.setFontSize((byte) 1);
    int titleWidth = textLoader.getTextWidth(key);
    titleImage = textLoader.renderToImage(key, 0x334466, titleWidth, textLoader.lineHeight, 0);
  }

  private final void handleInput() {
    // The key is mapped to a game action and read by the current phase; the intro screen only
    // reacts to the 5 key.
    if (pendingKey != 0) {
      int action = canvas.getGameAction(pendingKey);
        switch (phase) {
        case PHASE_INTRO:
          if (pendingKey == Canvas.KEY_NUM5) {
            enterMainMenu();
          }
          break;
        case PHASE_MENU:
          int selected = selectedIndex;
          if (action == Canvas.UP) {
            if (selected == 0) {
              selected = menuItems.length - 1;
            } else {
              selected--;
            }
            selectIndex(selected);
          } else if (action == Canvas.DOWN) {
            // Up wraps from the first item to the last, and down from the last to the first
            // through the modulo.
            selected = (selected + 1) % menuItems.length;
            selectIndex(selected);
          } else if (action == Canvas.FIRE) {
            // FIRE queues the phase's soft command, which the code below consumes in this same
            // call, so it acts like pressing that command.
            pendingCommand = currentCommand();
          }
          break;
        case PHASE_ABOUT:
        case PHASE_INSTR:
          if (action == Canvas.UP) {
            scrollDirection = -1;
          } else if (action == Canvas.DOWN) {
            scrollDirection = 1;
          }
          break;
        case PHASE_NEW_GAME:
          if (action == Canvas.FIRE) {
            pendingCommand = currentCommand();
          }
          break;
        case PHASE_GAME:
          screen.onKey(action);
          break;
      }
      pendingKey = 0;
    }
    // Game actions reach the screen only in PHASE_GAME.
    if (pendingAction != 0 && phase == PHASE_GAME) {
      screen.onTick(canvas.getGameAction(pendingAction));
      pendingAction = 0;
    }
    Command command;
    // Taken under lock because commandAction writes it from the UI thread.
    synchronized (lock) {
      command = pendingCommand;
      pendingCommand = null;
    }
    if (command == null) {
      return;
    }
    
    // Commands are compared by identity with the instances made in createCommands.
    if (command == exitCommand) {
      phase = PHASE_EXIT;
    } else if (command == selectCommand) {
      if (phase == PHASE_MENU) {
        // The row is identified by comparing its label with the resource strings, so it does not
        // matter whether a continue item shifted the rows.
        String item = menuItems[selectedIndex];
  
        if (item.equals(resources.strings[0])) {
          enterGame();
        } else if (item.equals(resources.strings[1])) {
          enterNewGame();
        } else if (item.equals(resources.strings[2])) {
          enterAbout();
        } else if (item.equals(resources.strings[3])) {
          enterInstructions();
        } else if (item.equals(resources.strings[75])) {
          // Flips the static audio setting, starts or stops the music to match and redraws the
          // menu so the state image changes.
          OptionsMenu.persistent = !OptionsMenu.persistent;
          if (!OptionsMenu.persistent) {
            player.stop();
          } else {
            player.play();
          }
          redrawFlags |= 0x2;
        }
      } else if (phase == PHASE_GAME) {
        screen.advance();
      }
    } else if (command == continueCommand) {
      if (phase == PHASE_ABOUT || phase == PHASE_INSTR) {
        enterMainMenu();
      } else if (phase == PHASE_GAME) {
        screen.retreat();
      }
    } else if (command == backCommand) {
      if (phase == PHASE_NEW_GAME) {
        enterMainMenu();
      }
    } else if (command == optionCommand) {
      if (phase == PHASE_NEW_GAME) {
        menu.init(false);
        enterGame();
      } else if (phase == PHASE_GAME) {
        screen.advance();
      }
    } else if (command == acceptCommand || command == confirmCommand) {
      screen.advance();
    } else if (command == cancelCommand || command == skipCommand) {
      screen.retreat();
    }
  }

  /**
   * Shown for the tick between a phase switch and that phase's setup: background, border and the
   * splash text centred on the 132 by 176 screen.
   */
  public final void paintSplash(Graphics g) {
    drawBackground(0, 0, 132, 176, g);
    drawBorder(g);
    
    g.drawImage(logos[SCREEN_SPLASH], (132 - logos[SCREEN_SPLASH].getWidth()) / 2, (176 - logos[SCREEN_SPLASH].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }

  public final void paint(Graphics graphics) {
    // PHASE_INIT paints nothing; it only lasts until the next update.
    if (!ready) {
      if (phase != PHASE_INIT) {
        paintSplash(graphics);
      }
    } else {
      switch (phase) {
        case PHASE_SPLASH:
          drawBackground(0, 0, 132, 176, graphics);
          break;
        case PHASE_LOAD:
          drawTitle(graphics);
          drawProgressBar(16, 148, 100, introStep, rowHeight, graphics);
          break;
        case PHASE_INTRO:
          drawTitle(graphics);
          // Blinks the prompt by alternating the two intro images every 400 ms of lastTick; e.g.
          // 1250 % 800 = 450 picks the light one.
          graphics.drawImage(menuIcons[lastTick % 800 < 400 ? 0 : 1], menuX, menuY, Graphics.TOP | Graphics.LEFT);
          break;
        case PHASE_MENU_OPEN:
        case PHASE_MENU:
        case PHASE_MENU_IDLE:
          drawTitle(graphics);

          // Bit 0x2 is known to be set here, so the XOR clears it and the items are only redrawn
          // after a selection, toggle or resize.
          if ((redrawFlags & 0x2) != 0) {
            drawMenuItems(graphics);
            redrawFlags ^= 0x2;
          }
          break;
        case PHASE_ABOUT:
        case PHASE_INSTR:
        case PHASE_NEW_GAME:
          drawTitle(graphics);

          if ((redrawFlags & 0x2) != 0 || scrollDirection != 0) {
            // The viewport is 12 text lines and each scroll moves half of it; e.g. lineHeight 10
            // gives 120 pixels and a 60-pixel step. drawScrollingText returns the clamped offset,
            // which is stored back.
            int visibleHeight = 12 * textLoader.lineHeight;

            int step = visibleHeight / 2;
            scrollOffset += scrollDirection * step;
            scrollDirection = 0;

            drawMenuFrame(graphics);

            int x = 11;
            int y = 33;
            int width = 110;

            textLoader.setFontSize((byte) 1);
            int totalHeight = textLines.length * textLoader.lineHeight;
            scrollOffset = drawScrollingText(textLines, x, y, width,
            visibleHeight, 1, graphics, scrollOffset, step, totalHeight);

            // The second argument is the hidden content height; x 123 and y 30 place the bar on
            // the right edge of the frame.
            drawVerticalBar(scrollOffset, totalHeight - visibleHeight, 123, y - 3, 127, graphics, 0x999999);
            redrawFlags ^= 0x2;
          }
          break;
        case PHASE_GAME:
          screen.paint(graphics);
          break;
      }
    }
  }

  /**
   * Redraws the background inside the frame rectangle, shades it with the 0xDD334466 fill and
   * outlines it; the clip from drawBackground keeps the background inside the frame.
   */
  private final void drawMenuFrame(Graphics g) {
    drawBackground(menuX, menuY, menuWidth, menuHeight, g);

    canvas.fillArea(0xDD334466, menuX, menuY, menuWidth, menuHeight, g);

    g.setColor(0xAAAAAA);
    g.drawRect(menuX, menuY, menuWidth - 1, menuHeight - 1);
  }

  private final void drawMenuItems(Graphics g) {
    drawMenuFrame(g);

    textLoader.setFontSize((byte) 3);
    // Centres size-3 text vertically in a 14-pixel row; rows start at y 33 and are rowHeight + 2 =
    // 16 pixels apart.
    int itemOffset = (rowHeight - textLoader.lineHeight) / 2;
    int y = 33;

    for (int i = 0; i < menuItems.length; i++) {
      if (selectedIndex == i) {
        g.drawImage(menuIcons[i], 11, y, Graphics.TOP | Graphics.LEFT);
        // When the player is available the audio toggle is the last item; its state image is
        // right-aligned at x 115 on the selected row.
        if (player.isAvailable() && i == menuItems.length - 1) {
          g.drawImage(menuIcons[menuIcons.length - (OptionsMenu.persistent ? 2 : 1)], 115, y, Graphics.TOP | Graphics.RIGHT);
        }
      } else {
        textLoader.drawText(menuItems[i], 15, y + itemOffset, true, g);
      }
      y += rowHeight + 2;
    }
  }

  public final void drawBorder(Graphics g) {
    g.setColor(0);
    // drawRect covers width + 1 by height + 1 pixels, so 131 by 175 outlines the whole 132 by 176
    // screen.
    g.drawRect(0, 0, 131, 175);
  }

  private final void drawTitle(Graphics g) {
    // Only runs while bit 0x1 is set; the title bar is skipped in the loading and intro phases,
    // where titleImage is not set.
    if ((redrawFlags & 0x1) != 0) {

      drawBackground(0, 0, 132, 176, g);
      if (phase != PHASE_LOAD && phase != PHASE_INTRO) {
        int y = 5;
        int height = 19;
        int titleX = (132 - titleImage.getWidth()) / 2;
        // The bar spans y 5 to 23 with a black line on its top and bottom rows, and the title is
        // centred in both directions.
        int titleY = (height - textLoader.lineHeight) / 2 + y;
        g.setColor(0x334466);
        g.fillRect(0, y, 132, height);
        g.setColor(0);
        g.drawLine(0, y, 132, y);
        g.drawLine(0, y + (height - 1), 132, y + (height - 1));
        g.drawImage(titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
      }
      drawBorder(g);
      redrawFlags ^= 0x1;
    }
  }

  public final void drawBackground(int x, int y, int width, int height, Graphics g) {
    // The clip set here stays in effect for the caller's later drawing.
    g.setClip(x, y, width, height);
    
    switch (phase) {
      case PHASE_SPLASH:
        // In the splash phase the image is centred horizontally on white and vertically on y 88;
        // other phases draw it from the origin, or fill a plain colour if none is loaded.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 132, 176);
        if (background != null) {
          g.drawImage(background, (132 - background.getWidth()) / 2, 88, Graphics.VCENTER | Graphics.LEFT);
        }
        break;
      default:
        if (background != null) {
          g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
          g.setColor(0x999988);
          g.fillRect(0, 0, 132, 176);
        }
        break;
    }
  }

  public final void drawProgressBar(int x, int y, int maxWidth, int step, int maxSteps, Graphics g) {
    g.setClip(x, y, maxWidth, 5);
    g.clipRect(x, y, maxWidth, 5);
    
    g.setColor(0xFFFFFF);
    g.drawRect(x, y, maxWidth - 1, 4);
    
    if (step > 0) {
      // Fill width scales step against maxSteps; e.g. step 7 of 14 over 100 pixels fills 50, and
      // step 15 computes 107, which the clip cuts to 100.
      g.fillRect(x, y, step * maxWidth / maxSteps, 5);
    }
  }

  public final int drawTextList(String[] lines, int textX, int textY, int width, int height, int style, Graphics g, int scroll) {
    // Auto-scroll: the offset grows by one pixel per call and wraps to 0 once scroll >= (lines -
    // 2) * lineHeight + height; e.g. 5 lines, lineHeight 10 and height 100 wrap at 130. Lines
    // start at the bottom of the box and move up, and only those strictly between textY and the
    // last full line position are drawn.
    if (scroll - lines.length * textLoader.lineHeight + textLoader.lineHeight + textLoader.lineHeight - height >= 0) {
      scroll = 0;
    } else {
      scroll++;
    }
    
    int y = textY + height - textLoader.lineHeight - scroll;
    int startY = textY;
    int endY = textY + height - textLoader.lineHeight;
    int i = 0;
    
    while (i < lines.length) {
      if (y > startY && y < endY) {
        int x = textX;
        // Style 8 right-aligns against width alone, without adding textX; style 1 centres between
        // textX and textX + width; any other style left-aligns at textX.
        if (style == 8) {
          x = width - textLoader.getTextWidth(lines[i]);
        } else if (style == 1) {
          x = textX + (width - textLoader.getTextWidth(lines[i])) / 2;
        }
        textLoader.drawText(lines[i], x, y, false, g);
      }
      y += textLoader.lineHeight;
      i++;
    }
    
    return scroll;
  }

  public final int drawScrollingText(String[] lines, int textX, int textY, int width, int height, int style, Graphics g, int scroll, int scrollRange, int bottom) {
    // The caller's clip is saved and restored at the end because the text box clip below replaces
    // it.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    
    // A negative offset, or content no taller than the box, resets to 0; if no more than one step
    // of content would remain below the offset, the last step is undone. E.g. bottom 200, step 60:
    // 0, 60, 120, then 180 leaves 20, so it returns to 120.
    if (scroll < 0 || bottom <= height) {
      scroll = 0;
    } else if (bottom - scroll <= scrollRange) {
      scroll -= scrollRange;
    }
    
    int y = textY - scroll;
    // Every line is drawn; the clip, one pixel wider on each side, hides those outside the box.
    g.setClip(textX - 1, textY, width + 2, height);
    
    for (int i = 0; i < lines.length; i++) {
      int x = textX;
      // Alignment follows the same style values as drawTextList.
      if (style == 8) {
        x = width - textLoader.getTextWidth(lines[i]);
      } else if (style == 1) {
        x = textX + (width - textLoader.getTextWidth(lines[i])) / 2;
      }
      textLoader.drawText(lines[i], x, y, true, g);
      y += textLoader.lineHeight;
    }
    
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    
    return scroll;
  }

  public final void drawVerticalBar(int scroll, int remaining, int x, int y, int height, Graphics g, int color) {
    int width = 3;
    int bottom = y + height - width;
    
    g.setColor(color);
    g.fillRect(x, y, 3, height);
    
    g.drawImage(logos[0], x, y, Graphics.TOP | Graphics.LEFT);
    g.drawImage(logos[1], x, bottom + 1, Graphics.TOP | Graphics.LEFT);
    
    if (remaining > 0) {
      // The thumb travels over the bar height minus both 3-pixel caps and its own 6 pixels. E.g.
      // height 127 gives 115, so scroll 60 of remaining 120 puts the thumb 57 pixels below y + 3.
      int thumbHeight = (height - (width + width + 6));
      int thumbY = (thumbHeight * scroll * 1000 / remaining / 1000) + (y + width);
      
      // Keeps the thumb above the bottom cap when the offset exceeds remaining.
      if (thumbY + 6 >= bottom) {
        thumbY = bottom - 6;
      }
      g.setColor(0x223344);
      g.fillRect(x, thumbY, 3, 6);
    }
  }

  /**
   * Each enter method records the target and resets to PHASE_INIT; updateMenu adopts nextPhase,
   * and the target phase does its setup on the tick after.
   */
  private final void enterNewGame() {
    nextPhase = PHASE_NEW_GAME;
    resetState();
  }

  private final void enterGame() {
    // Music stops before the game screen; the menu's setup tick starts it again.
    player.stop();
    nextPhase = PHASE_GAME;
    resetState();
  }

  public final void enterMainMenu() {
    nextPhase = PHASE_MENU_OPEN;
    resetState();
  }

  private final void enterInstructions() {
    nextPhase = PHASE_INSTR;
    resetState();
  }

  private final void enterAbout() {
    nextPhase = PHASE_ABOUT;
    resetState();
  }
  
  private void selectIndex(int index) {
    // Selecting also sets bit 0x2 so the menu is redrawn.
    selectedIndex = index;
    redrawFlags |= 0x2;
  }

  /**
   * Drops what the previous phase's setup built, sets ready false so the next phase rebuilds it,
   * asks for a full redraw and removes the previous phase's soft commands.
   */
  private void resetState() {
    phase = PHASE_INIT;
    textLines = null;
    scrollOffset = 0;
    scrollDirection = 0;
    menuItems = null;
    menuIcons = null;
    ready = false;
    titleImage = null;
    redrawFlags = 0;
    redrawFlags |= 0x1 | 0x2;
    removeMenuCommands();
  }

  public final void commandAction(Command command, Displayable d) {
    // Runs on the UI thread, and only the last command before a tick is kept; notifyAll ends the
    // tick wait in run so it is handled promptly.
    synchronized (lock) {
      pendingCommand = command;
      lock.notifyAll();
    }
  }

  public final void setPendingKey(int keyCode) {
    // pendingKey is written outside the lock; only the notify needs it.
    pendingKey = keyCode;
    
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  public final void setPendingAction(int action) {
    pendingAction = action;
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  public final void requestRedraw() {
    redrawFlags |= 0x1 | 0x2;
  }

  public final void refresh() {
    // In the game phase the screen object tracks its own redraws.
    if (phase == PHASE_GAME) {
      screen.markDirty();
    } else {
      redrawFlags |= 0x1 | 0x2;
    }
  }

  public final void stopAudio() {
    player.close();
  }

  /**
   * Adds the commands that belong to the current phase.
   */
  private final void updateCommands() {
    // Adds the phase's soft command, if any, then its back or exit command; both depend on phase,
    // so this is called after the phase is set.
    Command command = currentCommand();
    if (command != null) {
      canvas.addCommand(command);
    }
    
    switch (phase) {
      case PHASE_MENU:
        canvas.addCommand(exitCommand);
        break;
      case PHASE_ABOUT:
      case PHASE_INSTR:
        canvas.addCommand(continueCommand);
        break;
      case PHASE_NEW_GAME:
        canvas.addCommand(backCommand);
        break;
      default:
        break;
    }
  }

  /**
   * Only the menu and new game phases have a soft command, used both as a soft key and for FIRE.
   */
  private final Command currentCommand() {
    Command command = null;
    switch (phase) {
      case PHASE_MENU:
        command = selectCommand;
        break;
      case PHASE_NEW_GAME:
        command = optionCommand;
        break;
    }
    return command;
  }

  private final void removeMenuCommands() {
    // Removes each of the five commands updateCommands can add, so a new phase starts without
    // leftovers.
    canvas.removeCommand(exitCommand);
    canvas.removeCommand(continueCommand);
    canvas.removeCommand(backCommand);
  
    canvas.removeCommand(selectCommand);
    canvas.removeCommand(optionCommand);
  }
}
