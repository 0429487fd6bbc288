/*
 * Loads a packed binary resource into one byte array and answers lookups by reading big-endian
 * fields at computed offsets within it. The constructor reads the whole resource.
 * parseStringOffsets must run next, before parseIndex, because parseIndex decodes word strings
 * through decodeString, which needs the string offsets. parseIndex reads the header, builds the
 * word arrays and the offset tables for names, classes, groups and sections, and works out where
 * each record's variable-length sublists start. The accessors then only read the buffer and those
 * tables, apart from decodeString reusing charBuffer.
 */
package unnamed;

import java.io.DataInputStream;

/*
 * Różne funkcje parsujące dane z pliku /data/data.txt.
 * 
 * Plik jest loadowany cały za jednym razem jako byte[].
 * Więc każdy parser działa na offsetach tego byte arraya.
 */
public final class ResourceDictionary {

  /**
   * Wczytaj dane z paczki.
   */
  public ResourceDictionary() {
    // The stream's first four bytes hold the total size, counting themselves. readInt consumes
    // them, so readFully writes from index 4 onward and buffer indices equal file offsets, with
    // indices 0 to 3 left zero. Any exception, including one caused by a missing resource, is only
    // printed, so buffer can remain null.
    try {
      System.out.println("aaa");
      final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/data/data.txt"));
      System.out.println("bbb" + stream);
      final int size = stream.readInt();
      System.out.println(size);
      System.out.println(Runtime.getRuntime().totalMemory());
      System.out.println(Runtime.getRuntime().freeMemory());
      System.gc();
      System.out.println(Runtime.getRuntime().freeMemory());
      this.buffer = new byte[size];
      System.out.println("bbb");
      // size counts the four header bytes, so a size of 1000 fills indices 4 to 999.
      stream.readFully(this.buffer, 4, size - 4);
      System.out.println("bbb");
      stream.close();
      System.out.println("ccc");
    } catch (final Throwable e) {
      System.out.println("xxx" + e);
      e.printStackTrace();
    }
  }

  //==============================================================================================================================================
  private boolean readBit(final int offset, final int bit) {
    // Bits are numbered from the least significant bit of each byte upward; bit 10 reads byte
    // offset+1 under mask 1 << 2.
    final int position = bit / 8;
    return ((1 << bit % 8) & this.buffer[offset + position]) != 0;
  }

  private int readUnsignedByte(final int index) {
    // Masking turns the signed byte into 0 to 255, so 0xF0 reads as 240 rather than -16.
    return this.buffer[index] & 0xff;
  }

  public final boolean isFlagSet(final int offset, final int bit) {
    return this.readBit(offset, bit);
  }

  /**
   * Maps a compact position (0 to activeCount - 1) back to its index in words; negative values
   * pass through unchanged, so a marker such as -1 survives.
   */
  public final int toWordIndex(final int index) {
    if (index < 0) {
      return index;
    }
    return this.activeIndices[index];
  }

  /**
   * Inverse of toWordIndex for active words; for a word whose flag is clear the entry keeps its
   * default 0.
   */
  public final int toCompactIndex(final int index) {
    if (index < 0) {
      return index;
    }
    return this.compactIndices[index];
  }

  private String getWord(final int index) {
    return this.words[index];
  }

  /**
   * Shortens a word to maxLength characters but keeps a trailing number visible. With maxLength 4,
   * "Room12" keeps suffix "12" after "Ro", giving "Ro12". With maxLength 3, "Room2" gives "Ro2".
   */
  public final String getTruncatedWord(final int index, final int maxLength) {
    final String word = this.getWord(index);
    final int length = word.length();
    if (length <= maxLength) {
      return word;
    }
    final char lastChar = word.charAt(length - 1);
    if (Character.isDigit(lastChar)) {
      // Keep up to two trailing digits at the end of the shortened word
      String suffix;
      // Only one digit is kept when maxLength is 1 or less, or when the second-to-last character
      // is not a digit.
      if ((maxLength <= 1) || (length < 2) || !Character.isDigit(word.charAt(length - 2))) {
        suffix = word.substring(length - 1);
      } else {
        suffix = word.substring(length - 2);
      }
      return word.substring(0, maxLength - suffix.length()) + suffix;
    }
    return word.substring(0, maxLength);
  }

