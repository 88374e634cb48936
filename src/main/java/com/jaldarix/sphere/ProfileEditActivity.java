package com.jaldarix.sphere;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Apps;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserInfos;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.CircleTransform;
import com.jaldarix.tools.Helper;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileEditActivity extends AppCompatActivity {
    Context ctx = this;
    Activity thisActivity = this;

    EditText etLastname;
    EditText etFirstname;
    EditText etJob;
    EditText etSociety;
    EditText etResume;
    EditText etLinkedin;
    ImageView ivProfilPicture;
    ImageView ivBack;
    ImageView ivSubmit;

    private String imgBase64ProfilePicture = null;
    private String imgBase64Cover = null;
    private String mFirstname = null;
    private String mLastname = null;
    private String mJob = null;
    private String mJobSociety = null;
    private String mProfilPicture = null;
    private String mResume = null;
    private String mLinkedin = null;
    private boolean bTagMustupdate = false;

    /**
     * Prepended to the base64 cover so the server receives a data URI.
     */
    static final private String PREFIXE_BASE64 = "data:image/jpeg;base64,";
    static final private int REQUEST_PROFILE_IMAGE_CAPTURE = 1;
    static final private int GALLERY_PROFILE_IMAGE_PICK = 2;
    static final private int REQUEST_COVER_IMAGE_CAPTURE = 3;
    static final private int GALLERY_COVER_IMAGE_PICK = 4;


    /**
     * These request codes must stay distinct from the image codes 1 to 4. REQUEST_STORAGE_SETTING
     * also goes through startActivityForResult and arrives in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1662;
    private static final int REQUEST_STORAGE = 1663;
    private static final int REQUEST_STORAGE_SETTING = 1664;
    User cUser = null;
    ProgressDialog progress;
    PostProfileTask mPostProfileTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        /* On colore la barre en haut */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }
        /* On récupère l'utilisateur */
        cUser = AppDatasManager.getUserAppDatas(ctx);

        /* Récupération des objets (EditText, Image, etc..) */
        ivProfilPicture = (ImageView) findViewById(R.id.ivProfilPicture);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivSubmit = (ImageView) findViewById(R.id.ivSubmit);
        etLastname = (EditText) findViewById(R.id.etLastname);
        etFirstname = (EditText) findViewById(R.id.etFirstname);
        etJob = (EditText) findViewById(R.id.etJob);
        etSociety = (EditText) findViewById(R.id.etSociety);
        etResume = (EditText) findViewById(R.id.etResume);
        etLinkedin = (EditText) findViewById(R.id.etLinkedin);

        /* Changer la photo de profil */
        ivProfilPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Apparrition de la fenêtre de modification de la photo de profil
                String[] permissionsAsked = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                };
                loadAllPermissions(permissionsAsked, REQUEST_STORAGE);
            }
        });
        // On alimente les variables avec les informations de l'utilisateur
        fillUserInfos(cUser.getUserInfos());
        // On alimente le Linkedin
        fillLinkedinValue(cUser.getUserApps());

        // On vérifie chaque changement des etText
        etLastname.addTextChangedListener(new ProfilTextWatcher());
        etFirstname.addTextChangedListener(new ProfilTextWatcher());
        etJob.addTextChangedListener(new ProfilTextWatcher());
        etSociety.addTextChangedListener(new ProfilTextWatcher());
        etResume.addTextChangedListener(new ProfilTextWatcher());
        etLinkedin.addTextChangedListener(new ProfilTextWatcher());

        // Méthode onClick des deux Buttons
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postProfilUpdate();
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // If the resultCode is -1 then the image was correctly selected/captured
        if (resultCode == RESULT_OK) {

            // Case 1 : Take photo for automatic profile
            if (requestCode == REQUEST_PROFILE_IMAGE_CAPTURE) {

                // Without EXTRA_OUTPUT the camera app returns only a small thumbnail Bitmap in the
                // "data" extra, which is then cropped to 220x220.
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                Bitmap bmResize = Helper.scaleCenterCrop(imageBitmap, 220, 220);

                imgBase64ProfilePicture = Helper.encodeTobase64(bmResize);

                ivProfilPicture = (ImageView) findViewById(R.id.ivProfilPicture);

                CircleTransform circleTransform = new CircleTransform();
                Bitmap bmCircle = circleTransform.transform(bmResize);
                ivProfilPicture.setImageBitmap(bmCircle);

                bTagMustupdate = true;

            }
            // Case 2 : Picked image from gallery for automatic profile
            if (requestCode == GALLERY_PROFILE_IMAGE_PICK) {

                ivProfilPicture = (ImageView) findViewById(R.id.ivProfilPicture);

                Uri selectedImageUri = data.getData();
                String tempPath = getPath(selectedImageUri, this);

                BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

                Bitmap bm = BitmapFactory.decodeFile(tempPath, btmapOptions);
                // Without a readable file (cloud or document provider, scoped storage) the image
                // is read from the provider; an unreadable one is reported, not scaled.
                if (bm == null) bm = decodeFromProvider(selectedImageUri, btmapOptions);
                if (bm == null) { Helper.messageToaster(ctx, ctx.getString(R.string.generic_error)); return; }
                Bitmap bmResize = Helper.scaleCenterCrop(bm, 220, 220);

                imgBase64ProfilePicture = Helper.encodeTobase64(bmResize);

                CircleTransform circleTransform = new CircleTransform();
                Bitmap bmCircle = circleTransform.transform(bmResize);
                ivProfilPicture.setImageBitmap(bmCircle);

                bTagMustupdate = true;

            }
            // Case 3 : Take photo for cover profile
            if (requestCode == REQUEST_COVER_IMAGE_CAPTURE) {

                /* On cherche le fichier */
                File file = new File(Environment.getExternalStorageDirectory() + File.separator + "image.jpg");

                /* On redimmensionne la bitmap */
                Bitmap imageBitmap = decodeSampledBitmapFromFile(file.getAbsolutePath(), 1000, 700);

                // The bitmap is compressed to JPEG at quality 70 and decoded back, so the image
                // shown and the one encoded both carry that compression loss.
                ByteArrayOutputStream blob  = new ByteArrayOutputStream();

                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 70, blob);
                byte[] bitmapdata = blob.toByteArray();
                Bitmap bitmapQualityResize = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);


                imgBase64Cover = Helper.encodeTobase64(bitmapQualityResize);

                ivProfilPicture.setImageBitmap(bitmapQualityResize);

                bTagMustupdate = true;

            }
            // Case 4 : Picked image from gallery for cover
            if (requestCode == GALLERY_COVER_IMAGE_PICK) {

                Uri selectedImageUri = data.getData();
                String tempPath = getPath(selectedImageUri, this);

                BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

                Bitmap bm = BitmapFactory.decodeFile(tempPath, btmapOptions);
                if (bm == null) bm = decodeFromProvider(selectedImageUri, btmapOptions);
                if (bm == null) { Helper.messageToaster(ctx, ctx.getString(R.string.generic_error)); return; }
                Bitmap bmResize = Helper.scaleCenterCrop(bm, 768, 1024);

                ByteArrayOutputStream blob  = new ByteArrayOutputStream();

                bmResize.compress(Bitmap.CompressFormat.JPEG, 70, blob);
                byte[] bitmapdata = blob.toByteArray();
                Bitmap bitmapQualityResize = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);

                imgBase64Cover = Helper.encodeTobase64(bitmapQualityResize);

                ivProfilPicture.setImageBitmap(bitmapQualityResize);

                bTagMustupdate = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchDialogChangePicture();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    gotoPermissionsSettingsSystem();
                }
                break;
            case REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent(REQUEST_COVER_IMAGE_CAPTURE);
                }
                break;
        }
    }

    private void dispatchTakePictureIntent(int requestCode) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Only the cover capture writes to image.jpg at the external storage root. The cover case
        // in onActivityResult reads that exact path back, so both strings must stay equal.
        if(requestCode == REQUEST_COVER_IMAGE_CAPTURE){

            /* On crée le fichier image */
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "image.jpg");

            /* On précise l'orientation paysage */
            takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            /* On définit le fichier de l'image. Cela servira à le récuperer ensuite */
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        }

        // When no camera app can handle the intent, nothing is launched and no message is shown.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, requestCode);
        }

    }

    private void browseImage(int requestCode) {
        try {
            // ACTION_PICK on the external images table returns a content URI in data.getData(),
            // which getPath turns into a file path when the provider has one.
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, requestCode);
        } catch(Exception ex) {

        }
    }

    /**
     * Reads the DATA column of the first row of the query, which is the image's file path, or
     * null when the provider gives no cursor, no such column or no row (cloud and document
     * providers). managedQuery ties the cursor to this activity's lifecycle.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) return null;
        return cursor.getString(column_index);
    }

    /* Decodes the image from the provider's stream; null when it can't be read. */
    private Bitmap decodeFromProvider(Uri uri, BitmapFactory.Options options) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /* On décode l'image en la sous-échantillonnant selon la taille demandée. */
    public static Bitmap decodeSampledBitmapFromFile(String imagePath, int imageWidth, int imageHeight) {

        // bitmap factory
        BitmapFactory.Options options = new BitmapFactory.Options();

        int sampleSize=1;
        // The first decode only fills outWidth and outHeight without allocating pixels, so even a
        // very large photo can be measured.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int outHeight = options.outHeight;
        int outWidth = options.outWidth;

        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which a camera JPEG does
        // not need.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if(outHeight>imageHeight)
            sampleSize= Math.round( (float)outHeight/(float)imageHeight);

        int expectedWidth = outWidth / sampleSize;

        if(expectedWidth > imageWidth)
            sampleSize= Math.round( (float)outWidth/(float)imageWidth);

        options.inSampleSize = sampleSize;

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Fonction pour remplir les EditText de la page profil
     * @param userInfos
     */
    private void fillUserInfos(UserInfos userInfos) {
        // Variables
        String imgProfil = userInfos.getProfilPicture();
        imgProfil = Helper.formatSphereLinkForDebug(imgProfil);
        // Remplir l'image
        Picasso
            .with(ctx)
            .load(imgProfil)
            .fit()
            .centerCrop()
            .into(ivProfilPicture);
        // Remplir les champs "Résumé"
        etLastname.setText(userInfos.getLastname());
        etFirstname.setText(userInfos.getFirstname());
        etJob.setText(userInfos.getJob());
        etSociety.setText(userInfos.getJobSociety());
        etResume.setText(userInfos.getResume());
    }

    /**
     * Fonction pour remplir le champ "Linkedin"
     * @param apps
     */
    private void fillLinkedinValue(Apps apps) {
        etLinkedin.setText(apps.getLinkedin());
    }


    private void postProfilUpdate() {

        // Nothing is sent unless a field was edited or an image was chosen. Otherwise the screen
        // just closes with a toast.
        if(bTagMustupdate) {

            Boolean validFields = true;

            // The loading dialog is shown before validation, so every path below must either stop
            // it or hand it to the request callback.
            progress = new ProgressDialog(ctx,R.style.ProgressBarKY);
            Helper.startLoadingDialog(ctx,progress);

            mFirstname = etFirstname.getText().toString();
            mLastname = etLastname.getText().toString();
            mJob = etJob.getText().toString();
            mJobSociety = etSociety.getText().toString();
            mResume = etResume.getText().toString();
            mLinkedin = etLinkedin.getText().toString();

            // Only job and company are required. When both are empty, both get an error, and focus
            // ends on the company field because it is requested last.
            if (mJob.equals("")) {
                validFields = false;
                displayNotEmptyError(etJob);
            }
            if (mJobSociety.equals("")) {
                validFields = false;
                displayNotEmptyError(etSociety);
            }
            // Si l'utilisateur a ajouté une photo
            // * Préparation Base64
            if(imgBase64Cover != null) {
                // mProfilPicture is only assigned from the cover image, as a JPEG data URI. When
                // no cover was picked, it keeps its previous value, null on the first submit.
                mProfilPicture = PREFIXE_BASE64+imgBase64Cover;
            }
            // On appelle la fonction postProfile via une AsyncTask
            if(validFields) {
                mPostProfileTask = new PostProfileTask();
                mPostProfileTask.execute((Void) null);
            } else {
                Helper.stopLoadingDialog(ctx,progress);
            }
        } else {
            Helper.messageToaster(ctx,ctx.getString(R.string.no_modifications));
            finish();
        }
    }

    private void displayNotEmptyError(EditText editText) {
        editText.requestFocus();
        editText.setError(ctx.getResources().getString(R.string.can_not_be_null));
    }

    /**
     * Sends the edited profile from a background thread. Its Boolean result reports only whether
     * the call could be started.
     */
    public class PostProfileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // create service and perform asynchronous POST and receive call
            boolean success;
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            try {
                // Because a callback is passed, postProfile returns before the server answers. The
                // dialog, toast and navigation are handled in these callbacks, not in
                // doInBackground.
                RestCallback<User> callbackPostProfile = new RestCallback<User>() {
                    @Override
                    public void failure(RestError restError) {
                        // The isShowing check keeps the dialog from being stopped when it is
                        // already gone.
                        if(progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx,progress);
                        }
                        Helper.messageToaster(ctx, restError.getMessage());
                        // Clearing the reference lets a later submit create a fresh task, since an
                        // AsyncTask can run only once.
                        mPostProfileTask = null;
                    }

                    @Override
                    public void success(User user, Response response) {

                        // Mettre à jour les préférences
                        AppDatasManager.setAppDatas(ctx, user, "user");
                        if(progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx,progress);
                        }
                        Helper.messageToaster(ctx,ctx.getString(R.string.profil_updated));
                        // Activer le retour profil
                        manageReturn();
                    }
                };
                // call service method
                fcService.postProfile(ApiServiceProvider.getAccessTokenUser(ctx),mFirstname,mLastname,mJob,mJobSociety,mProfilPicture,mResume,mLinkedin,callbackPostProfile);

                // This only means the request was handed off; the server's verdict arrives in the
                // callback.
                success = true;

            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                success = false;
            } catch (Exception e) {
                Log.e("App", ""+e.getMessage());
                success = false;
            }
            return success;
        }

        @Override
        protected void onCancelled() {
            mPostProfileTask = null;
        }
    }

    /**
     * Si appuie sur le bouton retour de la page profil
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fonction de retour vers le profil
     */
    private void manageReturn() {
        // On déclare l'intent principal
        Intent intentMainProfile = new Intent(ctx, MainActivity.class);
        // Permet de sélectionner sur quelle vue le viewpager va revenir
        intentMainProfile.putExtra("vp_pos", MainActivity.TAB_PROFILE_ID);
        // On remet la stack vers celui-ci
        intentMainProfile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentMainProfile);
        finish();
    }

    /**
     * Demande des permissions pour accéder à la gallerie et à la caméra
     * @param permissionsAsked
     * @param requestCode
     */
    private void loadAllPermissions(String[] permissionsAsked, int requestCode) {
        // Both permissions already granted
        if (ContextCompat.checkSelfPermission(thisActivity, permissionsAsked[0]) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(thisActivity, permissionsAsked[1]) == PackageManager.PERMISSION_GRANTED) {
            // Both checks index the array directly, so permissionsAsked needs at least two
            // entries: storage first, camera second.
            launchDialogChangePicture();
        }
        // If permission denied last time
        else if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,  permissionsAsked[0]) &&
                ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,  permissionsAsked[1])) {
            // Ici, nous allons renvoyer vers configurations
            gotoPermissionsSettingsSystem();
        }
        else {
            // On demande les permissions (ACCES GALLERY)
            ActivityCompat.requestPermissions(thisActivity, permissionsAsked, requestCode);
        }
    }

    private void loadOnePermission(String permission, int requestCode) {

        // Permission not granted yet
        if (ContextCompat.checkSelfPermission(thisActivity, permission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is false on the first request and after "don't ask again", so
            // both of those cases go to a system request. It is true only after a plain earlier
            // refusal, which sends the user to settings.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,  permission)) {
                // On demande la permission
                ActivityCompat.requestPermissions(thisActivity, new String[]{permission}, requestCode);
            }
            // Si permission déjà refusée une fois
            else {
                // Ici, nous allons renvoyer vers configurations
                gotoPermissionsSettingsSystem();
            }
        }
        // Si permission déjà accordée
        else {

            // With the permission already held, the action starts right away. Camera leads to the
            // cover capture and storage to the cover gallery pick.
            if(permission.equals(Manifest.permission.CAMERA)) {
                dispatchTakePictureIntent(REQUEST_COVER_IMAGE_CAPTURE);
            }
            if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                browseImage(GALLERY_COVER_IMAGE_PICK);
            }
        }
    }

    private void launchDialogChangePicture() {
        // Les deux options possibles
        String[] choices = {getResources().getString(R.string.camera), getResources().getString(R.string.gallery)};
        // Alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Permet le paramètre du titre du dialog avec ses options cliquables
        builder.setTitle(R.string.choose_camera_or_gallery).setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the selected item
                if(which == 0) {

                    loadOnePermission(Manifest.permission.CAMERA, REQUEST_CAMERA);

                }
                if(which == 1) {
                    loadOnePermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE);
                }
            }
        });
        // Create the AlertDialog object
        builder.create();
        // Display
        builder.show();
    }

    private void gotoPermissionsSettingsSystem() {
        // Opens this app's details page in system settings, where the user can grant the refused
        // permissions by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", thisActivity.getPackageName(), null);
        intent.setData(uri);
        thisActivity.startActivityForResult(intent, REQUEST_STORAGE_SETTING);
        Helper.messageToaster(ctx,ctx.getString(R.string.allowing_access_storage_and_camera));
    }

    private class ProfilTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }
        @Override
        public void afterTextChanged(Editable editable) {
            // On a vu un changement
            bTagMustupdate = true;
        }
    }

}
