/*
 * Groups slots and decides whether the group's requirements are met. recalculate keeps
 * activeIndices to the slots that are both available and loaded and sums their statesNeeded and
 * flagsNeeded into minStates and minFlags; each method that changes slots, available or loaded
 * calls it. isSatisfied compares those sums with the states and flags the active slots hold, and
 * writeGroup and readGroup persist the group with its slots' state.
 */
package game.screen;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SlotGroup {

	public int kind;
	public boolean active;
	public byte mode;
	private boolean checkActive;
	
	private Slot[] slots;
	public String name;
	private byte[] activeIndices = new byte[0];
	
	public boolean done;
	public int x,y;
	private byte minStates,minFlags;
	public int index;
	
	/**
	 * E.g. active slots needing 1 and 2 states give minStates 3; if they hold 2 and 0 states the
	 * group fails. With no active slots both minimums are 0, so only the active check can fail.
	 */
	public final boolean isSatisfied() {
		
		boolean result = checkActive ? active : true ;
		
		int totalStates = 0, totalFlags = 0;
		if ( slots != null ) {
			for ( int i =0 ; i<activeIndices.length; i++ ) {
				totalStates += slots[activeIndices[i]].stateCount();
				totalFlags += slots[activeIndices[i]].flagCount();
			}
		}
		
		if ( totalStates < minStates || totalFlags < minFlags )
			result = false;
		
		return result;
	}
	
	public final void reset() {
		if ( slots != null ) {
			for ( int i=0 ; i < slots.length ; i++ ) {
				slots[i].clearLabels();
			}
		}
		done = false;
	}
	
	// Index of the slot in this group, or -1
	public final int slotIndex(Slot slot) {
		
		int result = -1;
		
		if ( slots != null ) {
			for ( int i=0 ; i < slots.length ; i++ ) {
				if ( slots[i] == slot ) {
					result = i;
					break;
				}
			}
		}
		return result;
	}
	
	public final void activateAll() {
		if ( slots != null ) {
			for ( int i=0 ; i< slots.length ; i++ ) {
				slots[i].available = true;
				slots[i].loaded = true;
			}
			
			recalculate();	
		}
	}
	
	/**
	 * Sets available only; the slot counts as active once it is also loaded.
	 */
	public final void activate(int index) {
		slots[index].available = true;
		recalculate();
	}

	public final void deselectAll() {
		
		for ( byte i =0 ; i<slots.length ; i++ ) {
			slots[i].loaded = false;
		}
		
		recalculate();
	}
	
	public final void deselect(int index) {
		slots[index].loaded = false;
		recalculate();
	}
	
	/**
	 * idx counts active slots: with activeIndices {1, 3}, getSlot(1) returns slots[3].
	 */
	public final Slot getSlot(int idx) {
		return slots[activeIndices[idx]];
	}
	
	public final Slot[] getSlots() {
		return slots;
	}
	
	private void recalculate() {
		
		// Recalculate our actives
		minStates = 0;
		minFlags = 0;

		if ( slots != null ) {
			int totalActive = 0;
			activeIndices = new byte[slots.length];
			for ( byte i=0 ; i < slots.length ; i++ ) {
				if ( slots[i].available && slots[i].loaded ) {
					activeIndices[totalActive++] = i;
					// The sums go into byte fields and wrap above 127.
					minStates += slots[i].statesNeeded;
					minFlags += slots[i].flagsNeeded;
				}
			}
			
			// Trimming makes activeCount equal to the array length.
			if ( slots.length > totalActive ) {
				byte trimmed[] = new byte[totalActive];
				System.arraycopy(activeIndices, 0, trimmed, 0, totalActive);
				activeIndices = trimmed;
			}
		}
	}
	
	public final void setSlots(Slot[] slots) {
		this.slots = slots;
		recalculate();
	}
	
	public final int activeCount() {
		return activeIndices.length;
	}
	
	// [ 1 byte ] kind
	// [ 1 byte ] x
	// [ 1 byte ] y
	// [ 1 byte ] index
	// [ 1 byte ] mode
	// [ 1 byte ] check active
	public static final int decodeGroup(byte data[], int offset, SlotGroup result) {
		
		// Reads six bytes and returns 6; x and y are unsigned, the others signed.
		int originalOffset = offset;
		result.kind = data[offset++];
		result.x = data[offset++] & 0xff;
		result.y = data[offset++] & 0xff;
		result.index = data[offset++];
		
		result.mode = data[offset++];
		result.checkActive = data[offset++] == 1;
		
		return offset - originalOffset;
	}
	
	public final void writeGroup(DataOutputStream dos) {
		try {
			dos.writeByte(index);	
			dos.writeBoolean(active);
			
			// Persist our child slots
			if ( slots != null ) {
				for ( int i = 0; i < slots.length ; i++) {
					slots[i].writeState(dos);
				}
			}
		} catch ( Exception e ) {
			throw new IllegalArgumentException(e.toString());
		}
	}
	
	/**
	 * Needs setSlots first with the same slot count used when writing, since each slot reads its
	 * fixed-size state in array order.
	 */
	public final void readGroup(DataInputStream dis) {
		
		try {
			index = dis.readByte();
			active = dis.readBoolean();
			
			// Read our child slots
			if ( slots != null ) {
				for ( int i = 0; i < slots.length ; i++) {
					slots[i].readState(dis);
				}
			}
			
			// Slot states were loaded, recalculate
			recalculate();
			
		} catch ( Exception e ) {
			throw new IllegalArgumentException(e.toString());
		}
	}
}
