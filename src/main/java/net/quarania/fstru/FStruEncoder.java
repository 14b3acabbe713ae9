/*
 * Encodes values as tag-length-value bytes. The bytes go into a growable chain of equal-size byte
 * buffers, and each element gets one position record in a chain of record tables. A primitive
 * value has its tag and length written inline as soon as it starts; its total size is fixed when
 * the next element starts, when a constructed value ends, or at finish. A constructed value
 * reserves space for its header and becomes the parent of what follows; its tag and length are
 * written back into that space when finishedBy is called with the offset that serializeExplicit,
 * serializeSequence or serializeSet returned, so such calls must nest and close in order. Output
 * walks the records in creation order, copying each primitive in full and only the header bytes of
 * each constructed value, so unused reserved bytes and skipped buffer tails never appear.
 */
package net.quarania.fstru;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;

import net.quarania.util.BinaryString;

public class FStruEncoder extends Encoder implements Constants
{
	/**
	 * Set by setNextImplicit and cleared once a tag has used implicitTag in its place, so the
	 * override applies to one element only.
	 */
	private boolean			hasImplicitTag;
	private	int			implicitTag;
	/**
	 * Absolute write position across the whole buffer chain, counting bytes skipped at buffer ends
	 * by newAdjoiningBytes; every record's offset is in this space.
	 */
	private	int			offset;
	private final SerializeBuf	firstSerBuf;
	private final SerializePosTable	firstSerPosTbl;
	/**
	 * Innermost constructed value still open, or the root record when none is; the root's length
	 * ends up as the size of the whole encoding.
	 */
	private SerializePos	parentSerPos;
	private SerializeBuf	currSerBuf;//Write, advance
	/**
	 * Index into currSerBuf.data that matches offset; it may equal the buffer length, which the
	 * append and copy methods treat as a cue to move to the next buffer.
	 */
	private int		currSerBufPos;
	private SerializePosTable currSerPosTbl;
	private SerializePos	currSerPos;//Write, advance
	/**
	 * Next free slot in currSerPosTbl.
	 */
	private int		currTblIndex;
	
	/**
	 * Every buffer after the first is allocated with the size of the one before it, so all buffers
	 * share the constructor's size.
	 */
	private final static class SerializeBuf
	{
		private final byte[] data;
		private SerializeBuf next = null;
		private SerializeBuf(int buffSize) { data = new byte[buffSize];}
	}
	
	/**
	 * Record for one encoded element; records are kept in creation order, which is also the order
	 * of their offsets.
	 */
	private static class SerializePos
	{
		/**
		 * Set to -1 for a primitive; for constructed values and the root it is never negative.
		 */
		private int 		info;
		private int 		tag;		
		private int			implicitTag;
		/**
		 * For a primitive, all of its bytes including tag and length; for a constructed value or
		 * the root, only its contents, summed from its children's full sizes.
		 */
		private int 		length;
		/**
		 * Absolute offset of the first byte; for a constructed value, the start of its reserved
		 * header area.
		 */
		private int		offset;
		private SerializePos	parent;
		private SerializePos() {}
		
		//Child count is kept above the low 4 bits, which hold the tag-length length
		private final int oneMoreChild() { return info += 16;}
		private final boolean	isPrimitive() { return info == -1;}
		private final void setPrimitive() { info = -1; return;}
		private final int getTLLength() { return info & 0xf;}
		/**
		 * Adds rather than sets, which is enough because child counting only adds multiples of 16,
		 * so the low four bits are still zero when this is called.
		 */
		private final void setTLLength(int tlLen) { info += tlLen; return;}
		/**
		 * An implicitTag of -1 means that no override was pending when the element started.
		 */
		private final int getEncodedTag() { return ((implicitTag == -1) ? tag : implicitTag);}
		private final void setTag(int _tag, int _implicitTag)
		{
			tag = _tag;
			implicitTag = _implicitTag;
			return;
		}
		
		private final void reset() 
		{
			info = 0;
			tag = 0;
			implicitTag = 0;
			length = 0;
			offset = 0;
			parent = null;
			
			return;
		}
	}
	
	/**
	 * Fixed-size block of records; when one fills, a new block of the same size is chained after
	 * it.
	 */
	private final static class SerializePosTable
	{
		private final SerializePos[] table;
		private SerializePosTable next;
		
		private SerializePosTable(int size) { table = new SerializePos[size];}
	}
	
	public FStruEncoder() { this(1024, 64);}
	