  //====================================================================================================
  private int readWeekCycle(final int index) {
    // Offset 10 of a record holds its cycle length, which is the number of bits in the mask
    // starting at offset 12.
    return this.readShort(this.recordOffsets[index] + 10);
  }

  /**
   * Walks the record's class list from the start cached in classListOffsets. Each item is a
   * two-byte class id, a one-byte value index, then a bit field whose length in bits is
   * classValues[id][valueIndex]. Returns the value index of the first item with the wanted id, or
   * -1 when none matches.
   */
  public final int lookupValue(final int recordIndex, final int classIndex) {
    final int base = this.recordOffsets[recordIndex];
    int offset = base + this.classListOffsets[recordIndex];
    int length = this.readShort(base + 6);
    while (length > 0) {
      final int id = this.readShort(offset);
      offset += 2;
      final int valueIndex = this.readUnsignedByte(offset);
      offset++;
      if (id == classIndex) {
        return valueIndex;
      }
      // Skips the bit field rounded up to whole bytes, so a 10-bit value skips 2 bytes and a 0-bit
      // value skips none.
      offset += ((7 + this.classValues[id][valueIndex]) / 8);
      length--;
    }
    return -1;
  }

  public final int getRecordSpan(final int index) {
    return this.readUnsignedByte(this.recordOffsets[index] + 2);
  }

  public final int getEntryCount(final int index) {
    return this.readUnsignedByte(this.recordOffsets[index] + 3);
  }

  public final int getRecordId(final int index) {
    return this.readShort(this.recordOffsets[index]);
  }

  /**
   * Same walk as lookupValue, but returns the buffer offset of the matching item's bit field,
   * which isFlagSet can then read; -1 when the class is absent.
   */
  public final int findRecordPosition(final int recordIndex, final int classIndex) {
    final int base = this.recordOffsets[recordIndex];
    int offset = base + this.classListOffsets[recordIndex];
    int length = this.readShort(base + 6);
    while (length > 0) {
      final int id = this.readShort(offset);
      offset += 2;
      final int valueIndex = this.readUnsignedByte(offset);
      offset++;
      if (id == classIndex) {
        return offset;
      }
      offset += ((7 + this.classValues[id][valueIndex]) / 8);
      length--;
    }
    return -1;
  }

  /**
   * Collects class ids in stored order, skipping each bit field as lookupValue does; the item
   * count is the short at record offset 6.
   */
  public final int[] getClassIds(final int index) {
    final int base = this.recordOffsets[index];
    int offset = base + this.classListOffsets[index];

    final int length = this.readShort(base + 6);
    final int result[] = new int[length];
    for (int k = 0; k < length; k++) {
      final int id = this.readShort(offset);
      offset += 2;
      final int valueIndex = this.readUnsignedByte(offset);
      offset++;
      offset += ((7 + this.classValues[id][valueIndex]) / 8);
      result[k] = id;
    }
    return result;
  }

  /**
   * The section list directly follows the cycle mask and holds as many two-byte ids as the short
   * at record offset 4.
   */
  public final int[] getSectionIds(final int index) {
    final int base = this.recordOffsets[index];
    int offset = base + this.sectionListOffsets[index];

    final int count = this.readShort(base + 4);
    final int result[] = new int[count];
    for (int i = 0; i < result.length; i++) {
      final int value = this.readShort(offset);
      offset += 2;
      result[i] = value;
    }
    return result;
  }

  /**
   * Each entry is stride bytes long: three single bytes followed by field_count two-byte group
   * ids. Byte 1 is returned without masking, so stored values above 127 come back negative.
   */
  public final int getEntryWord(final int index, final int entry) {
    final int base = this.recordOffsets[index];
    final int start = base + this.entryListOffsets[index];

    final int field_count = this.readShort(base + 8);
    final int stride = 3 + 2 * field_count;
    return this.buffer[start + entry * stride + 1];
  }

