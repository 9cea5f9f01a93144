/*
 * Rewrites each gueltigBis value in the encrypted XML license of btfsystem from date-time text to
 * epoch milliseconds. execute reads the Base64 license, decrypts it with B2Utils.decryptStream and
 * parses it with SAXBuilder. It then converts the text of every gueltigBis element that matches
 * gueltigBisPattern. Next it fills gueltigBis elements that have a reference attribute with the
 * converted text of the elements that reference selects. The changed document is serialized,
 * encrypted with B2Utils.cryptStream, Base64-encoded and written back, and checked exceptions
 * leave execute through sneakyThrow without a throws clause.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * Migriere die gueltigBis-Angaben der XML Lizenz in Zeitstempel (Millisekunden)
 * 
 *
 */
public class ConvertLizenz2 {

	/**
	 * Check before parsing: four to nine year digits, date, time, one to three fraction digits and
	 * a zone of one to three characters; text that does not match, such as a value already in
	 * milliseconds, is written back unchanged.
	 */
	static private String gueltigBisPattern = "\\d{4,9}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}.\\d{1,3}\\s.{1,3}";
	/**
	 * The optional sections accept the year and fraction widths the pattern allows; the zone name
	 * z lets the parse result become an Instant.
	 */
	static private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("[[yyyyyyyyy][yyyy]]-MM-dd HH:mm:ss.[[SSS][SS][S]] z");

	static public void execute(AbstractSql sql)
	{
		try
		{
			try
			{
				String xml = null;
				String query = "select lizenz from btfsystem";
				// lade die "lizenz" in xml
				ResultSet rs = sql.executeQuery(query, null);
				try
				{
					// Only the first btfsystem row is read; with no row or a null lizenz nothing
					// is written.
					if (rs.next())
					{
						String btoa = rs.getString(1);
						if (btoa != null)
						{
							ByteArrayOutputStream baosout = new ByteArrayOutputStream();
							byte[] dec = B2Base64.base64ToByteArray(btoa);
							ByteArrayInputStream bais = new ByteArrayInputStream(dec);
							B2Utils.decryptStream(bais, baosout);
							xml = baosout.toString(StandardCharsets.UTF_8.name());
							xml = xml.trim();
						}
					}
				}
				finally
				{
					sql.close(rs);
				}
				if (xml != null)
				{
					StringReader sr = new StringReader(xml);
					SAXBuilder builder = new SAXBuilder();
					// keine externen Entities auflösen
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Document doc = builder.build(sr);

					// wandle die gueltigBis
					String xpath = "//gueltigBis";
					XPathFactory xpfac = XPathFactory.instance();
					XPathExpression<Element> xpath_gueltigBis = xpfac.compile(xpath, Filters.element());
					List<Element> lgb_katalog = xpath_gueltigBis.evaluate(doc);
					for (Element e_katalog : lgb_katalog)
					{
						String gueltigBis = e_katalog.getText();
						// Matching first limits DateTimeParseException to text that looks like a
						// date; such an exception is logged and rethrown below.
						if (gueltigBis.matches(gueltigBisPattern))
						{
							// gueltigBis in Zeitstempel wandeln
							Instant i = Instant.from(ConvertLizenz2.formatter.parse(gueltigBis));
							gueltigBis = Long.toString(i.toEpochMilli());
						}
						e_katalog.setText(gueltigBis);
					}

					// wandle nun alle Referenzen auf gueltigBis ab

					/* z.B. 
					 * <binding name="...">
							<encryptedData>...</encryptedData>
							<encryptedData>...</encryptedData>
							<gueltigBis reference="encryptedData" />
						</binding >
					 */
					xpath = "//gueltigBis[@reference]";
					xpath_gueltigBis = xpfac.compile(xpath, Filters.element());
					lgb_katalog = xpath_gueltigBis.evaluate(doc);
					for (Element e_katalog : lgb_katalog)
					{
						// suche die referenzierten Elemente
						String ref = e_katalog.getAttributeValue("reference");
						// The attribute value is itself an XPath expression, evaluated with the
						// referencing element as context.
						XPathExpression<Element> xpath_ref = xpfac.compile(ref, Filters.element());
						List<Element> replaces = xpath_ref.evaluate(e_katalog);
						for (Element ref_element : replaces)
						{
							String gueltigBis = ref_element.getText();
							if (gueltigBis.matches(gueltigBisPattern))
							{
								// gueltigBis in Zeitstempel wandeln
								Instant i = Instant.from(ConvertLizenz2.formatter.parse(gueltigBis));
								gueltigBis = Long.toString(i.toEpochMilli());
							}
							// For each match the attribute is removed and the text overwritten, so
							// with several matches the value of the last one remains.
							e_katalog.removeAttribute("reference");
							e_katalog.setText(gueltigBis);
						}
					}

					// xml zurueckschreiben
					XMLOutputter xmlo = new XMLOutputter(Format.getPrettyFormat().setEncoding(StandardCharsets.UTF_8.name()).setOmitDeclaration(true)
							.setExpandEmptyElements(true));
					xml = xmlo.outputString(doc);

					ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
					ByteArrayOutputStream baosout = new ByteArrayOutputStream();
					B2Utils.cryptStream(bais, baosout);
					// There is no where clause, so every btfsystem row gets the new license.
					query = "update btfsystem set lizenz=?";
					sql.executeUpdate(query, new Object[] {B2Base64.byteArrayToBase64(baosout.toByteArray())});
				}
			}
			catch (SQLException | DateTimeParseException e)
			{
				B2Protocol.getInstance().printError(e);
				throw e;
			}
		}
		catch (Throwable t)
		{
			// sneakyThrow never returns; the throw keyword only tells the compiler that this
			// branch ends.
			throw sneakyThrow(t);
		}
	}

	// reicht geprüfte Ausnahmen ohne throws-Deklaration weiter
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call site, so the compiler asks for no throws
		// clause; the cast has no effect at run time and the original throwable is thrown as it
		// is.
		throw (T) thrown;
	}
}
