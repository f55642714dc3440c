/*
 * Gives Gson the full HashMap<String, BloatwareDetails> type for parsing saved JSON maps.
 */
package com.zentelix.deviceowner

import com.google.gson.reflect.TypeToken
import com.zentelix.deviceowner.models.BloatwareDetails

import java.util.HashMap

class BloatwareMapTypeToken : TypeToken<HashMap<String?, BloatwareDetails?>?>()
