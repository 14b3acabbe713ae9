/*
 * Feeds FStruDecoder hand-written hex and checks what it returns or refuses: constructed and
 * indefinite-length strings, time offsets and fractions, nested constructed values, implicit tags,
 * lookahead, skipping and error offsets. Each case reads values in order and closes levels
 * innermost first with finishedBy.
 */
package net.quarania.fstru;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.time.Instant;

import org.junit.jupiter.api.Test;

import net.quarania.util.BinaryString;

/**
 * Reading: bytes written by hand, with the forms the encoder never writes.
 */
class FStruDecoderTest {

	static final java.util.HexFormat HEX = FStruEncoderTest.HEX;

	static FStruDecoder decoder(String hex) {
		return new FStruDecoder(HEX.parseHex(hex));
	}

	@Test
	void readsSlicesAndStreamsWithAGrowingStack() throws Exception {
		// Only the three bytes from offset 2 are visible, so the trailing ff lies outside the
		// slice and a read past the INTEGER fails.
		FStruDecoder slice = new FStruDecoder(HEX.parseHex("ff ff 02 01 05 ff"), 2, 3);
		assertEquals(5, slice.deserializeIntegerAsInt());
		assertThrows(FStruException.class, () -> slice.deserializeNull());

		// Four levels deep from a stack of one.
		FStruDecoder dec = new FStruDecoder(new ByteArrayInputStream(HEX.parseHex("30 0a 30 08 30 06 31 04 02 02 01 2c")), 1);
		// finishedBy takes the innermost open level, so the four levels are checked from the SET
		// outward.
		int[] levels = { dec.deserializeSequence(), dec.deserializeSequence(), dec.deserializeSequence(), dec.deserializeSet() };
		assertEquals(300, dec.deserializeIntegerAsInt());
		for (int i = 3; i >= 0; i--)
			assertTrue(dec.finishedBy(levels[i]));
	}

	@Test
	void readsConstructedStringsNestedAndIndefinite() throws Exception {
		// A 10-byte constructed OCTET STRING holds a nested constructed one and a primitive
		// segment; the segments are joined, and reading resumes at the INTEGER after them.
		FStruDecoder dec = decoder("24 0a 24 04 04 02 01 02 04 02 03 04 02 01 07");
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, dec.deserializeOctetString());
		assertEquals(7, dec.deserializeIntegerAsInt());

