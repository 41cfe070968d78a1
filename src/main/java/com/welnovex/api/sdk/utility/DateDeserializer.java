/*
 * Gson adapter that turns date strings of the form /Date(millis+offset)/ into java.util.Date
 * objects.
 */
package com.welnovex.api.sdk.utility;

import android.annotation.SuppressLint;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Pattern;

public class DateDeserializer implements JsonDeserializer<Date> {
	@SuppressLint("UseValueOf")
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		final Pattern pattern = Pattern.compile("\\/(Date\\((.*?)(\\+.*)?\\))\\/");
		
		// replaceAll keeps only group 2, the millisecond count: "/Date(1400000000000+0800)/"
		// becomes "1400000000000", and the offset in group 3 is dropped, so the Date comes
		// straight from epoch milliseconds. A string that does not match passes through unchanged,
		// and parsing it as a Long then throws NumberFormatException.
		String millis = pattern.matcher(json.getAsJsonPrimitive().getAsString()).replaceAll("$2");
		return new Date(new Long(millis));
	}
}
