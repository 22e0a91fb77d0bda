// Stand-in for the device's description of a zoom (floating) window
// (com.oplus.zoomwindow.OplusZoomWindowInfo): its type (1 a zoom window, 2 a mini zoom window, 0 none),
// bounds, package and an extension Bundle; see OplusZoomWindowManager.
package com.oplus.zoomwindow;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class OplusZoomWindowInfo implements Parcelable {
    public int windowType;
    public Rect zoomRect = new Rect();
    public String zoomPkg;
    public Bundle extension = new Bundle();

    public OplusZoomWindowInfo() {
    }

    protected OplusZoomWindowInfo(Parcel in) {
        windowType = in.readInt();
        zoomRect = in.readTypedObject(Rect.CREATOR);
        zoomPkg = in.readString();
        extension = in.readBundle(OplusZoomWindowInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(windowType);
        dest.writeTypedObject(zoomRect, flags);
        dest.writeString(zoomPkg);
        dest.writeBundle(extension);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OplusZoomWindowInfo> CREATOR = new Creator<OplusZoomWindowInfo>() {
        @Override
        public OplusZoomWindowInfo createFromParcel(Parcel in) {
            return new OplusZoomWindowInfo(in);
        }

        @Override
        public OplusZoomWindowInfo[] newArray(int size) {
            return new OplusZoomWindowInfo[size];
        }
    };

    @Override
    public String toString() {
        return "OplusZoomWindowInfo{type=" + windowType + " rect=" + zoomRect + " pkg=" + zoomPkg + "}";
    }
}
