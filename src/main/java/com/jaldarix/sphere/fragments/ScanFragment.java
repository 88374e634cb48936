/*
 * Handles the scan tab. A tap on the button checks the camera permission, either asking for it or
 * sending the user to the app settings, and then starts the camera app. The returned thumbnail is
 * decoded as a QR code with zxing, and its text is sent as a token to the API, whose answer fills
 * the card views or replaces them with a message. The view fields are bound in onCreateView and
 * written later by showMessage and showVcard. cameraAsked and mGetVcardTask hold the state kept
 * between calls.
 */
package com.jaldarix.sphere.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.AppsObject;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserInfos;
import com.jaldarix.models.v2.VcardInfos;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.adapters.GridViewAppsUserAdapter;
import com.jaldarix.tools.CircleTransform;
import com.jaldarix.tools.Helper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Scan tab, open to guests: a photo from the camera app, the QR code read in it, and the card
 * (vcard) of the person whose QR token it holds.
 */
public class ScanFragment extends Fragment {

    /**
     * Request codes keep the permission result and the camera result apart in their two callbacks.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;

    private Context ctx;
    private TextView tvScanMessage;
    private LinearLayout llVcard;
    private ImageView ivProfilePicture;
    private TextView tvFullname;
    private TextView tvJob;
    private TextView tvSociety;
    private GridView gvUserApps;
    /**
     * Set when a request starts, and cleared by either API callback or by cancellation.
     */
    private GetVcardTask mGetVcardTask;

    // The rationale flag is false both before the first request and after "don't ask again"
    private boolean cameraAsked = false;

    public ScanFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        // Kept for permission checks, the API service, Picasso and the message strings, including
        // in the callbacks.
        ctx = getContext();

        Button bScan = (Button) view.findViewById(R.id.bScan);
        tvScanMessage = (TextView) view.findViewById(R.id.tvScanMessage);
        llVcard = (LinearLayout) view.findViewById(R.id.llVcard);
        ivProfilePicture = (ImageView) view.findViewById(R.id.ivProfilePicture);
        tvFullname = (TextView) view.findViewById(R.id.tvFullname);
        tvJob = (TextView) view.findViewById(R.id.tvJob);
        tvSociety = (TextView) view.findViewById(R.id.tvSociety);
        gvUserApps = (GridView) view.findViewById(R.id.gvUserApps);

        bScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanAction();
            }
        });

        return view;
    }

    private void scanAction() {
        // Three outcomes. If the permission is already granted, the camera starts. If it was asked
        // before and no rationale is due, it was refused for good. Otherwise the request is made,
        // either the first time or after a plain refusal, when the rationale flag is true.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        } else if (cameraAsked && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            // Refused for good: only the app settings can grant it now
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package: URI tells the details screen which app to show.
            intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
            // Started through the activity, so the settings result goes to MainActivity under its
            // own request code, not to this fragment's onActivityResult.
            getActivity().startActivityForResult(intent, MainActivity.REQUEST_PERMISSION_SETTING);
            Helper.messageToaster(ctx, getString(R.string.allowing_access_camera));
        } else {
            cameraAsked = true;
            // The fragment's own request, so the result comes back to this fragment
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private void takePicture() {
        // Without EXTRA_OUTPUT the camera app returns a thumbnail Bitmap in the "data" extra
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // grantResults can be empty when the request is interrupted, and that counts as a
            // refusal and shows the message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takePicture();
            else
                showMessage(getString(R.string.camera_permission_needed));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and other request codes are ignored. data is checked because the
        // camera app may return nothing.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK && data != null) {
            // If the extra is absent, decodeQrCode gets null and the not-found message is shown.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            String qrText = decodeQrCode(bitmap);
            if (qrText == null) {
                showMessage(getString(R.string.qr_code_not_found));
            } else {
                // The QR text is passed on as read, with no check of its form.
                mGetVcardTask = new GetVcardTask(qrText);
                mGetVcardTask.execute((Void) null);
            }
        }
    }

    /**
     * Reads the QR code in the photo with zxing. Returns null when there is none or it can't be
     * read.
     */
    private String decodeQrCode(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, so a 160x120 thumbnail gives 19200 entries.
        int[] pixels = new int[width * height];
        // Offset 0 and a stride equal to width pack the rows back to back, the layout
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // RGBLuminanceSource turns the ARGB ints into greyscale, and HybridBinarizer thresholds it
        // block by block into black and white for the reader.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER spends more time searching, which helps on a small, possibly blurred
        // thumbnail.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        try {
            return new QRCodeReader().decode(binaryBitmap, hints).getText();
        } catch (ReaderException e) {
            // NotFoundException, ChecksumException or FormatException
            return null;
        }
    }

    /**
     * Hides the card so that only the message shows. showVcard does the reverse, so through these
     * two methods the two never show together.
     */
    private void showMessage(String message) {
        llVcard.setVisibility(View.GONE);
        tvScanMessage.setText(message);
        tvScanMessage.setVisibility(View.VISIBLE);
    }

    private void showVcard(User user) {
        tvScanMessage.setVisibility(View.GONE);

        UserInfos userInfos = user.getUserInfos();
        // A null or blank picture path becomes one that fails quietly, so Picasso does not throw
        // and the image view keeps its content.
        Picasso.with(ctx).load(Helper.formatSphereLinkForDebug(userInfos.getProfilPicture())).transform(new CircleTransform()).into(ivProfilePicture);
        tvFullname.setText(userInfos.getFullname());
        tvJob.setText(userInfos.getJob());
        tvSociety.setText(userInfos.getJobSociety());

        // No apps gives an empty list, so the grid is reset instead of keeping the previous card's
        // apps.
        ArrayList<AppsObject> apps = user.getUserApps() != null ? user.getUserApps().toAppsObjects() : new ArrayList<AppsObject>();
        gvUserApps.setAdapter(new GridViewAppsUserAdapter(getActivity(), apps));

        llVcard.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for the card of the user whose QR token was scanned.
     */
    public class GetVcardTask extends AsyncTask<Void, Void, Boolean> {
        private final String mQrToken;

        GetVcardTask(String qrToken) {
            mQrToken = qrToken;
        }

        /**
         * Only sends the request. The callback receives the outcome, and true here means the call
         * was made without throwing, not that a card was found.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                RestCallback<VcardInfos> callbackVcard = new RestCallback<VcardInfos>() {
                    @Override
                    public void failure(RestError restError) {
                        // Cleared before the views change, in both outcomes, so a finished request
                        // leaves no reference behind.
                        mGetVcardTask = null;
                        showMessage(restError.getMessage());
                    }

                    @Override
                    public void success(VcardInfos vcardInfos, Response response) {
                        mGetVcardTask = null;
                        showVcard(vcardInfos.getUser());
                    }
                };

                // The stored user access token goes with the scanned token, and the callback
                // decides between the card and the error message.
                fcService.getVcardFromQrCode(ApiServiceProvider.getAccessTokenUser(ctx), mQrToken, callbackVcard);

            } catch (RetrofitError err) {
                return false;
            } catch (Exception err) {
                return false;
            }

            return true;
        }

        @Override
        protected void onCancelled() {
            // Clears the reference when the task is cancelled.
            mGetVcardTask = null;
        }
    }

}
