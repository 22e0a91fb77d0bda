package com.coloros.colordirectservice.imagecrop;

public final class R {
    private R() {
    }
}
