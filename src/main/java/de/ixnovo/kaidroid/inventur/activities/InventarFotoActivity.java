/*
 * Shows the current inventory item's photo, taken from the session data, scaled to fit the screen.
 * When the photo bytes are null or empty, a centred add-photo icon is shown instead.
 */
package de.ixnovo.kaidroid.inventur.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.R;

public class InventarFotoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventar_foto);

        ImageView iv=findViewById(R.id.fullScreenImage);
        byte [] foto=KaiDroidSessionData.getInstance().getKaiInv().getFotoDaten();
        if(foto!=null && foto.length>0) {
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and the
            // ImageView then shows no image.
            Bitmap bm= BitmapFactory.decodeByteArray(foto,0,foto.length);

            iv.setImageBitmap(bm);
        } else {
            iv.setScaleType(ImageView.ScaleType.CENTER);

            iv.setImageResource(R.drawable.outline_add_a_photo_black_48dp);
        }
    }
}
