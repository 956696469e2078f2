package fr.m2m.hal;

import java.nio.ByteBuffer;

public interface IFrame
{
    /** The bytes [offset, offset + length) of the frame, big-endian; index 0 of the view is offset. */
    ByteBuffer getBufferView(int offset, int length);
}
