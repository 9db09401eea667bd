/*
 * Connects jsoniter to Retrofit as the response converter. For each declared return type it builds
 * a TypeLiteral once, then returns a converter that reads the whole body and decodes it with the
 * app's shared jsoniter config.
 */
package com.lormevio.accounting.net;

import com.jsoniter.JsonIterator;
import com.jsoniter.spi.TypeLiteral;
import com.lormevio.accounting.jz.JZApp;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads JSON answers with jsoniter, in the app's jsoniter config.
 */
public final class JsoniterConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Created once for each declared type, outside convert, so every response of that type
        // reuses it.
        final TypeLiteral<?> typeLiteral = TypeLiteral.create(type);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                try {
                    return JsonIterator.deserialize(JZApp.getJsoniterConfig(), value.bytes(), typeLiteral);
                } finally {
                    // Closing the body in finally releases it even when decoding throws.
                    value.close();
                }
            }
        };
    }
}
