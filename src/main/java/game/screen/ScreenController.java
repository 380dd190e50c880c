/*
 * Runs the game's in-case screens as a state machine over the byte constants below. onKey, advance
 * and retreat pick the next screen by writing `state` and calling clearState. The next update
 * copies `state` into `kind`, and the update after that builds the screen once: background, title,
 * text lines, menu items and commands, guarded by `initialized`. paint redraws only the regions
 * whose bits are set in `flags`; most regions drop their bit after one draw, while marquee, title
 * scroll and progress animations keep theirs set. Fields named pending*, plus returnState and
 * result, survive clearState, so a screen can hand its cursor, counts or text to the next screen
 * or to a popup and get them back on return.
 */
package game.screen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing uses fixed pixel coordinates inside a 132 by 176 background image that
 * buildBackground creates in context.background, so any layout change has to keep those numbers
 * consistent across the build and paint methods.
 */
public class ScreenController {
   
    /**
     * Screen ids stored in state, kind and returnState. No screen uses 0, so kind == 0 marks a
     * screen that has been requested but not yet adopted by update.
     */
    public static final byte STATE_INTRO = 1;
    public static final byte STATE_GROUP_MENU = 2;
    public static final byte STATE_NOTEBOOK = 3;
    public static final byte STATE_MAP = 4;
    public static final byte STATE_CLUES = 6;
    public static final byte STATE_PEOPLE = 7;
    public static final byte STATE_EVIDENCE = 8;
    public static final byte STATE_EVIDENCE_ITEM = 9;
    public static final byte STATE_LAB = 10;
    public static final byte STATE_PROFILE = 11;
    public static final byte STATE_LAB_PROMPT = 12;
    public static final byte STATE_LAB_ALTERNATE_PROMPT = 13;
    public static final byte STATE_RECORDS = 14;
    public static final byte STATE_STATISTICS = 15;
    public static final byte STATE_RECORD = 16;
    public static final byte STATE_PROGRESS = 17;
    public static final byte STATE_CASE_SOLVED = 18;
    public static final byte STATE_SUSPECTS = 19;
    public static final byte STATE_SUSPECT = 20;
    public static final byte STATE_ACCUSATION = 21;
    public static final byte STATE_POPUP = 22;
    public static final byte STATE_LEAVE_GAME = 23;
    
    /**
     * Levels of the group menu held in subMode. They share the values 1 to 3 with the FIELD_*
     * constants, so getField(subMode) and getCount(subMode) read the byte for whichever level is
     * active.
     */
    private static final byte SUBMENU_TOPIC = 1;
    private static final byte SUBMENU_CELL = 2;
    private static final byte SUBMENU_OPTION = 3;
    
    /**
     * Byte positions inside the packed cursor and itemCount of the group menu: 1 selects bits 0-7,
     * 2 selects bits 8-15, 3 selects bits 16-23.
     */
    private static final byte FIELD_TOPIC = 1;
    private static final byte FIELD_CELL = 2;
    private static final byte FIELD_OPTION = 3;

    /**
     * Dirty bits for screen regions. hasFlag also reports true for every region while FLAG_ALL is
     * set, which is how one full repaint reaches each painter. Painters drop their bit through
     * toggleFlag, which is an XOR. If a region was drawn only because of FLAG_ALL, the toggle sets
     * its own bit instead of clearing it, so that region is drawn once more on the following
     * paint.
     */
    private static final int FLAG_ALL = 1;
    private static final int FLAG_CONTENT = 2;
    private static final int FLAG_TITLE = 4;
    private static final int FLAG_LEFT_BAR = 8;
    private static final int FLAG_RIGHT_BAR = 16;    
    private static final int FLAG_TEXTS = 32;
    private static final int FLAG_CELLS = 64;
    private static final int FLAG_FOOTER = 128;
    private static final int FLAG_FOOTER_BAR = 256;
    
    /**
     * Rectangle of the text box used by the intro and group menu screens. It matches the light 80
     * by 55 fill at (26, 16) that buildBackground paints for those screens.
     */
    private static final int draw_x = 26;
    private static final int draw_y = 16;
    private static final int draw_w = 80;
    private static final int draw_h = 55;

    /**
     * Owner of the shared drawing state that this class reads and writes: background, textLines,
     * menuItems, menuIcons, scrollOffset, scrollDirection and pendingCommand.
     */
    private final GameController context;
    
    /**
     * Requested screen. It only takes effect when update finds kind == 0 after clearState and
     * copies it across.
     */
    private byte state;

    /**
     * Screen that is currently built; it decides the behaviour of update, paint, onKey, advance
     * and retreat.
     */
    private byte kind;
    
    /**
     * False until the current screen's one-time setup in update has run; until then paint shows
     * only the splash.
     */
    private boolean initialized;
    
    /**
     * Active group-menu level (one of the SUBMENU_* values). clearState sets it to 0, which
     * retreat treats like the topic level.
     */
    private byte subMode;

    /**
     * Images owned by the current screen. In the group menu, icons[0] is a strip that paintCells
     * cuts windows from. In the people, suspect and record lists there are two entries per row
     * (normal, then selected). In the notebook and lab grids there is one entry per row.
     */
    private Image[] icons;
    
    /**
     * Selected entry. In the group menu it packs the topic, cell and option indexes, and on the
     * map it packs two coordinates. On the progress screen it is the percentage drawn so far.
     */
    private int cursor;
    /**
     * Row count of lists. In the group menu it packs the topic, cell and option counts. On the map
     * it holds menu.getProgress(), and on the progress screen it holds the target percentage.
     */
    private int itemCount;
    /**
     * Current x of the title image. paintScroll moves it by scrollDir for titles wider than the
     * title area.
     */
    private int textX;
    private int textWidth;
    private boolean scrolling;
    private byte scrollDir;
    /**
     * Title rendered once by setTitle, so paintScroll only has to blit it.
     */
    private Image textImage;

    /**
     * Centered hint line under the group menu. It is set by setCell and cleared on every setCell
     * call and whenever the cell level is left.
     */
    private String footerText;
 
    /**
     * Evidence entries from menu.getIndices(). The low byte indexes the name table, and the next
     * byte chooses between two row logos in paintMenuList.
     */
    private short[] indexes;    
  
    /**
     * Screen that a popup returns to. STATE_ACCUSATION here also tells the leave-game step to
     * reinitialize the menu rather than keep the case started.
     */
    private byte returnState;
    
    /**
     * Values carried across clearState. A screen's setup consumes them and puts them back to -1, 0
     * or null. pendingCell is the row to reselect or the item index that a detail screen shows.
     */
    private int pendingCell;    
    private byte pendingSub; 
    private int pendingCursor;
    private String[] pendingText;
    
    /**
     * Last non-zero value from menu.popHistory(). The popup screen passes it to menu.describe for
     * its text.
     */
    private int result;   
  
    /**
     * X position of a marquee's first copy. paintGrid, paintMenuList and paintFooter decrement it
     * each animated paint, and setCell resets it so a newly selected label starts unscrolled.
     */
    private int textOffset;
    /**
     * Footer label for the option level, built by setCell as the option number, ". " and the
     * option's name.
     */
    private String currentText;
 
    private int flags;
    /**
     * context.lastTick values at the last text and title redraws. paintTexts, the popup branch and
     * paintScroll wait until 100 ticks have passed before drawing again.
     */
    private long lastRedrawTime;
    private long lastScrollTime;
    
    /**
     * Step (slot group) whose slots the intro, group menu and map screens show. It is also the
     * source of the button image picked in buildBackground.
     */
    private SlotGroup currentCell;
    /**
     * Title area geometry set by setTitle: top is used as the area's x origin, gap as its y, width
     * and rowHeight as its size, and baseline as the y where the title image is drawn.
     */
    private int top;
    private int gap;
    private int width;
    private int rowHeight;
    private int baseline;
           
    /**
     * Creates a new ScreenController.
     * 
     * @param context reference to the game controller
     */
    public ScreenController (GameController context){
        // The controller starts with state and kind at 0, so reset must run before update can
        // build any screen.
        this.context = context;       
    }

    /**
     * Sends the player to the intro when the menu has not started and to the map otherwise.
     * clearState sets kind to 0 so that the next update adopts the new state.
     */
    public final void reset (){
        clearState();
        
        if(!context.menu.started){
            state = STATE_INTRO;
            // The intro text is looked up by menu.stage, so starting a fresh game resets it.
            context.menu.stage = 0;
        }else
            state = STATE_MAP;
        
        // Drops any cursor, popup return or saved text left over from an earlier session so the
        // first screen starts at its defaults.
        pendingCell = -1;
        returnState = 0;
        pendingText = null;
    }
    
