package com.telleto.vivid.devices;

import android.graphics.Bitmap;

import com.telleto.vivid.CastUtils;

import org.b.a.d.h.l;
import org.b.a.d.n;

public class IconDevice extends org.b.a.d.d.g {
  Bitmap icon;
  public IconDevice(org.b.a.d.d.e identity, l deviceType, org.b.a.d.d.d details, Bitmap icon, org.b.a.d.d.h options) throws n {
    super(identity, deviceType, details, new org.b.a.d.d.f("image/png", 48, 48, 24, "", CastUtils.bitmapToBytes(icon, Bitmap.CompressFormat.PNG)), options);
    this.icon = icon;
  }

  public Bitmap getIcon() {
    return icon;
  }
}
