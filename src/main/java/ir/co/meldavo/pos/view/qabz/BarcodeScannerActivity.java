/*
 * Reads a barcode with the camera and routes it by the scan type from the KEY_QABZ_GET_DATA_TYPE
 * extra. onCreate sets up a single-shot CodeScanner, then starts scanning if camera permission is
 * already held or asks for it. onBarcodeDecoded sends kala-barg scans to product details for a
 * result, sends 26-character QABZ_BARCODE scans to bill inquiry, and sends every other type to the
 * purchase-by-ID screen. onActivityResult either returns the chosen product to the caller or
 * repeats the bill and purchase routing.
 */
package ir.co.meldavo.pos.view.qabz;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.billing.ProductCatalog;
import navigation.Navigator;
import com.google.zxing.Result;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.ScanMode;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kalabarg.product_details.KBProductDetailsActivity;
import logging.Logger;

public class BarcodeScannerActivity extends TypeFaceActivity {

    private CodeScanner codeScanner;
    private SoundPool soundPool = null;
    private String barcodeValue;
    /**
     * Remains 0 when the intent has no extras, and is then compared against the type constants as
     * it is.
     */
    private int scanType;
    private CodeScannerView scannerView;
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * registerForActivityResult has to be called before the activity reaches the created state.
     * Registering in the constructor meets that, and the launch waits until onCreate.
     */
    public BarcodeScannerActivity() {
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    }

    private void initToolbar() {
        setToolBarTitle(getString(R.string.barcode_scanner));
        setToolbarIcon(mToolbar, R.drawable.barcode_scanner);
        initBackButton(mToolbar);
    }

    private void initUi() {
        initToolbar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_barcode_scanner2);
        if (getIntent().getExtras() != null) {
            scanType = getIntent().getExtras().getInt(KEY_QABZ_GET_DATA_TYPE);
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);


        scannerView = (CodeScannerView) findViewById(R.id.scanner_view);
        codeScanner = new CodeScanner(this, scannerView);
        codeScanner.setCamera(-1);
        codeScanner.setFormats(CodeScanner.ALL_FORMATS);
        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        // In single mode the preview stops after one decode. Tapping the scanner view restarts it
        // through onScannerClick.
        codeScanner.setScanMode(ScanMode.SINGLE);
        codeScanner.setAutoFocusEnabled(true);
        codeScanner.setFlashEnabled(false);
        // With permission already granted, the scan callbacks are attached at once. Otherwise the
        // system prompt is shown and onPermissionResult continues from there.
        if (ContextCompat.checkSelfPermission(Application.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Code that needs permission
            Logger.debug(this, "granted");
            try {
                Thread.sleep(100);
                startScan();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Logger.debug(this, "requestPermissionLauncher");
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }

        initUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Without camera permission scanning cannot start, so a denial leaves the screen.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            startScan();
        } else {
            Navigator.goBack(this);
        }
    }

