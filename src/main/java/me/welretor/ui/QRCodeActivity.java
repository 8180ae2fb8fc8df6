package me.welretor.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;

/**
 * Scans a QR code or barcode (the "qrcodescanner" microapp). The camera work is handed to a scanner app through the
 * standard scan intent; its answer (the text and the name of its format) comes back to
 * {@link #handleScanCodeResult(String, int)} with the format as a numeric code (64 = QR code).
 * By default the text is opened as an app route or web address; {@link LeadScannerActivity} turns it into a lead.
 */
public class QRCodeActivity extends Activity {

	private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	private static final String SCAN_RESULT = "SCAN_RESULT";
	private static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
	private static final int SCAN_REQUEST = 0x5c4;

	/** Scanner format names mapped to their numeric symbol codes; unknown formats give 0. */
	private static final Map<String, Integer> FORMAT_CODES = new HashMap<String, Integer>();
	static {
		FORMAT_CODES.put("EAN_8", 8);
		FORMAT_CODES.put("UPC_E", 9);
		FORMAT_CODES.put("UPC_A", 12);
		FORMAT_CODES.put("EAN_13", 13);
		FORMAT_CODES.put("ITF", 25);
		FORMAT_CODES.put("RSS_14", 34);
		FORMAT_CODES.put("RSS_EXPANDED", 35);
		FORMAT_CODES.put("CODABAR", 38);
		FORMAT_CODES.put("CODE_39", 39);
		FORMAT_CODES.put("PDF_417", 57);
		FORMAT_CODES.put("QR_CODE", 64);
		FORMAT_CODES.put("CODE_93", 93);
		FORMAT_CODES.put("CODE_128", 128);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			startScan();
		}
	}

	private void startScan() {
		Intent intent = new Intent(SCAN_ACTION);
		try {
			startActivityForResult(intent, SCAN_REQUEST);
		} catch (ActivityNotFoundException e) {
			// no scanner app on the device
			Toast.makeText(this, R.string.action_cannot_be_handled, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != SCAN_REQUEST) {
			return;
		}

		if (resultCode == RESULT_OK && data != null && data.getStringExtra(SCAN_RESULT) != null) {
			handleScanCodeResult(data.getStringExtra(SCAN_RESULT), getFormatCode(data.getStringExtra(SCAN_RESULT_FORMAT)));
		} else {
			// cancelled
			finish();
		}
	}

	private static int getFormatCode(String formatName) {
		Integer code = formatName != null ? FORMAT_CODES.get(formatName) : null;
		return code != null ? code : 0;
	}

	/**
	 * Handles the scanned text: opens it as an app route (dd:// / tt://) or a web address, then finishes.
	 *
	 * @param result the scanned text
	 * @param formatCode the numeric format code (64 = QR code)
	 */
	protected void handleScanCodeResult(String result, int formatCode) {
		try {
			startActivity(RouteHelper.getIntentFromRoute(result, this, null));
		} catch (Exception e) {
			// not a route the app knows
			Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