	/**
	 * Floors of 32 bytes and 16 records apply; the byte floor keeps a fresh buffer big enough for
	 * the 10-byte header reservation made by serializeTag, because newAdjoiningBytes never splits
	 * a reservation across buffers.
	 */
	public FStruEncoder(int bufSize, int tblSize)
	{
		bufSize = Math.max(32, bufSize);
		tblSize = Math.max(16, tblSize);
		
		firstSerBuf = new SerializeBuf(bufSize);
		firstSerPosTbl = new SerializePosTable(tblSize);
		// Slot 0 of the first table holds the root record, which contributes no bytes to the
		// output.
		firstSerPosTbl.table[0] = new SerializePos();
		
		initialize();
	}
	
	/**
	 * Points every cursor at the start, with the root as both the open parent and the current
	 * record, so the first serializeTag finds no primitive to close.
	 */
	private void initialize() 
	{
		//Do the 1st table pos ranges explicitly
		parentSerPos = firstSerPosTbl.table[0];
		parentSerPos.offset = 0;
		parentSerPos.parent = null;
		currSerPos = parentSerPos;
		currSerBuf = firstSerBuf;
		currSerPosTbl = firstSerPosTbl;
		currTblIndex = 1;//Index 0 holds the root position
		
		offset = 0;
		currSerBufPos = 0;
		hasImplicitTag = false;
		
		return;
	}
	
	/**
	 * Moves the buffer cursor to an absolute offset. Going backward restarts the walk at the first
	 * buffer; going forward starts from the current buffer, whose start offset is offset minus
	 * currSerBufPos. A target exactly on a buffer end stays in the earlier buffer: with 32-byte
	 * buffers, offset 32 leaves the cursor in the first buffer at position 32.
	 */
	private void setNewOffset(int newOffset)
	{
		int preBufsLenSum;
		
		if (offset > newOffset) 
		{
			currSerBuf = firstSerBuf;
			currSerBufPos = 0;
			preBufsLenSum = 0;
		}
		else
			preBufsLenSum = offset - currSerBufPos;
		while (newOffset > preBufsLenSum + currSerBuf.data.length)
		{
			preBufsLenSum += currSerBuf.data.length;
			currSerBuf = currSerBuf.next;
		}
		currSerBufPos = newOffset - preBufsLenSum;
		offset = newOffset;
		
		return;
	}
	
	//output is null: copy into dest, otherwise write to output; dstPos counts the bytes either way
	private int doWriteToOutput(OutputStream output, byte[] dest, int dstPos, int newOffset, int length) throws IOException
	{
		int bufLen4Write;
		
		setNewOffset(newOffset);
		while (length > 0)
		{
			// Each round copies at most the rest of the current buffer; a zero-byte round happens
			// when setNewOffset left the cursor on a buffer end, and the check below then moves on
			// to the next buffer.
			bufLen4Write = Math.min(currSerBuf.data.length-currSerBufPos, length);
			if (output == null)
				System.arraycopy(currSerBuf.data, currSerBufPos, dest, dstPos, bufLen4Write);
			else
				output.write(currSerBuf.data, currSerBufPos, bufLen4Write);
			dstPos += bufLen4Write;
			currSerBufPos += bufLen4Write;
			if (currSerBuf.data.length <= currSerBufPos)
			{
				currSerBuf = currSerBuf.next;
				currSerBufPos = 0;
			}
			length -= bufLen4Write;
			offset += bufLen4Write;
		}
		
		return dstPos;
	}
	
	/**
	 * Reserves size bytes that lie within one buffer. If the current buffer has fewer left, its
	 * tail is skipped by advancing offset over it, and those bytes belong to no record. Example
	 * with 32-byte buffers at position 28: 4 bytes are skipped and the reservation covers offsets
	 * 32 to 41.
	 */
	private int newAdjoiningBytes(int size)
	{
		int unused = currSerBuf.data.length - currSerBufPos;
		
		if (size > unused)
		{
			offset += unused;			
			if (currSerBuf.next == null)
				currSerBuf.next = new SerializeBuf(currSerBuf.data.length);
			currSerBuf = currSerBuf.next;
			currSerBufPos = 0;
		}
		currSerBufPos += size;
		offset += size;
		
		return offset - size;//The begin position is the return value
	}
	
	/**
	 * Writes the low 8 bits of octet, moving on to an existing next buffer or allocating one when
	 * the current buffer is full; callers rely on this truncation when passing ints and chars.
	 */
	private void appendOctet(int octet) 
	{
		++offset;

		if (currSerBufPos >= currSerBuf.data.length)
		{
			if (currSerBuf.next == null)
				currSerBuf.next = new SerializeBuf(currSerBuf.data.length);
			currSerBuf = currSerBuf.next;
			currSerBufPos = 0;
		}
		currSerBuf.data[currSerBufPos] = (byte)octet;
		++currSerBufPos;
		
		return;
	}
	