    /**
     * Builds the requested screen on the call after it was adopted and then keeps some screens
     * alive. The group menu, map, lab and records screens poll menu.popHistory() on every later
     * call to raise popups, and the progress screen advances its animation.
     */
    protected final void update(){
        switch (kind){
            // Adoption only: setup runs on the following call, so a state change always costs two
            // update calls before anything is drawn.
            case 0:
                kind = state;
                break;
            
            case STATE_INTRO:{
                
                if (!initialized){                    
                    // An intro is shown only when the current step's index is 1. For any other
                    // step, advance() moves straight to the group menu without drawing anything.
                    currentCell = context.menu.currentStep();
                    
                    if (currentCell.index == 1){                        
                        // The 76-pixel wrap width is draw_w minus 4, matching the width that
                        // paintTexts passes to drawTextList.
                        context.textLines = context.textLoader.wrapText(context.resources.getIntroText(context.menu.stage), 76, (byte) 2);
                        
                        setTitle(currentCell.name);
                        buildBackground(STATE_INTRO);
                        
                        flags = flags | FLAG_TEXTS;
                        
                        updateCommands();

                        initialized = true;
                        break;
                    }
                    advance();
                }
       
                break;
            }
            
            case STATE_GROUP_MENU:{
                                
                if (!initialized){
                    
                    // advanceCurrent() supplies the step whose slots become the topics of this
                    // menu.
                    currentCell = context.menu.advanceCurrent();
                    
                    buildBackground(STATE_GROUP_MENU);
                   
                    // After a popup, the saved packed counts are restored unchanged; otherwise the
                    // counts are rebuilt from the step.
                    if (pendingCursor != 0){
                        itemCount = pendingCursor;
                        pendingCursor = 0;
                    }else{
                        // Topics are the active slots plus two extra rows at the end, which
                        // handleKey treats as the advance and leave rows. The cell count goes into
                        // bits 8-15. For example, 4 active slots with menu.getCount() > 0 give 6 +
                        // (3 << 8) = 774, so getCount reads 6 topics and 3 cells.
                        itemCount = currentCell.activeCount() + 2;
                        
                        if (currentCell.activeCount() > 0){
                            if (context.menu.getCount() > 0){
                                itemCount = itemCount + (3 << 8);
                            }else
                                itemCount = itemCount + (2 << 8);
                        }
                    } 

                    if (currentCell.activeCount() > 0){
                        
                        // A return from a popup restores the level and packed cursor so the player
                        // lands on the same topic, cell and option.
                        if (pendingSub != 0){
                            subMode = pendingSub;
                            pendingSub = 0;
                        }else
                            subMode = SUBMENU_TOPIC;
                       
                        if (pendingCell != -1){
                            cursor = pendingCell;
                            // Reapplying the restored level's index rebuilds the title, footer and
                            // dirty bits for that level. At the cell level it also recomputes the
                            // option count in bits 16-23.
                            setCell(getField(subMode));
                            
                            // setCell only sets a title at the topic level, so deeper levels
                            // restore the selected topic slot's name here.
                            if (subMode != SUBMENU_TOPIC){
                                setTitle(currentCell.getSlot(getField(SUBMENU_TOPIC)).name);
                            }
                            
                            if(pendingText != null){
                                context.textLines = pendingText;
                                pendingText = null;
                            }
                        }else
                            setCell(0);
                        
                        // Strip image that paintCells slices by the slot's pictureColumn and
                        // iconColumn.
                        icons = new Image[1];
                        icons[0] = context.resources.getSideImageRight();
                    }else{
                        // With no active slots, the menu shows a message in the text box.
                        // itemCount is then 2 with no cells, so only the two trailing rows can be
                        // chosen.
                        setTitle(currentCell.name);
                        
                        flags = flags | FLAG_TEXTS;
                        
                        context.textLines = context.textLoader.wrapText(context.resources.strings[42], 76, (byte) 2);
                        
                        subMode = SUBMENU_TOPIC;
                        setCell(0);
                    }
                    
                    // The saved cursor has been used by now; clearing it stops the next screen
                    // from picking it up.
                    if (pendingCell != -1)
                        pendingCell = -1;
                    
                    updateCommands();

                    initialized = true;
                }else{
                    
                    // A non-zero result stashes the whole group-menu position, counts, level and
                    // text lines in the pending fields. It then switches to the popup, whose
                    // advance returns here through returnState.
                    result = context.menu.popHistory();
                    
                    if (result != 0){
                        
                        pendingCell = cursor;
                        pendingSub = subMode;
                        pendingCursor = itemCount;
                        
                        // Only the array reference is kept, because clearState sets
                        // context.textLines to null.
                        pendingText = context.textLines;
                        
                        clearState();
                        
                        returnState = STATE_GROUP_MENU;
                        state = STATE_POPUP;
                        // Returning here skips the finished check, so the popup is shown before
                        // any move to the solved screen.
                        return;                                               
                    }   
                    
                    if (context.menu.finished){
                        clearState();
                        state = STATE_CASE_SOLVED;
                    }
                   
                }
                
                break;
            }
    
            case STATE_NOTEBOOK:{                
                
                if (!initialized){
                   
                    buildBackground(STATE_NOTEBOOK);                   
                   
                    setTitle(context.resources.strings[26]);
                    
                    // Stage 1 adds a fifth row, which advance maps to the lab (cursor 4).
                    if (context.menu.stage == 1)
                        itemCount = 5;
                    else
                        itemCount = 4;
                
                    // menuItems hold labels truncated to the row width for unselected rows.
                    // menuIcons hold full-width rendered labels that paintGrid scrolls for the
                    // selected row.
                    context.menuItems = new String[itemCount];                    
                    context.menuIcons = new Image[itemCount];
                
                    icons = new Image[itemCount];
                         
                    context.menuItems[0] = context.resources.strings[13];
                    context.menuItems[1] = context.resources.strings[16];
                    context.menuItems[2] = context.resources.strings[14];
                    context.menuItems[3] = context.resources.strings[15];
                       
                    if (context.menu.stage == 1)
                        context.menuItems[4] = context.resources.strings[17];
        
                    icons = context.resources.getPdaImages();
        
                    // Labels are cut to 95 - 4 = 91 pixels, and images are 15 pixels high to match
                    // the 15-pixel rows that paint uses for this grid.
                    buildLabels(95, 15);
       
                    // Set by retreat or kept from advance, so coming back from a sub-screen
                    // reselects the notebook row that opened it.
                    if (pendingCell != -1){
                        cursor = pendingCell;
                        pendingCell = -1;
                    }
                    
                    setCell(cursor);
                   
                    updateCommands();

                    initialized = true;
                }
                
                break;
            }
            
            case STATE_MAP:{
                
                if (!initialized){
                    buildBackground(STATE_MAP);
                    
                    // itemCount mirrors the number of step markers that buildBackground draws for
                    // the map.
                    if (pendingCursor != 0){
                        itemCount = pendingCursor;
                        pendingCursor = 0;
                    }else
                        itemCount = context.menu.getProgress();
                    
                    int position;
                    
                    // A position saved before a popup wins; otherwise menu.findSlot() gives the
                    // starting packed coordinates.
                    if (pendingCell != -1){
                        position = pendingCell;
                        pendingCell = -1;
                    }else
                        position = context.menu.findSlot();
                    
                    // setCell decodes the packed position into menu.stage and currentCell and sets
                    // the title.
                    setCell(position);
                    
                    updateCommands();

                    initialized = true;
                    break;
                }
                
                // Popups on the map save only the position and count; the map has no text to keep.
                result = context.menu.popHistory();
                
                if (result != 0){
                    pendingCell = cursor;
                    pendingCursor = itemCount;
                    
                    clearState();
                    
                    returnState = STATE_MAP;
                    state = STATE_POPUP;
                }
                
                break;
            }
          
            case STATE_LAB:{
                
                if (!initialized){
                   
                    buildBackground(STATE_NOTEBOOK);
                    
                    setTitle(context.resources.strings[31]);
                   
                    itemCount = 5;
                
                    context.menuItems = new String[itemCount];                    
                    // Font size 1 is selected before buildLabels measures and renders the labels.
                    context.textLoader.setFontSize((byte) 1);
                    
                    context.menuIcons = new Image[itemCount];
                    
                    icons = new Image[itemCount];
                   
                    context.menuItems[0] = context.resources.strings[18];
                    context.menuItems[1] = context.resources.strings[19];
                    context.menuItems[2] = context.resources.strings[20];
                    context.menuItems[3] = context.resources.strings[21];
                    context.menuItems[4] = context.resources.strings[22];
        
                    // For the lab, buildLabels also renders F1 to F5 badge images into icons, one
                    // per row.
                    buildLabels(94, 16);
                        
                    if (pendingCell != -1){
                        cursor = pendingCell;
                        pendingCell = -1;
                    }
                    
                    setCell(cursor);
                  
                    updateCommands();

                    initialized = true;
                }else{
                    
                    result = context.menu.popHistory();
                    
                    if (result != 0){
                        // The lab row is saved so the popup's return reselects it.
                        pendingCell = cursor;
                        
                        clearState();
                        
                        returnState = STATE_LAB;
                        state = STATE_POPUP;
                        return;                                               
                    }
                    
                }
                
                break;
            }
            
            case STATE_LAB_PROMPT:
            case STATE_LAB_ALTERNATE_PROMPT:{
                
                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);
                    
                    String text;                    
                    // Both prompt screens share one layout and differ only in title string and
                    // prompt source.
                    if (kind == STATE_LAB_PROMPT){
                        setTitle(context.resources.strings[32]);
                        text = context.menu.getPrompt();
                    }else{
                        setTitle(context.resources.strings[33]);    
                        text = context.menu.getAlternatePrompt();
                    }
                        
                    // A missing prompt falls back to strings[48], so the message view always has
                    // text.
                    if (text == null)
                        text = context.resources.strings[48];
                    
                    // Wrapped to 110 pixels, the width paintMessage gives drawScrollingText.
                    context.textLines = context.textLoader.wrapText(text, 110, (byte) 2);
                    
                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;
                }
                                
                break;
            }
    
            case STATE_RECORDS:{
                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);
           
                    setTitle(context.resources.strings[35]);
             
                    String[] data;
                    data = context.resources.getMenuItems();
                
                    // The array holds four strings per record and only the first of each group is
                    // listed. For example, 10 strings give 2 rows, and the last two strings are
                    // ignored.
                    itemCount = data.length / 4;
                
                    context.menuItems = new String[itemCount];                    
                
                    // Two icons per row, a normal and a selected variant, as paintList expects at
                    // i * 2 and i * 2 + 1.
                    icons = new Image[itemCount * 2]; 

                    for (int i = 0; i < itemCount; i++){
                        context.menuItems[i] = context.textLoader.truncateText(data[i * 4], 95, context.resources.strings[74]);
                        buildTopicIcons(i * 2, icons);
                    }
               
                    if (pendingCell != -1){
                        cursor = pendingCell;
                        pendingCell = -1;
                    }
                    
                    setCell(cursor);
            
                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;

