/*
 * Rewrites the stored search criteria in table suchkriterien. Each row's freeitemswerte and
 * bewegungenwerte are decompressed and, when they name SuchKriteriumFreifeld, turned from XML into
 * JSON text, compressed again and written back to the same row. convertXStreamToJackson does the
 * conversion: it parses the XML with JDOM, prints it again and swaps known tags for JSON tokens by
 * regex. A non-blank value that fails or lacks that name is written back as NULL.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;

import org.jdom2.Document;
import org.jdom2.Text;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ConvertSuchkriterien {

    /**
     * Walks the whole table once and declares no exception. An error outside the per-value
     * handling is only logged: rows updated so far keep their new values, and the remaining rows
     * stay untouched.
     */
    public static void execute(AbstractSql myDB) {
        try {
            ResultSet rs = myDB.executeQuery("select id, freeitemswerte, bewegungenwerte from suchkriterien", null);
            try {
                while (rs.next()) {
                    Long id = rs.getLong(1);
                    String kriteriumFreifeldWert = rs.getString(2);
                    String bewegungWert = rs.getString(3);
                    try {
                        // null and blank values skip the conversion and are written back
                        // unchanged.
                        if (kriteriumFreifeldWert != null && !kriteriumFreifeldWert.isBlank()) {
                            kriteriumFreifeldWert = B2Utils.decompress(kriteriumFreifeldWert);
                            // Only text naming SuchKriteriumFreifeld is converted, and any other
                            // decompressed content becomes NULL. The same rule applies to
                            // bewegungenwerte below.
                            if (kriteriumFreifeldWert.contains("SuchKriteriumFreifeld")) {
                                kriteriumFreifeldWert = convertXStreamToJackson(kriteriumFreifeldWert);
                                kriteriumFreifeldWert = B2Utils.compress(kriteriumFreifeldWert);
                            } else {
                                kriteriumFreifeldWert = null;
                            }
                        }
                    } catch (Exception e) {
                        // A failure in decompressing, parsing or compressing sets only this value
                        // to NULL. One bad value therefore neither stops the loop nor affects the
                        // other column.
                        kriteriumFreifeldWert = null;
                    }
                    try {
                        if (bewegungWert != null && !bewegungWert.isBlank()) {
                            bewegungWert = B2Utils.decompress(bewegungWert);
                            if (bewegungWert.contains("SuchKriteriumFreifeld")) {
                                bewegungWert = convertXStreamToJackson(bewegungWert);
                                bewegungWert = B2Utils.compress(bewegungWert);
                            } else {
                                bewegungWert = null;
                            }
                        }
                    } catch (Exception e) {
                        bewegungWert = null;
                    }
                    // Each row is updated by id while the select's cursor is still open, and the
                    // result set is closed in the finally block even if an update throws.
                    myDB.executeUpdate("update suchkriterien set freeitemswerte=?, bewegungenwerte=? where id=?", new Object[]{kriteriumFreifeldWert, bewegungWert, id});
                }
            } finally {
                myDB.close(rs);
            }
        }
        catch (Exception e) {
            B2Protocol.getInstance().printError(e);
        }
    }

    /**
     * Builds the JSON purely by text replacement on the printed XML, not with a JSON library.
     * Every element name that can occur in the input needs a replacement below.
     */
    private static String convertXStreamToJackson(String xstream) throws Exception {
        StringReader sr = new StringReader(xstream);
        SAXBuilder sb = new SAXBuilder();
        // keine DOCTYPE-Deklarationen (externe Entities) zulassen
        sb.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = sb.build(sr);
        // Backslashes and double quotes in element text are escaped for the JSON strings.
        for (Text text : doc.getDescendants(Filters.text())) {
            // For example, element text a"b becomes a\"b.
            text.setText(text.getText().replace("\\", "\\\\").replace("\"", "\\\""));
        }

        Format format = Format.getPrettyFormat();
        format.setEncoding(StandardCharsets.UTF_8.name());
        // PRESERVE keeps element text exactly as stored, and omitting the declaration keeps an XML
        // header out of the JSON. Expanded empty elements turn <v1/> into <v1></v1>, which the
        // replacements make into "v1" : "",.
        format.setTextMode(Format.TextMode.PRESERVE);
        format.setOmitDeclaration(true);
        format.setExpandEmptyElements(true);
        XMLOutputter xo = new XMLOutputter(format);
        String json = xo.outputString(doc);

        json = json.replaceAll("<list>","[");
        json = json.replaceAll("</list>","]");
        json = json.replaceAll("<de\\.ixnovo\\.Kai\\.pojo\\.SuchKriteriumFreifeld-array>","[");
        json = json.replaceAll("</de\\.ixnovo\\.Kai\\.pojo\\.SuchKriteriumFreifeld-array>","]");
        json = json.replaceAll("<de\\.ixnovo\\.Kai\\.pojo\\.SuchKriteriumFreifeld>","{");
        json = json.replaceAll("</de\\.ixnovo\\.Kai\\.pojo\\.SuchKriteriumFreifeld>","},");
        // Index values stay unquoted while text fields are quoted. So <index>3</index> becomes
        // "index" : 3, and <key>k</key> becomes "key" : "k",.
        json = json.replaceAll("<index>","\"index\" : ");
        json = json.replaceAll("</index>",",");
        json = json.replaceAll("<rubrik>","\"rubrik\" : \"");
        json = json.replaceAll("</rubrik>","\",");
        json = json.replaceAll("<key>", "\"key\" : \"");
        json = json.replaceAll("</key>", "\",");
        json = json.replaceAll("<caption>","\"caption\" : \"");
        json = json.replaceAll("</caption>","\",");
        json = json.replaceAll("<op1>", "\"op1\" : \"");
        json = json.replaceAll("</op1>", "\",");
        json = json.replaceAll("<op2>", "\"op2\" : \"");
        json = json.replaceAll("</op2>", "\",");
        json = json.replaceAll("<v1>", "\"v1\" : \"");
        json = json.replaceAll("</v1>", "\",");
        json = json.replaceAll("<v2>", "\"v2\" : \"");
        json = json.replaceAll("</v2>", "\",");
        json = json.replaceAll("<cv1>", "\"cv1\" : \"");
        json = json.replaceAll("</cv1>", "\",");
        json = json.replaceAll("<cv2>", "\"cv2\" : \"");
        json = json.replaceAll("</cv2>", "\",");
        // These replacements remove the unmodifiable-list wrapper and its back reference, and turn
        // the inner element c with class list into an opening bracket.
        json = json.replaceAll("<java\\.util\\.Collections_-UnmodifiableRandomAccessList resolves-to=\"java.util.Collections\\$UnmodifiableList\">","");
        json = json.replaceAll("<c class=\"list\">","[");
        json = json.replaceAll("<list reference=\"../c\">","");
        json = json.replaceAll("</c>","");
        json = json.replaceAll("</java\\.util\\.Collections_-UnmodifiableRandomAccessList>","");
        // Every closing tag left a trailing comma, which is removed before a closing bracket or
        // brace across the indentation. For example, "v2" : "x", followed by a newline and }
        // becomes "v2" : "x"}, and }, followed by ] becomes }].
        json = json.replaceAll(",\\s*?\\]","]");
        json = json.replaceAll(",\\s*?\\}","}");
        // The outputter writes &, < and > in element text as entities; restore the plain characters.
        json = json.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");

        return json;
    }
}
