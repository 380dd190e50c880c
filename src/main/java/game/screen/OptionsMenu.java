/*
 * Tracks progress through a step-based menu, using several int bitmasks plus the state of each
 * SlotGroup, and turns user actions into changes of that state. Callers drive it through onEnter,
 * applyChoice, resolveAction, advance and advanceCurrent. These mark elements reached (doneMask),
 * make items available (itemMask), raise flags (flagMask) and activate further steps. Every change
 * is logged in the history as a packed event code, which describe turns back into text.
 * activateStep keeps activeMask, packedState and activeTasks in line with the steps' index values.
 * init rebuilds everything from the resources and, through load, from two saved streams that save
 * writes back in the same field order.
 */
package game.screen;

import codec.BitUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Manages the options menu: its steps, their progress bitmasks,
 * the event history and persisting all of it.
 */
public class OptionsMenu
{
    /** The {@link Random} used for picking random choice sets. */
    public static final Random random = new Random();

    /** The index of the current step. */
    public byte stage;

    /** The {@link SlotGroup}s (steps) of the menu. */
    public SlotGroup[] steps;

    /** Bitmask of the steps which are not inactive. */
    public int activeMask;

    /** The indices of the active steps packed into nibbles,
     * positioned by the mode of each step.
     * @see OptionsMenu#extractNibble */
    public long packedState;

    /** The enabled and available slots of all steps. */
    public Slot[] activeTasks;

    /** The game instance providing resources and text formatting. */
    private final GameController game;

    /** The total number of progress bits that can be set. */
    private int totalCount;

    /** Set once the final choice was made with a complete progress. */
    public boolean finished;

    /** Whether a saved game was loaded. */
    public boolean started;

    /** Bitmask of the reached elements. */
    private int doneMask;

    /** Bitmask of the picked choices. */
    private int pickedFlags;

    /** Bitmask of the choices already progressed with. */
    private int choiceMask;

    /** Bitmask of the available items. */
    private int itemMask;

    /** Bitmask of the raised item flags. */
    private int flagMask;

    /** Configuration value persisted in the first stream. */
    public static boolean persistent = true;

    /** The history of recorded events. */
    private Vector history;

    /** A slot index to deselect on the next enter, or -1. */
    private byte pendingAction;

    /**
     * Creates the menu and loads the saved state.
     */
    public OptionsMenu(final GameController game) {
        super();
        // The game must be stored before init runs, because init reads its resources to build the
        // steps and to size totalCount.
        this.game = game;
        init(true);
    }

    /**
     * Getter for the phase.
     * @return the phase value from the resources.
     */
    public final int getPhase() {
        // Nothing here caches the value, so each call sees the second entry of the resource widths
        // table as it currently is.
        return game.resources.widths[1];
    }

    /**
     * Checks whether a certain phase applies.
     * @return {@code true} if the requested phase applies or {@code false} if not.
     * @see OptionsMenu#getPhase
     */
    public final boolean isPhase(final int index) {
        return (getPhase() == index);
    }

    /**
     * Builds the suspects' slot list from the resource suspects array, read as (step index, slot
     * index) couples. For example, pairs {2,0,5,1} yields slot 0 of step 2 followed by slot 1 of
     * step 5. Unlike activeTasks, this list is built afresh on every call and ignores the enabled
     * and available flags of the slots.
     */
    public final Slot[] getSuspects() {
        final Slot[] tasks;

        // Remember the game resources.
        final ResourceStore res;
        res = game.resources;

        // Determine the task set.
        tasks = new Slot[res.suspects.length / 2];

        // Every pair holds a step index and a slot index.
        for (int i = 0, j = 0; i < res.suspects.length; i += 2) {
            final SlotGroup step;

            // Remember the next step.
            step = steps[res.suspects[i]];

            // Remember the according slot.
            tasks[j++] = step.getSlots()[res.suspects[i + 1]];
        }

        // Send the newly created task set as return.
        return tasks;
    }

    /**
     * Calculates the progress in percent.
     * @return the progress percentage.
     */
    public final int progressPercent() {
        // Integer division truncates: with 7 of 30 possible bits set this gives 700 / 30 = 23.
        // totalCount is fixed in init as the element name count plus the first widths entry.
        return progressSum() * 100 / totalCount;
    }

    /**
     * Checks whether the progress is complete.
     * @return if we are finished.
     */
    private boolean isComplete() {
        // True once every element and every item is reached. Gates pick bit 2 in getChoices, the
        // finish in applyChoice at stage 11, and the done check of step 1.
        return (progressSum() == totalCount);
    }

    /**
     * Sums up the set bits of the available items and the reached elements.
     * @return the number of set bits.
     */
    private int progressSum() {
        // Matches totalCount: one bit per item (itemMask) and one per element (doneMask).
        return BitUtils.bitCount(itemMask) + BitUtils.bitCount(doneMask);
    }

    /**
     * Returns a random value within a range.
     * @param min - the lower bound (inclusive).
     * @param max - the upper bound (exclusive).
     * @return the {@code int} value between {@code 'min'} and {@code 'max'}.
     */
    public final int randomInRange(final int min, final int max) {
        // The remainder of nextInt can be negative, so abs folds it into 0 up to max-min-1. For
        // min 4 and max 8, nextInt % 4 lies in -3..3, abs gives 0..3, and the result is 4..7. max
        // must exceed min, or the remainder by zero throws ArithmeticException.
        return (min + Math.abs(random.nextInt() % (max - min)));
    }

