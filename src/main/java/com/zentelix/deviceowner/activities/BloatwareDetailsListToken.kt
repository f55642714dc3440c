/*
 * Gson type token that keeps the generic type ArrayList<BloatwareDetails> for deserialisation.
 */
package com.zentelix.deviceowner.activities

import com.google.gson.reflect.TypeToken
import com.zentelix.deviceowner.models.BloatwareDetails

import java.util.ArrayList

class BloatwareDetailsListToken : TypeToken<ArrayList<BloatwareDetails>>()
