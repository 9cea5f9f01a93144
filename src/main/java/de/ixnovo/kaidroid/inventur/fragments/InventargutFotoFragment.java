/*
 * Shows the photo stored on the session's inventory item and lets the user replace it with a
 * camera shot or a picked image, or remove it. Actions arrive through callFotoMethod as one of the
 * BTN_ keys. The camera path first asks for the CAMERA permission, then has the camera app write
 * into a cache file exposed by a FileProvider. Both paths hand the image URI to ShrinkFotoTask
 * together with the hosting activity's callback. setContents draws the stored bytes, and
 * initButtons sets the buttons from the activity's display mode and Settings. The host must be an
 * InventargutActivity, because getActivity() is cast to it.
 */
package de.ixnovo.kaidroid.inventur.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidInv;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.inventur.activities.InventargutActivity;
import de.ixnovo.kaidroid.tasks.ShrinkFotoTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class InventargutFotoFragment extends Fragment implements InventarFragment {
    /**
     * Request codes that tell the two results apart in onActivityResult, so they must stay
     * distinct.
     */
    private static final int REQUEST_TAKE_PICTURE = 3;
    private static final int REQUEST_PICK_IMAGE = 4;

    /**
     * %s is filled with a yyyyMMdd-HHmmss timestamp, so two shots taken within the same second map
     * to the same file name.
     */
    private static final String KAIFILE_NAME = "kaifoto-%s.jpg";

    /**
     * Keys accepted by callFotoMethod, which compares them with equals.
     */
    public static final String BTN_UPLOAD = "BTN_UPLOAD";
    public static final String BTN_DELETE = "BTN_DELETE";
    public static final String BTN_CAMERA = "BTN_CAMERA";

    private ImageView iv;
    private Button btnFotoCamera;
    private Button btnFotoUpload;
    private Button btnFotoDelete;

    private KaiDroidInv kaiDroidInv;
    private KaiDroidSessionData kaiData;

    /**
     * Registered while the fragment is constructed, because the library requires registration
     * before the fragment is started; the result is forwarded to onCameraPermissionResult.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                onCameraPermissionResult(isGranted);
            });

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Both values come from the same session singleton; kaiDroidInv holds the photo bytes that
        // this fragment reads and clears.
        kaiDroidInv = KaiDroidSessionData.getInstance().getKaiInv();
        kaiData = KaiDroidSessionData.getInstance();

        View v = inflater.inflate(R.layout.fragment_inventargut_foto, container, false);

        iv = v.findViewById(R.id.ivFoto);
        btnFotoCamera = v.findViewById(R.id.btnCamera);
        btnFotoUpload = v.findViewById(R.id.btnUpload);
        btnFotoDelete = v.findViewById(R.id.btnDelete);

        // foto anzeigen, buttons einstellen
        setContents();
        // Must run after the views above are looked up, because both methods use iv and the
        // buttons.
        initButtons();

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Foto mit Camera
        if (requestCode == REQUEST_TAKE_PICTURE) {
            // The camera app has written into the temp file prepared in onCameraPermissionResult,
            // so that file, not the content URI, is handed to the shrink task.
            if (resultCode == Activity.RESULT_OK) {
                // kai-temp-datei verkleinern und weiterverarbeiten
                ShrinkFotoTask.getInstance().start(
                        ((InventargutActivity) getActivity()).getShrinkFotoTaskCallback(),
                        getContext(),
                        Uri.fromFile(kaiData.getTmpFotoFile()),
                        Settings.getInstance().getFotosMaxSize()
                );
            } else {
                // On cancel the temp file reference is dropped, so no later step picks up a file
                // that the camera never wrote.
                kaiData.resetTmpFotoFile();
                Toast.makeText(getActivity(),
                            getResources().getString(R.string.alert_vorgang_abgebrochen),
                            Toast.LENGTH_LONG)
                    .show();
            }
        }
        // Foto pick
        else if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful pick without an Intent carries no image URI, so a message is shown
                // and nothing is processed.
                if (data == null) {
                    KaiDroidMethods.showMessage(
                            getActivity(),
                            "",
                            getResources().getString(R.string.alert_inv_foto_nodata),
                            true, 0);
                } else {
                    // data.getData() is the content URI of the chosen image, shrunk to the
                    // configured maximum size.
                    ShrinkFotoTask.getInstance().start(
                            ((InventargutActivity) getActivity()).getShrinkFotoTaskCallback(),
                            getContext(),
                            data.getData(),
                            Settings.getInstance().getFotosMaxSize()
                            );
                }
            } else {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.alert_vorgang_abgebrochen),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * A denied permission ends here silently, without a message and without a temp file.
     */
    private void onCameraPermissionResult(Boolean isGranted) {
        // nur wenn berechtigt
        if (isGranted) {
            // Any failure while preparing the file, the URI or the camera intent resets the temp
            // file and shows the exception.
            try {
                // für zwischenspeicherung datei vorbereiten
                kaiData.setTmpFotoFile(new File(
                        getActivity().getCacheDir(),
                        String.format(KAIFILE_NAME, (new SimpleDateFormat("yyyyMMdd-HHmmss")).format(new Date()))
                ));

                // uri aus datei basteln
                Uri photoURI =
                        FileProvider.getUriForFile(
                                getActivity(),
                                "de.ixnovo.kaidroid.inventur.provider",
                                kaiData.getTmpFotoFile()
                        );

                // With EXTRA_OUTPUT the camera app writes the full image to photoURI, and the
                // result intent need not carry the image.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Attaching the URI as ClipData lets the read/write grant flags apply to it when
                // the intent is delivered.
                takePictureIntent.setClipData(ClipData.newRawUri("Foto", photoURI));

                // allen kamera-apps lese- und schreibrecht auf die uri geben
                List<ResolveInfo> resInfoList =
                    getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // Every activity that can handle the capture intent gets an explicit grant, since
                // the system may route the intent to any of them.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String hostName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(hostName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // The result comes back to onActivityResult under REQUEST_TAKE_PICTURE.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE);
            } catch (Exception e) {
                kaiData.resetTmpFotoFile();
                KaiDroidMethods.showMessage(getActivity(), e);
            }
        }
    }

    @Override
    public void refreshViews() {
        // Re-reads the photo bytes and the mode flags so the view matches the current item.
        setContents();
        initButtons();
    }

    public void callFotoMethod(String method) {
        // method must not be null; an unknown key does nothing.
        if (method.equals(BTN_CAMERA))
            onClickBtnFotoCamera(getView());
        else if (method.equals(BTN_UPLOAD))
            onClickBtnFotoUpload(getView());
        else if (method.equals(BTN_DELETE))
            onClickBtnFotoDelete(getView());
    }

    // foto aufnehmen, vorher kamera-berechtigung anfordern
    private void onClickBtnFotoCamera(View view) {
        // The camera only starts after onCameraPermissionResult receives true.
        requestPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    // foto holen
    private void onClickBtnFotoUpload(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick any app that serves image content; the result arrives
        // under REQUEST_PICK_IMAGE.
        startActivityForResult(
                Intent.createChooser(intent,"Select Picture"),
                REQUEST_PICK_IMAGE);
    }

    // foto entfernen
    private void onClickBtnFotoDelete(View v) {
        // Only the model is cleared here; the image view changes once the activity's refreshDaten
        // has run.
        kaiDroidInv.setFotoDaten(null);
        ((InventargutActivity) getActivity()).refreshDaten();
    }

    private void setContents() {
        byte [] fotoArr = kaiDroidInv.getFotoDaten();

        // An empty array counts as no photo: the placeholder icon is shown unscaled and centered,
        // while a real photo is scaled to fit.
        if (fotoArr != null && fotoArr.length > 0) {
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(BitmapFactory.decodeByteArray(fotoArr, 0, fotoArr.length));
        } else {
            iv.setScaleType(ImageView.ScaleType.CENTER);
            iv.setImageResource(R.drawable.outline_add_a_photo_black_48dp);
        }
    }

    private void initButtons() {
        // In display-only mode all three buttons are hidden and take no further checks.
        boolean anzeigenMode = ((InventargutActivity) getActivity()).isAnzeigen();

        // nur anzeigen
        if (anzeigenMode) {
            btnFotoCamera.setVisibility(View.INVISIBLE);
            btnFotoUpload.setVisibility(View.INVISIBLE);
            btnFotoDelete.setVisibility(View.INVISIBLE);
        }
        // anderer fotomode
        else {
            // changeMode is true when photos are disabled in Settings; then camera and upload are
            // hidden, while delete keeps whatever visibility and enabled state it already had.
            boolean changeMode = !Settings.getInstance().isFotosEnabled();

            // wenn keine fotos verändert werden dürfen
            if (changeMode) {
                btnFotoCamera.setVisibility(View.INVISIBLE);
                btnFotoUpload.setVisibility(View.INVISIBLE);
            } else {
                // kein camera vorhanden
                boolean hasCamera = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
                // The camera button appears only if the device reports any camera.
                if (!hasCamera) {
                    btnFotoCamera.setVisibility(View.INVISIBLE);
                } else {
                    btnFotoCamera.setVisibility(View.VISIBLE);
                }

                btnFotoUpload.setVisibility(View.VISIBLE);
                btnFotoDelete.setVisibility(View.VISIBLE);
                // Delete is enabled whenever the photo data is non-null, which includes an empty
                // array.
                btnFotoDelete.setEnabled( kaiDroidInv.getFotoDaten()  != null );
            }
        }
    }
}