    /**
     * Translate an event code into text.
     * @param code - the event code to translate.
     * @return the text for the event.
     */
    public final String describe(final int code) {
        final StringBuffer SB;
        final int type, special;
        SB = new StringBuffer();
        // Codes are laid out by recordEvent with the type in bits 16 to 23 and the value in the
        // low 16 bits. For example, recordEvent(5, 7) stores 0x00050007, giving type 5 and special
        // 7. The byte cast makes types above 0x7F negative, and those fall to the default case.
        type = (byte)(code >> 16 & 0xFF);
        special = (code & 0xFFFF);

        // Types 1 and 2 prefix an item name with one of two string resources, 3 is a plain string
        // index, 4 combines both table columns for a flag, and 5 names a step. Any other type
        // yields an empty string.
        switch (type) {
            case 0x01:
                // Type 1 is logged by unlockIfReady when its withNote argument is set; type 2 is
                // logged by reachElement for a newly reached element.
                SB.append(game.resources.strings[54]);
                SB.append(game.resources.elementNames[special]);
                break;
            case 0x02:
                SB.append(game.resources.strings[53]);
                SB.append(game.resources.elementNames[special]);
                break;
            case 0x03:
                SB.append(game.resources.strings[special]);
                break;
            case 0x04:
                final Object[] v;

                // Get the value tables.
                v = game.resources.loadGameTable();

                // Append both values for the code.
                SB.append(game.textLoader.fillPlaceholders(game.resources.strings[62],
                    new String[]{((String[])v[0])[special], ((String[])v[1])[special]}));
                break;
            case 0x05:
                // Type 5 codes are recorded by activateStep, so special is a step index into
                // steps.
                SB.append(game.textLoader.fillPlaceholders(game.resources.strings[72], new String[]{steps[special].name}));
                break;
            default:
                break;
        }

        // Send the translation.
        return SB.toString();
    }

    /**
     * The user progresses to the next step.
     */
    public final void advance() {
        // Maps the stage to a mode of 0, 1 or 2 (stage 5, 10 or 11), which is used as a bit number
        // in both pickedFlags and choiceMask. For example, at stage 10 with pick bit 1 set and
        // choice bit 1 clear, elements 11 and 12 are reached, flag 20 is raised and item 16
        // becomes available. Then choice bit 1 is set, so any later call only logs string 59.
        int mode;

        // Remember the control mode.
        mode = -1;

        // Translate the stage to modes.
        switch (stage) {
            case 10:
                mode = 1;
                break;
            case 11:
                mode = 2;
                break;
            case 5:
                mode = 0;
                break;
        }

        // The checks run in a fixed order: an unhandled stage, then an already used mode, then a
        // mode not yet picked. Only when all three pass do the stage's effects run. Each failure
        // records a note in the history instead of changing any mask.
        if (mode == -1) {
            // Add an unhandled screen note.
            recordEvent((byte)0x3, 60);
        } else if (BitUtils.isBitSet(mode, choiceMask)) {
            // We have already progressed.
            recordEvent((byte)0x3, 59);
        } else if (!BitUtils.isBitSet(mode, pickedFlags)) {
            // Add an insufficiency note.
            recordEvent((byte)0x3, ((mode == 2) ? 57 : 56));
        } else {
            // Progress to the next
            // step or phase.
            currentStep().active = true;
            // The effects run before the choice bit is set below. Because reachElement and
            // raiseFlag only act on newly set bits, repeating an effect adds no second event.
            switch (stage) {
                case 5:
                    reachElement(6);
                    reachElement(7);
                    reachElement(8);

                    activateStep((byte)8);
                    activateStep((byte)9);
                    break;
                case 10:
                    reachElement(11);
                    reachElement(12);

                    raiseFlag(20);
                    setItemBit(16);
                    break;
                case 11:
                    // Add a progression note.
                    recordEvent((byte)0x3, 58);
                    break;
            }
            // Setting the choice bit last stops every later advance at the already-progressed
            // note, so the effects above run at most once per mode. advanceCurrent also reads bit
            // 2 of this mask at stage 11.
            choiceMask = BitUtils.setBit(mode, choiceMask);
        }
    }


    /**
     * Pop (read and remove) the last element of the history.
     * @return the element. If there's none, it is zero.
     */
    public final int popHistory() {
        int SIZE, last;
        SIZE = history.size();
        // Works as a stack, so the newest event comes first. An empty history returns zero, which
        // never matches a recorded code: every recordEvent call passes an opcode of 1 to 5, so the
        // upper half is never zero.
        last = 0;

        // There are elements.
        if (SIZE > 0) {
            // Remember the newest element.
            last = ((Integer)history.lastElement()).intValue();
            // Pop (or delete) the last element.
            history.removeElementAt(SIZE - 1);
        }

        // Send the newest element as return.
        return last;
    }

    /**
     * Finds the (step) group of a slot.
     * @param slot - the slot for which the parent group
     * shall be searched.
     * @return the last found group or {@code null}.
     */
    public final SlotGroup findStep(final Slot slot) {
        SlotGroup group;
        group = null;

        // The scan does not stop at a match, so if a slot belonged to several groups, the last one
        // in steps order would be returned. A slotIndex of -1 means the slot is not in that group.
        for (int i = 0; i < steps.length; i++) {
            // Check if this group contains the slot of
            // interest.
            if (steps[i].slotIndex(slot) != -1) {
                group = steps[i];
            }
        }

        // Send (possibly {@code null}) as return.
        return group;
    }

