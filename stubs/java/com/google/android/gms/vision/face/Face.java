// Stand-in for Play services vision's Face (device service, not rebuilt): a detected face; the stand-in detector finds none.
package com.google.android.gms.vision.face;

public class Face {
}
