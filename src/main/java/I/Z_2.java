/*
 * Drives a MIDP canvas screen flow from one background thread: run() shows two splash images, then
 * loops once per frame until state 11, calling updateState() and repainting. Key presses and
 * soft-key commands arrive on other threads through I(int), Z(int) and commandAction, which only
 * record the input and notify lock; handleInput() consumes it at the start of the next tick. The
 * byte state selects the screen, and resetState() plus nextState make every change pass through
 * state 0 so the target state builds its content on its first tick. Z(Graphics) paints per state,
 * redrawing the header or content only when their dirtyFlags bits are set.
 */
package I;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ng.CrimeScene;

public class Z_2 implements Runnable, CommandListener {
  private final CrimeScene midlet;

  /**
   * The Displayable made current in the constructor; every command is added to it and removed from
   * it, and it supplies repaint, serviceRepaints and game-action mapping.
   */
  public final C.I_2 I_3;

  public I_2 Z;
  public J C;
  public F B;
  public B_2 arraycopy;
  public Z.I_2 clipRect;

  /**
   * Target length of one loop tick in milliseconds, read from the Speed-factor application
   * property; a missing or non-numeric value makes parseInt throw, giving 50.
   */
  private int frameDelay;

  // bit 1: redraw background and header, bit 2: redraw content
  private int dirtyFlags;

  /**
   * Once true, a later call to run() skips the splash sequence and goes straight to the loop.
   */
  public boolean drawLine;

  /**
   * Latest key code from I(int); handled once in handleInput() and then reset to 0.
   */
  private int pendingKey;

  /**
   * Scroll request of -1, 0 or 1 set by up/down in states 7 and 8 and consumed in Z(Graphics).
   */
  public byte D;

  /**
   * Pixel offset of the scrolled text in states 7 to 9.
   */
  public int F_2;
  public String[] J;

  private int selectedIndex;
  public String[] S;
  public Image[] A;
  private Image titleImage;
  /**
   * In states 4 and 5 these four fields are the menu frame; in state 3 frameX and frameY place the
   * blinking prompt.
   */
  private int frameX;
  private int frameWidth;
  private int frameY;
  private int frameHeight;

  private int sleepTime;
  private int heldKey;

  /**
   * Pending command, stored by commandAction or by FIRE in handleInput(), and taken and cleared
   * under lock.
   */
  protected Command E;

  /**
   * Start time of the current tick, also used as the clock for the blinking prompt.
   */
  public long G;

  /**
   * Monitor the loop waits on between ticks; the input callbacks notify it so input is handled
   * without waiting out the full delay.
   */
  private Object lock;

  protected Image H;

  /**
   * Maximum of the loading bar, equal to the highest numbered step in runInitStep().
   */
  private final int loadSteps;

  /**
   * Count of loading steps run so far, also drawn as the loading bar value.
   */
  public int isShown;

  private byte state;
  private byte nextState;
  /**
   * False right after a reset; the first tick of a state builds its content and sets it true.
   */
  private boolean stateInitialized;

  public Image[] K;

  public Command removeCommand;
  public Command L;
  public Command repaint;
  public Command N;
  public Command M;
  public Command O;
  public Command Q;
  public Command P;
  public Command R;

  /**
   * State 0 with nextState 0 keeps updateState() idle until run() moves the state on.
   */
  public Z_2(CrimeScene midlet) {
    lock = new Object();
    loadSteps = 14;
    this.midlet = midlet;

    try {
      frameDelay = Integer.parseInt(midlet.getAppProperty("Speed-factor"));
    } catch (Exception e) {
      frameDelay = 50;
    }

    I_3 = new C.I_2(this);
    I_3.setCommandListener(this);
    state = 0;

    CrimeScene.I.setCurrent(I_3);
  }

