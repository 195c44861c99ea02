package com.telleto.vivid.activities;

import android.app.Activity;

public class MediaPlayerActivity extends Activity {
}
