/*
 * Sends one RBKQRY query as a compressed byte request through IpLen10Service.converse and reads
 * the rubric back from the decompressed reply. The request buffer is written in a fixed order:
 * application id, MsgPrefix3, then the query body. The reply is read as MsgPrefix3 followed by the
 * query response, in that same order. The provider and its rubric row exist only for this test and
 * are reset in finally.
 */
package de.ixnovo.Kai.server;

import static org.junit.Assert.assertEquals;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.halloServer.messages.DtaApplID;
import de.ixnovo.halloServer.messages.MsgPrefix3;

import org.junit.Test;

/**
 * Eine Transaktion läuft im Prozess über IpLen10Service bis in die Kai-Application und deren
 * Datenbank.
 */
public class IpLen10ServiceImplTest {

    @Test
    public void converseRunsTransactionOnProviderDatabase() throws Exception {
        LocalServiceProviderImpl sp = KaiTestDb.create();
        KaiTestDb.insert(sp.getSqlBean().get(), "rubrik", "mandant, haushalt, rubrik, bezeichnung, pos, bewegung, aenderbar",
                "A01", "0001", "ALLG", "Allgemein", 1, 0, 1);
        try {
            B2ByteBuffer request = new B2ByteBuffer();
            DtaApplID applID = new DtaApplID();
            applID.applID.setContent("Kai ");
            applID.schreibDich(request);
            // The prefix carries version, user, transaction code and operation; the query keys
            // then select mandant A01 and haushalt 0001, the row inserted above.
            MsgPrefix3 prefix = new MsgPrefix3();
            prefix.versionNumber.setContent("03.00");
            prefix.userID.setContent("MAX");
            prefix.tranZustand.setContent("RBKQRY");
            prefix.opeCode.setContent("IQRY");
            prefix.schreibDich(request);
            B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryRbkReq);
            ((DtaMandantPKey) req.sKey).mandant.setContent("A01");
            ((DtaMandantPKey) req.sKey).haushalt.setContent("0001");
            req.schreibDich(request);

            B2ByteBuffer response = B2Utils.decompress(sp.getIpLen10Service().converse(B2Utils.compress(request)));

            MsgPrefix3 answer = new MsgPrefix3();
            answer.liesDich(response);
            // The error text serves as the assertion message, so a return code other than 0 shows
            // the server's message.
            assertEquals(answer.fehlermeldung.toString().trim(), "0", answer.returnCode.toString().trim());
            B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryRbkResp);
            resp.liesDich(response);
            assertEquals(1, resp.count.getContent());
            assertEquals("Allgemein", ((DtaRubrik) resp.getZeile(0)).data.bezeichnung.toString().trim());
        } finally {
            sp.reset();
        }
    }
}