  /**
   * Creates the commands with labels from the Z.C table; it runs as loading step 8, after Z
   * exists.
   */
  private void initCommands() {
    I_3.I();
    arraycopy = new B_2(this);
    O = new Command(Z.C[4], Command.OK, 1);
    P = new Command(Z.C[8], Command.OK, 1);
    Q = new Command(Z.C[9], Command.OK, 1);
    R = new Command(Z.C[11], Command.OK, 1);
    L = new Command(Z.C[6], Command.BACK, 2);
    M = new Command(Z.C[7], Command.BACK, 2);
    removeCommand = new Command(Z.C[5], Command.EXIT, 2);
    repaint = new Command(Z.C[10], Command.BACK, 2);
    N = new Command(Z.C[12], Command.BACK, 2);
  }

  /**
   * First call: state 1 shows image "dsp" for two seconds, then the image from Z.E() for one
   * second, then state 2 starts loading over background "sp".
   */
  public final void run() {
    if (!drawLine) {
      Z = new I_2(this);
      dirtyFlags |= 1;
      drawLine = true;
      dirtyFlags |= 2;
      stateInitialized = true;
      state = 1;

      // If loading "dsp" throws, the two-second pause and the background redraw flag are skipped.
      try {
        H = Z.I("dsp");
        I_3.repaint();
        I_3.serviceRepaints();
        Thread.sleep(2000);
        dirtyFlags |= 1;
      } catch (Exception e) {
      }

      H = Z.E();
      I_3.repaint();
      I_3.serviceRepaints();

      try {
        Thread.sleep(1000);
      } catch (Exception e) {
      }

      dirtyFlags |= 1;
      state = 2;

      try {
        H = Z.I("sp");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    while (state != 11) {
      G = System.currentTimeMillis();
      // While the canvas is hidden no state or input is processed, but the loop keeps its pacing.
      if (I_3.isShown()) {
        try {
          updateState();
        } catch (Exception e) {
          e.printStackTrace();
        }
        I_3.repaint();
        I_3.serviceRepaints();
      }

      synchronized (lock) {
        try {
          // Example: frameDelay 50 and a tick that took 20 ms waits 30 ms; a tick over 50 ms gives
          // a non-positive time and no wait, and a notifyAll can end the wait early.
          sleepTime = frameDelay - (int) (System.currentTimeMillis() - G);
          if (sleepTime > 0) {
            lock.wait(sleepTime);
          }
        } catch (Exception e) {
        }
      }
    }

    midlet.I();
  }

  /**
   * Runs one loading step per tick so the loading bar advances between steps; returns true on the
   * call after step 14 and then calls Z.F().
   */
  private boolean runInitStep() {
    boolean done = false;
    switch (++isShown) {
      case 1:
      case 13:
        break;

      case 2:
        Z.C(0);
        break;

      case 3:
        Z.C(1);
        break;

      case 4:
        Z.C(2);
        break;

      case 5:
        Z.C(3);
        break;

      case 6:
        C = new J(Z);
        break;

      case 7:
        B = new F(this);
        break;

      case 8:
        initCommands();
        break;

      case 9:
        clipRect = new Z.I_2();
        break;

      case 10:
        Z.I(C);
        break;

      case 11:
        K = new Image[17];
        // Slots 0 to 15 come from Z.G(); slot 16 is filled by step 12, which depends on C from
        // step 6.
        System.arraycopy(Z.G(), 0, K, 0, 16);
        break;

      case 12:
        String label = Z.C[39];
        C.I((byte) 2);
        int labelWidth = C.I(label) + 1;
        int labelHeight = C.I + 2;
        K[16] = C.I(label, 0x999988, labelWidth, labelHeight, 1);
        break;

      case 14:
        C.I((byte) 1);
        label = Z.C[40];
        labelWidth = C.I(label) + 1;
        labelHeight = C.I + 2;
        A = new Image[2];
        A[0] = C.I(label, 0x333333, labelWidth, labelHeight, 1);
        C.I((byte) 2);
        A[1] = C.I(label, 0xCCCCCC, labelWidth, labelHeight, 1);
        // The prompt is centred horizontally and placed 18 px above the bottom; a 60 px label
        // gives frameX 58.
        frameY = 204 - labelHeight - 18;
        frameX = (176 - labelWidth) / 2;
        break;

      default:
        done = true;
        Z.F();
    }

    return done;
  }

  /**
   * Input is handled first so a command seen this tick acts before the state logic. State 0
   * finishes a transition by moving to nextState.
   */
  private final void updateState() {
    handleInput();
    switch (state) {
      case 0:
        state = nextState;
        break;

      case 2:
        if (runInitStep()) {
          state = 3;
          dirtyFlags |= 1;
        }
        break;

      case 4:
        if (stateInitialized) {
          // grow the menu frame until it reaches its full size
          boolean growing = false;
          // Each tick moves the edges out by 2 px around centre x 88, y 109; width reaches 168
          // when frameX is 4, after 42 ticks, and height 152 when frameY is 33, after 38, then
          // state 5 begins and commands are added.
          if (frameWidth < 168) {
            frameX -= 2;
            frameWidth = (88 - frameX) * 2;
            growing = true;
          }

          if (frameHeight < 152) {
            frameY -= 2;
            frameHeight = (109 - frameY) * 2;
            growing = true;
          }

          if (!growing) {
            state = 5;
            addCommands();
          }

          dirtyFlags |= 2;
        } else {
          clipRect.Z();
          createTitle(Z.C[23]);
          // Three fixed items, plus a leading Z.C[0] item when B.D is true and a trailing Z.C[75]
          // item when clipRect.I() is true; with both, itemCount is 5, fixedItems 4, and the fixed
          // items land at indices 1 to 3.
          int itemCount = 3;
          int fixedItems = itemCount;
          if (B.D) {
            ++itemCount;
          }

          if (clipRect.I()) {
            ++itemCount;
            ++fixedItems;
          }

          S = new String[itemCount];
          C.I((byte) 1);
          if (B.D) {
            S[0] = Z.C[0];
          }

          S[itemCount - fixedItems] = Z.C[1];
          S[itemCount - (fixedItems - 1)] = Z.C[2];
          S[itemCount - (fixedItems - 2)] = Z.C[3];
          if (clipRect.I()) {
            S[itemCount - 1] = Z.C[75];
            // The two extra images after the items are the on/off markers drawn beside the last
            // item.
            A = new Image[itemCount + 2];
            A[itemCount] = C.I(Z.C[76], 0x112233, -1, 20, 0);
            A[itemCount + 1] = C.I(Z.C[77], 0x112233, -1, 20, 0);
          } else {
            A = new Image[itemCount];
          }

          for (int i = 0; i < S.length; ++i) {
            A[i] = C.I(S[i], 0x112233, 160, 20, 4);
          }

          setSelected(0);
          // The frame starts with zero size at the centre and grows in later ticks.
          frameX = 88;
          frameY = 109;
          frameWidth = (88 - frameX) * 2;
          frameHeight = (109 - frameY) * 2;
          if (H == null) {
            H = Z.I("sp");
          }

          stateInitialized = true;
        }
        break;

      case 7:
        if (!stateInitialized) {
          createTitle(Z.C[24]);
          J = Z.C();
          addCommands();
          stateInitialized = true;
        }
        break;

      case 8:
        if (!stateInitialized) {
          createTitle(Z.C[25]);
          J = Z.B();
          addCommands();
          stateInitialized = true;
        }
        break;

      case 9:
        if (!stateInitialized) {
          // When B.D is false, state 9 goes straight to the game without showing text.
          if (B.D) {
            createTitle(Z.C[23]);
            J = C.I(Z.C[41], 159, (byte) 2);
            addCommands();
            stateInitialized = true;
          } else {
            enterGame();
          }
        }
        break;

      case 10:
        if (!stateInitialized) {
          // The first tick calls arraycopy.I(); every later tick calls arraycopy.Z().
          arraycopy.I();
          stateInitialized = true;
        } else {
          arraycopy.Z();
        }
    }
  }

  /**
   * Builds titleImage, which drawHeader() draws in every state other than 2 and 3.
   */
  private void createTitle(String title) {
    C.I((byte) 1);
    int width = C.I(title);
    titleImage = C.I(title, 0x334466, width, C.I, 0);
  }

  private final void handleInput() {
    if (pendingKey != 0) {
      int gameAction = I_3.getGameAction(pendingKey);
      switch (state) {
        case 3:
          // key '5' leaves the start screen
          if (pendingKey == 53) {
            I();
          }
          break;

        case 5:
          int selected = selectedIndex;
          // Game actions 1, 6 and 8 are the MIDP UP, DOWN and FIRE; up from the first item wraps
          // to the last and down wraps by modulo.
          if (gameAction == 1) {
            if (selectedIndex == 0) {
              selected = S.length - 1;
            } else {
              selected = selectedIndex - 1;
            }

            setSelected(selected);
          } else if (gameAction == 6) {
            setSelected((selectedIndex + 1) % S.length);
          } else if (gameAction == 8) {
            // FIRE turns into the state's OK command, which the command step below acts on in this
            // same call.
            E = commandFor();
          }
          break;

        case 7:
        case 8:
          if (gameAction == 1) {
            D = -1;
          } else if (gameAction == 6) {
            D = 1;
          }
          break;

        case 9:
          if (gameAction == 8) {
            E = commandFor();
          }
          break;

        case 10:
          arraycopy.I(gameAction);
      }

      pendingKey = 0;
    }

    // A held key is forwarded only in state 10; in other states it is kept until state 10 is
    // reached.
    if (heldKey != 0 && state == 10) {
      arraycopy.Z(I_3.getGameAction(heldKey));
      heldKey = 0;
    }

    Command command;
    // Reading and clearing under lock keeps a command stored by commandAction from being lost
    // between the two steps.
    synchronized (lock) {
      command = E;
      E = null;
    }
    if (command != null) {
      if (command == removeCommand) {
        state = 11;
      } else if (command == O) {
        if (state == 5) {
          String item = S[selectedIndex];
          // The selected item is matched by its label against the same table entries the menu was
          // built from.
          if (item.equals(Z.C[0])) {
            enterGame();
          } else if (item.equals(Z.C[1])) {
            enterNewGame();
          } else if (item.equals(Z.C[2])) {
            enterAbout();
          } else if (item.equals(Z.C[3])) {
            enterInstructions();
          } else if (item.equals(Z.C[75])) {
            // Flipping F.B_3 also calls clipRect.C() or clipRect.Z(), and the content redraw
            // updates the on/off marker.
            F.B_3 = !F.B_3;
            if (!F.B_3) {
              clipRect.C();
            } else {
              clipRect.Z();
            }

            dirtyFlags |= 2;
          }
        } else if (state == 10) {
          arraycopy.C();
        }
      } else if (command == L) {
        // In states 7 and 8 this returns to the menu; in state 10 it goes to arraycopy.B().
        if (state != 7 && state != 8) {
          if (state == 10) {
            arraycopy.B();
          }
        } else {
          I();
        }
      } else if (command == repaint) {
        if (state == 9) {
          I();
        }
      } else if (command == Q) {
        if (state == 9) {
          B.I(false);
          enterGame();
        } else if (state == 10) {
          arraycopy.C();
        }
      } else if (command == P || command == R) {
        arraycopy.C();
      } else if (command == N || command == M) {
        arraycopy.B();
      }
    }
  }

  /**
   * Paints the background, the border and K[16] centred; anchor 20 is TOP plus LEFT.
   */
  public final void I(Graphics g) {
    I(0, 0, 176, 204, g);
    C(g);
    g.drawImage(
        K[16],
        (176 - K[16].getWidth()) / 2,
        (204 - K[16].getHeight()) / 2,
        20);
  }

  /**
   * Before a state has built its content, any state except 0 shows the plain screen from
   * I(Graphics).
   */
  public final void Z(Graphics g) {
    if (!stateInitialized) {
      if (state != 0) {
        I(g);
      }
    } else {
      switch (state) {
        case 1:
          I(0, 0, 176, 204, g);
          break;

        case 2:
          drawHeader(g);
          fillRect(38, 180, 100, isShown, loadSteps, g);
          break;

        case 3:
          drawHeader(g);
          // blinking prompt
          g.drawImage(A[G % 800L < 400L ? 0 : 1], frameX, frameY, Graphics.TOP | Graphics.LEFT);
          break;

        case 4:
        case 5:
        case 6:
          drawHeader(g);
          // The menu is drawn only when content bit 2 is set, so repaints with no change leave it
          // in place.
          if ((dirtyFlags & 2) != 0) {
            drawMenu(g);
            dirtyFlags ^= 2;
          }
          break;

        case 7:
        case 8:
        case 9:
          drawHeader(g);
          // The step is half of the 14-row view; if C.I is 10 the view is 140 px and each up or
          // down moves 70 px before the text method clamps the offset.
          if ((dirtyFlags & 2) != 0 || D != 0) {
            int viewHeight = 14 * C.I;
            int step = viewHeight / 2;
            F_2 += D * step;
            D = 0;
            drawFrame(g);
            C.I((byte) 1);
            int textHeight = J.length * C.I;
            F_2 =
                I(
                    J, 8, 39, 160, viewHeight, 1, g, F_2, step, textHeight);
            // The scrollbar gets the offset as value and the hidden height textHeight - viewHeight
            // as maximum.
            I(F_2, textHeight - viewHeight, 169, 33, 152, g, 0x999999);
            dirtyFlags ^= 2;
          }
          break;

        case 10:
          arraycopy.I(g);
      }

    }
  }

  private final void drawFrame(Graphics g) {
    // I() leaves its clip set, so the overlay is confined to the frame; drawRect covers width + 1
    // pixels, hence the - 1.
    I(frameX, frameY, frameWidth, frameHeight, g);
    I_3.I(0xDD334466, frameX, frameY, frameWidth, frameHeight, g);
    g.setColor(0xAAAAAA);
    g.drawRect(frameX, frameY, frameWidth - 1, frameHeight - 1);
  }

  private final void drawMenu(Graphics g) {
    drawFrame(g);
    C.I((byte) 3);
    // Centres text within each 20 px row; rows start at y 39 and are spaced 22 px apart.
    int textOffset = (20 - C.I) / 2;
    int y = 39;

    for (int i = 0; i < S.length; ++i) {
      if (selectedIndex == i) {
        g.drawImage(A[i], 8, y, Graphics.TOP | Graphics.LEFT);
        if (clipRect.I() && i == S.length - 1) {
          // on/off marker of the last entry
          g.drawImage(A[A.length - (F.B_3 ? 2 : 1)], 164, y, Graphics.TOP | Graphics.RIGHT);
        }
      } else {
        C.I(S[i], 12, y + textOffset, true, g);
      }
      y += 22;
    }

  }

  /**
   * Outlines the 176x204 area; drawRect adds one pixel, so 175 and 203 end on the last column and
   * row.
   */
  public final void C(Graphics g) {
    g.setColor(0);
    g.drawRect(0, 0, 175, 203);
  }

  /**
   * Runs only when bit 1 is set: redraws the background, then a 20 px title bar from y 7 with the
   * title centred, except in states 2 and 3.
   */
  private final void drawHeader(Graphics g) {
    if ((dirtyFlags & 1) != 0) {
      I(0, 0, 176, 204, g);
      if (state != 2 && state != 3) {
        int top = 7;
        int barHeight = 20;
        int titleX = (176 - titleImage.getWidth()) / 2;
        int titleY = (barHeight - C.I) / 2 + top;
        g.setColor(0x334466);
        g.fillRect(0, top, 176, barHeight);
        g.setColor(0);
        g.drawLine(0, top, 176, top);
        int bottom = top + (barHeight - 1);
        g.drawLine(0, bottom, 176, bottom);
        g.drawImage(titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
      }

      C(g);
      dirtyFlags ^= 1;
    }
  }

  /**
   * Sets the clip and leaves it set for the caller. State 1 paints white with H centred
   * horizontally on y 102; other states draw H at the origin, or a flat fill when H is null.
   */
  public final void I(int x, int y, int width, int height, Graphics g) {
    g.setClip(x, y, width, height);
    switch (state) {
      case 1:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 204);
        if (H != null) {
          g.drawImage(H, (176 - H.getWidth()) / 2, 102, Graphics.VCENTER | Graphics.LEFT);
        }
        break;

      default:
        if (H != null) {
          g.drawImage(H, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
          g.setColor(0x999988);
          g.fillRect(0, 0, 176, 204);
        }
    }
  }

  /**
   * Draws a 5 px bar: outline, then a fill of value * width / max; value 7 of 14 on a 100 px bar
   * fills 50 px.
   */
  public final void fillRect(int x, int y, int width, int value, int max, Graphics g) {
    g.setClip(x, y, width, 5);
    g.clipRect(x, y, width, 5);
    g.setColor(0xFFFFFF);
    g.drawRect(x, y, width - 1, 4);
    if (value > 0) {
      g.fillRect(x, y, value * width / max, 5);
    }
  }

  /**
   * Moves the text up one pixel per call and starts over once offset reaches strings.length * C.I
   * + height - 2 * C.I; only lines strictly between y and the bottom limit are drawn. Align 8 sets
   * x to width minus the line width and 1 centres it.
   */
  public final int I(
      String[] strings, int x, int y, int width, int height, int align, Graphics g, int offset) {
    if (offset - strings.length * C.I + C.I + C.I - height >= 0) {
      offset = 0;
    } else {
      ++offset;
    }

    int cx = x;
    int cy = y + height - C.I - offset;
    int bottom = y + height - C.I;

    for (int i = 0; i < strings.length; ++i) {
      if (cy > y && cy < bottom) {
        if (align == 8) {
          cx = width - C.I(strings[i]);
        } else if (align == 1) {
          cx = x + (width - C.I(strings[i])) / 2;
        }

        C.I(strings[i], cx, cy, false, g);
      }

      cy += C.I;
    }

    return offset;
  }

  /**
   * Returns the clamped offset: 0 when it is negative or the text fits, and one step back when no
   * more than a step of text remains below it; with totalHeight 300, step 70 and offset 280 the
   * result is 210. The caller's clip is restored afterwards.
   */
  public final int I(
      String[] lines, int x, int y, int width, int height, int align, Graphics g, int offset, int step, int totalHeight) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    if (offset >= 0 && totalHeight > height) {
      if (totalHeight - offset <= step) {
        offset -= step;
      }
    } else {
      offset = 0;
    }

    int cx = x;
    int cy = y - offset;
    g.setClip(x - 1, y, width + 2, height);

    for (int i = 0; i < lines.length; ++i) {
      if (align == 8) {
        cx = width - C.I(lines[i]);
      } else if (align == 1) {
        cx = x + (width - C.I(lines[i])) / 2;
      }

      C.I(lines[i], cx, cy, true, g);
      cy += C.I;
    }

    g.setClip(clipX, clipY, clipWidth, clipHeight);
    return offset;
  }

  /**
   * The thumb is 6 px and moves over height - 12 px between the end images; y 33, height 152,
   * value 70 and max 140 give thumbY 106. With max 0 or less no thumb is drawn.
   */
  public final void I(int value, int max, int x, int y, int height, Graphics g, int color) {
    int thumbHeight = 6;
    int scrollMax = y + height - 3;
    g.setColor(color);
    g.fillRect(x, y, 3, height);
    g.drawImage(K[0], x, y, Graphics.TOP | Graphics.LEFT);
    g.drawImage(K[1], x, scrollMax + 1, Graphics.TOP | Graphics.LEFT);
    if (max > 0) {
      int thumbY = y + 3 + (height - (thumbHeight + 6)) * value * 1000 / max / 1000;
      if (thumbY + thumbHeight >= scrollMax) {
        thumbY = scrollMax - thumbHeight;
      }

      g.setColor(0x223344);
      g.fillRect(x, thumbY, 3, thumbHeight);
    }
  }

  /**
   * Each enter method only sets nextState and resets; the switch completes on the next tick
   * through state 0.
   */
  private final void enterNewGame() {
    nextState = 9;
    resetState();
  }

  private final void enterGame() {
    // The game entry also calls clipRect.C() before the transition.
    clipRect.C();
    nextState = 10;
    resetState();
  }

  /**
   * Goes to state 4, the growing menu.
   */
  public final void I() {
    nextState = 4;
    resetState();
  }

  private final void enterInstructions() {
    nextState = 8;
    resetState();
  }

  private final void enterAbout() {
    nextState = 7;
    resetState();
  }

  private void setSelected(int index) {
    selectedIndex = index;
    dirtyFlags |= 2;
  }

  /**
   * Clears per-state content so the next state rebuilds it, sets exactly bits 1 and 2, and removes
   * the state commands so addCommands() starts from a known set.
   */
  private void resetState() {
    state = 0;
    J = null;
    F_2 = 0;
    D = 0;
    S = null;
    A = null;
    stateInitialized = false;
    titleImage = null;
    dirtyFlags = 0;
    dirtyFlags = dirtyFlags | 3;
    removeCommands();
  }

  /**
   * Called by the UI thread; only the latest command is kept if two arrive within one tick.
   */
  public final void commandAction(Command command, Displayable displayable) {
    synchronized (lock) {
      E = command;
      lock.notifyAll();
    }
  }

  /**
   * Records a key press and wakes the loop so it is handled without a full frame delay.
   */
  public final void I(int keyCode) {
    pendingKey = keyCode;
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  /**
   * Records a held key for state 10 and wakes the loop.
   */
  public final void Z(int keyCode) {
    heldKey = keyCode;
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  public final void Z() {
    dirtyFlags |= 3;
  }

  /**
   * In state 10 the game handles this through arraycopy.D(); otherwise the whole screen is marked
   * for redraw.
   */
  public final void C() {
    if (state == 10) {
      arraycopy.D();
    } else {
      dirtyFlags |= 3;
    }
  }

  public final void B() {
    clipRect.B();
  }

  /**
   * Adds the state's OK command from commandFor(), then state 5 adds the exit command, 7 and 8 add
   * L, and 9 adds repaint.
   */
  private final void addCommands() {
    Command command = commandFor();
    if (command != null) {
      I_3.addCommand(command);
    }

    switch (state) {
      case 5:
        I_3.addCommand(removeCommand);
        return;

      case 7:
      case 8:
        I_3.addCommand(L);
        return;

      case 9:
        I_3.addCommand(repaint);
      default:
    }
  }

  /**
   * Gives O in state 5, Q in state 9 and null otherwise; both the FIRE key and addCommands() use
   * it.
   */
  private final Command commandFor() {
    Command command = null;
    switch (state) {
      case 5:
        command = O;
        break;

      case 9:
        command = Q;
    }

    return command;
  }

  private final void removeCommands() {
    I_3.removeCommand(removeCommand);
    I_3.removeCommand(L);
    I_3.removeCommand(repaint);
    I_3.removeCommand(O);
    I_3.removeCommand(Q);
  }
}
