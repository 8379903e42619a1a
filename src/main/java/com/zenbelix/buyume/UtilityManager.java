/*
 * React Native module, exposed to JavaScript as "UtilityManager". Its quitApp method starts
 * MainActivity with FLAG_ACTIVITY_NEW_TASK, which a non-activity context such as this one needs in
 * order to start an activity.
 */
package com.zenbelix.buyume;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class UtilityManager extends ReactContextBaseJavaModule {
    Context context;
    UtilityManager(ReactApplicationContext context){
        super(context);
        this.context = context;
    }

    @ReactMethod
    public void quitApp(){
        Log.d("CalendarModule", "Create event called with name: " + " and location: " );

        Intent intent = new Intent(this.context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);



    }

    @Override
    public String getName() {
        return "UtilityManager";
    }
}