    /**
     * Get the prompt for the next dialog.
     * @return the dialog text or {@code null}.
     */
    public final String getPrompt() {
        final Object[] o;

        // No dialog if this element was not
        // yet reached.
        if (!BitUtils.isBitSet(10, doneMask)) {
            return null;
        }

        // Raising flag 19 here means that merely asking for the prompt logs a type 4 event. This
        // happens only on the first call, because raiseFlag ignores a flag that is already set.
        raiseFlag(19);

        // Return the prompt.
        o = game.resources.loadGameTable();
        // The returned text is the second-column table entry with the same number as the flag just
        // raised.
        return ((String[])o[1])[19];
    }

    /**
     * Get the prompt for the alternate dialog.
     * @return the dialog text or {@code null}.
     */
    public final String getAlternatePrompt() {
        // A step index moves from 0 (inactive) to 1 in activateStep, and from 1 to 2 in onEnter. A
        // value of 2 therefore means step 10 has already been entered once.
        if (steps[10].index == 2) {

            // Advance to the next step.
            activateStep((byte)11);
            // Every call repeats these two steps, but activateStep and raiseFlag act only the
            // first time, so later calls just return the text.
            raiseFlag(16);
            final Object[] o;
            // Return the prompt.
            o = game.resources.loadGameTable();
            return ((String[])o[1])[16];
        }

        return null;
    }

    /**
     * Updates the picked choices and returns their names.
     * @return the names of the picked choices.
     */
    public final String[] getChoices() {
        // Pick bits 0, 1 and 2 follow whether steps 5, 10 and 11 have been entered. Bit 2 also
        // requires complete progress. No bit is ever cleared except by init, and the result is
        // null while no bit is set.
        if (steps[5].index == 2) {
            pickedFlags = BitUtils.setBit(0, pickedFlags);
        }

        if (steps[10].index == 2) {
            pickedFlags = BitUtils.setBit(1, pickedFlags);
        }

        if (steps[11].index == 2 && isComplete()) {
            pickedFlags = BitUtils.setBit(2, pickedFlags);
        }

        // Answer with the picked
        // choices.
        return filterByMask(game.resources.choiceNames, pickedFlags);
    }

    /**
     * Collects the available items.
     * @return the item numbers with the flag bit at bit 8, or {@code null} if there are none.
     */
    public final short[] getIndices() {
        final int COUNT;
        short[] codes;

        // Count the values.
        COUNT = BitUtils.bitCount(itemMask);

        // Each available item i is encoded as i, plus 256 when flag bit i is raised. For example,
        // with item bits 3 and 16 set and flag 16 raised, the result is {3, 272}. The array is
        // sized by the bit count and filled in ascending item order.
        codes = null;
        if (COUNT > 0) {

            // Initialize collector for values.
            codes = new short[COUNT];

            for (int i = 0, j = 0; i < game.resources.widths[0]; i++) {
                final short code;
                final int flagged;
                // Check if the item is available.
                if (!BitUtils.isBitSet(i, itemMask)) {
                    continue;
                }
                code = (short)i;
                // Bool to integer conversion.
                flagged = (BitUtils.isBitSet(i, flagMask)) ? 0x1 : 0x0;
                codes[j++] = (short)(code + (flagged << 8));
            }

            // Send the list of values.
            return codes;
        }

        // Otherwise (there are no values) send {@code null} as return.
        return codes;
    }

    /**
     * Get a text for one of the available items.
     * @param index - the position among the available items.
     * @return the item text.
     */
    public final String describeItem(final int index) {
        final int VALUE;
        final Object[] o;

        // The real number of the item.
        VALUE = BitUtils.indexOfSetBit(index, itemMask);

        o = game.resources.loadGameTable();

        // Message lines are separated by
        // a string.
        final StringBuffer sb = new StringBuffer(((String[])o[0])[VALUE]).append(".\n***\n");
        // Append one of the two text variations.
        if (BitUtils.isBitSet(VALUE, flagMask)) {
            sb.append(game.textLoader.fillPlaceholders(game.resources.strings[63], new String[]{((String[])o[1])[VALUE]}));
        } else {
            sb.append(game.resources.strings[61]);
        }

        // Send the text.
        return sb.toString();
    }

    /**
     * Returns one row of four texts.
     * @return the texts of the row.
     */
    public final String[] getRow(final int row) {
        final String[] v, texts;

        v = game.resources.getMenuItems();

        texts = new String[4];
        // Rows are consecutive runs of four in the flat row array, so row r copies entries 4r to
        // 4r+3. For example, row 3 covers entries 12 to 15.
        System.arraycopy(v, row * texts.length, texts, 0, texts.length);

        // Fetching row 3 has side effects: step 4 is activated and flag 6 raised, each only on the
        // first time.
        if (row == 3) {
            activateStep((byte)4);
            raiseFlag(6);
        }

        // Send the row.
        return texts;
    }

    /**
     * Returns the name of a reached element.
     * @return the name, or a special text past the last element.
     */
    public final String getLabel(final int index) {
        final int menuIndex;

        // There's a special text past
        // the last element.
        if (index >= getCount()) {
            return game.resources.strings[68];
        }

        // Determine the real item index.
        menuIndex = BitUtils.indexOfSetBit(index, doneMask);

        return game.resources.elementNames[menuIndex];
    }

    /**
     * @return the number of reached elements.
     */
    public final int getCount() {
        return BitUtils.bitCount(doneMask);
    }

