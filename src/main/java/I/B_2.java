/*
 * Runs a set of 128x128 menu, list, text, spot and item screens as a numbered state machine on top
 * of the host Z_2. The host's fields hold the drawing data this class shares with it: the
 * background H, the label lists S and A, the wrapped text J with its scroll offset F_2, and the
 * commands. Z() either leaves the transition state 0 for nextState, or, on a state's first call,
 * builds that state's background, title, rows and commands and then sets started. In some states,
 * later calls poll the host and may divert to the message state 22. Key input, the confirm call
 * C() and the back call B() pick nextState and call reset(), which clears the screen so the next
 * Z() enters that state. Painting redraws only the parts whose bits are set in flagBits.
 */
package I;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class B_2 {

   /**
    * Added in place of a primary command when selectCommand() returns null; removeCommands() takes
    * it off again on every reset.
    */
   private Command blankCommand = new Command(" ", Command.OK, 1);
   private final Z_2 host;
   /**
    * State entered by the next call to Z() once reset() has put state back to 0.
    */
   private byte nextState;
   /**
    * Current screen number; 0 is the transition state that Z() leaves for nextState on its next
    * call.
    */
   private byte state;
   /**
    * False until the current state's first Z() call has built its screen; while false the build
    * branch runs and I(Graphics) hands painting to the host.
    */
   private boolean started;
   /**
    * Level inside state 2: at 1 the left strip is active, at 2 the right strip, and at 3 the
    * detail line in the lower panel; it is 0 outside state 2.
    */
   private byte subStep;
   /**
    * Row images: pairs (index*2 normal, index*2+1 selected) in states 7, 14 and 19, one per row in
    * states 3 and 10, and a single sprite sheet at index 0 in state 2.
    */
   private Image[] itemImages;
   /**
    * Plain row index in list states; one byte per sub-step in state 2 (see selectionField); column
    * in the low 16 bits and row above them in state 4; the percentage shown in state 17.
    */
   private int selectedIndex;
   /**
    * Row count in list states; one byte per sub-step in state 2 (see countField); the percentage
    * at which progress stops in state 17.
    */
   private int itemCount;
   /**
    * x of the title image; paintTitle moves it when scrolling is set, one pixel per redraw in
    * scrollDir.
    */
   private int imageX;
   /**
    * Pixel width of the current title text, compared with areaW to decide whether the title
    * scrolls.
    */
   private int textWidth;
   private boolean scrolling;
   private byte scrollDir;
   private Image textImage;
   /**
    * Text centred in the lower panel of state 2 when sub-step 3 is not active.
    */
   private String hint;
   /**
    * One entry per row of state 8: the low byte indexes the name table and the next byte chooses
    * the row icon.
    */
   private short[] flags;
   /**
    * State rebuilt when the message screen 22 is confirmed; state 23 also reads it to tell whether
    * it was reached from state 21.
    */
   private byte returnState;
   /**
    * Row carried across reset() into the next state, which restores or reads it; -1 means none,
    * and states that consume it set it back to -1.
    */
   private int savedIndex;
   /**
    * Sub-step, packed counts and wrapped text of state 2, kept while state 22 shows a message and
    * put back when state 2 is rebuilt.
    */
   private byte savedSubStep;
   private int savedItemCount;
   private String[] savedTexts;
   /**
    * Non-zero code from host.B.D() that sent the screen to state 22; the message text comes from
    * host.B.Z(result).
    */
   private int result;
   /**
    * x at which a marquee line is drawn in list rows and in the state-2 detail line; it drops by
    * one per paint while the text overflows.
    */
   private int textOffset;
   private String detailText;
   // Dirty bits for the parts of the screen; bit 1 forces a full redraw.
   private int flagBits;
   /**
    * Values of host.G at the last throttled text redraw and title redraw; each path waits until
    * host.G has moved on by 100.
    */
   private long lastScrollTime;
   private long lastDrawTime;
   private D currentItem;
   /**
    * Title box from setTitle; paintTitle clears this box and draws the title image at textY.
    */
   private int areaX;
   private int areaY;
   private int areaW;
   private int areaH;
   private int textY;

	/**
	 * Stores the host; no screen is built until I() picks a first state.
	 */
	public B_2(Z_2 host) {
		this.host = host;
	}

	/**
	 * Starts the controller: when host.B.D is false it goes to state 1 with host.B.I zeroed,
	 * otherwise to the spot screen 4.
	 */
	public final void I() {
		this.reset();
		if(!this.host.B.D) {
			this.nextState = 1;
			this.host.B.I = 0;
		} else {
			this.nextState = 4;
		}

		// reset() keeps these values, so they are cleared here to stop a previous session's
		// selection or return state from leaking in.
		this.savedIndex = -1;
		this.returnState = 0;
		this.savedTexts = null;
	}

	protected final void Z() {
		// Each case builds its screen once, guarded by started; later calls may leave by setting
		// nextState and calling reset(), which sets state to 0 so the following call lands in
		// nextState.
		switch(this.state) {
		case 0:
			this.state = this.nextState;
			break;
		case 1:
			if(!this.started) {
				this.currentItem = this.host.B.N();
				// Only items whose B is 1 get this intro screen; any other item goes straight to
				// state 2 through C(), which sets nextState 2 and resets.
				if(this.currentItem.B == 1) {
					// Wrapped to 76 px to fit the 76x35 detail box that paintDetail draws once bit
					// 32 is set.
					this.host.J = this.host.C.I(this.host.Z.Z(this.host.B.I), 76, (byte)2);
					this.setTitle(this.currentItem.I);
					this.buildScreen(1);
					this.flagBits |= 32;
					this.updateCommands();
					this.started = true;
				} else {
					this.C();
				}
			}
			break;
		case 2:
			if(!this.started) {
				this.currentItem = this.host.B.M();
				this.buildScreen(2);
				// Returning from message 22 puts back the packed counts instead of recomputing
				// them, since setSelection has since written a third byte.
				if(this.savedItemCount != 0) {
					this.itemCount = this.savedItemCount;
					this.savedItemCount = 0;
				} else {
					// Low byte is the entry count plus two extra rows; the second byte is 3 when
					// host.B.E() > 0, else 2. Example: F()=4 and E()=1 give 6 + 768 = 0x306, so
					// countField(1)=6 and countField(2)=3.
					this.itemCount = this.currentItem.F() + 2;
					if(this.currentItem.F() > 0) {
						if(this.host.B.E() > 0) {
							this.itemCount += 768;
						} else {
							this.itemCount += 512;
						}
					}
				}

				// With no entries only the two extra rows exist, and J shows the fixed string 42
				// instead of a sprite sheet.
				if(this.currentItem.F() > 0) {
					if(this.savedSubStep != 0) {
						this.subStep = this.savedSubStep;
						this.savedSubStep = 0;
					} else {
						this.subStep = 1;
					}

					// selectedIndex is restored first because setSelection and selectionField read
					// its packed bytes; the title is set again below sub-step 1 since those
					// sub-steps never set it.
					if(this.savedIndex != -1) {
						this.selectedIndex = this.savedIndex;
						this.setSelection(this.selectionField(this.subStep));
						if(this.subStep != 1) {
							this.setTitle(this.currentItem.C(this.selectionField(1)).I);
						}

						if(this.savedTexts != null) {
							this.host.J = this.savedTexts;
							this.savedTexts = null;
						}
					} else {
						this.setSelection(0);
					}

					// One sprite sheet from host.Z.S(); paintSide cuts cells out of it.
					this.itemImages = new Image[1];
					this.itemImages[0] = this.host.Z.S();
				} else {
					this.setTitle(this.currentItem.I);
					this.flagBits |= 32;
					this.host.J = this.host.C.I(this.host.Z.C[42], 76, (byte)2);
					this.subStep = 1;
					this.setSelection(0);
				}

				if(this.savedIndex != -1) {
					this.savedIndex = -1;
				}

				this.updateCommands();
				this.started = true;
			} else if((this.result = this.host.B.D()) != 0) {
				this.savedIndex = this.selectedIndex;
				this.savedSubStep = this.subStep;
				this.savedItemCount = this.itemCount;
				this.savedTexts = this.host.J;
				this.reset();
				this.returnState = 2;
				this.nextState = 22;
			} else if(this.host.B.C) {
				this.reset();
				this.nextState = 18;
			}
			break;
		case 3:
			if(!this.started) {
				this.buildScreen(3);
				this.setTitle(this.host.Z.C[26]);
				// The fifth row exists only when host.B.I is 1; C() maps rows 0 to 4 onto states
				// 4, 8, 6, 7 and 10.
				if(this.host.B.I == 1) {
					this.itemCount = 5;
				} else {
					this.itemCount = 4;
				}

				this.host.S = new String[this.itemCount];
				this.host.A = new Image[this.itemCount];
				this.itemImages = new Image[this.itemCount];
				this.host.S[0] = this.host.Z.C[13];
				this.host.S[1] = this.host.Z.C[16];
				this.host.S[2] = this.host.Z.C[14];
				this.host.S[3] = this.host.Z.C[15];
				if(this.host.B.I == 1) {
					this.host.S[4] = this.host.Z.C[17];
				}

				this.itemImages = this.host.Z.H();
				// Rows are 15 px high and labels fitted to 95 px, the same sizes paintImageList is
				// given for state 3.
				this.buildLabels(95, 15);
				if(this.savedIndex != -1) {
					this.selectedIndex = this.savedIndex;
					this.savedIndex = -1;
				}

				this.setSelection(this.selectedIndex);
				this.updateCommands();
				this.started = true;
			}
			break;
		case 4:
			if(!this.started) {
				this.buildScreen(4);
				if(this.savedItemCount != 0) {
					this.itemCount = this.savedItemCount;
					this.savedItemCount = 0;
				} else {
					// Row count from host.B.H(), the same count buildScreen(4) uses to place its
					// spots.
					this.itemCount = this.host.B.H();
				}

				int selection;
				if(this.savedIndex != -1) {
					selection = this.savedIndex;
					this.savedIndex = -1;
				} else {
					// Starting selection from host.B.K(), read by setSelection as column in the
					// low 16 bits and row above them.
					selection = this.host.B.K();
				}

				this.setSelection(selection);
				this.updateCommands();
				this.started = true;
			} else if((this.result = this.host.B.D()) != 0) {
				this.savedIndex = this.selectedIndex;
				this.savedItemCount = this.itemCount;
				this.reset();
				this.returnState = 4;
				this.nextState = 22;
			}
			break;
		case 6:
			if(!this.started) {
				this.buildScreen(3);
				this.setTitle(this.host.Z.C[27]);
				String[] texts = this.host.B.G();
				if(texts != null) {
					// Each text wraps at 108 px, and wrapLines puts a "***" line between texts.
					this.host.J = this.wrapLines(texts, 108);
				}

				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			}
			break;
		case 7:
		case 19:
			if(!this.started) {
				this.buildScreen(3);
				C_2[] entries;
				String title;
				// States 7 and 19 share this layout and differ only in where the entries and the
				// title come from.
				if(this.state == 7) {
					entries = this.host.B.Z;
					title = this.host.Z.C[28];
				} else {
					entries = this.host.B.Z();
					title = this.host.Z.C[38];
				}

				if(entries != null) {
					this.itemCount = entries.length;
					this.host.S = new String[this.itemCount];
					// Two images per row, as paintList expects: the normal one at index*2 and the
					// selected one at index*2+1.
					this.itemImages = new Image[this.itemCount * 2];
					Image sheet = this.host.Z.S();

					for(int index = 0; index < this.itemCount; ++index) {
						this.host.S[index] = this.host.C.I(entries[index].I, 95, this.host.Z.C[74]);
						this.buildItemImage(entries[index], sheet, index * 2, this.itemImages);
					}
				}

				this.setTitle(title);
				if(this.savedIndex != -1) {
					this.selectedIndex = this.savedIndex;
					this.savedIndex = -1;
				}

				this.setSelection(this.selectedIndex);
				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			}
			break;
		case 8:
			if(!this.started) {
				this.buildScreen(3);
				this.setTitle(this.host.Z.C[29]);
				this.flags = this.host.B.A();
				if(this.flags != null) {
					this.itemCount = this.flags.length;
					String[] names = (String[])this.host.Z.I()[0];
					// Twice itemCount: the first half is fitted to 89 px for unselected rows, and
					// the second half is the full name plus a space, read at index + itemCount for
					// the selected row's marquee.
					this.host.S = new String[this.itemCount << 1];

					for(int index = 0; index < this.itemCount; ++index) {
						// Masking takes the low byte as 0..255 even when the short is negative.
						int nameIndex = this.flags[index] & 255;
						this.host.S[index] = this.host.C.I(names[nameIndex], 89, this.host.Z.C[74]);
						this.host.S[index + this.itemCount] = (new StringBuffer()).append(names[nameIndex]).append(" ").toString();
					}

					if(this.savedIndex != -1) {
						this.selectedIndex = this.savedIndex;
						this.savedIndex = -1;
					}

					this.setSelection(this.selectedIndex);
				}

				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			}
			break;
		case 9:
			if(!this.started) {
				this.buildScreen(3);
				this.setTitle(this.host.Z.C[30]);
				// savedIndex holds the row that C() recorded in state 8.
				String text = this.host.B.C(this.savedIndex);
				if(text != null) {
					this.host.J = this.host.C.I(text, 112, (byte)2);
				}

				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			}
			break;
		case 10:
			if(!this.started) {
				this.buildScreen(3);
				this.setTitle(this.host.Z.C[31]);
				this.itemCount = 5;
				this.host.S = new String[this.itemCount];
				this.host.C.I((byte)1);
				this.host.A = new Image[this.itemCount];
				this.itemImages = new Image[this.itemCount];
				this.host.S[0] = this.host.Z.C[18];
				this.host.S[1] = this.host.Z.C[19];
				this.host.S[2] = this.host.Z.C[20];
				this.host.S[3] = this.host.Z.C[21];
				this.host.S[4] = this.host.Z.C[22];
				this.buildLabels(94, 16);
				if(this.savedIndex != -1) {
					this.selectedIndex = this.savedIndex;
					this.savedIndex = -1;
				}

				this.setSelection(this.selectedIndex);
				this.updateCommands();
				this.started = true;
			} else {
				this.result = this.host.B.D();
				if(this.result != 0) {
					this.savedIndex = this.selectedIndex;
					this.reset();
					this.returnState = 10;
					this.nextState = 22;
				}
			}
			break;
		case 11:
			if(!this.started) {
				this.buildScreen(3);
				// savedIndex holds the row chosen in state 7; C() sets it before this state is
				// entered.
				C_2 entry = this.host.B.Z[this.savedIndex];
				this.setTitle(entry.I);
				this.host.J = new String[6];
				this.host.J[0] = (new StringBuffer()).append(this.host.Z.C[43]).append(" ").append(entry.Z).toString();
				this.host.J[1] = (new StringBuffer()).append(this.host.Z.C[44]).append(" ").append(entry.C).toString();
				this.host.J[2] = (new StringBuffer()).append(this.host.Z.C[45]).append(" ").append(entry.B_3).toString();
				this.host.J[3] = (new StringBuffer()).append(this.host.Z.C[46]).append(" ").append(entry.D).toString();
				this.host.J[4] = (new StringBuffer()).append(this.host.Z.C[47]).append(" ").append(this.host.B.I(entry).I).toString();
				this.host.J[5] = entry.F;
				// Each of the six lines wraps at 108 px, with "***" between them.
				this.host.J = this.wrapLines(this.host.J, 108);
				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			}
			break;
		case 12:
		case 13:
			if(!this.started) {
				this.buildScreen(3);
				String text;
				if(this.state == 12) {
					this.setTitle(this.host.Z.C[32]);
					text = this.host.B.F();
				} else {
					this.setTitle(this.host.Z.C[33]);
					text = this.host.B.J();
				}

				// A null text from the host is replaced with the fixed string 48.
				if(text == null) {
					text = this.host.Z.C[48];
				}

				this.host.J = this.host.C.I(text, 112, (byte)2);
				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			}
			break;
		case 14:
			if(!this.started) {
				this.buildScreen(3);
				this.setTitle(this.host.Z.C[35]);
				String[] records = this.host.Z.D();
				// The host returns four strings per row, and the first string of each group
				// becomes the row label.
				this.itemCount = records.length / 4;
				this.host.S = new String[this.itemCount];
				this.itemImages = new Image[this.itemCount * 2];
				this.itemImages = new Image[this.itemCount * 2];

				for(int index = 0; index < this.itemCount; ++index) {
					this.host.S[index] = this.host.C.I(records[index * 4], 95, this.host.Z.C[74]);
					this.buildIconPair(index * 2, this.itemImages);
				}

				if(this.savedIndex != -1) {
					this.selectedIndex = this.savedIndex;
					this.savedIndex = -1;
				}

				this.setSelection(this.selectedIndex);
				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			} else {
				this.result = this.host.B.D();
				if(this.result != 0) {
					this.savedIndex = this.selectedIndex;
					this.reset();
					this.returnState = 14;
					this.nextState = 22;
				}
			}
			break;
		case 15:
			if(!this.started) {
				this.buildScreen(3);
				this.setTitle(this.host.Z.C[34]);
				String[] texts = this.host.B.S();
				if(texts != null) {
					this.host.J = this.wrapLines(texts, 108);
				} else {
					this.host.J = this.host.C.I(this.host.Z.C[49], 112, (byte)2);
				}

				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			}
			break;
		case 16:
			if(!this.started) {
				this.buildScreen(3);
				String[] record = this.host.B.B(this.savedIndex);
				this.setTitle(record[0]);
				this.host.J = new String[3];
				this.host.J[0] = (new StringBuffer()).append(this.host.Z.C[50]).append(" ").append(record[1]).toString();
				this.host.J[1] = (new StringBuffer()).append(this.host.Z.C[51]).append(record[2]).toString();
				this.host.J[2] = (new StringBuffer()).append(this.host.Z.C[52]).append(record[3]).toString();
				this.host.J = this.wrapLines(this.host.J, 108);
				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			}
			break;
		case 17:
			if(!this.started) {
				this.buildScreen(3);
				this.setTitle(this.host.Z.C[36]);
				// Target percentage; each later call raises selectedIndex by one until it reaches
				// itemCount, and paintProgress draws it.
				this.itemCount = this.host.B.C();
				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			} else if(this.selectedIndex < this.itemCount) {
				++this.selectedIndex;
			}
			break;
		case 18:
			if(!this.started) {
				this.buildScreen(3);
				this.setTitle(this.host.Z.C[37]);
				this.host.J = this.host.C.I(this.host.Z.Z(12), 108, (byte)2);
				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			}
			break;
		case 20:
			if(!this.started) {
				this.buildScreen(3);
				// savedIndex was recorded when the back command was used in state 19.
				this.setTitle(this.host.B.Z()[this.savedIndex].I);
				this.host.J = this.host.C.I(this.host.Z.I(this.savedIndex), 108, (byte)2);
				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			}
			break;
		case 21:
			if(!this.started) {
				this.buildScreen(3);
				this.setTitle(this.host.Z.C[37]);
				StringBuffer buffer = new StringBuffer();
				// host.B.I(savedIndex) chooses string 69 or 70; string 71 is then filled with the
				// current entry's name and host.Z.I(current).
				buffer.append(this.host.Z.C[this.host.B.I(this.savedIndex)?69:70]);
				this.savedIndex = -1;
				int current = this.host.B.I();
				String[] values = new String[]{this.host.B.Z()[current].I, this.host.Z.I(current)};
				buffer.append(this.host.C.I(this.host.Z.C[71], values));
				this.host.J = this.host.C.I(buffer.toString(), 108, (byte)2);
				this.savedIndex = -1;
				this.flagBits |= 2;
				this.updateCommands();
				this.started = true;
			}
			break;
		case 22:
			if(!this.started) {
				this.buildScreen(22);
				// Wrapped at 111 px to match the 111-wide box that I(Graphics) scrolls the message
				// in.
				this.host.J = this.host.C.I(this.host.B.Z(this.result), 111, (byte)2);
				this.updateCommands();
				this.started = true;
			}
			break;
		case 23:
			// Leaving through state 21 calls host.B.I(false) and clears host.B.D; any other path
			// sets host.B.D, so the next I() starts at state 4. Control then passes to host.B.L()
			// and host.I().
			if(this.returnState == 21) {
				this.host.B.I(false);
				this.host.B.D = false;
			} else {
				this.host.B.D = true;
			}

			this.host.B.L();
			this.host.I();
			break;
		default:
			break;
		}

	}

	/**
	 * Renders each full label 8 px wider than its text into host.A before fitting host.S to
	 * maxWidth - 4. The order matters, because the selected row draws the full image and the
	 * others draw the fitted text. Example: a 60 px label gives a 68 px image.
	 */
	private void buildLabels(int maxWidth, int rowHeight) {
		for(int index = 0; index < this.host.S.length; ++index) {
			int labelWidth = this.host.C.I(this.host.S[index]) + 8;
			this.host.A[index] = this.host.C.I(this.host.S[index], 0x112233, labelWidth, rowHeight, 4);
			// State 10 also gets one 17 px wide key image per row, reading F1 to F5, drawn beside
			// each row.
			if(this.state == 10) {
				this.itemImages[index] = this.host.C.I((new StringBuffer()).append("F").append(index + 1).toString(), 0x112233, 17, rowHeight, 2);
			}

			this.host.S[index] = this.host.C.I(this.host.S[index], maxWidth - 4, this.host.Z.C[74]);
		}

	}

	/**
	 * Builds two 15x15 icons for a row, with a 0 background for the normal one and 0xCCCC00 for
	 * the selected one, and K[6] on top. They are stored at offset and offset+1.
	 */
	private void buildIconPair(int offset, Image[] images) {
		for(int variant = 0; variant < 2; ++variant) {
			Image image = Image.createImage(15, 15);
			Graphics graphics = image.getGraphics();
			graphics.setColor(variant == 0?0:0xCCCC00);
			graphics.fillRect(0, 0, 15, 15);
			graphics.drawImage(this.host.K[6], 0, 0, Graphics.TOP | Graphics.LEFT);
			images[offset + variant] = image;
		}

	}

	/**
	 * Cuts one 10x13 cell from the sheet at column entry.A, sheet rows 20 to 32. Example: A=3
	 * gives x = 2 - 30 = -28, so sheet x 30..39 lands in the clip at 2..11, and y = -19 puts sheet
	 * row 20 at y 1. Variant 0 is the darker normal image and variant 1 the lighter selected one.
	 */
	private void buildItemImage(C_2 entry, Image sheet, int offset, Image[] images) {
		for(int variant = 0; variant < 2; ++variant) {
			Image image = Image.createImage(15, 15);
			Graphics graphics = image.getGraphics();
			graphics.setColor(variant == 0?0x666666:0xCCCCCC);
			graphics.fillRect(0, 0, 15, 15);
			graphics.setClip(2, 1, 10, 13);
			graphics.drawImage(sheet, 2 - 10 * entry.A, 1 - 20, Graphics.TOP | Graphics.LEFT);
			images[offset + variant] = image;
		}

	}

	/**
	 * Wraps each text to width and joins all the lines, with "***" between texts but none after
	 * the last. Example: texts wrapping to 2 and 1 lines give 4 lines. An empty array gives an
	 * empty result.
	 */
	private String[] wrapLines(String[] texts, int width) {
		Vector lines = new Vector(texts.length * 2, 5);

		for(int index = 0; index < texts.length; ++index) {
			String[] wrapped = this.host.C.I(texts[index], width, (byte)2);

			for(int line = 0; line < wrapped.length; ++line) {
				lines.addElement(wrapped[line]);
			}

			if(index < texts.length - 1) {
				lines.addElement("***");
			}
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private void handleKey(int key) {
		// Only acts in state 2 with rows; 8 is select, and 48 is the internal step-back code also
		// sent by B().
		if(this.state == 2 && this.itemCount != 0) {
			int selection = this.selectionField(this.subStep);
			int count = this.countField(this.subStep);
			boolean last = selection == count - 1;
			switch(this.subStep) {
			case 1:
				if(key == 8) {
					// On the last left row, select leaves for the menu 3 after host.B.O(); on the
					// row before it, select calls host.B.B() and stays here.
					if(last) {
						this.nextState = 3;
						this.host.B.O();
						this.reset();
					} else if(selection == count - 2) {
						this.host.B.B();
					} else {
						this.subStep = 2;
						this.setSelection(0);
					}
				}
				break;
			case 2:
				if(key == 48) {
					this.subStep = 1;
					this.hint = null;
				} else if(last) {
					this.handleKey(48);
				} else {
					this.subStep = 3;
					this.setSelection(0);
				}
				break;
			case 3:
				if(key == 48) {
					this.subStep = 2;
					// Stepping back out of sub-step 3 drops the loaded text; toggleFlag flips bit
					// 32 rather than clearing it.
					this.host.J = null;
					this.toggleFlag(32);
					this.setSelection(this.selectionField(2));
				} else if(key == 8) {
					if(last) {
						this.handleKey(48);
					} else {
						// The scroll offset restarts at 0, and the right strip's choice (row 0 or
						// not) decides which host call fills J for this line.
						this.host.F_2 = 0;
						C_2 entry = this.currentItem.C(this.selectionField(1));
						if(this.selectionField(2) == 0) {
							this.host.J = this.host.B.Z(selection, entry);
						} else {
							this.host.J = this.host.B.I(selection, entry);
						}
					}
				}
				break;
			default:
				break;
			}

			// A full redraw follows any change between sub-steps.
			this.flagBits |= 1;
		}
	}

	/**
	 * Moves the selection for the current state, wrapping or clamping as needed, and sets the flag
	 * bits for the parts that must be repainted. It does nothing without rows.
	 */
	private void setSelection(int selection) {
		this.hint = null;
		if(this.itemCount == 0) {
			return;
		}

		switch(this.state) {
		case 2: {
			int count = this.countField(this.subStep);
			switch(this.subStep) {
			case 1: {
				// Wraps at both ends. Example with count 6: 6 becomes 0 and -1 becomes 5.
				int index = this.clampIndex(selection, true, 0, count - 1);
				// Rows below count-2 are entries that set their own titles; the last two rows show
				// the item title with hint 67 or 64.
				if(index < count - 2) {
					this.setTitle(this.currentItem.C(index).I);
				} else if(index < count - 1) {
					this.setTitle(this.currentItem.I);
					this.hint = this.host.Z.C[67];
				} else {
					this.setTitle(this.currentItem.I);
					this.hint = this.host.Z.C[64];
				}

				this.flagBits |= 8;
				this.flagBits |= 64;
				this.flagBits |= 128;
				this.selectedIndex = index;
				break;
			}
			case 2: {
				int index = this.clampIndex(selection, true, 0, count - 1);
				this.flagBits |= 16;
				this.flagBits |= 128;
				// Keeps only byte 0, the left selection, which drops old sub-step 2 and 3 choices,
				// then stores the new one in byte 1. Example: 0x030102 with index 1 becomes 0x02 +
				// 0x100 = 0x102.
				this.selectedIndex &= 255;
				this.selectedIndex += index << 8;
				// The third byte becomes sub-step 3's row count. The first row takes it from
				// host.B.Z(entry); row count-2 takes host.B.E() + 1, since + binds before <<, so
				// E()=4 stores 5 << 16. Other rows leave 0, so paintHint draws no bar.
				this.itemCount &= 0xffff;
				if(index == 0) {
					this.itemCount += this.host.B.Z(this.currentItem.C(this.selectionField(1))) << 16;
					this.hint = this.host.Z.C[65];
				} else if(index == count - 2) {
					this.itemCount += this.host.B.E() + 1 << 16;
					this.hint = this.host.Z.C[66];
				} else {
					this.hint = this.host.Z.C[68];
				}
				break;
			}
			case 3: {
				// No wrap here: the line index stops at the first and last line.
				int index = this.clampIndex(selection, false, 0, count - 1);
				this.flagBits |= 128;
				this.flagBits |= 32;
				this.flagBits |= 256;
				this.flagBits |= 64;
				StringBuffer buffer = new StringBuffer();
				// The detail line is numbered from 1: index 2 gives "3. " before the text.
				buffer.append(index + 1).append(". ");
				if(this.selectionField(2) == 0) {
					buffer.append(this.host.B.C(index, this.currentItem.C(this.selectionField(1))));
				} else {
					buffer.append(this.host.B.D(index));
				}

				this.detailText = buffer.toString();
				this.textOffset = 6;
				this.selectedIndex &= 0xffff;
				this.selectedIndex += index << 16;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 3:
		case 7:
		case 8:
		case 10:
		case 14:
		case 19: {
			// Marquee start x for each list's selected row: 25 and 26 in the image lists, 29 in
			// state 8.
			if(this.state == 3) {
				this.textOffset = 25;
			} else if(this.state == 10) {
				this.textOffset = 26;
			} else if(this.state == 8) {
				this.textOffset = 29;
			}

			int index = this.clampIndex(selection, true, 0, this.itemCount - 1);
			this.flagBits |= 2;
			this.selectedIndex = index;
			break;
		}
		case 4:
			// Column from the low 16 bits and row from the high ones; host.B.I receives the host's
			// value for that cell, and currentItem follows it.
			this.host.B.I = this.host.B.I(selection & 0xffff, selection >> 16);
			this.currentItem = this.host.B.N();
			this.setTitle(this.currentItem.I);
			this.flagBits |= 2;
			this.selectedIndex = selection;
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps index in min..max. With wrap, overflow goes to min and underflow to max; otherwise it
	 * clamps. When max is below 0 (no rows) the index comes back untouched.
	 */
	private int clampIndex(int index, boolean wrap, int min, int max) {
		if(max < 0) {
			return index;
		} else {
			if(index > max) {
				index = wrap?min:max;
			} else if(index < min) {
				index = wrap?max:min;
			}

			return index;
		}
	}

	// On the item screen each sub-step keeps its index in its own byte.
	private int selectionField(int part) {
		// Gives 0 outside state 2. Example: 0x020104 gives 4, 1 and 2 for parts 1, 2 and 3.
		int value = 0;
		if(this.state == 2) {
			switch(part) {
			case 1:
				value = this.selectedIndex & 255;
				break;
			case 2:
				value = this.selectedIndex >> 8 & 255;
				break;
			case 3:
				value = this.selectedIndex >> 16 & 255;
				break;
			default:
				break;
			}
		}

		return value;
	}

	/**
	 * Same byte layout over itemCount, also read in state 1; other states give 0. Example:
	 * 0x050306 gives 6, 3 and 5.
	 */
	private int countField(int part) {
		int value = 0;
		if(this.state == 2 || this.state == 1) {
			switch(part) {
			case 1:
				value = this.itemCount & 255;
				break;
			case 2:
				value = this.itemCount >> 8 & 255;
				break;
			case 3:
				value = this.itemCount >> 16 & 255;
				break;
			default:
				break;
			}
		}

		return value;
	}

	private void setTitle(String text) {
		int color;
		// Most states get a 124-wide bar at x 2; states 1 and 2 get the 77-wide box at x 26
		// between the side strips.
		if(this.state != 2 && this.state != 1) {
			this.areaW = 124;
			this.areaH = 14;
			this.areaX = 2;
			this.areaY = 3;
			this.textY = 5;
			color = 0x334466;
		} else {
			this.areaW = 77;
			this.areaH = 13;
			this.areaX = 26;
			this.areaY = 2;
			this.textY = 4;
			color = 0;
		}

		if(text != null) {
			this.host.C.I((byte)1);
			this.textWidth = this.host.C.I(text);
			// Text as wide as the box or wider scrolls from the left edge; narrower text is
			// centred. Example: 40 px in the 124 box gives imageX = 2 + 42 = 44.
			if(this.textWidth >= this.areaW) {
				this.imageX = this.areaX + 1;
				this.scrollDir = -1;
				this.scrolling = true;
			} else {
				this.imageX = this.areaX + (this.areaW - this.textWidth) / 2;
				this.scrolling = false;
			}

			this.textImage = this.host.C.I(text, color, this.textWidth, this.host.C.I, 0);
		} else {
			// A null title becomes a one-pixel image in the title colour, so paintTitle still has
			// an image to draw.
			this.textWidth = 1;
			this.scrolling = false;
			this.textImage = Image.createImage(this.textWidth, this.host.C.I);
			Graphics graphics = this.textImage.getGraphics();
			graphics.setColor(color);
			graphics.fillRect(0, 0, this.textWidth, this.host.C.I);
		}

		this.flagBits |= 4;
	}

	/**
	 * Paints the static background into a new 128x128 host.H. Screens 1, 2 and 22 get the framed
	 * item layout; all other screens get a title bar above either the spot image or a plain panel.
	 */
	private void buildScreen(int screen) {
		Image preview = null;
		switch(screen) {
		case 1:
		case 2:
			// Item screens add a preview, then fall through to the frame shared with the message
			// screen.
			preview = this.host.Z.D(this.currentItem.C);
			// fall through
		case 22: {
			this.host.H = Image.createImage(128, 128);
			Graphics graphics = this.host.H.getGraphics();
			graphics.setColor(0x999988);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setColor(0);
			graphics.fillRect(23, 1, 82, 90);
			if(preview != null) {
				graphics.drawImage(preview, 24, 52, Graphics.TOP | Graphics.LEFT);
				preview = null;
				// The preview reference is dropped and System.gc() is called once the image has
				// been drawn.
				System.gc();
			}

			graphics.setColor(0xEEEEEE);
			graphics.fillRect(24, 16, 80, 35);
			int tileHeight = this.host.K[15].getHeight();
			// Enough tiles to cover 92 px. Example: tiles 10 high give 1 + 9 = 10 tiles (100 px),
			// cut to 92 by the clip.
			int tiles = 1 + 92 / tileHeight;
			int y = 0;
			graphics.setClip(0, y, 128, 92);

			for(int tile = 0; tile < tiles; ++tile) {
				graphics.drawImage(this.host.K[15], 0, y, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(this.host.K[15], 106, y, Graphics.TOP | Graphics.LEFT);
				y += tileHeight;
			}

			int tileWidth = this.host.K[15].getWidth();
			graphics.setColor(0x525552);
			graphics.drawLine(0, 0, tileWidth - 2, 0);
			graphics.drawLine(128 - tileWidth, 0, 126, 0);
			int bottom = 91;
			graphics.setColor(0);
			graphics.drawLine(0, bottom, tileWidth - 2, bottom);
			graphics.drawLine(128 - tileWidth, bottom, 126, bottom);
			graphics.setColor(0xCCCCCC);
			graphics.setClip(24, 2, 79, 12);
			graphics.drawRect(24, 2, 80, 13);
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0);
			graphics.fillRect(1, 94, 125, 32);
			graphics.setColor(0xCCCCCC);
			graphics.drawRect(1, 94, 125, 32);
			// The message screen covers the frame with a light panel, two rules and the K[12]
			// image.
			if(screen == 22) {
				graphics.setColor(0xCCCCCC);
				graphics.fillRect(4, 4, 119, 118);
				graphics.setColor(0);
				graphics.drawRect(4, 4, 119, 118);
				graphics.drawLine(6, 24, 121, 24);
				graphics.drawLine(6, 112, 121, 112);
				graphics.drawImage(this.host.K[12], 10, 9, Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
		default: {
			this.host.H = Image.createImage(128, 128);
			Graphics graphics = this.host.H.getGraphics();
			graphics.setColor(0xBB9977);
			graphics.fillRect(0, 0, 128, 128);
			int line = 3;
			graphics.setColor(0x334466);
			graphics.fillRect(0, line, 128, 14);
			graphics.setColor(0);
			graphics.drawLine(0, line, 128, line);
			line += 13;
			graphics.drawLine(0, line, 128, line);
			if(screen == 4) {
				graphics.drawImage(this.host.Z.A(), 5, 24, Graphics.TOP | Graphics.LEFT);
				System.gc();

				for(int index = 0; index < this.host.B.H(); ++index) {
					D spot = this.host.B.F(index);
					// Each spot is drawn relative to the image origin (5,24), the same origin
					// paintPreview uses for the selected item.
					int x = 5 + spot.x;
					int y = 24 + spot.y;
					graphics.drawImage(this.host.K[4], x, y, Graphics.VCENTER | Graphics.HCENTER);
					// K[3] marks only the spots for which host.B.I(spot) is false, offset by
					// host.Z.S[2] and host.Z.S[3].
					if(!this.host.B.I(spot)) {
						graphics.drawImage(this.host.K[3], x + this.host.Z.S[2], y + this.host.Z.S[3], Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				graphics.setColor(0x334466);
				graphics.fillRect(5, 19, 118, 106);
				graphics.setColor(0xAAAAAA);
				graphics.drawRect(5, 19, 117, 105);
			}

			this.host.C(graphics);
			break;
		}
		}

	}

	public final void I(Graphics graphics) {
		// Until the state is built the host paints. Afterwards each part repaints only if its bit
		// or the full-redraw bit 1 is set.
		if(!this.started) {
			this.host.I(graphics);
		} else {
			this.paintBackground(graphics);
			this.paintTitle(graphics);
			switch(this.state) {
			case 2:
				this.paintSide(graphics);
				this.paintHint(graphics);
				this.paintLeftStrip(graphics);
				this.paintItemStrip(graphics);
				// fall through
			case 1:
				this.paintDetail(graphics);
				break;
			case 3:
				this.paintImageList(25, 95, 15, 3, graphics);
				break;
			case 4:
				this.paintPreview(graphics);
				break;
			case 6:
			case 9:
			case 12:
			case 13:
			case 15:
			case 18:
			case 20:
			case 21:
				this.paintText(this.host.Z.C[55], 1, graphics);
				break;
			case 7:
			case 19:
				this.paintList(26, 22, 15, 2, 106, graphics);
				break;
			case 8:
				this.paintValues(graphics);
				break;
			case 10:
				this.paintImageList(26, 94, 16, 2, graphics);
				break;
			case 11:
			case 16:
				this.paintText(this.host.Z.C[55], 4, graphics);
				break;
			case 14:
				this.paintList(26, 22, 15, 3, 106, graphics);
				break;
			case 17:
				this.paintProgress(graphics);
				break;
			case 22:
				// The message text is redrawn only when host.G has moved on by 100, and the host
				// returns the new scroll offset.
				if(this.host.G - this.lastScrollTime >= 100L) {
					this.host.I(4, 27, 119, 82, graphics);
					this.host.F_2 = this.host.I(this.host.J, 8, 27, 111, 82, 1, graphics, this.host.F_2);
					this.lastScrollTime = this.host.G;
				}
				break;
			default:
				break;
			}

			// Bit 1 is cleared after one full pass, so later frames touch only the parts still
			// flagged.
			if((this.flagBits & 1) != 0) {
				this.toggleFlag(1);
			}

		}
	}

	/**
	 * True when the part's own bit or the full-redraw bit 1 is set.
	 */
	private boolean hasFlag(int flag) {
		return (this.flagBits & flag) != 0 || (this.flagBits & 1) != 0;
	}

	/**
	 * XOR flips the given bits: a set bit is cleared and a clear bit becomes set.
	 */
	private void toggleFlag(int flag) {
		this.flagBits ^= flag;
	}

	/**
	 * Fills a bar inside the 90x80 frame from the bottom (y 112). Example: selectedIndex 50 gives
	 * height 40 and top 72. Bit 2 stays set until the count reaches itemCount, so the bar repaints
	 * each frame.
	 */
	public final void paintProgress(Graphics graphics) {
		if(this.hasFlag(2)) {
			this.host.I(5, 19, 118, 106, graphics);
			String label = (new StringBuffer()).append(this.selectedIndex).append("%").toString();
			int barHeight = this.selectedIndex * 80 / 100;
			int barTop = 112 - barHeight;
			graphics.setColor(255);
			graphics.fillRect(19, barTop, 90, barHeight);
			graphics.setColor(0);
			graphics.drawRect(19, 32, 90, 80);
			this.host.C.I((byte)1);
			int x = 19 + (90 - this.host.C.I(label)) / 2;
			int y = 32 + (80 - this.host.C.I) / 2;
			this.host.C.I(label, x, y, false, graphics);
			if(this.selectedIndex >= this.itemCount) {
				this.toggleFlag(2);
			}
		}

	}

	private void paintList(int textX, int top, int rowHeight, int gap, int areaHeight, Graphics graphics) {
		if(this.hasFlag(2)) {
			this.host.I(5, 19, 118, 106, graphics);
			if(this.host.S != null) {
				// Visible rows from the area height. Example: 106 / (15 + 2) = 6 rows. first is
				// chosen so the selected row is the last one shown once it passes the first page,
				// so selection 8 shows rows 3 to 8.
				int visible = areaHeight / (rowHeight + gap);
				int first = this.selectedIndex - visible + 1;
				if(first <= 0) {
					first = 0;
				}

				int end = first + visible;
				if(end > this.host.S.length) {
					end = this.host.S.length;
				}

				this.host.C.I((byte)1);
				// + binds before >>, so this centres text vertically: a 15-px row and 11-px text
				// give (15 - 11) >> 1 = 2.
				int textTop = rowHeight - this.host.C.I >> 1;

				for(int index = first; index < end; ++index) {
					int imageIndex = this.selectedIndex == index?index * 2 + 1:index * 2;
					graphics.drawImage(this.itemImages[imageIndex], 8, top, Graphics.TOP | Graphics.LEFT);
					this.host.C.I(this.host.S[index], textX, top + textTop, true, graphics);
					if(this.selectedIndex == index) {
						int width = this.host.C.I(this.host.S[index]);
						int underline = top + textTop + this.host.C.I + 1;
						graphics.setColor(0xCCCCCC);
						graphics.drawLine(textX, underline, textX + width, underline);
					}

					top += rowHeight + gap;
				}

				this.host.I(this.selectedIndex, this.host.S.length - 1, 120, 19, 106, graphics, 0x999999);
			} else {
				int x = 8 + (112 - this.host.C.I(this.host.Z.C[55])) / 2;
				int y = 22 + (100 - this.host.C.I) / 2;
				this.host.C.I(this.host.Z.C[55], x, y, false, graphics);
			}

			this.toggleFlag(2);
		}

	}

	/**
	 * Six rows on a 17-px step; the selected row draws its full name from the second half of
	 * host.S as a marquee.
	 */
	private void paintValues(Graphics graphics) {
		if(this.hasFlag(2)) {
			this.host.I(5, 19, 118, 106, graphics);
			int top = 22;
			boolean marquee = false;
			if(this.host.S != null) {
				int visible = 6;
				int first = this.selectedIndex - visible + 1;
				if(first <= 0) {
					first = 0;
				}

				int end = first + visible;
				if(end > this.itemCount) {
					end = this.itemCount;
				}

				this.host.C.I((byte)1);
				int textTop = 15 - this.host.C.I >> 1;
				int textArea = 85;

				for(int index = first; index < end; ++index) {
					// Byte 1 of the row's flag picks icon K[13] when it equals 1, else K[14].
					int icon = (this.flags[index] >>> 8 & 255) == 1?13:14;
					graphics.drawImage(this.host.K[icon], 8, top, Graphics.TOP | Graphics.LEFT);
					if(this.selectedIndex == index) {
						graphics.setColor(0x112233);
						graphics.fillRect(25, top, 93, 15);
						graphics.setClip(28, top, textArea + 2, 15);
						this.host.C.I(this.host.S[index + this.itemCount], this.textOffset, top + textTop, true, graphics);
						int width = this.host.C.I(this.host.S[index + this.itemCount]);
						// When the name is wider than 85 px, a second copy is drawn width+10
						// behind it and the offset moves left each paint; it resets to 25 once the
						// first copy has left. Example: with width 120 it resets when the offset
						// reaches -105.
						if(width > textArea) {
							marquee = true;
							this.host.C.I(this.host.S[index + this.itemCount], this.textOffset + width + 10, top + textTop, true, graphics);
							--this.textOffset;
							if(this.textOffset + width + 10 <= 25) {
								this.textOffset = 25;
							}
						}

						graphics.setClip(5, 19, 118, 106);
					} else {
						this.host.C.I(this.host.S[index], 29, top + textTop, true, graphics);
					}

					top += 17;
				}

				this.host.I(this.selectedIndex, this.itemCount - 1, 120, 19, 106, graphics, 0x999999);
			} else {
				int x = 8 + (112 - this.host.C.I(this.host.Z.C[55])) / 2;
				int y = 22 + (100 - this.host.C.I) / 2;
				this.host.C.I(this.host.Z.C[55], x, y, false, graphics);
			}

			// A running marquee keeps bit 2 set, so the next frame paints again.
			if(!marquee) {
				this.toggleFlag(2);
			}

		}
	}

	private void paintText(String emptyText, int style, Graphics graphics) {
		// Also repaints when a scroll key has left a step in host.D.
		if(this.hasFlag(2) || this.host.D != 0) {
			this.host.I(5, 19, 118, 106, graphics);
			this.host.C.I((byte)1);
			int areaHeight = 10 * this.host.C.I;
			if(this.host.J == null) {
				int x = 8 + (112 - this.host.C.I(emptyText)) / 2;
				int y = 22 + (areaHeight - this.host.C.I) / 2;
				this.host.C.I(emptyText, x, y, false, graphics);
			} else {
				int textHeight = this.host.J.length * this.host.C.I;
				// A key moves half a page. Example: with 12-px lines the area is 120 and one key
				// adds 60 to F_2 before the host clamps it.
				int step = areaHeight >> 1;
				this.host.F_2 += this.host.D * step;
				this.host.D = 0;
				this.host.F_2 = this.host.I(this.host.J, 8, 22, 112, areaHeight, style, graphics, this.host.F_2, step, textHeight);
				this.host.I(this.host.F_2, textHeight - areaHeight, 120, 19, 106, graphics, 0x999999);
			}

			this.toggleFlag(2);
		}

	}

	private void paintImageList(int x, int width, int rowHeight, int gap, Graphics graphics) {
		if(this.hasFlag(2)) {
			this.host.I(5, 19, 118, 106, graphics);
			// 106 / (15 + 3) = 5 rows in state 3 and 106 / (16 + 2) = 5 in state 10; the selected
			// row draws its full label image from host.A.
			int visible = 106 / (rowHeight + gap);
			int first = this.selectedIndex - visible + 1;
			if(first <= 0) {
				first = 0;
			}

			int end = first + visible;
			if(end > this.host.S.length) {
				end = this.host.S.length;
			}

			this.host.C.I((byte)3);
			int textTop = rowHeight - this.host.C.I >> 1;
			int top = 22;
			boolean marquee = false;
			int textArea = width - 8;

			for(int index = first; index < end; ++index) {
				graphics.drawImage(this.itemImages[index], 8, top, Graphics.TOP | Graphics.LEFT);
				if(this.selectedIndex == index) {
					graphics.setColor(0x112233);
					graphics.fillRect(x, top, width, rowHeight);
					graphics.setClip(x + 4, top, textArea, rowHeight);
					graphics.drawImage(this.host.A[index], this.textOffset, top, Graphics.TOP | Graphics.LEFT);
					int labelWidth = this.host.A[index].getWidth();
					if(labelWidth > textArea) {
						marquee = true;
						graphics.drawImage(this.host.A[index], this.textOffset + labelWidth, top, Graphics.TOP | Graphics.LEFT);
						--this.textOffset;
						// The marquee resets to the row x once the label's right edge reaches it.
						if(this.textOffset + labelWidth <= x) {
							this.textOffset = x;
						}
					}

					graphics.setClip(5, 19, 118, 106);
				} else {
					this.host.C.I(this.host.S[index], x + 4, top + textTop, true, graphics);
				}

				top += rowHeight + gap;
			}

			// The position indicator is drawn only when more rows exist than fit.
			if(visible < this.host.S.length) {
				this.host.I(this.selectedIndex, this.host.S.length - 1, 120, 19, 106, graphics, 0x999999);
			}

			if(!marquee) {
				this.toggleFlag(2);
			}

		}
	}

	/**
	 * Clears the spot image area and draws K[2] at the current item's position.
	 */
	private void paintPreview(Graphics graphics) {
		if(this.hasFlag(2)) {
			this.host.I(5, 24, 118, 94, graphics);
			graphics.drawImage(this.host.K[2], 5 + this.currentItem.x, 24 + this.currentItem.y, Graphics.VCENTER | Graphics.HCENTER);
			this.toggleFlag(2);
		}

	}

	private void paintDetail(Graphics graphics) {
		// Needs bit 32 and at least 100 of host.G since the last draw; the host returns the new
		// scroll offset into F_2.
		if(this.hasFlag(32) && this.host.G - this.lastScrollTime >= 100L) {
			this.host.I(24, 16, 80, 35, graphics);
			if(this.host.J != null) {
				this.host.C.I((byte)2);
				this.host.F_2 = this.host.I(this.host.J, 26, 16, 76, 35, 1, graphics, this.host.F_2);
				this.lastScrollTime = this.host.G;
			}
		}

	}

	private void paintHint(Graphics graphics) {
		// In sub-step 3 the panel shows the line bar and the numbered detail line; otherwise it
		// shows the hint once.
		if(this.hasFlag(128)) {
			this.host.I(1, 94, 126, 33, graphics);
			if(this.subStep == 3) {
				graphics.setColor(0xEEEEEE);
				graphics.fillRect(1, 94, 125, 32);
				graphics.setColor(0xCCCCCC);
				graphics.drawRect(1, 94, 125, 32);
				if(this.hasFlag(256)) {
					int count = this.countField(3);
					// Without lines there is no bar, and bit 256 is flipped so it is not tried
					// again.
					if(count != 0) {
						int barX = 124;
						graphics.setClip(barX, 94, 4, 33);
						this.host.I(this.selectionField(3), count - 1, barX, 94, 33, graphics, 0xCCCCCC);
					} else {
						this.toggleFlag(256);
					}
				}

				this.host.C.I((byte)2);
				int width = this.host.C.I(this.detailText);
				graphics.setClip(5, 107, 118, this.host.C.I);
				this.host.C.I(this.detailText, this.textOffset, 107, true, graphics);
				// Text wider than 116 px scrolls with a 15-px gap and keeps both bits set; shorter
				// text is drawn once and the bits are flipped.
				if(width > 116) {
					this.host.C.I(this.detailText, this.textOffset + width + 15, 107, true, graphics);
					--this.textOffset;
					if(this.textOffset + width + 15 <= 6) {
						this.textOffset = 6;
					}
				} else {
					this.toggleFlag(128);
					this.toggleFlag(256);
				}
			} else if(this.hint != null) {
				this.host.C.I((byte)1);
				int width = this.host.C.I(this.hint);
				this.host.C.I(this.hint, (128 - width) / 2, 107, true, graphics);
				this.toggleFlag(128);
			}

		}
	}

	private void paintSide(Graphics graphics) {
		// Draws sprite cells from itemImages[0] only for entry rows. The first cell is 32x20 at
		// column entry.E: E=1 gives x -6, showing sheet x 32..63 in the clip at 26..57. The second
		// uses the same 10x13 cell as buildItemImage, placed at 36..45 x 56..68.
		if(this.hasFlag(64) && this.currentItem.F() > 0) {
			int top = 51;
			this.host.I(24, top, 81, 91 - top, graphics);
			int selection = this.selectionField(1);
			if(selection < this.countField(1) - 2 && this.itemImages[0] != null) {
				// K[5] is shown only in sub-step 3 while a text is loaded.
				if(this.subStep == 3 && this.host.J != null) {
					graphics.drawImage(this.host.K[5], 48, 50, Graphics.TOP | Graphics.LEFT);
				}

				C_2 entry = this.currentItem.C(selection);
				int x = 26 - 32 * entry.E;
				int y = 69;
				graphics.setClip(26, 69, 32, 20);
				graphics.drawImage(this.itemImages[0], x, y, Graphics.TOP | Graphics.LEFT);
				x = 36 - 10 * entry.A;
				y = 36;
				graphics.setClip(36, 56, 10, 13);
				graphics.drawImage(this.itemImages[0], x, y, Graphics.TOP | Graphics.LEFT);
			}

			this.toggleFlag(64);
		}

	}

	private void paintItemStrip(Graphics graphics) {
		// One row per right-strip choice, highlighted when selected, with K[8] first, K[7] for
		// middle rows and K[10] last; it stays blank in sub-step 1.
		if(this.hasFlag(16)) {
			this.host.I(106, 0, 23, 92, graphics);
			if(this.subStep == 2 || this.subStep == 3) {
				int y = 5;
				int height = this.host.K[8].getHeight();
				int width = this.host.K[8].getWidth();
				int selection = this.selectionField(2);
				int count = this.countField(2);

				for(int index = 0; index < count; ++index) {
					int color = selection == index?0xCCCC00:0xFFFFFF;
					graphics.setColor(color);
					graphics.fillRect(109, y, width, height);
					if(index < count - 1) {
						graphics.drawImage(this.host.K[index == 0?8:7], 109, y, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(this.host.K[10], 109, y, Graphics.TOP | Graphics.LEFT);
					}

					y += height + 1;
				}
			}

			this.toggleFlag(16);
		}

	}

	private void paintLeftStrip(Graphics graphics) {
		// One row per left entry, highlighted when selected: K[6] for entries, K[11] for the row
		// before last and K[9] for the last row.
		if(this.hasFlag(8)) {
			this.host.I(0, 0, 23, 92, graphics);
			if(this.subStep == 1) {
				int count = this.countField(1);
				int y = 5;
				int height = this.host.K[6].getHeight();
				int width = this.host.K[6].getWidth();
				int selection = this.selectionField(1);

				for(int index = 0; index < count; ++index) {
					int color = selection == index?0xCCCC00:0xFFFFFF;
					graphics.setColor(color);
					graphics.fillRect(3, y, width, height);
					if(index < count - 2) {
						graphics.drawImage(this.host.K[6], 3, y, Graphics.TOP | Graphics.LEFT);
					} else if(index < count - 1) {
						graphics.drawImage(this.host.K[11], 3, y, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(this.host.K[9], 3, y, Graphics.TOP | Graphics.LEFT);
					}

					y += height + 1;
				}
			}

			this.toggleFlag(8);
		}

	}

	private void paintTitle(Graphics graphics) {
		// Runs at most once per 100 of host.G, and never on the message screen.
		if(this.hasFlag(4) && this.state != 22 && this.host.G - this.lastDrawTime >= 100L && this.textImage != null) {
			if(this.scrolling) {
				// The title bounces: it moves left until its right edge passes areaX+areaW-10,
				// then right until imageX passes areaX+11, then left again.
				if(this.scrollDir < 0 && this.imageX + this.textWidth >= this.areaX + this.areaW - 10 || this.imageX > this.areaX + 11) {
					this.scrollDir = -1;
				} else {
					this.scrollDir = 1;
				}

				this.imageX += this.scrollDir;
			} else {
				// A title that fits is drawn once, and its bit is flipped off.
				this.toggleFlag(4);
			}

			this.host.I(this.areaX, this.areaY, this.areaW, this.areaH, graphics);
			graphics.drawImage(this.textImage, this.imageX, this.textY, Graphics.TOP | Graphics.LEFT);
			this.lastDrawTime = this.host.G;
		}
	}

	private void paintBackground(Graphics graphics) {
		if((this.flagBits & 1) != 0) {
			this.host.I(0, 0, 128, 128, graphics);
		}

	}

	/**
	 * Key 1 moves back one row, key 6 forward, and key 8 sets the host's pending command to this
	 * state's primary command; in state 4, keys 2 and 5 move across the spot grid.
	 */
	public final void I(int key) {
		switch(this.state) {
		case 1:
		case 22:
			if(key == 8) {
				this.host.E = this.selectCommand();
			}
			break;
		case 2:
			int selection = this.selectionField(this.subStep);
			if(key == 1) {
				this.setSelection(selection - 1);
			} else if(key == 6) {
				this.setSelection(selection + 1);
			} else if(key == 8) {
				this.handleKey(key);
			}

			// Moving between lines in sub-step 3 drops the loaded text, and select loads it again
			// through handleKey.
			if(this.subStep == 3 && key != 8) {
				this.host.J = null;
			}

			return;
		case 3:
		case 7:
		case 8:
		case 10:
		case 14:
		case 19:
			if(key == 1) {
				this.setSelection(this.selectedIndex - 1);
			} else if(key == 6) {
				this.setSelection(this.selectedIndex + 1);
			} else if(key == 8) {
				this.host.E = this.selectCommand();
			}

			return;
		case 4:
			if(key == 1) {
				this.setSelection(this.moveSelection(0, -1));
			} else if(key == 6) {
				this.setSelection(this.moveSelection(0, 1));
			} else if(key == 2) {
				this.setSelection(this.moveSelection(1, 0));
			} else if(key == 5) {
				this.setSelection(this.moveSelection(-1, 0));
			} else if(key == 8) {
				this.host.E = this.selectCommand();
			}

			return;
		case 6:
		case 9:
		case 11:
		case 12:
		case 13:
		case 15:
		case 16:
		case 18:
		case 20:
		case 21:
			// Text screens only record a scroll direction in host.D, which paintText applies on
			// its next paint.
			if(key == 1) {
				this.host.D = -1;
			} else if(key == 6) {
				this.host.D = 1;
			} else if(key == 8) {
				this.host.E = this.selectCommand();
			}
			break;
		default:
			break;
		}

	}

	// The map selection keeps the column in the low 16 bits and the row above them.
	private int moveSelection(int dx, int dy) {
		int row = this.selectedIndex >> 16;
		int newRow = row + dy;
		int column = this.selectedIndex & 0xffff;
		int newColumn = column + dx;
		boolean blocked = true;
		// Vertical move: the search goes along the column from the next row in the direction dy,
		// then tries columns to the right up to 3. Cells for which host.B.I returns 15 are
		// skipped.
		if(dy != 0) {
			for(newColumn = column; newColumn < 4; ++newColumn) {
				for(; newRow >= 0 && newRow < 4; newRow += dy) {
					if(this.host.B.I(newColumn, newRow) != 15) {
						blocked = false;
						break;
					}
				}

				if(!blocked) {
					break;
				}

				newRow = row + dy;
			}
		}

		// Horizontal move: the search goes along the row from column+dx, and falls back to lower
		// rows down to 0, restarting at column+dx each time. Example: row 2, column 1, dx 1 tries
		// (2,2), (3,2), then (2,1), (3,1).
		if(dx != 0) {
			blocked = true;

			for(newRow = row; newRow >= 0; --newRow) {
				for(; newColumn >= 0 && newColumn < 4; newColumn += dx) {
					if(this.host.B.I(newColumn, newRow) != 15) {
						blocked = false;
						break;
					}
				}

				if(!blocked) {
					break;
				}

				newColumn = column + dx;
			}
		}

		// With no open cell found, the selection stays where it was.
		if(blocked) {
			newColumn = column;
			newRow = row;
		}

		// Row and column are written back into their halves and the packed value is returned.
		this.selectedIndex &= 0xffff;
		this.selectedIndex |= newRow << 16;
		this.selectedIndex &= ~0xffff;
		this.selectedIndex |= newColumn;
		return this.selectedIndex;
	}

	/**
	 * Ignores the key; presses are handled by I(int).
	 */
	public final void Z(int key) {
	}

	public final void C() {
		// Maps the current state and row to nextState; state 2 instead acts on the select key in
		// place and does not reset.
		boolean leave = true;
		switch(this.state) {
		case 1:
			this.nextState = 2;
			break;
		case 2:
			this.handleKey(8);
			leave = false;
			break;
		case 3:
			switch(this.selectedIndex) {
			case 0:
				this.nextState = 4;
				break;
			case 1:
				this.nextState = 8;
				break;
			case 2:
				this.nextState = 6;
				// Row 2 is kept in savedIndex because state 6 does not consume it, so going back
				// to menu 3 reselects row 2.
				this.savedIndex = this.selectedIndex;
				break;
			case 3:
				this.nextState = 7;
				break;
			case 4:
				this.nextState = 10;
				break;
			default:
				break;
			}
			break;
		case 4:
			this.nextState = 1;
			break;
		case 7:
			this.savedIndex = this.selectedIndex;
			this.nextState = 11;
			break;
		case 8:
			this.savedIndex = this.selectedIndex;
			this.nextState = 9;
			break;
		case 10:
			this.savedIndex = this.selectedIndex;
			switch(this.selectedIndex) {
			case 0:
				this.nextState = 12;
				break;
			case 1:
				this.nextState = 13;
				break;
			case 2:
				this.nextState = 14;
				// The record list starts at its top row instead of the menu row just chosen.
				this.savedIndex = -1;
				break;
			case 3:
				this.nextState = 15;
				break;
			case 4:
				this.nextState = 17;
				break;
			default:
				break;
			}
			break;
		case 14:
			this.savedIndex = this.selectedIndex;
			this.nextState = 16;
			break;
		case 18:
			this.nextState = 19;
			break;
		case 19:
			this.savedIndex = this.selectedIndex;
			this.nextState = 21;
			break;
		case 21:
			// returnState 21 tells state 23 that the exit came from state 21.
			this.returnState = this.state;
			this.nextState = 23;
			break;
		case 22:
			// Confirming a message goes back to the state that raised it, which restores its
			// snapshot.
			this.nextState = this.returnState;
			this.returnState = 0;
			break;
		default:
			break;
		}

		if(leave) {
			this.reset();
		}

	}

	public final void B() {
		// Back: mostly returns to the parent screen with savedIndex set to the row that led here,
		// so the parent reselects it.
		boolean leave = true;
		switch(this.state) {
		case 2:
			// Deeper sub-steps in state 2 step back in place; at sub-step 1, back goes to the spot
			// screen after host.B.O().
			if(this.subStep != 1 && this.subStep != 0) {
				this.handleKey(48);
				leave = false;
			} else {
				this.nextState = 4;
				this.host.B.O();
			}
			break;
		case 3:
			this.nextState = 23;
			break;
		case 7:
			this.savedIndex = 3;
			this.nextState = 3;
			break;
		case 8:
			this.savedIndex = 1;
			this.nextState = 3;
			break;
		case 9:
			this.nextState = 8;
			break;
		case 10:
			this.savedIndex = 4;
			this.nextState = 3;
			break;
		case 11:
			this.nextState = 7;
			break;
		case 14:
			this.savedIndex = 2;
			// fall through
		case 12:
		case 13:
		case 15:
		case 17:
			this.nextState = 10;
			break;
		case 16:
			this.nextState = 14;
			break;
		case 19:
			// In state 19 the back command opens state 20 for the selected row, and back from 20
			// returns to 19.
			this.savedIndex = this.selectedIndex;
			this.nextState = 20;
			break;
		case 20:
			this.nextState = 19;
			break;
		default:
			// All other states go back to the menu 3.
			this.nextState = 3;
			break;
		}

		if(leave) {
			this.reset();
		}

	}

	private void reset() {
		// Clears the per-screen state and the host's shared drawing data, and sets state to 0 with
		// only the full-redraw bit set. nextState, returnState, savedIndex and the saved state-2
		// values survive, so the next state can read them.
		this.started = false;
		this.state = 0;
		this.subStep = 0;
		this.selectedIndex = 0;
		this.itemCount = 0;
		this.detailText = null;
		this.textOffset = 6;
		this.lastScrollTime = 0L;
		this.lastDrawTime = 0L;
		this.hint = null;
		this.flags = null;
		this.areaW = 0;
		this.areaX = 0;
		this.areaY = 0;
		this.host.H = null;
		this.host.J = null;
		this.host.F_2 = 0;
		this.host.D = 0;
		this.host.A = null;
		this.host.S = null;
		this.itemImages = null;
		this.textImage = null;
		this.currentItem = null;
		this.flagBits = 0;
		this.flagBits |= 1;
		this.removeCommands();
		System.gc();
	}

	/**
	 * Forces a full redraw on the next paint.
	 */
	public final void D() {
		this.flagBits |= 1;
	}

	/**
	 * Adds the primary command, or the blank placeholder, then a second command chosen by state;
	 * states 1, 18, 21 and 22 get none.
	 */
	private void updateCommands() {
		Command command = this.selectCommand();
		if(command != null) {
			((Displayable)this.host.I_3).addCommand(command);
		} else {
			((Displayable)this.host.I_3).addCommand(this.blankCommand);
		}

		switch(this.state) {
		case 1:
		case 18:
		case 21:
		case 22:
			break;
		case 2:
			((Displayable)this.host.I_3).addCommand(this.host.L);
			break;
		case 3:
			((Displayable)this.host.I_3).addCommand(this.host.N);
			break;
		case 19:
			((Displayable)this.host.I_3).addCommand(this.host.M);
			break;
		default:
			((Displayable)this.host.I_3).addCommand(this.host.L);
			break;
		}

	}

	private Command selectCommand() {
		// Also used by select key 8 to set the host's pending command. States 7, 8 and 14 offer
		// theirs only when they have rows.
		Command command = null;
		switch(this.state) {
		case 1:
		case 18:
		case 21:
		case 22:
			command = this.host.Q;
			break;
		case 2:
		case 3:
		case 10:
		case 19:
			command = this.host.O;
			break;
		case 4:
			command = this.host.P;
			break;
		case 7:
		case 8:
		case 14:
			if(this.itemCount > 0) {
				command = this.host.R;
			}
			break;
		default:
			break;
		}

		return command;
	}

	/**
	 * Removes all eight commands, whichever were added, so every new screen starts with none.
	 */
	private void removeCommands() {
		((Displayable)this.host.I_3).removeCommand(this.host.L);
		((Displayable)this.host.I_3).removeCommand(this.host.N);
		((Displayable)this.host.I_3).removeCommand(this.host.M);
		((Displayable)this.host.I_3).removeCommand(this.blankCommand);
		((Displayable)this.host.I_3).removeCommand(this.host.O);
		((Displayable)this.host.I_3).removeCommand(this.host.Q);
		((Displayable)this.host.I_3).removeCommand(this.host.P);
		((Displayable)this.host.I_3).removeCommand(this.host.R);
	}
}
