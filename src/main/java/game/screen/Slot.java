/*
 * Holds one slot's layout decoded from a byte header, its label arrays and three bit masks for
 * flags, states and the picked label range. stateBits gives how many labels each state owns;
 * recomputePicked turns the primary and secondary state indices into a mask of those labels'
 * positions, which pickIndex and the label getters read. pickedBits is never saved, so it is
 * rebuilt after every selection change or state read.
 */
package game.screen;

import codec.BitUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A slot: its layout header, its item labels and its saved state.
 */
public class Slot {

	// Selected item and the secondary selection (-1 when unused)
	public byte primaryIndex;
	private byte secondaryIndex = -1;

	// Total amount of items represented by this slot
	public int labelTotal;
	public byte stateBits[];
	public String labels[];
	public String[][] itemLabels;

	private int flagMask;
	private int stateMask;
	private int pickedBits;
	
	// Columns of the icon and the picture in the character sheet
	public int iconColumn, pictureColumn;
	// First label index in the questions, clue flags and state bits needed
	public int firstLabel, flagsNeeded;
	public int statesNeeded;
	public boolean enabled;

	public String iconPath;
	
	public String name;
	public String caption;
	public String text;
	public String description;
	public String hint;

	public boolean loaded;
	public boolean available;
	
	public final String[] getItemLabels(int idx) {
		return itemLabels[pickIndex(idx)];
	}
	
	public final void setStateBit(int idx) {
		stateMask = BitUtils.setBit(idx, stateMask);
	}
	
	public final int pickCount() {
		return BitUtils.bitCount(pickedBits);
	}
	
	/**
	 * Returns the label for the item in 'idx' index
	 */
	public final String getItemLabel(int idx) {
		return labels[pickIndex(idx)];
	}
	
	/**
	 * Maps the idx-th picked label to its absolute label index; if fewer than idx + 1 bits are
	 * picked the result is 0.
	 */
	public final int pickIndex(int idx) {
		return BitUtils.indexOfSetBit( idx, pickedBits );
	}
	
	public final int stateCount() {
		return BitUtils.bitCount(stateMask);
	}
	
	public final int flagCount() {
		return BitUtils.bitCount(flagMask);
	}
	
	public final void clearLabels() {
		labels = null;
		itemLabels = null;
	}
	
	/**
	 * Sizes both arrays by labelTotal, so decodeHeader must have run first.
	 */
	public final void allocateLabels() {
		labels = new String[labelTotal];
		itemLabels = new String[labelTotal][];
	}
	
	/**
	 * Returns true only when the flag was newly set; a repeat call returns false.
	 */
	public final boolean setFlag(int idx) {
		if ( !hasFlag( idx) ) {
			flagMask = BitUtils.setBit(idx, flagMask);
			return true;
		}
		return false;
	}
	
	public final boolean hasFlag(int idx) {
		return BitUtils.isBitSet(idx,flagMask);
	}
	
	/**
	 * Walks the states keeping a running start offset. For stateBits {2, 3, 1} with primary 1 and
	 * secondary -1, state 1 starts at bit 2 and gets mask 0x1C, so the picked labels are 2, 3 and
	 * 4.
	 */
	private final void recomputePicked() {
		// Recompute our picked bits
		pickedBits = 0;
		int initialBits = 0;
		for ( int i=0 ; i<stateBits.length ; initialBits += stateBits[i], i++ ) {
			if ( i == primaryIndex || i == secondaryIndex ) {
				pickedBits |= BitUtils.bitMask(stateBits[i],initialBits);			
			}
		}
	}
	
	/**
	 * Only the upper bound is checked; the value is stored as a byte.
	 */
	public final void setPrimaryIndex(int primaryIndex) {
		if ( primaryIndex >= stateBits.length )
			throw new IllegalArgumentException();
		
		this.primaryIndex = (byte) primaryIndex;
		recomputePicked();
	}

	public final void setSecondaryIndex(int secondaryIndex) {
		if ( secondaryIndex >= stateBits.length )
			throw new IllegalArgumentException();
		
		this.secondaryIndex = (byte) secondaryIndex;
		recomputePicked();		
	}

	// [ 1 byte ] icon column
	// [ 1 byte ] picture column
	// [ 1 byte ] Enabled?
	public static final int decodeHeader(byte data[], int offset, Slot result) {
		int originalOffset = offset;
		result.iconColumn = (data[offset++]);
		result.pictureColumn = (data[offset++]);
		result.enabled = ((data[offset++] )== 1 );

		// After the three fixed bytes come a state count, one label count per state (summed into
		// labelTotal) and three single bytes; the return value is 7 + stateCount.
		byte stateCount = data[offset++];
		
		result.stateBits = new byte[stateCount];
		for ( int i=0 ; i<stateCount ; i++ ) {
			result.stateBits[i] = data[offset++];
			result.labelTotal += result.stateBits[i];
		}
		
		result.firstLabel = data[offset++];
		result.flagsNeeded = data[offset++];
		result.statesNeeded = data[offset++];
		
		result.recomputePicked();
		
		result.loaded = true;
		
		return offset - originalOffset;
	}
	
	public final void writeState(DataOutputStream dos) {
		try {
			dos.writeBoolean(loaded);
			dos.writeBoolean(available);
			dos.writeByte(primaryIndex);
			dos.writeByte(secondaryIndex);
		
			dos.writeInt(flagMask);
			dos.writeInt(stateMask);
		} catch ( Exception e ) {
			throw new IllegalArgumentException(e.toString());
		}
	}
	
	/**
	 * Reads in the same order writeState writes, 12 bytes in total, and needs stateBits already
	 * decoded because recomputePicked walks it.
	 */
	public final void readState(DataInputStream dis) {
		try {
			loaded = dis.readBoolean();
			available = dis.readBoolean();
			primaryIndex = dis.readByte();
			secondaryIndex = dis.readByte();
			flagMask = dis.readInt();
			stateMask = dis.readInt();
			recomputePicked();
		} catch ( Exception e ) {
			throw new IllegalArgumentException(e.toString());
		}
	}
}