  /**
   * Byte 2 of the entry, read signed; isMatchingValue uses the same byte to shift the page before
   * indexing the cycle mask.
   */
  public final int getEntryColumn(final int index, final int entry) {
    final int base = this.recordOffsets[index];
    final int start = base + this.entryListOffsets[index];

    final int field_count = this.readShort(base + 8);
    final int stride = 3 + 2 * field_count;
    return this.buffer[start + entry * stride + 2];
  }

  /**
   * Copies the ids that follow the entry's three leading bytes. With field_count 2 the stride is
   * 7, so entry 1's ids sit at start + 10 and start + 12.
   */
  public final int[] getGroupIds(final int index, final int entry) {
    final int base = this.recordOffsets[index];
    final int start = base + this.entryListOffsets[index];

    final int field_count = this.readShort(base + 8);
    final int stride = 3 + 2 * field_count;
    final int result[] = new int[field_count];
    int pos = start + entry * stride + 3;
    for (int i = 0; i < field_count; i++) {
      result[i] = this.readShort(pos);
      pos += 2;
    }
    return result;
  }

  //====================================================================================================
  public final int getClassCount() {
    return this.classTable.length;
  }

  public final int getGroupCount() {
    return this.groupTable.length;
  }

  public final int getSectionCount() {
    return this.sectionTable.length;
  }

  /**
   * Name records hold one string index at offset 0, read by getName, and another at offset 2,
   * returned here.
   */
  public final String getAltName(final int index) {
    final int base = this.nameTable[index];

    return this.decodeString(this.readShort(base + 2));
  }

  public final String getName(final int index) {
    final int base = this.nameTable[index];

    return this.decodeString(this.readShort(base));
  }

  /**
   * Treats the class's child ids as record indices and returns their largest cycle length, never
   * below 1, so a class with no children yields 1.
   */
  public final int getMaxWeekCycle(final int index) {
    int maxCycle = 1;
    final int childIds[] = this.readChildIds(index);
    for (int child_index = 0; child_index < childIds.length; child_index++) {
      final int cycle = this.readWeekCycle(childIds[child_index]);
      if (cycle > maxCycle) {
        maxCycle = cycle;
      }
    }
    return maxCycle;
  }

  public final int getClassValue(final int index, final int valueIndex) {
    return this.classValues[index][valueIndex];
  }

  /**
   * Class record offset 12 holds the child count, and offset 14 holds a four-byte absolute pointer
   * to that many two-byte ids.
   */
  public final int[] readChildIds(final int index) {
    final int base = this.classTable[index] + 12;

    final int result[] = new int[this.readShort(base)];
    int offset = this.readInt32(base + 2);
    for (int i = 0; i < result.length; i++) {
      final int id = this.readShort(offset);
      offset += 2;
      result[i] = id;
    }
    return result;
  }

  /**
   * These getters read the class record as: 0 name string, 2 label string, 4 value count, 6
   * pointer to value pointers, 10 order, 12 child count, 14 child pointer, 18 entry count, 20
   * entry pointer.
   */
  public final String getClassLabel(final int index) {
    final int base = this.classTable[index];

    return this.decodeString(this.readShort(base + 2));
  }

  public final int getClassValueCount(final int index) {
    return this.classValues[index].length;
  }

  public final int getClassEntryCount(final int index) {
    return this.readShort(this.classTable[index] + 18);
  }

  public final int getClassOrder(final int index) {
    return this.readShort(this.classTable[index] + 10);
  }

  public final String getClassName(final int index) {
    return this.decodeString(this.readShort(this.classTable[index]));
  }

  /**
   * Offset 6 points to a table of four-byte pointers, one per value. Each value record starts with
   * its bit count, followed by two-byte string indices, so nestedIndex 0 reads at value offset 2.
   */
  public final String getNestedName(final int index, final int valueIndex, final int nestedIndex) {
    final int classOffset = this.classTable[index];
    final int entryPointer = this.readInt32(classOffset + 6) + 4 * valueIndex;
    final int entryOffset = this.readInt32(entryPointer);
    return this.decodeString(this.readShort(entryOffset + 2 + 2 * nestedIndex));
  }

  /**
   * Class entries are four bytes each: a string index, then the two-byte value read by
   * getClassEntryValue.
   */
  public final String getClassEntryName(final int index, final int entry) {
    final int classOffset = this.classTable[index];
    final int entryOffset = this.readInt32(classOffset + 20) + 4 * entry;
    return this.decodeString(this.readShort(entryOffset));
  }

