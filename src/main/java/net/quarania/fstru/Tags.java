package net.quarania.fstru;

/**
 * This class contains definitions for universal tag numbers present in ASN.1,
 * as well as utility functions for constructing and parsing tag fields.
 *
 */
public class Tags {
	/**
	 * A tag packs the class into bits 30-31 and the number into bits 0-29, so the class must stay
	 * within 0-3.
	 */
	private static final int TAGCLASS_SHIFTER = 30;
	private static final int TAGNUMBER_MASKER = 0x3FFFFFFF;
	private static final String[] TAG_CLASS_NAMES = { "Universal",
			"Application", "Context", "Private" };

	/**
	 * The index equals the universal tag number, so the order must follow the tag values; the 28
	 * entries cover 0-27.
	 */
	private static final String[] UNIVERSAL_TAG_NAMES = {
			"End-of-Indefinite-Encoding", "Boolean", "Integer", "Bit-String",
			"Octet-String", "Null", "Object-Identifier", "OD", "External",
			"Real", "Enumeration", "11", "12", "13", "14", "15",
			"Sequence (of)", "Set (of)", "Numeric-String", "Printable-String",
			"T61-String", "Videotex-String", "IA5-String", "UTC-Time",
			"Generalized-Time", "Graphic-String", "Visible-String",
			"General-String" };

	public static final int UNIVERSAL_TAG_BMPSTRING = 0x1E;
	public static final int UNIVERSAL_TAG_GENERALSTRING = 0x1B;
	public static final int UNIVERSAL_TAG_VISIBLESTRING = 0x1A;
	public static final int UNIVERSAL_TAG_GRAPHICSTRING = 0x19;
	public static final int UNIVERSAL_TAG_GENERALIZEDTIME = 0x18;
	public static final int UNIVERSAL_TAG_UTCTIME = 0x17;
	public static final int UNIVERSAL_TAG_IA5STRING = 0x16;
	public static final int UNIVERSAL_TAG_VIDEOTEXSTRING = 0x15;
	public static final int UNIVERSAL_TAG_T61STRING = 0x14;
	public static final int UNIVERSAL_TAG_PRINTABLESTRING = 0x13;
	public static final int UNIVERSAL_TAG_NUMERICSTRING = 0x12;
	public static final int UNIVERSAL_TAG_SETOF = 0x11;
	public static final int UNIVERSAL_TAG_SET = 0x11; // no separate set tag,
	                                                  // same as the SET OF tag
	public static final int UNIVERSAL_TAG_SEQUENCEOF = 0x10;
	/**
	 * Same number as SEQUENCE OF, so a decoded tag cannot tell the two apart.
	 */
	public static final int UNIVERSAL_TAG_SEQUENCE = 0x10;
	public static final int UNIVERSAL_TAG_ENUMERATION = 0x0A;
	public static final int UNIVERSAL_TAG_REAL = 0x09;
	public static final int UNIVERSAL_TAG_EXTERNAL = 0x08;
	public static final int UNIVERSAL_TAG_OD = 0x07;
	public static final int UNIVERSAL_TAG_OBJECTIDENTIFIER = 0x06;
	public static final int UNIVERSAL_TAG_NULL = 0x05;
	public static final int UNIVERSAL_TAG_OCTETSTRING = 0x04;
	public static final int UNIVERSAL_TAG_BITSTRING = 0x03;
	public static final int UNIVERSAL_TAG_INTEGER = 0x02;
	public static final int UNIVERSAL_TAG_BOOLEAN = 0x01;
	public static final int UNIVERSAL_TAG_INVALID = 0x00;

	/**
	 * Equal to the number mask: the largest value that fits in 30 bits, 1073741823.
	 */
	public static final int MAX_TAG_NUM_VAL = 0x3FFFFFFF;

	public static final int TAG_CLASS_PRIVATE = 0x3;
	public static final int TAG_CLASS_CONTEXT = 0x2;
	public static final int TAG_CLASS_APPLICATION = 0x1;
	public static final int TAG_CLASS_UNIVERSAL = 0x0;

	/**
	 * Bit n set marks universal tag number n as a string type: bits 3, 4, 18-22 and 25-27.
	 */
	private static final long STRING_TAGS = 0xE7C0018L; // bit map of string
	                                                    // type tags

	/**
	 * Constructs a tag with specified class and number, throws exception if the
	 * tag number is incorrect (exceeding limit or is negative)
	 * 
	 * @param tagClass
	 *            Tag class of the tag (use one of the TAG_CLASS_* values here)
	 * @param tagNumber
	 *            Tag number of the tag
	 * @return A tag field with specified class and number
	 * @throws FStruException
	 *             if the tag number is invalid
	 */
	public static int buildTag(int tagClass, int tagNumber)
			throws FStruException {
		// A negative number has its top bits set and would overwrite the class bits when ORed in.
		if (tagNumber > MAX_TAG_NUM_VAL || tagNumber < 0)
			throw new FStruException("Tag number is not valid");
		// Example: buildTag(TAG_CLASS_CONTEXT, 1) gives 0x80000001, which is negative as an int.
		return (tagClass << TAGCLASS_SHIFTER) | tagNumber;
	}

