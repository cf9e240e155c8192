/*
 * Application subclass whose onCreate only runs the base framework setup.
 */
package com.syrelio.aist.app_pack;

import android.app.Application;

/***
 * приложение
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