    /**
     * @return the names of the reached elements.
     */
    public final String[] getNames() {
        return filterByMask(game.resources.elementNames, doneMask);
    }

    /**
     * Applies a reached element to a slot and picks the answering choice set.
     * @param index the position among the reached elements.
     * @param slot of interest.
     * @return the choice set.
     */
    public final String[] resolveAction(final int index, final Slot slot) {
        final int VALUE;
        int factor;

        factor = -1;

        // Determine the real item index.
        VALUE = BitUtils.indexOfSetBit(index, doneMask);
        // Branch according to the phase.
        switch (stage) {

            case 5:
                if (slot == currentStep().getSlots()[0]) {
                    switch (VALUE) {
                        case 0x3:
                            factor = 2;
                            slot.setFlag(VALUE);
                            break;
                        case 0x4:
                            factor = 3;
                            slot.setSecondaryIndex(0x1);
                            slot.setFlag(VALUE);
                            break;
                        case 0xa:
                            factor = 4;
                            slot.setSecondaryIndex(0x2);
                            slot.setFlag(VALUE);
                            break;
                    }
                }
                break;
            case 6:
                if (slot == currentStep().getSlots()[0]) {
                    switch (VALUE) {
                        case 0x9:
                            factor = 7;
                            slot.setSecondaryIndex(0x1);
                            slot.setFlag(VALUE);

                            break;
                    }
                }
                break;
            case 9:
                if (slot == currentStep().getSlots()[0]) {
                    switch (VALUE) {
                        case 0x4:
                            factor = 5;
                            slot.setSecondaryIndex(0x1);
                            slot.setFlag(VALUE);

                            break;
                    }
                }
                break;
            case 4:
                switch (VALUE) {
                    case 0x3:
                        factor = 1;
                        slot.setPrimaryIndex(0x1);
                        slot.setFlag(VALUE);
                        break;
                }
                break;
            case 8:
                switch (VALUE) {
                    case 0x6:
                        // When setFlag returns false, the last choice set is used instead, and
                        // nothing is reached or raised.
                        if (slot.setFlag(VALUE)) {
                            factor = 6;
                            reachElement(9);
                            raiseFlag(10);
                            slot.setFlag(VALUE);
                        } else {
                            factor = game.resources.responses.length - 1;
                        }
                        break;
                }
                break;
            case 3:
                switch (VALUE) {
                    case 0x0:
                    case 0x1:
                    case 0x2:
                    case 0x5:
                    case 0x7:
                    case 0xa:
                    case 0xb:
                    case 0xc:
                        // On success at stage 3, unlockIfReady is called with withNote false, so a
                        // raised flag is logged without the type 1 item note. When setFlag returns
                        // false, the second-to-last choice set is used.
                        if (slot.setFlag(VALUE)) {
                            factor = 0;
                            unlockIfReady(VALUE, false);
                        } else {
                            factor = game.resources.responses.length - 2;
                        }
                        break;
                }
                break;
        }

        // Pick a random choice set if none was determined.
        if (factor == -1) {
            factor = randomInRange(game.resources.responses.length - 6,
                    game.resources.responses.length - 2);
        }

        return game.resources.responses[factor];
    }

    /**
     * @return the number of active steps.
     */
    public final int getProgress() {
        return BitUtils.bitCount(activeMask);
    }

    /**
     * @return the active step at the given position.
     */
    public final SlotGroup stepAt(final int index) {
        // Maps a position among the active steps to the real step index, using the bits of
        // activeMask.
        return steps[BitUtils.indexOfSetBit(index, activeMask)];
    }

    /**
     * Extract a nibble from the packed state.
     * @param index - the nibble within the 16-bit word.
     * @param word - the 16-bit word.
     * @return the 4-bit value.
     */
    public final byte extractNibble(final int index, final int word) {
        // word << 4 selects a 16-bit word and index << 2 a nibble within it. For example, word 1
        // and index 2 shift right by 16, keep 16 bits, shift right by 8 and keep 4 bits, which
        // reads bits 24 to 27. The short cast can sign-extend, but the final & 0xF removes that.
        return (byte)(((short)(packedState >>> (word << 4) & 0xFFFFL) >>> (index << 2)) & 0xF);
    }

    /**
     * Search the nibble holding the current stage.
     * @return the word index in the upper and the nibble index in the lower 16 bits, or zero.
     */
    public final int findSlot() {
        // Scans all 16 nibbles from the lowest and stops at the first one equal to the stage. The
        // result splits that position into a word and a nibble within the word: nibble 6 gives
        // word 1, nibble 2, returned as 0x00010002. No match returns 0, which is the same value as
        // a match in nibble 0.
        for (int i = 0; i < 0x10; i += 1) {
            if ((packedState >>> (i << 2) & 0xF) == stage) {
                final int index;
                // Four nibbles per word.
                index = i >> 2;
                return index << 16 | i - (index << 2);
            }
        }
        return 0;
    }


    /*
     * Initialization and persisting methods.
     */

    /**
     * Resets the menu and optionally loads the saved state.
     */
    public final void init(final boolean init) {
        // Count the items.
        totalCount = game.resources.elementNames.length + game.resources.widths[0];

        steps = null;
        // Initialize the active state.
        started = finished = false;
        // Initialize the bitmasks.
        doneMask = pickedFlags = choiceMask = itemMask = flagMask = 0;
        // Every mask and the history are reset before the steps are rebuilt, so a reload never
        // mixes old progress with new steps.
        history = new Vector(0x5, 0x1);
        pendingAction = -1;

        // Requests a garbage collection after the old steps and history have been dropped, before
        // buildConfigs allocates new ones.
        System.gc();

        steps = game.resources.buildConfigs();

        // Eventually load a game.
        if (init) {
            // load runs after buildConfigs because it reads each step's group data into the freshly
            // created steps.
            load();
        }

        // Activate the first group.
        activateStep((byte)0);
        updatePackedState();
        refreshActiveTasks();
    }

