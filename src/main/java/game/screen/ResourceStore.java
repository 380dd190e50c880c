package game.screen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import codec.ImageLoader;

/**
 * Manages game resources and data.
 * Handles loading and caching of game assets including images, text data, and game configurations.
 */
public class ResourceStore {
    private final GameController host;              // Reference to game controller
    private ImageLoader imageDecoder;              // Image decoder for loading game sprites

    public String[] strings;                         // UI strings
    public String[][] responses;                   // Response texts, wrapped into lines
    public String[] elementNames;                  // Names of the case's elements (clues)

    public String[] choiceNames;                   // Names of the choices
    public byte[] widths;
    public byte[] suspects;                        // (step, slot) pairs of the suspects

    private Image[] frames;                        // Font glyph images
    private Image[] pdaImages;                     // PDA interface images
    private Image[] sideImages;                    // Side image sprites
    private Object[] pendingStrings;               // Temporary storage for string data

    /**
     * Constructs a new ResourceStore with reference to the game controller.
     * @param controller The main game controller instance
     */
    public ResourceStore(GameController controller) {
        this.host = controller;
        this.imageDecoder = new ImageLoader();
    }

    /**
     * Loads the game table configuration data.
     * @return Array containing game table configuration objects
     */
    public final Object[] loadGameTable() {
        return readSection("gt");
    }

    /**
     * Loads the font data (glyph advances and glyph characters).
     * @return Array containing the font data objects
     */
    public final Object[] loadFontData() {
        return readSection("fd");
    }

    /**
     * Gets the appropriate frame image based on its type.
     * @param frameType The type of frame to retrieve (2 and 3 select the alternate frames, anything else the first)
     * @return The Image object for the specified frame type
     */
    public final Image getFrame(byte frameType) {
        switch (frameType) {
            case 2:  return frames[1];
            case 3:  return frames[2];
            default: return frames[0];
        }
    }

    /**
     * Gets the help text lines.
     * @return Array of help text strings
     */
    public final String[] getHelpLines() {
        Object[] helpData = readSection("hlp");
        return (String[])helpData[0];
    }

    /**
     * Gets the help title strings.
     * @return Array of help title strings
     */
    public final String[] getHelpTitles() {
        Object[] helpData = readSection("hlp");
        return (String[])helpData[1];
    }

    /**
     * Gets a specific status text by index.
     * @param idx Index of the status text to retrieve
     * @return The requested status text string
     */
    public final String getStatusText(int idx) {
        Object[] statusData = readSection("fs");
        return ((String[])statusData[0])[idx];
    }

    /**
     * Gets a specific introduction text by index.
     * @param idx Index of the introduction text to retrieve
     * @return The requested introduction text string
     */
    public final String getIntroText(int idx) {
        Object[] introData = readSection("intro");
        return ((String[])introData[0])[idx];
    }

    /**
     * Gets the main menu items.
     * @return Array of menu item strings
     */
    public final String[] getMenuItems() {
        Object[] menuData = readSection("mp");
        return (String[])menuData[0];
    }

    /**
     * Resets the image decoder to free up memory.
     * Should be called when image decoder is no longer needed.
     */
    public final void releaseLoader() {
        imageDecoder.reset();
    }



