/*
 * Shows one installation record fetched by id, lets the user attach a time-stamped photo and
 * record a serial number for it. onCreate hides both installation views, wires the two click
 * handlers and starts GetData, which fills the shared pelanggan object from instalasi.php and
 * decides which views to show. A photo tap goes through the storage permission check and the
 * cropper; onActivityResult then opens a preview whose snapshot uploadFile resizes and posts with
 * Retrofit. The serial-number dialog runs Simpan against instalasi_pasang.php. A successful upload
 * or save starts GetData again, so the screen is redrawn from server data.
 */
package com.pridenex.rimo.instalasi;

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
import com.pridenex.rimo.entity.Pelangganbaru;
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

public class InstalasiDetailActivity extends AppCompatActivity {
    TextView textNama, textAlamat, textHp, textTanggal, textCatatan;
    ImageView foto;
    Button btnInstalasi;
    LinearLayout layoutInstalasi;
    TextView textUser, textSn, textWaktu;

    /**
     * The one record shared by every task and callback: onCreate sets only its id, GetData's
     * background thread overwrites its fields, and uploadFile, Simpan and the cache eviction read
     * id and foto from it.
     */
    Pelangganbaru pelanggan = new Pelangganbaru();

    /**
     * Set to 1 by a photo tap; onActivityResult builds the preview only when it is 1, so a crop
     * result arriving while it is still 0 shows nothing.
     */
    int CAPTURE_TYPE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instalasi_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        textNama = findViewById(R.id.textNama);
        textAlamat = findViewById(R.id.textAlamat);
        textHp = findViewById(R.id.textHp);
        textTanggal = findViewById(R.id.textTanggal);
        textCatatan = findViewById(R.id.textCatatan);
        foto = (ImageView) findViewById(R.id.foto);
        btnInstalasi = findViewById(R.id.btnInstalasi);
        layoutInstalasi = findViewById(R.id.layoutInstalasi);
        textUser = findViewById(R.id.textUser);
        textSn = findViewById(R.id.textSn);
        textWaktu = findViewById(R.id.textWaktu);

        // A missing "id" extra gives 0, and that 0 is what GetData, Simpan and uploadFile send as
        // the id.
        pelanggan.id = getIntent().getIntExtra("id", 0);

        // Both stay hidden until GetData's onPostExecute picks one, so neither flashes before the
        // record arrives.
        layoutInstalasi.setVisibility(View.GONE);
        btnInstalasi.setVisibility(View.GONE);

        foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With server status "1" taps are ignored, so no new photo can be captured for
                // this record.
                if (pelanggan.status.equals("1")) {
                    return;
                }

                CAPTURE_TYPE = 1;