    /**
     * Loads the saved state.
     */
    private void load() {
        DataInputStream dis;
        dis = null;

        try {
            // Load the configuration.
            dis = game.resources.readRecord(1);

            persistent = dis.readBoolean();

            // Close previous stream.
            dis.close();
            dis = null;

            dis = game.resources.readRecord(2);

            // Remember the state.
            started = dis.readBoolean();

            // Eventually load this game.
            if (started) {
                // The read order must match save exactly: stage, the five masks, each step's group
                // data in steps order, then a one-byte count followed by that many history codes.
                stage = dis.readByte();
                doneMask = dis.readInt();
                pickedFlags = dis.readInt();
                choiceMask = dis.readInt();
                itemMask = dis.readInt();
                flagMask = dis.readInt();

                for (int i = 0; i < steps.length; i++) {
                    // Read the step.
                    steps[i].readGroup(dis);
                }

                final byte LENGTH;
                LENGTH = dis.readByte();

                for (int i = 0; i < LENGTH; i++) {
                    history.addElement(new Integer(dis.readInt()));
                }
            }
        } catch (final Throwable e) {
            // Output the last exception.
            e.printStackTrace();
            // Any read failure, including a missing or short stream, becomes an
            // IllegalStateException. Because load runs from the constructor, that exception
            // escapes from new OptionsMenu.
            throw new IllegalStateException(e.toString());
        } finally {
            // Close the stream.
            try {
                // If a stream failed to open, dis is still null here. The NullPointerException
                // from close is caught by the empty handler, so the exception from the try block
                // is the one that propagates.
                dis.close();
            } catch (Exception handleAll) {
            }
        }
    }

    /**
     * Saves the current state.
     */
    public final void save() {
        ByteArrayOutputStream baos;

        try {
            baos = new ByteArrayOutputStream();

            // The single byte 1 or 0 is what readBoolean in load expects back from stream 1.
            baos.write(persistent ? 1 : 0);

            game.resources.writeRecord(baos.toByteArray(), 1);

            // The same buffer is reused for stream 2. reset empties it so the setting byte does
            // not lead the game data.
            baos.reset();

            final DataOutputStream dos;
            dos = new DataOutputStream(baos);

            // Write the data into the serial array.
            dos.writeBoolean(started);
            // The fields are written in exactly the order load reads them back; changing one side
            // without the other shifts every following value.
            dos.writeByte(stage);
            dos.writeInt(doneMask);
            dos.writeInt(pickedFlags);
            dos.writeInt(choiceMask);
            dos.writeInt(itemMask);
            dos.writeInt(flagMask);

            for (int i = 0; i < steps.length; i++) {
                // Save the current content.
                steps[i].writeGroup(dos);
            }

            final int LENGTH;
            LENGTH = history.size();
            // The history length is stored in a single byte, matching the readByte in load.
            dos.writeByte(LENGTH);

            for (int i = 0; i < LENGTH; i++) {
                dos.writeInt(((Integer)history.elementAt(i)).intValue());
            }

            game.resources.writeRecord(baos.toByteArray(), 2);
        }
        catch (final Throwable e) {
            // Output the last exception.
            e.printStackTrace();
            // Failures surface as IllegalStateException, as in load.
            throw new IllegalStateException(e.toString());
        }
    }


    /*
     * Utility methods.
     */

    /**
     * Unlocks flags for the current stage and hands the current step to the resources.
     * @return the current {@link SlotGroup}.
     */
    public final SlotGroup advanceCurrent() {
        final SlotGroup step;

        // Remember the current step.
        step = currentStep();

        // At each listed stage, tries to turn a reached and flagged element into a raised table
        // flag. Because withNote is true, both a type 4 and a type 1 event are logged the first
        // time.
        // At stage 11, the first slot also gets primary index 1 once mode 2 has progressed in
        // advance.
        switch (stage) {
            case 5:
                unlockIfReady(0, true);
                break;
            case 10:
                unlockIfReady(2, true);
                break;
            case 1:
            case 8:
                unlockIfReady(7, true);
                break;
            case 7:
                unlockIfReady(1, true);
                break;
            case 11:
                unlockIfReady(11, true);
                unlockIfReady(12, true);

                if (BitUtils.isBitSet(2, choiceMask)) {
                    step.getSlots()[0].setPrimaryIndex(1);
                }
                break;
        }

        // The resources are notified after the flags above, so they see the updated state of the
        // step.
        game.resources.populateEntries(step);

        return step;
    }

    /**
     * @return the step of the current stage.
     */
    public final SlotGroup currentStep() {
        return steps[stage];
    }


