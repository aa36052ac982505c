/*
 * Encodes a list of location payloads into one printable string in the polyline scheme. Each point
 * adds six signed deltas, in this order: latitude, longitude, start time, speed, accuracy and
 * altitude. Each delta is taken against the previous point, and appendEncodedValue writes each one
 * as 5-bit character chunks. An empty list gives an empty string.
 */
package com.dorribex.lib.request;

import com.dorribex.lib.location.payload.LocationPayload;

import java.util.List;

public class PolylineEncoder {

    /**
     * Encodes the locations in the polyline format, as deltas of latitude, longitude,
     * time, speed, accuracy and altitude.
     */
    @SuppressWarnings("ALL")
    public static String encodePolyline(List<LocationPayload> locationPayloadList) {
        long prevLat = 0;
        long prevLng = 0;
        long prevTime = 0;
        long prevSpeed = 0;
        long prevAccuracy = 0;
        long prevAltitude = 0;

        StringBuffer encodedString = new StringBuffer();

        int len = locationPayloadList.size();
        for (int i = 0; i < len; i++) {
            LocationPayload coordinate = locationPayloadList.get(i);
            //round to 5 decimal places
            long lat = Math.round(coordinate.getLatitude() * 1e5);
            long lng = Math.round(coordinate.getLongitude() * 1e5);
            // startedAt is turned into a long so the time can be delta-encoded like the other
            // fields.
            long time = Long.valueOf(coordinate.getStartedAt());
            long speed = Math.round(coordinate.getSpeed());
            long accuracy = Math.round(coordinate.getAccuracy());
            long altitude = Math.round(coordinate.getAltitude());

            //delta
            long lngDelta = lng - prevLng;
            long latDelta = lat - prevLat;
            long timeDelta = time - prevTime;
            long speedDelta = speed - prevSpeed;
            long accuracyDelta = accuracy - prevAccuracy;
            long altitudeDelta = altitude - prevAltitude;

            //encode points
            appendEncodedValue(latDelta, encodedString);
            // Every point writes these six values in this fixed order, and a reader must consume
            // them in the same order.
            appendEncodedValue(lngDelta, encodedString);
            appendEncodedValue(timeDelta, encodedString);
            appendEncodedValue(speedDelta, encodedString);
            appendEncodedValue(accuracyDelta, encodedString);
            appendEncodedValue(altitudeDelta, encodedString);

            // The previous values change only after encoding. So the first point is encoded
            // against zero, as absolute values, and each later point as the difference from the
            // one before.
            prevLat = lat;
            prevLng = lng;
            prevTime = time;
            prevSpeed = speed;
            prevAccuracy = accuracy;
            prevAltitude = altitude;
        }

        return encodedString.toString();
    }

    private static void appendEncodedValue(long value, StringBuffer appendTo) {
        // Zigzag step that moves the sign into the lowest bit: 3 becomes 6, and -3 becomes ~(-6) =
        // 5.
        value = (value < 0) ? ~(value << 1) : (value << 1);

        //breaking out the 5 bit chunks
        while (value >= 0x20) {
            appendTo.append(Character.toChars((int) ((0x20 | (value & 0x1f)) + 63)));
            value >>= 5;
        }

        //add the final chunk
        appendTo.append(Character.toChars((int) (value + 63)));
    }

}
