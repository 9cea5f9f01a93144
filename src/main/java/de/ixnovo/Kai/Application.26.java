package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaBewegungenPKey;
import de.ixnovo.Kai.data.DtaBewegungenPutResponse;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.exception.FieldValidationException;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class Application extends AbstractApplication implements B3MessageListener {

	private AbstractSql sql;

	private B2DataItem bewput(B2ByteBuffer buf, String typ) throws Exception {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBewReq, this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBewResp);
		req.liesDich(buf);
		DtaBewegungen bewegung = (DtaBewegungen) req.getPKeyZeile(0);
		B3DataGroupItem data = req.getDataZeile(0);
		DtaBewegungenPutResponse dresp = new DtaBewegungenPutResponse();
		try {
			B3DataGroupItem saved = saveBewegung(bewegung, data, typ);
			dresp.bewegungenPKey.copyFrom(bewegung.pKey);
			dresp.data.copyFrom(saved);
			resp.data.copyFrom(dresp);
		} catch (FieldValidationException e) {
			// A validation failure still returns a response, carrying return code 1, the message
			// and the offending field name, but no key or data.
			setReturnCode(1);
			setMessageText(e.getMessage());
			dresp.fehlerFeldname.setContent(e.getFieldname());
			resp.data.copyFrom(dresp);
		}
		return resp;
	}

	/***
	 * Abfrage Bewegungen
	 * @param buf der Puffer
	 * @param typ IQRY, IQEX oder CNT
	 * @return die Antwort
	 * @throws SQLException Fehler
	 */
	private B2DataItem bewqry(B2ByteBuffer buf, String typ) throws SQLException {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBewReq, this);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryBewResp);
		req.liesDich(buf);
		B3DataGroupItem suchMuster = req.sKey;
		DtaBewegungen invPKey = new DtaBewegungen();
		invPKey.copyFrom(suchMuster.getItemByFieldName("_bewegungen"));
		// The inventory key is copied out first, then removed from the search pattern, so the
		// remaining fields act only as filters and the key is passed separately.
		suchMuster.deRegister("_bewegungen");
		if (typ.equals("IQRY")) {
            // Inventar-Query. Wir liefern die Bewegungen, die
            // wir zu diesem Inventarstück finden
            List<B3DataGroupItem> ergebnisse = getBewegungen(suchMuster, invPKey, resp.zeile.length);
            for (int i = 0; i < ergebnisse.size(); i++) {
                resp.getZeile(i).copyFrom(ergebnisse.get(i));
            }
            resp.count.setContent(ergebnisse.size());

        } else if(typ.equals("IQEX")) {
            // IQEX searches by the inventory key alone and ignores the other search fields.
            List<B3DataGroupItem> ergebnisse = getBewegungen(invPKey, resp.zeile.length);
            for (int i = 0; i < ergebnisse.size(); i++) {
                resp.getZeile(i).copyFrom(ergebnisse.get(i));
            }
            resp.count.setContent(ergebnisse.size());

        } else if (typ.equals("CNT")) {
            // wir liefern die Anzahl der Bewegungen zu diesem Inventar
            B3MessageQryResponse cntResp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            DtaBewegungenPKey pKey = invPKey.pKey;
            // Counts only movements of this inventory item that also match its rubrik.
            ResultSet rs = sql.executeQuery("select count(*) from bewegungen where " + pKey.invPKey.getWhereString() + " and rubrik=?", pKey.invPKey, pKey.rubrik);
            try {
                if(rs.next()) {
                    DtaCountData data = (DtaCountData)cntResp.getZeile(0);
                    data.count.setContent(rs.getInt(1));
                    cntResp.count.setContent(1);
                }
            } finally {
                sql.close(rs);
            }
            // CNT answers with its own count response, not resp; its count stays unset when the
            // query yields no row.
            return cntResp;
        }
		// An unknown typ returns resp with no rows filled.
		return resp;
	}
}
