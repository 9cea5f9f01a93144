package de.ixnovo.kaidroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.kaidroid.inventur.BuildConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Hilfsmethoden der App
 */
public class KaiDroidMethods {

    /**
     * Zeigt die Meldung der innersten Ursache eines Fehlers
     */
    public static void showMessage(Context context, Throwable t) {
        B2Protocol.getInstance().error(t);
        Throwable cause = B2Utils.getCause(t);
        showMessage(context, "", cause.getMessage() != null ? cause.getMessage() : cause.toString(), true, 0);
    }

    /**
     * Zeigt eine Meldung mit OK-Knopf
     *
     * @param title      Titel, leer: ohne Titel
     * @param cancelable false: der Dialog schließt nur über OK
     * @param gravity    Ausrichtung des Meldungstexts, 0: Standard
     */
    public static void showMessage(Context context, String title, String msg, boolean cancelable, int gravity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty())
            builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.show();
        if (gravity != 0) {
            TextView tv = dialog.findViewById(android.R.id.message);
            if (tv != null)
                tv.setGravity(gravity);
        }
    }

    /**
     * Sucht den Spinner spiId innerhalb der View parentId (jedes @layout/spinner hat den Spinner "spi")
     */
    public static Spinner findSpinner(Activity activity, int spiId, int parentId) {
        return activity.findViewById(parentId).findViewById(spiId);
    }

    public static Spinner findSpinner(View view, int spiId, int parentId) {
        return view.findViewById(parentId).findViewById(spiId);
    }

    /**
     * Wählt item im Spinner aus, oder den ersten Eintrag, wenn der Adapter item nicht findet
     *
     * @return der ausgewählte Eintrag, null bei leerem Spinner
     */
    @SuppressWarnings("unchecked")
    public static <T> T selectItem(Spinner spinner, T item) {
        ArrayAdapter<T> adapter = (ArrayAdapter<T>) spinner.getAdapter();
        if (adapter == null || adapter.getCount() == 0)
            return null;
        int pos = adapter.getPosition(item);
        if (pos < 0)
            pos = 0;
        spinner.setSelection(pos);
        return (T) spinner.getItemAtPosition(pos);
    }

    /**
     * Serialisiert ein Datenobjekt (z. B. für onSaveInstanceState); null ergibt null
     */
    public static byte[] writeDataItemToByteArray(Object item) {
        if (item == null)
            return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(item);
            oos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gegenstück zu writeDataItemToByteArray; null ergibt null
     */
    public static Object createDataItemFromByteArray(byte[] data) {
        if (data == null)
            return null;
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Löst die Zwei-Zeichen-Folgen des Code 39 Full ASCII auf (+A = a, $A = Ctrl-A, %A = ESC, /A = ! ...)
     */
    public static String convertCode39FullAscii(String code) {
        if (code == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            int d = i + 1 < code.length() ? decodeCode39(c, code.charAt(i + 1)) : -1;
            if (d >= 0) {
                sb.append((char) d);
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int decodeCode39(char shift, char c) {
        switch (shift) {
            case '+':
                return c >= 'A' && c <= 'Z' ? c - 'A' + 'a' : -1;
            case '$':
                return c >= 'A' && c <= 'Z' ? c - 'A' + 1 : -1;
            case '/':
                if (c >= 'A' && c <= 'O')
                    return c - 'A' + '!';
                return c == 'Z' ? ':' : -1;
            case '%':
                if (c >= 'A' && c <= 'E')
                    return c - 'A' + 0x1B;
                if (c >= 'F' && c <= 'J')
                    return c - 'F' + ';';
                if (c >= 'K' && c <= 'O')
                    return c - 'K' + '[';
                if (c >= 'P' && c <= 'T')
                    return c - 'P' + '{';
                switch (c) {
                    case 'U': return 0;
                    case 'V': return '@';
                    case 'W': return '`';
                    case 'X': case 'Y': case 'Z': return 0x7F;
                }
                return -1;
            default:
                return -1;
        }
    }

    /**
     * Stellt den Inventarnummern-Formatter des Buchungskreises ein (je Thread, wie im Server)
     */
    public static void initInvNumFormatter(Buchungskreis buckr) {
        InvNumFormatterFactory.getInstance().setFormatter(buckr.getInvnumformatclass());
    }

    /**
     * @return die Revision des Clients ("r" + Versionscode), gegen die der Server prüft
     */
    public static String getRevision() {
        return "r" + BuildConfig.VERSION_CODE;
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }
}
