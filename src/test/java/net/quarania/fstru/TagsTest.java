/*
 * Checks the static tag helpers of Tags: building tags of each class, splitting them into class
 * and number, the range of tag numbers, the text tag2String gives, and which universal tags
 * assertUniversalStringTag counts as strings.
 */
package net.quarania.fstru;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TagsTest {

	@Test
	void buildsSplitsAndNamesTags() throws Exception {
		int context = Tags.buildContextTag(1);
		// The context class sits in the top bits of the int, with the number 1 below it.
		assertEquals(0x80000001, context);
		assertEquals(Tags.TAG_CLASS_CONTEXT, Tags.findTagClass(context));
		assertEquals(1, Tags.findTagNumber(context));
		assertEquals(Tags.TAG_CLASS_PRIVATE, Tags.findTagClass(Tags.buildTag(Tags.TAG_CLASS_PRIVATE, 5)));
		assertEquals(Tags.MAX_TAG_NUM_VAL, Tags.findTagNumber(Tags.buildApplicationTag(Tags.MAX_TAG_NUM_VAL)));
		assertEquals(Tags.UNIVERSAL_TAG_INTEGER, Tags.buildUniversalTag(2));
		assertThrows(FStruException.class, () -> Tags.buildTag(Tags.TAG_CLASS_CONTEXT, -1));
		assertThrows(FStruException.class, () -> Tags.buildUniversalTag(Tags.MAX_TAG_NUM_VAL + 1));

		assertEquals("Context 1", Tags.tag2String(context));
		assertEquals("Application 200", Tags.tag2String(Tags.buildApplicationTag(200)));
		assertEquals("Universal Integer", Tags.tag2String(2));
		assertEquals("Universal T61-String", Tags.tag2String(Tags.UNIVERSAL_TAG_T61STRING));
		assertEquals("Universal Videotex-String", Tags.tag2String(Tags.UNIVERSAL_TAG_VIDEOTEXSTRING));
		// BMPString has no name in tag2String, so it falls back to its number, 30.
		assertEquals("Universal 30", Tags.tag2String(Tags.UNIVERSAL_TAG_BMPSTRING));
	}

	@Test
	void tellsUniversalStringTags() {
		assertTrue(Tags.assertUniversalStringTag(Tags.UNIVERSAL_TAG_PRINTABLESTRING));
		assertTrue(Tags.assertUniversalStringTag(Tags.UNIVERSAL_TAG_OCTETSTRING));
		assertFalse(Tags.assertUniversalStringTag(Tags.UNIVERSAL_TAG_INTEGER));
		// 67 would test bit 3 of the map without the range check.
		assertFalse(Tags.assertUniversalStringTag(67));
		// A tag of another class is refused with an exception rather than answered false.
		assertThrows(IllegalArgumentException.class, () -> Tags.assertUniversalStringTag(Tags.buildContextTag(19)));
	}
}
