/*
 * Carries the generic `ArrayList<ImageItem?>` type so Gson can rebuild the captured-image list
 * from JSON.
 */
package com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis

import app.diagnosis.ImageItem
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

internal class CaptureListTypeToken : TypeToken<ArrayList<ImageItem?>?>()
