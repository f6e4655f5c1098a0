/*
 * Between the picker and the upload, the screen keeps the picked image's Uri. The choose button
 * opens the system picker, onActivityResult stores the Uri, shows a preview and enables upload,
 * and upload() reads the image into memory and sends it in a multipart request through the
 * authenticated ApiService. Every outcome, whether progress, error or success, goes through
 * showAnimation, which dismisses a dialog that is still showing before it opens the next one.
 */
package lk.appslanka.kanidistribution.customer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Picks an image and uploads it as the image of the customer passed as the "customer" extra. A
 * successful upload returns RESULT_OK with the customer.
 */
public class UploadImageActivity extends BaseActivity {

    /**
     * Request code that lets onActivityResult tell the picker's result apart from other results.
     */
    private static final int PICK_IMAGE = 100;

    private Customer customer;
    /**
     * Set only in onActivityResult. The upload button stays disabled until then, so upload() is
     * reached only after it has been set.
     */
    private Uri imageUri;
    private ImageView ivImage;
    private Button btnUpload;
    private ApiService service;
    /**
     * The dialog last shown, kept so the next showAnimation call can dismiss it first.
     */
    private SweetAlertDialog sweetAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);
        ivImage = findViewById(R.id.ivImage);
        Button btnChoose = findViewById(R.id.btnChoose);
        btnUpload = findViewById(R.id.btnUpload);

        // The extra is required, because the next line calls getName on it at once.
        customer = (Customer) getIntent().getSerializableExtra("customer");
        setTitle(customer.getName());
        TokenManager tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        // Requests made through this service carry the token that TokenManager reads from the
        // "prefs" preferences.
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);

        // Upload is offered once an image has been picked.
        btnUpload.setEnabled(false);
        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Limits the picker to content with an image MIME type.
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, leaves the earlier image and the button
        // state as they were.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            ivImage.setImageURI(imageUri);
            btnUpload.setEnabled(true);
        }
    }

    /**
     * Sends the picked image as the file part, with its name and the customer's id as the "name"
     * and "customer_id" parts.
     */
    private void upload() {
        byte[] image;
        try {
            // The whole image is copied into memory in 8 KB chunks, and read returns -1 at the end
            // of the stream.
            InputStream in = getContentResolver().openInputStream(imageUri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            image = out.toByteArray();
        } catch (IOException e) {
            showAnimation(getString(R.string.error) + e.getMessage(), SweetAlertDialog.ERROR_TYPE);
            return;
        }
        String type = getContentResolver().getType(imageUri);
        String fileName = imageUri.getLastPathSegment();
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("image", fileName,
                RequestBody.create(MediaType.parse(type != null ? type : "image/*"), image));
        RequestBody name = RequestBody.create(MediaType.parse("text/plain"), fileName);
        RequestBody customerId = RequestBody.create(MediaType.parse("text/plain"), customer.getCustomerId());

        // The progress dialog stays up until a callback replaces it with a success or error
        // dialog.
        showAnimation(getString(R.string.wait_please), SweetAlertDialog.PROGRESS_TYPE);
        // The call runs asynchronously. A non-2xx reply goes to onResponse with isSuccessful false
        // and shows the HTTP message, while network or I/O errors go to onFailure.
        service.uploadImage(filePart, name, customerId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    showAnimation(getString(R.string.success), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showAnimation(getString(R.string.error) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Only the success dialog finishes the screen, returning RESULT_OK and the customer.
     */
    private void showAnimation(String title, int type) {
        // Stops a late callback from showing a dialog after the screen has started to finish.
        if (!isFinishing()) {
            if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
                sweetAlertDialog.dismissWithAnimation();
            }
            sweetAlertDialog = new SweetAlertDialog(this, type);
            // Error and progress dialogs get no listener here, so they leave the screen open and
            // the user can pick or upload again.
            if (type == SweetAlertDialog.SUCCESS_TYPE) {
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        Intent intent = new Intent();
                        intent.putExtra("customer", customer);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
            sweetAlertDialog.setTitleText(title);
            // The back key cannot dismiss the dialog, so on success the user must press confirm to
            // return the result.
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();
        }
    }
}
