/*
 * Renders items of many data types as two-column rows (a key text and a value text) for lists and
 * spinners, and finds an item's position by content when ArrayAdapter's own lookup fails. getView
 * and getDropDownView both delegate to createItemView, which inflates a fresh row from the layout
 * resource on every call and fills the two TextViews according to the item's runtime type.
 * getPosition first tries the inherited lookup, then falls back to B2DataItem.isContentEqual or to
 * trimmed string keys. Any row type that createItemView does not handle makes drawing that row
 * throw.
 */
package de.ixnovo.kaidroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;

import java.util.Map;

/**
 * Formatter zum Anzeigen von spi-Listen mit 2 Spalten
 *
 * @param <T> The class to show
 */
public abstract class DefaultSpiAdapter<T> extends ArrayAdapter<T> {
    /**
     * Created once from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;
    /**
     * Layout inflated for each row; keyId and valueId must both name TextViews inside it, because
     * createItemView calls setText on them without a null check.
     */
    private final int resourceId;
    private final int keyId;
    private final int valueId;

    /**
     * The adapter starts empty; rows are added through the inherited ArrayAdapter methods.
     */
    public DefaultSpiAdapter(Context context, int resource, int keyId, int valueId) {
        super(context, resource);
        this.resourceId = resource;
        this.keyId = keyId;
        this.valueId = valueId;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getPosition(T item) {
        // A null item always yields -1 without searching.
        if (item != null) {
            // The inherited lookup relies on equals; only when it finds nothing do the
            // content-based scans below run.
            int position = super.getPosition(item);
            if (position == -1) {
                // Linear scan returning the first row whose content equals the item's; null rows
                // are skipped.
                if (item instanceof B2DataItem) {
                    for (int i = 0; i < getCount(); i++) {
                        B2DataItem dataItem = (B2DataItem) getItem(i);
                        if (dataItem != null && dataItem.isContentEqual((B2DataItem) item)) {
                            position = i;
                            break;
                        }
                    }
                } else if (item instanceof String) {
                    // Matches String items against the key of Map.Entry rows or against String
                    // rows, trimming both sides, so " 12 " finds an entry keyed "12". Rows of
                    // other types are never matched, and -1 stays if nothing matches.
                    for (int i = 0; i < getCount(); i++) {
                        Object o = getItem(i);
                        if (o instanceof Map.Entry) {
                            if (((Map.Entry<?, ?>) o).getKey().toString().trim().equals(((String) item).trim())) {
                                position = i;
                                break;
                            }
                        } else if (o instanceof String) {
                            if (o.toString().trim().equals(((String) item).trim())) {
                                position = i;
                                break;
                            }
                        }
                    }

                }
            }
            return position;
        }
        return -1;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row, and the closed spinner and its
        // dropdown show identical rows.
        return createItemView(position, parent);
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        return createItemView(position, parent);
    }

    /**
     * The instanceof checks run in order and the first match wins, which is why both DtaMandant
     * branches come before the others.
     */
    protected View createItemView(final int position, final ViewGroup parent) {
        final View view = inflater.inflate(resourceId, parent, false);
        TextView keyView = (TextView) view.findViewById(keyId);
        TextView valueView = (TextView) view.findViewById(valueId);
        Object o = getItem(position);
        // A DtaMandant whose buchungskreis is empty shows its mandant key; otherwise the next
        // branch shows the haushalt key. Both show the bezeichnung.
        if (o instanceof DtaMandant && ((DtaMandant) o).getBucKr().trim().isEmpty()) {
            keyView.setText(((DtaMandant) o).pKey.mandant.toString().trim());
            valueView.setText(((DtaMandant) o).data.bezeichnung.toString().trim());
        } else if (o instanceof DtaMandant) {
            keyView.setText(((DtaMandant) o).pKey.haushalt.toString().trim());
            valueView.setText(((DtaMandant) o).data.bezeichnung.toString().trim());
        } else if (o instanceof DtaAbiStamm) {
            keyView.setText(((DtaAbiStamm) o).pKey.abinummer.toString().trim());
            valueView.setText(((DtaAbiStamm) o).data.bezeichnung.toString().trim());
        } else if (o instanceof DtaGang) {
            keyView.setText(((DtaGang) o).pKey.gangnr.toString().trim());
            // The value depends on the key text just set: an empty gang number gives an empty
            // value, otherwise the status content is used as an index into Const.gangStatus and
            // must lie within that array.
            valueView.setText(keyView.getText().toString().isEmpty()?"":Const.gangStatus[((DtaGang) o).data.status.getContent()]);
        } else if (o instanceof DtaGebaeude) {
            keyView.setText(((DtaGebaeude) o).pKey.gebaeude.toString().trim());
            valueView.setText(((DtaGebaeude) o).data.bezeichnung.toString().trim());
        } else if (o instanceof DtaEtage) {
            // From here on keys come from toExternalString and are not trimmed.
            keyView.setText(((DtaEtage) o).pKey.etage.toExternalString());
            valueView.setText(((DtaEtage) o).data.bezeichnung.toString().trim());
        } else if (o instanceof DtaRaum) {
            keyView.setText(((DtaRaum) o).pKey.raum.toExternalString());
            valueView.setText(((DtaRaum) o).data.bezeichnung.toString().trim());
        } else if (o instanceof DtaMengenEinheit) {
            // Only the unit key is shown; the value column is cleared.
            keyView.setText(((DtaMengenEinheit) o).pKey.einheit.toExternalString());
            valueView.setText("");
        } else if (o instanceof DtaHType) {
            keyView.setText(((DtaHType) o).pKey.haupttyp.toExternalString());
            valueView.setText(((DtaHType) o).data.bezeichnung.toString().trim());
        } else if (o instanceof DtaUType) {
            keyView.setText(((DtaUType) o).pKey.untertyp.toExternalString());
            valueView.setText(((DtaUType) o).data.bezeichnung.toString().trim());
        } else if (o instanceof DtaOrgEinheit) {
            keyView.setText(((DtaOrgEinheit) o).pKey.orgeinheit.toExternalString());
            valueView.setText(((DtaOrgEinheit) o).data.bezeichnung.toString().trim());
        } else if (o instanceof DtaBereich) {
            keyView.setText(((DtaBereich) o).pKey.bereich.toExternalString());
            valueView.setText(((DtaBereich) o).data.bezeichnung.toString().trim());
        } else if (o instanceof DtaInv) {
            // The value defaults to bez; only for numbers that Methods.isInTemplateRange accepts,
            // with a non-empty beschreib, is the first line of the description appended after a
            // space. Example: bez "Stuhl", beschreib "rot\nHolz" gives "Stuhl rot".
            String nummer = ((DtaInv) o).pKey.nummer.toExternalString();
            String bezeichnung = ((DtaInv) o).data.bez.toString().trim();
            String beschreibung = ((DtaInv) o).data.beschreib.toString().trim();

            keyView.setText(nummer);

            if (!beschreibung.isEmpty() && Methods.isInTemplateRange(nummer)) {
                StringBuilder builder = new StringBuilder();
                builder.append(bezeichnung.trim());
                final String[] split = beschreibung.split("\\n", -1);
                if (split.length > 0) {
                    // Caps the appended text at 50 characters, so a 60-character first line shows
                    // only its first 50.
                    if (split[0].length() > 50)
                        split[0] = split[0].substring(0, 50);
                    builder.append(" ").append(split[0]);
                }
                bezeichnung = builder.toString();
            }

            valueView.setText(bezeichnung);
        } else if (o instanceof DtaFreeItem) {
            // A DtaFreeItem shows its bezeichnung in the key column and leaves the value blank.
            keyView.setText(((DtaFreeItem) o).data.bezeichnung.toExternalString().trim());
            valueView.setText("");
        } else if (o instanceof Map.Entry) {
            final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
            // Null keys and values show as empty text instead of failing.
            keyView.setText(entry.getKey() == null ? "" : entry.getKey().toString().trim());
            valueView.setText(entry.getValue() == null ? "" : entry.getValue().toString().trim());
        } else if (o instanceof String) {
            keyView.setText(((String) o).trim());
            valueView.setText("");
        } else if (o instanceof Mandant) {
            // The pojo types are shown as returned, without trimming.
            keyView.setText(((Mandant) o).getMandant());
            valueView.setText(((Mandant) o).getBezeichnung());
        } else if (o instanceof Buchungskreis) {
            keyView.setText(((Buchungskreis) o).getBuckr());
            valueView.setText(((Buchungskreis) o).getBezeichnung());
        } else if (o != null) {
            throw new RuntimeException("DefaultSpiAdapter: " + o.getClass() + " wird nicht unterstützt!");
        }
        return view;
    }
}
