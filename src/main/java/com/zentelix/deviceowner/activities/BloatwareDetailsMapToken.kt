/*
 * Gson type token that keeps the type HashMap<String, BloatwareDetails> for deserialisation.
 */
package com.zentelix.deviceowner.activities

import com.google.gson.reflect.TypeToken
import com.zentelix.deviceowner.models.BloatwareDetails

import java.util.HashMap

class BloatwareDetailsMapToken :
    TypeToken<HashMap<String, BloatwareDetails>>()
