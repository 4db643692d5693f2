package com.pridenex.rimo;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The photo upload, under KonfigSistem.SERVER_API_V2.
 */
public interface ApiService {

    @Multipart
    @POST("upload_gambar.php")
    Call<ResponseBody> uploadGambar(@Part MultipartBody.Part foto, @PartMap HashMap<String, RequestBody> map);
}
