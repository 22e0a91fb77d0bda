/*
 * Stand-in for the AI unit SDK's FramePackage: what goes to a unit and comes back from it, through
 * the service's binder: a result code and message, string values by key (the unit's answer is under
 * "package::json_result"), and the frame's units (in this process only: not parcelled).
 */
package com.oplus.aiunit.core;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import error.AiErrorCode;

public class FramePackage implements Parcelable {
    public static final String KEY_JSON_RESULT = "package::json_result";

    private int resultCode = AiErrorCode.kErrorNone.getValue();
    private String resultMessage;
    private final Bundle values;
    private final List<FrameUnit> units = new ArrayList<>();

    public FramePackage() {
        values = new Bundle();
    }

    protected FramePackage(Parcel in) {
        resultCode = in.readInt();
        resultMessage = in.readString();
        values = in.readBundle(FramePackage.class.getClassLoader());
    }

    public int resultCode() {
        return resultCode;
    }

    public String resultMessage() {
        return resultMessage;
    }

    public void setResultCode(AiErrorCode code) {
        setResult(code.getValue(), code.name());
    }

    public void setResult(int code, String message) {
        resultCode = code;
        resultMessage = message;
    }

    public String getString(String key) {
        return values.getString(key);
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public IBinder getBinder(String key) {
        return values.getBinder(key);
    }

    public void putBinder(String key, IBinder binder) {
        values.putBinder(key, binder);
    }

    public List<FrameUnit> getUnits() {
        return units;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(resultMessage);
        dest.writeBundle(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FramePackage> CREATOR = new Creator<FramePackage>() {
        @Override
        public FramePackage createFromParcel(Parcel in) {
            return new FramePackage(in);
        }

        @Override
        public FramePackage[] newArray(int size) {
            return new FramePackage[size];
        }
    };
}
