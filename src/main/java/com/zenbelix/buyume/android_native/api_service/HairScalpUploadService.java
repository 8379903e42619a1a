/*
 * Uploads the hair and scalp images whose paths sit in static fields of ScalpHairActivity, as one
 * multipart request authorised by the "token" extra of the start intent. Those static captures
 * must be set before the service is started. The Retrofit callback decides what follows: a
 * successful response with a body logs the result, clears both captures and stops the service. An
 * unsuccessful response rebuilds and resends the same request until the retry limit is reached. A
 * transport failure stops the service at once.
 */
package com.zenbelix.buyume.android_native.api_service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenbelix.buyume.android_native.hair_analysis.new_hair_scalp.ScalpHairActivity;
import com.google.gson.Gson;

import api.ApiClient;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import analysis.FaceResult;

import java.io.File;

public class HairScalpUploadService extends Service {

    String uploadToken;
    /**
     * Counts resends for this service instance and is never reset. Errors seen at counts 0, 1 and
     * 2 each trigger a resend, and the count then rises to 3, after which the next error stops the
     * service, so at most four requests are made.
     */
    int retryCount=0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be used through startService with an intent.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without a "token" extra nothing is uploaded and the service keeps running until stopped
        // elsewhere.
        if(intent != null && intent.hasExtra("token")){
            uploadToken=intent.getStringExtra("token");
            uploadScalpImages();
        }
        return super.onStartCommand(intent, flags, startId);
    }
private void uploadScalpImages(){
        // Both parts use the form name "files", so the server receives one list in the order hair,
        // then scalp.
        MultipartBody.Part[] parts=new MultipartBody.Part[2];
        File file1=new File(ScalpHairActivity.hairCapture.getPath());
        RequestBody requestFile1 =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"),
                        file1
                );
        parts[0] = MultipartBody.Part.createFormData("files", file1.getName(), requestFile1);

         // The file and body variables are reused for the scalp image, while parts[0] keeps the
         // hair body it was already given.
         file1=new File(ScalpHairActivity.scalpCapture.getPath());
         requestFile1 =
                RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                file1
         );
        parts[1] = MultipartBody.Part.createFormData("files", file1.getName(), requestFile1);

        // enqueue returns at once, and the result arrives later in one of the two callbacks below.
        ApiClient.getService().uploadHairScalp(uploadToken,parts).enqueue(new Callback<FaceResult>() {
            @Override
            public void onResponse(Call<FaceResult> call, Response<FaceResult> response) {

               try{
                   if(response.isSuccessful()&&response.body()!=null){
                       Log.e("afsdfasf",new Gson().toJson(response.body()));
                       ScalpHairActivity.scalpCapture=null;
                       ScalpHairActivity.hairCapture=null;
                       stopSelf();
                   }else{
                       Log.e("afsdfasf","Getting error");
                       // retry the upload up to three times before giving up
                       if (retryCount < 3) {
                           // A resend rebuilds both parts from the same static paths, which are
                           // still set because only success clears them.
                           uploadScalpImages();
                           retryCount++;
                       }else{
                           stopSelf();
                       }
                   }
               }catch (Exception e){
                   // An exception while handling the response is only printed, and the service is
                   // not stopped on this path.
                   e.printStackTrace();

               }
            }

            @Override
            public void onFailure(Call<FaceResult> call, Throwable t) {
                // A transport failure is logged and ends the service; it is not retried.
                Log.e("afsdfasf",t.toString());
                stopSelf();
            }
        });
}
}
