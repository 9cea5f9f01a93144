package de.ixnovo.Kai.cache;

import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;

import java.util.Arrays;
import java.util.List;

/**
 * Baut die Schlüssel, mit denen die Caches gelesen werden.
 */
public final class KeyConverter {

	/** Zählliste nach Soll-Standort */
	private static final String SOLL = "S";
	/** Zählliste nach Ist-Standort */
	private static final String IST = "I";

	private KeyConverter() {
	}

	/**
	 * @return Mandant, Buchungskreis und Haupttyp des Inventars
	 */
	public static DtaHTypePKey getHTypeKey(DtaInv inv) {
		DtaHTypePKey key = new DtaHTypePKey();
		key.manHH.copyFrom(inv.pKey.manHH);
		key.haupttyp.copyFrom(inv.data.hauptTyp);
		return key;
	}

	/**
	 * @return Mandant, Buchungskreis und Organisationseinheit des Inventars
	 */
	public static DtaOrgEinheitPKey getOrgeinheitKey(DtaInv inv) {
		DtaOrgEinheitPKey key = new DtaOrgEinheitPKey();
		key.manHH.copyFrom(inv.pKey.manHH);
		key.orgeinheit.copyFrom(inv.data.orgEinheit);
		return key;
	}

	/**
	 * Die Zählliste eines Raumes: die Sätze des Gangs, deren Soll- (mode "S") oder Ist-Standort (mode
	 * "I") der Raum ist.
	 */
	public static CacheSKey getZaehlListeSKey(DtaRaumListePKey rlKey, String mode) {
		if (!mode.equals(SOLL) && !mode.equals(IST))
			throw new IllegalArgumentException("Zählliste: unbekannter Modus " + mode);
		final String gebaeude = rlKey.gebaeude.toString();
		final String etage = rlKey.etage.toString();
		final String raum = rlKey.raum.toString();
		final boolean soll = mode.equals(SOLL);
		return new CacheSKey(rlKey.gangkey) {
			@Override
			public boolean test(B3DataGroupItem row) {
				DtaZaehlListe z = (DtaZaehlListe) row;
				if (soll)
					return z.data.sollgebaeude.toString().equals(gebaeude) && z.data.solletage.toString().equals(etage)
							&& z.data.sollraum.toString().equals(raum);
				return z.data.istgebaeude.toString().equals(gebaeude) && z.data.istetage.toString().equals(etage)
						&& z.data.istraum.toString().equals(raum);
			}
		};
	}

	/**
	 * Die Raumliste eines Gangs mit den Räumen in einem der Stati.
	 *
	 * @param modus 1: die Räume des Gangs (andere Modi gibt es nicht)
	 * @param stati die Stati (Index in Const.raumStatus)
	 */
	public static CacheSKey getRaumListeSKey(DtaGangPKey gangKey, int modus, Integer[] stati) {
		if (modus != 1)
			throw new IllegalArgumentException("Raumliste: unbekannter Modus " + modus);
		final List<Integer> l = Arrays.asList(stati);
		return new CacheSKey(gangKey) {
			@Override
			public boolean test(B3DataGroupItem row) {
				return l.contains(((DtaRaumListe) row).data.status.getContent());
			}
		};
	}
}
