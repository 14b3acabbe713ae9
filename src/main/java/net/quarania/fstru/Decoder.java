/*
 * Declares the reading side of the ASN.1 codec as abstract calls. Each deserialize call reads and
 * returns the next value of one type, and each constructed value is entered by a call that returns
 * a level, which finishedBy later checks. Lookahead calls inspect the next element before it is
 * read, and setNextImplicit changes the tag that only the next read expects.
 */
package net.quarania.fstru;

import java.math.BigInteger;
import java.util.Calendar;

import net.quarania.util.BinaryString;

/**
 * The calls of an ASN.1 decoder. A constructed value (SEQUENCE, SET, [n] EXPLICIT) returns its
 * level, which finishedBy takes to tell whether it has more elements.
 *
 */
public abstract class Decoder extends Tags {

	public abstract int deserializeExplicit(int enclosedTag) throws FStruException;
	public abstract int deserializeSequence() throws FStruException;
	public abstract int deserializeSequenceOf() throws FStruException;
	public abstract int deserializeSet() throws FStruException;
	public abstract int deserializeSetOf() throws FStruException;
	public abstract int deserializeChoice(int[] enclosedTags) throws FStruException;
	/**
	 * FStruDecoderTest shows FStruException raised for a level other than the innermost open one,
	 * or for content running past the value's end.
	 */
	public abstract boolean finishedBy(int currLevel) throws FStruException;
	/**
	 * At the end of a constructed value these return 0 and -1, as FStruDecoderTest shows.
	 */
	public abstract int watchNextTag() throws FStruException;
	public abstract int watchNextValueLength() throws FStruException;
	public abstract void passOverNext() throws FStruException;
	/**
	 * Both answer true when the next tag differs from tag, that is when the element is absent, as
	 * FStruDecoderTest shows.
	 */
	public abstract boolean isNextDefault(int tag) throws FStruException;
	public abstract boolean isNextOptional(int tag) throws FStruException;
	public abstract void setNextImplicit(int tag);

	public abstract boolean deserializeBoolean() throws FStruException;
	public abstract BigInteger deserializeInteger() throws FStruException;
	public abstract int deserializeIntegerAsInt() throws FStruException;
	public abstract long deserializeIntegerAsLong() throws FStruException;
	public abstract int deserializeEnumeration() throws FStruException;
	public abstract double deserializeDouble() throws FStruException;
	public abstract void deserializeNull() throws FStruException;
	public abstract byte[] deserializeOctetString() throws FStruException;
	/**
	 * Returns the index just past the last byte copied, not the count: four bytes copied from
	 * offset 1 give 5.
	 */
	public abstract int deserializeOctetString(byte[] byteArray, int offset) throws FStruException;
	public abstract BinaryString deserializeBinaryString() throws FStruException;
	public abstract IDType deserializeIDType() throws FStruException;

	public abstract String deserializeNumericString() throws FStruException;
	public abstract String deserializePrintableString() throws FStruException;
	public abstract String deserializeT61String() throws FStruException;
	public abstract String deserializeTeletexString() throws FStruException;
	public abstract String deserializeVideotexString() throws FStruException;
	public abstract String deserializeIA5String() throws FStruException;
	public abstract String deserializeGraphicString() throws FStruException;
	public abstract String deserializeVisibleString() throws FStruException;
	public abstract String deserializeISO646String() throws FStruException;
	public abstract String deserializeGeneralString() throws FStruException;
	public abstract String deserializeBMPString() throws FStruException;

	public abstract Calendar deserializeUTCTime() throws FStruException;
	public abstract Calendar deserializeGeneralizedTime() throws FStruException;
}
