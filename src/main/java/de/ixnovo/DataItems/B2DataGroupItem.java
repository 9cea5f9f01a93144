package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

/**
 * Datengruppe mit fester Lage im Puffer (Nachrichten, Präfixe): die Kinder stehen ohne
 * Beschreibung hintereinander in der Reihenfolge ihrer Registrierung.
 */
public class B2DataGroupItem extends B3AbstractDataGroupItem {
    private static final long serialVersionUID = 1L;

    public B2DataGroupItem() {
        super();
    }

    @Override
    public void liesDich(B2ByteBuffer buf) {
        for (B2DataItem c : getFields())
            c.liesDich(buf);
    }

    @Override
    public void schreibDich(B2ByteBuffer buf) {
        for (B2DataItem c : getFields())
            c.schreibDich(buf);
    }

    @Override
    void schreibTyp(B2ByteBuffer buf) {
        buf.add("P");
        writeName(buf, getClass().getName());
    }
}
