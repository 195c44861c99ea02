/*
 * Static helpers for the casting code. They build DIDL-Lite media items and their DLNA resources,
 * serialize those items through a DidlParser subclass that also reads and writes extra subtitle
 * attributes, pick and load device icons, and probe a URL's MIME type with HEAD requests,
 * alongside network, dialog, parsing and formatting utilities. Item building runs
 * createMediaItemForType, then createPhotoItem, createVideoItem or createAudioItem, then an
 * add*Resource method, then addMediaResource; toDidlString and createPlayIntent later serialize
 * the result. Shared mutable state lives in static fields: two plain unsynchronized HashMap
 * caches, the messageShowing flag, one OkHttpClient and a time-seeded Random for item ids.
 */
package com.telleto.vivid;

import okhttp3.Response;
import okhttp3.OkHttpClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.telleto.Analytics;
import com.telleto.vivid.activities.MediaPlayerActivity;
import com.telleto.vivid.playlist.MediaPlaylist;
import com.telleto.vivid.playlist.PlaylistEntry;
import com.telleto.vivid.playlist.local.LocalMediaItem;
import com.telleto.vivid.support.DiagnosticInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.jupnp.model.ModelUtil;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CastUtils
{
	private static final Logger logger = Logger.getLogger(CastUtils.class.getName());
	/**
	 * Gives each created item a day-precision dc:date through setDateProperty. The one instance is
	 * shared by every caller.
	 */
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Fixed once by the static block below. It is false whenever the capability check throws.
	 */
	public static final boolean hasFeature;
	/**
	 * Keyed by icon name only and filled lazily by getIconDrawable at the iconSize current at that
	 * moment. A later change of iconSize does not resize entries already cached.
	 */
	public static HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();
	/**
	 * Keyed by the DIDL object itself, so lookups depend on that object's equals and hashCode.
	 * Written by putMetadata and read by getMetadata.
	 */
	public static HashMap<Object, Map<String, String>> metadataCache = new HashMap<Object, Map<String, String>>();
	/**
	 * Stays null if the static block throws before the loader is built, yet both icon download
	 * paths call it directly.
	 */
	static ImageLoader imageCache = null;
	/**
	 * Size in dp for icons built by getIconDrawable. As an int field it is 0 until assigned.
	 */
	public static int iconSize;

	/**
	 * Runs once at class load. The loader is created after the capability check, so an exception
	 * from that check leaves hasFeature false and also leaves imageCache null.
	 */
	static
	{
		boolean ret = false;
		try
		{
			ret = DeviceCapabilities.isSupported();
			imageCache = new ImageLoader(null);
		}
		catch (Exception ignored)
		{
		}
		hasFeature = ret;
	}

	/**
	 * One client is shared by both requests in detectMimeType, so they reuse its connection pool.
	 */
	static final OkHttpClient httpClient = new OkHttpClient();

	/**
	 * Extends the jupnp DIDL parser in both directions. Parsing turns caption elements into
	 * properties and subtitle attributes into MediaResource fields, and generating writes those
	 * same fields back out as attributes.
	 */
	public static class DidlParser extends org.jupnp.support.contentdirectory.DIDLParser
	{
		@Override
		protected org.jupnp.support.model.item.Item createItem(Attributes attributes)
		{
			return super.createItem(attributes);
		}

		/**
		 * Wraps the stock item handler. After the superclass finishes an element, caption elements
		 * in the sec namespace become properties on the item being built.
		 */
		@Override
		protected org.jupnp.support.contentdirectory.DIDLParser.ItemHandler createItemHandler(final org.jupnp.support.model.item.Item item, org.jupnp.xml.SAXParser.Handler<?> descMetadata)
		{
			return new org.jupnp.support.contentdirectory.DIDLParser.ItemHandler(item, descMetadata)
			{
				@Override
				public void endElement(String uri, String localName, String qName) throws org.xml.sax.SAXException
				{
					super.endElement(uri, localName, qName);
					// Only elements in the sec namespace get extra handling; all others are left
					// entirely to the superclass.
					if ("http://www.sec.co.kr/".equals(uri))
					{
						try
						{
							if ("CaptionInfoEx".equals(localName))
							{
								// Each caption property carries a sec:type attribute fixed to srt.
								List<org.jupnp.support.model.DIDLObject.Property<org.jupnp.support.model.DIDLAttribute>> dlnaMeta = new ArrayList<org.jupnp.support.model.DIDLObject.Property<org.jupnp.support.model.DIDLAttribute>>();
								dlnaMeta.add(new org.jupnp.support.model.DIDLObject.Property.SEC.TYPE(new org.jupnp.support.model.DIDLAttribute("http://www.sec.co.kr/", "sec", "srt")));
								// getCharacters() is the element's text content. Text that is not
								// a valid URI throws, and the catch below skips that caption
								// without failing the parse.
								getInstance().addProperty(new org.jupnp.support.model.DIDLObject.Property.SEC.CAPTIONINFOEX(new URI(getCharacters()), dlnaMeta));
							}
							else if ("CaptionInfo".equals(localName))
							{
								List<org.jupnp.support.model.DIDLObject.Property<org.jupnp.support.model.DIDLAttribute>> dlnaMeta = new ArrayList<org.jupnp.support.model.DIDLObject.Property<org.jupnp.support.model.DIDLAttribute>>();
								dlnaMeta.add(new org.jupnp.support.model.DIDLObject.Property.SEC.TYPE(new org.jupnp.support.model.DIDLAttribute("http://www.sec.co.kr/", "sec", "srt")));
								getInstance().addProperty(new org.jupnp.support.model.DIDLObject.Property.SEC.CAPTIONINFO(new URI(getCharacters()), dlnaMeta));
							}
						}
						catch (URISyntaxException ignored)
						{
							ignored.printStackTrace();
						}
					}
				}
			};
		}

		@Override
		protected org.jupnp.support.model.Res createResource(Attributes attributes)
		{
			org.jupnp.support.model.Res resource = super.createResource(attributes);
			MediaResource mediaResource = new MediaResource(resource.getImportUri(), resource.getProtocolInfo(), resource.getSize(), resource.getDuration(), resource.getBitrate(), resource.getSampleFrequency(), resource.getBitsPerSample(), resource.getNrAudioChannels(), resource.getColorDepth(), resource.getProtection(), resource.getResolution(), resource.getValue());
			// Field mapping used throughout: the subtitle file URI goes into uri, its file type
			// into title, and sec:URIType into subtitle. generateResource reverses exactly this
			// mapping, so both sides must change together.
			if (attributes.getValue("pv:subtitleFileUri") != null)
			{
				try
				{
					// A malformed subtitle URI is caught below and drops only that attribute; the
					// resource itself is still returned.
					mediaResource.setUri(URI.create(attributes.getValue("pv:subtitleFileUri")));
				}
				catch (IllegalArgumentException ignored)
				{
					// A malformed subtitle URI drops only the subtitle.
				}
			}
			if (attributes.getValue("pv:subtitleFileType") != null)
			{
				mediaResource.setTitle(attributes.getValue("pv:subtitleFileType"));
			}
			if (attributes.getValue("sec:URIType") != null)
			{
				mediaResource.setSubtitle(attributes.getValue("sec:URIType"));
			}
			return mediaResource;
		}

		/**
		 * Lets the superclass append the res element first, then adds the extra attributes to it.
		 * This depends on the new res element being the parent's last child right after
		 * super.generateResource.
		 */
		@Override
		protected void generateResource(org.jupnp.support.model.Res resource, Document descriptor, Element parent)
		{
			super.generateResource(resource, descriptor, parent);
			if (resource instanceof MediaResource)
			{
				MediaResource mediaResource = (MediaResource) resource;
				Element resourceElement = (Element) parent.getLastChild();
				// Declares the pv prefix on the root each time a MediaResource is written, even if
				// no pv attribute follows. Repeating the declaration only overwrites the same
				// value.
				descriptor.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pv", "http://www.pv.com/pvns/");
				if (mediaResource.getUri() != null)
				{
					Attr attr = descriptor.createAttributeNS("http://www.pv.com/pvns/", "subtitleFileUri");
					attr.setPrefix("pv");
					attr.setValue(mediaResource.getUri().toString());
					resourceElement.setAttributeNodeNS(attr);
				}
				if (mediaResource.getTitle() != null)
				{
					Attr attr = descriptor.createAttributeNS("http://www.pv.com/pvns/", "subtitleFileType");
					attr.setPrefix("pv");
					attr.setValue(mediaResource.getTitle().toString());
					resourceElement.setAttributeNodeNS(attr);
				}
				if (mediaResource.getSubtitle() != null)
				{
					Attr attr = descriptor.createAttributeNS("http://www.sec.co.kr/", "URIType");
					attr.setPrefix("sec");
					attr.setValue(mediaResource.getSubtitle());
					resourceElement.setAttributeNodeNS(attr);
				}
			}
		}
	}

	/**
	 * Seeded with the current time and used only for the random item ids in the three create*Item
	 * methods.
	 */
	private static final Random random = new Random(new Date().getTime());

	public static void showDialog(Context context, String title, String message)
	{
		// While a dialog from this method is showing, later messages appear as a short Toast
		// instead of stacking dialogs. The flag is cleared when the dialog closes, by OK or not.
		if (messageShowing)
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		else
		{
			// createDialog returns a dialog without buttons, so the OK button is added here.
			AlertDialog dialog = createDialog(context, title, message);
			// The OK handler clears the flag before cancelling. The dismiss listener below clears
			// it too, which covers closing by back press or by a touch outside the dialog.
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					messageShowing = false;
					dialog.cancel();
				}
			}
			);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					messageShowing = false;
				}
			});
			// Set just before show(). Because the flag is static, one open dialog switches every
			// caller of this method, from any context, to the Toast path.
			messageShowing = true;
			dialog.show();
		}
	}

	/**
	 * True only from the moment showDialog opens a dialog until that dialog closes.
	 */
	static boolean messageShowing = false;

	/**
	 * Checks only the active network. Any exception is logged and reported as not connected.
	 */
	public static boolean isNetworkConnected(Context context)
	{
		boolean connected = false;
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null && cm.getActiveNetworkInfo() != null)
			{
				connected = cm.getActiveNetworkInfo().isConnected();
			}
		}
		catch (Exception e)
		{
			logger.severe(e.getMessage());
		}
		return connected;
	}

	/**
	 * Counts Wi-Fi as connected only when the radio is enabled and the connection info holds a
	 * non-zero IPv4 address. An enabled radio that is not associated reports address 0 and so
	 * gives false.
	 */
	public static boolean isWifiConnected(Context context)
	{
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null && wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
		{
			WifiInfo info = wifi.getConnectionInfo();
			return (info != null && info.getIpAddress() != 0);
		}
		return false;
	}

	/**
	 * Returns the localized "none" string when Wi-Fi is not connected, when the connection info is
	 * null, or on any exception. Otherwise it returns the SSID exactly as WifiInfo reports it,
	 * which can include surrounding double quotes.
	 */
	public static String getWifiSsid(Context context)
	{
		try
		{
			if (!isWifiConnected(context))
				return context.getString(R.string.message_none);
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null)
				return info.getSSID();
		}
		catch (Exception e)
		{
			logger.severe(e.getMessage());
		}
		return context.getString(R.string.message_none);
	}

	/**
	 * Uses the friendly name only for fully hydrated devices and the jupnp display string for the
	 * rest. On any exception the result stays "Unknown" and the error is sent to Analytics.
	 */
	public static String getDeviceName(org.jupnp.model.meta.Device device)
	{
		String deviceName = "Unknown";
		try
		{
			org.jupnp.model.meta.DeviceDetails details = device.getDetails();
			// A local device whose no-argument getter returns null details gets a second try
			// through the overload with a null argument.
			if (details == null && device instanceof org.jupnp.model.meta.LocalDevice)
				details = device.getDetails(null);
			deviceName = device.isFullyHydrated() ? "" + details.getFriendlyName() : device.getDisplayString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Analytics.reportException("Device", e);
		}
		return deviceName;
	}

	public static String getHostDomain(String url)
	{
		String domain = url;
		try
		{
			String host = Uri.parse(url).getHost();
			String[] parts = host.split("\\.");
			if (parts.length == 3)
				domain = "" + parts[1] + "." + parts[2];
			else
				domain = host;
		}
		catch (Exception ignored)
		{
		}
		return domain;
	}

	/**
	 * Returns null for a null map, so getMetadataJson yields null for any object that has no
	 * cached metadata.
	 */
	public static String mapToJson(Map<String, String> opts)
	{
		if (opts != null)
		{
			JSONObject jsonObject = new JSONObject(opts);
			return jsonObject.toString();
		}
		return null;
	}

	/**
	 * Never returns null: blank input gives an empty map. getString turns non-string values into
	 * text, e.g. {"a":1} gives a mapped to "1". A failure partway through keeps the entries
	 * already read.
	 */
	public static Map<String, String> parseJsonMap(String json)
	{
		HashMap<String, String> toRet = new HashMap<String, String>();
		if (!org.apache.commons.lang3.StringUtils.isBlank(json))
		{
			try
			{
				JSONObject jObject = new JSONObject(json);
				Iterator<?> keys = jObject.keys();

				while (keys.hasNext())
				{
					String key = (String) keys.next();
					String value = jObject.getString(key);
					toRet.put(key, value);
				}
			}
			catch (Exception ignored)
			{
			}
		}
		return toRet;
	}

	/**
	 * Reads four bytes from index as a big-endian int, masking each byte with 0xFF so negative
	 * bytes are not sign-extended, e.g. bytes 192,168,1,5 give 0xC0A80105. Returns -1 when the
	 * array is null or fewer than four bytes remain. For a 16-byte IPv6 address only the first
	 * four bytes are read.
	 */
	public static int readIntAt(byte[] data, int index)
	{
		if (data == null || data.length - index < 4)
			return -1;
		return ((data[index] & 0xFF) << 24) +
				((data[index + 1] & 0xFF) << 16) +
				((data[index + 2] & 0xFF) << 8) +
				((data[index + 3] & 0xFF));
	}

	/**
	 * Finds the interface address that matches the IPv4 address WifiManager reports. Every address
	 * on every interface is checked until one matches. Returns null when nothing matches or when
	 * enumeration fails; an error on a single address is logged and the scan continues.
	 */
	public static InetAddress getLocalAddress(WifiManager wifiManager)
	{
		try
		{
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			// see which is wlan
			int ip = wifiManager.getConnectionInfo().getIpAddress();
			int reversed = Integer.reverseBytes(ip);
			// local address (good)
			while (en.hasMoreElements())
			{
				// find local socket addr
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements())
				{
					try
					{
						InetAddress i = enumIpAddr.nextElement();
						int intAddr = readIntAt(i.getAddress(), 0);
						if (intAddr != ip && intAddr != reversed) continue;
						return i;
					}
					catch (Exception e1)
					{
						logger.warning(e1.getMessage());
					}
				}
			}
		}
		catch (Exception e2)
		{
			logger.severe(e2.getMessage());
		}
		return null;
	}

	// Root URL ("/") of the device's base or descriptor URL
	public static URL getDeviceBaseUrl(org.jupnp.model.meta.Device device)
	{
		// Prefers the base URL from the details and falls back to a remote device's descriptor
		// URL. If both are missing, url stays null, the rebuild below throws and null is returned.
		URL url = null;
		if (device.getDetails() != null)
			url = device.getDetails().getBaseURL();
		if (url == null && device instanceof org.jupnp.model.meta.RemoteDevice)
			url = ((org.jupnp.model.meta.RemoteDevice) device).getIdentity().getDescriptorURL();
		try
		{
			url = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/");
		}
		catch (Exception ignored)
		{
		}
		return url;
	}

	/**
	 * An entry passes when the query is null or empty, equals its id ignoring case, or is a
	 * case-insensitive substring of its name; for example "rock" matches "Classic Rock".
	 * Restricted entries are also dropped unless includeRestricted is true. Order is kept and a
	 * new list is returned.
	 */
	public static List<PlaylistEntry> filterEntries(List<PlaylistEntry> entries, String query, boolean includeRestricted)
	{
		List<PlaylistEntry> filtered = new ArrayList<PlaylistEntry>();
		for (PlaylistEntry entry : entries)
		{
			if ((query != null && !query.isEmpty() && !entry.getId().equalsIgnoreCase(query)
					&& !entry.getName().toLowerCase().contains(query.toLowerCase()))
					|| (entry.isRestricted() && !includeRestricted))
				continue;
			filtered.add(entry);
		}
		return filtered;
	}

	/**
	 * Create video item with early bound image thumbnail
	 *
	 * @param url      - video url
	 * @param title    -title
	 * @param thumb    - image thumnail
	 * @param mime     - video mime
	 * @param subtitle - subtitle url
	 * @return DIDL video item with resources
	 */
	public static org.jupnp.support.model.item.Item createVideoItem(String url, String title, String thumb, org.jupnp.util.MimeType mime, String subtitle)
	{
		org.jupnp.support.model.item.Item item = null;
		try
		{
			item = new org.jupnp.support.model.item.VideoItem();
			item.setTitle(title);
			// The id is a random number from 0 to 99998 written as text, so ids are not unique by
			// construction.
			item.setId(Long.toString(random.nextInt(99999)));
			item.setParentID("0");
			item.setRestricted(false);
			setDateProperty(item, new Date());
			addVideoResource(item, url, thumb, mime, subtitle);
		}
		catch (Exception e)
		{
			item = null;
		}
		return item;
	}

	/**
	 * Create photo item
	 *
	 * @param url   - image url
	 * @param title -title
	 * @param thumb - image thumnail
	 * @return DIDL photo item with resources
	 */
	public static org.jupnp.support.model.item.Item createPhotoItem(String url, String title, String thumb, org.jupnp.util.MimeType mime)
	{
		org.jupnp.support.model.item.Item item = null;
		try
		{
			item = new org.jupnp.support.model.item.ImageItem();
			item.setTitle(title);
			item.setId(Long.toString(random.nextInt(99999)));
			item.setParentID("0");
			item.setRestricted(false);
			setDateProperty(item, new Date());

			CastUtils.addImageResource(item, url, thumb, mime);
		}
		catch (Exception e)
		{
			item = null;
		}
		return item;
	}

	/**
	 * Replaces any existing dc:date instead of adding a second one.
	 */
	public static void setDateProperty(org.jupnp.support.model.item.Item item, Date date)
	{
		item.replaceFirstProperty(new org.jupnp.support.model.DIDLObject.Property.DC.DATE(dateFormat.format(date)));
	}

	/**
	 * Create audio item with early bound image thumbnail/resources
	 *
	 * @param url   - audio url
	 * @param title -title
	 * @param thumb - image thumnail
	 * @return DIDL audio item with resources
	 */

	public static org.jupnp.support.model.item.Item createAudioItem(String url, String title, String thumb, org.jupnp.util.MimeType mime)
	{
		org.jupnp.support.model.item.Item item = null;
		try
		{
			item = new org.jupnp.support.model.item.AudioItem();
			item.setTitle(title);
			item.setId(Long.toString(random.nextInt(99999)));
			item.setParentID("0");
			item.setRestricted(false);
			setDateProperty(item, new Date());
			addAudioResource(item, url, thumb, mime);
		}
		catch (Exception e)
		{
			item = null;
		}
		return item;
	}

	/**
	 * Sends a HEAD request carrying the caller's headers. When that yields no type or a text type,
	 * it retries once with an identity Accept-Encoding. The result is then lowercased, stripped of
	 * parameters and corrected for mp4 URLs. Failures in either request are swallowed; headers
	 * must be non-null for them to be sent.
	 */
	public static org.jupnp.util.MimeType detectMimeType(String url, Map<String, String> headers)
	{
		okhttp3.Request.Builder req = null;
		String contentType = null;
		Response rsp = null;
		try
		{
			req = new okhttp3.Request.Builder().url(url);
			req = req.method("HEAD", null);
			for (String key : headers.keySet())
			{
				String value = headers.get(key);
				req.addHeader(key, value);
			}
			okhttp3.Request mreq = req.build();
			rsp = httpClient.newCall(mreq).execute();
			contentType = rsp.body().contentType().toString();
			logger.info("contentType: " + contentType);
		}
		catch (Exception ignored)
		{
		}
		if (contentType == null || contentType.startsWith("text"))
		{
			try
			{
				// The retry reuses the builder from the first attempt, adding only this encoding
				// header. If the URL was rejected, req is null, this line throws and the catch
				// leaves contentType null.
				req.addHeader("Accept-Encoding", "identity;q=1, *;q=0;");
				okhttp3.Request mreq = req.build();
				rsp = httpClient.newCall(mreq).execute();
				contentType = rsp.body().contentType().toString();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// When neither request gave a type, the media is taken as untyped data.
		if (contentType == null)
			contentType = "application/octet-stream";
		logger.info("contentType of realUrl: " + contentType);
		contentType = contentType.toLowerCase();
		// Strips parameters, e.g. "video/mp4; codecs=avc1" becomes "video/mp4". A generic or text
		// type on a URL containing .mp4 is then forced to video/mp4, so "Text/HTML; charset=UTF-8"
		// for .../clip.mp4 ends as video/mp4.
		int offset = contentType.indexOf(';');
		if (offset > 0)
			contentType = contentType.substring(0, offset);
		// check for bad content types
		if (contentType.equals("application/octet-stream") || contentType.startsWith("text/"))
		{
			if (url.contains(".mp4"))
				contentType = "video/mp4";
		}
		// MimeType.valueOf throws on text it cannot parse; this method does not catch that.
		return org.jupnp.util.MimeType.valueOf(contentType);
	}

	/**
	 * A value of -1 means "derive this side from the other, keeping the aspect ratio". For
	 * example, 400x300 with newWidth 200 and newHeight -1 gives 200*300/400 = 150 and a 0.5 scale
	 * both ways; integer division truncates. Both -1, any exception or running out of memory
	 * return the input bitmap.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight)
	{
		if (newHeight == -1 && newWidth == -1)
			return bitmap;
		try
		{
			Matrix matrix = new Matrix();
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if (newWidth == -1)
				newWidth = newHeight * width / height;
			if (newHeight == -1)
				newHeight = newWidth * height / width;
			// calculate the scale
			float scaleWidth = (newWidth) / (float) width;
			float scaleHeight = (newHeight) / (float) height;

			matrix.postScale(scaleWidth, scaleHeight);
			// resize the Bitmap
			return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
		}
		catch (Exception ignored)
		{
		}
		catch (OutOfMemoryError ignored)
		{

		}
		return bitmap;
	}

	/**
	 * Returns the same Drawable instance for every request of a given name, so all views showing
	 * that icon share one object and its state.
	 */
	public static Drawable getIconDrawable(android.content.Context context, String iconName)
	{
		Drawable toRet = iconCache.get(iconName);
		if (toRet == null)
		{
			// Builds a font-icon drawable by name at iconSize dp.
			toRet = new com.mikepenz.iconics.IconicsDrawable(context).icon(iconName).sizeDp(iconSize);
			iconCache.put(iconName, toRet);
		}
		return toRet;
	}

	/**
	 * No view is passed, so for a remote device with an icon this waits for downloadBitmap's
	 * result on the calling thread.
	 */
	public static Drawable getDeviceIcon(Context context, org.jupnp.model.meta.Device device)
	{
		return loadDeviceIcon(context, device, null, "gmd-cast");
	}

	/**
	 * Resolution order: a device implementing IconDevice supplies its own icon first. Otherwise
	 * the icon from selectIcon is fetched by URL for remote devices or decoded from embedded bytes
	 * for local ones. A remote device with no icons gets a bundled drawable. Returns null for a
	 * null device, for other device kinds, or on any exception.
	 */
	public static Bitmap getDeviceBitmap(Context context, org.jupnp.model.meta.Device device)
	{
		Bitmap bitmap = null;
		if (device != null)
		{
			try
			{
				if (com.telleto.vivid.devices.IconDevice.class.isInstance(device))
				{
					return ((com.telleto.vivid.devices.IconDevice) device).getIcon();
				}

				org.jupnp.model.meta.Icon icon = selectIcon(device);

				if (org.jupnp.model.meta.RemoteDevice.class.isInstance(device))
				{
					org.jupnp.model.meta.RemoteDevice rdevice = (org.jupnp.model.meta.RemoteDevice) device;
					if (icon != null)
					{
						// normalizeURI resolves the icon's possibly relative URI against the
						// device's address, e.g. /icon.png becomes an absolute http URL on that
						// device.
						URL absoluteIconURL = rdevice.normalizeURI(icon.getUri());
						bitmap = imageCache.downloadBitmap(absoluteIconURL.toString(), ImageLoader.LoadMode.SYSTEM_CACHED, -1, -1);
					}
					else
					{
						String manufacturer = getManufacturer(device);
						int resourceId = R.drawable.playto_tv;
						// The manufacturer text may match anywhere here, whereas loadDeviceIcon
						// requires it as a prefix.
						if (manufacturer.contains("LG"))
							resourceId = R.drawable.lg_icon;
						bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
					}
				}
				else if (org.jupnp.model.meta.LocalDevice.class.isInstance(device))
				{
					// For local devices, decode the icon's embedded data
					if (icon != null)
					{
						byte[] sourceData = icon.getData();
						if (sourceData != null)
						{
							bitmap = BitmapFactory.decodeByteArray(sourceData, 0, sourceData.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/*
	* Load device icon from its UPnP metadata.
	* @return BitmapDrawable for this device.
	* @param context Android context, needs to load resources from app themselves.
	*/
	public static Drawable loadDeviceIcon(Context context, org.jupnp.model.meta.Device device, ImageView view, String defaultIcon)
	{
		Drawable drawable = null;
		// The default icon is set first, so the view shows something while the real icon loads or
		// when none is found.
		if (view != null)
			view.setImageDrawable(getIconDrawable(context, defaultIcon));
		org.jupnp.model.meta.Icon icon = selectIcon(device);

		if (org.jupnp.model.meta.RemoteDevice.class.isInstance(device))
		{
			org.jupnp.model.meta.RemoteDevice rdevice = (org.jupnp.model.meta.RemoteDevice) device;
			if (icon != null)
			{
				URL absoluteIconURL = rdevice.normalizeURI(icon.getUri());
				// Without a view, the icon is downloaded and wrapped at once. With a view, the
				// load is handed to the views ImageLoader with the default as placeholder, and
				// null is returned because the view receives the image itself.
				if (view == null)
				{
					Bitmap bitmap = imageCache.downloadBitmap(absoluteIconURL.toString(), ImageLoader.LoadMode.SYSTEM_CACHED, -1, -1);
					drawable = new BitmapDrawable(context.getResources(), bitmap);
				}
				else
				{
					com.telleto.vivid.views.ImageLoader.getInstance().load(absoluteIconURL.toString(), view, getIconDrawable(context, defaultIcon));
					return null;
				}
			}
			else if (getManufacturer(device).startsWith("LG"))
			{
				drawable = context.getDrawable(R.drawable.lg_icon);
				if (view != null)
					view.setImageDrawable(drawable);
			}
		}
		else
		{
			// Local and other non-remote devices go through getDeviceBitmap; a null bitmap leaves
			// the default in place.
			Bitmap bitmap = getDeviceBitmap(context, device);
			if (bitmap != null)
			{
				drawable = new BitmapDrawable(context.getResources(), bitmap);
				if (drawable != null && view != null)
					view.setImageDrawable(drawable);
			}
		}
		return drawable;
	}

	public static byte[] bitmapToBytes(Bitmap albumArt, Bitmap.CompressFormat format)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 100; for PNG the quality argument has no effect because PNG is lossless.
		albumArt.compress(format, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Returns an empty string instead of null, so callers can call contains or startsWith
	 * directly. device.getDetails() must be non-null.
	 */
	static String getManufacturer(org.jupnp.model.meta.Device device)
	{
		String manufacturer = "";
		if (device.getDetails().getManufacturerDetails() == null)
			return manufacturer;
		if (device.getDetails().getManufacturerDetails().getManufacturer() != null)
			manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
		return manufacturer;
	}

	public static org.jupnp.model.meta.Icon selectIcon(org.jupnp.model.meta.Device device)
	{
		org.jupnp.model.meta.Icon toRet = null;
		if (device != null)
		{
			try
			{
				org.jupnp.model.meta.Icon[] icons = device.getIcons();
				// prefer a square png icon in this size order, else the first icon
				org.jupnp.model.meta.Icon candidate = null;
				// Example: with a 32x32 PNG and a 120x120 JPEG, sizes 48 through 256 find nothing
				// and 32 matches, so the PNG is chosen. With only the JPEG, no size matches and
				// icons[0] is returned. Any exception is reported and null is returned.
				for (int size : new int[]{48, 48, 64, 128, 256, 32, 16})
				{
					for (org.jupnp.model.meta.Icon icon : icons)
					{
						if (size == icon.getHeight() && size == icon.getWidth())
							if (icon.getMimeType().getSubtype().equals("png"))
							{
								candidate = icon;
								break;
							}
					}
					if (candidate != null)
						break;
				}
				if (candidate == null && icons.length > 0)
					candidate = icons[0];
				toRet = candidate;
			}
			catch (Exception e)
			{
				Analytics.reportException("application", e);
			}
		}
		return toRet;
	}

	/**
	 * Splits milliseconds into hours, minutes, seconds and milliseconds, with hours taken modulo
	 * 24. For example, 3723004 ms gives 3723 s and 62 min, printed "01:02:03.004", while 90000000
	 * ms (25 h) prints "01:00:00.000". duration must be non-null because it is unboxed.
	 */
	public static String formatDuration(Long duration)
	{
		// Calculate in seconds
		long seconds = duration / 1000;
		if (duration >= 1000)
			duration = duration % 1000;

		// Calculate in minutes
		long minutes = (seconds / 60);
		if (seconds >= 60)
			seconds = seconds % 60;

		// Calculate in hours
		long hours = (minutes / 60);
		if (minutes >= 60)
			minutes = minutes % 60;
		if (hours >= 24)
			hours = hours % 24;

		return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, duration);
	}

	public static void showMessage(Context context, int title, int message)
	{
		// Resolves both string ids and then goes through showDialog, so it shares the Toast
		// fallback while another dialog is open.
		CastUtils.showDialog(context, context.getString(title), context.getString(message));
	}

	public static void showUpgradeMessage(Context context)
	{
		CastUtils.showMessage(context, R.string.upgrade, R.string.message_upgrade);
	}

	/**
	 * Builds a mailto intent with subject and body filled from a fixed template, replacing empty
	 * fields with bracketed placeholders. deviceName and description must be non-null. If no
	 * activity can handle the intent, nothing happens and no feedback is given.
	 */
	public static void sendSupportEmail(Context context, String deviceName, String subjectPrefix, String description, DiagnosticInfo info)
	{
		String[] recipients = {"support@vendor.example"};
		CharSequence appLabel = context.getApplicationInfo().loadLabel(context.getPackageManager());
		String version = null;
		try
		{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		String subject = subjectPrefix + " " + appLabel;
		String body = String.format("Dear Support Team, \n\n I am experiencing issues casting from my android device to \n\n Device: %s \n\n Error: %s \n\n Version: %s \n %s \n\n Regards, \n[Your Name]\n",
				deviceName.isEmpty() ? "[Please specify the device name]" : deviceName,
				description.isEmpty() ? "[Your description]" : description,
				version.isEmpty() ? "[Unknown]" : version,
				info != null ? info.toString() : "");
		// SENDTO with a bare mailto: URI limits the choice to email apps; recipients travel in the
		// EXTRA_EMAIL extra instead of the URI.
		Intent intent = new Intent("android.intent.action.SENDTO");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra("android.intent.extra.EMAIL", recipients);
		intent.putExtra("android.intent.extra.SUBJECT", subject);
		intent.putExtra("android.intent.extra.TEXT", body);
		if (intent.resolveActivity(context.getPackageManager()) != null)
		{
			context.startActivity(intent);
		}
	}

	/**
	 * The parser must be on a START_TAG, or require throws. The whole subtree is consumed and the
	 * parser is left on the matching END_TAG. For <a><b/></a>, depth goes 1, 2 at <b>, 1 at </b>,
	 * 0 at </a>.
	 */
	public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, null, null);
		int depth = 1;
		while (depth > 0)
		{
			switch (parser.next())
			{
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	/**
	 * Returns the dialog unshown and without buttons. A null title falls back to the app name.
	 */
	public static AlertDialog createDialog(Context context, String title, String message)
	{
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(title != null ? title : context.getString(R.string.app_name));
		dialog.setIcon(R.drawable.appicon48);
		dialog.setMessage(message);
		return dialog;
	}

	public static void initialize()
	{
	}

	public static boolean isEmptyString(String str)
	{
		return TextUtils.isEmpty(str);
	}

	/**
	 * Heuristic in which any one test is enough: an http or www prefix, any ':', a "com" ending,
	 * or the first '.' at the last position. For example, "example.com" and "c:\x" give true,
	 * "song.mp3" gives false (4 is not > 6), and an empty string gives true since -1 > -2.
	 */
	public static boolean looksLikeUrl(String path)
	{
		if (path == null)
			return false;
		int index = path.indexOf(".");
		return path.startsWith("http") || path.contains(":") || path.startsWith("www") || path.endsWith("com") || index > path.length() - 2;
	}

	public static boolean isMediaFormat(String ext)
	{
		// Exact, case-sensitive match on a bare extension, so "MP4" or ".mp4" give false; null
		// throws.
		return ext.equals("mp4") || ext.equals("m4v") || ext.equals("mp3") || ext.equals("aac") || ext.equals("mpeg");
	}

	// brute force it
	public static String normalizeUrl(String url)
	{
		if (url == null)
			return null;
		try
		{
			String fixedUrl = url.trim();
			if (fixedUrl.indexOf("://") == 0)
			{
				return "http" + fixedUrl;
			}
			else
			{
				int index = fixedUrl.indexOf(":");
				if (index == -1 || index > 6)
					return "http://" + fixedUrl;
				URI uri = new URI(fixedUrl);
				if (uri.getScheme() == null)
					uri = new URI("http", null, uri.getHost(), uri.getPort(), uri.getRawPath(), uri.getRawQuery(), uri.getRawFragment());
				return uri.toString();
			}
		}
		catch (java.net.URISyntaxException ignored)
		{
		}
		return url;
	}

	public static String getReferrerUrl(Activity activity)
	{
		String referrer = "Unknown";
		try
		{
			// Activity.getReferrer exists from API 22. Older versions, a missing referrer or an
			// error give "Unknown".
			if (Build.VERSION.SDK_INT >= 22 && activity.getReferrer() != null)
			{
				Uri referrerUri = activity.getReferrer();
				referrer = referrerUri.toString();
			}
		}
		catch (Exception e)
		{
			Analytics.reportException("application", e);
		}
		return referrer;
	}

	/**
	 * Local items carry their own MIME type. Other items use the first resource's protocol info,
	 * which must exist or this throws.
	 */
	public static org.jupnp.util.MimeType getMimeType(org.jupnp.support.model.item.Item item)
	{
		if (item == null)
			return null;
		if (LocalMediaItem.class.isInstance(item))
			return ((LocalMediaItem) item).getMimeType();
		return item.getFirstResource().getProtocolInfo().getContentFormatMimeType();
	}

	/**
	 * Plays the first audio or video resource (or one lacking type info), else the first
	 * resource's value. The whole item is passed as DIDL XML in the "metadata" extra. Only when
	 * serialization fails or is empty are separate title and thumbUrl extras used. Returns null
	 * when no url is found.
	 */
	public static Intent createPlayIntent(Activity activity, org.jupnp.support.model.item.Item item)
	{
		Intent intent = null;
		String url = findResourceByType(item, new String[]{"audio", "video"});
		if (url == null)
			url = item.getFirstResource().getValue();
		if (url != null)
		{
			String json;
			try
			{
				json = CastUtils.toDidlString(item);
			}
			catch (Exception e)
			{
				json = null;
				e.printStackTrace();
			}
			intent = new Intent(activity, MediaPlayerActivity.class);
			intent.setData(Uri.parse(url));
			// The mimeType extra always comes from the first resource, even when url came from a
			// later audio or video resource.
			org.jupnp.util.MimeType mime = item.getFirstResource().getProtocolInfo().getContentFormatMimeType();
			intent.putExtra("mimeType", mime.toString());
			// downloadDisabled is true when the item's refID equals "PlayTo" ignoring case.
			intent.putExtra("downloadDisabled", "PlayTo".equalsIgnoreCase(item.getRefID()));
			if (json == null || json.length() == 0)
			{
				intent.putExtra("title", item.getTitle());
				URI thumb = item.getFirstPropertyValue(org.jupnp.support.model.DIDLObject.Property.UPNP.ICON.class);
				if (thumb == null)
					thumb = item.getFirstPropertyValue(org.jupnp.support.model.DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
				if (thumb != null)
				{
					intent.putExtra("thumbUrl", thumb.toString());
				}
				else
				{
					url = findResourceByType(item, new String[]{"image"});
					if (url != null)
						intent.putExtra("thumbUrl", url);
				}
			}
			else
				intent.putExtra("metadata", json);
		}
		return intent;
	}

	public static long parseTimeString(String timeString)
	{
		// Blank or null input gives 0; other text goes to ModelUtil.fromTimeString, whose
		// exceptions propagate to the caller.
		return org.apache.commons.lang3.StringUtils.isBlank(timeString) ? 0 : ModelUtil.fromTimeString(timeString);
	}

	/**
	 * Prefers upnp:icon over albumArtURI and resolves it through the playlist. If resolving
	 * throws, the raw URI text is returned; a null item or no thumbnail gives null.
	 */
	public static String getThumbnailUrl(org.jupnp.support.model.item.Item item)
	{
		if (item == null)
			return null;
		String toRet = null;
		URI thumb = item.getFirstPropertyValue(org.jupnp.support.model.DIDLObject.Property.UPNP.ICON.class);
		if (thumb == null)
			thumb = item.getFirstPropertyValue(org.jupnp.support.model.DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
		try
		{
			toRet = thumb != null ? MediaPlaylist.getInstance().resolve(thumb.toString(), null) : null;
		}
		catch (Exception e)
		{
			toRet = thumb.toString();
		}
		return toRet;
	}

	public static String getMetadataJson(org.jupnp.support.model.DIDLObject item)
	{
		return mapToJson(getMetadata(item));
	}

	/**
	 * Adds CAPTIONINFOEX and CAPTIONINFO with one shared sec:type=srt list, and only when
	 * CAPTIONINFOEX is absent, so repeated calls add nothing. An invalid URI throws before either
	 * property is added.
	 */
	public static void addCaptionProperties(org.jupnp.support.model.DIDLObject item, String subtitleUri)
	{
		try
		{
			if (!item.hasProperty(org.jupnp.support.model.DIDLObject.Property.SEC.CAPTIONINFOEX.class))
			{
				List<org.jupnp.support.model.DIDLObject.Property<org.jupnp.support.model.DIDLAttribute>> dlnaMeta = new ArrayList<org.jupnp.support.model.DIDLObject.Property<org.jupnp.support.model.DIDLAttribute>>();
				dlnaMeta.add(new org.jupnp.support.model.DIDLObject.Property.SEC.TYPE(new org.jupnp.support.model.DIDLAttribute("http://www.sec.co.kr/", "sec", "srt")));
				item.addProperty(new org.jupnp.support.model.DIDLObject.Property.SEC.CAPTIONINFOEX(new URI(subtitleUri), dlnaMeta));
				item.addProperty(new org.jupnp.support.model.DIDLObject.Property.SEC.CAPTIONINFO(new URI(subtitleUri), dlnaMeta));
				for (org.jupnp.support.model.Res resource : item.getResources())
				{
				}
			}
		}
		catch (URISyntaxException ignored)
		{
			ignored.printStackTrace();
		}
	}

	public static void putMetadata(org.jupnp.support.model.DIDLObject didlObject, Map<String, String> opts)
	{
		// A later call with an equal object replaces the earlier map.
		metadataCache.put(didlObject, opts);
	}

	/**
	 * Reads only CAPTIONINFOEX, the property that both the parser and addCaptionProperties set.
	 * Returns null when it is absent or unreadable.
	 */
	public static String getSubtitleUrl(org.jupnp.support.model.DIDLObject item)
	{
		try
		{
			org.jupnp.support.model.DIDLObject.Property.SEC.CAPTIONINFOEX prop = (org.jupnp.support.model.DIDLObject.Property.SEC.CAPTIONINFOEX) item.getFirstProperty(org.jupnp.support.model.DIDLObject.Property.SEC.CAPTIONINFOEX.class);
			if (prop != null)
				return prop.getValue().toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static Map<String, String> getMetadata(org.jupnp.support.model.DIDLObject didlObject)
	{
		// Null for objects never passed to putMetadata.
		Map<String, String> toRet = metadataCache.get(didlObject);
		return toRet;
	}

	/**
	 * Wraps the single item in a DIDLContent and generates XML through DidlParser, so the subtitle
	 * attributes are written too. A missing parent id is set to "Recent" on the caller's own item.
	 * Returns null on failure, which createPlayIntent treats as having no metadata.
	 */
	public static String toDidlString(org.jupnp.support.model.item.Item item)
	{
		String didl = null;
		try
		{
			if (item.getParentID() == null)
				item.setParentID("Recent");
			org.jupnp.support.model.DIDLContent items = new org.jupnp.support.model.DIDLContent();
			items.addItem(item);
			DidlParser parser = new DidlParser();
			didl = parser.generate(items).toString();
		}
		catch (Exception e)
		{
			logger.severe(e.getMessage());
		}
		return didl;
	}

	public static org.jupnp.support.model.ProtocolInfo findProtocolInfo(org.jupnp.support.model.DIDLObject didlObject, String url)
	{
		for (org.jupnp.support.model.Res resource : didlObject.getResources())
		{
			if (resource.getValue().endsWith(url))
				return resource.getProtocolInfo();
		}
		return ((org.jupnp.support.model.Res) didlObject.getResources().get(0)).getProtocolInfo();
	}

	public static void addVideoResource(org.jupnp.support.model.item.Item item, String url, String thumb, org.jupnp.util.MimeType mime, String subtitle)
	{
		// Defaults to video/mp4 when mime is null; size -1 means unknown and skips setSize.
		org.jupnp.util.MimeType derivedMime = mime == null ? org.jupnp.util.MimeType.valueOf("video/mp4") : mime;
		addMediaResource(item, url, thumb, derivedMime, -1, null, null, subtitle);
	}

	public static void addAudioResource(org.jupnp.support.model.item.Item item, String url, String thumb, org.jupnp.util.MimeType mime)
	{
		org.jupnp.util.MimeType derivedMime = mime == null ? org.jupnp.util.MimeType.valueOf("audio/mpeg") : mime;
		addMediaResource(item, url, thumb, derivedMime, -1, null, null, null);
	}

	public static void addImageResource(org.jupnp.support.model.item.Item item, String url, String thumb, org.jupnp.util.MimeType mime)
	{
		org.jupnp.util.MimeType mimeDerived = mime == null ? org.jupnp.util.MimeType.valueOf("image/jpeg") : mime;
		addMediaResource(item, url, thumb, mimeDerived, -1, null, null, null);
	}

	/**
	 * Adds the main resource and, when a thumbnail is given, the albumArtURI and icon properties
	 * plus a JPEG thumbnail resource. The DLNA profile comes from the item class and the
	 * case-sensitive MIME subtype; an unmatched subtype gets a generic http-get protocol info
	 * instead. Any exception is reported and swallowed, so the item may keep resources added
	 * before the failure.
	 */
	public static void addMediaResource(org.jupnp.support.model.item.Item item, final String url, final String thumb, org.jupnp.util.MimeType mime, long size, String duration, String res, String subtitle)
	{
		try
		{
			org.jupnp.support.model.dlna.DLNAProfiles profile = null;
			final String suffix = url.contains("/proxy/") ? "/DLNA" : "";
			MediaResource resource = new MediaResource()
			{
				@Override
				public String getValue()
				{
					return url + suffix;
				}
			};

			// For example, a VideoItem with video/x-matroska gets MATROSKA, while video/webm
			// matches no branch and falls to the generic info below.
			if (org.jupnp.support.model.item.VideoItem.class.isInstance(item))
			{
				if (mime.getSubtype().equals("mp4"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.AVC_MP4_BL_L3L_SD_AAC;
				}
				else if (mime.getSubtype().equals("m4v"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.AVC_MP4_BL_L3L_SD_AAC;
				}
				else if (mime.getSubtype().equals("x-ms-wmv"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.WMVHIGH_FULL;
				}
				else if (mime.getSubtype().equals("x-msvideo"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.WMVHIGH_FULL;
				}
				else if (mime.getSubtype().equals("x-matroska"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.MATROSKA;
				}
				else if (mime.getSubtype().equals("x-mkv"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.MATROSKA;
				}
				else if (mime.getSubtype().equals("vnd.dlna.mpeg-tts"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.AVC_TS_HD_24_AC3_ISO;
				}
				else if (mime.getSubtype().equals("x-ms-asf"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.MPEG4_P2_ASF_SP_G726;
				}
				else if (mime.getSubtype().equals("mpeg"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.MPEG1;
				}
				else if (mime.getSubtype().equals("divx"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.DIVX;
				}
				else if (mime.getSubtype().equals("avi"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.AVI;
				}
				// Video resources take duration and resolution, images only resolution, audio only
				// duration. Null arguments leave those fields unset.
				resource.setDuration(duration);
				resource.setResolution(res);
			}
			else if (org.jupnp.support.model.item.ImageItem.class.isInstance(item))
			{
				if (mime.getSubtype().equals("jpeg") || mime.getSubtype().equals("jpg"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.JPEG_MED;
				}
				else if (mime.getSubtype().equals("png"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.PNG_LRG;
				}
				resource.setResolution(res);
			}
			else if (org.jupnp.support.model.item.AudioItem.class.isInstance(item))
			{
				if (mime.getSubtype().equals("mp3"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.MP3;
				}
				else if (mime.getSubtype().equals("3gpp"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.AMR_WBplus;
				}
				else if (mime.getSubtype().equals("3gpp"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.AMR_WBplus;
				}
				else if (mime.getSubtype().equals("vnd.dlna.adts"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.AAC_ADTS;
				}
				else if (mime.getSubtype().equals("x-sony-oma"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.ATRAC3;
				}
				else if (mime.getSubtype().equals("vnd.dolby.dd-raw"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.AC3;
				}
				else if (mime.getSubtype().equals("L16"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.LPCM;
				}
				else if (mime.getSubtype().equals("mp4"))
				{
					profile = org.jupnp.support.model.dlna.DLNAProfiles.AAC_ISO;
				}
				resource.setDuration(duration);
			}

			// Every resource gets DLNA.ORG_OP with time and range seek, while the streaming flags
			// are added for everything but images.
			EnumMap<org.jupnp.support.model.dlna.DLNAAttribute.Type, org.jupnp.support.model.dlna.DLNAAttribute<?>> af = new EnumMap<org.jupnp.support.model.dlna.DLNAAttribute.Type, org.jupnp.support.model.dlna.DLNAAttribute<?>>(org.jupnp.support.model.dlna.DLNAAttribute.Type.class);
			org.jupnp.support.model.dlna.DLNAOperationsAttribute opParams = new org.jupnp.support.model.dlna.DLNAOperationsAttribute(org.jupnp.support.model.dlna.DLNAOperations.TIMESEEK, org.jupnp.support.model.dlna.DLNAOperations.RANGE);
			af.put(org.jupnp.support.model.dlna.DLNAAttribute.Type.DLNA_ORG_OP, opParams);
			org.jupnp.support.model.dlna.DLNAFlagsAttribute flags;
			if (!org.jupnp.support.model.item.ImageItem.class.isInstance(item))
			{
				flags = new org.jupnp.support.model.dlna.DLNAFlagsAttribute(org.jupnp.support.model.dlna.DLNAFlags.DLNA_V15
						, org.jupnp.support.model.dlna.DLNAFlags.CONNECTION_STALL
						, org.jupnp.support.model.dlna.DLNAFlags.STREAMING_TRANSFER_MODE
						, org.jupnp.support.model.dlna.DLNAFlags.BYTE_BASED_SEEK
						, org.jupnp.support.model.dlna.DLNAFlags.TIME_BASED_SEEK
						, org.jupnp.support.model.dlna.DLNAFlags.BACKGROUND_TRANSFERT_MODE
				);
				af.put(org.jupnp.support.model.dlna.DLNAAttribute.Type.DLNA_ORG_FLAGS, flags);
			}

			resource.setProtocolInfo(
					profile != null ?
							new org.jupnp.support.model.dlna.DLNAProtocolInfo(profile, af) :
							new org.jupnp.support.model.dlna.DLNAProtocolInfo(org.jupnp.support.model.Protocol.HTTP_GET, "*", mime.toString(), af));
			// "public" lands in the subtitle field and DidlParser writes it as sec:URIType. The
			// title "srt" and the uri below become pv:subtitleFileType and pv:subtitleFileUri.
			resource.setSubtitle("public");
			if (size != -1)
			{
				resource.setSize(size);
			}
			if (subtitle != null)
			{
				try
				{
					resource.setTitle("srt");
					// A bad subtitle URI is logged and skipped, and the resource is still added
					// without it.
					resource.setUri(new URI(subtitle));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			item.addResource(resource);
			// Both thumbnail properties point at one URI. Invalid thumb text throws here, jumping
			// to the outer catch after the main resource is already on the item.
			if (thumb != null && thumb.length() != 0)
			{
				URI uri = new URI(thumb);
				item.addProperty(new org.jupnp.support.model.DIDLObject.Property.UPNP.ALBUM_ART_URI(uri));
				item.addProperty(new org.jupnp.support.model.DIDLObject.Property.UPNP.ICON(uri));
				org.jupnp.support.model.Res thumbResource = new org.jupnp.support.model.Res()
				{
					@Override
					public String getValue()
					{
						return thumb;
					}
				};
				// The thumbnail resource always advertises image/jpeg with a fixed DLNA parameter
				// string, whatever format the thumb really has.
				thumbResource.setProtocolInfo(new org.jupnp.support.model.ProtocolInfo(org.jupnp.support.model.Protocol.HTTP_GET, "*", "image/jpeg", "DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=00;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000"));
				item.addResource(thumbResource);
			}
			org.jupnp.support.model.Res rawResource = new org.jupnp.support.model.Res()
			{
				@Override
				public String getValue()
				{
					return url;
				}
			};
			rawResource.setProtocolInfo(new org.jupnp.support.model.ProtocolInfo(org.jupnp.support.model.Protocol.HTTP_GET, "*", mime.toString(), "*"));
			if (size != -1)
			{
				rawResource.setSize(size);
			}
			rawResource.setDuration(duration);
			rawResource.setResolution(res);
		}
		catch (Exception e)
		{
			Analytics.reportException("application", e);
		}
	}

	/**
	 * Dispatches on the top-level MIME type: image becomes a photo item, video or application a
	 * video item, audio an audio item. Anything else logs a warning and returns null. For example,
	 * application/octet-stream from detectMimeType yields a video item with the generic protocol
	 * info.
	 */
	public static org.jupnp.support.model.item.Item createMediaItemForType(String url, String title, String thumb, org.jupnp.util.MimeType mime)
	{
		org.jupnp.support.model.item.Item item = null;
		String ctype = mime.getType();
		if (ctype.equalsIgnoreCase("image"))
		{
			item = CastUtils.createPhotoItem(url, title, thumb, mime);
		}
		else if (ctype.equalsIgnoreCase("video") || ctype.equalsIgnoreCase("application"))
		{
			item = CastUtils.createVideoItem(url, title, thumb, mime, null);
		}
		else if (ctype.equalsIgnoreCase("audio"))
		{
			item = CastUtils.createAudioItem(url, title, thumb, mime);
		}
		else
		{
			logger.warning("Unsupported direct streaming media type");
		}
		return item;
	}

	/**
	 * Returns the first resource, in order, that lacks protocol or MIME info or whose top-level
	 * type matches one of requestedTypes ignoring case, so a typeless resource early in the list
	 * wins over a later match. Returns null when none qualifies.
	 */
	public static String findResourceByType(org.jupnp.support.model.item.Item item, String[] requestedTypes)
	{
		for (org.jupnp.support.model.Res resource : item.getResources())
		{
			org.jupnp.support.model.ProtocolInfo protocol = resource.getProtocolInfo();
			if (protocol == null)
				return resource.getValue();
			org.jupnp.util.MimeType minfo = protocol.getContentFormatMimeType();
			if (minfo == null)
				return resource.getValue();
			for (String type : requestedTypes)
			{
				if (minfo.getType().equalsIgnoreCase(type))
					return resource.getValue();
			}
		}
		return null;
	}

	/**
	 * When a '?' appears after position 0, the text before it is parsed; otherwise the text after
	 * the last '/'. For example, "42?x=1" gives 42 and "/items/17" gives 17. Any failure,
	 * including null input, gives 0.
	 */
	public static int parseTrailingId(String param)
	{
		try
		{
			int index = param.indexOf('?');
			String param2 = "";
			if (index > 0)
				param2 = param.substring(0, index);
			else
			{
				index = param.lastIndexOf('/');
				if (index > 0)
				{
					param2 = param.substring(index + 1);
				}
				else
					param2 = param;
			}
			return Integer.parseInt(param2);
		}
		catch (Exception e)
		{
			// ignoring
		}
		return 0;
	}
}