                // Request code 100 is used for both request paths. The cropper is launched only in
                // the granted branch, so a tap that triggers a request does not itself open it.
                if (ContextCompat.checkSelfPermission(InstalasiDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // True when the user has denied before; the dialog has only OK and cannot be
                    // cancelled, so the request always follows it.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(InstalasiDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // jika permission sudah di denied
                        AlertDialog.Builder builder = new AlertDialog.Builder(InstalasiDetailActivity.this);
                        builder.setMessage("Izinkan aplikasi mengakses external storage");
                        builder.setTitle("Izin Akses");

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(InstalasiDetailActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.show();
                    } else {
                        // jika belum ada permission
                        ActivityCompat.requestPermissions(InstalasiDetailActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    }
                } else {
                    // Cropper image
                    CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1,1).start(InstalasiDetailActivity.this);
                }
            }
        });

        btnInstalasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full-screen dialog with a transparent background and no cancel on back or
                // outside touch; only Batal or a non-empty Simpan closes it.
                final Dialog dialog = new Dialog(InstalasiDetailActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_pelangganbaru_pasang);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                // This local EditText shadows the field textSn, which is the read-only TextView on
                // the main screen.
                final EditText textSn = dialog.findViewById(R.id.textSn);

                dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String sn = textSn.getText().toString();

                        // Only an exactly empty string is rejected, and the dialog stays open; a
                        // value of spaces passes through to Simpan.
                        if (sn.equals("")) {
                            Toast.makeText(InstalasiDetailActivity.this, "Masukkan SN", Toast.LENGTH_SHORT).show();
                        } else {
                            // The dialog closes as soon as the task starts; success or failure is
                            // reported later by Simpan's toast.
                            new Simpan(sn).execute();
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show();
            }
        });

        new GetData().execute();

        // The instanceof check installs SendError once per process instead of replacing it each
        // time this activity is created.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes skip this block and only reach super at the end.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if(resultCode == RESULT_OK){
                Uri resultUri = result.getUri();

                // setelah proses crop selesai, baru muncul preview
                if(CAPTURE_TYPE == 1){
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_preview);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setTitle("");
                    dialog.setCancelable(false);

                    // Shown before the snapshot button can be pressed, so layoutFoto has been laid
                    // out and has a real width and height when it is drawn.
                    dialog.show();

                    final RelativeLayout layoutFoto = dialog.findViewById(R.id.layoutFoto);
                    TextView textWaktuPreview = dialog.findViewById(R.id.textWaktu);
                    ImageView imgPreview = dialog.findViewById(R.id.imgPreview);

                    // The timestamp is drawn inside layoutFoto, so it becomes part of the saved
                    // image, and uploadFile sends this same text as "tanggal".
                    textWaktuPreview.setText(new Waktu().getTanggalJam());
                    imgPreview.setImageURI(resultUri);

                    dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Renders layoutFoto, photo plus timestamp, at its on-screen size,
                            // e.g. a 1080×1080 view gives a 1080×1080 bitmap.
                            Bitmap bitmap = Bitmap.createBitmap(layoutFoto.getWidth(), layoutFoto.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            layoutFoto.draw(canvas);

                            try {
                                // The path is built from the record id, e.g. id 42 gives
                                // pelangganbaru_42.jpg under DIR_ROOT, so each record has one
                                // photo file that a new capture overwrites.
                                FileOutputStream outputStream = new FileOutputStream(KonfigSistem.DIR_ROOT + "pelangganbaru_" + pelanggan.id + ".jpg");

                                // PNG ignores the quality value; resizeBitmap later rewrites this
                                // same file as a 300×300 JPEG.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                outputStream.close();

                                // The dialog is passed so uploadFile can read its timestamp text
                                // and dismiss it only after a successful upload; on an exception
                                // here it stays open.
                                uploadFile(Uri.fromFile(new File(KonfigSistem.DIR_ROOT + "pelangganbaru_" + pelanggan.id + ".jpg")), "1", dialog);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                Toast.makeText(InstalasiDetailActivity.this, "" + result.getError(), Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resizing comes before the request body is built, so the bytes sent are the 300×300 JPEG, not
     * the full snapshot.
     */
    private void uploadFile(Uri fileUri, String tipe, final Dialog dialog) {
        // For the file URI built in onActivityResult, the null-cursor fallback in
        // getRealPathFromURIPath returns the plain file path.
        String filePath = getRealPathFromURIPath(fileUri);
        Bitmap realImage = BitmapFactory.decodeFile(filePath);
        resizeBitmap(realImage, 300, filePath);

        File file = new File(filePath);
        System.out.println("File : " + file.getName());

        RequestBody fbody = RequestBody.create(MediaType.parse("image/*"), file);
        // The server receives the file under the multipart part name "foto".
        MultipartBody.Part upload = MultipartBody.Part.createFormData("foto", file.getName(), fbody);

        // "nama" is the server-side name, e.g. pelangganbaru/pelangganbaru_42.jpg, and "tanggal"
        // is read from the preview dialog, matching the timestamp drawn in the image.
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("key", RequestBody.create(MultipartBody.FORM, KonfigSistem.TOKEN));
        map.put("perusahaan", RequestBody.create(MultipartBody.FORM, new Sesi().getPerusahaan(this)));
        map.put("id", RequestBody.create(MultipartBody.FORM, pelanggan.id + ""));
        map.put("tipe", RequestBody.create(MultipartBody.FORM, tipe));
        map.put("nama", RequestBody.create(MultipartBody.FORM, "pelangganbaru/" + file.getName()));
        map.put("tanggal", RequestBody.create(MultipartBody.FORM, ((TextView) dialog.findViewById(R.id.textWaktu)).getText().toString()));

        // A new Retrofit client is built for every upload against SERVER_API_V2; the call returns
        // a raw ResponseBody, so the Gson converter does not parse it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(KonfigSistem.SERVER_API_V2)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ApiService api = retrofit.create(ApiService.class);

        Call<ResponseBody> call = api.uploadGambar(upload, map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An HTTP error status is a failure too: the dialog stays open.
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException(response.toString()));
                    return;
                }
                System.out.println("Sukses upload : " + response.toString());

                // The new file is evicted under the old pelanggan.foto URL from both caches, so
                // the GetData run below reloads it from the server instead of showing the cached
                // earlier photo.
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.init(ImageLoaderConfiguration.createDefault(InstalasiDetailActivity.this));
                DiskCacheUtils.removeFromCache(pelanggan.foto, imageLoader.getDiskCache());
                MemoryCacheUtils.removeFromCache(pelanggan.foto, imageLoader.getMemoryCache());

                dialog.dismiss();

                new GetData().execute();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The failure is only logged, with nothing shown to the user; pressing Simpan
                // again in the still-open dialog takes a new snapshot and uploads again.
                System.out.println("Gagal upload " + t.toString());
                t.printStackTrace();
            }
        });
    }

    /**
     * Returns the URI's own path when the query yields no cursor; otherwise reads the MediaStore
     * DATA column from the first row.
     */
    private String getRealPathFromURIPath(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);

        if (cursor == null) {
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        }
    }

    /**
     * Scales to maxWidth×maxWidth without keeping the aspect ratio, e.g. 1080×1080 becomes
     * 300×300, and overwrites path as a JPEG at quality 90. The square crop keeps this from
     * stretching the photo. If anything throws, the error is printed and the unscaled bitmap is
     * returned.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            int width = maxWidth;
            int hight = maxWidth;
            bitmap = Bitmap.createScaledBitmap(bitmap, width, hight, false);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return bitmap;
    }

    /**
     * Sends the serial number for the current record and reports the server's message in a toast,
     * then refreshes the screen with GetData only when the server returned result true.
     */
    class Simpan extends AsyncTask<String, String, String> {
        boolean result;
        String message;
        String sn;

        Simpan (String _sn) {
            super();
            // This default message is what the toast shows when there is no network, the request
            // throws, or the reply is null.
            message = "Gagal simpan data";
            sn = _sn;
        }

        protected String doInBackground(String... args) {
            result = false;
            // With no network no request is made; result stays false and the default message is
            // shown.
            if (new Network(InstalasiDetailActivity.this).isNetworkAvailable()) {
                JSONObject jobj;
                List<String[]> params = new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(InstalasiDetailActivity.this)});
                params.add(new String[]{"id", "" + pelanggan.id});
                params.add(new String[]{"sn", sn});
                // The logged-in user's id from Sesi is sent with the serial number.
                params.add(new String[]{"user", new Sesi().getId(InstalasiDetailActivity.this)});

                try {
                    HttpsConnection conn = new HttpsConnection();
                    jobj = conn.request(KonfigSistem.SERVER_API_V2 + "instalasi_pasang.php", params);

                    if (jobj != null) {
                        try {
                            // result is read before message, so a reply with "result" but no
                            // "message" keeps the server's result while the toast shows the
                            // default text.
                            result = jobj.getBoolean("result");
                            message = jobj.getString("message");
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

        protected void onPostExecute(String file_url) {
            Toast.makeText(InstalasiDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            if (result) {
                new GetData().execute();
            }
        }
    }

    /**
     * Loads the record for pelanggan.id on a background thread and renders it on the UI thread;
     * onPostExecute runs even when loading failed and then shows whatever pelanggan already holds.
     */
    class GetData extends AsyncTask<String, String, String> {
        boolean result;
        String message;

        GetData () {
            super();
            message = "";
        }

        protected String doInBackground(String... args) {
            result = false;
            if (new Network(InstalasiDetailActivity.this).isNetworkAvailable()) {
                JSONObject jobj;
                List<String[]> params = new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(InstalasiDetailActivity.this)});
                params.add(new String[]{"id", "" + pelanggan.id});

                try {
                    HttpsConnection conn = new HttpsConnection();
                    jobj = conn.request(KonfigSistem.SERVER_API_V2 + "instalasi.php", params);

                    if (jobj != null) {
                        try {
                            result = jobj.getBoolean("result");
                            message = jobj.getString("message");
                            // When result is false the record is left untouched.
                            if (result) {
                                JSONArray jarr = jobj.getJSONArray("data");
                                // Each array element overwrites the same object, so with several
                                // rows the last one wins, and an empty array changes nothing.
                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject obj = jarr.getJSONObject(i);

                                    // The server's id replaces the one taken from the intent and
                                    // is used by every later request.
                                    pelanggan.id = obj.getInt("id");
                                    pelanggan.tanggal = obj.getString("tanggal");
                                    pelanggan.nama = obj.getString("nama");
                                    pelanggan.alamat = obj.getString("alamat");
                                    pelanggan.hp = obj.getString("hp");
                                    pelanggan.paket = obj.getInt("paket");
                                    pelanggan.namapaket = obj.getString("namapaket");
                                    pelanggan.no_plg = obj.getString("no_plg");
                                    pelanggan.tgl_pasang = obj.getString("tgl_pasang");
                                    pelanggan.sn = obj.getString("sn");
                                    pelanggan.user = obj.getString("user");
                                    pelanggan.namauser = obj.getString("namauser");
                                    pelanggan.status = obj.getString("status");
                                    pelanggan.grup = obj.getString("grup");
                                    pelanggan.namagrup = obj.getString("grup_nama");
                                    pelanggan.ip = obj.getString("ip");
                                    pelanggan.catatan = obj.getString("catatan");
                                    pelanggan.foto = obj.getString("foto");
                                }
                            }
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

        protected void onPostExecute(String file_url) {
            textNama.setText(pelanggan.nama);
            textAlamat.setText(pelanggan.alamat);
            textHp.setText(pelanggan.hp);
            textTanggal.setText(pelanggan.tanggal);
            textCatatan.setText(pelanggan.catatan);

            // A non-empty tgl_pasang marks the record as installed: its user, serial and time are
            // shown and the button is hidden. An empty one shows the button so a serial can be
            // entered.
            if (!pelanggan.tgl_pasang.equals("")) {
                textUser.setText(pelanggan.namauser);
                textSn.setText(pelanggan.sn);
                textWaktu.setText(pelanggan.tgl_pasang);

                layoutInstalasi.setVisibility(View.VISIBLE);
                btnInstalasi.setVisibility(View.GONE);
            } else {
                layoutInstalasi.setVisibility(View.GONE);
                btnInstalasi.setVisibility(View.VISIBLE);
            }

            // With an empty foto nothing is loaded and the ImageView keeps its current image.
            if (!pelanggan.foto.equalsIgnoreCase("")) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.init(ImageLoaderConfiguration.createDefault(InstalasiDetailActivity.this));

                // The camera drawable stands in while loading, for an empty URI and on failure.
                // Memory and disk caching are keyed by URL, which is why a successful upload
                // evicts that URL first.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.camera)
                        .showImageForEmptyUri(R.drawable.camera)
                        .showImageOnFail(R.drawable.camera)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .build();

                imageLoader.displayImage(pelanggan.foto, foto, options, new AnimateFirstDisplayListener());
            }
        }
    }

    /**
     * Fades an image in over 500 ms only the first time its URI finishes loading in this process.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so the list is shared by every listener and every instance of
         * this activity; entries are never removed, so a re-uploaded photo under the same URL does
         * not fade again.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap skips the fade and does not record the URI, so the next successful
            // load of it still fades in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
