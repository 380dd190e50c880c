/*
 * Tests Slot and SlotGroup without the phone, by decoding headers from bytes, changing state
 * through their methods, and writing that state out and reading it back into freshly decoded
 * objects.
 */
package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SlotTest {

	// icon 3, picture 4, enabled, 2 state groups of 2 and 3 labels, first label 10, 1 flag, 2 states
	static final byte[] HEADER = { 3, 4, 1, 2, 2, 3, 10, 1, 2 };

	static Slot slot() {
		Slot slot = new Slot();
		assertEquals(HEADER.length, Slot.decodeHeader(HEADER, 0, slot));
		return slot;
	}

	@Test
	public void theStateGroupsInUseDecideTheQuestionsAndTheStateIsSaved() throws Exception {
		Slot slot = slot();
		// 5 is the 2 plus 3 labels of the two state groups.
		assertEquals(5, slot.labelTotal);
		assertEquals("group 0 only", 2, slot.pickCount());
		// Adding group 1 as secondary gives 2 + 3 = 5 picks; making it primary then leaves its 3
		// alone.
		slot.setSecondaryIndex(1);
		assertEquals(5, slot.pickCount());
		slot.setPrimaryIndex(1);
		assertEquals("group 1 only", 3, slot.pickCount());
		// Group 1's labels come after group 0's two, so its first pick is 2.
		assertEquals(2, slot.pickIndex(0));
		try {
			// Only groups 0 and 1 exist; if no exception is thrown, the next line fails the test.
			slot.setSecondaryIndex(2);
			throw new AssertionError("there is no third group");
		} catch (IllegalArgumentException expected) {
		}

		slot.setStateBit(5);
		assertTrue(slot.setFlag(3));
		// setFlag returns true only the first time a flag is set.
		assertFalse("a flag is set once", slot.setFlag(3));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		slot.writeState(new DataOutputStream(bytes));
		// A fresh slot from the same header, so only the written state can carry the choices over.
		Slot read = slot();
		read.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(3, read.pickCount());
		assertEquals(1, read.stateCount());
		assertTrue(read.hasFlag(3));
	}

	@Test
	public void aGroupIsDoneWhenItsActiveSlotsHaveTheirStatesAndFlagsAndItIsSaved() throws Exception {
		SlotGroup group = new SlotGroup();
		// kind 5, x 200, y 30, index 0, cell 6, done only once active
		assertEquals(6, SlotGroup.decodeGroup(new byte[] { 5, (byte) 200, 30, 0, 6, 1 }, 0, group));
		assertEquals(200, group.x);
		Slot a = slot(), b = slot();
		group.setSlots(new Slot[] { a, b });
		assertEquals("no slot available yet", 0, group.activeCount());
		group.activateAll();
		assertEquals(2, group.activeCount());
		group.active = true;
		a.setStateBit(0);
		a.setStateBit(1);
		a.setFlag(0);
		b.setStateBit(0);
		assertFalse("b lacks a state and a flag", group.isSatisfied());
		// Deselecting b leaves a alone at position 0, and a has both states and the one flag, so
		// the group is satisfied.
		group.deselect(1);
		assertSame(a, group.getSlot(0));
		assertTrue(group.isSatisfied());
		group.active = false;
		assertFalse(group.isSatisfied());

		group.active = true;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		group.writeGroup(new DataOutputStream(bytes));
		SlotGroup read = new SlotGroup();
		SlotGroup.decodeGroup(new byte[] { 5, (byte) 200, 30, 0, 6, 1 }, 0, read);
		read.setSlots(new Slot[] { slot(), slot() });
		// The fresh slots hold no states, so the group is satisfied only if readGroup restores
		// them along with the single active slot.
		read.readGroup(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(1, read.activeCount());
		assertTrue(read.isSatisfied());
	}
}
