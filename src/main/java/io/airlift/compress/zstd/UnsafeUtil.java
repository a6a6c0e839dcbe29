/*
 * Provides an Unsafe-style memory accessor that works only on byte arrays. Callers pass a base
 * object and an offset that includes ARRAY_BYTE_BASE_OFFSET. Each accessor checks that the base is
 * a byte[], subtracts that constant to get an index, then reads or writes through little-endian
 * VarHandle views or System.arraycopy.
 */
package io.airlift.compress.zstd;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

final class UnsafeUtil
{
    /**
     * Offsets given to ArrayAccess must already include this value; for example, offset 20 maps to
     * array index 4.
     */
    public static final int ARRAY_BYTE_BASE_OFFSET = 16;

    /**
     * The accessor has no instance fields, so this single shared instance serves all callers.
     */
    public static final ArrayAccess UNSAFE = new ArrayAccess();

    private UnsafeUtil() {}

    static final class ArrayAccess
    {
        /**
         * Multi-byte values are little-endian whatever the platform byte order, and indexes past
         * the array end throw IndexOutOfBoundsException.
         */
        private static final VarHandle SHORT = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);
        private static final VarHandle INT = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
        private static final VarHandle LONG = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

        private static byte[] array(Object base)
        {
            // A null base also fails here, because instanceof is false for null.
            if (!(base instanceof byte[])) {
                throw new IllegalArgumentException("only byte arrays are supported");
            }
            return (byte[]) base;
        }

        // Converts an Unsafe-style address (base offset included) into a plain array index
        private static int index(long offset)
        {
            // toIntExact throws ArithmeticException when the difference leaves int range rather
            // than wrapping, and a negative result then fails as an array index.
            return Math.toIntExact(offset - ARRAY_BYTE_BASE_OFFSET);
        }

        public byte getByte(Object base, long offset)
        {
            return array(base)[index(offset)];
        }

        public void putByte(Object base, long offset, byte value)
        {
            array(base)[index(offset)] = value;
        }

        public short getShort(Object base, long offset)
        {
            // For example, bytes 0x34 then 0x12 at the index read back as 0x1234.
            return (short) SHORT.get(array(base), index(offset));
        }

        public void putShort(Object base, long offset, short value)
        {
            SHORT.set(array(base), index(offset), value);
        }

        public int getInt(Object base, long offset)
        {
            return (int) INT.get(array(base), index(offset));
        }

        public void putInt(Object base, long offset, int value)
        {
            INT.set(array(base), index(offset), value);
        }

        public long getLong(Object base, long offset)
        {
            return (long) LONG.get(array(base), index(offset));
        }

        public void putLong(Object base, long offset, long value)
        {
            LONG.set(array(base), index(offset), value);
        }

        public void copyMemory(Object srcBase, long srcOffset, Object destBase, long destOffset, long bytes)
        {
            // arraycopy bounds-checks both ranges, and overlapping ranges in one array copy as if
            // through a temporary buffer.
            System.arraycopy(array(srcBase), index(srcOffset), array(destBase), index(destOffset), Math.toIntExact(bytes));
        }
    }
}
