/*
 * Builds a SEQUENCE holding an INTEGER, a PrintableString, an OBJECT IDENTIFIER, a GeneralizedTime
 * and a SEQUENCE OF three INTEGERs with FStruEncoder, prints its bytes as hex, then reads the
 * values back in the same order with FStruDecoder. Each constructed value is opened by a call that
 * returns a handle and is closed by finishedBy with that handle, innermost first.
 */
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.TimeZone;

import net.quarania.fstru.FStruDecoder;
import net.quarania.fstru.FStruEncoder;
import net.quarania.fstru.IDType;

/**
 * Writes a SEQUENCE in BER, prints its bytes, and reads it back.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Calendar time = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Clearing first leaves the milliseconds at zero, so the GeneralizedTime is written
		// without a fraction.
		time.clear();
		time.set(2024, Calendar.JULY, 15, 10, 20, 30);

		FStruEncoder enc = new FStruEncoder();
		int seq = enc.serializeSequence();
		enc.serializeInteger(300);
		enc.serializePrintableString("Hello");
		enc.serializeIDType(new IDType(null, new int[] { 1, 2, 840, 113549 }, 0, 4));
		enc.serializeGeneralizedTime(time);
		int seqOf = enc.serializeSequenceOf();
		for (int i = 1; i <= 3; i++)
			enc.serializeInteger(i);
		enc.finishedBy(seqOf);
		// The SEQUENCE OF must be closed before the SEQUENCE that holds it, and toByteArray
		// refuses while either is open.
		enc.finishedBy(seq);
		byte[] data = enc.toByteArray();
		System.out.println("BER: " + HexFormat.ofDelimiter(" ").formatHex(data));

		FStruDecoder dec = new FStruDecoder(data);
		int level = dec.deserializeSequence();
		System.out.println("INTEGER: " + dec.deserializeIntegerAsInt());
		System.out.println("PrintableString: " + dec.deserializePrintableString());
		IDType id = dec.deserializeIDType();
		StringBuilder oid = new StringBuilder();
		for (int i = 0; i < id.level(); i++)
			oid.append(i == 0 ? "" : ".").append(id.nthComponent(i));
		System.out.println("OBJECT IDENTIFIER: " + oid);
		System.out.println("GeneralizedTime: " + dec.deserializeGeneralizedTime().toInstant());
		int levelOf = dec.deserializeSequenceOf();
		StringBuilder ints = new StringBuilder();
		while (!dec.finishedBy(levelOf))
			ints.append(' ').append(dec.deserializeIntegerAsInt());
		System.out.println("SEQUENCE OF INTEGER:" + ints);
		dec.finishedBy(level);
	}
}