	private void appendOctets(byte[] octets, int beginIndex, int length)
	{
		int unused;
		
		// offset is advanced by the full length up front, while the loop fills each buffer before
		// moving on to the next.
		offset += length;
		unused = currSerBuf.data.length - currSerBufPos;
		while (length > unused)
		{
			System.arraycopy(octets, beginIndex, currSerBuf.data, currSerBufPos, unused);
			length -= unused;
			beginIndex += unused;
			if (currSerBuf.next == null)
				currSerBuf.next = new SerializeBuf(currSerBuf.data.length);
			currSerBuf = currSerBuf.next;
			currSerBufPos = 0;
			unused = currSerBuf.data.length - currSerBufPos;
		}
		if (length > 0)
		{
			System.arraycopy(octets, beginIndex, currSerBuf.data, currSerBufPos, length);
			currSerBufPos += length;
		}
	
		return;
	}
	
	/**
	 * Makes currSerPos the next slot in creation order, chaining a table of the same size when the
	 * current one is full and clearing any record object already in the slot.
	 */
	private void newCurrSerPos()
	{
		if (currTblIndex >= currSerPosTbl.table.length)
		{
			if (currSerPosTbl.next == null)
			{
				currSerPosTbl.next = new SerializePosTable(currSerPosTbl.table.length);
			}
			currSerPosTbl = currSerPosTbl.next;
			currTblIndex = 0;
		}
		currSerPos = currSerPosTbl.table[currTblIndex];
		if (currSerPos == null)
			currSerPos = currSerPosTbl.table[currTblIndex] = new SerializePos();
		else
			currSerPos.reset();
		++currTblIndex;
		
		return;
	}
	
	/**
	 * Starts a new element under the current parent and returns its offset; for constructed values
	 * that offset is the handle that finishedBy later checks. Primitives get their tag written at
	 * once, while constructed values only reserve header space and become the new parent.
	 */
	private int serializeTag(boolean explicit, int tag) throws FStruException
	{
		parentSerPos.oneMoreChild();
		//Close the length of the previous primitive
		if (currSerPos.length == 0 && currSerPos.isPrimitive()) 
		{
			// Example: an INTEGER 5 started at offset 12 writes a tag, a length and one content
			// byte, so at offset 15 its length becomes 3.
			currSerPos.length = offset - currSerPos.offset;
			parentSerPos.length += currSerPos.length;
		}
		newCurrSerPos();
		currSerPos.parent = parentSerPos;
		// For a constructed value the pending implicit tag is consumed here and used only when its
		// header is written back; for a primitive, doEncodeTag consumes it.
		currSerPos.setTag(tag, (hasImplicitTag ? implicitTag : -1));
		if (!explicit)//Primitive tags and boolean, etc.
		{
			// The offset is taken before the tag, so the recorded length covers tag, length and
			// contents.
			currSerPos.offset = offset;
			currSerPos.setPrimitive();
			if (tag != 0) doEncodeTag(false, tag);//A zero tag is not written
		}
		else//Constructed tag
		{
			currSerPos.offset = newAdjoiningBytes(10);//Reserve room for the tag and length, written when the constructed value ends
			hasImplicitTag = false;//Only available for one time
			
			// Later elements become children of this one until finishedBy restores its parent.
			parentSerPos = currSerPos;
		}
			
		return currSerPos.offset;
	}
	
	/**
	 * Closes the innermost open constructed value. It first checks that the handle matches and
	 * that the value is not the root, so closing out of order or with nothing open throws. It then
	 * closes a trailing primitive child, rewinds to the reserved area to write the header, and
	 * adds header plus contents to the enclosing value's length.
	 */
	private void setEndOfConstructed(int constructedOffset) throws FStruException
	{
		SerializeBuf currBufTmp;
		int currBufPosTmp;
		int offsetTmp;
		int tlLen;
		
		if ((parentSerPos.offset != constructedOffset) || (parentSerPos == firstSerPosTbl.table[0]))
			throw new FStruException("Not expected end of constructed encoding terminations");

		if (currSerPos.length == 0 && currSerPos.isPrimitive())
		{
			currSerPos.length = offset - currSerPos.offset;
			parentSerPos.length += currSerPos.length;
		}
		//Writing the tag and length moves the write position, so save and restore it
		currBufTmp = currSerBuf;
		currBufPosTmp = currSerBufPos;
		offsetTmp = offset;
		setNewOffset(parentSerPos.offset);
		//Now write the parent's tag and length pair into its reserved space
		doEncodeTag(true, parentSerPos.getEncodedTag());
		serializeLength(parentSerPos.length);
		// The header size comes from how far the writes advanced; for example, tag number 2 with
		// 300 content bytes gives one tag octet plus 0x82 0x01 0x2C, so 4.
		tlLen = offset - parentSerPos.offset;
		// writeTo reads this to output only the header and not the unused rest of the 10 reserved
		// bytes.
		parentSerPos.setTLLength(tlLen);
		parentSerPos.parent.length += tlLen + parentSerPos.length;
		parentSerPos = parentSerPos.parent;
		// Restores the cursor so that appending continues after the last child rather than after
		// the header.
		currSerBuf = currBufTmp;
		currSerBufPos = currBufPosTmp;
		offset = offsetTmp;
		
		return;
	}

