package de.ixnovo.Kai.jobs.inventar;

import static de.ixnovo.Kai.jobs.inventar.InvJobs.BUCKR;
import static de.ixnovo.Kai.jobs.inventar.InvJobs.man;
import static org.junit.Assert.assertEquals;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import org.junit.Test;

/**
 * INVGET, INVPUT, INVCHG, INVQRY, INVCHECK, REORG und ANLGET über den gestarteten Server.
 */
public class InventarAuftraegeTest {

    private static B3MessageGetResponse invget(B2Connection con, String op, String nummer, int rc) {
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
        man(((DtaInvPKey) req.pKey).manHH, BUCKR);
        ((DtaInvPKey) req.pKey).nummer.fromExternalString(nummer);
        B3MessageGetResponse resp = MessageFactory.newGetResp(op.equals("IANZ") || op.equals("IRFR") ? MessageFactory.getInvResp : MessageFactory.getInvNumResp);
        int r = con.anfragen3("INVGET", op, req, resp);
        assertEquals(op + ": " + con.getMessage(), rc, r);
        return resp;
    }

    /** INVPUT/IWRT mit leerer Nummer zieht die nächste Nummer; INVGET liest, prüft und nummeriert */
    @Test
    public void anlegenUndLesen() throws Exception {
        B2Connection con = InvJobs.con();
        DtaInv a = InvJobs.neu(con, "", "Tisch A");
        DtaInv b = InvJobs.neu(con, "", "Tisch B");
        String na = a.pKey.nummer.toString().trim(), nb = b.pKey.nummer.toString().trim();
        System.out.println(na + " " + nb);
        DtaInv gelesen = (DtaInv) invget(con, "IANZ", na, 0).data;
        assertEquals("Tisch A", gelesen.data.bez.toString().trim());
        invget(con, "ITST", nb, 0);
        invget(con, "ITST", "979999", 1);
        System.out.println(((DtaInvPKey) invget(con, "INUM", "", 0).data).nummer);
    }
}