		byte[] dest = new byte[5];
		// The same four bytes in nested indefinite-length form are copied into dest from index 1,
		// so the result 5 is 1 plus 4.
		assertEquals(5, decoder("24 80 24 80 04 02 01 02 00 00 04 02 03 04 00 00").deserializeOctetString(dest, 1));
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, dest);
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> decoder("04 02 01 02").deserializeOctetString(new byte[1], 0));

		assertEquals("ABCD", decoder("36 0a 36 04 16 02 41 42 16 02 43 44").deserializeIA5String());
		assertEquals("AB", decoder("3e 80 1e 02 00 41 1e 02 00 42 00 00").deserializeBMPString());

		// Segments of 8 bits (0 unused) and 2 bits (6 unused after c0) join to 10 bits;
		// convertToInt(2, 8) starts at bit 10 - 2 - 8 = 0 and returns ab.
		BinaryString bits = decoder("23 80 03 02 00 ab 23 04 03 02 06 c0 00 00").deserializeBinaryString();
		assertEquals(10, bits.length());
		assertEquals(0xab, bits.convertToInt(2, 8));
		assertEquals(0b11, bits.convertToInt(0, 2));
	}

	/**
	 * Round-trips a time string through the encoder and the decoder and returns epoch
	 * milliseconds, so a refusal from either side surfaces as FStruException.
	 */
	static long generalizedTime(String time) throws FStruException {
		FStruEncoder enc = new FStruEncoder();
		enc.serializeGeneralizedTime(time);
		return new FStruDecoder(enc.toByteArray()).deserializeGeneralizedTime().getTimeInMillis();
	}

	static long instant(String iso) {
		return Instant.parse(iso).toEpochMilli();
	}

	@Test
	void readsTimesWithOffsetsAndFractions() throws Exception {
		assertEquals(instant("2024-07-15T10:20:30Z"), generalizedTime("20240715102030Z"));
		// An offset holds at every date: no daylight saving time, no old local offset.
		assertEquals(instant("2024-07-15T18:20:30Z"), generalizedTime("20240715102030-0800"));
		assertEquals(instant("1900-01-01T00:00:00Z"), generalizedTime("19000101000000Z"));
		// A fraction is of a second; digits past milliseconds are dropped.
		assertEquals(instant("2024-07-15T10:20:30.500Z"), generalizedTime("20240715102030.5Z"));
		assertEquals(instant("2024-07-15T10:20:30.050Z"), generalizedTime("20240715102030.05Z"));
		assertEquals(instant("2024-07-15T10:20:30.123Z"), generalizedTime("20240715102030,1234+0000"));
		// This UTCTime is 2407151020+0530, with no seconds, and it is accepted: 10:20 at +05:30 is
		// 04:50 UTC.
		assertEquals(instant("2024-07-15T04:50:00Z"),
				decoder("17 0f 32 34 30 37 31 35 31 30 32 30 2b 30 35 33 30").deserializeUTCTime().getTimeInMillis());
		// A time cut short is refused: no seconds, no zone.
		assertThrows(FStruException.class, () -> generalizedTime("202407151020Z"));
		assertThrows(FStruException.class, () -> decoder("17 0a 32 34 30 37 31 35 31 30 32 30").deserializeUTCTime());
	}

	@Test
	void readsConstructedValuesOfDefiniteAndIndefiniteLength() throws Exception {
		// An indefinite SEQUENCE holds a definite SET, an indefinite [2] EXPLICIT around a
		// definite SEQUENCE OF, and an empty indefinite SET OF; each 00 00 ends the innermost
		// indefinite value.
		FStruDecoder dec = decoder("30 80 31 03 02 01 01 a2 80 30 06 02 01 02 02 01 03 00 00 31 80 00 00 00 00");
		int level = dec.deserializeSequence();
		int set = dec.deserializeSet();
		assertEquals(1, dec.deserializeIntegerAsInt());
		assertTrue(dec.finishedBy(set));
		int explicit = dec.deserializeExplicit(Tags.buildContextTag(2));
		int sequenceOf = dec.deserializeSequenceOf();
		int sum = 0;
		while (!dec.finishedBy(sequenceOf))
			sum = sum * 10 + dec.deserializeIntegerAsInt();
		assertEquals(23, sum);
		assertTrue(dec.finishedBy(explicit));
		assertTrue(dec.finishedBy(dec.deserializeSetOf()));
		assertTrue(dec.finishedBy(level));
	}

	@Test
	void implicitTagAppliesToTheNextValueOnly() throws Exception {
		// With implicit [0], the constructed a0 form is read as a constructed OCTET STRING, and
		// the INTEGER after it is read under its own tag.
		FStruDecoder dec = decoder("a0 04 04 02 01 02 02 01 07");
		dec.setNextImplicit(Tags.buildContextTag(0));
		assertArrayEquals(new byte[] { 1, 2 }, dec.deserializeOctetString());
		assertEquals(7, dec.deserializeIntegerAsInt());

		FStruDecoder other = decoder("81 01 07");
		other.setNextImplicit(Tags.buildContextTag(0));
		assertThrows(FStruException.class, () -> other.deserializeIntegerAsInt());
	}

	@Test
	void looksAheadWithoutReading() throws Exception {
		FStruDecoder dec = decoder("30 06 02 01 05 80 01 ff 05 00");
		int level = dec.deserializeSequence();
		assertEquals(Tags.UNIVERSAL_TAG_INTEGER, dec.watchNextTag());
		assertEquals(1, dec.watchNextValueLength());
		// isNextOptional is true here because the next tag is INTEGER, not [0]; after the INTEGER
		// is read, it turns false.
		assertTrue(dec.isNextOptional(Tags.buildContextTag(0)));
		assertFalse(dec.isNextDefault(Tags.UNIVERSAL_TAG_INTEGER));
		// deserializeChoice returns the tag that comes next without reading the value, which
		// deserializeIntegerAsInt then reads.
		assertEquals(Tags.UNIVERSAL_TAG_INTEGER, dec.deserializeChoice(new int[] { 2, Tags.buildContextTag(0) }));
		assertEquals(5, dec.deserializeIntegerAsInt());
		assertFalse(dec.isNextOptional(Tags.buildContextTag(0)));
		dec.setNextImplicit(Tags.buildContextTag(0));
		assertTrue(dec.deserializeBoolean());
		// At the end of the SEQUENCE there is no next tag.
		assertEquals(0, dec.watchNextTag());
		assertEquals(-1, dec.watchNextValueLength());
		assertTrue(dec.finishedBy(level));
		assertEquals(Tags.UNIVERSAL_TAG_NULL, dec.watchNextTag());
	}

	@Test
	void skipsDefiniteAndIndefiniteValuesAtAnyLevel() throws Exception {
		FStruDecoder dec = decoder("30 0c 30 80 02 01 01 00 00 02 01 09 05 00 "
				+ "30 80 30 80 02 01 01 00 00 00 00 30 03 02 01 01 01 01 ff");
		int level = dec.deserializeSequence();
		dec.passOverNext();
		assertEquals(9, dec.deserializeIntegerAsInt());
		dec.deserializeNull();
		assertThrows(FStruException.class, () -> dec.passOverNext());
		assertTrue(dec.finishedBy(level));
		// At top level, the first skip passes a nested indefinite value and the second a definite
		// one, leaving the BOOLEAN.
		dec.passOverNext();
		dec.passOverNext();
		assertTrue(dec.deserializeBoolean());
	}

	static void assertFailsAtOffset(int offset, org.junit.jupiter.api.function.Executable read) {
		FStruException e = assertThrows(FStruException.class, read);
		// The message must end with the offset in parentheses.
		assertTrue(e.getMessage().endsWith("(offset " + offset + ")"), e.getMessage());
	}

	@Test
	void errorsNameTheOffset() throws Exception {
		assertFailsAtOffset(2, () -> decoder("02 01 05").deserializeBoolean());
		// The INTEGER claims two bytes, but the input ends at offset 3.
		assertFailsAtOffset(3, () -> decoder("02 02 01").deserializeIntegerAsInt());
		assertFailsAtOffset(2, () -> decoder("04 80 00 00").deserializeOctetString());
		FStruDecoder overrun = decoder("30 03 02 02 01 02");
		int level = overrun.deserializeSequence();
		overrun.deserializeIntegerAsInt();
		// The SEQUENCE ends at offset 5, but its INTEGER runs to 6, so the overrun shows when the
		// level is checked.
		assertFailsAtOffset(6, () -> overrun.finishedBy(level));
		FStruDecoder wrongLevel = decoder("30 00");
		int other = wrongLevel.deserializeSequence() + 1;
		assertFailsAtOffset(2, () -> wrongLevel.finishedBy(other));
		assertFailsAtOffset(2, () -> wrongLevel.deserializeNull());
	}
}
