package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.ConnectionCache;
import de.ixnovo.Kai.cache.LayoutCache;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaConnectionData;
import de.ixnovo.Kai.data.DtaConnectionPKey;
import de.ixnovo.Kai.data.DtaConnectionSKey01;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaLayoutDefData;
import de.ixnovo.Kai.data.DtaLayoutDefPKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaPermPKey;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Application extends AbstractApplication implements B3MessageListener {

	/**
	 * Cache names are the simple class names, for example "ConnectionCache" and "LayoutCache".
	 */
	public static final String CONNECTION_CACHENAME = ConnectionCache.class.getSimpleName();
	public static final String LAYOUT_CACHENAME = LayoutCache.class.getSimpleName();

	private AbstractSql sql = null;
	
	private JournalWorker journalWorker;

	private B2DataItem layput(B2ByteBuffer bbuf, String uid, String user) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
	    
		B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putLayoutDefReq, this);
		B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putLayoutDefResp);
		
		// The response is filled from the request first, so every return path sends the submitted
		// key and data back.
		putReq.liesDich(bbuf);
		((DtaLayoutDef)putResp.data).pKey.copyFrom(putReq.getPKeyZeile(0));
		((DtaLayoutDef)putResp.data).data.copyFrom(putReq.getDataZeile(0));
		
		DtaLayoutDefPKey pKey = (DtaLayoutDefPKey)putReq.getPKeyZeile(0);
	    DtaLayoutDefData data = (DtaLayoutDefData)putReq.getDataZeile(0);
	    
	    int count=0;
	    
		// Duplicates are checked on userid and layout within the key's manHH, before the insert.
		if(uid.equals("IWRT")) {
		    count = count2("layoutdef", pKey.manHH, 
		        new B2DataElementItem[] {
	                pKey.userid,
	                pKey.layout
	                }
	            , false);
		    if(count>0) {
	            // Marks the layout field with attribute 'X' in the request's key object.
	            pKey.layout.setFAttribut('X');
		        setMessageText("Layout "+pKey.layout.toString().trim()+" ist bereits vorhanden");
                setReturnCode(97);
                return putResp;
	        }
		    String sqlString = "insert into layoutdef "+putReq.getInsertString();
		    sql.executeUpdate(sqlString, new Object[] {putReq});
            
		    setMessageText("Layout "+pKey.layout.toString().trim()+" angelegt.");
		    journalWorker.add("LAYPUT", uid, pKey.getMandant(), pKey.getBucKr(), user, pKey, null, data, 0, getMessageText());
		    // After every successful change the layout cache version of the mandant is increased.
		    incCacheVersion(pKey.getMandant(), LAYOUT_CACHENAME, true);
		    return putResp;
		}

		if(uid.equals("IUPD")) {
		    // Reads the stored row before the update so the journal gets both the old and the new
		    // data.
		    B3AbstractDataGroupItem dtaSaved = get("layoutdef", pKey, data.getClass()); 
		    String sqlString = "update layoutdef set "+data.getUpdateString()
	            +" where "+pKey.getWhereString();
		    count = sql.executeUpdate(sqlString, new Object[] {data, pKey});
		    if(count>0) {
		        setMessageText("Layout "+pKey.layout.toString().trim()+" geändert.");
	            journalWorker.add("LAYPUT", uid, pKey.getMandant(), pKey.getBucKr(), user, pKey, dtaSaved, data, 0, getMessageText());
		    	incCacheVersion(pKey.getMandant(), LAYOUT_CACHENAME, true);
		        return putResp;
		    }
            setMessageText("Layout "+pKey.layout.toString().trim()+" nicht vorhanden.");
            setReturnCode(96);
		    return putResp;
        }		    
	    
		if(uid.equals("IDEL")) {
		    String sqlString = "delete from layoutdef where "+pKey.getWhereString();
		    sql.executeUpdate(sqlString, new Object[] {pKey});
		    setMessageText("Layout "+pKey.layout.toString().trim()+" gelöscht.");
		    journalWorker.add("LAYPUT",  uid, pKey.getMandant(), pKey.getBucKr(), user, pKey, data, null, 0, getMessageText());
            incCacheVersion(pKey.getMandant(), LAYOUT_CACHENAME, true);
		    return putResp;
		}
		
		// Return codes used here: 96 for a missing row on update, 97 for a duplicate on insert, 98
		// for an unknown uid.
		setReturnCode(98);
		return putResp;
	}

	private B2DataItem conqry(B2ByteBuffer bbuf, String uid) throws SQLException {
		B3MessageQryRequest qryReq = MessageFactory.newQryReq(MessageFactory.qryConnectionReq, this);
		B3MessageQryResponse qryResp = MessageFactory.newQryResp(MessageFactory.qryConnectionResp);
		
		qryReq.liesDich(bbuf);
		
		if(uid.equals("IQRY")) {
			ResultSet rs=null;
			String sql;
			if(((DtaConnectionSKey01)qryReq.sKey).mandant.isContentEmpty()) {
				// Über alle Mandanten selektieren
				sql = "select "
					+qryResp.getSelectString()
					+"from connections where mandant>? or (mandant=? and name>?)"
					+this.sql.getSelectSuffix("mandant, name", -1);
				// The token carries the mandant in characters 0-3 and the name in 3-11, so it must
				// be at least 11 characters long. Rows come after that pair in (mandant, name)
				// order: a token of "001KASSE01" gives mandant>'001' or (mandant='001' and
				// name>'KASSE01').
				rs = this.sql.executeQuery(sql,
						new Object[] {qryReq.token.toString().substring( 0,  3),
								qryReq.token.toString().substring( 0,  3),
								qryReq.token.toString().substring( 3, 11)}
						);
			} else {
				// Für einen Mandanten selektieren
				sql = "select "
					+qryResp.getSelectString()
					+"from connections where mandant=? and name>?"
					+this.sql.getSelectSuffix("mandant, name", -1);
				rs=this.sql.executeQuery(sql,
						new Object[] {
						(DtaConnectionSKey01)qryReq.sKey, 
						qryReq.token.toString().substring( 3, 11)}
						);
			}
			
			try {
				int i;
				// Stops when the response table is full or the result set runs out; count then
				// says how many rows were filled.
				for(i=0; i<qryResp.zeile.length && rs.next(); i++) {
					qryResp.getZeile(i).setContent(rs);
					// The token is overwritten with each row's mandant and name, so after the loop
					// it holds the last row sent and the next request resumes right after it.
					qryResp.token.setContent(((DtaConnection)qryResp.getZeile(i)).pKey.getMandant()+((DtaConnection)qryResp.getZeile(i)).pKey.name.toString());
				}
				qryResp.count.setContent(i);
			} finally {
				this.sql.close(rs);
			}
			return qryResp;
		}
		setReturnCode(98);
		return qryResp;
	}

	private B2DataItem conput(B2ByteBuffer bbuf, String uid, String user) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putConnectionReq, this);
		B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putConnectionResp);
		
		putReq.liesDich(bbuf);
		// The response echoes the request data, including on validation errors.
		putResp.data.copyFrom(putReq.getDataZeile(0));
		
		DtaConnectionPKey pKey = (DtaConnectionPKey)putReq.getPKeyZeile(0);
	    DtaConnectionData data = (DtaConnectionData)putReq.getDataZeile(0);
	    
	    int count=0;
	    
		// The checks run in a fixed order and the first one that fails returns code 99. For IDEL
		// none of these fields are checked.
		if(uid.equals("IWRT") || uid.equals("IUPD")) {
	        // ohne Namen kein Update/Insert
            if(pKey.name.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Verbindungsname erforderlich.");
                return putResp;
            }

            // ohne Bezeichnung kein Insert
            if(data.bezeichnung.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Bezeichnung erforderlich.");
                return putResp;
            }
            // ohne ApplID kein Insert
            if(data.applid.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Application-ID erforderlich.");
                return putResp;
            }
            // ohne Type kein Insert
            if(data.type.isContentEmpty()) {
                setReturnCode(99);
                setMessageText("Verbindungstyp erforderlich.");
                return putResp;
            }
            boolean valid = false;
            // The trimmed type must equal one of Const.anlBuConTypes exactly. Case and inner
            // spaces count.
            for(String s:Const.anlBuConTypes) {
                if(data.type.toString().trim().equals(s)) {
                    valid = true;
                    break;
                }
            }
            if(!valid) {
                setReturnCode(99);
                setMessageText("Verbindungstyp \""+data.type.toString().trim()+"\" ist ungültig.");
                return putResp;
            }
            // Ohne gültige Application-ID keine Anlage/Änderung
            valid = (Const.anlBuNames.get(data.applid.toString().trim())!=null);
            if(!valid) {
                setReturnCode(99);
                setMessageText("Appl-ID \""+data.applid.toString().trim()+"\" ist ungültig.");
                return putResp;
            }
            
        }

		if(uid.equals("IWRT")) {
		    // Die Verbindung darf nur einmal in einem Mandanten existieren
	        DtaMandantPKey mandantKey = new DtaMandantPKey();
	        mandantKey.copyFrom(pKey.manHH);
	        // The duplicate check uses only the mandant part of the key plus the name, so a name
	        // may exist once per mandant.
	        count = count("connections", mandantKey, new B2DataElementItem[] {
	                pKey.name
	        }, 3);
		    if(count>0) {
		        setReturnCode(99);
		        setMessageText("Verbindung "+pKey.name.toString().trim()+" existiert bereits.");
		        return putResp;
		    }
		    
		    String sqlString = "insert into connections "+putReq.getInsertString();
		    sql.executeUpdate(sqlString, new Object[] {putReq});
		    
		    setMessageText("Verbindung "+pKey.name.toString().trim()+" angelegt.");
		    journalWorker.add("CONPUT", uid, pKey.getMandant(), null, user, pKey, null, data, 0, getMessageText());
		    incCacheVersion(pKey.getMandant(), CONNECTION_CACHENAME, true);
		    return putResp;
		}

		if(uid.equals("IUPD")) {
			// Reads the stored row before the update so the journal gets both the old and the new
			// data.
			B3AbstractDataGroupItem dtaSaved = get("connections", pKey, data.getClass()); 
		    String sqlString = "update connections set "+data.getUpdateString()
	            +" where "+pKey.getWhereString();
		    count = sql.executeUpdate(sqlString, new Object[] {data, pKey});
		    if(count>0) {
		        setMessageText("Verbindung "+pKey.name.toString().trim()+" geändert.");
	            journalWorker.add("CONPUT", uid, pKey.getMandant(), null, user, pKey, dtaSaved, data, 0, getMessageText());
		        incCacheVersion(pKey.getMandant(), CONNECTION_CACHENAME, true);
		        return putResp;
		    }
            setMessageText("Verbindung "+pKey.name.toString().trim()+" nicht vorhanden.");
            setReturnCode(96);
		    return putResp;
        }		    
	    
		if(uid.equals("IDEL")) {
			// Nur wenn die Verbindung in keinem Buchungskreis des Mandanten in
			// Verwendung ist, kann sie gelöscht werden
		    String sqlString = "select count(*) from buchungskreise "
		        + "where mandant=? and conname=?";
		    ResultSet rs = sql.executeQuery(sqlString, new Object[] {pKey.getMandant(), pKey.name.toString()});
		    try {
		        // An empty result or a count of 0 lets the delete go ahead. The finally clause
		        // closes the result set even on the early return.
		        if(rs.next() && rs.getInt(1)>0) {
	                setReturnCode(90);
	                setMessageText("Verbindung "+pKey.name.toString().trim()+" wird noch in mindestens einem Buchungskreis verwendet.");
	                return putResp;
		        }
		    } finally {
		        sql.close(rs);
		    }
            sqlString = "delete from connections where "+pKey.getWhereString();
            sql.executeUpdate(sqlString, new Object[] {pKey});
            setMessageText("Verbindung "+pKey.name.toString().trim()+" gelöscht.");
		    // The journal's before-image is the data sent in the request, not a row read from the
		    // table.
		    journalWorker.add("CONPUT", uid, pKey.getMandant(), null, user, pKey, data, null, 0, getMessageText());
            incCacheVersion(pKey.getMandant(), CONNECTION_CACHENAME, true);
		    return putResp;
		}
		
		setReturnCode(98);
		return putResp;
	}

	/**
	 * Handles only IPER. Any other uid gets code 98.
	 */
	private B2DataItem perget(B2ByteBuffer bbuf, String uid) throws SQLException {
	    
	    B3MessageGetRequest getReq = MessageFactory.newGetReq(MessageFactory.getPermReq);
	    B3AbstractDataGroupItem getResp = MessageFactory.newGetResp(MessageFactory.getPermResp);
	    
	    getReq.liesDich(bbuf);
	    
	    if(uid.equals("IPER")) {
	        DtaPermPKey key = (DtaPermPKey)getReq.pKey;
	        DtaUser dtaUser = getPermUser(key.mandant.toString(), key.userid.toString());
	        // An unknown user returns the empty response and leaves the return code unchanged.
	        if(dtaUser==null)
	            return getResp;
	        // The permissions are looked up under the user ID returned by getPermUser, not the one
	        // in the request.
	        key.userid.copyFrom(dtaUser.pKey.userid);
	        String sql = "select "+getResp.getSelectString()
	            +"from permissions where "+getReq.getWhereString();
	        ResultSet rs = this.sql.executeQuery(sql,
	                new Object[] {key.mandant.toString().trim(),
	                              key.userid.toString().trim(),
	                              key.buckr.toString().trim()});
	        try {
	            if(rs.next()) {
	                    getResp.setContent(rs);
	            } else {
	                // A missing permissions row is reported with code 1, not with an exception.
	                setReturnCode(1);
	                setMessageText("Keine Berechtigungsdaten für |"+key.mandant.toString().trim()+"|-|"+key.userid.toString().trim()+"|-|"+key.buckr.toString().trim()+"| vorhanden.");
	            }
	        } finally {
	            this.sql.close(rs);
	        }
	        return getResp;
	    }
	    setReturnCode(98);
	    return getResp;
	}

	private B2DataItem gebqry(B2ByteBuffer dta, String uid) throws SQLException {
	    B3MessageQryRequest qryReq;
	    B3MessageQryResponse qryResp;

	    if(uid.equals("IQRY") || uid.equals("IQRX") || uid.equals("IQRE")) {
	        qryReq = MessageFactory.newQryReq(MessageFactory.qryGebReq, this);
	        qryResp = MessageFactory.newQryResp(MessageFactory.qryGebResp);
	        qryReq.liesDich(dta);
	        ResultSet rs=null;
	        String sql;
	        int row;
	        // IQRX and IQRE select across haushalte through the buchungskreis condition. They
	        // differ only in the last flag passed to getBucKrWhere.
	        if(uid.equals("IQRX") || uid.equals("IQRE")) {
	            String whereHHAndBuKr= Methods.getBucKrWhere("",
	                    ((DtaMandantPKey)qryReq.sKey).haushalt.toString(),
	                    true,
	                    uid.equals("IQRE"));
	            sql = "select "+this.sql.getSelectPrefix(qryResp.zeile.length)
	                +qryResp.getSelectString()
	                +" from gebaeude where mandant=? "+whereHHAndBuKr+" and gebaeude>?"
	                +this.sql.getSelectSuffix("mandant, gebaeude", qryResp.zeile.length);
	            
	            rs=this.sql.executeQuery(sql,
	                    new Object[] {((DtaMandantPKey)qryReq.sKey).mandant.toString(),
	                                  B2Convert.fill(qryReq.token.toString().trim(), 10)
	                    });
	        } else {
	            sql = "select "+this.sql.getSelectPrefix(qryResp.zeile.length)
	                +qryResp.getSelectString()
	                +"from gebaeude where mandant=? and haushalt=? and gebaeude>?"
	                +this.sql.getSelectSuffix("mandant, haushalt, gebaeude", qryResp.zeile.length);
	            
	            rs=this.sql.executeQuery(sql,
	                    new Object[] {qryReq.sKey,
	                            B2Convert.fill(qryReq.token.toString().trim(), 10)
	                    });
	        }
	        try {
	            for(row=0; row<qryResp.zeile.length && rs.next(); row++) {
	                qryResp.getZeile(row).setContent(rs);
	                // Only the gebaeude goes into the token, because mandant and haushalt stay
	                // fixed across pages.
	                qryResp.token.setContent( 
	                    ((DtaGebaeude)qryResp.getZeile(row)).pKey.gebaeude.toString() );
	            }
	            qryResp.count.setContent(row);
	        } finally {
	            this.sql.close(rs);
	        }
	        return qryResp;
	    }
	    
       if(uid.equals("BULK")) {
            Object[] params;
            qryReq = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
            qryResp = MessageFactory.newQryResp(MessageFactory.qryGebResp);
            qryReq.liesDich(dta);
            params = new Object[4];
            params[0] = ((DtaMandantPKey)qryReq.sKey).mandant.toString();
            // Token: Haushalt (4 Stellen) gefolgt vom Gebäude (10 Stellen)
            params[1] = params[2] = qryReq.token.toString().substring( 0,  4);
            // Needs a token of at least 14 characters, or substring throws.
            params[3] = qryReq.token.toString().substring( 4, 14);
            String sql = "select "+this.sql.getSelectPrefix(qryResp.zeile.length)
                +qryResp.getSelectString()
                +"from gebaeude where mandant=? and (haushalt>? or haushalt=? and gebaeude>?)"
                +this.sql.getSelectSuffix("mandant, haushalt, gebaeude", qryResp.zeile.length);
            ResultSet rs=this.sql.executeQuery(sql, params);
            try {
                int row;
                for(row=0; row<qryResp.zeile.length && rs.next(); row++) {
                    ((DtaGebaeude)qryResp.getZeile(row)).setContent(rs);
                    // The token is rebuilt as haushalt plus gebaeude of the last row, in the same
                    // 4+10 layout that is read above.
                    qryResp.token.setContent( 
                        ((DtaGebaeude)qryResp.getZeile(row)).pKey.manHH.haushalt.toString()
                       +((DtaGebaeude)qryResp.getZeile(row)).pKey.gebaeude.toString());
                }
                qryResp.count.setContent(row);
            } finally {
                this.sql.close(rs);
            }
            return qryResp;
        }
       
       // Sums the row counts of gebaeude, etagen and raeume for the given key into a single
       // response row.
       if(uid.equals("CNT")) {
           qryReq = MessageFactory.newQryReq(MessageFactory.qryGebReq, this);
           qryResp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
           qryReq.liesDich(dta);
           qryResp.count.setContent(1);
           ((DtaCountData)qryResp.getZeile(0)).count.setContent(
               count("gebaeude", (DtaMandantPKey)qryReq.sKey, null, 0)
               +count("etagen", (DtaMandantPKey)qryReq.sKey, null, 0)
               +count("raeume", (DtaMandantPKey)qryReq.sKey, null, 0)
           );
           return qryResp;
       }
        
        // Unlike the other handlers, an unknown uid here returns null rather than a response
        // object, with return code 98.
        setReturnCode(98);
        return null;
	}

	private B2DataItem gebget(B2ByteBuffer dta, String uid) throws SQLException {

	    B3MessageGetRequest getReq = MessageFactory.newGetReq(MessageFactory.getGebReq, this);
	    B3AbstractDataGroupItem getResp = MessageFactory.newGetResp(MessageFactory.getGebResp);
	    
	    getReq.liesDich(dta);
	    
	    if(uid.equals("IANZ")) {
	        String sql = "select "+getResp.getSelectString()
	            +"from gebaeude where mandant=? and haushalt=? and gebaeude=? ";
	        ResultSet rs = this.sql.executeQuery(sql, new Object[] {getReq});
	        try {
	            if(rs.next()) {
	                    getResp.setContent(rs);
	            } else {
	                // The not-found text uses the mandant's own term for buildings from
	                // bezeichnungGebaeude.
	                DtaMandant rec_mandant = 
                          getMandantHaushalt(((DtaGebaeudePKey)getReq.pKey).manHH);
	                setReturnCode(1);
	                setMessageText(rec_mandant.data.bezeichnungGebaeude.getContent().trim()+" "+((DtaGebaeudePKey)getReq.pKey).gebaeude.toString().trim()+" nicht vorhanden.");
	            }
	        } finally {
	            this.sql.close(rs);
	        }
	        return getResp;
	    }
	    setReturnCode(98);
	    return getResp;
	}

}