	/**
	 * Constructs a tag in universal class with specified number, throws
	 * exception if the tag number is incorrect
	 * 
	 * @param tagNumber
	 *            Tag number of the tag
	 * @return A universal class tag field
	 * @throws FStruException
	 *             if the tag number is invalid
	 */
	public static int buildUniversalTag(int tagNumber) throws FStruException {
		return buildTag(TAG_CLASS_UNIVERSAL, tagNumber);
	}

	/**
	 * Constructs a tag in context class with specified number, throws exception
	 * if the tag number is incorrect
	 * 
	 * @param tagNumber
	 *            Tag number of the tag
	 * @return A context class tag field
	 * @throws FStruException
	 *             if the tag number is invalid
	 */
	public static int buildContextTag(int tagNumber) throws FStruException {
		return buildTag(TAG_CLASS_CONTEXT, tagNumber);
	}

	/**
	 * Constructs a tag in application class with specified number, throws
	 * exception if the tag number is incorrect
	 * 
	 * @param tagNumber
	 *            Tag number of the tag
	 * @return An application class tag field
	 * @throws FStruException
	 *             if the tag number is invalid
	 */
	public static int buildApplicationTag(int tagNumber) throws FStruException {
		return buildTag(TAG_CLASS_APPLICATION, tagNumber);
	}

	/**
	 * Returns the tag class of a tag
	 * 
	 * @param tag
	 *            A tag field
	 * @return An integer representing the tag class
	 */
	public static int findTagClass(int tag) {
		// The unsigned shift keeps the result in 0-3; a signed shift would make classes 2 and 3
		// negative.
		return tag >>> TAGCLASS_SHIFTER;
	}

	/**
	 * Returns the tag number of a tag
	 * 
	 * @param tag
	 *            A tag field
	 * @return An integer representing the tag number
	 */
	public static int findTagNumber(int tag) {
		return tag & TAGNUMBER_MASKER;
	}

	/**
	 * Checks if a tag is a universal string type tag
	 * 
	 * @param tag
	 *            An universal tag
	 * @return true if the tag is a string, false otherwise
	 */
	public static boolean assertUniversalStringTag(int tag) {
		if (findTagClass(tag) != TAG_CLASS_UNIVERSAL)
			throw new IllegalArgumentException(
					"The tag is not a universal tag");
		// A long shift uses only the low 6 bits of the distance, so without this check tag 67
		// would test bit 3.
		if (tag >= 64)
			return false;
		else if ((STRING_TAGS & (1l << tag)) != 0)
			return true;
		return false;
	}

	/**
	 * Returns the string representation of an universal tag number (eg. 1
	 * for Boolean)
	 * 
	 * @param universalTag
	 *            An universal tag
	 * @return A string representation (eg. "Boolean")
	 */
	public static String universalTagNumber2String(int universalTag) {
		if (findTagClass(universalTag) != TAG_CLASS_UNIVERSAL)
			throw new IllegalArgumentException(
					"The tag is not a universal tag");
		// The class bits are zero here, so the tag equals its number; numbers past the table come
		// back as decimal, e.g. 30 gives "30".
		if (universalTag >= UNIVERSAL_TAG_NAMES.length)
			return Integer.toString(universalTag);
		else
			return UNIVERSAL_TAG_NAMES[universalTag];
	}

	/**
	 * Returns the string representation of a tag class (eg "Application")
	 * 
	 * @param tag
	 *            A tag field
	 * @return The name of the tag class
	 */
	public static String tagClass2String(int tag) {
		// The shifted class is always 0-3, so the index never leaves this 4-entry array.
		return TAG_CLASS_NAMES[findTagClass(tag)];
	}

	/**
	 * Returns the string representation of a full tag (eg "Context 1")
	 * 
	 * @param tag
	 *            A tag field
	 * @return The tag class name followed by the tag number or name
	 */
	public static String tag2String(int tag) {
		// Universal tags show a name where one is known, others their number, e.g. "Context 1".
		if (findTagClass(tag) == TAG_CLASS_UNIVERSAL)
			return new StringBuilder(tagClass2String(tag)).append(" ").append(
					universalTagNumber2String(tag)).toString();
		else
			return new StringBuilder(tagClass2String(tag)).append(" ").append(
					Integer.toString(findTagNumber(tag))).toString();
	}

}
