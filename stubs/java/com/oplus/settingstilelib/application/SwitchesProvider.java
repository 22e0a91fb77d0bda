// Stand-in for the settings tile library's switches provider
// (com.oplus.settingstilelib.application.SwitchesProvider): a ContentProvider through which system
// settings reads and sets the app's switches by call():
//   "isChecked", arg the switch key -> Bundle "checked";
//   "onCheckedChanged", arg the key, extras "checked" -> Bundle "result" and, when it failed, "errorMsg".
// An unknown key or method gives null.
package com.oplus.settingstilelib.application;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import java.util.List;
import switches.SwitchController;

public abstract class SwitchesProvider extends ContentProvider {
    public static final String METHOD_IS_CHECKED = "isChecked";
    public static final String METHOD_ON_CHECKED_CHANGED = "onCheckedChanged";
    public static final String EXTRA_CHECKED = "checked";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_ERROR_MSG = "errorMsg";

    private List<SwitchController> controllers;

    protected abstract List<SwitchController> createSwitchControllers();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        SwitchController controller = find(arg);
        if (controller == null) {
            return null;
        }
        Bundle result = new Bundle();
        if (METHOD_IS_CHECKED.equals(method)) {
            result.putBoolean(EXTRA_CHECKED, controller.isChecked());
        } else if (METHOD_ON_CHECKED_CHANGED.equals(method) && extras != null) {
            boolean checked = extras.getBoolean(EXTRA_CHECKED);
            boolean done = controller.onCheckedChanged(checked);
            result.putBoolean(EXTRA_RESULT, done);
            if (!done) {
                result.putString(EXTRA_ERROR_MSG, controller.getErrorMessage(checked));
            }
        } else {
            return null;
        }
        return result;
    }

    private synchronized SwitchController find(String key) {
        if (controllers == null) {
            controllers = createSwitchControllers();
        }
        for (SwitchController controller : controllers) {
            if (controller.getSwitchKey().equals(key)) {
                return controller;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
