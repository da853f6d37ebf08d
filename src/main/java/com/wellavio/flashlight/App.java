/*
 * At process start, initialises ClientSdk with the application, printing and ignoring a
 * NullPointerException from it, then starts WellavioPhoneCallService with no extras.
 */
package com.wellavio.flashlight;

import android.app.Application;
import android.content.Intent;

import com.wellavio.flashlight.acemobiservice.WellavioPhoneCallService;
import com.android.client.ClientSdk;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ClientSdk.onCreate(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        startService(new Intent(App.this,
                WellavioPhoneCallService.class));

    }

}
