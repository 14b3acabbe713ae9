/*
 * Writes values of each kind with FStruEncoder, compares the output with exact BER hex, then reads
 * it back with FStruDecoder in the same order. Cases cover primitives, octet and bit strings,
 * object identifiers, character string tags, times from strings and calendars, nested constructed
 * values and their closing rules, output spanning small buffers, implicit tags, and the three
 * output forms. The shared HEX format prints and parses space-separated hex pairs.
 */
package net.quarania.fstru;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import net.quarania.util.BinaryString;

/**
 * Writing: each job's exact bytes, read back with the decoder.
 */
class FStruEncoderTest {

	static final HexFormat HEX = HexFormat.ofDelimiter(" ");

	@Test
	void primitivesAreWrittenAndReadBack() throws Exception {
		FStruEncoder enc = new FStruEncoder();
		enc.serializeBoolean(true);
		enc.serializeInteger(300);
		enc.serializeInteger(-129);
		enc.serializeInteger(0x100000000L);
		enc.serializeInteger(new BigInteger("-128"));
		enc.serializeEnumeration(128);
		enc.serializeNull();
		byte[] data = enc.toByteArray();
		// Each value is tag, length, content: 300 is 01 2c, -129 is ff 7f, 2^32 needs five bytes
		// 01 00 00 00 00, -128 fits in 80, and ENUMERATED 128 needs a leading 00 to stay positive.
		assertEquals("01 01 ff 02 02 01 2c 02 02 ff 7f 02 05 01 00 00 00 00 02 01 80 0a 02 00 80 05 00",
				HEX.formatHex(data));

		FStruDecoder dec = new FStruDecoder(data);
		assertTrue(dec.deserializeBoolean());
		assertEquals(300, dec.deserializeIntegerAsInt());
		assertEquals(-129, dec.deserializeIntegerAsLong());
		assertEquals(BigInteger.valueOf(0x100000000L), dec.deserializeInteger());
		assertEquals(-128, dec.deserializeIntegerAsInt());
		assertEquals(128, dec.deserializeEnumeration());
		dec.deserializeNull();
	}

	@Test
	void octetAndBitStringsAreWrittenAndReadBack() throws Exception {
		FStruEncoder enc = new FStruEncoder();
		enc.serializeOctetString(new byte[] { 1, 2 });
		// Only bytes 1 and 2 of the array, 02 03, are written.
		enc.serializeOctetString(new byte[] { 1, 2, 3, 4 }, 1, 2);
		// 1010101111: ten bits, six unused in the last octet.
		enc.serializeBinaryString(new BinaryString(new byte[] { (byte) 0xab, (byte) 0xc0 }, 0, 10, false));
		enc.serializeBinaryString(new BinaryString(new byte[] { (byte) 0xab, (byte) 0xcd }, 0, 16, true));
		byte[] data = enc.toByteArray();
		// The first content byte of a BIT STRING is its unused-bit count: 06 for ten bits, 00 for
		// sixteen.
		assertEquals("04 02 01 02 04 02 02 03 03 03 06 ab c0 03 03 00 ab cd", HEX.formatHex(data));

		FStruDecoder dec = new FStruDecoder(data);
		assertArrayEquals(new byte[] { 1, 2 }, dec.deserializeOctetString());
		assertArrayEquals(new byte[] { 2, 3 }, dec.deserializeOctetString());
		BinaryString bits = dec.deserializeBinaryString();
		assertEquals(10, bits.length());
		// convertToInt(2, 8) takes bits 0 to 7 of the ten, 0xab; convertToInt(0, 2) takes the last
		// two.
		assertEquals(0xab, bits.convertToInt(2, 8));
		assertEquals(0b11, bits.convertToInt(0, 2));
		assertEquals(0xabcd, dec.deserializeBinaryString().convertToInt(0, 16));
	}

