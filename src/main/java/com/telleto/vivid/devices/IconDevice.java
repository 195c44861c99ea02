/*
 * Local UPnP device that advertises a single 48 by 48, 24-bit PNG icon encoded from the given
 * bitmap, and keeps the bitmap itself to return from getIcon.
 */
package com.telleto.vivid.devices;

import android.graphics.Bitmap;

import com.telleto.vivid.CastUtils;

import org.jupnp.model.types.DeviceType;
import org.jupnp.model.ValidationException;

public class IconDevice extends org.jupnp.model.meta.LocalDevice {
  Bitmap icon;
  public IconDevice(org.jupnp.model.meta.DeviceIdentity identity, DeviceType deviceType, org.jupnp.model.meta.DeviceDetails details, Bitmap icon, org.jupnp.model.meta.LocalService service) throws ValidationException {
    super(identity, deviceType, details, new org.jupnp.model.meta.Icon("image/png", 48, 48, 24, "", CastUtils.bitmapToBytes(icon, Bitmap.CompressFormat.PNG)), service);
    this.icon = icon;
  }

  public Bitmap getIcon() {
    return icon;
  }
}
