/*
 * Declares a data group with one string, key, integer, decimal, date and boolean item, each
 * registered with the group in the constructor, plus a fill method that gives every item a fixed
 * test value.
 */
package de.ixnovo.DataItems;

/**
 * Record group for the tests, declared like a Kai Dta class: one item of each element kind.
 */
public class TestRecord extends B3DataGroupItem {
    public B2DataElementStringItem name = new B2DataElementStringItem(10);
    public B2DataElementKeyItem nummer = new B2DataElementKeyItem(6, '9', '0', 1, true);
    public B2DataElementIntegerItem anzahl = new B2DataElementIntegerItem(4);
    public B2DataElementDecimalItem menge = new B2DataElementDecimalItem(9, 2, 1, true, false);
    public B2DataElementDateItem datum = new B2DataElementDateItem();
    public B2DataElementBooleanItem neu = new B2DataElementBooleanItem();

    public TestRecord() {
        registerItem(name);
        registerItem(nummer);
        registerItem(anzahl);
        registerItem(menge);
        registerItem(datum);
        registerItem(neu);
        // Of the six items, only the string item is given a database field name here.
        name.setDbFieldName("bezeichnung");
    }

    /**
     * Package-private, so only tests in this package call it; the key, decimal and date items are
     * set from external-format strings, the others directly.
     */
    void fill() {
        name.setContent("Stuhl äß");
        nummer.fromExternalString("28");
        anzahl.setContent(42);
        menge.fromExternalString("-1.234,5");
        datum.fromExternalString("31.12.2024");
        neu.setTrue();
    }
}