    /**
     * The title is looked up before the shop check. A code not in the shop is replaced by a fixed
     * code and title, so the details screen always gets a name. Request code 0 is what
     * onActivityResult matches.
     */
    private void openProductDetails() {
        String title = ProductCatalog.getProductTitle(barcodeValue);
        if (!ProductCatalog.isCodeInShop(barcodeValue)) {
            barcodeValue = "000000";
            title = "سایر";
        }
        Intent intent = new Intent(this, KBProductDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("extra_name", title);
        bundle.putString("extra_barcode", barcodeValue);
        bundle.putInt("extra_type", scanType);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onBackPressed() {
        // For the first kala-barg scan, back goes through Navigator.goBack instead of the default
        // handling.
        if (scanType == KALA_BARG_BARCODE_FIRST) {
            Navigator.goBack(this);

        } else {
            super.onBackPressed();
        }

    }

    /**
     * Product details is opened through runOnUiThread because the decode callback may run off the
     * UI thread. For example, a 26-character code with QABZ_BARCODE opens bill inquiry with
     * activity type 1004, the barcode and track 2, while a 25-character one shows the not-valid
     * message. Every other scan type opens purchase-by-ID with type 1001 and the barcode as its
     * ID.
     */
    private void onBarcodeDecoded(Result result) {
        barcodeValue = result.getText();
        Logger.debug("******barcodeStr", barcodeValue.length() + "-" + barcodeValue);
        if (scanType == KALA_BARG_BARCODE_FIRST || scanType == KALA_BARG_BARCODE_NEXT) {
                runOnUiThread(() -> {
                    openProductDetails();
                });


        } else if (scanType == QABZ_BARCODE) {
            if (barcodeValue.length() != 26) {
                Bundle extras = new Bundle();
                extras.putString("ms", getString(R.string.barcode_not_valid));
                Navigator.showMessage(this, extras);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_ACTIVITY_TYPE, ACTIVITY_QABZ);
                bundle.putInt(KEY_QABZ_GET_DATA_TYPE, QABZ_BARCODE);
                bundle.putString(KEY_BARCODE_DATA, barcodeValue);
                bundle.putString(KEY_TRACK2, getIntent().getStringExtra(KEY_TRACK2));
                Navigator.openQabzInquiry(this, bundle);

            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_TRACK2, getIntent().getStringExtra(KEY_TRACK2));
            bundle.putInt(KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putBoolean(KHARID_SHENASE, true);
            bundle.putString(KHARID_SHENASE_ID, barcodeValue);
            bundle.putInt(KHARID_SHENASE_TYPE, KHARID_SHENASE_BARCODE);
            Navigator.openKharidShenase(this, bundle);
        }
    }

    /**
     * Any camera or decoding error closes the screen.
     */
    private void onScanError(Throwable throwable) {
        throwable.printStackTrace();
        Logger.debug(this, "Error:" + throwable.getMessage());
        Navigator.goBack(this);
    }

    private void onScannerClick(View v) {
        codeScanner.startPreview();
    }

    /**
     * Only attaches callbacks. The preview itself is started in onResume.
     */
    private void startScan() {
        Logger.debug(this, "startScan");
        codeScanner.setDecodeCallback(this::onBarcodeDecoded);
        codeScanner.setErrorCallback(this::onScanError);
        scannerView.setOnClickListener(this::onScannerClick);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, which also restarts the camera after onStop released it.
        codeScanner.startPreview();
    }

    @Override
    protected void onStop() {
        super.onStop();
        codeScanner.stopPreview();
        codeScanner.releaseResources();
    }

    /**
     * Request 0 is the product details screen. An OK result with a "product" extra is passed back
     * to the caller and this screen finishes. An OK result without one repeats the decode routing
     * with the stored barcodeValue, which may already hold the fixed substitute code. Any other
     * result for request 0 goes back, and a cancel on other requests goes back too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getSerializableExtra("product") != null) {
                    setResult(resultCode, data);
                    finish();
                } else {
                    if (scanType == QABZ_BARCODE) {
                        if (barcodeValue.length() != 26) {
                            Bundle extras = new Bundle();
                            extras.putString("ms", getString(R.string.barcode_not_valid));
                            Navigator.showMessage(this, extras);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putInt(KEY_ACTIVITY_TYPE, ACTIVITY_QABZ);
                            bundle.putInt(KEY_QABZ_GET_DATA_TYPE, QABZ_BARCODE);
                            bundle.putString(KEY_BARCODE_DATA, barcodeValue);
                            bundle.putString(KEY_TRACK2, getIntent().getStringExtra(KEY_TRACK2));
                            Navigator.openQabzInquiry(this, bundle);

                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString(KEY_TRACK2, getIntent().getStringExtra(KEY_TRACK2));
                        bundle.putInt(KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                        bundle.putBoolean(KHARID_SHENASE, true);
                        bundle.putString(KHARID_SHENASE_ID, barcodeValue);
                        bundle.putInt(KHARID_SHENASE_TYPE, KHARID_SHENASE_BARCODE);
                        Navigator.openKharidShenase(this, bundle);
                    }
                }
                return;

            } else {
                Bundle message = new Bundle();
                message.putString("ms", getString(R.string.barcode_not_valid));
            }
            Navigator.goBack(this);
        } else if (resultCode == RESULT_CANCELED) {
            Navigator.goBack(this);
        }
    }
}