	@Test
	void objectIdentifierIsWrittenAndReadBack() throws Exception {
		FStruEncoder enc = new FStruEncoder();
		// The base 1.2 plus components 1 and 2 of the array, skipping 9, give 1.2.840.113549.
		enc.serializeIDType(new IDType(new IDType(null, new int[] { 1, 2 }, 0, 2), new int[] { 9, 840, 113549 }, 1, 2));
		byte[] data = enc.toByteArray();
		// The first two components share one byte, 40 * 1 + 2 = 42 (2a); larger ones use base 128
		// with the high bit marking continuation, so 840 = 6 * 128 + 72 becomes 86 48.
		assertEquals("06 06 2a 86 48 86 f7 0d", HEX.formatHex(data));

		IDType id = new FStruDecoder(data).deserializeIDType();
		assertEquals(4, id.level());
		assertEquals(113549, id.nthComponent(3));
	}

	@Test
	void characterStringsAreWrittenWithTheirTagsAndReadBack() throws Exception {
		FStruEncoder enc = new FStruEncoder();
		enc.serializeNumericString("1");
		enc.serializePrintableString("p");
		enc.serializeT61String("t");
		enc.serializeTeletexString("e");
		enc.serializeVideotexString("v");
		enc.serializeIA5String("i");
		enc.serializeGraphicString("g");
		enc.serializeVisibleString("s");
		enc.serializeISO646String("iso");
		enc.serializeGeneralString("n");
		enc.serializeBMPString("\u00e9\u20ac");
		byte[] data = enc.toByteArray();
		// T61String and TeletexString share tag 14, VisibleString and ISO646String share 1a, and
		// BMPString writes two bytes per character.
		assertEquals("12 01 31 13 01 70 14 01 74 14 01 65 15 01 76 16 01 69 19 01 67 1a 01 73 "
				+ "1a 03 69 73 6f 1b 01 6e 1e 04 00 e9 20 ac", HEX.formatHex(data));

		FStruDecoder dec = new FStruDecoder(data);
		assertEquals("1", dec.deserializeNumericString());
		assertEquals("p", dec.deserializePrintableString());
		assertEquals("t", dec.deserializeT61String());
		assertEquals("e", dec.deserializeTeletexString());
		assertEquals("v", dec.deserializeVideotexString());
		assertEquals("i", dec.deserializeIA5String());
		assertEquals("g", dec.deserializeGraphicString());
		assertEquals("s", dec.deserializeVisibleString());
		// ISO646String is a VisibleString, so it reads back what serializeISO646String wrote.
		assertEquals("iso", dec.deserializeISO646String());
		assertEquals("n", dec.deserializeGeneralString());
		assertEquals("\u00e9\u20ac", dec.deserializeBMPString());
	}

