package net.quarania.fstru;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import net.quarania.util.BinaryString;

/**
 * This class provides an implementation for ASN.1 decoder.<p>
 * This implementation has no limitation on the depth of constructed
 * ASN.1 encodings.
 *
 */
public class FStruDecoder extends Decoder implements Constants {

	////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////
	/// Constant for GMT time zone.
	private static final TimeZone GMT_TIME_ZONE = new SimpleTimeZone(0,"GMT");


	////////////////////////////////////////////////////////
	// Private variables
	////////////////////////////////////////////////////////
	/// The Input Stream to decode.
	private InputStream oInputStream;
	/// The number of bytes read so far.
	private int iReadOctetCount;
    /// The byte array for contents of octet strings.
	private byte[] octetStringByteArray;
	/// Length of contents of octet strings.
	private int iOctetStringLen;
	/// The byte array for contents of bit strings.
	private byte[] binaryStringByteArray;

    /// The data types of contents for Constructed encodings have.
	private DeserializeStack oCurrentStack = new DeserializeStack();


    /**
	 * The stack structure for nested Constructed encodings.
     *
     */
    private static final class DeserializeStack {
        private int[] stackVal;
        private DeserializeStack prevStack;
        private DeserializeStack nextStack;
    }


	/// The stack depth.
    private int iStackPos;
	/// The index for iStack int array.
    private int iStackIndex;

	/// Whether a tag or length has already been read in.
	private boolean bPushedBack;
	/// The current ASN.1 tag (class and number) read from the input source.
	private int iTag;
	/// If not 0, use this tag to decode, instead of previous read tag.
	private int iImplicitTag;
	/// The current ASN.1 length of the contents octets with the iTag.
	/// (-1) if the length value is indefinite (not known).
	private int iValueLen;
	/// Whether the contents octets are Constructed encodings.
	private boolean bConstructed;


	////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////
	/**
	 * Construct a decoder object with the given InputStream.<p>
	 * This constructor uses the default stack length to decode.
	 *
	 * @param istr the InputStream to decode
	 */
	public FStruDecoder(InputStream istr) {
		this(istr, 32);
	}


	/**
	 * Construct a decoder object with the given InputStream and stack length.<p>
	 * The stack length is used to decode depth nested Constructed encodings.
	 * The length of the decoding stack is dynamically increased if it is not large enough.
	 *
	 * @param istr the InputStream to decode
	 * @param stackLen the initial stack length
	 * @exception NegativeArraySizeException if the specified stack length is negative.
	 */
	public FStruDecoder(InputStream istr, int stackLen) {
		// Each stack entry takes two ints: end offset and tag.
		oCurrentStack.stackVal = new int[2 * stackLen];
		oCurrentStack.prevStack = oCurrentStack.nextStack = null;
		// Build the Decoder with the given InputStream.
		initInputStream(istr);
	}


	/**
	 * Construct a decoder object with the given data byte array.
	 * The given byte array should have ASN.1 binary encode data.
	 *
	 * @param data the byte array with ASN.1 data to decode
	 */
	public FStruDecoder(byte[] data) {
		// Build the Decoder with the given ByteArrayInputStream.
		this(new ByteArrayInputStream(data));
	}


	/**
	 * Construct a decoder object with the given data byte array, offset, and length.
	 * The first byte fetched is the given data byte array's
	 * data[offset], the next one is data[offset+1], and so on.
	 * The total number of bytes fetched is no more than len.
	 * The given byte array should have ASN.1 binary encode data.
	 *
	 * @param data the byte array with ASN.1 data to decode
	 * @param offset the start offset which ASN.1 data is in data
	 * @param len the maximum number of bytes to decode from data
	 */
	public FStruDecoder(byte[] data, int offset, int len) {
		// Build the Decoder with the given ByteArrayInputStream.
		this(new ByteArrayInputStream(data, offset, len));
	}


