package com.torremex.www.alameedcoffee.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Handles a crash on a screen: starts the app again from its launch screen (Splash) with the
 * extras "ClassName" and "StackTrace", which Splash posts to the backend, and ends the process.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Class<?> screen;
    private final String className;

    public CustomExceptionHandler(Context context, Class<?> screen, String className) {
        this.context = context.getApplicationContext();
        this.screen = screen;
        this.className = className;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ClassName", className + " (" + screen.getName() + ")");
        intent.putExtra("StackTrace", stackTrace.toString());
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
