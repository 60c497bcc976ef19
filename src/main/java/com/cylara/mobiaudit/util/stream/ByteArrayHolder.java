package com.cylara.mobiaudit.util.stream;

import java.io.Serializable;

/**
 * Serializable wrapper around a byte array.
 */
public class ByteArrayHolder implements Serializable {
    /**
     * Public and mutable; may be null when built with the no-argument constructor.
     */
    public byte[] data;

    public ByteArrayHolder() {

    }

    public ByteArrayHolder(byte[] data) {
        this.data = data;
    }
}
