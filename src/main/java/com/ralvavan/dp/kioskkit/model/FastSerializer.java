/*
 * Converts objects to and from byte arrays with the FST serialization library, using one
 * FSTConfiguration shared by every call and built once in the static initializer. Each direction
 * wraps the bytes in an in-memory stream and returns null for null input. When an exception is
 * caught, it prints the stack trace and returns null instead of throwing.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.zave.ZavePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

public class FastSerializer
{

    private static FSTConfiguration conf;

    static
    {
        conf = FSTConfiguration.createDefaultConfiguration();
        // Registering ZavePart lets FST write a short class id instead of the full class name;
        // writer and reader need the same registrations for the bytes to decode.
        conf.registerClass(ZavePart.class);
    }

    public static Object fromByteArray(byte[] bytes)
    {
        return fromByteArray(bytes, Object.class);
    }

    public static Object fromByteArray(byte[] bytes, Class clazz)
    {
        Object obj = null;
        if (bytes != null)
        {
            ByteArrayInputStream fis = new ByteArrayInputStream(bytes);
            FSTObjectInput in = conf.getObjectInput(fis);
            try
            {
                // clazz is the expected type hint; the one-argument overload passes Object.class.
                obj = in.readObject(clazz);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                FileUtils.closeQuietly(fis);
            }
        }
        return obj;
    }

    public static byte[] toByteArray(Object value)
    {
        return toByteArray(value, Object.class);
    }

    public static byte[] toByteArray(Object value, Class clazz)
    {
        byte[] result = null;
        if (value != null)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FSTObjectOutput oos = conf.getObjectOutput(out);
            try
            {
                oos.writeObject(value, clazz);
                // Flushing pushes FST's buffered output into the ByteArrayOutputStream; without it
                // toByteArray could return incomplete data.
                oos.flush();
                result = out.toByteArray();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                FileUtils.closeQuietly(out);
            }
        }
        return result;
    }
}
