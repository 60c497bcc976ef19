/*
 * Converts Date values to and from JSON strings for Gson. Writing always uses the US medium
 * date-time format. Reading tries the default-locale medium format, then a 12- or 24-hour US
 * pattern, then ISO 8601, and throws only when all of them fail. FACTORY lets a Gson builder
 * register the adapter.
 */
package com.cylara.mobiaudit.util.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gson adapter for Date that tries several formats when parsing and writes dates in the US
 * medium date-time format.
 */
public final class DateTypeAdapter extends TypeAdapter<Date> {

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Matches the exact Date class only; returning null for other types, subclasses
            // included, lets Gson consult other factories.
            return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new DateTypeAdapter() : null;
        }
    };

    private final DateFormat usDateTimeFormat;
    private final DateFormat fallbackDateFormat;

    private final DateFormat dateFormat;

    private final DateFormat amPmDateFormat;

    public DateTypeAdapter() {
        this.usDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);
        this.dateFormat = new SimpleDateFormat("MMM d, y HH:mm:ss", Locale.US);
        this.amPmDateFormat = new SimpleDateFormat("MMM d, y h:mm:ss a", Locale.US);
        // Uses the device's default locale, so which strings this first attempt accepts depends on
        // the device.
        this.fallbackDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return deserializeToDate(in.nextString());
    }

    /**
     * Synchronized because DateFormat instances are not thread-safe, and one adapter shares all
     * four of them.
     */
    private synchronized Date deserializeToDate(String json) {
        try {
            return fallbackDateFormat.parse(json);
        } catch (ParseException ignored) {
        }
        try {
            // The check is case-sensitive. A string containing uppercase AM or PM goes to the
            // h:mm:ss a pattern, and any other string goes to the 24-hour pattern. A failure there
            // falls through to ISO 8601.
            if (json.contains("AM") || json.contains("PM")) {
                return amPmDateFormat.parse(json);
            }
            return dateFormat.parse(json);
        } catch (ParseException e) {
            try {
                return ISO8601Utils.parse(json, new ParsePosition(0));
            } catch (ParseException isoException) {
                // The unparsed string becomes the exception message, with the ISO 8601 error as
                // the cause.
                throw new JsonSyntaxException(json, isoException);
            }
        }
    }

    @Override
    public synchronized void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(usDateTimeFormat.format(value));
        }
    }
}