    /**
     * Loads a specific section of game resources based on section ID.
     * @param sectionId The ID of the section to load
     */
    public final void loadSection(int sectionId) {
        switch (sectionId) {
            case 0: // Main game data
                Object[] data = readSection("main");

                strings = (String[])data[0];
                pendingStrings = (Object[])data[1];
                elementNames = (String[])data[2];
                choiceNames = (String[])data[3];
                widths = (byte[])data[4];
                suspects = (byte[])data[5];

                data = null;
                break;

            case 1: // Font frame images
                frames = new Image[3];

                data = readSection("fi");
                frames[0] = decodeImages(new ByteArrayInputStream((byte[])data[0]), null)[0];
                frames[1] = decodeImages(new ByteArrayInputStream((byte[])data[0]), (byte[])data[1])[0];
                frames[2] = decodeImages(new ByteArrayInputStream((byte[])data[0]), (byte[])data[2])[0];

                imageDecoder.reset();
                break;

            case 2: // PDA and side images
                pdaImages = loadImages("pda");
                sideImages = new Image[2];
                sideImages[0] = loadImage("m");
                sideImages[1] = loadImage("ch");
                break;

            case 3:
                byte[] initData = null;
                RecordStore rs = null;
                try {
                    rs = RecordStore.openRecordStore("csidata", true);

                    if (rs.getNumRecords() == 0) {
                        // Create the two initial one-byte records
                        initData = new byte[1];
                        initData[0] = 1;
                        rs.addRecord(initData, 0, initData.length);

                        initData = new byte[1];
                        initData[0] = 0;
                        rs.addRecord(initData, 0, initData.length);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e.toString());
                } finally {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e) {}
                }
                break;
        }
    }

    /**
     * Reads data from the game's record store.
     * @param recordId The ID of the record to read
     * @return DataInputStream containing the record data
     */
    public final DataInputStream readRecord(int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("csidata", false);
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)));
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Writes data to the game's record store.
     * @param data The bytes to write
     * @param recordId The ID of the record to write to
     */
    public final void writeRecord(byte[] data, int recordId) {
        RecordStore rs = null;
        try {
            System.out.println("Stored into RMS: " + data.length + " bytes");
            rs = RecordStore.openRecordStore("csidata", false);
            rs.setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Builds all slot groups from the configuration and label sections
     * and assigns the decoded slots to them.
     */
    public final SlotGroup[] buildConfigs() {
        final int CATEGORY_COUNT = 12;
        final int SLOT_COUNT = 19;          // All configuration slots

        // Prepare return structure
        SlotGroup[] groups = new SlotGroup[CATEGORY_COUNT];

        try {
            // Load raw configuration data
            Object[] configData = readSection("conf");          // Raw configuration bytes
            Object[] labelData = readSection("lp");             // Raw string data

            String[] labels = (String[]) labelData[0];          // All text labels in sequence
            int labelIndex = 0;                                 // Current position in labels array

            // Initialize all slots
            int bytePosition = 0;
            Slot[] slots = new Slot[SLOT_COUNT];               // All configurable slots
            byte[] slotConfigData = (byte[]) configData[0];    // Raw slot configuration bytes

            for (int slotIndex = 0; slotIndex < slots.length; slotIndex++) {
                // Create and initialize new slot
                slots[slotIndex] = new Slot();

                // Parse binary configuration data
                bytePosition += Slot.decodeHeader(slotConfigData, bytePosition, slots[slotIndex]);

                // Assign text labels in sequence
                slots[slotIndex].name = labels[labelIndex++];
                slots[slotIndex].text = labels[labelIndex++];
                slots[slotIndex].caption = labels[labelIndex++];
                slots[slotIndex].hint = labels[labelIndex++];
                slots[slotIndex].description = labels[labelIndex++];
                slots[slotIndex].iconPath = labels[labelIndex++];
            }

            // Initialize all groups
            String[] groupLabels = (String[]) labelData[1];     // Group labels in sequence

            bytePosition = 0;
            labelIndex = 0;
            byte[] groupConfigData = (byte[]) configData[1];    // Raw group configuration bytes

            for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
                // Create and initialize new group
                groups[groupIndex] = new SlotGroup();

                // Parse binary configuration data
                // Returns number of bytes consumed for next call
                bytePosition += SlotGroup.decodeGroup(groupConfigData, bytePosition, groups[groupIndex]);

                // Assign group label in sequence
                groups[groupIndex].name = groupLabels[labelIndex++];
            }

            // Slot assignment
            byte[] assignmentData = (byte[]) configData[2];     // Slot assignment data
            bytePosition = 0;

            // Assign slots to each group
            for (int group = 0; group < groups.length; group++) {
                // Read number of slots for this group
                byte slotCount = assignmentData[bytePosition++];

                if (slotCount > 0) {
                    Slot[] groupSlots = new Slot[slotCount];

                    // Assign each slot to the group
                    for (int slot = 0; slot < slotCount; slot++) {
                        // Get slot position from assignment data
                        int slotPosition = assignmentData[bytePosition++];

                        // Assign slot to group by reference, so groups may share a slot instance
                        groupSlots[slot] = slots[slotPosition];
                    }
                    groups[group].setSlots(groupSlots);
                }
            }

            return groups;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
    }

    public final void populateEntries(SlotGroup g) {
        if (g.done) return;

        int length = g.activeCount();
        if (length > 0) {
            Object[] qaData = readSection("qa");

            String[] labels = (String[])qaData[0];
            String[] answerLabels = (String[])qaData[1];
            qaData = null;

            for (int i = 0; i < length; i++) {
                Slot slot = g.getSlot(i);
                int start = slot.firstLabel;   // start index of slot's items in labels

                slot.allocateLabels();

                System.arraycopy(labels, start, slot.labels, 0, slot.labels.length);
                for (int j = 0; j < slot.itemLabels.length; j++) {
                    slot.itemLabels[j] = host.textLoader.wrapText(answerLabels[start + j], 76, (byte)2);
                }
            }
        }

        g.done = true;
    }

    public final void decodeStrings(BitmapFont font) {
        String[] strs = (String[])pendingStrings;
        pendingStrings = null;

        responses = new String[strs.length][];
        for (int i = 0; i < responses.length; i++) {
            responses[i] = font.wrapText(strs[i], 76, (byte)2);
        }
    }

    public final Image getSideImageRight() {
        return sideImages[1];
    }
    public final Image getSideImageLeft() {
        return sideImages[0];
    }

    public final Image loadImage(String imgName)
    {
        Image img = null;
        try {
            img = Image.createImage(new StringBuffer().append("/").append(imgName).append(".png").toString());
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
        return img;
    }

    public final Image getPreviewImage() {
        return loadImages("pr")[0];
    }

    public final Image makeButtonImage(int b)
    {
        String name = new StringBuffer().append("b").append(b).toString();
        Image res = Image.createImage(80, 38);
        Graphics g = res.getGraphics();
        Image src = loadImage(name);
        g.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
        final int COLOR_BORDER = 0xCCCCCC;
        g.setColor(COLOR_BORDER);
        g.drawRect(0, 0, 79, 37);
        return res;
    }

    public final Image[] getCursorImages() {
        return loadImages("c");
    }

    public final Image[] getPdaImages() {
        return pdaImages;
    }


    public final Image[] loadImages(String name)
    {
        Image[] images = null;
        InputStream sourceStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".img").toString());
        images = decodeImages(sourceStream, null);
        imageDecoder.reset();
        return images;
    }

    private Image[] decodeImages(InputStream sourceStream, byte[] palette)
    {
        Image[] images = null;
        try {
            images = imageDecoder.loadImages(sourceStream, palette);
        }
        catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
        return images;
    }

    private Object[] readSection(String sectionId)
    {
        Object[] sections = null;
        DataInputStream sourceStream = null;
        String resourceName = "/" + sectionId;
        try {
            sourceStream = new DataInputStream(getClass().getResourceAsStream(resourceName));

            byte elementCount = sourceStream.readByte();

            sections = new Object[elementCount];
            for (int i = 0; i < elementCount; i++)
            {
                int size = sourceStream.readInt();
                byte elementType = sourceStream.readByte(); // 0=String, other=byte
                switch (elementType) {
                    case 0:
                        String[] elements;
                        sections[i] = (elements = new String[size]);
                        for (int j = 0; j < size; j++) {
                            elements[j] = sourceStream.readUTF();
                        }
                        break;
                    default:
                        byte[] data;
                        sections[i] = (data = new byte[size]);
                        for (int j = 0; j < size; j++) {
                            data[j] = sourceStream.readByte();
                        }
                }
            }
        }
        catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
        finally {
            try {
                sourceStream.close();
            } catch (Exception e) {}
            sourceStream = null;
        }
        return sections;
    }
}
