/*
 * Declares the writing side of the ASN.1 codec as abstract calls. Each serialize call appends one
 * value, and each constructed value is opened by a call returning an offset, which finishedBy
 * takes to close it, innermost first. The output is taken once everything is closed, as a new
 * array, into a caller's array or onto a stream, and setNextImplicit retags only the next value
 * written.
 */
package net.quarania.fstru;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;

import net.quarania.util.BinaryString;

/**
 * The calls of an ASN.1 encoder. A constructed value (SEQUENCE, SET, [n] EXPLICIT) returns its
 * offset, which finishedBy takes to close it.
 */
public abstract class Encoder extends Tags
{
	public abstract void finish() throws FStruException;
	/**
	 * FStruEncoderTest shows this refusing with FStruException while a constructed value is still
	 * open.
	 */
	public abstract byte[] toByteArray() throws FStruException;
	/**
	 * Returns the number of bytes written, not the end index: 40 bytes written from beginIndex 3
	 * give 40.
	 */
	public abstract int toByteArray(byte[] data, int beginIndex) throws FStruException;
	public abstract int writeTo(OutputStream output) throws FStruException, IOException;

	public abstract int serializeExplicit(int tag) throws FStruException;
	public abstract int serializeSequence() throws FStruException;
	public abstract int serializeSequenceOf() throws FStruException;
	public abstract int serializeSet() throws FStruException;
	public abstract int serializeSetOf() throws FStruException;
	/**
	 * Closing an outer value while an inner one is open, or closing one twice, raises
	 * FStruException.
	 */
	public abstract void finishedBy(int constructedOffset) throws FStruException;
	public abstract void setNextImplicit(int tag);
	public abstract void serializeChoice(int alternative, int[] options);
	public abstract boolean serializeDefault();

	public abstract void serializeBoolean(boolean bool) throws FStruException;
	/**
	 * Integers are written in the fewest two's-complement bytes: 300 becomes 01 2c and -129
	 * becomes ff 7f.
	 */
	public abstract void serializeInteger(int number) throws FStruException;
	public abstract void serializeInteger(long number) throws FStruException;
	public abstract void serializeInteger(BigInteger number) throws FStruException;
	public abstract void serializeEnumeration(int enumerator) throws FStruException;
	public abstract void serializeDouble(double value) throws FStruException;
	public abstract void serializeNull() throws FStruException;
	public abstract void serializeOctetString(byte[] octts) throws FStruException;
	public abstract void serializeOctetString(byte[] octts, int beginIndex, int length) throws FStruException;
	public abstract void serializeBinaryString(BinaryString bitstring) throws FStruException;
	public abstract void serializeIDType(IDType objID) throws FStruException;

	public abstract void serializeNumericString(String numeStr) throws FStruException;
	public abstract void serializePrintableString(String printStr) throws FStruException;
	public abstract void serializeT61String(String t61String) throws FStruException;
	public abstract void serializeTeletexString(String teleStr) throws FStruException;
	public abstract void serializeVideotexString(String vidoStr) throws FStruException;
	public abstract void serializeIA5String(String IA5Str) throws FStruException;
	public abstract void serializeGraphicString(String graphicStr) throws FStruException;
	public abstract void serializeVisibleString(String visiStr) throws FStruException;
	public abstract void serializeISO646String(String iso646Str) throws FStruException;
	public abstract void serializeGeneralString(String generlStr) throws FStruException;
	public abstract void serializeBMPString(String bmpStr) throws FStruException;

	public abstract void serializeUTCTime(String utcTime) throws FStruException;
	/**
	 * Calendar forms write the zone offset in force at that instant; UTCTime drops the
	 * milliseconds, which GeneralizedTime keeps as three digits.
	 */
	public abstract void serializeUTCTime(Calendar utcTime) throws FStruException;
	public abstract void serializeGeneralizedTime(String genTime) throws FStruException;
	public abstract void serializeGeneralizedTime(Calendar genTime) throws FStruException;
}
