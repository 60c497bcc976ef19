package com.cylara.mobiaudit.util.stream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * ObjectOutputStream that writes no stream header; it resets the stream's cached object handles
 * in its place.
 */
public class ResettableObjectOutputStream extends ObjectOutputStream {

    /**
     * Each stream built this way writes no header, so a reader must already be positioned past
     * one, for example an ObjectInputStream fed output appended to an existing stream.
     */
    public ResettableObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeStreamHeader() throws IOException {
        reset();
    }

}