	////////////////////////////////////////////////////////
	// Public functions
	////////////////////////////////////////////////////////
	public String deserializeBMPString()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and BMP String type number.
		verifyNextTag(UNIVERSAL_TAG_BMPSTRING);
		// BMPString = true
		return deserializeString(true);
	}


	public BinaryString deserializeBinaryString()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and BIT String type number.
		verifyNextTag(UNIVERSAL_TAG_BITSTRING);

		// Allocate an array (initially empty) for the contents octets.
		binaryStringByteArray = new byte[0];
		// Deserialize the contents.
		int bitLength = deserializeBinaryStringContents(binaryStringByteArray, 0);

		// Create a new BinaryString object with the deserialized bytes array.
		return new BinaryString(binaryStringByteArray, 0, bitLength, true);
	}


	/**
	 * Deserialize the contents octets of ASN.1 BIT String.
	 *
	 * @param byteArray the byte array to put the contents octets
	 * @param index the index to the byteArray
	 * @return the next storing index
	 * @exception FStruException if error occurs
	 */
	private int deserializeBinaryStringContents(byte[] byteArray, int index)
		throws FStruException
	{
		// Contents octets data.
		if (bConstructed == false ) {
			// Read the contents octets as they arrive in the input.
			byte[] octets = readContentOctets(iValueLen);
			// Number of content bits still to read; the first octet gives
			// how many bits of the last octet are unused.
			int bitsLeft = octets.length * 8 - 8 - (octets.length > 0 ? octets[0] & 0xff : 0);
			// The position of the next octet to take from octets.
			int octetIndex = 1;
			// The index for the byteArray, to indicate the position of bits
			// will write it to.
			int arrayIndex = index / 8;
			// Make room in the byte array for the contents octets.
			if (arrayIndex + Math.max(octets.length, 1) > byteArray.length) {
				byte[] resultArray = new byte[arrayIndex + Math.max(octets.length, 1)];
				System.arraycopy(byteArray, 0, resultArray, 0, byteArray.length);
				byteArray = binaryStringByteArray = resultArray;
			}
			// The value buffer to keep some bits of data until it can fill in a byte.
			int value = byteArray[arrayIndex];
			// The index for the bits in/of (value*8+arrayIndex), to indicate the position
			// of bits will write it to.  It is the bit side of the arrayIndex.
			index = index % 8;
			while (bitsLeft > 0) {
				value = value << 8 | (octets[octetIndex++] & 0xff);

				index += bitsLeft > 8 ? 8 : bitsLeft;
				bitsLeft -= 8;
				while( index >= 8 ) {
					index -= 8;
					byteArray[arrayIndex++] = (byte) (value >> index);
				}

			}
			if ( index > 0 )
				byteArray[arrayIndex] = (byte)value;
			index += arrayIndex * 8;
		} else {
			// Constructed encoding
			// Deserialize the contents of all inner elements.
			while (deserializeTagAndLength()) {

				// Push info of the current element into the stack.
				if (bConstructed)
					pushStack(iTag);

				// Deserialize the elements.
				index = deserializeBinaryStringContents(binaryStringByteArray, index);
			}
			// Because the current element was popped out of the stack by previous while,
			// pop the outer struct out of the stack.
			popStack();
		}

		return index;
	}


	public boolean deserializeBoolean()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and BOOLEAN type number.
		verifyNextTag(UNIVERSAL_TAG_BOOLEAN);

		// Read the following contents octet as an unsigned value.
		return readOctetFromInput() != 0;
	}


    public int deserializeChoice(int[] enclosedTags) throws FStruException {
        return watchNextTag() ;

    }

    /**
     * <p> Entry for decoding a [ n ] EXPLICIT type.</p>
     * <p> It verifies the tag of the following encoding and returns the stack depth.</p>
     * @return <code>int</code>, the current stack depth.
     * @exception FStruException if an error occurs.
     */
    public int deserializeExplicit(int enclosedTag) throws FStruException
    {
        verifyNextTag(enclosedTag);
        return iStackPos ;
    }



    public String deserializeGeneralString()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and GENERAL String type number.
		verifyNextTag(UNIVERSAL_TAG_GENERALSTRING);
		// BMPString = false
		return deserializeString(false);
	}


	public Calendar deserializeGeneralizedTime()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and Generalized Time type number.
		verifyNextTag(UNIVERSAL_TAG_GENERALIZEDTIME);

		// Layout: YYYYMMDDhhmmss, then an optional fraction ([.,]n*),
		// then an optional terminal Z or a [+-]hhmm zone offset.

		// Read contents-octets as a string.
		String str = deserializeString(false);

		int pos;

		// init to zero.
		int zone = 0, second = 0, minute = 0, hour = 0, day = 0, month = 0, year = 0;

		// get the second
        second = this.pick2Digits( str, pos = 12);

		// get the minute
        minute = this.pick2Digits( str, pos = 10);

		// get the hour
        hour = this.pick2Digits( str, pos = 8);

		// get the day
        day = this.pick2Digits( str, pos = 6);

		// get the month
        month = this.pick2Digits( str, pos = 4);

		// get the year: century and year of century
		year = this.pick2Digits( str, pos = 0) * 100;
        year += this.pick2Digits( str, pos = 2);

		// check the fraction of the second, maybe exist ?
        pos = 14;
        int milli = 0, scale = 100;
        if ( str.length() > pos && (str.charAt(pos) == '.' || str.charAt(pos) == ',')) {
			// skip the separator
			pos++;
			char ch;
			while ( pos < str.length() && (ch = str.charAt(pos)) >= '0' && ch <= '9') {
				// Digits past milliseconds add 0, as the scale is then 0.
				milli += (ch - '0') * scale;
				scale /= 10;
                pos++;
			}
		}


        // set the GregorianCalendar with the data.
		GregorianCalendar calendar = new GregorianCalendar();
		if (str.length() > pos) {
			// There is a time zone.
			char ch = str.charAt(pos);
			if (str.length() == pos + 1 && ch == 'Z') {
				// terminated with Zulu time (UTC).
				// do nothing zone variable is set to zero before
			} else if (ch == '-' || ch == '+') {
				// get the time zone offset in milliseconds
				int sign = ch == '-' ? -1 : +1;	// the sign of the time zone.
				zone = this.pick2Digits( str, pos + 1) * sign * 3600000
					+	this.pick2Digits( str, pos + 3) * sign * 60000;
            } else
				throw new FStruException("Confused Generalized Time: No terminal Z or time zone offset ");
        }

        // Construct a standard GregorianCalendar.
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, milli);

		// Set the time zone of the GregorianCalendar.
		calendar.setTimeZone( buildTimeZone(zone));

        return calendar;
    }


	public String deserializeGraphicString()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and GRAPHIC String type number.
		verifyNextTag(UNIVERSAL_TAG_GRAPHICSTRING);
		// BMPString = false
		return deserializeString(false);
	}


	public String deserializeIA5String()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and IA5 String type number.
		verifyNextTag(UNIVERSAL_TAG_IA5STRING);
		// BMPString = false
		return deserializeString(false);
	}


	public BigInteger deserializeInteger()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and INTEGER type number.
		verifyNextTag(UNIVERSAL_TAG_INTEGER);

		// Read the contents octets.
        byte[] byteBuffer = readContentOctets(iValueLen);

		// Create a BigInteger object.
		return new BigInteger(byteBuffer);
	}
	
	public int deserializeEnumeration() throws FStruException {
        // verify the tag with UNIVERSAL class and Enumeration type number.
        verifyNextTag(UNIVERSAL_TAG_ENUMERATION);
        
        
        int val = 0;
        for (int i = iValueLen; i > 0; i--)
        val = val << 8 | readOctetFromInput();

        // Make the value be negative, if the first byte's MSB is 1.
        int shiftBits = 32 - iValueLen * 8;
        shiftBits = shiftBits < 0 ? 0 : shiftBits;
                    
        return val << shiftBits >> shiftBits;
        

	}


	public int deserializeIntegerAsInt()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and INTEGER type number.
		verifyNextTag(UNIVERSAL_TAG_INTEGER);

		// Read and convert the contents octets to an int value.
		int val = 0;
        for (int i = iValueLen; i > 0; i--)
            val = val << 8 | readOctetFromInput();

        // Make the value be negative, if the first byte's MSB is 1.
        int shiftBits = 32 - iValueLen * 8;
        shiftBits = shiftBits < 0 ? 0 : shiftBits;


        return val << shiftBits >> shiftBits;

	}


	public long deserializeIntegerAsLong()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and INTEGER type number.
		verifyNextTag(UNIVERSAL_TAG_INTEGER);

		// Read and convert the contents octets to a long value.
		long val = 0;
		for (int i = iValueLen; i > 0; i--)
			val = val << 8 | readOctetFromInput();

        // Make the value be negative, if the first byte's MSB is 1.
        int shiftBits = 64 - iValueLen * 8;
        shiftBits = shiftBits < 0 ? 0 : shiftBits;

        return val << shiftBits  >> shiftBits;

	}


	public void deserializeNull()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and NULL type number.
		verifyNextTag(UNIVERSAL_TAG_NULL);

        // Skip the contents octets of NULL.
        for (int i = iValueLen; i > 0; i--)
            readOctetFromInput();
    }


	public String deserializeNumericString()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and NUMERIC String type number.
		verifyNextTag(UNIVERSAL_TAG_NUMERICSTRING);
		// BMPString = false
		return deserializeString(false);
	}


	/**
	 * Decode an ASN.1 Object Identifier type.
	 *
	 * @return an IDType containing the Object Identifier components
	 * @exception FStruException if an error occurs
	 */
	public IDType deserializeIDType()
		throws FStruException
	{
		// A component at or above this value can't take 7 more bits within an int.
		final int OBJ_ID_MAX_INT = 0x10000000;

		// verify the tag with UNIVERSAL class and OBJECT IDENTIFIER type number.
		verifyNextTag(UNIVERSAL_TAG_OBJECTIDENTIFIER);

		// Use an int array to store Object IDentifier Type components.
		// It has 64 entries.
		int[] components = new int[64];

		// Note: the positions 0 and 1 hold the 1st and 2nd numerics,
		// which the first numeric read holds as 1st * 40 + 2nd.

		// The current component's sequence position: 1 until the first numeric is read.
		int pos = 1;

		// The number of contents octets used by following Object Identifier Type.
		int len = iValueLen;

		// The temporary numberic which will be added to the next empty position of components.
		int value = 0;

		// decode the contents octets (of current field of explicit type).
		for (int i = 0; i < len; i++) {

			// read out the following contents octet of the Object Identifier type.
			int c = readOctetFromInput();

			// Make sure the numeric still fits into an int after the next shift.
			if (value >= OBJ_ID_MAX_INT)
				throwFStruException("ID Component doesn't fit into an int type");

			// Build up the temporary numberic.
			value = (value << 7) + (c & 0x7f);

			// Have we got a complete numberic ?
			if ((c & 0x80) == 0) {
				// We have a complete numberic, so write it in to the array
				// and reset the temporary numberic for next numberic input.
				// A simple check, to avoid overflowing the components array.
				if (pos >= components.length)
					throwFStruException("Object identifier has more than " + components.length + " components");

				// Split the first numeric: the 1st is 0 or 1 below 80, else 2.
				if (pos == 1) {
					components[0] = value < 80 ? value / 40 : 2;
					value -= components[0] * 40;
				}
				components[pos++] = value;
				value = 0;
			}
		}

		// build an IDType object with the IDType components.
		return new IDType(null, components, 0, pos);
	}


	/**
	 * Create a byte array with the deserialized contents octets of octet string type.
	 *
	 * @return a byte[] containing the contents octets of the compatible ASN.1 primitive type
	 * @exception FStruException if an error occurs
	 */
	public byte[] deserializeOctetString()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and OCTET String type number.
		verifyNextTag(UNIVERSAL_TAG_OCTETSTRING);

		// Allocate an array (initially empty) for storing the contents octets.
		octetStringByteArray = new byte[0];
		iOctetStringLen = 0;

		// Deserialize the contents octets of the octet string.
		deserializeOctetStringContents();

		// Return a properly sized array since the allocated array may be longer than needed.
        if (iOctetStringLen != octetStringByteArray.length) {
            byte[] resultArray = new byte[iOctetStringLen];
            System.arraycopy(octetStringByteArray, 0, resultArray, 0, iOctetStringLen);
            return resultArray;
        }

		return octetStringByteArray;
	}


	/**
	 * Put the contents octets of an ASN.1 Octet String type into the given array.
	 *
	 * @param byteArray the array to receive which data; must be consistent with the ASN.1 type
	 * @param offset the index in byteArray to start writing at
	 * @return the index in byteArray after the last written contents octet
     * @exception ArrayIndexOutOfBoundsException if the byteArray is too small to hold the contents octets
	 * @exception FStruException if any error occurs
	 */
	public int deserializeOctetString(byte[] byteArray, int offset)
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and OCTET String type number.
		verifyNextTag(UNIVERSAL_TAG_OCTETSTRING);

		// Set current octet string info.
        iOctetStringLen = offset;
		octetStringByteArray = byteArray;

		// Deserialize the contents octets of the octet string.
		deserializeOctetStringContents();


        // Make sure that the array is not copied when deserializing the contents octets.
        if (byteArray != octetStringByteArray)
			throw new ArrayIndexOutOfBoundsException("Byte array too small to hold ASN.1 octet string");

		return iOctetStringLen;
	}


	/**
	 * Deserialize the contents octets of ASN.1 Octet String.
	 *
	 * @exception FStruException if an error occurs
	 */
    private synchronized void deserializeOctetStringContents()
		throws FStruException
	{
		if (bConstructed == false ) {
			// Primitive octet string type,
			// Read the contents octets of current field of explicit type.
			byte[] octets = readContentOctets(iValueLen);

			// Resize the byte array of octet string,
			// if its capacity is smaller than the total array length.
            if ((iOctetStringLen + octets.length) > octetStringByteArray.length) {
                byte[] resultArray = new byte[iOctetStringLen + octets.length];
                if (iOctetStringLen > 0)
                    System.arraycopy(octetStringByteArray, 0, resultArray, 0, iOctetStringLen);
				octetStringByteArray = resultArray;
            }

			System.arraycopy(octets, 0, octetStringByteArray, iOctetStringLen, octets.length);
			iOctetStringLen += octets.length;

		} else {
			// Constructed encoding
			// decode inner elements
			while (deserializeTagAndLength()) {
				if (bConstructed)
					// The constructed elements have more than one inner ASN.1 element,
					// so push info of the current element into the stack to decode next.
					pushStack(iTag);

				deserializeOctetStringContents();
			}

			// Because the current element was popped out of the stack by previous while,
			// pop the outer struct out of the stack.
			popStack();
		}
	}


	public String deserializePrintableString()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and PRINTABLE String type number.
		verifyNextTag(UNIVERSAL_TAG_PRINTABLESTRING);
		// BMPString = false
		return deserializeString(false);
	}


	public double deserializeDouble()
		throws FStruException
	{
		throw new FStruException("Double type deserializing not yet implemented");
	}


	public int deserializeSequence()
        throws FStruException
	{
        verifyNextTag(UNIVERSAL_TAG_SEQUENCE);
        return iStackPos ;
	}

    public int deserializeSequenceOf() throws FStruException
    {
        // Same encoding as SEQUENCE.
        return deserializeSequence();
    }


    public int deserializeSet()
        throws FStruException
	{
        verifyNextTag(UNIVERSAL_TAG_SET);
        return iStackPos ;
	}

    public int deserializeSetOf() throws FStruException
    {
        // Same encoding as SET.
        return deserializeSet();
    }


	public Calendar deserializeUTCTime()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and UTC Time type number.
		verifyNextTag(UNIVERSAL_TAG_UTCTIME);

		// Layout: YYMMDDhhmm, then optional ss,
		// then a terminal Z or a [+-]hhmm zone offset.

		// Read contents-octets as a string.
		String str = deserializeString(false);

		int pos;

		// init to zero.
		int zone = 0, second = 0, minute = 0, hour = 0, day = 0, month = 0, year = 0;

		// get the minute
        minute = this.pick2Digits(str, pos = 8);

		// get the hour
        hour = this.pick2Digits(str, pos = 6);

		// get the day
        day =this.pick2Digits(str, pos = 4);

		// get the month
        month = this.pick2Digits(str, pos = 2);

		// get the year
        year = this.pick2Digits(str, pos = 0);

		// Two-digit year: 00-49 means 20xx, 50-99 means 19xx.
		year = year  < 50 ? 2000 + year  : 1900 + year;


		// get the second , maybe exist ?
		char ch = str.length() > (pos = 10) ? str.charAt( pos) : 0;
		if (ch >= '0' && ch <= '9') {
            second =this.pick2Digits(str, pos);
            pos = 12;
		}

		// Now, pos -> Z or zone offset
        ch = str.length() > pos ? str.charAt( pos) : 0;
        if (ch == '+' || ch == '-') {
			// get the time zone offset in milliseconds
			int sign = ch == '-' ? -1 : +1;	// the sign of the time zone.
			zone = this.pick2Digits( str, pos + 1) * sign * 3600000
				+	this.pick2Digits( str, pos + 3) * sign * 60000;
        } else if (ch == 'Z') {
            // do nothing, since the zone is 0 by default
        } else {
			throwFStruException("Confused UTC Time: No terminal Z or time zone offset");
        }

        // set the GregorianCalendar with the data.
		GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day,
														hour, minute, second);
        calendar.setTimeZone(buildTimeZone(zone));

        return calendar;
    }


	public String deserializeT61String()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and T61 String type number.
		verifyNextTag(UNIVERSAL_TAG_T61STRING);
		// BMPString = false
		return deserializeString(false);
	}


	public String deserializeVideotexString()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and VIDEOTEX String type number.
		verifyNextTag(UNIVERSAL_TAG_VIDEOTEXSTRING);
		// BMPString = false
		return deserializeString(false);
	}


	public String deserializeVisibleString()
		throws FStruException
	{
		// verify the tag with UNIVERSAL class and VISIBLE String type number.
		verifyNextTag(UNIVERSAL_TAG_VISIBLESTRING);
		// BMPString = false
		return deserializeString(false);
	}


	////////////////////////////////////////////////////////////
	// Sophisticated Data Type
	////////////////////////////////////////////////////////////
	/**
	 * Deserialize an ASN.1 TeletexString.<p>
	 * Decoded as a T61String.
	 */
	public String deserializeTeletexString()
		throws FStruException
	{
		// Same encoding as T61String.
		return deserializeT61String();
	}


	/**
	 * Deserialize an ASN.1 ISO646String.<p>
	 * Decoded as a VisibleString.
	 */
	public String deserializeISO646String()
		throws FStruException
	{
		// Same encoding as VisibleString.
		return deserializeVisibleString();
	}


	////////////////////////////////////////////////////////////
	//	Peeking function
	////////////////////////////////////////////////////////////
	/**
     * Check whether a Constructed SEQUENCE or SET has terminated decoding,
     * or a Constructed SEQUENCE OF or SET OF has completed.<p>
     * If there is no more element, the current level is popped out of the stack.
     *
     * @param currLevel Current level, of the state when invoking this method.
	 *	currLevel is set only after has applied a deserializeXXX() method on the
	 *	Constructed TLV and received a state value from the deserializeXXX() method
     *
     * @return <code>true</code> if there is no more element to decode,
     * 		<code>false</code> if has one more element to decode.
	 */
	public boolean finishedBy(int currLevel)
		throws FStruException
	{
		if (currLevel != iStackPos)
			throwFStruException("Unexpected termination of constructed encodings");

		//	check whether has more field or not.
		if (deserializeTagAndLength() == false) {
			// Pop up one level in the stack.
			popStack();
			return true;
		}

		// Not the end, still has field.
		setPushBackState();
		return false;
	}



	/**
	 * Return a tag read previously but not deserialized yet.
	 *
	 * @return the next tag, 0 if no more tag available .
	 * @exception FStruException if error occurs during decoding.
	 */
	public int watchNextTag()
		throws FStruException
	{
		if (deserializeTagAndLength()) {
			setPushBackState();
			return iTag;
		}
		return 0;
	}


	/**
	 * Return the value length of the tag read previously but not deserialized yet.
	 *
	 * @return the next value length, -1 if no more value length is available .
	 * @exception FStruException if error occurs during decoding.
	 */
	public int watchNextValueLength()
		throws FStruException
	{
		if (bPushedBack)
			return iValueLen;

		if (deserializeTagAndLength()) {
			setPushBackState();
			return iValueLen;
		}
		return -1;
	}



	////////////////////////////////////////////////////////
	// Public functions (extends from Decoder class)
	////////////////////////////////////////////////////////
	/**
	 * Skip the next encodings for one element no matter what kind it is.<p>
     * Definite length encodings skip their contents octets; indefinite
     * length encodings are skipped with all their nested elements.
	 */
    public void passOverNext() throws FStruException
        {
            if (deserializeTagAndLength() == false)
			throwFStruException("It is the end of (nested) encodings: can't skip next element");

		// Definite length
		if (iValueLen >= 0) {
			// skip contents octets.
			for(int i=iValueLen; i >0; i--)
                readOctetFromInput();
            return;
		}

		//	Indefinite length Constructed encoding
		{	// Push the end of current sequence onto stack.

			// The level to return to once the skipped element ends.
			int level = iStackPos;
			pushStack(iTag);	// end of current sequence.
			while(iStackPos > level)
			{
					while (deserializeTagAndLength())
				{
					// Does this field has indefinite length, and thus the length octet of contents is one octet 0x80
					if (iValueLen < 0)
						pushStack(iTag);

					// Skip the whole element.
					for(int i=iValueLen; i >0; i--)
						readOctetFromInput();

				}
					// Pop up one level in the stack.                   // end of current sequence encoding.
				popStack();
			}

		}
	}


	////////////////////////////////////////////////////////////
	//	Tool functions
	////////////////////////////////////////////////////////////
	/**
	 * Check whether the next ASN.1 type is not given type.
	 *
	 * @param tag the tag read from the encoding data stream.
	 * @return true if the next ASN.1 type is not given type
	 * @exception FStruException if error occurs.
	 */
	public boolean isNextDefault(int tag)
		throws FStruException
	{
		int nextTag = watchNextTag();
		if (tag != nextTag)
			return true;

		return false;
	}

	/**
	 * This method is called before next decoding, to set an Implicit tag.
	 * @param tag Implicit tag
	 */
	public void setNextImplicit(int tag)
	{
		iImplicitTag = tag;
	}

	/**
	 * Check whether the following elements with the given type are optional,
	 * 	or not.<p>
	 * This method is useful when decoding a SEQUENCE type.
	 *
	 * @param tag the tag read from the encoding data stream.
	 * @return true if the followung elements with the given type are optional,
	 *		false if the followung elements with the given type are required.
	 * @exception FStruException if error occurs.
	 */
	public boolean isNextOptional(int tag)
		throws FStruException
	{
		return isNextDefault(tag);
	}

    ////////////////////////////////////////////////////////
	// Private functions
	////////////////////////////////////////////////////////
    /**
	 * Pop one level data type out of the current stack.
	 *
	 * @exception FStruException if field is not exhausted
	 */
	private void popStack()
		throws FStruException
	{
		// check whether this level finished.
		int end = oCurrentStack.stackVal[iStackIndex];
		// Indefinite length: the end-of-contents tag (0) must have been read.
		if (end < 0 && iTag != 0)
			throwFStruException("Contents octets not used up");
		// Definite length: all contents octets must have been read.
		if (end >= 0 && iReadOctetCount != end)
			throwFStruException("Contents octets not used up");

		// decrease the stack index and check whether need to unlink a stack body.
		iStackIndex -= 2;
		if (iStackIndex < 0) {
			// decrease the stack.
			oCurrentStack = oCurrentStack.prevStack;
			iStackIndex = oCurrentStack.stackVal.length - 2;
		}

		// Say no tag available.
		iTag = -1;
		// Decrease the stack depth counter.
		iStackPos--;
	}


	/**
	 * Push one level data type into a stack.<p>
	 * 	The stack will be increased dynamicly on request.
	 *
	 * @param tag a int tag number
	 */
	private void pushStack(int tag)
	{
		// The contents octets length field of the stack is used to distinguish between
		// different decoding manner, such as -1 for indefinite decoding.

		// Save the current field information of the current Constructed encoding,
		// and increase the stack depth counter.

		iStackIndex += 2;
		if (iStackIndex >= oCurrentStack.stackVal.length) {
			if (oCurrentStack.nextStack == null) {
				final DeserializeStack next = new DeserializeStack();
				oCurrentStack.nextStack = next;
				next.prevStack = oCurrentStack;
				next.stackVal = new int[oCurrentStack.stackVal.length];
			}
			oCurrentStack = oCurrentStack.nextStack;
			iStackIndex = 0;
		}
		// Save the end offset of the contents and the tag.
		oCurrentStack.stackVal[iStackIndex] = (iValueLen >= 0) ?
				iReadOctetCount + iValueLen :
                -1;
		oCurrentStack.stackVal[iStackIndex + 1] = tag;

		// Increase the stack depth counter.
		iStackPos++;

	}


	/**
	 * Say tag number is pushed back to "backward stack".
	 */
	private final void setPushBackState()
	{
		bPushedBack = true;
	}


	/**
	 * Set the InputStream, from where to decode, and initialize the private vars.
	 *
	 * @param istream the InputStream to decode
	 */
	private void initInputStream(InputStream istream) {

		// Set the InputStream, from where to decode.
		oInputStream = istream;

		// Init which tag was pushed back to false.
		bPushedBack = false;

		// Reset the total length of current input stream.
		iReadOctetCount = 0;

		// unpop the popped stack, and get the zero level.
		while (oCurrentStack.prevStack != null)
			oCurrentStack = oCurrentStack.prevStack;

		// Indefinite contents value length.
		oCurrentStack.stackVal[0] = -1;
		oCurrentStack.stackVal[1] = UNIVERSAL_TAG_SEQUENCE;

		// Current level and whole stack position.
        iStackPos = 0;
		iStackIndex = 0;

		// Root element of ASN.1 is SEQUENCE type by default.
		iTag = UNIVERSAL_TAG_SEQUENCE;
		iImplicitTag = 0;
	}


	/**
	 * Deserialize the next tag and contents octets length.
	 *
	 * @return true if has next ASN.1 tag and length.
	 * 	<p> Return false if there is no more tag, such as the end of the encoding.
	 * @exception FStruException if error occurs during decoding.
	 */
	private boolean deserializeTagAndLength()
		throws FStruException
	{
		// Return the tag read previously but not deserialized yet.
		if (bPushedBack) {
			bPushedBack = false;
			return true;
		}

		// The end-of-contents tag was read before.
		if (iTag == 0) {
			return false;
		}

		// Is this the end of a definite length Constructed encoding ?
		checkEndOfDefiniteEncoding :{
			int endOfEncoding = oCurrentStack.stackVal[iStackIndex];
			if (endOfEncoding < 0) {
				// indefinite length, the end is marked by the end-of-contents tag instead
				break checkEndOfDefiniteEncoding;
			}
			if (iReadOctetCount < endOfEncoding)
				break checkEndOfDefiniteEncoding;

			// END_OF_DATA reached.
			return false;
		}


		// The first octet of the ASN.1 tag encoding is always this form for all the types:
		//
		// The first 2 bits is the ASN.1 tag class.
		// the form constructed/primitive bit.
		// the last 5 bits is the ASN.1 tag number.
		int c = readOctetFromInput();

		// Determine if this Tag contents octets will be of Constructed encodings or
		// Primitive binary encoding.
		bConstructed = (c & 0x20) != 0;

		// Parse out the tag class.
		int tagClassVal = c & 0xc0;

		// build the tag of the field in right form.
		byte tagClassNo = 0;
		switch (tagClassVal)
		{
			case 0:
				tagClassNo = TAG_CLASS_UNIVERSAL;
				break;
			case 0x40:
				tagClassNo = TAG_CLASS_APPLICATION;
				break;
			case 0x80:
				tagClassNo = TAG_CLASS_CONTEXT;
				break;
			case 0xc0:
				tagClassNo = TAG_CLASS_PRIVATE;
				break;
			default:
				break;
		}

		// Parse out the right tag number for now.
		iTag = c & 0x1f;

        if (iTag == 0x1f) {
            // This is a multi-byte tag, continue reading the tag value.
            long tagValue = 0;

            do {
                // 7 bits of the tag number per octet, high bit set if more follow.
                c = readOctetFromInput();

                // Update tag value.
                tagValue = (tagValue << 7) + (c & 0x7f);

                if (tagValue > MAX_TAG_NUM_VAL)
                    throwFStruException("Tag number not valid");

            } while ((c & 0x80) != 0);

            iTag = (int)tagValue;  // Tag value now filled, assign it back.
        }

        // Build up the full tag for the current type here.
        iTag = buildTag(tagClassNo, iTag);


		// Parse out the length of contents octets of the field.
		iValueLen = readOctetFromInput();


		if (iValueLen >= 0x80) {
            // Check for indefinite length.
            if (iValueLen == 0x80) {
                // Only Constructed encodings may have an indefinite length.
                if (!bConstructed)
                    throwFStruException("Indefinite length for primitive encoding");
                iValueLen = -1;
                return true;
			}

			// Long form: the low 7 bits give the number of following length octets.
			int numberOfOctets = iValueLen & 0x7f;

            long length = 0;
            while (numberOfOctets > 0) {

                numberOfOctets--;

                // Read in the contents-octets length.
                c = readOctetFromInput();

                // Update the value length.
                length <<= 8;
				length |= c;

                // Only 31-bit int length is supported.
                if (length >= 2147483648L)
                    throwFStruException("Length value too big");
			}

            iValueLen = (int)length;
		}


		return iTag != 0;
	}


	/**
	 * Translate a "Time's pick to String" to number.
	 *
	 * @param timeStr the String of time we want to pick the first two digits
	 * @param from the start position of the first digit
	 * @return the two-digit number at the given position
	 * @exception FStruException if the two characters are not digits or not there.
	 */
	private final int pick2Digits(String timeStr, int from)
		throws FStruException
	{
		char first = 0, second = 0;
		if  (from + 1 < timeStr.length()) {
			first = timeStr.charAt( from);
			second = timeStr.charAt( from + 1);
			if (first < '0' || first > '9' || second < '0' || second > '9')
				throwFStruException("Confused time: should be digits but: " + first + second);
		} else
			throwFStruException("Confused time: too short for two digits at " + from);
		return (first - '0') * 10 + (second - '0');
	}


	/**
	 * Read the given number of contents octets from the InputStream.<p>
	 * The returned array grows with the octets actually read.
	 *
	 * @param len the number of contents octets to read
	 * @return the contents octets read
	 * @exception FStruException if error occurs or end of file is reached.
	 */
	private byte[] readContentOctets(int len)
		throws FStruException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = len; i > 0; i--)
			out.write(readOctetFromInput());
		return out.toByteArray();
	}


	/**
	 * Read the next octet from the InputStream and mark iReadOctetCount as 1 more.<p>
	 * If end of file is reached, throw a FStruException.
	 *
	 * @return the next octet as an unsigned 0..255 number
	 * @exception FStruException if error occurs or end of file is reached.
	 */
	private int readOctetFromInput()
		throws FStruException
	{
		try {
			final int retVal = oInputStream.read();
			if (retVal < 0)
                throw new FStruException(
					new EOFException("The end of input data is unexpected (offset " + iReadOctetCount + ")"));
			iReadOctetCount++;
			return retVal;
		} catch (IOException ioe) {
			throw new FStruException(ioe);
		}
	}


	/**
	 * Return a TimeZone with the given time zone offset.
	 *
	 * @param millis the offset of the TimeZone
	 * @return a TimeZone with the given offset
	 */
	private static TimeZone buildTimeZone(int millis)
	{
		// A named zone may keep daylight saving time or an old local offset,
		// so construct a SimpleTimeZone which has exactly this offset.
		return (millis == 0) ?
			GMT_TIME_ZONE :
			new SimpleTimeZone( millis, "???");
	}


	/**
	 * Deserialize a String to a StringBuffer, with or without a BMPString.
	 *
	 * @param BMPString true if to deserialize a BMP String,
	 *  otherwise false to deserialize an origin String
	 * @return the deserialized String
	 */
	private String deserializeString(boolean BMPString)
		throws FStruException
	{
		// StringBuffer for result.
        StringBuffer oStringBuffer = new StringBuffer();

		// decode the contents octets to the StringBuffer
		deserializeStringContents(oStringBuffer, BMPString);

		// Convert the StringBuffer into a String and return it.
        return oStringBuffer.toString();
    }


	/**
	 * Deserialize the contents octets.
	 *
	 * @param buffer the buffer to put the contents octets in it
	 * @param bmpStr Deserialize a BMP String if it is true,
	 *	otherwise deserialize a origin String
	 * @exception FStruException if an error occurs
	 */
	private void deserializeStringContents(StringBuffer buffer, boolean bmpStr)
		throws FStruException
	{
		if (bConstructed) {
			// Constructed encoding.

			// decode the contents octets to the StringBuffer
			while (deserializeTagAndLength()) {
				// Push info of a Constructed element into the stack.
				if (bConstructed)
					pushStack(iTag);

				// The String's contents octets are Constructed ,
				//	so continue decoding them into the same StringBuffer.
				deserializeStringContents(buffer, bmpStr);
			}

			// Pop out the Constructed stack.
			popStack();
			return;
		}

		if (bmpStr == false) {
			// Origin String, so the contents octets' type is origin
			// and just read them out.
			for(int i = iValueLen; i > 0 ; i--)
				buffer.append((char) readOctetFromInput());
			return;
		}

		// BMP String
		int byteOfString = iValueLen;
		for(; byteOfString >= 2; byteOfString -= 2) {
			int c = readOctetFromInput();
			buffer.append( (char) (c << 8 | (readOctetFromInput() & 0xff)) );
		}
		if (byteOfString > 0)	{
			// an odd trailing byte is ignored.
			readOctetFromInput();
		}
	}


    /**
     * Check and decode the next tag.<p>
     *
     * The read tag must equal the implicit tag, if one is set,
     * otherwise the given tag.
     * A Constructed encoding is pushed into the stack.
     *
     * @param nextTag	Verify tag for checking whether the next tag is of this given type.
     * @exception FStruException if there is no next tag or it doesn't match
     */
    private void verifyNextTag(int nextTag)
        throws FStruException
        {
            // Decode the next tag and value length.
            if (deserializeTagAndLength() == false) {
			throwFStruException("Should has one more tag, but none");
            }

		if ( iImplicitTag != 0) {
			// which implicit is set, must check.
			// tags must be equal.
			if (iImplicitTag != iTag) {
                throwFStruException("Read a tag: "
					+ tag2String(iTag) + ", but should be (implicit): " +
					tag2String(iImplicitTag) + " / original data tag " +
					tag2String( nextTag)
				);
			}
		} else if (iTag != nextTag) {
			throwFStruException("Read a tag: "
				+ tag2String(iTag)
				+ " but should be: " + tag2String(nextTag)
			);
		}

		// The implicit tag applies to this encoding only.
		iImplicitTag = 0;

		// save unfinished last field of Constructed encoding
		if (bConstructed)
			pushStack(nextTag);

	}


	private void throwFStruException(String msg)
		throws FStruException
	{
		throw new FStruException(msg + " (offset " + iReadOctetCount + ")");
	}

}
