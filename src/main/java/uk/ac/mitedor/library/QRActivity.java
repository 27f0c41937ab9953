package uk.ac.mitedor.library;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.WriterException;

/**
 * My ID: the saved ID as a QR code, drawn as the menu draws its own once the view's width is known.
 */
public class QRActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr);
		Track.screen(this, "My ID");
		String id = getSharedPreferences("main", MODE_PRIVATE).getString("username", "");
		ImageView qr = findViewById(R.id.qr);
		qr.post(() -> {
			try {
				qr.setImageBitmap(MenuActivity.encodeAsBitmap(id, qr.getWidth(),
						getResources().getColor(R.color.pale_background)));
			} catch (WriterException e) {
				e.printStackTrace();
			}
		});
	}
}
