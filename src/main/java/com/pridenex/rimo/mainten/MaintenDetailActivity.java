/*
 * Shows one maintenance complaint, lets the user attach a "before" and an "after" photo, and
 * records how the complaint was handled. GetData loads the complaint and the list of trouble types
 * from the server in the background, then fills the views on the UI thread. Status 1 shows the
 * repair details and turns photo taps into full-screen viewers. Any other status turns photo taps
 * into a square crop, then a timestamped preview, then a saved file that uploadFile resizes and
 * sends with Retrofit. Once both photos exist, btnPenanganan opens a form that Simpan posts, and
 * each successful upload or save runs GetData again.
 */
package com.pridenex.rimo.mainten;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pridenex.rimo.ApiService;
import com.pridenex.rimo.R;
import com.pridenex.rimo.Sesi;
import com.pridenex.rimo.entity.Komplain;
import com.pridenex.rimo.entity.Trobel;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.fungsi.Waktu;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MaintenDetailActivity extends AppCompatActivity {
    /**
     * Bound once in onCreate and refilled by GetData.onPostExecute after every load; the dialog in
     * btnPenanganan declares locals with some of these names, which hide these fields inside that
     * listener.
     */
    TextView textNama, textAlamat, textHp, textNoPlg, textTanggal, textMasalah,
            textUser, textSolusi, textAlat, textWaktu;
    ImageView fotoSebelum, fotoSesudah;
    /**
     * Hidden in onCreate and shown again only by GetData.onPostExecute, when status is not 1 and
     * both photo URLs are non-empty.
     */
    Button btnPenanganan;
    /**
     * Holds the repair details (user, solution, tools, time); GetData.onPostExecute shows it only
     * when status is 1.
     */
    LinearLayout layoutPerbaikan;

    /**
     * Shared by every callback in this activity: GetData writes its fields on a background thread,
     * and the click handlers, onActivityResult and uploadFile read them on the UI thread; id comes
     * from the launching Intent, and the other fields come from the server.
     */
    Komplain komplain = new Komplain();
    /**
     * Trouble types offered by the "jenis" picker and used to turn the picked name back into an
     * id; GetData.onPostExecute replaces the whole list after each load.
     */
    List<Trobel> listTrobel = new ArrayList<>();

    /**
     * Records which photo the pending crop is for: 1 for before, 2 for after, 0 until a photo is
     * tapped; onActivityResult reads it to pick the file name and upload type, and any other value
     * makes the crop result do nothing.
     */
    int CAPTURE_TYPE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainten_detail);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here is handled in onOptionsItemSelected, which closes the screen.
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        textNama = findViewById(R.id.textNama);
        textAlamat = findViewById(R.id.textAlamat);
        textHp = findViewById(R.id.textHp);
        textNoPlg = findViewById(R.id.textNoPlg);
        textTanggal = findViewById(R.id.textTanggal);
        textMasalah = findViewById(R.id.textMasalah);
        fotoSebelum = findViewById(R.id.fotoSebelum);
        fotoSesudah = findViewById(R.id.fotoSesudah);
        btnPenanganan = findViewById(R.id.btnPenanganan);
        layoutPerbaikan = findViewById(R.id.layoutPerbaikan);
        textUser = findViewById(R.id.textUser);
        textSolusi = findViewById(R.id.textSolusi);
        textAlat = findViewById(R.id.textAlat);
        textWaktu = findViewById(R.id.textWaktu);

        // Falls back to 0 when the Intent has no "id" extra, and that 0 is then sent as the
        // complaint id in every request.
        komplain.id = getIntent().getIntExtra("id", 0);

        // Both stay hidden until the first GetData result decides which of them applies, so no
        // action is offered before the status is known.
        layoutPerbaikan.setVisibility(View.GONE);
        btnPenanganan.setVisibility(View.GONE);

        fotoSebelum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Status 1 makes the photo read-only, so a tap only opens the stored image; any
                // other status makes a tap capture a new photo.
                if (komplain.status == 1){
                    // An empty URL means no before photo exists yet, and the tap does nothing in
                    // this mode.
                    if (!komplain.foto_sebelum.equalsIgnoreCase("")) {
                        final Dialog dialog = new Dialog(MaintenDetailActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_image);
                        // The dialog fills the screen and has a transparent window background, so
                        // only the image layout is drawn.
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.setTitle("");
                        dialog.show();

                        ImageView imageView = dialog.findViewById(R.id.imageView);
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        // Configures the shared loader before use, so the viewer works even if no
                        // other screen has configured it.
                        imageLoader.init(ImageLoaderConfiguration.createDefault(MaintenDetailActivity.this));
                        // The camera drawable stands in while the image loads, when the URL is
                        // empty, and when loading fails; results are cached in memory and on disk,
                        // and EXIF orientation is applied.
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.drawable.camera)
                                .showImageForEmptyUri(R.drawable.camera)
                                .showImageOnFail(R.drawable.camera)
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .considerExifParams(true)
                                .build();
                        imageLoader.displayImage(komplain.foto_sebelum,
                                imageView, options, new AnimateFirstDisplayListener());
                    }
                }
                else{
                    // Set before the permission check, so the value is already in place when a
                    // crop result later reaches onActivityResult.
                    CAPTURE_TYPE = 1;
                    // When storage write permission is missing, this tap only asks for it and does
                    // not start the cropper; the crop starts only on a tap made while the
                    // permission is held.
                    if (ContextCompat.checkSelfPermission(MaintenDetailActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // If the system says a rationale is due, a dialog that cannot be dismissed
                        // explains why first, and its OK button makes the same request with code
                        // 100.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MaintenDetailActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(MaintenDetailActivity.this);
                            builder.setMessage("Izinkan aplikasi mengakses external storage");
                            builder.setTitle("Izin Akses");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityCompat.requestPermissions(MaintenDetailActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(false);
                            dialog.show();


                        } else {
                            ActivityCompat.requestPermissions(MaintenDetailActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        }
                    } else {
                        // Opens the cropper with guidelines and a fixed 1:1 frame; the result
                        // comes back to onActivityResult under
                        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                        CropImage.activity()
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAspectRatio(1,1)
                                .start(MaintenDetailActivity.this);
                    }
                }
            }
        });

        // Mirrors the before-photo handler, except for the order check below and the value stored
        // in CAPTURE_TYPE.
        fotoSesudah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (komplain.status == 1){
                    if (!komplain.foto_sesudah.equalsIgnoreCase("")) {
                        final Dialog dialog = new Dialog(MaintenDetailActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_image);
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.setTitle("");
                        dialog.show();

                        ImageView imageView = dialog.findViewById(R.id.imageView);
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        imageLoader.init(ImageLoaderConfiguration.createDefault(MaintenDetailActivity.this));
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.drawable.camera)
                                .showImageForEmptyUri(R.drawable.camera)
                                .showImageOnFail(R.drawable.camera)
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .considerExifParams(true)
                                .build();
                        imageLoader.displayImage(komplain.foto_sesudah,
                                imageView, options, new AnimateFirstDisplayListener());
                    }
                }
                else{
                    // The "after" photo can only be taken once the "before" photo exists
                    if (komplain.foto_sebelum.equalsIgnoreCase("")){
                        return;
                    }
                    // Value 2 sends the crop result to the "_sesudah" file and the upload type
                    // "2".
                    CAPTURE_TYPE = 2;
                    if (ContextCompat.checkSelfPermission(MaintenDetailActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(MaintenDetailActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(MaintenDetailActivity.this);
                            builder.setMessage("Izinkan aplikasi mengakses external storage");
                            builder.setTitle("Izin Akses");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityCompat.requestPermissions(MaintenDetailActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(false);
                            dialog.show();


                        } else {
                            ActivityCompat.requestPermissions(MaintenDetailActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        }
                    } else {
                        CropImage.activity()
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAspectRatio(1,1)
                                .start(MaintenDetailActivity.this);
                    }
                }
            }
        });

        // Opens the handling form; its inputs are read only when Simpan is pressed.
        btnPenanganan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(MaintenDetailActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_mainten);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                // The form cannot be dismissed by back or by touching outside, so only Batal or a
                // Simpan that passes validation closes it.
                dialog.setCancelable(false);

                final TextView textJenis = dialog.findViewById(R.id.textJenis);
                // These locals hide the activity fields textSolusi and textAlat, so inside this
                // listener those names refer to the form's input boxes.
                final EditText textSolusi = dialog.findViewById(R.id.textSolusi);
                final EditText textAlat = dialog.findViewById(R.id.textAlat);
                final EditText textJumlah = dialog.findViewById(R.id.textJumlah);

                // The trouble type is picked from a list, not typed, so the label always holds a
                // name taken from listTrobel unless nothing was picked.
                textJenis.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This picker dialog hides the form's dialog variable, so choosing an item
                        // closes only the picker and leaves the form open.
                        final Dialog dialog = new Dialog(MaintenDetailActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_pembayaran_opsi);
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.setTitle("");

                        LinearLayout layout = dialog.findViewById(R.id.layoutMain);
                        layout.removeAllViews();
                        // One row per entry in listTrobel; when the list is empty, the picker
                        // opens with no rows and the label cannot be set.
                        for (int i = 0; i < listTrobel.size(); i++) {
                            View view1 = getLayoutInflater().inflate(R.layout.list_opsi, layout, false);
                            final TextView textView = view1.findViewById(R.id.textView);
                            textView.setText(listTrobel.get(i).nama);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Copies the row's name into the form label; Simpan later
                                    // turns that name back into an id.
                                    textJenis.setText(textView.getText().toString());
                                    dialog.dismiss();
                                }
                            });
                            layout.addView(view1);
                        }

                        dialog.show();
                    }
                });

                // Closes the form without saving; whatever was typed is lost because a new dialog
                // is built on each button tap.
                dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // alat has no check and may be sent empty; only the trouble type and the
                        // handling detail are required.
                        String ket = textSolusi.getText().toString();
                        String alat = textAlat.getText().toString();
                        String jumlah = textJumlah.getText().toString();
                        String jenis = "";
                        // Map the chosen trouble name back to its id
                        for (int i = 0; i < listTrobel.size(); i++) {
                            if (listTrobel.get(i).nama.equalsIgnoreCase(textJenis.getText().toString())) {
                                // If two names match ignoring case, the later one's id wins; if
                                // none match, jenis stays empty and the first check below stops
                                // the save.
                                jenis = listTrobel.get(i).id + "";
                            }
                        }
                        // An empty amount is sent as "0", so the server always gets a value for
                        // jumlah.
                        if (jumlah.equalsIgnoreCase("")) jumlah = "0";

                        // Validation order: the trouble type is checked first, then the handling
                        // detail, and only the first failing field gets a toast.
                        if (jenis.equals("")) {
                            Toast.makeText(MaintenDetailActivity.this, "Masukkan jenis trouble", Toast.LENGTH_SHORT).show();
                        } else if (ket.equals("")) {
                            Toast.makeText(MaintenDetailActivity.this, "Masukkan detail penanganan", Toast.LENGTH_SHORT).show();
                            textSolusi.requestFocus();
                        } else {
                            // The form closes as soon as the save starts; the server's message
                            // comes as a toast from Simpan.onPostExecute, and the form is not
                            // reopened on failure.
                            new Simpan(jenis, ket, alat, jumlah).execute();
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show();
            }
        });

        // The first load; a background thread fetches the data, and views stay empty and the
        // action buttons stay hidden until it finishes.
        new GetData().execute();

        // Installs SendError as the default uncaught exception handler only when one is not
        // already installed, so repeated onCreate calls do not create a new handler each time.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this activity; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Only crop results are handled here; every request code still reaches the superclass call
        // at the end.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before the result code is checked because the error branch below also needs it.
            final CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                final Uri imageUri = result.getUri();
                // CAPTURE_TYPE, set by the last photo tap, decides whether this crop becomes the
                // before or the after photo.
                if (CAPTURE_TYPE == 1) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_preview);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setTitle("");
                    // A dialog that cannot be dismissed forces an explicit choice: Batal discards
                    // the crop, and Simpan saves and uploads it.
                    dialog.setCancelable(false);
                    dialog.show();

                    final RelativeLayout layoutFoto = dialog.findViewById(R.id.layoutFoto);
                    TextView textWaktu = dialog.findViewById(R.id.textWaktu);
                    ImageView imgPreview = dialog.findViewById(R.id.imgPreview);

                    // The current date and time from Waktu is shown over the preview, and the same
                    // text is later sent as the upload's "tanggal" field.
                    textWaktu.setText(new Waktu().getTanggalJam());
                    // Shows the cropped image; the file is written only when Simpan is pressed.
                    imgPreview.setImageURI(imageUri);

                    dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Render the preview (photo with timestamp) into a bitmap
                            Bitmap returnedBitmap = Bitmap.createBitmap(layoutFoto.getWidth(),
                                    layoutFoto.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(returnedBitmap);
                            // Drawing the whole layout bakes the timestamp into the saved picture;
                            // the layout must already be measured, which it is by the time the
                            // shown dialog's button can be tapped.
                            layoutFoto.draw(canvas);

                            try {
                                // The path depends only on the complaint id, so for id 12 each
                                // retake overwrites DIR_ROOT + "komplain_12_sebelum.jpg".
                                FileOutputStream out = new FileOutputStream(KonfigSistem.DIR_ROOT + "komplain_" + komplain.id + "_sebelum.jpg");
                                // These PNG bytes are temporary: uploadFile's resizeBitmap
                                // rewrites the same path as a 300x300 JPEG before upload.
                                returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                Uri uri = Uri.fromFile(new File(KonfigSistem.DIR_ROOT + "komplain_" + komplain.id + "_sebelum.jpg"));
                                // Type "1" tells the server this is the before photo; the dialog
                                // is passed along so uploadFile can read its timestamp and close
                                // it on success.
                                uploadFile(uri, "1", dialog);
                            } catch (FileNotFoundException e) {
                                // On a write error the stack trace is printed and the preview
                                // stays open, so the user can press Simpan again or cancel.
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (CAPTURE_TYPE == 2) {
                    // Same flow as the before photo, but with the "_sesudah" file name and upload
                    // type "2".
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_preview);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setTitle("");
                    dialog.setCancelable(false);
                    dialog.show();

                    final RelativeLayout layoutFoto = dialog.findViewById(R.id.layoutFoto);
                    TextView textWaktu = dialog.findViewById(R.id.textWaktu);
                    ImageView imgPreview = dialog.findViewById(R.id.imgPreview);

                    textWaktu.setText(new Waktu().getTanggalJam());
                    imgPreview.setImageURI(imageUri);

                    dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Render the preview (photo with timestamp) into a bitmap
                            Bitmap returnedBitmap = Bitmap.createBitmap(layoutFoto.getWidth(),
                                    layoutFoto.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(returnedBitmap);
                            layoutFoto.draw(canvas);

                            try {
                                // For id 12 this writes DIR_ROOT + "komplain_12_sesudah.jpg",
                                // overwriting any earlier after photo of the same complaint.
                                FileOutputStream out = new FileOutputStream(KonfigSistem.DIR_ROOT + "komplain_" + komplain.id + "_sesudah.jpg");
                                returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                Uri uri = Uri.fromFile(new File(KonfigSistem.DIR_ROOT + "komplain_" + komplain.id + "_sesudah.jpg"));
                                // Type "2" marks the after photo for the server.
                                uploadFile(uri, "2", dialog);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The cropper's error is shown as its string form; a cancelled crop matches
                // neither branch and is silently ignored.
                Exception error = result.getError();
                Toast.makeText(MaintenDetailActivity.this, "" + error, Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rewrites the saved photo as a small JPEG in place, then posts it as a multipart form with
     * the complaint's fields; on success it clears stale image cache entries, closes the preview
     * and reloads the screen.
     */
    private void uploadFile(Uri selectedFileUri, String tipe, final Dialog dialog) {
        // The saved file's Uri is turned back into a filesystem path, because both the resize and
        // the request body work on a File path.
        String selectedFilePath = getRealPathFromURIPath(selectedFileUri);
        // The resize below overwrites the file at this path, so the upload that follows sends the
        // resized JPEG, not the PNG from the preview.
        Bitmap bitmap = BitmapFactory.decodeFile(selectedFilePath);
        resizeBitmap(bitmap, 300, selectedFilePath);
        final File file = new File(selectedFilePath);
        System.out.println("File : " + file.getName());

        RequestBody requestFile = RequestBody.create(
                MediaType.parse("image/*"),
                file
        );
        // The image goes under the form field "foto" with the local file name, for example
        // "komplain_12_sebelum.jpg".
        MultipartBody.Part body =  MultipartBody.Part.createFormData("foto", file.getName(), requestFile);

        // Plain text parts sent next to the image: API key, company from Sesi, complaint id, photo
        // type, stored name and timestamp.
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("key", RequestBody.create(MultipartBody.FORM, KonfigSistem.TOKEN));
        map.put("perusahaan", RequestBody.create(MultipartBody.FORM, new Sesi().getPerusahaan(this)));
        map.put("id", RequestBody.create(MultipartBody.FORM, komplain.id + ""));
        map.put("tipe", RequestBody.create(MultipartBody.FORM, tipe));
        // The stored name is the file name under "komplain/", for example
        // "komplain/komplain_12_sesudah.jpg".
        map.put("nama", RequestBody.create(MultipartBody.FORM, "komplain/" + file.getName()));
        // Reads the timestamp from the preview dialog, so the server gets the exact text that is
        // drawn on the photo.
        map.put("tanggal", RequestBody.create(MultipartBody.FORM, ((TextView)dialog.findViewById(R.id.textWaktu)).getText().toString()));

        // A new Retrofit client is built for each upload, with SERVER_API_V2 as the base URL and
        // Gson for conversion.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(KonfigSistem.SERVER_API_V2)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService service = retrofit.create(ApiService.class);

        // Retrofit calls onResponse for any HTTP reply, so an error status is handed to onFailure.
        // onFailure leaves the preview dialog open, so Simpan can be pressed again.
        service.uploadGambar(body, map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException(response.toString()));
                    return;
                }
                System.out.println("Sukses upload : "+response.toString());
                // Drop cached copies so the new photos are loaded again
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.init(ImageLoaderConfiguration.createDefault(MaintenDetailActivity.this));
                // Uses the URLs from the previous load, before GetData replaces them, so a photo
                // that is replaced under the same URL is fetched again and not served from cache.
                DiskCacheUtils.removeFromCache(komplain.foto_sebelum, imageLoader.getDiskCache());
                MemoryCacheUtils.removeFromCache(komplain.foto_sebelum, imageLoader.getMemoryCache());
                DiskCacheUtils.removeFromCache(komplain.foto_sesudah, imageLoader.getDiskCache());
                MemoryCacheUtils.removeFromCache(komplain.foto_sesudah, imageLoader.getMemoryCache());

                // The preview dialog is closed only here, after a successful upload.
                dialog.dismiss();
                // Reloading updates the photo URLs, the status and the visibility of the handling
                // button.
                new GetData().execute();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Only logs the failure, so the user sees no message and the preview remains open
                // for another try.
                System.out.println("Gagal upload "+t.toString());
                t.printStackTrace();
            }
        });

    }

    /**
     * Resolves a Uri to a file path, using the MediaStore DATA column when the resolver returns a
     * cursor.
     */
    private String getRealPathFromURIPath(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            // When the resolver returns no cursor, the Uri's own path is used as it stands.
            return contentURI.getPath();
        } else {
            // Reads the first row only; getColumnIndex returns -1 when the DATA column is absent.
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        }
    }

    /**
     * Overwrites the file at pathGambar with the bitmap scaled to maxLength by maxLength and
     * encoded as JPEG at quality 90.
     */
    public Bitmap resizeBitmap(Bitmap source, int maxLength, String pathGambar) {
        try {
            FileOutputStream fos = new FileOutputStream(pathGambar);
            // Both sides are set to maxLength, so with 300 a 720x960 drawing becomes 300x300 and
            // the original aspect ratio is not kept.
            source = Bitmap.createScaledBitmap(source, maxLength, maxLength, false);
            source.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        }
        catch (Exception e){
            // Any error, including a null source from a failed decode, is only printed, and the
            // method still returns.
            System.out.println(e.toString());
        }
        // Returns the scaled bitmap, or the input if scaling failed; uploadFile ignores this value
        // and uses the file on disk.
        return source;
    }

    /**
     * Fetches the complaint and the trouble types on a background thread, then shows them and sets
     * which actions are visible on the UI thread.
     */
    class GetData extends AsyncTask<String, String, String> {
        /**
         * Both requests write result and message, so after a full run they hold the values from
         * the trouble-type response.
         */
        boolean result = false;
        String message = "";
        List<Trobel> listBaru; // filled here, put in place on the UI thread

        @Override
        protected String doInBackground(String... strings) {
            // A new list each time, so repeated loads never duplicate entries. Without a network it
            // stays empty.
            listBaru = new ArrayList<>();
            // Without a network, no request is made, komplain keeps its earlier values and
            // onPostExecute still runs and redraws them.
            Network network = new Network(MaintenDetailActivity.this);
            if (network.isNetworkAvailable()) {
                // The same three parameters (key, company, id) are sent to both endpoints.
                List<String[]> params = new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(MaintenDetailActivity.this)});
                params.add(new String[]{"id", komplain.id + ""});

                try {
                    // A null response skips the parsing, and the second request still runs.
                    JSONObject jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API_V2 + "maintenance.php", params);
                    if (jsonObject != null) {
                        try {
                            result = jsonObject.getBoolean("result");
                            message = jsonObject.getString("message");

                            if (result) {
                                JSONArray array = jsonObject.getJSONArray("data");
                                // Every element writes the same fields, so when the array has
                                // several entries the last one wins.
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    komplain.tanggal = object.getString("tanggal");
                                    komplain.pelanggan = object.getInt("pelanggan");
                                    komplain.pelanggan_no_plg = object.getString("pelanggan_no_plg");
                                    komplain.pelanggan_nama = object.getString("pelanggan_nama");
                                    komplain.pelanggan_alamat = object.getString("pelanggan_alamat");
                                    komplain.pelanggan_hp = object.getString("pelanggan_hp");
                                    komplain.masalah = object.getString("masalah");
                                    komplain.user = object.getInt("user");
                                    komplain.user_nama = object.getString("user_nama");
                                    komplain.tgl_perbaikan = object.getString("tgl_perbaikan");
                                    komplain.tgl_selesai = object.getString("tgl_selesai");
                                    komplain.solusi = object.getString("solusi");
                                    komplain.alat = object.getString("alat");
                                    komplain.jumlah = object.getString("jumlah");
                                    // status drives the whole screen: 1 shows the repair details
                                    // and makes the photos read-only.
                                    komplain.status = object.getInt("status");
                                    komplain.status_detail = object.getString("status_detail");
                                    komplain.foto_sebelum = object.getString("foto_sebelum");
                                    komplain.foto_sesudah = object.getString("foto_sesudah");
                                }
                            }
                        } catch (JSONException e) {
                            // A missing key stops parsing at that field, so fields read before it
                            // keep their new values and later ones keep the old values.
                            e.printStackTrace();
                        }
                    }

                    // Sent even if the first request failed or returned no data.
                    jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API_V2 + "jnstrobel.php", params);
                    if (jsonObject != null) {
                        try {
                            result = jsonObject.getBoolean("result");
                            message = jsonObject.getString("message");

                            if (result) {
                                JSONArray array = jsonObject.getJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    // Each entry becomes a Trobel with its id and name and is
                                    // added to the new list in server order.
                                    Trobel trobel = new Trobel();
                                    trobel.id = object.getInt("id");
                                    trobel.nama = object.getString("nama");

                                    listBaru.add(trobel);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    // Any other error, such as a network failure, is only printed, and the UI
                    // update still runs with whatever was parsed so far.
                    e.printStackTrace();
                }
            }
            // The result is always null, so onPostExecute's parameter is null and it reads the
            // fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            // Replacing the reference on the UI thread means the picker always sees one whole
            // list, the one from the latest load.
            listTrobel = listBaru;
            textNama.setText(komplain.pelanggan_nama);
            textAlamat.setText(komplain.pelanggan_alamat);
            textHp.setText(komplain.pelanggan_hp);
            textNoPlg.setText(komplain.pelanggan_no_plg);
            textTanggal.setText(komplain.tanggal);
            textMasalah.setText(komplain.masalah);
            textUser.setText(komplain.user_nama);
            textSolusi.setText(komplain.solusi);
            // Tools and amount share one line, for example alat "Kabel" and jumlah "3" give "Kabel
            // 3".
            textAlat.setText(komplain.alat+" "+komplain.jumlah);
            // The start and end times of the repair appear on two lines joined by " - ".
            textWaktu.setText(komplain.tgl_perbaikan+" - \n"+komplain.tgl_selesai);

            // An empty URL leaves the view as it was; otherwise the photo loads asynchronously
            // with the camera drawable as placeholder.
            if (!komplain.foto_sebelum.equalsIgnoreCase("")) {
                ImageLoader imageLoader1 = ImageLoader.getInstance();
                imageLoader1.init(ImageLoaderConfiguration.createDefault(MaintenDetailActivity.this));
                DisplayImageOptions options1 = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.camera)
                        .showImageForEmptyUri(R.drawable.camera)
                        .showImageOnFail(R.drawable.camera)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .build();
                imageLoader1.displayImage(komplain.foto_sebelum,
                        fotoSebelum, options1, new AnimateFirstDisplayListener());
            }
            if (!komplain.foto_sesudah.equalsIgnoreCase("")) {
                ImageLoader imageLoader1 = ImageLoader.getInstance();
                imageLoader1.init(ImageLoaderConfiguration.createDefault(MaintenDetailActivity.this));
                DisplayImageOptions options1 = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.camera)
                        .showImageForEmptyUri(R.drawable.camera)
                        .showImageOnFail(R.drawable.camera)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .build();
                imageLoader1.displayImage(komplain.foto_sesudah,
                        fotoSesudah, options1, new AnimateFirstDisplayListener());
            }

            // Example: status 0 with both URLs set shows btnPenanganan; status 0 with only the
            // before URL keeps it hidden; status 1 shows the repair details and never the button.
            if (komplain.status == 1) {
                layoutPerbaikan.setVisibility(View.VISIBLE);
                btnPenanganan.setVisibility(View.GONE);
            } else {
                layoutPerbaikan.setVisibility(View.GONE);
                if (komplain.foto_sebelum.equalsIgnoreCase("") || komplain.foto_sesudah.equalsIgnoreCase("")) {
                    btnPenanganan.setVisibility(View.GONE);
                } else {
                    btnPenanganan.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fades an image in the first time its URI finishes loading, and shows later loads of the same
     * URI at once.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so the record of already shown URIs is shared by every listener
         * instance and lasts as long as the class stays loaded.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap, for example on a load failure, triggers no animation and is not
            // recorded.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fades over 500 ms; the URI is recorded right after, so the next load of the
                    // same URI does not fade.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Posts the handling details of this complaint in the background, toasts the server's message,
     * and reloads the screen when the server reports success.
     */
    class Simpan extends AsyncTask<String, String, String> {
        String jnstroble;
        String solusi;
        String alat;
        String jumlah;

        boolean result = false;
        /**
         * Shown as is when there is no network or no readable response, because only a parsed
         * reply overwrites it.
         */
        String message = "Gagal simpan data";
        /**
         * Values arrive already validated by the form: the trouble id is a number as text, and the
         * amount is at least "0".
         */
        Simpan (String _jenis, String _solusi, String _alat, String _jumlah) {
            jnstroble = _jenis;
            solusi = _solusi;
            alat = _alat;
            jumlah = _jumlah;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Without a network, nothing is sent and onPostExecute toasts the default failure
            // message.
            Network network = new Network(MaintenDetailActivity.this);
            if (network.isNetworkAvailable()) {
                List<String[]> params = new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(MaintenDetailActivity.this)});
                params.add(new String[]{"id", komplain.id + ""});
                // The trouble type id goes as "jnstrobel", and the current user's id from Sesi
                // goes as "user".
                params.add(new String[]{"jnstrobel", jnstroble});
                params.add(new String[]{"solusi", solusi});
                params.add(new String[]{"alat", alat});
                params.add(new String[]{"jumlah", jumlah});
                params.add(new String[]{"user", new Sesi().getId(MaintenDetailActivity.this)});

                try {
                    // A null response or a JSON error leaves result false and the message at its
                    // last value.
                    JSONObject jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API_V2+"maintenance_fix.php", params);
                    if (jsonObject != null){
                        try {
                            result = jsonObject.getBoolean("result");
                            message = jsonObject.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The message is toasted whether the save succeeded or failed.
            Toast.makeText(MaintenDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            // Only a success reloads the complaint, so the repair details and the new status
            // appear right away.
            if (result) {
                new GetData().execute();
            }
        }
    }
}
