/*
 * Keeps the app's current selections in one lazily created shared instance: mandant,
 * buchungskreis, inventur, location levels, room and count lists, and related flags, plus a stack
 * of recently used inventory items. Most members are plain fields; setBuckr also initialises the
 * inventory-number formatter for the chosen buchungskreis. The stack holds at most 25 entries,
 * newest first, without template-range numbers or repeated descriptions, and getInventarStack
 * exposes it as an insertion-ordered map keyed by number. The mandant and buchungskreis maps are
 * copied into sorted maps when set.
 */
package de.ixnovo.kaidroid.inventur;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.kaidroid.KaiDroidMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KaiDroidSessionData {
	private KaiDroidInv kaiInv;
	private Mandant mandant;
	private Buchungskreis buckr;
	private DtaAbiStamm inventur;
	private DtaGang gang;
	private DtaGebaeude gebaeude;
	private DtaEtage etage;
	private DtaRaum raum;
	private DtaRaumListe raumListe;
	private DtaZaehlListe zaehlListe;
	/**
	 * Room lists sorted by their string key.
	 */
	private TreeMap<String,DtaRaumListe> raumListen; 
	private List<DtaZaehlListe> zaehlListen;
	private boolean autoErfassung = false;
	private String auswahl;
	private SyncMode syncMode;
	private File tmpFotoFile;
	/**
	 * Index 0 holds the most recently added item.
	 */
	private ArrayList<DtaInv> inventarStack = new ArrayList<>();

	private Map<String, Mandant> manMap;				// Alle Mandanten
	private Map<String, Map<String, Buchungskreis>> buckrMap;	// Buchungskreise fuer alle Mandanten

	private static KaiDroidSessionData instance;
	
	/**
	 * Created on the first call; every later call returns the same object.
	 */
	public static KaiDroidSessionData getInstance() {
		if(instance==null) {
			instance = new KaiDroidSessionData();
		}
		return instance;
	}

	/**
	 * Inventarnummer auf Stack
	 * @param item Inventar
	 */
	public void addToInventarStack(DtaInv item) {
		// Items with an empty number or a number that Methods.isInTemplateRange accepts never
		// enter the stack.
		if(item.pKey.nummer.isContentEmpty() || Methods.isInTemplateRange(item.pKey.nummer.toString())) {
			// Platzhalternummer nicht auf den Stack
			return;
		}
		if(inventarStack.size()==0) {
			inventarStack.add(0, item);
			return;
		}
		// Duplicates are detected by description, not by number: an item whose bez matches an
		// existing entry is ignored, and that entry does not move to the front.
		for(DtaInv i:inventarStack) {
			if(i.data.bez.toString().equals(item.data.bez.toString())) {
				// nicht hinzufügen
				return;
			}
		}
		// vorne hinzufügen und ggf. hinten abschneiden
		inventarStack.add(0, item);
		// Keeps at most 25 entries; the 26th addition drops the oldest one.
		while(inventarStack.size()>25) {
			inventarStack.remove(inventarStack.size()-1);
		}
	}
	
	/**
	 * Item vom Stack entfernen
	 * @param nummer
	 */
	public void removeFromInventarStack(String nummer) {
		// Removes only the first entry with that number, and returns right after removing so the
		// loop never continues over the changed list. nummer must not be null.
		for(DtaInv i:inventarStack) {
			if(nummer.equals(i.pKey.nummer.toString())) {
				inventarStack.remove(i);
				return;
			}
		}
	}
	
	/**
	 * Inhalte des Stacks
	 * @return Inventarliste
	 */
	public Map<String, DtaInv> getInventarStack() {
		// Preserves stack order, newest first. If two entries share a number, the older one
		// replaces the value but the key keeps the newer entry's position.
		final Map<String, DtaInv> result = new LinkedHashMap<>();
		for(DtaInv i:inventarStack)
			result.put(i.pKey.nummer.toString(), i);
		return result;
	}
	
	/**
	 * Stack leeren
	 */
	public void clearInventarStack() {
		inventarStack.clear();
	}

	public Mandant getMandant() {
		return mandant;
	}
	
	public void setMandant(Mandant mandant) {
		this.mandant = mandant;
	}
	
	public Buchungskreis getBuckr() {
		return buckr;
	}
	public void setBuckr(Buchungskreis buckr) {
		this.buckr = buckr;
		// The inventory-number formatter is set up only for a non-null buchungskreis; clearing it
		// leaves the formatter unchanged.
		if(buckr!=null) {
			KaiDroidMethods.initInvNumFormatter(buckr);
		}
	}

	public DtaAbiStamm getInventur() {
		return inventur;
	}
	public void setInventur(DtaAbiStamm inventur) {
		this.inventur = inventur;
	}
	
	public DtaGang getGang() {
		return gang;
	}
	public void setGang(DtaGang gang) {
		this.gang = gang;
	}
	
	public DtaRaumListe getRaumListe() {
		return raumListe;
	}
	public void setRaumListe(DtaRaumListe raumliste) {
		this.raumListe = raumliste;
	}
	
	public DtaGebaeude getGebaeude() {
		return gebaeude;
	}
	public void setGebaeude(DtaGebaeude gebaeude) {
		this.gebaeude = gebaeude;
	}
	
	public DtaEtage getEtage() {
		return etage;
	}
	public void setEtage(DtaEtage etage) {
		this.etage = etage;
	}
	
	public DtaRaum getRaum() {
		return raum;
	}
	public void setRaum(DtaRaum raum) {
		this.raum = raum;
	}
	
	public DtaZaehlListe getZaehlListe() {
		return zaehlListe;
	}
	public void setZaehlListe(DtaZaehlListe zaehlListe) {
		this.zaehlListe = zaehlListe;
	}

	public KaiDroidInv getKaiInv() {
		return kaiInv;
	}
	public void setKaiInv(KaiDroidInv kaiInv) {
		this.kaiInv = kaiInv;
	}

	public TreeMap<String, DtaRaumListe> getRaumlisteMap() {
		return raumListen;
	}
	public void setRaumlisteMap(TreeMap<String, DtaRaumListe> raumListen) {
		this.raumListen = raumListen;
	}

	public List<DtaZaehlListe> getZaehlListen() {
		return zaehlListen;
	}
	public void setZaehlListen(List<DtaZaehlListe> zaehlListen) {
		this.zaehlListen = zaehlListen;
	}

	public boolean isAutoErfassung() {
		return autoErfassung;
	}
	public void setAutoErfassung(boolean autoErfassung) {
		this.autoErfassung = autoErfassung;
	}

	public String getAuswahl() {
		return auswahl;
	}
	public void setAuswahl(String auswahl) {
		this.auswahl = auswahl;
	}

	public void setManMap(final Map<String, Mandant> manMap) {
		// Copies into a TreeMap, so iteration is sorted by mandant key and later changes to the
		// caller's map are not seen.
		this.manMap = new TreeMap<>();
		this.manMap.putAll(manMap);
	}
	public Map<String, Mandant> getManMap() {
		return manMap;
	}
	public void setBuckrMap(final Map<String, Map<String, Buchungskreis>> buckrMap) {
		this.buckrMap = new TreeMap<>();
		this.buckrMap.putAll(buckrMap);
	}
	public Map<String, Buchungskreis> getBuchungskreisMap(final Mandant mandant) {
		// Looks up by mandant key, so setBuckrMap must have been called first; an unknown mandant
		// gets a new empty map that is not stored.
		final Map<String, Buchungskreis> buckrMap = this.buckrMap.get(mandant.getMandant());
		if(buckrMap==null)
			return new TreeMap<>();
		return buckrMap;
	}

	public SyncMode getSyncMode() {
		return syncMode;
	}
	public void setSyncMode(SyncMode syncMode) {
		this.syncMode = syncMode;
	}

	public File getTmpFotoFile() {
		return tmpFotoFile;
	}

	public void setTmpFotoFile(File tmpFotoFile) {
		this.tmpFotoFile = tmpFotoFile;
	}

	public void resetTmpFotoFile() {
		// The file is deleted and the reference cleared only when the file exists; otherwise the
		// reference is kept.
		if(tmpFotoFile!=null && tmpFotoFile.exists()) {
			tmpFotoFile.delete();
			tmpFotoFile = null;
		}
	}

}
