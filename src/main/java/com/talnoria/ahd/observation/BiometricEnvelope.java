/*
 * Turns a media type, a biometric kind, an encoding and an enrollment result into one
 * caret-separated descriptor. The constructor keeps each enum default when its argument is null
 * and builds the status text up front. encode() then joins a fixed prefix, the enum constant names
 * and that status.
 */
package com.talnoria.ahd.observation;

public class BiometricEnvelope {
    public enum Encoding
    {
        A, Hex, Base64;
    }

    public enum BiometricKind
    {
        NONE, VOICE, FINGER_SCAN, BTLE_UDS;
    }

    public  enum MediaType
    {
        application, audio, image, model, text, video, multipart;
    }

    private MediaType mediaType =  MediaType.text;
    private BiometricKind genre = BiometricKind.NONE;
    private Encoding encoding = Encoding.A;
    private String status = "";

    public BiometricEnvelope(MediaType mediaType, BiometricKind genre, Encoding encoding, boolean enrollPass, int enrollStatus) {
        if (mediaType != null) {
            this.mediaType = mediaType;
        }
        if (genre != null) {
            this.genre = genre;
        }
        if (encoding != null) {
            this.encoding = encoding;
        }
        if (enrollPass) {
            this.status = "PASS:";
        } else {
            this.status = "FAIL:";
        }
        // A space goes before the number, so enrollPass false with enrollStatus 3 gives "FAIL: 3".
        this.status += " " + Integer.toString(enrollStatus);
    }

    /**
     * Package-private. The fields are only written in the constructor, so every call returns the
     * same text. Renaming an enum constant changes the output, because name() is used.
     */
    String encode() {
        String stringBuilder = "ACME-mOXP" +
                "^" +
                this.mediaType.name() +
                "^" +
                this.genre.name() +
                "^" +
                this.encoding.name() +
                "^" +
                this.status;
        return stringBuilder;
    }
}