	/**
	 * Builds a calendar at 10:20:30 on the given date in the named zone; clear() comes first so no
	 * field of the current time is left over.
	 */
	static Calendar calendar(String zone, int year, int month, int day, int milli) {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(zone));
		cal.clear();
		cal.set(year, month, day, 10, 20, 30);
		cal.set(Calendar.MILLISECOND, milli);
		return cal;
	}

	@Test
	void timesAreWrittenFromStringsAndCalendars() throws Exception {
		FStruEncoder enc = new FStruEncoder();
		// A string time is written as given: this UTCTime has no seconds, so it reads back 30
		// seconds before 10:20:30.
		enc.serializeUTCTime("2401151020Z");
		enc.serializeGeneralizedTime("20240115102030Z");
		// From a calendar, UTCTime writes a two-digit year with seconds, 990115102030Z, and
		// GeneralizedTime adds the milliseconds as .123.
		enc.serializeUTCTime(calendar("GMT", 1999, Calendar.JANUARY, 15, 0));
		enc.serializeGeneralizedTime(calendar("GMT", 2024, Calendar.JANUARY, 15, 123));
		byte[] data = enc.toByteArray();
		assertEquals("17 0b 32 34 30 31 31 35 31 30 32 30 5a 18 0f 32 30 32 34 30 31 31 35 31 30 32 30 33 30 5a "
				+ "17 0d 39 39 30 31 31 35 31 30 32 30 33 30 5a "
				+ "18 13 32 30 32 34 30 31 31 35 31 30 32 30 33 30 2e 31 32 33 5a", HEX.formatHex(data));

		FStruDecoder dec = new FStruDecoder(data);
		assertEquals(calendar("GMT", 2024, Calendar.JANUARY, 15, 0).getTimeInMillis() - 30000,
				dec.deserializeUTCTime().getTimeInMillis());
		assertEquals(calendar("GMT", 2024, Calendar.JANUARY, 15, 0).getTimeInMillis(),
				dec.deserializeGeneralizedTime().getTimeInMillis());
		assertEquals(calendar("GMT", 1999, Calendar.JANUARY, 15, 0).getTimeInMillis(),
				dec.deserializeUTCTime().getTimeInMillis());
	}

	@Test
	void calendarOffsetInForceAndMillisecondsAreWrittenInFull() throws Exception {
		// One zone is a fixed +05:30, and the other is New York in July, when its offset in force
		// is -04:00.
		Calendar[] cals = { calendar("GMT+05:30", 2024, Calendar.JANUARY, 15, 0),
				calendar("America/New_York", 2024, Calendar.JULY, 15, 5),
				calendar("America/New_York", 2024, Calendar.JULY, 15, 50) };
		// Milliseconds are written as three digits with leading zeros, and omitted when zero.
		String[] generalized = { "20240115102030+0530", "20240715102030.005-0400", "20240715102030.050-0400" };
		for (int i = 0; i < cals.length; i++) {
			FStruEncoder enc = new FStruEncoder();
			enc.serializeGeneralizedTime(cals[i]);
			enc.serializeUTCTime(cals[i]);
			byte[] data = enc.toByteArray();
			FStruDecoder dec = new FStruDecoder(data);
			Calendar read = dec.deserializeGeneralizedTime();
			// The time text starts at index 2, after the tag and a one-byte length.
			assertEquals(generalized[i], new String(data, 2, generalized[i].length()));
			assertEquals(cals[i].getTimeInMillis(), read.getTimeInMillis());
			// UTCTime holds no fraction, so it reads back the same instant less its milliseconds.
			assertEquals(cals[i].getTimeInMillis() - cals[i].get(Calendar.MILLISECOND),
					dec.deserializeUTCTime().getTimeInMillis());
		}
	}

	@Test
	void constructedValuesAreClosedByTheirOffsets() throws Exception {
		FStruEncoder enc = new FStruEncoder();
		int seq = enc.serializeSequence();
		enc.serializeInteger(300);
		int setOf = enc.serializeSetOf();
		enc.serializeBoolean(false);
		enc.finishedBy(setOf);
		int explicit = enc.serializeExplicit(Tags.buildContextTag(1));
		int seqOf = enc.serializeSequenceOf();
		enc.finishedBy(seqOf);
		enc.finishedBy(explicit);
		int set = enc.serializeSet();
		enc.serializeNull();
		enc.finishedBy(set);
		// Closing the outer value while an inner one is open, or taking the bytes, is refused.
		int open = enc.serializeSequence();
		assertThrows(FStruException.class, () -> enc.finishedBy(seq));
		assertThrows(FStruException.class, () -> enc.toByteArray());
		enc.finishedBy(open);
		enc.finishedBy(seq);
		// seq is already closed, so closing it again is refused.
		assertThrows(FStruException.class, () -> enc.finishedBy(seq));
		byte[] data = enc.toByteArray();
		// Content length 0x13 = 19 is 4 for the INTEGER, 5 for the SET OF, 4 for [1] EXPLICIT
		// (written constructed as a1 around an empty SEQUENCE OF), 4 for the SET and 2 for the
		// last empty SEQUENCE.
		assertEquals("30 13 02 02 01 2c 31 03 01 01 00 a1 02 30 00 31 02 05 00 30 00", HEX.formatHex(data));

		FStruDecoder dec = new FStruDecoder(data);
		int level = dec.deserializeSequence();
		assertEquals(300, dec.deserializeIntegerAsInt());
		int setOfLevel = dec.deserializeSetOf();
		assertFalse(dec.deserializeBoolean());
		assertTrue(dec.finishedBy(setOfLevel));
		int explicitLevel = dec.deserializeExplicit(Tags.buildContextTag(1));
		assertTrue(dec.finishedBy(dec.deserializeSequenceOf()));
		assertTrue(dec.finishedBy(explicitLevel));
		int setLevel = dec.deserializeSet();
		dec.deserializeNull();
		assertTrue(dec.finishedBy(setLevel));
		assertTrue(dec.finishedBy(dec.deserializeSequence()));
		assertTrue(dec.finishedBy(level));
	}

	@Test
	void valuesSpanningBuffersAndPositionTables() throws Exception {
		// The smallest buffers (32 bytes) and tables (16 positions) make values cross both.
		FStruEncoder small = new FStruEncoder(1, 1);
		int seq = small.serializeSequence();
		for (int i = 0; i < 40; i++)
			small.serializeInteger(i * 1000);
		int inner = small.serializeSequence();
		small.serializeOctetString(new byte[200]);
		small.finishedBy(inner);
		small.finishedBy(seq);
		byte[] data = small.toByteArray();
		// 166 bytes of integers, then the inner SEQUENCE's 206.
		assertEquals("30 82 01 74 02 01 00 02 02 03 e8", HEX.formatHex(data, 0, 11));
		// The inner SEQUENCE starts at 4 + 166 = 170; its 200-byte OCTET STRING needs the length
		// 81 c8, and its own content of 203 needs 81 cb.
		assertEquals("30 81 cb 04 81 c8 00", HEX.formatHex(data, 170, 177));
		assertEquals(376, data.length);

		FStruDecoder dec = new FStruDecoder(data);
		int level = dec.deserializeSequence();
		for (int i = 0; i < 40; i++)
			assertEquals(i * 1000, dec.deserializeIntegerAsInt());
		int innerLevel = dec.deserializeSequence();
		assertEquals(200, dec.deserializeOctetString().length);
		assertTrue(dec.finishedBy(innerLevel));
		assertTrue(dec.finishedBy(level));
	}

	@Test
	void implicitTagRetagsTheNextValueOnce() throws Exception {
		FStruEncoder enc = new FStruEncoder();
		enc.setNextImplicit(Tags.buildContextTag(0));
		enc.serializeOctetString(new byte[] { 1 });
		enc.setNextImplicit(Tags.buildApplicationTag(40));
		int seq = enc.serializeSequence();
		enc.serializeInteger(7);
		enc.finishedBy(seq);
		enc.serializeInteger(8);
		byte[] data = enc.toByteArray();
		// Implicit [0] on a primitive value gives 80; application 40 on a SEQUENCE gives 7f 28,
		// the high-tag form since 40 is above 30; the INTEGER 8 gets its own tag back.
		assertEquals("80 01 01 7f 28 03 02 01 07 02 01 08", HEX.formatHex(data));

		FStruDecoder dec = new FStruDecoder(data);
		dec.setNextImplicit(Tags.buildContextTag(0));
		assertArrayEquals(new byte[] { 1 }, dec.deserializeOctetString());
		dec.setNextImplicit(Tags.buildApplicationTag(40));
		int level = dec.deserializeSequence();
		assertEquals(7, dec.deserializeIntegerAsInt());
		assertTrue(dec.finishedBy(level));
		assertEquals(8, dec.deserializeIntegerAsInt());
	}

	@Test
	void outputGoesToArraysAndStreamsWithItsCount() throws Exception {
		FStruEncoder enc = new FStruEncoder();
		int seq = enc.serializeSequence();
		enc.serializeOctetString(new byte[36]);
		enc.finishedBy(seq);
		byte[] whole = enc.toByteArray();
		// 36 content bytes plus 2 header bytes make the OCTET STRING 38 bytes, and the SEQUENCE
		// header brings it to 40.
		assertEquals(40, whole.length);

		byte[] dest = new byte[43];
		// The result is the count written, 40, not the end index 43.
		assertEquals(40, enc.toByteArray(dest, 3));
		assertArrayEquals(whole, java.util.Arrays.copyOfRange(dest, 3, 43));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(40, enc.writeTo(out));
		assertArrayEquals(whole, out.toByteArray());
	}
}