  public final int getClassEntryValue(final int index, final int entry) {
    final int classOffset = this.classTable[index];
    final int entryOffset = this.readInt32(classOffset + 20) + 4 * entry + 2;
    return this.readShort(entryOffset);
  }

  //====================================================================================================
  public final int[] readGroupIds(final int index) {
    final int base = this.groupTable[index];

    final int length = this.readShort(base + 4);
    int offset = this.readInt32(base + 6);

    final int result[] = new int[length];
    for (int i = 0; i < result.length; i++) {
      final int id = this.readShort(offset);
      offset += 2;
      result[i] = id;
    }
    return result;
  }

  public final String getGroupName(final int index) {
    return this.decodeString(this.readShort(this.groupTable[index] + 2));
  }

  //====================================================================================================
  public static int getStepSize(final int step) {
    // Every other step, including 0 and negatives, maps to 1.
    if (step == 1) { // jak 1 to step size na 2
      return 2;
    }
    return 1;
  }

  //====================================================================================================
  public final int getSectionColor(final int index) {
    // Packs the three unsigned bytes at section offset 4 into one 24-bit value; bytes 0x12, 0x34
    // and 0x56 give 0x123456.
    final int i = this.sectionTable[index] + 4;
    return ((this.buffer[i] & 0xff) << 16) | ((this.buffer[i + 1] & 0xff) << 8) | (this.buffer[i + 2] & 0xff);
  }

  public final int[] readSectionIds(final int index) {
    // The three-byte value fills offsets 4 to 6, so the id count sits at 7 and the four-byte
    // pointer at 9.
    final int base = this.sectionTable[index] + 7;

    final int result[] = new int[this.readShort(base)];
    int offset = this.readInt32(base + 2);
    for (int i = 0; i < result.length; i++) {
      final int id = this.readShort(offset);
      offset += 2;
      result[i] = id;
    }
    return result;
  }

  public final String getSectionName(final int index) {
    return this.decodeString(this.readShort(this.sectionTable[index] + 2));
  }

  //====================================================================================================
  //=========================================== private/low level ======================================
  //====================================================================================================
  private int readInt32(final int index) {
    // Big-endian signed read; the top byte is left unmasked because shifting it by 24 discards its
    // sign extension anyway.
    return (this.buffer[index] << 24) | ((this.buffer[index + 1] & 0xff) << 16) | ((this.buffer[index + 2] & 0xff) << 8) | (this.buffer[index + 3] & 0xff);
  }

  private int readShort(final int index) {
    // The cast back to short sign-extends: bytes 0xFF 0xFF give -1, and any count or index above
    // 32767 comes back negative.
    return (short) (((this.buffer[index] & 0xff) << 8) | (this.buffer[index + 1] & 0xff));
  }

  //====================================================================================================
  //====================================================================================================
  public final boolean isMatchingValue(final int recordIndex, final int entry, final int page) {
    // A cycle of 1 matches every page without reading the mask. Otherwise the entry's byte 2
    // shifts the page, and the result modulo the cycle picks a bit of the mask at record offset
    // 12. With cycle 4, shift 1 and page 6, bit 3 is tested.
    final int base = this.recordOffsets[recordIndex];
    final int weekCycle = this.readShort(base + 10);
    if (weekCycle == 1) {
      return true;
    }
    final int start = base + this.entryListOffsets[recordIndex];

    final int field_count = this.readShort(base + 8);
    final int stride = 3 + 2 * field_count;
    final int weekOffset = this.buffer[start + entry * stride + 2];
    return this.isFlagSet(base + 12, (page + weekOffset) % weekCycle);
  }

  /**
   * Linear search through the entry's group ids, the same ones getGroupIds copies, stopping at the
   * first match.
   */
  public final boolean containsValue(final int recordIndex, final int entry, final int group) {
    final int base = this.recordOffsets[recordIndex];
    final int start = base + this.entryListOffsets[recordIndex];

    final int field_count = this.readShort(base + 8);
    final int stride = 3 + 2 * field_count;
    int pos = start + entry * stride + 3;
    for (int h = 0; h < field_count; h++) {
      if (group == this.readShort(pos)) {
        return true;
      }
      pos += 2;
    }
    return false;
  }

