package com.oplus.camera

import android.app.Activity

/** The camera app's preview activity, by its name, for the camera page tests. */
class Camera : Activity()
