package com.lormevio.accounting.net;


import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import io.reactivex.Single;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Lets API methods return ag (Single): RxJava2CallAdapterFactory makes the Single, ag.wrap hands
 * it on.
 */
public final class AgCallAdapterFactory extends CallAdapter.Factory {

    private final RxJava2CallAdapterFactory rxFactory = RxJava2CallAdapterFactory.create();

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != Single.class) {
            return null;
        }
        final Type bodyType = getParameterUpperBound(0, (ParameterizedType) returnType);
        ParameterizedType singleType = new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return new Type[]{bodyType};
            }

            @Override
            public Type getRawType() {
                return Single.class;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
        @SuppressWarnings("unchecked")
        final CallAdapter<Object, Single<Object>> single =
                (CallAdapter<Object, Single<Object>>) rxFactory.get(singleType, annotations, retrofit);
        return new CallAdapter<Object, Single<Object>>() {
            @Override
            public Type responseType() {
                return single.responseType();
            }

            @Override
            public Single<Object> adapt(Call<Object> call) {
                return Single.wrap(single.adapt(call));
            }
        };
    }
}
