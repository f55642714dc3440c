/*
 * Gives Gson the full ArrayList<BloatwareDetails> type for parsing saved JSON lists.
 */
package com.zentelix.deviceowner

import com.google.gson.reflect.TypeToken
import com.zentelix.deviceowner.models.BloatwareDetails

import java.util.ArrayList

class BloatwareListTypeToken : TypeToken<ArrayList<BloatwareDetails>?>()