	/**
	 * Checks that every constructed value has been closed and closes the last primitive so that
	 * the root length is final; writeTo and toByteArray both call it themselves.
	 */
	@Override
	public void finish() throws FStruException
	{
		if (parentSerPos != firstSerPosTbl.table[0]) throw new FStruException("Not the finish of constructed encodings");

		if (currSerPos.length == 0 && currSerPos.isPrimitive())
		{
			currSerPos.length = offset - currSerPos.offset;
			parentSerPos.length += currSerPos.length;
		}

		return;
	}
	
	@Override
	public byte[] toByteArray() throws FStruException
	{
		byte[] data;
		
		try
		{
			finish();
			// After finish, the root's content length equals the number of bytes that writeTo
			// produces.
			data = new byte[firstSerPosTbl.table[0].length];
		
			writeTo(null, data, 0);
		}
		catch (IOException ie)
		{
			throw new FStruException(ie);
		}
		
		return data;
	}
	
	/**
	 * data must have room for the whole encoding from beginIndex; nothing is sized here, and
	 * writeTo calls finish itself.
	 */
	@Override
	public int toByteArray(byte[] data, int beginIndex) throws FStruException//Return the number of bytes written
	{
		try
		{
			return writeTo(null, data, beginIndex) - beginIndex;
		}
		catch (IOException ie)
		{
			throw new FStruException(ie);
		}
	}

	@Override
	public int writeTo(OutputStream output) throws FStruException, IOException
	{
		// Returns the number of bytes written, counted through dstPos from 0.
		return writeTo(output, null, 0);
	}
	
	/**
	 * Emits records in creation order, which is also offset order: each primitive in full, and
	 * each constructed value's header only, since its children follow as records of their own.
	 * currSerPosTbl and currTblIndex serve as loop variables and end at their saved values, so
	 * later encoding continues in the right slot.
	 */
	private int writeTo(OutputStream output, byte[] dest, int dstPos) throws FStruException, IOException
	{
		finish();
		
		SerializePosTable endPosTable = currSerPosTbl;//Note: Must backup this in prior of next assigning
		int endTblIndex = currTblIndex;
		// Every table before the last is full, so each of its slots holds a record.
		for (currSerPosTbl = firstSerPosTbl; currSerPosTbl != endPosTable; currSerPosTbl = currSerPosTbl.next)
		{
			SerializePos serPos;
			
			currTblIndex = ((currSerPosTbl == firstSerPosTbl) ? 1 : 0);//To omit the ZERO-position
			for (; currTblIndex < currSerPosTbl.table.length; ++currTblIndex)
			{
				serPos = currSerPosTbl.table[currTblIndex];
				if (serPos.isPrimitive())
					dstPos = doWriteToOutput(output, dest, dstPos, serPos.offset, serPos.length);
				else 
					dstPos = doWriteToOutput(output, dest, dstPos, serPos.offset, serPos.getTLLength());
			}		
		}
		// The last table is filled only up to the saved index. When it is also the first table,
		// this loop includes the root at slot 0, which writes nothing because its low info bits
		// stay zero.
		for (currTblIndex = 0; currTblIndex < endTblIndex; ++currTblIndex)
		{
			SerializePos serPos = currSerPosTbl.table[currTblIndex];
			
			if (serPos.isPrimitive())
				dstPos = doWriteToOutput(output, dest, dstPos, serPos.offset, serPos.length);
			else
				dstPos = doWriteToOutput(output, dest, dstPos, serPos.offset, serPos.getTLLength());
		}
		
		return dstPos;
	}
	
	//All the above are utility methods and the below are the serialize functions
	
	@Override
	public int serializeExplicit(int tag) throws FStruException { return serializeTag(true, tag);}
	/**
	 * Like serializeExplicit, returns the offset handle to pass to finishedBy once the contents
	 * are written.
	 */
	@Override
	public int serializeSequence() throws FStruException { return serializeTag(true, UNIVERSAL_TAG_SEQUENCE);}
	@Override
	public int serializeSet() throws FStruException { return serializeTag(true, UNIVERSAL_TAG_SET);}
	
	@Override
	public void finishedBy(int constructedOffset) throws FStruException 
	{
		setEndOfConstructed(constructedOffset);
		
		return;
	}
	
	@Override
	public void serializeOctetString(byte[] octts) throws FStruException {serializeOctetString(octts, 0, octts.length);}

	@Override
	public void serializeTeletexString(String teleStr) throws FStruException { serializeT61String(teleStr);}
	
	@Override
	public void serializeISO646String(String iso646Str) throws FStruException { serializeVisibleString(iso646Str);}
	
