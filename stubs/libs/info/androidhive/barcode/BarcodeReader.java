/*
 * Stand-in for BarcodeReader of the androidhive barcode-reader library, which no registry here
 * serves. It holds only the members that this app calls, written from the app's calls. The camera
 * is the device part and is not here: the panel stands where its preview would be, and the host's
 * BarcodeReaderListener.onScanned is what the camera calls.
 */
package info.androidhive.barcode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;
import java.util.List;

/**
 * The scanning fragment that layouts embed. Its host activity is its listener. It asks for the
 * camera permission and tells the listener when that is refused, shows whether scanning runs or is
 * paused, and beeps.
 */
public class BarcodeReader extends Fragment {
    private static final int REQUEST_CAMERA = 1;

    private BarcodeReaderListener listener;
    private String beepSoundFile;
    private boolean scanning = true;
    private ToneGenerator toneGenerator;
    private TextView tvStatus;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BarcodeReaderListener) {
            listener = (BarcodeReaderListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tvStatus = new TextView(requireContext());
        tvStatus.setBackgroundColor(Color.BLACK);
        tvStatus.setTextColor(Color.WHITE);
        tvStatus.setGravity(Gravity.CENTER);
        showStatus();
        return tvStatus;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            listener.onCameraPermissionDenied();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toneGenerator.release();
    }

    /**
     * The beep is this asset file; null, the default, is the system's beep tone.
     */
    public void setBeepSoundFile(String beepSoundFile) {
        this.beepSoundFile = beepSoundFile;
    }

    public void playBeep() {
        if (beepSoundFile == null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            return;
        }
        try {
            AssetFileDescriptor descriptor = requireContext().getAssets().openFd(beepSoundFile);
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            listener.onScanError(e.getMessage());
        }
    }

    public void pauseScanning() {
        scanning = false;
        showStatus();
    }

    public void resumeScanning() {
        scanning = true;
        showStatus();
    }

    private void showStatus() {
        if (tvStatus != null) {
            tvStatus.setText(scanning ? "Scanning" : "Paused");
        }
    }

    public interface BarcodeReaderListener {

        void onScanned(Barcode barcode);

        void onScannedMultiple(List<Barcode> barcodes);

        void onBitmapScanned(SparseArray<Barcode> sparseArray);

        void onScanError(String errorMessage);

        void onCameraPermissionDenied();
    }
}
