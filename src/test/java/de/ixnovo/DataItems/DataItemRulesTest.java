/*
 * Pins the formatting rules of the fixed-width data items: truncation and padding of strings, the
 * digits-plus-sign form of integers, alignment and fill of key items, German decimal formatting
 * with compare strings that sort like numbers, and copying and deep cloning of groups. Each test
 * builds its own items. The group test takes its source values from TestRecord.fill.
 */
package de.ixnovo.DataItems;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.*;

public class DataItemRulesTest {

    @Test
    public void fixedWidthsAndKeyAlignment() {
        B2DataElementStringItem s = new B2DataElementStringItem(5);
        // Content longer than the width of 5 is cut to "abcde"; shorter content is padded with
        // blanks to the full width.
        s.setContent("abcdefg");
        assertEquals("abcde", s.toString());
        s.setContent("ab");
        assertEquals("ab   ", s.getContent());
        B2DataElementIntegerItem i = new B2DataElementIntegerItem(4);
        i.setContent(7);
        // The internal form of a width-4 integer is four zero-padded digits plus one sign
        // position, blank when positive and '-' when negative: 7 gives "0007 " and -12 gives
        // "0012-". The external form drops padding and sign position.
        assertEquals("0007 ", i.toString());
        assertEquals("7", i.toExternalString());
        i.setContent(-12);
        assertEquals("0012-", i.toString());
        // ten digits fit the field but not an int: refused, not wrapped
        B2DataElementIntegerItem wide = new B2DataElementIntegerItem(10);
        try {
            // "3000000000" has ten digits, so it fits a width-10 item, but it exceeds
            // Integer.MAX_VALUE (2147483647). Both parse paths must throw ArithmeticException.
            wide.fromExternalString("3000000000");
            fail("above the int range");
        } catch (ArithmeticException expected) {
        }
        try {
            wide.fromInternalString("3000000000");
            fail("above the int range");
        } catch (ArithmeticException expected) {
        }
        // This numeric key right-aligns with '0' fill, so "28" becomes "0000000028", while empty
        // input leaves all ten positions blank. The key built as zero turns empty input into
        // "0000" instead.
        B2DataElementKeyItem num = new B2DataElementKeyItem(10, '9', '0', 1, true);
        num.fromExternalString("28");
        assertEquals("0000000028", num.toString());
        num.fromExternalString("");
        assertEquals("          ", num.toString());
        B2DataElementKeyItem zero = new B2DataElementKeyItem(4, '9', '0', 1, false, false);
        zero.fromExternalString("");
        assertEquals("0000", zero.toString());
        // The one-argument key aligns left and pads with blanks.
        B2DataElementKeyItem left = new B2DataElementKeyItem(4);
        left.fromExternalString("ab");
        assertEquals("ab  ", left.toString());
        try {
            // IllegalArgumentException is required both for a letter in a numeric key and for five
            // characters in a width-4 key.
            num.fromExternalString("12a");
            fail("letters in a numeric key");
        } catch (IllegalArgumentException expected) {
        }
        try {
            zero.fromExternalString("12345");
            fail("too long");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void decimalGermanFormat() {
        // "1234567,8" is shown with dot grouping and two decimals as "1.234.567,80". The unscaled
        // long is 123456780, which is 1234567.80 × 100, and toString has exactly extLen
        // characters.
        B2DataElementDecimalItem d = new B2DataElementDecimalItem(9, 2, 1, true, false);
        d.fromExternalString("1234567,8");
        assertEquals("1.234.567,80", d.toExternalString());
        assertEquals(123456780L, d.getContentUnscaled());
        assertEquals(d.extLen(), d.toString().length());
        B2DataElementDecimalItem lz = new B2DataElementDecimalItem(4, 0, 0, false, true);
        // lz keeps leading zeros, so 100 becomes "0100". An unset bwz gives an empty external
        // string. lz refuses "-1" with NumberFormatException.
        lz.setContent(new BigDecimal(100));
        assertEquals("0100", lz.toExternalString());
        B2DataElementDecimalItem bwz = new B2DataElementDecimalItem(4, 0, 0, false, false, true);
        assertEquals("", bwz.toExternalString());
        try {
            lz.fromExternalString("-1");
            fail("no sign allowed");
        } catch (NumberFormatException expected) {
        }
        // compare strings sort like the numbers
        B2DataElementDecimalItem a = new B2DataElementDecimalItem(5, 1, 1, false, false);
        B2DataElementDecimalItem b = new B2DataElementDecimalItem(5, 1, 1, false, false);
        a.fromExternalString("-20");
        b.fromExternalString("-3,5");
        assertTrue(a.toCompareString().compareTo(b.toCompareString()) < 0);
        b.fromCompareString(a.toCompareString());
        assertEquals(new BigDecimal("-20.0"), b.getContent());
    }

    @Test
    public void copyFromByNameAndDeepClone() {
        TestRecord rec = new TestRecord();
        rec.fill();
        // group from group of another class: by name, element types may differ
        B3DataGroupItem other = new B3DataGroupItem();
        B2DataElementStringItem anzahl = new B2DataElementStringItem(6);
        B3DataGroupItem inner = new B3DataGroupItem();
        inner.registerItem("anzahl", anzahl);
        B2DataElementKeyItem nummer = new B2DataElementKeyItem(6, '9', '0', 1, true);
        other.registerItem("inner", inner);
        other.registerItem("nummer", nummer);
        // copyFrom matches fields by name through the nesting: rec's anzahl 42 lands in the
        // width-6 string inside inner as "42    ", and nummer 28 lands in the numeric key as
        // "000028", although the element types differ from rec's.
        other.copyFrom(rec);
        assertEquals("42    ", anzahl.getContent());
        assertEquals("000028", nummer.getContent());
        // group from a single element of the same name
        TestRecord target = new TestRecord();
        // Copying from a single element fills only the field of the same name; every other field
        // stays empty.
        target.copyFrom(rec.nummer);
        assertEquals("000028", target.nummer.getContent());
        assertTrue(target.name.isContentEmpty());

        // deep clone: children and the subclass fields point to copies, run-time children included
        rec.registerItem("extra", new B2DataElementStringItem(3));
        // The clone rebinds the subclass fields to the cloned children, so c.nummer is the object
        // found by name. It carries the child "extra" registered at run time. Changing the clone
        // leaves rec's nummer at "000028".
        TestRecord c = (TestRecord) rec.clone();
        assertSame(c.nummer, c.getItemByFieldName("nummer"));
        assertNotSame(rec.nummer, c.nummer);
        assertNotNull(c.getItemByFieldName("extra"));
        c.nummer.fromExternalString("1");
        assertEquals("000028", rec.nummer.getContent());
        assertTrue(c.name.isContentEqual(rec.name));
    }
}
