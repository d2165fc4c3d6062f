/*
 * Turns a push notification payload into a PushInfo message, or null.
 */
package com.alnoVo.Receiver;

import android.util.Base64;

import com.proto.message.PushProtocol;

public class PushReceiver {
    /** A notification payload is the Base64 of a PushInfo message; null when it isn't one. */
    public static PushProtocol.PushInfo parse(String payload) {
        try {
            PushProtocol.PushInfo info = PushProtocol.PushInfo.parseFrom(Base64.decode(payload, Base64.DEFAULT));
            // A message without its type field is rejected too, as is any payload whose decoding
            // or parsing throws.
            return info.hasType() ? info : null;
        } catch (Exception e) {
            return null;
        }
    }
}
