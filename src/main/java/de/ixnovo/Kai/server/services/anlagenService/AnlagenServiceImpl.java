/*
 * Reads the combo-box list of asset entries ("ANLBOX") from an external server and writes scrap
 * disposals back to it ("ANLPUT"), both over a B2Connection built from the Buchungskreis's
 * configured Connection. getAnlbu and verschrottung each resolve the Buchungskreis parameters
 * through the MandantenService and fetch the Connection from the ConnectionService. They turn it
 * into a B2Connection via getConnection and hand return codes to handleReturnCode, which converts
 * nonzero codes into exceptions. getConfigparams attaches credentials, a ConnectionID and the
 * ExtendedAuthentication flag to both kinds of request. The class has no fields of its own, so the
 * inherited serviceProvider must be set before any call.
 */
package de.ixnovo.Kai.server.services.anlagenService;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Exceptions.AuthorizationException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.data.DtaComboBox;
import de.ixnovo.Kai.data.DtaComboBoxSKey;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class AnlagenServiceImpl extends AbstractKaiServiceImpl implements AnlagenService {
    /**
     * Liste der Objekte aus der Anlagentafel Rechte: * Anlagen-Berechtigung im Buchungskreis
     *
     * @param user der User
     * @param bk der Buchungskreis
     * @param originKeys die origin-keys
     * @return ID/Bezeichnung-Paare
     * @throws ServiceException
     */
    @Override
    public Map getAnlbu(User user, Buchungskreis bk, String[] originKeys) throws ServiceException {
        // A TreeMap keeps the result sorted by ID string. An ID that comes back twice, even in a
        // later block, keeps the label from its last occurrence.
        Map pool = new TreeMap<>();
        // Without a nonzero P_anl permission the method returns this empty map, never null.
        boolean allowed = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, bk, ManBuckrMode.ALL).getP_anl() != 0;
        if (allowed) {
            // Only the parameter-bearing Buchungskreis carries the connection name, so bk is
            // replaced before the lookup.
            bk = serviceProvider.getMandantenService().getBuchungskreisParams(user, bk);

            // A Buchungskreis with no configured connection also yields an empty map.
            Connection con = serviceProvider.getConnectionService().getConnection(user, bk, bk.getConname());

            // Ist eine Connection konfiguriert?
            if (con != null) {
                // con is non-null here, so getConnection never takes its null branch on this path.
                B2Connection ipLenConnection = getConnection(user, con);

                //Prepare the parameter passed
                B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAnlComboReq);
                // The response object is reused for every block; its zeile array length later
                // defines a full block.
                B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryAnlComboResp);
                DtaComboBoxSKey skey = (DtaComboBoxSKey) req.sKey;
                // The compressed block from getConfigparams travels inside the search key, so the
                // server sees credentials and ConnectionID with each request.
                skey.configParams.setContent(getConfigparams(con, user));
                // Starts at 1 because originKeys[0] is sent separately as the second argument of
                // anfragen3. Example: {"K","a","bc"} registers P1="a" and P2="bc". An empty array
                // makes the originKeys[0] read below throw ArrayIndexOutOfBoundsException.
                for (int i = 1; i < originKeys.length; i++) {
                    // The item is sized to the value's length so it holds the string exactly.
                    B2DataElementStringItem o = new B2DataElementStringItem(originKeys[i].length());
                    o.setContent(originKeys[i]);
                    skey.registerItem("P" + i, o);
                }
                String macht = originKeys[0];

                // Only this first return code goes through handleReturnCode. A nonzero code on a
                // later block just ends the loop and keeps the entries collected so far.
                int rc = ipLenConnection.anfragen3("ANLBOX", macht, req, resp);
                handleReturnCode(rc, ipLenConnection.getMessage(), con);

                // A block shorter than maxSize is treated as the last one. For applid "kirp" (any
                // case) the size is fixed at 40 regardless of the array length.
                int maxSize = resp.zeile.length;
                if (con.getApplid().equalsIgnoreCase("kirp")) {
                    maxSize = 40;
                }

                // Also stops when a block comes back with count 0, which covers a final full block
                // followed by an empty one.
                while (rc == 0 && resp.count.getContent() != 0) {
                    for (int i = 0; i < resp.count.getContent(); i++) {
                        pool.put(
                                ((DtaComboBox) resp.getZeile(i)).pKey.iD.toString().trim(),
                                ((DtaComboBox) resp.getZeile(i)).data.bez.toString().trim()
                        );
                    }
                    // Example with maxSize 40: blocks of 40, 40 and 12 rows take three requests,
                    // and the third ends the loop here.
                    if (resp.count.getContent() < maxSize) {
                        //Es wurden weniger Elemente zurückgeliefert als angefordert
                        //=> das war der letzte Block
                        break;
                    }
                    //Nächsten Block anfordern
                    req.token.copyFrom(resp.token);
                    rc = ipLenConnection.anfragen3("ANLBOX", macht, req, resp);
                }
            }
        }
        return pool;
    }

    /**
     * Ein vorhandener Satz im Inventar wurde abgemeldet. Nun wird geprüft, ob
     * ein externer Datenbestand (etwa ein anlagendatenbestand) existiert und
     * dieser Satz ins technische Dialogfile übertragen werden soll.
     *
     * Die Aktion wird erst dann durchgeführt, wenn - der Satz ABGANG = A, GRUND
     * = Schrott, ANLKEY nicht leer und keine Koppelnummer ist, - eine Connection
     * gefunden wurde, die auf einen Anlagenserver weist, - diese Connection zur
     * Verschrottung freigegeben wurde.
     *
     * @param user der aktuelle USer
     * @param inventar der abzumeldende Satz
     * @throws ServiceException
     */
    @Override
    public void verschrottung(User user, Inventar inventar) throws ServiceException {
        // All four conditions must hold, otherwise nothing happens. Kzabgang must be exactly "A".
        // The reason must contain "SCHROTT" in any case. The asset key must not be blank.
        // Iskoppelnummer must not be TRUE. Null reason or key count as empty, and a null
        // Koppelnummer flag passes.
        if ("A".equals(inventar.getKzabgang())
                && Optional.ofNullable(inventar.getGrundabgang()).orElse("")
                .toUpperCase()
                .contains("SCHROTT")
                && !Optional.ofNullable(inventar.getAnlkey()).orElse("").isBlank()
                && !Boolean.TRUE.equals(inventar.getIskoppelnummer())) {
            // Eine Verbindung ausfindig machen, über die die Verschrottung durchgeführt werden kann:
            Buchungskreis verschrottenBk = serviceProvider.getMandantenService()
                    .getBuchungskreis(user, inventar.getMandant(), inventar.getBuckr());
            // The parameter record supplies both the connection name and the dialog tableau name
            // used below.
            Buchungskreis verschrottBkParams = serviceProvider.getMandantenService()
                    .getBuchungskreisParams(user, verschrottenBk);
            // Anlagendatenbestand des BueKr mit Params
            Connection con = serviceProvider.getConnectionService()
                    .getConnection(user, verschrottBkParams, verschrottBkParams.getConname());

            // Returns silently when there is no connection or when its applid differs from the
            // record's applid (case-sensitive). It also returns when the Application class of that
            // applid does not report canVerschrottung.
            if (con == null
                    || !con.getApplid().equals(inventar.getApplid())
                    || !can(con, "canVerschrottung"))
            {
                return;
            }

            B2Connection ipLenConnection = getConnection(user, con);

            // Dialog-Tableau des Buchungskreises
            AnlTab anlTab = serviceProvider.getAnlagenTableauService()
                    .getAnlTab(user, verschrottBkParams, verschrottBkParams.getDialogtab());
            // Konfigurationsparameter der Connection
            Properties properties = new Properties();
            // Configuration parameters are stored compressed; they are only needed here for the
            // dialogKoppelnummerFeld lookup.
            if (con.getConfigparams() != null) {
                try {
                    properties.load(new StringReader(B2Utils.decompress(con.getConfigparams())));
                } catch (IOException ex) {
                    // A read failure aborts the disposal before anything is sent.
                    throw new ServiceException(ex);
                }
            }
            // Liste der Schlüsselfelder
            List<AnlTabFeldDef> anlTabFeldDefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, verschrottBkParams, anlTab, "//feld[@isPKey='X']", false);

            // Anlagenschlüssel auf die Schlüsselfelder aufteilen: Feldname zu Feldwert
            Map<String, String> props = new LinkedHashMap<>();
            // The asset key is cut into consecutive pieces, one per key field in the order the
            // tableau service returns them.
            String remainingKey = inventar.getAnlkey();

            for (AnlTabFeldDef anlTabFeldDef : anlTabFeldDefs) {
                // Example: key "12345678" with field lengths 4 and 6 gives "1234" and "5678", and
                // a third field would get "". Characters beyond the total field length are
                // dropped.
                int len = Math.min(remainingKey.length(), anlTabFeldDef.getLen());
                props.put(anlTabFeldDef.getFieldname(), remainingKey.substring(0, len));
                remainingKey = remainingKey.substring(len);
            }

            // Freifelder anlegen
            Map atfPool = anlTabFeldDefs.stream().collect(
                    Collectors.toMap(
                            AnlTabFeldDef::getFieldname,
                            feldDef -> {
                                // The lambda cannot throw the checked FreeItemException, so it is
                                // wrapped. The map is keyed by field name in a TreeMap, and a
                                // duplicate name keeps the first field.
                                try {
                                    AnlTabField anlTabField = new AnlTabField(feldDef);
                                    String svalue = props.get(anlTabField.getName());
                                    if (svalue != null) {
                                        anlTabField.setStringValue(svalue);
                                    }
                                    return anlTabField;
                                } catch (FreeItemException ex) {
                                    throw new RuntimeException(ex);
                                }
                            },
                            (u, v) -> u,
                            TreeMap::new
                    )
            );

            // Koppelnummer-Feld mit dem Abgangsdatum belegen
            String dialogKoppelnummerFeld = properties.getProperty(
                    "dialogKoppelnummerFeld",
                    XML.getValueFromDocument(
                            con.getApplid(),
                            "Dialog",
                            "//feld[@isKoppelNummer='X']",
                            "./@name"
                    )
            );
            // The field name comes from the connection's "dialogKoppelnummerFeld" parameter,
            // falling back to the field marked isKoppelNummer in the "Dialog" definition of the
            // applid.
            Optional<AnlTabFeldDef> verschrottungFeld = serviceProvider.getAnlagenTableauService()
                    .getAnlTabFeldDefs(user, verschrottBkParams, anlTab, "//feld[@name='" + dialogKoppelnummerFeld + "']", false).stream()
                    .findFirst();

            // Without such a field the put request carries only the key fields.
            if (verschrottungFeld.isPresent()) {
                try {
                    FreeItem field = new AnlTabField(verschrottungFeld.get());
                    // Uses the disposal date, or the current date when none is set, formatted with
                    // Const.SDF_ddMMyyyy. A key field of the same name is overwritten by this
                    // entry.
                    field.setStringValue(Const.SDF_ddMMyyyy.format(Optional.<Date>ofNullable(inventar.getDatumabgang()).orElse(new Date())));
                    atfPool.put(field.getName(), field);
                } catch (FreeItemException ex) {
                    throw new ServiceException(ex);
                }
            }

            // Daten rüberschreiben
            B3MessagePutRequest putReq = createPutReq(con, user, atfPool, "Dialog");

            // ANLPUT absetzen
            int rc = ipLenConnection.anfragen3("ANLPUT", "IDEL", putReq, null);
            // Any nonzero code becomes an exception here, so a failed put is never silent.
            handleReturnCode(rc, ipLenConnection.getMessage(), con);
        }
    }

    /**
     * Translates the stored Connection into the Properties that B2Connection expects; a null
     * connection yields null.
     */
    private B2Connection getConnection(User user, Connection inConnection) throws ServiceException {

        B2Connection ipLenConnection;
        if (inConnection != null) {
            String conType = inConnection.getType();
            // Type "client" (any case) is run as a local connection.
            if (conType.equalsIgnoreCase("client")) {
                conType = "local";
            }

            Properties props = new Properties();
            props.setProperty("Connection", conType);

            if (conType.equalsIgnoreCase("http") || conType.equalsIgnoreCase("https")) {
                // auftrennen in einzelne Bestandteile
                String[] urlsplit = inConnection.getUrl().split(":", 2);
                if (urlsplit.length == 2) {
                    String[] portsplit = urlsplit[1].substring(2).split("/", 2);
                    String[] ipsplit = portsplit[0].split(":", 2);
                    props.setProperty("server.address", ipsplit[0]);
                    if (ipsplit.length == 2) {
                        props.setProperty("server.port", ipsplit[1]);
                    }
                    if (portsplit.length == 2) {
                        String[] pathsplit = portsplit[1].split("/", 2);
                        props.setProperty("server.servlet.contextPath", "/" + pathsplit[0]);
                    }
                }
                String s = inConnection.getProxyserver();
                // The proxy counts as enabled only when a non-empty proxy server is set.
                // proxy.port takes the connection's port field.
                props.setProperty("proxy.enabled", Boolean.toString(!Optional.ofNullable(s).orElse("").isEmpty()));
                props.setProperty("proxy.address", Optional.ofNullable(s).orElse(""));
                props.setProperty("proxy.port", inConnection.getPort() + "");
                // Compares against lowercase "https" exactly, while the branch test above ignores
                // case.
                props.setProperty("client.ssl.enabled", Boolean.toString("https".equals(conType)));
                props.setProperty("Timeout", inConnection.getTimeout() + "");
                props.setProperty("ServerCertificate", Optional.ofNullable(inConnection.getServercertificate()).orElse(""));
                // Both passphrases are stored AES-encrypted and are decrypted here; a null result
                // becomes an empty string.
                props.setProperty("ServerCertificatePassPhrase", Optional.ofNullable(B2Utils.decryptAES(inConnection.getServercertificatepassphrase())).orElse(""));
                props.setProperty("ClientCertificate", Optional.ofNullable(inConnection.getClientcertificate()).orElse(""));
                props.setProperty("ClientCertificatePassPhrase", Optional.ofNullable(B2Utils.decryptAES(inConnection.getClientcertificatepassphrase())).orElse(""));
            } else if (conType.equalsIgnoreCase("IpLen5")
                    || conType.equalsIgnoreCase("IpLen10")) {
                // IpLen5 and IpLen10 targets get "url:port" and the timeout. Any other type gets
                // only the Connection property.
                props.setProperty("Ip-Adresse", inConnection.getUrl() + ":" + inConnection.getPort());
                props.setProperty("Timeout", inConnection.getTimeout() + "");
            }
            try {
                // Any construction error, whatever its type, is wrapped as a ServiceException.
                ipLenConnection = new B2Connection(props, inConnection.getApplid(), "03.00");
            } catch (Exception ex) {
                throw new ServiceException(ex);
            }
            B2ConnectionClient b2ConnectionClient = ipLenConnection.getConnectionClient();
            ipLenConnection.setUser(user.getUserid(), null);

            // With an RmiDispatcher client, requests go to this provider's IpLen10Service instead
            // of a remote server.
            if (b2ConnectionClient instanceof RmiDispatcher) {
                ((RmiDispatcher) b2ConnectionClient).setService(serviceProvider.getIpLen10Service());
            }

            return ipLenConnection;
        }
        return null;
    }

    /**
     * Builds newline-separated key=value lines, appends the connection's own decompressed
     * parameters last, and returns the whole text compressed again.
     */
    private String getConfigparams(Connection inConnection, User user) {
        StringBuilder sb = new StringBuilder();
        // Credentials are sent only when the connection has a non-empty userid.
        if (!Optional.ofNullable(inConnection.getUserid()).orElse("").isEmpty()) {
            // userid gesetzt => Zugangsdaten mitgeben
            sb.append("user=").append(inConnection.getUserid()).append("\n");
            sb.append("password=").append(inConnection.getPasswd()).append("\n");
        }
        // ConnectionID und ExtendedAuthentication
        sb.append("ConnectionID=").append(inConnection.getMandant()).append("-").append(inConnection.getBuckr()).append("-").append(inConnection.getName()).append("\n");
        // ExtendedAuthentication is true when the Mandant lookup and the licence check both pass.
        // Any ServiceException from either one sets it to false instead of failing the request.
        try {
            // ExtendedAuthentication wenn lizenziert
            Mandant mandant = serviceProvider.getMandantenService().getMandant(user, inConnection.getMandant());
            serviceProvider.getLizenzService().checkAnlBuExtendedAuthentication(mandant);
            sb.append("ExtendedAuthentication=true").append("\n");
        } catch (ServiceException e) {
            sb.append("ExtendedAuthentication=false").append("\n");
        }

        sb.append(B2Utils.decompress(inConnection.getConfigparams()));
        return B2Utils.compress(sb.toString());
    }

    /**
     * Helper: Erzeugt einen B3MessagePutRequest, der die mittels altItemPool
     * übergebenen Daten als Updateauftrag enthält
     *
     * @param conn die Connection
     * @param user der User
     * @param altItemPool Map mit den zu updatenden Daten
     * @param dialogtab Welches Update?
     * @return ein PutRequest
     */
    private B3MessagePutRequest createPutReq(Connection conn, User user, Map altItemPool, String dialogtab) {
        // Put-Request vorbereiten:
        B3MessagePutRequest putReq = XML.createPutReq(conn.getApplid(), dialogtab, getConfigparams(conn, user));

        // die Daten zusammensetzen
        XML.mapAtf2AnlDta(altItemPool, putReq.getPKeyZeile(0));
        XML.mapAtf2AnlDta(altItemPool, putReq.getDataZeile(0));
        return putReq;
    }

    /**
     * Test, ob die Application-Klasse der Connection eine Fähigkeit meldet.
     * Bedeutet: eine statische, parameterlose Methode an Application
     * aufzurufen, die boolean zurückgibt.
     *
     * @param con die Connection
     * @param method zu rufender Name
     * @return true, wenn getMethod vorhanden und 'true' liefert
     */
    private boolean can(Connection con, String method) {
        // Looks up a static method with no parameters on "de.ixnovo.<applid>.Application". A
        // missing method quietly yields false. Any other error is logged and also yields false,
        // and so does a result that is not a Boolean.
        Class applClass;
        Method methode;
        Boolean back = false;
        try {
            // The class name is built from the applid verbatim, so its spelling must match the
            // application's package.
            applClass = Class.forName("de.ixnovo." + con.getApplid() + ".Application");
            methode = applClass.getMethod(method);
            // invoke(null) works only for a static method.
            Object _back = methode.invoke(null);
            if (_back instanceof Boolean) {
                back = (Boolean) _back;
            }
        } catch (NoSuchMethodException exc) {
            // nicht vorhanden, nicht weiter beachten
        } catch (Exception exc) {
            B2Protocol.getInstance().printError(exc);
        }
        return back;
    }

    /**
     * Code 0 returns normally. Codes 41 to 43 raise an AuthorizationException, and any other
     * nonzero code raises a ServiceException carrying the connection's message.
     */
    private void handleReturnCode(int rc, String message, Connection con) throws ServiceException {
        if (rc != 41 && rc != 42 && rc != 43) {
            if (rc != 0) {
                throw new ServiceException(message);
            }
        } else {
            ServiceException e = new AuthorizationException(message);

            // Code 41 adds only a Kerberos entry, without realm or protocol.
            if (rc == 41) {
                e.addMessage("Kerberos", null);
            } else {
                String protokoll;
                // Only 42 or 43 reach this switch, so the default branch is never taken: 42 maps
                // to "basic", 43 to "NTLM".
                switch (rc) {
                    case 42:
                        protokoll = "basic";
                        break;
                    case 43:
                        protokoll = "NTLM";
                        break;
                    default:
                        protokoll = null;
                }
                e.addMessage("KaiAnlbu", null);
                // The realm is built as mandant-buckr-name, the same value sent as ConnectionID in
                // getConfigparams.
                e.addMessage("realm", con.getMandant() + "-" + con.getBuckr() + "-" + con.getName());
                e.addMessage("KaiAnlbu", null);
                e.addMessage("authorization", protokoll);
                e.addMessage("realm", con.getMandant() + "-" + con.getBuckr() + "-" + con.getName());
            }
            throw e;
        }
    }

}