	/**
	 * Writes two big-endian octets per UTF-16 char, so the length is twice the char count, and a
	 * surrogate pair counts as two chars.
	 */
	@Override
	public void serializeBMPString(String bmpStr) throws FStruException
	{
		int		length = bmpStr.length();
		char	bmpChr;
		
		encodeTagAndLength(false, UNIVERSAL_TAG_BMPSTRING, (2 * length));
		for (int i = 0; i < length; ++i)
		{
			bmpChr = bmpStr.charAt(i);
			appendOctet(bmpChr >> 8);//Note: big-endian appending position
			appendOctet(bmpChr);
		}
		
		return;
	}
	
	/**
	 * Contents are one octet giving the unused bit count of the last octet, then the bits packed
	 * eight per octet with the last octet left-aligned. Example with 10 bits: pad is 6 and the
	 * content is (15+10)>>3 = 3 octets; the loop takes 8 bits starting at index 2, length becomes
	 * -6, and the 2 bits at index 0 are shifted up by 6.
	 */
	@Override
	public void serializeBinaryString(BinaryString bitstring) throws FStruException
	{
		int pad;
		int length = bitstring.length();
		
		pad = (8 - (length & 7)) & 7;
		encodeTagAndLength(false, UNIVERSAL_TAG_BITSTRING, ((15 + length) >> 3));
		appendOctet(pad);
		length -= 8;
		for (; length >= 0; length -= 8) appendOctet(bitstring.convertToInt(length, 8));
		// length ends at -8 only when the bit count is a multiple of 8, which leaves no partial
		// octet.
		if (length != -8) appendOctet(bitstring.convertToInt(0, (8 - pad)) << pad);
	}
	
