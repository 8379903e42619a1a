/*
 * Declares the backend endpoints as Retrofit calls that are returned unstarted; callers enqueue or
 * execute them on the service from ApiClient. The uploads are multipart and answer with
 * FaceResult. The prachar, album and editor calls send the token in the Authorization header
 * exactly as given, with no prefix added here.
 */
package api;

import analysis.FaceResult;
import model.AlbumResponse;
import model.ApiResponse;
import model.EditorRequest;
import model.PracharResponse;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/** The backend calls the app makes; the token goes in the Authorization header. */
public interface ApiService {

    /**
     * Every part in the array goes in one request; the face and image uploads below send no token.
     */
    @Multipart
    @POST("analysis/hair-scalp")
    Call<FaceResult> uploadHairScalp(@Header("Authorization") String token, @Part MultipartBody.Part[] files);

    @Multipart
    @POST("analysis/face")
    Call<FaceResult> uploadFace(@Part MultipartBody.Part file);

    @Multipart
    @POST("analysis/image")
    Call<FaceResult> uploadImage(@Part MultipartBody.Part file);

    @GET("prachar")
    Call<PracharResponse> getPracharData(@Header("Authorization") String token);

    /**
     * A null albumId leaves the query parameter out.
     */
    @GET("albums/items")
    Call<AlbumResponse> getAlbumItems(@Header("Authorization") String token, @Query("albumId") String albumId);

    /**
     * The id and text both go in the query string, so they are URL-encoded by Retrofit.
     */
    @GET("editor")
    Call<ApiResponse> getEditorDetails(@Header("Authorization") String token, @Query("id") String id, @Query("text") String text);

    @POST("editor")
    Call<ApiResponse> saveEditorDetails(@Header("Authorization") String token, @Body EditorRequest request);
}
