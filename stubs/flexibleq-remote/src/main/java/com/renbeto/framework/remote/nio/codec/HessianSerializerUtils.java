/*
 * Stand-in for the maker's flexibleq-remote jar: Hessian 2 encoding, handed on to com.caucho:hessian.
 */
package com.renbeto.framework.remote.nio.codec;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class HessianSerializerUtils {
    public static byte[] serialize(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Hessian2Output output = new Hessian2Output(bytes);
        try {
            output.writeObject(obj);
            output.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) {
        try {
            return new Hessian2Input(new ByteArrayInputStream(data)).readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