  //====================================================================================================
  public final boolean hasClassEntries() {
    // True as soon as one class has a nonzero entry count; false for an empty class table.
    for (int i = 0; i < this.classTable.length; i++) {
      if (this.getClassEntryCount(i) > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Header layout: string count at 4 and string block pointer at 6, both used by
   * parseStringOffsets. Then come the cycle count at 10, the column bytes at 12 and 13, the word
   * count at 14 and the word bitmask at 16.
   */
  public final void parseIndex() {
    // Header fields
    this.weekCount = this.readShort(10);

    this.minColumn = this.readUnsignedByte(12);

    this.maxColumn = this.readUnsignedByte(13);

    this.wordCount = this.readShort(14);

    // Bitmask of active words: map between full and compact word indices
    this.activeCount = 0;
    this.activeIndices = new int[this.wordCount];
    this.compactIndices = new int[this.wordCount];
    for (int word_index = 0; word_index < this.wordCount; word_index++) {
      // Words with a set flag get consecutive compact numbers. With flags set only for words 1 and
      // 4, activeIndices starts {1, 4} and compactIndices[4] is 1.
      if (this.isFlagSet(16, word_index)) {
        this.compactIndices[word_index] = this.activeCount;
        this.activeIndices[this.activeCount++] = word_index;
      }
    }

    // The bitmask takes wordCount bits rounded up to bytes. For example, 20 words use 3 bytes, so
    // the word string indices begin at 19.
    int pos = 16 + ((this.wordCount + 7) / 8);
    // Words
    this.words = new String[this.wordCount];
    for (int word_index = 0; word_index < this.wordCount; word_index++) {
      this.words[word_index] = this.decodeString(this.readShort(pos));
      pos += 2;
    }

    // Parameter names
    this.nameTable = new int[this.readShort(pos)];
    pos += 2;
    int offset = this.readInt32(pos);
    pos += 4;
    this.fillIntArray(offset, this.nameTable);

    // Possible parameter values
    this.classTable = new int[this.readShort(pos)];
    pos += 2;
    offset = this.readInt32(pos);
    pos += 4;
    this.fillIntArray(offset, this.classTable);
    // Caches each class's value bit counts, so the class-list walks can size bit fields without
    // following two pointers per item.
    this.classValues = new short[this.classTable.length][];
    for (int class_index = 0; class_index < this.classTable.length; class_index++) {
      final int class_offset = this.classTable[class_index];

      final int class_value_count = this.readShort(class_offset + 4);
      this.classValues[class_index] = new short[class_value_count];
      int dataofs = this.readInt32(class_offset + 6);
      for (int value_index = 0; value_index < class_value_count; value_index++) {
        final int valueOffset = this.readInt32(dataofs);
        dataofs += 4;
        this.classValues[class_index][value_index] = (short) this.readShort(valueOffset);
      }

    }

    // Possible parameter labels and relationships
    this.groupTable = new int[this.readShort(pos)];
    pos += 2;
    offset = this.readInt32(pos);
    pos += 4;
    this.fillIntArray(offset, this.groupTable);

    // Sections
    this.sectionTable = new int[this.readShort(pos)];
    pos += 2;
    offset = this.readInt32(pos);
    pos += 4;
    this.fillIntArray(offset, this.sectionTable);

    // Main data block
    this.recordOffsets = new int[this.readShort(pos)];
    pos += 2;
    offset = this.readInt32(pos);
    this.fillIntArray(offset, this.recordOffsets);

    // Offsets to subsections in a data block
    this.sectionListOffsets = new short[this.recordOffsets.length];
    this.entryListOffsets = new short[this.recordOffsets.length];
    this.classListOffsets = new short[this.recordOffsets.length];
    for (int data_index = 0; data_index < this.recordOffsets.length; data_index++) {
      final int recordOffset = this.recordOffsets[data_index];

      final int weekCycle = this.readWeekCycle(data_index);

      // For each record, the section list starts after the 12-byte fixed header and the cycle
      // mask, the entry list after the sections, and the class list after the entries. With a
      // cycle of 7, 2 sections, 1 group id per entry and 3 entries, the three lists start at 13,
      // 17 and 32.
      this.sectionListOffsets[data_index] = (short) (12 + ((7 + weekCycle) / 8));
      final int sectionCount = this.readShort(recordOffset + 4);
      this.entryListOffsets[data_index] = (short) (this.sectionListOffsets[data_index] + 2 * sectionCount);
      final int groupCount = this.readShort(recordOffset + 8);
      this.classListOffsets[data_index] = (short) (this.entryListOffsets[data_index] + (3 + 2 * groupCount) * this.readUnsignedByte(recordOffset + 3));
    }

  }

  public final void parseStringOffsets() {
    // Strings are stored back to back, each as a two-byte byte length followed by that many bytes.
    // Each offset is therefore the previous one plus its length plus 2: lengths 3 and 5 from
    // offset 100 give offsets 100, 105 and then 112.
    this.stringOffsets = new int[this.readShort(4)];

    int curr_offset = this.readInt32(6);
    // Get offsets to all strings
    for (int string_index = 0; string_index < this.stringOffsets.length; string_index++) {
      this.stringOffsets[string_index] = curr_offset;

      final int textlength = this.readShort(curr_offset); // Get length of string at curr_offset
      curr_offset += textlength + 2;
    }
  }

  /**
   * Reads intBlock.length consecutive big-endian ints starting at offset, so the caller's array
   * length decides how many are read.
   */
  private void fillIntArray(int offset, final int[] intBlock) {
    for (int i = 0; i < intBlock.length; i++) {
      intBlock[i] = this.readInt32(offset);
      offset += 4;
    }
  }

  /**
   * The stored length counts bytes, so it also bounds the number of chars decoded. When charBuffer
   * is too small it is replaced with one twice the needed size. charBuffer is shared between
   * calls, and the returned String copies out of it.
   */
  public final String decodeString(final int index) {
    int offset = this.stringOffsets[index];
    final int length = this.readShort(offset);
    offset += 2;

    if (this.charBuffer.length < length) {
      // Expand
      this.charBuffer = new char[2 * length];
    }

    // Decode modified UTF-8 bytes to chars
    int count = 0, strpos = 0;
    while (strpos < length) {
      // The high nibble sets the sequence length: 0 to 7 is one byte, 12 and 13 start two-byte
      // sequences and 14 a three-byte one. For 0xC3 0xA9 the two-byte case yields (3 << 6) | 0x29
      // = 0xE9. Continuation bytes are read signed, but masking with 0x3F removes the sign.
      final int c = this.buffer[offset + strpos] & 0xff;
      switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          strpos++;
          this.charBuffer[count++] = (char) c;
          break;
        case 12:
        case 13:
          strpos += 2;
          final int char2 = this.buffer[offset + strpos - 1];
          this.charBuffer[count++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
          break;
        case 14:
          strpos += 3;
          final int char3 = this.buffer[offset + strpos - 2];
          final int char4 = this.buffer[offset + strpos - 1];
          this.charBuffer[count++] = (char) (((c & 0x0F) << 12) | ((char3 & 0x3F) << 6) | ((char4 & 0x3F) << 0));
          break;
        default:
      }
    }

    return new String(this.charBuffer, 0, count);
  }

  //====================================================================================================
  public char charBuffer[] = new char[20];
  /**
   * The whole resource; index i equals file offset i.
   */
  public byte buffer[];

  public int weekCount;
  public String words[];
  public int minColumn, maxColumn;
  public int wordCount;
  /**
   * Number of set flags in the word bitmask, which is the filled length of activeIndices.
   */
  public int activeCount;
  public int activeIndices[];
  public int compactIndices[];
  public int nameTable[];
  public int classTable[];
  public int groupTable[];
  public int sectionTable[];
  /**
   * Absolute record offsets; the three short arrays below hold start positions relative to each of
   * these.
   */
  public int recordOffsets[];
  public short sectionListOffsets[];
  public short entryListOffsets[];
  public short classListOffsets[];
  public int stringOffsets[];
  /**
   * classValues[c][v] is the bit count of value v of class c, read from the first short of its
   * value record.
   */
  public short classValues[][];

}