    /**
     * Called on entering the current step. Activates
     * following steps depending on the stage.
     */
    public final void onEnter() {
        final SlotGroup currentGroup;

        // Remember the current step.
        currentGroup = currentStep();

        // Checks of currentGroup.index == 1 below mean the step is being entered for the first
        // time, because the index is moved to 2 at the end of this method.
        switch (stage) {
            case 0:
                // Step 1 opens only when it is still inactive and exactly seven item bits are set.
                // The current group is deselected before the activation.
                if (steps[1].index == 0 && BitUtils.bitCount(itemMask) == 7) {
                    currentGroup.deselectAll();

                    activateStep((byte)1);
                }
                break;
            case 1:
                if (currentGroup.index == 1) {
                    activateStep((byte)2);
                    activateStep((byte)3);
                }
                break;
            case 5:
                // pendingAction is set by applyChoice at stage 5 (action 9 on the first slot). The
                // deselect is deferred to this enter, and it runs after steps 6 and 7 have been
                // activated.
                if (pendingAction != -1) {
                    activateStep((byte)6);
                    activateStep((byte)7);
                    currentStep().deselect(pendingAction);

                    // Reset.
                    pendingAction = -1;
                }
                break;
            case 10:
                if (currentGroup.index == 1) {
                    steps[2].getSlots()[0].setSecondaryIndex(0x1);
                }
                break;
            case 4:
                // Promotes the first slot from primary index 1, which resolveAction sets at stage
                // 4, to 2 once its state count reaches nine.
                if (currentGroup.getSlots()[0].primaryIndex == 0x1 &&
                    currentGroup.getSlots()[0].stateCount() == 0x9) {
                    currentGroup.getSlots()[0].setPrimaryIndex(2);
                }
                break;
            case 8:
                if (currentGroup.index == 1) {
                    enableSlots(1, steps[7]);
                }
                break;
        }

        // This marks the step as entered, which getAlternatePrompt and getChoices test for as
        // index 2. The reset runs on every enter, after the stage logic above.
        if (currentGroup.index == 1) {
            currentGroup.index = 2;
        }
        currentGroup.reset();
    }


    /**
     * Applies a choice made in a slot.
     * @return the item labels for the state, or {@code null}.
     */
    public final String[] applyChoice(final int state, final Slot slot) {
        final int action;
        final SlotGroup currentGroup;
        int factor;

        factor = -1;

        // Remember the current step.
        currentGroup = currentStep();
        // The slot turns the picked entry into an action number. The cases below compare that
        // action, and a matched action also becomes the factor.
        action = slot.pickIndex(state);

        switch (stage) {
            case 0:
                // Action 2 on the first slot reaches element 1. Any other slot or action falls
                // through to the checks for the second and third slots.
                if (slot == currentGroup.getSlots()[0] && action == 0x2) {
                    factor = action;
                    reachElement(1);
                } else {
                    if (slot == currentGroup.getSlots()[1]) {
                        switch (action) {
                            case 0x2:
                                setItemBit(6);
                                factor = action;
                                break;
                        }

                        switch (action) {
                            case 0x3:
                                factor = action;
                                reachElement(0);
                                break;
                            case 0x4:
                                factor = action;
                                reachElement(2);
                                break;
                        }
                    } else {
                        if (slot == currentGroup.getSlots()[2]) {
                            switch (action) {
                                case 0x0:
                                    factor = action;
                                    setItemBit(1);
                                    break;
                                case 0x1:
                                    factor = action;
                                    setItemBit(2);
                                    break;
                                case 0x2:
                                    factor = action;
                                    setItemBit(0);
                                    break;
                            }
                        }
                    }
                }
                break;
            case 2:
                switch (action) {
                    case 0x1:
                        factor = action;

                        reachElement(5);
                        break;
                    case 0x3:
                        factor = action;

                        reachElement(3);
                        break;
                    case 0x5:
                        factor = action;
                        raiseFlag(0);
                        break;
                }
                break;
            case 4:
                switch (action) {
                    case 0x5:
                        factor = action;
                        activateStep((byte)5);
                        break;
                    case 0x6:
                        factor = action;
                        raiseFlag(7);
                        break;
                    case 0x8:
                        factor = action;
                        reachElement(4);
                        break;
                }
                break;
            case 5:
                if (slot == currentGroup.getSlots()[0]) {
                    switch (action) {
                        case 0x4:
                            factor = action;
                            activateStep((byte)6);
                            break;
                        case 0x5:
                            factor = action;
                            activateStep((byte)7);
                            break;
                        case 0x9:
                            factor = action;
                            // Applied on the next enter.
                            pendingAction = 0;
                            break;
                    }
                } else {
                    if (slot == currentGroup.getSlots()[1]) {
                        switch (action) {
                            case 0x1:
                                factor = action;
                                raiseFlag(1);
                                break;
                        }
                    }
                }
                break;
            case 6:
                if (slot == currentGroup.getSlots()[0]) {
                    switch (action) {
                        case 0x1:
                            factor = action;
                            raiseFlag(9);
                            break;
                        case 0x5:
                            factor = action;
                            raiseFlag(15);
                            break;
                    }
                } else {
                    if (slot == currentGroup.getSlots()[1]) {
                        switch (action) {
                            case 0x0:
                                factor = action;
                                setItemBit(13);
                                break;
                        }
                    }
                }
                break;
            case 7:
                if (slot == currentGroup.getSlots()[0]) {
                    switch (action) {
                        case 0x1:
                            factor = action;
                            setItemBit(14);
                            break;
                        case 0x5:
                            factor = action;
                            activateStep((byte)10);
                            break;
                    }
                } else {
                    if (slot == currentGroup.getSlots()[1]) {
                        if (BitUtils.isBitSet(14, itemMask)) {
                            raiseFlag(14);
                            // Flag 14 is raised whenever item 14 is available, whatever the
                            // action. A state bit is recorded only while the slot's state count is
                            // zero.
                            if (slot.stateCount() == 0) {
                                factor = action;
                            }
                        }
                    }
                }
                break;
            case 8:
                if (slot == currentGroup.getSlots()[0]) {
                    switch (action) {
                        case 0x1:
                            if (BitUtils.isBitSet(13, itemMask)) {
                                factor = action;
                                raiseFlag(13);
                            }
                            break;
                    }
                }
                break;
            case 9:
                if (slot == currentGroup.getSlots()[0]) {
                    switch (action) {
                        case 0x0:
                            factor = action;
                            raiseFlag(11);
                            break;
                        case 0x4:
                            factor = action;
                            steps[7].getSlots()[0].setSecondaryIndex(0x1);
                            setItemBit(20);
                            break;
                    }
                } else {
                    if (slot == currentGroup.getSlots()[1]) {
                        switch (action) {
                            case 0x0:
                                factor = action;
                                reachElement(10);
                                break;
                        }
                    }
                }
                break;
            case 11:
                // The menu finishes only on action 5 when every progress bit is set; otherwise the
                // choice leaves no state bit.
                if (action == 0x5 && isComplete()) {
                    // Set the finish flag.
                    finished = true;
                    factor = action;
                }
                break;
        }

        // Set the state bit of the slot.
        if (factor != -1) {
            slot.setStateBit(factor);
        }

        // A state equal to pickCount is the extra last entry that nextIndex and nameFor add, and
        // it has no item labels, so null is returned.
        if (state < slot.pickCount()) {
            return slot.getItemLabels(state);
        }

        return null;
    }