	@Override
	public void serializeBoolean(boolean bool) throws FStruException 
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_BOOLEAN, 1);
		// True is written as all ones, false as zero.
		appendOctet(bool ? 0xff : 0x00);
	}

	@Override
	public void serializeChoice(int alternative, int[] options) 
	{
		return;
	}
	
	@Override
	public boolean serializeDefault() { return true;}
	
	/**
	 * Uses the fewest two's complement octets that keep the sign: 200 needs 2 (0x00 0xC8) because
	 * 0xC8 alone would read as negative, while -128 fits in 1 (0x80) and -129 needs 2 (0xFF 0x7F).
	 */
	@Override
	public void serializeEnumeration(int enumerator) throws FStruException
	{
		byte valuelen;
		
		if (enumerator >= 0)
		{
			if (enumerator >= 0x800000)
				valuelen = 4;
			else if (enumerator >= 0x8000)
				valuelen = 3;
			else if (enumerator >= 0x80)
				valuelen = 2;
			else
				valuelen = 1;
		}
		else
		{
			if (enumerator < -0x800000)
				valuelen = 4;
			else if (enumerator < -0x8000)
				valuelen = 3;
			else if (enumerator < -0x80)
				valuelen = 2;
			else
				valuelen = 1;
		}
		encodeTagAndLength(false, UNIVERSAL_TAG_ENUMERATION, valuelen);
		// Most significant octet first; appendOctet drops the higher bits of each shifted value.
		for (int i = valuelen; i > 0; --i) appendOctet((enumerator >> ((i - 1) * 8)));
	}
	
	@Override
	public void serializeGeneralString(String generlStr) throws FStruException
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_GENERALSTRING, generlStr.length());
		serializeStringValue(generlStr);
		
		return;
	}
	
	@Override
	public void serializeGeneralizedTime(String genTime) throws FStruException
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_GENERALIZEDTIME, genTime.length());
		serializeStringValue(genTime);
	}

	/**
	 * Writes local time as YYYYMMDDHHMMSS, then .fff when milliseconds are non-zero, then Z for a
	 * zero total offset or a sign and HHMM otherwise, so the length is 14, plus 4, plus 1 or 5,
	 * and it is fixed before any digit is written.
	 */
	@Override
	public void serializeGeneralizedTime(Calendar genTime) throws FStruException
	{
		//Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND
		int milliSecond = genTime.get(Calendar.MILLISECOND);
		// Counts the '.' plus the three digits written below.
		int milliSecondLen = ((milliSecond == 0) ? 0 : 4);
		// ZONE_OFFSET and DST_OFFSET are in milliseconds; this yields minutes.
		int zoneOffset = (genTime.get(Calendar.ZONE_OFFSET) + genTime.get(Calendar.DST_OFFSET))/60000;
		int zoneOffsetLen = ((zoneOffset != 0) ? 5 : 1);//1 char 'Z'
		int length = 14 + milliSecondLen + zoneOffsetLen;
		int year;

		encodeTagAndLength(false, UNIVERSAL_TAG_GENERALIZEDTIME, length);
		year = genTime.get(Calendar.YEAR);
		serializeDoubleDecimalDigits(year/100);
		serializeDoubleDecimalDigits(year%100);
		// Calendar months start at 0.
		serializeDoubleDecimalDigits(genTime.get(Calendar.MONTH) + 1);
		serializeDoubleDecimalDigits(genTime.get(Calendar.DATE));
		serializeDoubleDecimalDigits(genTime.get(Calendar.HOUR_OF_DAY));
		serializeDoubleDecimalDigits(genTime.get(Calendar.MINUTE));
		serializeDoubleDecimalDigits(genTime.get(Calendar.SECOND));
		if (milliSecond != 0)
		{
			appendOctet('.');
			// Three digits with leading zeros, so 7 ms becomes .007.
			appendOctet((milliSecond/100)%10 + '0');
			appendOctet((milliSecond/10)%10 + '0');
			appendOctet(milliSecond%10 + '0');
		}
		if (zoneOffset < 0)
		{
			appendOctet('-');
			// Example: an offset of -330 minutes becomes -0530.
			serializeDoubleDecimalDigits((-zoneOffset)/60);
			serializeDoubleDecimalDigits((-zoneOffset)%60);
		}
		else if (zoneOffset > 0)
		{
			appendOctet('+');
			serializeDoubleDecimalDigits(zoneOffset/60);
			serializeDoubleDecimalDigits(zoneOffset%60);
		}
		else
			appendOctet('Z');
	}

	@Override
	public void serializeGraphicString(String graphicStr) throws FStruException
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_GRAPHICSTRING, graphicStr.length());
		serializeStringValue(graphicStr);
	}
	
	@Override
	public void serializeIA5String(String IA5Str) throws FStruException
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_IA5STRING, IA5Str.length());
		serializeStringValue(IA5Str);
		
		return;
	}
	
	/**
	 * Same minimal sizing as serializeEnumeration: 0x7fff takes 2 octets and 0x8000 takes 3 (0x00
	 * 0x80 0x00).
	 */
	@Override
	public void serializeInteger(int number) throws FStruException
	{
		byte length;
		
		if (number >= 0)
		{
			if (number > 0x7fffff)
				length = 4;
			else if (number > 0x7fff)
				length = 3;
			else if (number > 0x7f)
				length = 2;
			else
				length = 1;
		}
		else
		{
			if (number < -0x800000)
				length = 4;
			else if (number < -0x8000)
				length = 3;
			else if (number < -0x80)
				length = 2;
			else
				length = 1;
		}
		encodeTagAndLength(false, UNIVERSAL_TAG_INTEGER, length);
		for (int i = length; i > 0; --i) appendOctet((number >> ((i - 1) * 8)));
	}
	
	/**
	 * Extends the same sizing to 8 octets; the cast keeps the low 32 bits and appendOctet keeps
	 * the low 8.
	 */
	@Override
	public void serializeInteger(long number) throws FStruException
	{
		byte length;
		
		if (number >= 0)
		{
			if (number >= 0x80000000000000l)
				length = 8;
			else if (number >= 0x800000000000l)
				length = 7;
			else if (number >= 0x8000000000l)
				length = 6;
			else if (number >= 0x80000000l)
				length = 5;
			else if (number >= 0x800000l)
				length = 4;
			else if (number >= 0x8000l)
				length = 3;
			else if (number >= 0x80l)
				length = 2;
			else
				length = 1;
		}
		else
		{
			if (number < -0x80000000000000l)
				length = 8;
			else if (number < -0x800000000000l)
				length = 7;
			else if (number < -0x8000000000l)
				length = 6;
			else if (number < -0x80000000l)
				length = 5;
			else if (number < -0x800000L)
				length = 4;
			else if (number < -0x8000l)
				length = 3;
			else if (number < -0x80l)
				length = 2;
			else
				length = 1;
		}
		encodeTagAndLength(false, UNIVERSAL_TAG_INTEGER, length);
		for (int i = length; i > 0; --i) appendOctet((int)(number >> ((i - 1) * 8)));
	}
	
	@Override
	public void serializeInteger(BigInteger number) throws FStruException
	{
		// BigInteger.toByteArray already gives the minimal big-endian two's complement form, so
		// these bytes are the contents as they stand.
		byte[] octets = number.toByteArray();
		
		encodeTagAndLength(false, UNIVERSAL_TAG_INTEGER, octets.length);
		appendOctets(octets, 0, octets.length);
	}
	
	@Override
	public void serializeNull() throws FStruException { encodeTagAndLength(false, UNIVERSAL_TAG_NULL, 0);}
	
	@Override
	public void serializeNumericString(String numeStr) throws FStruException
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_NUMERICSTRING, numeStr.length());
		serializeStringValue(numeStr);
		
		return;
	}
	
	@Override
	public void serializeIDType(IDType objID) throws FStruException
	{
		int contentsLength = 0;
		int i;
		int length = objID.level();
		int nthComponent;
		// The first two components, written as one: first * 40 + second.
		int firstTwoComponents = objID.nthComponent(0)*40 + objID.nthComponent(1);
		
		// Counts base-128 octets per component, 7 bits each; the first two components are
		// counted as one. Example: 300 needs 2 octets, 0x82 0x2C.
		for (i = 1; i < length; ++i)
		{
			nthComponent = (i == 1) ? firstTwoComponents : objID.nthComponent(i);
			if (nthComponent >= 0x10000000)
				contentsLength += 5;
			else if (nthComponent >= 0x200000)
				contentsLength += 4;
			else if (nthComponent >= 0x4000)
				contentsLength += 3;
			else if (nthComponent >= 0x80)
				contentsLength += 2;
			else
				++contentsLength;//The rest components have stock 1 byte
		}
		// The contents length must be known before the tag and length go out, so the counting pass
		// above mirrors the writing pass below.
		encodeTagAndLength(false, UNIVERSAL_TAG_OBJECTIDENTIFIER, contentsLength);
		//Serialize first two components as one, then the rest
		for (i = 1; i < length; ++i)
		{
			nthComponent = (i == 1) ? firstTwoComponents : objID.nthComponent(i);
			
			// Example: 840 gives 0x86 then 0x48, since 840 = 6 * 128 + 72; each leading octet has
			// 0x80 set to mark that more follow, and appendOctet keeps only its low 8 bits.
			// Likewise 1.2 combines to 42, one octet.
			if (nthComponent >= 0x10000000)
				appendOctet(nthComponent >>> 28 | 0x80);
			if (nthComponent >= 0x200000)
				appendOctet(nthComponent >>> 21 | 0x80);
			if (nthComponent >= 0x4000)
				appendOctet(nthComponent >>> 14 | 0x80);
			if (nthComponent >= 0x80)
				appendOctet(nthComponent >>> 7 | 0x80);
			appendOctet(nthComponent & 0x7f);
		}
	}
	
	@Override
	public void serializeOctetString(byte[] octts, int beginIndex, int length) throws FStruException
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_OCTETSTRING, length);
		// Copies length bytes from beginIndex, one octet at a time.
		for (int index = 0; index < length; ++index)
			appendOctet(octts[beginIndex + index]);
	}
	
	@Override
	public void serializePrintableString(String printStr) throws FStruException
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_PRINTABLESTRING, printStr.length());
		serializeStringValue(printStr);
		
		return;
	}
	
	@Override
	public void serializeDouble(double value) throws FStruException
	{
		throw new FStruException("Double type serializing not yet implemented");
	}
	
	@Override
	public int serializeSequenceOf() throws FStruException { return serializeSequence();}
	
	@Override
	public int serializeSetOf() throws FStruException {return serializeSet();}
	
	@Override
	public void serializeT61String(String t61String) throws FStruException
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_T61STRING, t61String.length());
		serializeStringValue(t61String);
		
		return;
	}
	
	@Override
	public void serializeUTCTime(String utcTime) throws FStruException
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_UTCTIME, utcTime.length());
		serializeStringValue(utcTime);
	}
	
	/**
	 * Writes YYMMDDHHMMSS with seconds always present, then Z (13 octets in all) or a sign and
	 * HHMM (17 octets in all).
	 */
	@Override
	public void serializeUTCTime(Calendar utcTime) throws FStruException
	{	
		int zoneOffset = (utcTime.get(Calendar.ZONE_OFFSET) + utcTime.get(Calendar.DST_OFFSET))/60000;
		int year;

		if (zoneOffset == 0)
			encodeTagAndLength(false, UNIVERSAL_TAG_UTCTIME, 13);
		else 
			encodeTagAndLength(false, UNIVERSAL_TAG_UTCTIME, 17);
		year = utcTime.get(Calendar.YEAR);
		// Years from 2000 on are written minus 2000 and earlier ones minus 1900;
		// serializeDoubleDecimalDigits keeps only the last two digits of either.
		serializeDoubleDecimalDigits(year >= 2000 ? year - 2000 : year - 1900);
		serializeDoubleDecimalDigits(utcTime.get(Calendar.MONTH) + 1);
		serializeDoubleDecimalDigits(utcTime.get(Calendar.DATE));
		serializeDoubleDecimalDigits(utcTime.get(Calendar.HOUR_OF_DAY));
		serializeDoubleDecimalDigits(utcTime.get(Calendar.MINUTE));
		serializeDoubleDecimalDigits(utcTime.get(Calendar.SECOND));
		if (zoneOffset < 0)
		{
			appendOctet('-');
			serializeDoubleDecimalDigits((-zoneOffset)/60);
			serializeDoubleDecimalDigits((-zoneOffset)%60);
		}
		else if (zoneOffset > 0)
		{
			appendOctet('+');
			serializeDoubleDecimalDigits(zoneOffset/60);
			serializeDoubleDecimalDigits(zoneOffset%60);
		}
		else
			appendOctet('Z');	
	}
	

	@Override
	public void serializeVideotexString(String vidoStr) throws FStruException
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_VIDEOTEXSTRING, vidoStr.length());
		serializeStringValue(vidoStr);
		
		return;
	}
	
	@Override
	public void serializeVisibleString(String visiStr) throws FStruException
	{
		encodeTagAndLength(false, UNIVERSAL_TAG_VISIBLESTRING, visiStr.length());
		serializeStringValue(visiStr);
		
		return;
	}
		
	/**
	 * Replaces the tag of the next element only: a primitive's tag is swapped as it is written,
	 * and a constructed value records the override in serializeTag for its deferred header.
	 */
	@Override
	public void setNextImplicit(int tag)
	{
		hasImplicitTag = true;
		implicitTag = tag;
		
		return;
	}
	
	/**
	 * Writes the tag, then the length, at the current position; every caller in this file passes
	 * false, so these are primitive headers.
	 */
	private void encodeTagAndLength(boolean explicit, int tag, int length) throws FStruException
	{
		serializeTag(explicit, tag);
		serializeLength(length);
	}
	
	/**
	 * Builds the identifier octet: bit 0x20 marks constructed and the top two bits hold the class.
	 * Numbers up to 30 fit in its low five bits; larger ones set all five and follow in base 128,
	 * so context-class number 200 gives 0x9F, 0x81, 0x48.
	 */
	private void doEncodeTag(boolean explicit, int tag) throws FStruException 
	{
		int tagNumber;
		int tagClass;
		
		if (hasImplicitTag) 
		{
			tag = implicitTag;
			hasImplicitTag = false;//Take the effect in only designate time
		}
		tagNumber = findTagNumber(tag);
		tagClass = (explicit ? 0x20 : 0);
		switch (findTagClass(tag))
		{
			case TAG_CLASS_UNIVERSAL:
				tagClass |= 0;
				break;
			case TAG_CLASS_APPLICATION:
				tagClass |= 0x40;
				break;
			case TAG_CLASS_CONTEXT:
				tagClass |= 0x80;
				break;
			case TAG_CLASS_PRIVATE:
				tagClass |= 0xc0;
				break;
			default:
				break;
		}
		if (tagNumber <= 0x1e)//30 is due to less than 0x1f encoding
			appendOctet(tagClass | tagNumber);
		else
		{
			appendOctet(tagClass | 0x1f);
			//Base-128 digits, most significant first; appendOctet keeps the low 8 bits
			if (tagNumber > 0x0fffffff) appendOctet((tagNumber >>> 28) | 0x80);//unsigned right shift filling 0
			if (tagNumber > 0x001fffff) appendOctet((tagNumber >>> 21) | 0x80);
			if (tagNumber > 0x00003fff) appendOctet((tagNumber >>> 14) | 0x80);
			if (tagNumber > 0x0000007f) appendOctet((tagNumber >>> 7) | 0x80);
			appendOctet(tagNumber & 0x7f);
		}
	}

	/**
	 * Example: 127 is the single octet 0x7F, while 300 needs two length octets and becomes 0x82
	 * 0x01 0x2C.
	 */
	private void serializeLength(int length) throws FStruException 
	{
		byte lenOfLen;

		//Long form for lengths of 128 and above
		if (length >= 0x80)
		{
			if (length >= 0x1000000)
				lenOfLen = 4;
			else if (length >= 0x10000)
				lenOfLen = 3;
			else if (length >= 0x100)
				lenOfLen = 2;		
			else
				lenOfLen = 1;
			appendOctet(0x80 | lenOfLen);
			// Big-endian: the most significant of the lenOfLen octets comes first.
			for (int i = lenOfLen; i > 0; --i) appendOctet(length >> ((i - 1) * 8));
		}
		else
			appendOctet(length);
		
		return;
	}
	
	/**
	 * Each char gives exactly one octet, so the char count that callers pass as the length always
	 * matches the contents.
	 */
	private void serializeStringValue(String string) throws FStruException
	{
		int length;
		
		length = string.length();
		for (int i = 0; i < length; ++i)
			appendOctet(string.charAt(i));//appendOctet keeps the low 8 bits
		
		return;
	}
	
	/**
	 * Writes the last two decimal digits as ASCII, so 7 becomes "07" and 123 becomes "23".
	 */
	private final void serializeDoubleDecimalDigits(int decDigits) throws FStruException
	{
		appendOctet((decDigits/10)%10 + '0');
		appendOctet(decDigits%10 + '0');
	}
}