                    break;
                }else{
                    
                    result = context.menu.popHistory();
                
                    if (result != 0){
                        pendingCell = cursor;
               
                        clearState();
                        
                        // The popup returns to this list, and the saved pendingCell reselects the
                        // row.
                        returnState = STATE_RECORDS; 
                        state = STATE_POPUP;
                        break;                                               
                    }
                }
                
                break;
            }
            
            case STATE_STATISTICS:{
                
                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);
                    
                    setTitle(context.resources.strings[34]);
                    
                    // No choices falls back to a single message from strings[49].
                    String[] data = context.menu.getChoices();
                    if (data != null){                    
                        // wrapLines separates each entry with a "***" row.
                        context.textLines = wrapLines(data, 106);
                    }else
                        context.textLines = context.textLoader.wrapText(context.resources.strings[49], 110, (byte) 2);
                    
                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;
                }                                
                break;
            }
    
            case STATE_PROGRESS:{
                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);
                    
                    setTitle(context.resources.strings[36]);
     
                    // The target percentage goes into itemCount. cursor starts at 0 and each later
                    // update adds one until it reaches the target, which paintProgress draws as a
                    // growing bar.
                    itemCount = context.menu.progressPercent();
                    
                    flags = flags | FLAG_CONTENT;
                    updateCommands();

                    initialized = true;
                    break;
                }
                
                if (cursor < itemCount)
                    cursor++;
                
                break;
            }

            case STATE_CLUES:{
                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);
                    
                    setTitle(context.resources.strings[27]);
                    
                    // With no names, textLines stays null and paintMessage shows strings[55]
                    // instead.
                    String[] data = context.menu.getNames();
                    
                    if (data != null){                        
                        context.textLines = wrapLines(data, 106);
                    }
                    
                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;
                }
                
                break;
            }
            
            case STATE_SUSPECT:{                

                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);
                    
                    // pendingCell is the suspect index saved by retreat on the suspect list; it
                    // stays set, so returning to the list reselects that suspect.
                    setTitle(context.menu.getSuspects()[pendingCell].name);                                                            
                    context.textLines = context.textLoader.wrapText(context.resources.getStatusText(pendingCell), 106, (byte) 2);
                                
                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;
                }
                    
                break;
            }
            
            case STATE_ACCUSATION:{
                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);
                    
                    setTitle(context.resources.strings[37]);
                    
                    StringBuffer buffer = new StringBuffer();
                    
                    // The opening sentence depends on menu.isPhase for the chosen suspect. The
                    // second sentence fills strings[71] with the name and status text of the
                    // suspect at menu.getPhase().
                    buffer.append(context.resources.strings[context.menu.isPhase(pendingCell)?                                                                                 
                                                                69:70]);                                                        
                    
                    pendingCell = -1;
                    int index = context.menu.getPhase();
                    
                    String[] args = { context.menu.getSuspects()[index].name, context.resources.getStatusText(index) };
        
                    buffer.append(context.textLoader.fillPlaceholders(context.resources.strings[71], args));
                    
                    context.textLines = context.textLoader.wrapText(buffer.toString(), 106, (byte) 2);
                    pendingCell = -1;
                    
                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;

                }                    
                
                break;
            }
      
            case STATE_PROFILE:{
                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);   
                    
                    // pendingCell is the people-list row saved by advance, used here as an index
                    // into activeTasks.
                    Slot slot = context.menu.activeTasks[pendingCell];
                    setTitle(slot.name);
                    
                    // Five labeled fields plus the description become six entries, each wrapped
                    // separately and separated by "***" rows.
                    context.textLines = new String[6];
                    
                    context.textLines[0] = context.resources.strings[43] + " " + slot.caption;
                    context.textLines[1] = context.resources.strings[44] + " " + slot.text;
                    context.textLines[2] = context.resources.strings[45] + " " + slot.hint;
                    context.textLines[3] = context.resources.strings[46] + " " + slot.iconPath;
                    context.textLines[4] = context.resources.strings[47] + " " + context.menu.findStep(slot).name;
                    context.textLines[5] = slot.description;
                    
                    context.textLines = wrapLines(context.textLines, 106);
                    
                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;
                }
                    
                break;
            }
            
            case STATE_RECORD:{
                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);   
                    
                    // menu.getRow must return at least four strings: the title and three values,
                    // each prefixed with its label string.
                    String[] data = context.menu.getRow(pendingCell);
                    setTitle(data[0]);
                    
                    String[] labels = new String[3];
                    
                    labels[0] = context.resources.strings[50]+ 
                            " "+data[1];
                    
                    labels[1] = context.resources.strings[51]+
                            data[2];
                        
                    labels[2] = context.resources.strings[52]+
                            data[3];
                    
                    context.textLines = labels;                    
                    context.textLines = wrapLines(context.textLines, 106);
                    
                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;
                }
                    
                break;
            }
            
            case STATE_CASE_SOLVED:{
                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);
                   
                    setTitle(context.resources.strings[37]);
                    // The solved text is intro text entry 12 from resources, not the current
                    // stage's text.
                    context.textLines = context.textLoader.wrapText(context.resources.getIntroText(12), 106, (byte) 2);     

                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;
                }
                
                break;
            }
                
            case STATE_PEOPLE:
            case STATE_SUSPECTS:{
                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);
                    
                    Slot[] cells;
                    String title;
                    
                    // The people and suspect lists share one builder and differ only in source
                    // array and title.
                    if (kind == STATE_PEOPLE){
                        cells = context.menu.activeTasks;
                        title = context.resources.strings[28];
                    }else{
                        cells = context.menu.getSuspects();
                        title = context.resources.strings[38];
                    }
  
                    // A null array leaves menuItems null and itemCount 0. setCell then returns
                    // early, and paintList shows strings[55].
                    if (cells != null){
                        itemCount = cells.length;
                        
                        context.menuItems = new String[itemCount];

                        icons = new Image[2 * itemCount];
                      
                        Image base = context.resources.getSideImageRight();                        
                        
                        for (int i = 0; i < itemCount; i++){
                            context.menuItems[i] = context.textLoader.truncateText(cells[i].name, 95, context.resources.strings[74]);       

                            // Each row gets a normal and a selected icon cut from the same side
                            // image by the slot's iconColumn.
                            buildItemIcons(cells[i], base, i * 2, icons);
                        }
                    }
                    
                    setTitle(title);
                  
                    if (pendingCell != -1){
                        cursor = pendingCell;
                        pendingCell = -1;
                    }
                    
                    setCell(cursor);
            
                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;                    
                }
                
                break;
            }
                
            case STATE_EVIDENCE:{
            
                if (!initialized){
                    buildBackground(STATE_NOTEBOOK);
                    setTitle(context.resources.strings[29]);
                            
                    indexes = context.menu.getIndices();                            

                    if (indexes != null){                        
                        itemCount = indexes.length;
                        
                        // The first element of the game table is the array of names that the low
                        // byte of each index points into.
                        String[] sets = (String[])context.resources.loadGameTable()[0];
                                               
                        // The array has twice the rows: the first half holds names truncated to 89
                        // pixels for normal rows, and the second half holds full names for the
                        // selected row's marquee. With 3 entries, row 1's full name sits at index
                        // 1 + 3 = 4.
                        context.menuItems = new String[itemCount << 1];              

                        for (int i = 0; i < itemCount; i++){
                            int set = indexes[i] & 255;
                            
                            context.menuItems[i] = context.textLoader.truncateText(sets[set], 89, context.resources.strings[74]);
                            context.menuItems[i + itemCount] = sets[set]+" ";
                        }
                       
                        if (pendingCell != -1){
                            cursor = pendingCell;
                            pendingCell = -1;
                        }
          
                        setCell(cursor);
                    }

                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;
                }
                break;
            }
                
            case STATE_EVIDENCE_ITEM:{
                if (!initialized){                    
                    buildBackground(STATE_NOTEBOOK);                    
                    setTitle(context.resources.strings[30]);
                    
                    // A null description leaves textLines null, so paintMessage shows strings[55].
                    String text = context.menu.describeItem(pendingCell);
                    
                    if (text != null){
                        context.textLines = context.textLoader.wrapText(text, 110, (byte) 2);
                    }

                    flags = flags | FLAG_CONTENT;
                    
                    updateCommands();

                    initialized = true;
                }
                
                break;
            }
                              
            case STATE_LEAVE_GAME:{
                // Leaving from the accusation resets the menu and marks it not started, so the
                // next reset opens the intro. Leaving from anywhere else keeps it started, so
                // reset resumes on the map. The menu is saved in both cases.
                if (returnState == STATE_ACCUSATION){                    
                    context.menu.init(false);   
                    context.menu.started = false;
                }else   
                    context.menu.started = true;
                    
                context.menu.save();
                
                context.enterMainMenu();
                break;
            }
                              
            case STATE_POPUP:{
                             
                if (!initialized){
                    buildBackground(STATE_POPUP);                                          
                    // Popup text is wrapped to 115 pixels, the width used when paint draws the
                    // popup list.
                    context.textLines = context.textLoader.wrapText(context.menu.describe(result), 115, (byte) 2);
                    
                    updateCommands();

                    initialized = true;
                }                
          
                break;
            }
    
            default:
                break;
        }
        
    }
    
    /**
     * Renders each label's full text into an image 8 pixels wider than the text for the
     * selected-row marquee before truncating the string. The order matters, because truncating
     * first would lose the full text. The truncation width is sideLength - 4, which is 91 pixels
     * for the notebook.
     */
    private void buildLabels(int sideLength, int imageHeight){
        
        for (int i = 0; i < context.menuItems.length; i++){						
            int width = context.textLoader.getTextWidth(context.menuItems[i]) + 8;                
            context.menuIcons[i] = context.textLoader.renderToImage(context.menuItems[i], 0x112233, width, imageHeight, 4);

            if (kind == STATE_LAB){
                icons[i] = context.textLoader.renderToImage("F"+(i+1), 0x112233, 17, imageHeight, 2);
            }
            
            context.menuItems[i] = context.textLoader.truncateText(context.menuItems[i], sideLength - 4, context.resources.strings[74]);
        }
    }
    
    /**
     * Builds a normal and a highlighted 15 by 15 icon (black, then 0xCCCC00 behind logos[6]) at
     * target[start] and target[start + 1].
     */
    private void buildTopicIcons(int start, Image[] target){
        
        for (int i = 0; i < 2; i++){
            Image icon = Image.createImage(15, 15);
            Graphics g = icon.getGraphics();
            
            g.setColor((i==0)?0x000000:0xCCCC00);
            g.fillRect(0, 0, 15, 15);
            g.drawImage(context.logos[6], 0, 0, Graphics.TOP | Graphics.LEFT);
            
            target[start + i] = icon;
            
            g = null;
            icon = null;
        }
    }
    
    /**
     * Builds a normal and a selected 15 by 15 icon for a slot. The clip opens a 10 by 13 window at
     * (2, 1), and the strip is drawn 10 * iconColumn pixels to the left and 19 pixels up. For
     * iconColumn 3 the strip starts at x = -28, so its pixels 30-39 fill the window.
     */
    private void buildItemIcons(Slot cell, Image base, int start, Image[] target){
        
        for (int i = 0; i < 2; i++){
            Image icon = Image.createImage(15, 15);
            Graphics g = icon.getGraphics();
            
            g.setColor((i==0)?0x666666:0xCCCCCC);
            g.fillRect(0, 0, 15, 15);    
            
            g.setClip(2, 1, 10, 13);
            g.drawImage(base, 2 - (10*cell.iconColumn), 1 - 20, Graphics.TOP | Graphics.LEFT);
            target[start + i] = icon;
            
            g = null;
            icon = null;
        }
    }    
    
    /**
     * Flattens several texts into one line list: each text is wrapped to max pixels, and a "***"
     * row goes between texts but not after the last. Two texts wrapping to 3 and 1 rows give 5
     * lines.
     */
    private String[] wrapLines(String[] source, int max){
        
        Vector result = new Vector(source.length * 2, 5);
        
        for (int i = 0; i < source.length; i++){                
            String[] rows = context.textLoader.wrapText(source[i], max, (byte) 2);
            
            for (int j = 0; j < rows.length; j++){                    
                result.addElement(rows[j]);
            }
            
            if (i < source.length - 1){
                result.addElement("***");
            }
            
            rows = null;
        }
        
        String[] data = new String[result.size()];
        result.copyInto(data);
        
        return data;
    }
    
    // KEY_NUM0 is used internally as "go back one level" inside the group menu
    private void handleKey(int key){
    
        // Acts only inside a group menu with something to select. selection and limit are the
        // active level's index and count, and end marks the last row, which at every level means
        // leave or go back.
        if (kind == STATE_GROUP_MENU && itemCount != 0){
            int selection = getField(subMode);
            int limit = getCount(subMode);

            boolean end = (selection == limit - 1);            
            
            switch (subMode){
               
                case SUBMENU_TOPIC:{
                    if (key == Canvas.FIRE){        
                        
                        // The last topic row leaves to the notebook; the second-to-last row calls
                        // menu.advance() and stays on the screen; any other topic descends to the
                        // cell level at row 0.
                        if (end){
                            state = STATE_NOTEBOOK;                
                            context.menu.onEnter();
                            clearState();
                        }else if (selection == limit - 2){
                            context.menu.advance();
                        }else {
                            subMode = SUBMENU_CELL;                        
                            
                            setCell(0);                
                        }
                    }
                    break;
                }
    
                // Only FIRE (from onKey and advance) and KEY_NUM0 (from retreat and the recursive
                // back calls) reach this method, so any key that is not KEY_NUM0 here is a
                // selection.
                case SUBMENU_CELL:{
                    if (key == Canvas.KEY_NUM0){
                        subMode = SUBMENU_TOPIC;
                        footerText = null;
                        break;
                    }
    
                    // The last cell row behaves like the back key by recursing with KEY_NUM0.
                    if (end){
                        handleKey(Canvas.KEY_NUM0);
                        break;
                    }
    
                    subMode = SUBMENU_OPTION;
                    setCell(0);                        
                    break;                    
                }
    
                case SUBMENU_OPTION:{
                    
                    // Going back from the options drops their result text and flips FLAG_TEXTS.
                    // Reapplying the cell index recomputes the option count and footer hint.
                    if (key == Canvas.KEY_NUM0){
                        subMode = SUBMENU_CELL;
                        
                        context.textLines = null;
                        toggleFlag(FLAG_TEXTS);
                        
                        setCell(getField(SUBMENU_CELL));
                        break;
                    }
                    
                    if (key == Canvas.FIRE){
                        if (end){
                            handleKey(Canvas.KEY_NUM0);
                            break;
                        }
                        
                        // The result text starts at the top. Cell 0 applies the chosen option to
                        // the topic's slot, and any other cell resolves it as an action; the
                        // returned lines appear in the text box.
                        context.scrollOffset = 0;                        
                        Slot slotInfo = currentCell.getSlot(getField(SUBMENU_TOPIC));
        
                        if (getField(SUBMENU_CELL) == 0){                        
                            context.textLines = context.menu.applyChoice(selection, slotInfo);
                        }else{
                            context.textLines = context.menu.resolveAction(selection, slotInfo);
                        }
                    }
                    
                    break;
                }
                
                default:
                    break;
            }    
    
            // Any handled key repaints the whole screen, because the level change affects the side
            // bars, text box and footer together.
            flags = flags | FLAG_ALL;
        }                
    }
    
    /**
     * Moves the selection to id for the current screen and updates the title, footer and dirty
     * bits. Lists wrap at both ends, the option level stops at its ends, and the map takes an
     * already packed position.
     */
    private void setCell(int id){
        footerText = null;
        
        // Empty lists and screens with nothing to select keep their cursor untouched.
        if (itemCount == 0)
            return;
        
        switch(kind){
            
            case STATE_GROUP_MENU:{
		
                int fieldCount = getCount(subMode);
                
                switch (subMode){
                    case SUBMENU_TOPIC:{
                        // Moving past either end wraps. Slot topics show the slot's name as title,
                        // and the two trailing rows show the group name with different hint
                        // strings.
                        id = clamp(id, true, 0, fieldCount - 1);
                        
                        if (id < fieldCount - 2){
                            setTitle(currentCell.getSlot(id).name);
                        }else if (id < fieldCount - 1){
                            setTitle(currentCell.name);
                            footerText = context.resources.strings[67];
                        }else{                       
                            setTitle(currentCell.name);
                            footerText = context.resources.strings[64];
                        }
                        
                        flags = flags | FLAG_LEFT_BAR;
                        flags = flags | FLAG_CELLS;
                        flags = flags | FLAG_FOOTER;
                        
                        cursor = id;
                        break;
                    }
        
                    case SUBMENU_CELL:{
                        id = clamp(id, true, 0, fieldCount - 1);
                        flags = flags | FLAG_RIGHT_BAR;
                        flags = flags | FLAG_FOOTER;
                        
                        // The topic byte is kept and the cell index goes into bits 8-15, dropping
                        // any option byte. For example, topic 2 with cell 1 gives 2 + (1 << 8) =
                        // 258.
                        cursor = cursor & 255;  
                        cursor = cursor + (id << 8);
                        // The topic and cell counts are kept and the option count is rebuilt. Cell
                        // 0 offers menu.nextIndex options for the topic's slot, cell count - 2
                        // offers menu.getCount() + 1, and other cells offer none.
                        itemCount = itemCount & 65535;                            
                        
                        if (id == 0){
                            itemCount = itemCount + (context.menu.nextIndex(currentCell.getSlot(getField(SUBMENU_TOPIC))) << 16);
                            footerText = context.resources.strings[65];
                        }else if (id == fieldCount - 2){                           
                            itemCount = itemCount + ((context.menu.getCount() + 1) << 16);
                            footerText = context.resources.strings[66];
                        }else
                            footerText = context.resources.strings[68];          
                        
                        break;
                    }
    
                    case SUBMENU_OPTION:{
                        // Options do not wrap, so pressing down on the last option keeps it
                        // selected.
                        id = clamp(id, false, 0, fieldCount - 1);
                        flags = flags | FLAG_FOOTER;
                        flags = flags | FLAG_TEXTS;
                        flags = flags | FLAG_FOOTER_BAR;
                        flags = flags | FLAG_CELLS;
                        
                        context.textLines = null;

                        StringBuffer buffer = new StringBuffer();
                        buffer.append(id + 1).append(". ");
                        
                        if (getField(SUBMENU_CELL) == 0)
                            buffer.append(context.menu.nameFor(id, currentCell.getSlot(getField(SUBMENU_TOPIC))));                                                        
                        else
                            buffer.append(context.menu.getLabel(id));
                        
                        currentText = buffer.toString();                            
                        // The footer marquee restarts at x 6, the left edge that paintFooter
                        // resets to.
                        textOffset = 6;                                                            

                        // The option goes into bits 16-23 while topic and cell stay. Topic 2, cell
                        // 1, option 3 give 258 + (3 << 16) = 196866.
                        cursor = cursor & 65535;  
                        cursor = cursor + (id << 16);                            
                        
                        break;
                    }
                    
                    default:
                        break;
                }

                break;                
            }            
            
            case STATE_NOTEBOOK:
            case STATE_PEOPLE:
            case STATE_EVIDENCE:
            case STATE_LAB:
            case STATE_RECORDS:
            case STATE_SUSPECTS:{
            	
                // For the grid and evidence screens, textOffset is the x where the selected
                // label's marquee starts; each move restarts it there. The other lists keep their
                // value, since paintList does not read this field.
                if(kind == STATE_NOTEBOOK)
                    textOffset = 26;
                else if(kind == STATE_LAB)            	
                    textOffset = 27;
                else if(kind == STATE_EVIDENCE)
                    textOffset = 30;
                
                id = clamp(id, true, 0, itemCount - 1);
                flags = flags | FLAG_CONTENT;
                cursor = id;
                break;                
            }

            case STATE_MAP:{
                // The map position packs one coordinate in the high half and one in the low half.
                // extractNibble at that spot gives the stage, which then selects currentStep for
                // the title and the marker that paintCursor draws.
                context.menu.stage = context.menu.extractNibble(id & 65535, id >> 16);
                currentCell = context.menu.currentStep();
                
                setTitle(currentCell.name);
                flags = flags | FLAG_CONTENT;
                
                cursor = id;
                break;
            }
            
            default:
                break;
        }
    }
    
    /**
     * Keeps data within min..max, wrapping to the other end when cycle is set and stopping at the
     * end otherwise. A negative max, which comes from an empty list, leaves data unchanged. For
     * example, clamp(5, true, 0, 4) gives 0, and clamp(-1, false, 0, 4) gives 0.
     */
    private int clamp (int data, boolean cycle, int min, int max){    
        if (max < 0) return data;
        
        if (data > max){            
            data = cycle?min:max;
        }else if (data < min){
            data = cycle?max:min;
        }
        
        return data;
    }
    
    // In the group menu the cursor keeps the topic, cell and option indexes in its three low bytes
    private int getField(int pool){
      
        // Outside the group menu every field reads as 0.
        int id = 0;
        
        if (kind == STATE_GROUP_MENU){
            switch (pool){
                case FIELD_TOPIC:
                    id = cursor & 255;
                    break;
                
                case FIELD_CELL:
                    id = (cursor >> 8) & 255;
                    break;
    
                case FIELD_OPTION:
                    id = (cursor >> 16) & 255;
                    break;
                    
                default:
                    break;
            }
        }
                
        return id;
    }

    // The item count is packed the same way as the cursor
    private int getCount(int pool){
      
        // Also readable on the intro screen. For itemCount 774, the topic count is 774 & 255 = 6
        // and the cell count is (774 >> 8) & 255 = 3.
        int id = 0;
        
        if (kind == STATE_GROUP_MENU || kind == STATE_INTRO){
            switch (pool){
                case FIELD_TOPIC:
                    id = itemCount & 255;
                    break;
                
                case FIELD_CELL:
                    id = (itemCount >> 8) & 255;
                    break;
    
                case FIELD_OPTION:
                    id = (itemCount >> 16) & 255;
                    break;
                    
                default:
                    break;
            }
        }
                
        return id;
    }    
    
    /**
     * Sets the title area for the current screen and renders source into textImage. The group menu
     * and intro use a 77-pixel area at x 28; other screens use a full-width 128-pixel band at x 2.
     * A title at least as wide as the area scrolls, starting at top + 1. A narrower title is
     * centered: a 60-pixel title on the wide band gets textX = 2 + (128 - 60) / 2 = 36.
     */
    private void setTitle(String source){
        int color;
        
        if (kind == STATE_GROUP_MENU || kind == STATE_INTRO){
            width = 77;
            rowHeight = 13;
            top = 28;
            gap = 2; 
            baseline = 4;
            
            color = 0;
        }else{
            width = 128;
            rowHeight = 18;
            top = 2;
            gap = 5; 
            baseline = 9;
            
            color = 0x334466;
        }
            
        if (source != null){
            // Measuring and rendering must use the same font, so font size 1 is selected first.
            context.textLoader.setFontSize((byte) 1);
            
            textWidth = context.textLoader.getTextWidth(source);
            if (textWidth >= width){
                textX = top + 1;
                scrollDir = -1;
                scrolling = true;
            }else{
                textX = top + (width - textWidth) / 2;
                scrolling = false;
            }
            
            textImage = context.textLoader.renderToImage(source, color, textWidth, context.textLoader.lineHeight, 0);
        }else{
            // A null title still yields a one-pixel image filled with the title color, so
            // paintScroll always has something to draw.
            textWidth = 1;
            scrolling = false;
            textImage = Image.createImage(textWidth, context.textLoader.lineHeight);            
            
            Graphics g = textImage.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, textWidth, context.textLoader.lineHeight);
        }
        
        flags = flags | FLAG_TITLE;         
    }
    
    /**
     * Paints a new 132 by 176 context.background for a screen. The intro and group menu load a
     * button image for the step's kind and share the framed layout with the popup, which adds a
     * panel on top. The map draws its image and step markers, and every other value gets a plain
     * content panel. currentCell must be set before the intro or group menu layout is requested.
     */
    private void buildBackground(int side){
        Image image = null;
        
        switch (side){
            case STATE_INTRO:
            case STATE_GROUP_MENU:
                image = context.resources.makeButtonImage(currentCell.kind);
                // falls through
            case STATE_POPUP:{
                context.background = Image.createImage(132, 176);
                Graphics g = context.background.getGraphics();
                
                g.setColor(0x999988);
                g.fillRect(0, 0, 132, 176);
                g.setColor(0x000000);
                g.fillRect(25, 1, 82, 110);
                
                if (image != null){
                    g.drawImage(image, 26, 72, Graphics.TOP | Graphics.LEFT);
                    image = null;
                    // The button image is released and memory is reclaimed before the rest of the
                    // frame is drawn.
                    System.gc();
                }
                
                g.setColor(0xEEEEEE);
                g.fillRect(26, 16, 80, 55);
                
                int height = context.logos[15].getHeight();
                // Enough copies of logos[15] are tiled down both edges to cover the 112-pixel
                // clip. With a 20-pixel tile, 1 + 112 / 20 = 6 rows cover 120 pixels, and the clip
                // trims the rest.
                int rows = 1 + 112 / height;
                int y = 0;
                
                g.setClip(0, y, 132, 112);
                for (int i = 0; i < rows; i++){
                    g.drawImage(context.logos[15], 0, y, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(context.logos[15], 110, y, Graphics.TOP | Graphics.LEFT);
                    y += height;
                }
                
                int width = context.logos[15].getWidth();
                g.setColor(0x525552);
                g.drawLine(0, 0, width - 2, 0);
                g.drawLine(132 - width, 0, 130, 0);
                
                int bottom = 111;
                g.setColor(0x000000);
                g.drawLine(0, bottom, width - 2, bottom);
                g.drawLine(132 - width, bottom, 130, bottom);
                
                g.setColor(0xCCCCCC);
                // The clip is smaller than the rectangle, so only its top and left edges are
                // drawn.
                g.setClip(26, 2, 79, 12);
                g.drawRect(26, 2, 80, 13);
                // The full clip is restored so the panels below can draw.
                g.setClip(0, 0, 132, 176);
                
                g.setColor(0x000000);
                g.fillRect(1, 114, 129, 46);
                g.setColor(0xCCCCCC);
                g.drawRect(1, 114, 129, 46);
                
                if (side == STATE_POPUP){
                    g.setColor(0xCCCCCC);
                    g.fillRect(4, 4, 123, 152);
                    g.setColor(0x000000);
                    g.drawRect(4, 4, 123, 152);
                    g.drawLine(6, 25, 125, 25);
                    g.drawLine(6, 145, 125, 145);
                    g.drawImage(context.logos[12], 10, 9, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            
            default:{
                context.background = Image.createImage(132, 176);
                Graphics g = context.background.getGraphics();            
        
                g.setColor(0xBB9977);
                g.fillRect(0, 0, 132, 176);
        
                int base = 5;
                g.setColor(0x334466);
                g.fillRect(0, base, 132, 18);
        
                g.setColor(0x000000);
                g.drawLine(0, base, 132, base);
                base += 17;
                g.drawLine(0, base, 132, base);
 
                if (side == STATE_MAP){                    
                    Image back = context.resources.getSideImageLeft();
                    g.drawImage(back, 6, 26, Graphics.TOP | Graphics.LEFT);
                    back = null;
                    System.gc();
                                    
                    // Draws one marker per step up to menu.getProgress(), offset by the map's (6,
                    // 26) origin. Steps not yet done get an extra logos[3] offset by
                    // resources.widths[2] and widths[3].
                    for (int i = 0; i < context.menu.getProgress(); i++){
                        SlotGroup cell = context.menu.stepAt(i);                
                        int x = 6 + cell.x;
                        int y = 26 + cell.y;
                
                        g.drawImage(context.logos[4], x, y, Graphics.VCENTER | Graphics.HCENTER);
                        if (!context.menu.isStepDone(cell)){
                            g.drawImage(context.logos[3], x + context.resources.widths[2], y + context.resources.widths[3], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }else{
                    g.setColor(0x334466);
                    g.fillRect(6, 26, 120, 129);
            
                    g.setColor(0xAAAAAA);
                    g.drawRect(6, 26, 119, 128);        	
                }
    
                // The surrounding border comes from context.drawBorder.
                context.drawBorder(g);
                break;
            }
        }
    }
    
    /**
     * Draws the current screen from context.background plus the regions whose dirty bits are set.
     * Before setup finishes, only the splash is drawn.
     */
    public final void paint(Graphics g){
    
        if (!initialized){
            context.paintSplash(g);
            return;
        }
    
        // The full backdrop is copied only on a full repaint; the title is handled on every screen
        // except the popup.
        paintBackdrop(g);
        paintScroll(g);
    
        switch(kind){    
            
            // The group menu paints its cells, footer and side bars and then falls through to
            // share the intro's text box.
            case STATE_GROUP_MENU:
                paintCells(g);
                paintFooter(g);
                paintLeftBar(g);
                paintRightBar(g);
                // falls through
            case STATE_INTRO:{
                paintTexts(g);
                break;
            }
            
            case STATE_NOTEBOOK:{
                paintGrid(26, 95, 15, 3, g);
                break;
            }
            
            case STATE_MAP:{
                paintCursor(g);
                break;
            }
            
            case STATE_CLUES:
            case STATE_EVIDENCE_ITEM:
            case STATE_LAB_PROMPT:
            case STATE_LAB_ALTERNATE_PROMPT:
            case STATE_STATISTICS:
            case STATE_CASE_SOLVED:
            case STATE_SUSPECT:
            case STATE_ACCUSATION:{
                paintMessage(context.resources.strings[55], 1, g);
                break;
            }
            
            case STATE_PEOPLE:
            case STATE_SUSPECTS:{
                paintList(27, 29, 15, 3, 129, g);
                break;
            }
            
            case STATE_EVIDENCE:{
                paintMenuList(g);
                break;
            }
            
            case STATE_LAB:{
                paintGrid(27, 94, 16, 2, g);
                break;
            }
            
            case STATE_PROFILE:
            case STATE_RECORD:{
                paintMessage(context.resources.strings[55], 4, g);
                break;
            }
            
            case STATE_RECORDS:{
                paintList(27, 29, 15, 3, 129, g);
                break;
            }
    
            case STATE_PROGRESS:{
                paintProgress(g);
                break;
            }
            
            case STATE_POPUP:{
                // The popup text is redrawn at most once per 100 ticks, with the scroll offset
                // returned by drawTextList carried into the next draw.
                if (context.lastTick - lastRedrawTime >= 100L){                       
                    context.drawBackground(4, 28, 123, 114, g);                                      
                    context.scrollOffset = context.drawTextList(context.textLines, 8, 28, 115, 114, 1, g, context.scrollOffset);
                    lastRedrawTime = context.lastTick;
                }
                break;
            }
            
            default:
                break;
        }
    
        // After one paint, every region has been drawn through hasFlag, so the full-repaint bit is
        // dropped.
        if ((flags & FLAG_ALL) != 0) toggleFlag(FLAG_ALL);
    }
    
    /**
     * True when the region's own bit or the full-repaint bit is set.
     */
    private boolean hasFlag(int flag){
        return (flags & flag) != 0 ||
               (flags & FLAG_ALL) != 0;
    }
    
    private void toggleFlag(int flag){
        flags ^= flag;
    }

    /**
     * Fills the 100-pixel frame at y 40-140 from the bottom, one pixel per percent in cursor. For
     * cursor 30 the fill covers y 110-140. FLAG_CONTENT stays set until cursor reaches itemCount,
     * so the bar keeps growing while update raises cursor.
     */
    public final void paintProgress(Graphics g){
        if (hasFlag(FLAG_CONTENT)){            
            context.drawBackground(6, 26, 120, 129, g);
            
            String caption = new StringBuffer().append(cursor).append("%").toString();
            
            int h = cursor * 100 / 100;
            int start = 140 - h;
            
            g.setColor(0xFF);
            g.fillRect(21, start, 90, h);
            
            g.setColor(0x000000);            
            g.drawRect(21, 40, 90, 100);
            
            context.textLoader.setFontSize((byte) 1);
            
            int x = 21 + (90 - context.textLoader.getTextWidth(caption)) / 2;
            int y = 40 + (100 - context.textLoader.lineHeight) / 2;
            
            context.textLoader.drawText(caption, x, y, false, g);
            
            if (cursor >= itemCount) toggleFlag(FLAG_CONTENT);        
        }
    }

    private void paintList(int tx, int y, int cellH, int padding, int listHeight, Graphics g){
        if (hasFlag(FLAG_CONTENT)){
            context.drawBackground(6, 26, 120, 129, g);
            
            if (context.menuItems != null){                
                // Shows listHeight / (cellH + padding) rows, which is 129 / 18 = 7 here. The
                // window scrolls so the selection is the last visible row: cursor 9 shows rows 3
                // to 9.
                int visible = listHeight / (cellH + padding);
                
                int top = cursor - visible + 1;
                if (top <= 0) top = 0;
                
                int bottom = top + visible;
                
                if (bottom > context.menuItems.length) bottom = context.menuItems.length;
            
                context.textLoader.setFontSize((byte) 1);            
                int textOffset = (cellH - context.textLoader.lineHeight) >> 1;
                
                for (int i = top; i < bottom; i++){
                    // Row icons come in pairs, and the selected row takes the second one.
                    int iconIndex = i * 2;
                    if (cursor == i) iconIndex += 1;                
                    
                    g.drawImage(icons[iconIndex], 9, y, Graphics.TOP | Graphics.LEFT);
                    context.textLoader.drawText(context.menuItems[i], tx, y + textOffset, true, g);
                     
                    if (cursor == i){ 
                        int sw = context.textLoader.getTextWidth(context.menuItems[i]);
                        // The selected row is underlined one pixel below its text line.
                        int sy = y + textOffset + context.textLoader.lineHeight + 1;                       
                        
                        g.setColor(0xCCCCCC);
                        
                        g.drawLine(tx, sy, tx + sw, sy);
                    }
                    
                    y += cellH + padding;
                }            
                    
                context.drawVerticalBar(cursor, context.menuItems.length - 1, 123, 26, 129, g, 0x999999);
            }else{
                // With no list, strings[55] is centered in the content panel.
                int dx = 11 + (110 - context.textLoader.getTextWidth(context.resources.strings[55])) / 2;
                int dy = 31 + (119 - context.textLoader.lineHeight) / 2;                
                    
                context.textLoader.drawText(context.resources.strings[55], dx, dy, false, g);
            }
                
            toggleFlag(FLAG_CONTENT);        
        }
    }
    
    /**
     * Shows textLines in a 12-line view or, when there are none, centers text. It redraws when its
     * bit is set or when onKey has requested a scroll. Each scroll request moves half a view;
     * drawScrollingText returns the corrected offset, and the request is cleared so it applies
     * only once.
     */
    private void paintMessage(String text, int font, Graphics g){
        if (hasFlag(FLAG_CONTENT) || context.scrollDirection != 0){
            context.drawBackground(6, 26, 120, 129, g);
            
            context.textLoader.setFontSize((byte) 1);
            int viewHeight = 12 * context.textLoader.lineHeight;
            
            if (context.textLines == null){
                int dx = 11 + (110 - context.textLoader.getTextWidth(text)) / 2;
                int dy = 31 + (viewHeight - context.textLoader.lineHeight) / 2;                
                
                context.textLoader.drawText(text, dx, dy, false, g);                
            }else{            
                int scrollRect = context.textLines.length * context.textLoader.lineHeight;
                int step = viewHeight >> 1;
                
                context.scrollOffset += context.scrollDirection * step;
                context.scrollDirection = 0;
                
                context.scrollOffset = context.drawScrollingText(context.textLines, 11, 31, 110, viewHeight, font, g, context.scrollOffset, step, scrollRect);
                
                context.drawVerticalBar(context.scrollOffset, scrollRect - viewHeight, 123, 26, 129, g, 0x999999);                                    
            }
            
            toggleFlag(FLAG_CONTENT);        
        }
    }

    private void paintGrid(int base, int right, int h, int padding, Graphics g){
        if (hasFlag(FLAG_CONTENT)){
            context.drawBackground(6, 26, 120, 129, g);            
    
            // Rows are h + padding pixels apart inside the 129-pixel panel, so both the notebook
            // and the lab show 7 rows. The window keeps the selection as the last visible row.
            int visible = 129 / (h + padding);
            
            int top = cursor - visible + 1;
            if (top <= 0) top = 0;
            
            int bottom = top + visible;
            
            if (bottom > context.menuItems.length) bottom = context.menuItems.length;
            
            context.textLoader.setFontSize((byte) 3);            
            int yShift = (h - context.textLoader.lineHeight) >> 1;            
            boolean animated = false;
            
            int y = 29;            
            int sw = right - 8;

            for (int i = top; i < bottom; i++){                        
                
                g.drawImage(icons[i], 9, y, Graphics.TOP | Graphics.LEFT);
                
                // The selected row draws its full label image clipped to sw = right - 8 pixels. A
                // wider label becomes a marquee: a second copy follows the first, textOffset moves
                // one pixel left per paint, and it resets to base once the first copy has scrolled
                // out. animated keeps FLAG_CONTENT set so the motion continues.
                if (cursor == i){                    
                    g.setColor(0x112233);                               
                    g.fillRect(base, y, right, h);                    
                    g.setClip(base + 4, y, sw, h);                                               
                    
                    g.drawImage(context.menuIcons[i], textOffset, y, Graphics.TOP | Graphics.LEFT);                    
                    
                    int width = context.menuIcons[i].getWidth();
                    
                    if (width > sw){
                        animated = true;                         
                        g.drawImage(context.menuIcons[i], textOffset + width, y, Graphics.TOP | Graphics.LEFT);                                                                        
                        
                        textOffset--;
                        if (textOffset + width <= base){
                            textOffset = base;
                        }
                    } 
                    
                    // The clip returns to the content panel so later rows are not cut.
                    g.setClip(6, 26, 120, 129);                
                }else
                    context.textLoader.drawText(context.menuItems[i], base + 4, y + yShift, true, g);                
                
                y += h + padding;
            }            
                
            // The scroll bar appears only when the rows do not all fit.
            if (visible < context.menuItems.length){
                context.drawVerticalBar(cursor, context.menuItems.length - 1, 123, 26, 129, g, 0x999999);
            }
            
            if (!animated) toggleFlag(FLAG_CONTENT);        
        }
    }    
    
    /**
     * Evidence list with 7 rows of 18 pixels. The second byte of each index chooses logos[13] or
     * logos[14]. Unselected rows show the short names, and the selected row scrolls its full name
     * from the second half of menuItems, with a 10-pixel gap between copies, until the first copy
     * has passed x 26.
     */
    private void paintMenuList (Graphics g){
        if (hasFlag(FLAG_CONTENT)){
            context.drawBackground(6, 26, 120, 129, g);
            
            int y = 29;            
            boolean animated = false;
            
            if (context.menuItems != null){
                int visible = 7;
                
                int top = cursor - visible + 1;
                if (top <= 0) top = 0;
                
                int bottom = top + visible;
                
                if (bottom > itemCount) bottom = itemCount;
            
                context.textLoader.setFontSize((byte) 1);            
                int yShift = (15 - context.textLoader.lineHeight) >> 1;
                
                int sw = 85;
                
                for (int i = top; i < bottom; i++){
                    int id = ((indexes[i] >>> 8) & 255) == 1?13:14;
                    
                    g.drawImage(context.logos[id], 9, y, Graphics.TOP | Graphics.LEFT);

                    if (cursor == i){                    
                        g.setColor(0x112233);                               
                        g.fillRect(26, y, 93, 15);  
                        
                        g.setClip(29, y, sw + 2, 15);                                                
                        context.textLoader.drawText(context.menuItems[i + itemCount], textOffset, y + yShift, true, g);
                        
                        int width = context.textLoader.getTextWidth(context.menuItems[i + itemCount]);
                        
                        if (width > sw){
                            animated = true;
                        
                            context.textLoader.drawText(context.menuItems[i+itemCount], textOffset + width + 10, y + yShift, true, g);
                            
                            textOffset--;
                            if (textOffset + width + 10 <= 26){
                                textOffset = 26;
                            }
                        }     
                        
                        g.setClip(6, 26, 120, 129); 
                    }else{
                        context.textLoader.drawText(context.menuItems[i], 30, y + yShift, true, g);
                    }
                    
                    y += 18;
                }            
                    
                context.drawVerticalBar(cursor, itemCount - 1, 123, 26, 129, g, 0x999999);                
            }else{                    
                int dx = 11 + (110 - context.textLoader.getTextWidth(context.resources.strings[55])) / 2;
                int dy = 31 + (119 - context.textLoader.lineHeight) / 2;                
                
                context.textLoader.drawText(context.resources.strings[55], dx, dy, false, g);
            }
            
            if (!animated) toggleFlag(FLAG_CONTENT);        
        }
    }
    
    /**
     * Draws the selection marker at the current step's map coordinates, using the same (6, 26)
     * origin as the markers in buildBackground.
     */
    private void paintCursor(Graphics g){
        if (hasFlag(FLAG_CONTENT)){            
            context.drawBackground(6, 26, 120, 130, g);
            
            g.drawImage(context.logos[2],
                         6 + currentCell.x,
                         26 + currentCell.y,
                         Graphics.VCENTER | Graphics.HCENTER);
            
            toggleFlag(FLAG_CONTENT);                            
        }
    }
    
    /**
     * Redraws the lower part of the group-menu panel. For slot topics, two windows are cut from
     * the strip in icons[0]: a 32 by 20 picture chosen by pictureColumn and a 10 by 13 icon chosen
     * by iconColumn. For pictureColumn 2 the strip is drawn at x = -38, so its pixels 64-95
     * appear. logos[5] is added once option results are showing.
     */
    private void paintCells(Graphics g){
        if (hasFlag(FLAG_CELLS) && currentCell.activeCount() > 0){
            int offset = 71;

            context.drawBackground(26, offset, 81, 111 - offset, g);
            
            int topic = getField(SUBMENU_TOPIC);            

            if (topic < (getCount(SUBMENU_TOPIC) - 2) && icons[0] != null){
                
                if (subMode == SUBMENU_OPTION && context.textLines != null){                    
                    g.drawImage(context.logos[5], 48, 70, Graphics.TOP | Graphics.LEFT);
                }                
                
                Slot cellData = currentCell.getSlot(topic); 
                
                int fx = 26 - (32 * cellData.pictureColumn);
                int fy = 89;
                
                g.setClip(26, 89, 32, 20);                
                g.drawImage(icons[0], fx, fy, Graphics.TOP | Graphics.LEFT);
                
                fx = 36 - (10 * cellData.iconColumn);
                fy = 56;
                
                g.setClip(36, 76, 10, 13);
                g.drawImage(icons[0], fx, fy, Graphics.TOP | Graphics.LEFT);  
            }
            
            toggleFlag(FLAG_CELLS);        
        }
    }

    /**
     * At the cell and option levels, draws one icon per cell down the right edge and highlights
     * the selected cell. The first uses logos[8], the middle ones logos[7] and the last logos[10].
     */
    private void paintRightBar(Graphics g){
        if (hasFlag(FLAG_RIGHT_BAR)){
            context.drawBackground(110, 0, 23, 112, g);
            
            if (subMode == SUBMENU_CELL || subMode == SUBMENU_OPTION){
                int marginY = 5;
                int iconH = context.logos[8].getHeight();   
                int iconW = context.logos[8].getWidth();  
                
                int fieldIndex = getField(SUBMENU_CELL);
                int fieldCount = getCount(SUBMENU_CELL);              
            
                for (int i = 0; i < fieldCount; i++){
                    g.setColor((fieldIndex == i?0xCCCC00:0xFFFFFF));
                    g.fillRect(113, marginY, iconW, iconH);

                    if (i < fieldCount - 1){
                        g.drawImage(context.logos[(i == 0?8:7)], 113, marginY, Graphics.TOP | Graphics.LEFT);
                    }else
                        g.drawImage(context.logos[10], 113, marginY,
                                    Graphics.TOP | Graphics.LEFT);
                
                    marginY += iconH + 1;
                }
            }
    
            toggleFlag(FLAG_RIGHT_BAR);        
        }        
    }
    
    /**
     * Redraws the text box at most every 100 ticks. FLAG_TEXTS is never dropped here, so the text
     * keeps refreshing while that bit stays set.
     */
    private void paintTexts(Graphics g){
        if (hasFlag(FLAG_TEXTS) && context.lastTick - lastRedrawTime >= 100L){                
            context.drawBackground(draw_x, draw_y, draw_w, draw_h, g);
                
            if (context.textLines != null){       
                context.textLoader.setFontSize((byte) 2);            
                context.scrollOffset = context.drawTextList(context.textLines,
                        draw_x + 2, draw_y, draw_w - 4, draw_h, 1, g, context.scrollOffset);      
                
                lastRedrawTime = context.lastTick;
            }
        }
    }    
    
    /**
     * At the option level, draws a light panel with the option label as a marquee and an optional
     * position bar. A label no wider than 120 pixels is drawn once, and both footer bits are then
     * flipped off. At other levels the hint string is centered once.
     */
    private void paintFooter(Graphics g){
        if (hasFlag(FLAG_FOOTER)){
            context.drawBackground(1, 114, 130, 47, g);
            
            if (subMode == SUBMENU_OPTION){
                g.setColor(0xEEEEEE);
                g.fillRect(1, 114, 129, 46);
                
                g.setColor(0xCCCCCC);
                g.drawRect(1, 114, 129, 46);                

                if (hasFlag(FLAG_FOOTER_BAR)){
                    // With no options, the bar bit is flipped off instead of drawing a bar.
                    int maxValue = getCount(FIELD_OPTION);
                    if (maxValue != 0){                    
                        int x = 128;
                        g.setClip(x, 114, 4, 47);
                        context.drawVerticalBar(getField(FIELD_OPTION), maxValue - 1, x, 114, 47, g, 0xCCCCCC);  
                    }else{
                        toggleFlag(FLAG_FOOTER_BAR);                            
                    }
                }
                
                context.textLoader.setFontSize((byte) 2);
                int textWidth = context.textLoader.getTextWidth(currentText);
                
                g.setClip(5, 135, 122, context.textLoader.lineHeight);
                context.textLoader.drawText(currentText, textOffset, 135, true, g);
                    
                // A wide label is followed by a second copy 15 pixels later and moves left by one
                // pixel per paint. It restarts at x 6 once the first copy has scrolled fully past
                // that edge.
                if (textWidth > 120){                    
                    context.textLoader.drawText(currentText,
                                textOffset + textWidth + 15, 135, true, g);                        
                    textOffset--;
                    
                    if (textOffset + textWidth + 15 <= 6){
                        textOffset = 6;
                    }
                }else{
                    toggleFlag(FLAG_FOOTER);                            
                    toggleFlag(FLAG_FOOTER_BAR);                            
                }
            }else if (footerText != null){
                context.textLoader.setFontSize((byte) 1);    
                
                int x = (132 - context.textLoader.getTextWidth(footerText)) / 2;
                
                context.textLoader.drawText(footerText, x, 135, true, g);                
                toggleFlag(FLAG_FOOTER);                                                     
            }
        }
    }
    
    /**
     * At the topic level, draws one icon per topic down the left edge. Slot topics use logos[6],
     * and the two trailing rows use logos[11] and logos[9].
     */
    private void paintLeftBar(Graphics g){
        if (hasFlag(FLAG_LEFT_BAR)){
            context.drawBackground(0, 0, 23, 112, g);
            
            if (subMode == SUBMENU_TOPIC){
                int fieldCount = getCount(SUBMENU_TOPIC);
                
                int marginY = 5;
                int iconH = context.logos[6].getHeight();   
                int iconW = context.logos[6].getWidth();  
                
                int fieldIndex = getField(SUBMENU_TOPIC);

                for (int i = 0; i < fieldCount; i++){
                    int color;
                    
                    if (fieldIndex == i){
                        color = 0xCCCC00;
                    } else
                        color = 0xFFFFFF;
                    
                    g.setColor(color);
                    
                    g.fillRect(4, marginY, iconW, iconH);
    
                    if (i < fieldCount - 2)
                        g.drawImage(context.logos[6], 4, marginY, Graphics.TOP | Graphics.LEFT);
                    else if (i < fieldCount - 1){
                        g.drawImage(context.logos[11], 4, marginY, Graphics.TOP | Graphics.LEFT);
                    }else
                        g.drawImage(context.logos[9], 4, marginY,
                                        Graphics.TOP | Graphics.LEFT);
                    
                    marginY += iconH + 1;
                }
            }
    
            toggleFlag(FLAG_LEFT_BAR);        
        }
    }
    
    private void paintBackdrop(Graphics g){
        if ((flags & FLAG_ALL) != 0)
            context.drawBackground(0, 0, 132, 176, g);        
    }
    
    /**
     * Redraws the title at most every 100 ticks. A long title moves left until its right end
     * passes the area's right edge minus 10, then moves right until textX passes top + 11, and
     * then reverses again. A short title is drawn once and its bit is flipped off.
     */
    private void paintScroll(Graphics g){
        if (hasFlag(FLAG_TITLE) && kind != STATE_POPUP && context.lastTick - lastScrollTime >= 100L && textImage != null){
            if (scrolling){                            
                
                if (scrollDir < 0 && textX + textWidth >= top + width - 10 || textX > top + 11)
                    scrollDir = -1;
                else
                    scrollDir = 1;
                
                textX += scrollDir;
            }else
                toggleFlag(FLAG_TITLE);            
            
            context.drawBackground(top, gap, width, rowHeight, g);
                    
            g.drawImage(textImage, textX, baseline, Graphics.TOP | Graphics.LEFT);
            lastScrollTime = context.lastTick;
        }        
    }
    
    /**
     * Maps a key code to the current screen's action. Several screens store commandFor() in
     * context.pendingCommand on FIRE, and the text screens set context.scrollDirection, which
     * paintMessage consumes.
     */
    public final void onKey(int code){

        switch (kind){
            case STATE_INTRO:
            case STATE_POPUP:{
                if (code == Canvas.FIRE){                    
                    context.pendingCommand = commandFor();
                }
                break;
            }
            
            case STATE_GROUP_MENU:{
                // Up and down move within the active level; setCell decides whether the move
                // wraps.
                int subIndex = getField(subMode);
                
                if (code == Canvas.UP){
                    setCell(subIndex - 1);
                }else if (code == Canvas.DOWN){                    
                    setCell(subIndex + 1);
                }else if (code == Canvas.FIRE){
                    handleKey(code);                                
                }
                break;
            }
            
            case STATE_NOTEBOOK:
            case STATE_PEOPLE:
            case STATE_EVIDENCE:
            case STATE_LAB:
            case STATE_RECORDS:
            case STATE_SUSPECTS:{

                if (code == Canvas.UP){
                    setCell(cursor - 1);
                }else if (code == Canvas.DOWN){
                    setCell(cursor + 1);
                }else if (code == Canvas.FIRE){                    
                    context.pendingCommand = commandFor();
                }
                break;
            }
    
            case STATE_MAP:{  
                if (code == Canvas.UP){
                    setCell(moveCursor(0, -1));
                }else if (code == Canvas.DOWN){
                    setCell(moveCursor(0, 1));
                }else if (code == Canvas.LEFT){
                    // Left passes +1 and right passes -1 as the first argument, which moveCursor
                    // applies to the low half of the position.
                    setCell(moveCursor(1, 0));
                }else if (code == Canvas.RIGHT){
                    setCell(moveCursor(-1, 0));
                }else if (code == Canvas.FIRE){                    
                    context.pendingCommand = commandFor();
                }
                break;
            }
            
            case STATE_CLUES:
            case STATE_EVIDENCE_ITEM:
            case STATE_PROFILE:
            case STATE_LAB_PROMPT:
            case STATE_LAB_ALTERNATE_PROMPT:
            case STATE_STATISTICS:
            case STATE_RECORD:
            case STATE_CASE_SOLVED:
            case STATE_SUSPECT:
            case STATE_ACCUSATION:{                                        
                if (code == Canvas.UP){
                    context.scrollDirection = -1;
                }else if (code == Canvas.DOWN){
                    context.scrollDirection = 1;
                }else if (code == Canvas.FIRE){                    
                    context.pendingCommand = commandFor();
                }
                break;
            }
            
            default:
                break;
        }
    }
    
    // Moves the map cursor (column in the high half, row in the low half) past cells whose value is 15
    private int moveCursor(int dx, int dy){        
        // Up and down change the high half and scan along it, skipping spots whose nibble is 15.
        // If the rest of that line has none left, the scan retries with the low half raised by
        // one, up to 3. Left and right change the low half and retry with the high half lowered,
        // down to 0. If nothing qualifies, check stays true and the position is unchanged.
        int currentX = cursor >> 16;
        int tx = currentX + dy;
        
        int currentY = cursor & 65535;
        int ty = currentY + dx;

        boolean check = true;

        if (dy != 0){
            ty = currentY;
            
            for (; ty < 4; ty++){
                
                for (; tx >= 0 && tx < 4; tx += dy){                    
                    if (context.menu.extractNibble(ty, tx) != 15){
                        check = false;
                        break;
                    }
                }
                
                if (check){
                    tx = currentX + dy;
                    continue;
                }
                
                break;
            }
        }
        
        if (dx != 0){            
            tx = currentX;
            
            for (check = true; tx >= 0; tx--){                
                for (; ty >= 0 && ty < 4; ty += dx){                    
                    if (context.menu.extractNibble(ty, tx) != 15){
                        check = false;
                        break;
                    }
                }
                
                if (check){
                    ty = currentY + dx;
                    continue;
                }
                
                break;
            }            
        }
        
        if (check){
            ty = currentY;
            tx = currentX;
        }
        
        // The high half is replaced first and the low half second, each keeping the other half
        // intact.
        cursor = cursor & 65535;
        cursor |= tx << 16;
        
        cursor = cursor & - 65536;
        cursor |= ty;
        
        return cursor;
    }
    
    public final void onTick(int delta){
    }
    
    /**
     * Performs the screen's confirm action, usually by choosing the next state and clearing this
     * screen. The group menu handles its confirm in place, so it is not cleared.
     */
    public final void advance(){
        boolean clear = true;
    
        switch (kind){
            case STATE_INTRO: {
                state = STATE_GROUP_MENU;
                break;
            }

            case STATE_GROUP_MENU:{                
                handleKey(Canvas.FIRE);
                clear = false;
                break;
            }

            case STATE_NOTEBOOK:{
                switch (cursor){
                   case 0:{
                       state = STATE_MAP;
                       break;
                   }
    
                   case 1:{                       
                       state = STATE_EVIDENCE;                       
                       break;
                   }

                   case 2:
                       state = STATE_CLUES;
                       // The clue screen ignores pendingCell, so it survives, and going back
                       // reselects the notebook's clue row.
                       pendingCell = cursor;
                       break;                       
                   case 3:
                       state = STATE_PEOPLE;
                       break;
                   case 4:
                       state = STATE_LAB;                	   
                       break;
                   default:
                       break;
                }
                
                break;
            }

            case STATE_MAP:{                
                // The intro skips itself for steps whose index is not 1, so confirming on the map
                // can lead straight into the group menu.
                state = STATE_INTRO;
                break;
            }      
            
            case STATE_PEOPLE:{
                pendingCell = cursor;
                state = STATE_PROFILE;
                break;
            }
            
            case STATE_EVIDENCE:{
                pendingCell = cursor;
                state = STATE_EVIDENCE_ITEM;
                break;
            }
            
            case STATE_LAB:{
                // The lab row is saved and the prompt, statistics and progress screens leave it
                // untouched, so retreat lands back on the same row.
                pendingCell = cursor;
                
                switch (cursor){
                    case 0:{
                        state = STATE_LAB_PROMPT;
                        break;
                    }
                    case 1:{
                        state = STATE_LAB_ALTERNATE_PROMPT;
                        break;
                    }
                    case 2:{
                        state = STATE_RECORDS;
                        // The records list reads pendingCell as its start row, so it is reset to
                        // start at the top.
                        pendingCell = -1;
                        break;
                    }
                    case 3:{
                        state = STATE_STATISTICS;
                        break;
                    }
                    case 4:{
                        state = STATE_PROGRESS;
                        break;
                    }
                    default:
                        break;
                }             
                break;
            }  
            
            case STATE_RECORDS:{
                pendingCell = cursor;
                state = STATE_RECORD;
                break;
            }
            
            case STATE_CASE_SOLVED:{
                state = STATE_SUSPECTS;
                break;
            }
            
            case STATE_SUSPECTS:{
                pendingCell = cursor;
                state = STATE_ACCUSATION;
                break;
            }
            
            case STATE_ACCUSATION:{            
                // Tells the leave-game step that the case ended with an accusation.
                returnState = kind;
                state = STATE_LEAVE_GAME;
                break;
            }
                
            case STATE_POPUP: {             
                // Returns to the screen that raised the popup. Its setup then consumes the pending
                // values saved before the popup.
                state = returnState;
                returnState = 0;
                break;
            }
            
            default:
                break;
        }
        
        if (clear)
            clearState();
    }
    
    /**
     * Performs the screen's back action. The pendingCell values restore the parent row that opened
     * each screen: 3, 1 and 4 in the notebook for people, evidence and lab, and 2 in the lab for
     * records.
     */
    public final void retreat(){
        boolean clear = true;
    
        switch (kind){
            case STATE_GROUP_MENU:{
                // Inside the cell or option level, back only climbs one level; at the topic level
                // it returns to the map.
                if (subMode != SUBMENU_TOPIC && subMode != 0){
                    handleKey(Canvas.KEY_NUM0);
                    clear = false;
                }else{                                    
                    state = STATE_MAP;                                

                    context.menu.onEnter();
                }
            
                break;
            }
            
            case STATE_NOTEBOOK:{
                state = STATE_LEAVE_GAME;
                break;
            }
            
            case STATE_PEOPLE:{
                pendingCell = 3;                
                state = STATE_NOTEBOOK;
                break;
            }
            
            case STATE_EVIDENCE:{
                pendingCell = 1;                
                state = STATE_NOTEBOOK;
                break;
            }
            
            case STATE_EVIDENCE_ITEM:{
                state = STATE_EVIDENCE;
                break;
            }
            
            case STATE_LAB:{
                pendingCell = 4;                                
                state = STATE_NOTEBOOK;
                break;
            }
            
            case STATE_PROFILE:{
                state = STATE_PEOPLE;
                break;
            }
            
            case STATE_RECORDS:
                pendingCell = 2;
                // falls through
            case STATE_LAB_PROMPT:
            case STATE_LAB_ALTERNATE_PROMPT:
            case STATE_STATISTICS:
            case STATE_PROGRESS:{
                state = STATE_LAB;
                break;
            }
            
            case STATE_RECORD:{
                state = STATE_RECORDS;
                break;
            }
            
            // On the suspect list, this key opens the selected suspect's details and its own
            // retreat returns to the list.
            case STATE_SUSPECTS:{
                pendingCell = cursor;
                state = STATE_SUSPECT;
                break;
            }
            
            case STATE_SUSPECT:{
                state = STATE_SUSPECTS;
                break;
            }

            // Every other screen, including the map, the clue and prompt views, and the solved
            // screen, returns to the notebook.
            default: {
                state = STATE_NOTEBOOK;
                break;
            }
        }
        
        if (clear)
            clearState();
    }
    
    /**
     * Resets everything owned by the current screen and the shared context drawing state, removes
     * its commands and requests a full repaint. state, returnState, result and the pending fields
     * are left alone so they can carry values into the next screen.
     */
    private void clearState(){
        initialized = false;
        kind = 0;
        
        subMode = 0;
        
        cursor = 0;
        itemCount = 0;
        currentText = null;
        textOffset = 6;

        lastRedrawTime = 0;
        lastScrollTime = 0;

        footerText = null;
        indexes = null;
        
        width = 0;
        top = 0;
        gap = 0;
        
        context.background = null;
        context.textLines = null;
        context.scrollOffset = 0;
        context.scrollDirection = 0;
        context.menuIcons = null;
        context.menuItems = null;
        
        icons = null;
        textImage = null;
        currentCell = null;
       
        flags = 0;
        flags |= FLAG_ALL;
        
        removeAllCommands();

        System.gc();
    }
            
    /**
     * Forces every region to be drawn on the next paint.
     */
    public final void markDirty (){
        flags |= FLAG_ALL;
    }
    
    /**
     * Adds the screen's primary command from commandFor and then one secondary command chosen by
     * kind. It runs at the end of each setup, after clearState has removed the previous screen's
     * commands.
     */
    private void updateCommands (){
        
        Command cs = commandFor();                
        
        if (cs != null){
            context.canvas.addCommand(cs);
        }
        
        switch (kind){
            case STATE_INTRO:
            case STATE_CASE_SOLVED:
            case STATE_ACCUSATION:
            case STATE_POPUP:
                break;

            case STATE_GROUP_MENU: {
                context.canvas.addCommand(context.continueCommand);
                break;
            }
                
            case STATE_NOTEBOOK:{
                context.canvas.addCommand(context.cancelCommand);
                break;
            }           

            case STATE_SUSPECTS:{
                context.canvas.addCommand(context.skipCommand);
                break;
            }
            
            default:
                context.canvas.addCommand(context.continueCommand);
                break;
        }
    }
    
    /**
     * Primary command for the current screen, also used as the pending command on FIRE. The
     * people, evidence and records lists offer it only when they have rows, and screens not listed
     * get none.
     */
    private Command commandFor(){
        Command cs = null;
        
        switch (kind){            
            case STATE_INTRO:
            case STATE_CASE_SOLVED:
            case STATE_ACCUSATION:
            case STATE_POPUP:{
                cs = context.optionCommand;
                break;
            }
                
            case STATE_GROUP_MENU:
            case STATE_NOTEBOOK:
            case STATE_LAB:
            case STATE_SUSPECTS: {
                cs = context.selectCommand;
                break;
            }
                         
            case STATE_MAP:{
                cs = context.acceptCommand;
                break;
            }            
    
            case STATE_PEOPLE:
            case STATE_EVIDENCE:
            case STATE_RECORDS:{
                if (itemCount > 0)
                    cs = context.confirmCommand;
                break;
            }
            
            default:
                break;
        }
        
        return cs;
    }
    
    /**
     * Removes every command that updateCommands can add, so that no command from the previous
     * screen remains on the canvas.
     */
    private void removeAllCommands (){
        context.canvas.removeCommand(context.continueCommand);
        context.canvas.removeCommand(context.cancelCommand);
        context.canvas.removeCommand(context.skipCommand);
        context.canvas.removeCommand(context.selectCommand);
        context.canvas.removeCommand(context.optionCommand);
        context.canvas.removeCommand(context.acceptCommand);
        context.canvas.removeCommand(context.confirmCommand);
    }

}