    /**
     * Checks whether a step is done.
     * @return {@code true} if the step is done.
     */
    public final boolean isStepDone(final SlotGroup group) {
        boolean done;

        done = false;

        // Step 1 is done only when all three pick bits are set and progress is complete. Every
        // other step decides through its own isSatisfied.
        if (group == steps[1]) {
            done = BitUtils.bitCount(pickedFlags) == 3 && isComplete();
        } else {
            done = group.isSatisfied();
        }

        return done;
    }


    /**
     * @return the number of entries for the slot, including the extra last one.
     */
    public final int nextIndex(final Slot slot) {
        return slot.pickCount() + 1;
    }

    /**
     * Returns the label of an entry of the slot.
     * @return the label text.
     */
    public final String nameFor(final int index, final Slot slot) {
        // Index pickCount is the extra last entry that nextIndex counts, and it shows string 73
        // instead of a slot label.
        if (index == slot.pickCount()) {
            // The extra last entry.
            return game.resources.strings[73];
        }

        // Send the text.
        return slot.getItemLabel(index);
    }

    /**
     * Collects the elements of a list whose bits are set in a mask.
     * @param list - the texts.
     * @param mask - the bitmask.
     * @return the collected array, or {@code null} if no bit is set.
     */
    private String[] filterByMask(final String[] list, final int mask) {
        final int LENGTH;
        String[] data;

        LENGTH = BitUtils.bitCount(mask);

        data = null;

        // Collects list entries in ascending bit order. For example, list {a,b,c,d} with mask
        // 0b1010 gives {b,d}. An empty mask returns null rather than an empty array.
        if (LENGTH > 0) {
            data = new String[LENGTH];

            for (int i = 0, k = 0; i < list.length; i++) {
                if (BitUtils.isBitSet(i, mask)) {
                    data[k++] = list[i];
                }
            }
            return data;
        }

        return data;
    }

    /**
     * Activates a step if it is still inactive.
     */
    private void activateStep(final byte step) {
        final SlotGroup group;

        group = steps[step];

        // The referenced step is inactive.
        if (group.index == 0) {
            group.index = 1;

            updatePackedState();

            if (step != 0x0) {
                // Add a progression note.
                recordEvent((byte)5, step);
            }

            // Activating step 6 also makes item 9 available.
            if (step == 6) {
                setItemBit(9);
            }

            // Enable the associated slots.
            if (step == 0x7) {
                enableSlots(0, group);
            } else {
                enableSlots(-1, group);
            }
        }
    }

    /**
     * Rebuilds {@link #activeMask} and {@link #packedState} from the steps.
     */
    private void updatePackedState() {
        // Reset the state.
        packedState = -1;

        // The reset to -1 leaves every nibble not claimed by an active step at 0xF. Each active
        // step writes its own index into the nibble numbered by its mode, and a later step with
        // the same mode overwrites an earlier one.
        activeMask = 0;
        for (byte i = 0; i < steps.length; i++) {
            if (steps[i].index != 0) {
                activeMask = BitUtils.setBit(i, activeMask);
                packedState = packState(packedState, i, steps[i].mode * 4);
            }
        }
    }

    /**
     * Writes a nibble into the packed data.
     * @param data - the packed data.
     * @param value - the value of the nibble.
     * @param position - the bit position of the nibble.
     * @return the new packed data.
     */
    private long packState(final long data, final byte value, final int position) {
        // For example, data -1, value 3 and position 8 clears bits 8 to 11 and ORs in 3 << 8,
        // giving ...F3FF. The value must be below 16, or its upper bits spill into the next
        // nibble.
        // Clear the nibble and merge the new value.
        return data & ~(0xFL << position) | (long)value << position;
    }

    /**
     * Refreshes the list of slots which are
     * enabled and available.
     */
    private void refreshActiveTasks() {
        // Starts from null, so when no slot is both enabled and available the field stays null
        // instead of holding an empty array.
        activeTasks = null;

        final Vector v = new Vector(18);

        for (int i = 0; i < steps.length; i++) {
            final Slot[] range;
            range = steps[i].getSlots();

            // Groups without slots are skipped. Slots are collected in step order, then slot
            // order.
            if (range != null) {
                for (int j = 0; j < range.length; j++) {
                    if (range[j].enabled && range[j].available) {
                        v.addElement(range[j]);
                    }
                }
            }
        }

        // Store data within the array.
        if (v.size() > 0) {
            activeTasks = new Slot[v.size()];
            v.copyInto(activeTasks);
        }
    }

    /**
     * Turns a reached element that is also flagged on the first slot of step 3 into a table flag
     * index. Some elements also need a step to be active, and elements 5, 7 and 10 need a partner
     * element: 5 and 10 together give flag 8. The events are logged only when updateFlag reports a
     * newly raised bit. withNote adds the type 1 note for the element.
     */
    private final void unlockIfReady(final int flag, final boolean withNote) {
        if (canUnlock(flag)) {
            int index;
            index = -1;

            switch (flag) {
                case 0:
                    if (steps[5].index != 0) {
                        index = 3;
                    }
                    break;
                case 1:
                    if (steps[7].index != 0) {
                        index = 4;
                    }
                    break;
                case 2:
                    if (steps[10].index != 0) {
                        index = 5;
                    }
                    break;
                case 5:
                    if (canUnlock(10)) {
                        index = 8;
                    }
                    break;
                case 7:
                    if (canUnlock(10)) {
                        index = 12;
                    }
                    break;
                case 10:
                    if (canUnlock(5)) {
                        index = 8;
                    }
                    break;
                case 11:
                    if (steps[11].index != 0) {
                        index = 17;
                    }
                    break;
                case 12:
                    if (steps[11].index != 0) {
                        index = 18;
                    }
                    break;
            }

            // Only record if the flag was newly raised.
            if (index != -1 && updateFlag(index)) {
                recordEvent((byte)4, index);
                if (withNote) {
                    recordEvent((byte)1, flag);
                }
            }
        }
    }

    /**
     * Checks whether the element is reached and flagged in the first slot of step 3.
     */
    private final boolean canUnlock(final int flag) {
        // The flag number serves both as a doneMask bit and as the flag that resolveAction stores
        // on the first slot of step 3.
        return (BitUtils.isBitSet(flag, doneMask) && steps[3].getSlots()[0].hasFlag(flag));
    }

    /**
     * Activates one slot or all slots of a group and refreshes the active tasks.
     */
    private final void enableSlots(final int index, final SlotGroup group) {
        // An index of -1 means all slots. activeTasks is rebuilt after either kind of change.
        if (index == -1) {
            group.activateAll();
        } else {
            group.activate(index);
        }
        refreshActiveTasks();
    }

    /**
     * Raises an item flag and records it if it was newly raised.
     */
    private final void raiseFlag(final int flag) {
        // The event is logged only when the flag is newly raised, so repeated calls do nothing.
        if (updateFlag(flag)) {
            // Add a progression note.
            recordEvent((byte)4, flag);
        }
    }

    /**
     * Sets a bit of {@link #flagMask}.
     * @return if this flag was changed.
     */
    private final boolean updateFlag(final int flag) {
        int before;
        before = flagMask;

        // Compares the mask before and after, so the result is true only when the bit was clear
        // before this call.
        flagMask = BitUtils.setBit(flag, flagMask);

        return (before != flagMask);
    }

    /**
     * Set the bit for an item.
     */
    private final void setItemBit(final int flag) {
        itemMask = BitUtils.setBit(flag, itemMask);
    }

    /**
     * Marks an element as reached and makes the according items available.
     */
    private final void reachElement(final int index) {
        final int before;
        before = doneMask;

        // Sets the element's bit in doneMask. Everything below happens only on the first call
        // for an element.
        doneMask = BitUtils.setBit(index, doneMask);

        // Only act if the element was newly reached.
        if (before != doneMask) {
            // Add a progression note.
            recordEvent((byte)0x2, index);

            // Each reached element makes one item available, and element 5 also raises flag 2.
            // Element 4 has no case, so it only adds to the progress count.
            switch (index) {
                case 0x0:
                    setItemBit(3);
                    break;
                case 0x1:
                    setItemBit(4);
                    break;
                case 0x2:
                    setItemBit(5);
                    break;
                case 0x3:
                    setItemBit(7);
                    break;
                case 0x5:
                    raiseFlag(2);
                    setItemBit(8);
                    break;
                case 0x6:
                    setItemBit(10);
                    break;
                case 0x7:
                    setItemBit(12);
                    break;
                case 0x8:
                    setItemBit(11);
                    break;
                case 0x9:
                    setItemBit(15);
                    break;
                case 0xA:
                    setItemBit(19);
                    break;
                case 0xB:
                    setItemBit(17);
                    break;
                case 0xC:
                    setItemBit(18);
                    break;
            }
        }
    }

    /**
     * Records an event in the history. The event type is kept in the
     * upper 16 bits, the value in the lower 16 bits.
     */
    private final void recordEvent(final byte opCode, final int value) {
        // The opcode goes into the upper half and the value, masked to 16 bits, into the lower
        // half. For example, opcode 4 with value 19 gives 0x00040013, which describe reads back as
        // type 4, special 19.
        history.addElement(new Integer((opCode << 0x10) + (value & 0xFFFF)));
    }

}
